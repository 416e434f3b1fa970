/*
 * Runs a cash-order screen. It loads an order form, turns each fund entry into a row in either a
 * coin group or a banknote group, and lets the user pick an account, a payment centre and a
 * delivery date. Loading is a chain of callbacks: getFormulaire fills formulaire and fonds,
 * getComptesEligibles fills the account combo, getCentresPaiement fills the agency combo, and
 * getDatesLivraisonPossibles fills the date combo. The account and agency combo listeners restart
 * that chain from their own step. Every row edit calls onTotalAmountChange, which recomputes
 * totalordered and totalWeight; order() checks these against the form's limits and then opens
 * FundOrderOverviewFragment with the order lines.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FundOrderedManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Agency;
import fr.galsavio.fr.data.models.FundOrderMoney;
import fr.galsavio.fr.data.models.FundOrderMotivation;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.data.models.components.BUIFundOrder;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundFundOrder;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment registers itself as the listener of every row it builds, so any quantity change in
 * a row reaches onTotalAmountChange.
 */
public class FundOrderFragment extends BREDFragment implements BREDCompoundFundOrder.fundOrderListener {
    private LinearLayout mContainer;
    private AppCompatButton orderButton;
    /**
     * Read once in onCreateView. Its flag activationCommFondLivrDomicile hides the date combo and
     * skips the amount, date and agency checks in order(). Its flag activationMoneyOrderWeight
     * turns on weight display, the weight limit and the motif requirement.
     */
    private User user;
    private BREDCompoundCombo agencyCombo;
    /**
     * Display strings shown in orderDateCombo. order() reads this list with the combo's selected
     * index, so the list and the combo values must always be replaced together.
     */
    private ArrayList<String> orderDateList;
    private TextView totalOrdered;
    private LoadingView loadingView;
    private LinearLayout deliveryContainer;
    private BREDCompoundCombo accountCombo;
    private BREDCompoundCombo orderDateCombo;
    /**
     * centresPaiement and accounts are index-aligned with the values of agencyCombo and
     * accountCombo. The combo listeners and order() use the selected index straight into these
     * lists.
     */
    private List<Agency> centresPaiement;
    private List<Account> accounts;
    private List<FundOrderMoney> fonds;
    private LinearLayout view_group_money;
    private LinearLayout view_group_cash;
    /**
     * Chooses which of the two groups is visible. It starts true, so coins are shown first.
     */
    private boolean isCoinsDisplayed = true;
    private FundOrderMoney formulaire;
    private ImageButton tutoVideoButton;
    /**
     * Both totals are recomputed from zero in onTotalAmountChange. The amount is shown in euros
     * and the weight in kg.
     */
    private double totalordered = 0;
    private double totalWeight = 0;
    private AppCompatTextView textMotivation;
    private BREDCompoundCombo motifCombo;
    private TextView weightTotalOrdered, errorWeightText;
    private LinearLayout weightContainer;
    /**
     * Rebuilt by loadDisplay. Because they are fields, they survive when the fragment's view is
     * recreated, and onCreateView re-attaches the existing rows to the new view.
     */
    private List<BREDCompoundFundOrder> listCoins, listCash;
    /**
     * Keyed by a motivation's identifiant. The value is the description shown under motifCombo
     * once a motif is picked.
     */
    private HashMap<String, String> motifList = new HashMap<>(); //Le hashMapp de motif non fourni par le web service
    /**
     * Empty until getMotivations succeeds. Until then the motif combo gets no values.
     */
    ArrayList<FundOrderMotivation> listMotivation = new ArrayList<>();//la liste de motivation , nous allons utiliser les ids plus tard

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        user = UserManager.getUser();
        orderDateList = new ArrayList<>();
        // This runs on every view creation, but put with the same keys overwrites the old entries,
        // so the map keeps exactly these four entries.
        motifList.put("PATRIM", "Paiement de transactions immobili\u00e8res aupr\u00e8s d\u2019un notaire dans la limite pr\u00e9vue par la loi (3000 \u20ac par acte au 01/01/2018)");
        motifList.put("PATRV", "Paiement de travaux dans la limite pr\u00e9vue par la loi par professionnel (1000 \u20ac au 01/01/2018)");
        motifList.put("ACMAFO", "Achat de biens mat\u00e9riels dans la limite pr\u00e9vue par la loi par fournisseur (1000 \u20ac au 01/01/2018)");
        motifList.put("PASA", "Paiement de salaires dans la limite pr\u00e9vue par la loi (1500 \u20ac par employ\u00e9 et par mois au 01/01/2018)");

        View view = inflater.inflate(R.layout.fragment_fund_order, container, false);


        // Both groups come from the same layout and are inflated with attachToRoot false. They
        // join mContainer later, either below in this method or in loadDisplay.
        view_group_money = (LinearLayout) inflater.inflate(R.layout.view_group_item_fund_order, mContainer, false);
        view_group_cash = (LinearLayout) inflater.inflate(R.layout.view_group_item_fund_order, mContainer, false);


        orderButton = (AppCompatButton) view.findViewById(R.id.orderButton);
        deliveryContainer = (LinearLayout) view.findViewById(R.id.deliveryContainer);
        totalOrdered = (TextView) view.findViewById(R.id.totalOrdered);
        agencyCombo = (BREDCompoundCombo) view.findViewById(R.id.agencyCombo);
        accountCombo = (BREDCompoundCombo) view.findViewById(R.id.accountCombo);
        orderDateCombo = (BREDCompoundCombo) view.findViewById(R.id.orderDateCombo);
        tutoVideoButton = (ImageButton) view.findViewById(R.id.tutoVideoButton);

        textMotivation = (AppCompatTextView) view.findViewById(R.id.textMotivation);
        motifCombo = (BREDCompoundCombo) view.findViewById(R.id.motifCombo);
        weightTotalOrdered = view.findViewById(R.id.weightTotalOrdered);
        weightContainer = view.findViewById(R.id.weightContainer);


        errorWeightText = view.findViewById(R.id.errorWeightText);

        // The app-specific vnd.youtube URI is tried first. If no installed activity handles it,
        // startActivity throws ActivityNotFoundException and the https link opens in a browser
        // instead.
        tutoVideoButton.setOnClickListener(i -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "B32kcGPVHcg"));
            Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + "youtu.be/B32kcGPVHcg"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                startActivity(intentBrowser);
            }
        });

        if (user.activationCommFondLivrDomicile) {
            orderDateCombo.setVisibility(View.GONE);
        }

        if (user.activationMoneyOrderWeight) {
            weightContainer.setVisibility(View.VISIBLE);
        } else {
            weightContainer.setVisibility(View.GONE);
        }

        // Choosing an agency reloads the delivery dates for that agency's peo. The index comes
        // from the combo, so it relies on centresPaiement matching the combo values.
        agencyCombo.setComboListener(index -> {
            Agency centrePaiement = centresPaiement.get(index);
            if (centrePaiement != null) {
                getDatesLivraisonPossibles(centrePaiement.peo);
            }
        });

        // Choosing an account reloads the centres for its peoGestion, and a successful centre load
        // then reloads the dates, so the whole chain below the account is refreshed.
        accountCombo.setComboListener(index -> {
            Account account = accounts.get(index);
            if (account != null) {
                getCentresPaiement(account.peoGestion);
            }
        });

        orderButton.setOnClickListener(i -> order());

        mContainer = (LinearLayout) view.findViewById(R.id.container);

        final RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Any checked id other than the two known buttons falls back to showing coins.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.radioButtonMoney) {
                isCoinsDisplayed = true;
                displayMoneyGroup();
            } else if (checkedId == R.id.radioButtonCash) {
                isCoinsDisplayed = false;
                displayMoneyGroup();
            } else {
                isCoinsDisplayed = true;
                displayMoneyGroup();
            }
        });


        // Non-null only when this fragment instance already built rows before its view was
        // recreated. Each row is detached first because a View with a parent cannot be added to
        // another group; addView would throw IllegalStateException.
        if (listCoins != null) {
            for (final BREDCompoundFundOrder compound : listCoins) {
                if (compound != null) {
                    detachFromParent(compound);
                    view_group_money.addView(compound);
                }
            }
            mContainer.addView(view_group_money);
        }

        if (listCash != null) {
            for (final BREDCompoundFundOrder compound : listCash) {
                if (compound != null) {
                    detachFromParent(compound);
                    view_group_cash.addView(compound);
                }
            }
            mContainer.addView(view_group_cash);
        }

        // Applies isCoinsDisplayed before any data arrives, so a recreated view shows the group
        // that was last chosen.
        displayMoneyGroup();
        // Starts the load chain. Accounts, centres and dates are only requested from within its
        // success callback.
        getFormulaire();
        // Stays hidden until onTotalAmountChange finds a total above maxMontantAgence limit,
        // maxMontantLivraisonAgence.
        deliveryContainer.setVisibility(View.GONE);

        // Runs independently of the form chain. Its result only matters once the total exceeds
        // 1000 with weight tracking on.
        getMotivations();
        return view;
    }

    /**
     * On récupère toutes les motivations possibles
     */
    private void getMotivations() {
        // On success the whole list is replaced. On failure the previous list, empty at first, is
        // kept, and no error is shown.
        FundOrderedManager.getMotivations(new Callback<ArrayList<FundOrderMotivation>>() {
            @Override
            public void success(ArrayList<FundOrderMotivation> listMotivations) {
                listMotivation = listMotivations;
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    private void getFormulaire() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final FundOrderedManager fundOrderedManager = new FundOrderedManager();
        fundOrderedManager.getFormulaire(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // The same model type holds both the full form (fund list, dates, limits, delivery
                // flag) and the single fund lines inside fondCommandeList.
                final Gson gson = new Gson();
                final Type type = new TypeToken<FundOrderMoney>() {
                }.getType();
                formulaire = gson.fromJson(response.toString(), type);
                fonds = formulaire.fondCommandeList;

                if(formulaire != null) {
                    // These form dates are only the initial values; getDatesLivraisonPossibles
                    // later replaces the list and the combo with dates formatted for display.
                    orderDateList = formulaire.datesLivraisonPossible;
                    orderDateCombo.setValues(orderDateList);

                    if (formulaire.livraisonDomicile) {
                        tutoVideoButton.setVisibility(View.GONE);
                    }
                }

                // Accounts are requested only after the form is parsed, because their success
                // callback reads formulaire.livraisonDomicile.
                getComptesEligibles();

                // Builds one row per entry in fonds and places the rows in the coin or banknote
                // group.
                loadDisplay();
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                App.getErrorManager().addErrorMessage(error);
            }
        });
    }

    private void getComptesEligibles() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final FundOrderedManager fundOrderedManager = new FundOrderedManager();
        fundOrderedManager.getComptesEligibles(new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                final Gson gson = new Gson();
                final Type type = new TypeToken<List<Account>>() {
                }.getType();

                // Replaced on each call. Entry i matches value i of accountCombo, because the
                // labels below are built in the same order.
                accounts = gson.fromJson(response.toString(), type);

                if (accounts != null) {
                    final ArrayList<String> listAdapter = new ArrayList<>();
                    for (Account account : accounts) {
                        // Each label is the trimmed title, a separator and the formatted number;
                        // for example " Compte courant " with number "0123" gives "Compte courant
                        // - N°0123".
                        listAdapter.add(account.intitule.trim() + " - N°" + account.numeroFormate);
                    }

                    accountCombo.setValues(listAdapter);

                    // For agency pickup, centres are preloaded from the first account. When the
                    // form says livraisonDomicile, both the date and the agency combos are hidden
                    // instead.
                    if (!formulaire.livraisonDomicile) {
                        if (!accounts.isEmpty()) {
                            Account account = accounts.get(0);
                            if (account != null) {
                                getCentresPaiement(account.peoGestion);
                            }
                        }
                    } else {
                        orderDateCombo.setVisibility(View.GONE);
                        agencyCombo.setVisibility(View.GONE);
                    }
                } else {
                    // A JSON null body parses to a null list. The blocking dialog then sends the
                    // user back to the accounts menu item, the same as a failed request below.
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(),
                            "Opération impossible", "Vous n'avez pas de compte éligible pour faire une commande de fonds.",
                            (dialog, which) -> MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS));
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(),
                        "Opération impossible", "Vous n'avez pas de compte éligible pour faire une commande de fonds.",
                        (dialog, which) -> MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS));
            }
        });
    }

    private void getCentresPaiement(String accountKey) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        final FundOrderedManager fundOrderedManager = new FundOrderedManager();
        fundOrderedManager.getCentresPaiement(accountKey, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                final Gson gson = new Gson();
                final Type type = new TypeToken<List<Agency>>() {
                }.getType();

                // Replaced on each call, so centres from a previously selected account are
                // dropped.
                centresPaiement = gson.fromJson(response.toString(), type);

                if (centresPaiement != null) {
                    final ArrayList<String> listAdapter = new ArrayList<>();
                    for (Agency centrePaiement : centresPaiement) {
                        listAdapter.add(centrePaiement.libelle);
                    }
                    agencyCombo.setValues(listAdapter);

                    // With activationCommFondLivrDomicile set, dates are keyed by the selected
                    // account's peoGestion rather than by a centre's peo. Otherwise the first
                    // centre is used to preload dates.
                    if (user.activationCommFondLivrDomicile) {
                        Account account = accounts.get(accountCombo.getSelectedIndex());
                        if (account != null) {
                            getDatesLivraisonPossibles(account.peoGestion);
                        }
                    } else {
                        if (!centresPaiement.isEmpty()) {
                            Agency centrePaiement = centresPaiement.get(0);
                            if (centrePaiement != null) {
                                getDatesLivraisonPossibles(centrePaiement.peo);
                            }
                        }
                    }
                } else {
                    if (user.activationCommFondLivrDomicile) {
                        Account account = accounts.get(accountCombo.getSelectedIndex());
                        if (account != null) {
                            getDatesLivraisonPossibles(account.peoGestion);
                        }
                    }
                }

                if (user.activationCommFondLivrDomicile) {
                    Account account = accounts.get(accountCombo.getSelectedIndex());
                    if (account != null) {
                        getDatesLivraisonPossibles(account.peoGestion);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                App.getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * A null key hides the date combo and sends no request.
     */
    private void getDatesLivraisonPossibles(String peoKey) {
        if (peoKey != null) {
            orderDateCombo.setVisibility(View.VISIBLE);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            final FundOrderedManager fundOrderedManager = new FundOrderedManager();
            fundOrderedManager.getDatesLivraisonPossibles(peoKey, new Callback<JSONArray>() {
                @Override
                public void success(JSONArray response) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    final Gson gson = new Gson();
                    final Type type = new TypeToken<List<String>>() {
                    }.getType();

                    // The body is read as a list of strings, each holding epoch milliseconds. Null
                    // entries are skipped.
                    List<String> listExcept = gson.fromJson(response.toString(), type);
                    ArrayList<String> listAdapter = new ArrayList<>();
                    for (String timeInMillis : listExcept) {
                        if (timeInMillis != null) {
                            // The helper's output is parsed back with the dd/MM/yyyy pattern, so
                            // that helper must produce exactly that format. Any entry whose
                            // re-parse fails is logged and left out of the list.
                            String date = DateFormatter
                                    .formatForDisplayFromTimeInMillis(Long.parseLong(timeInMillis));

                            if (timeInMillis != null) {
                                try {
                                    Date currentDate = new SimpleDateFormat("dd/MM/yyyy").parse(date);
                                    // The display pattern uses the device's default locale for day
                                    // and month names. order() parses the selected value back with
                                    // the identical pattern, so the two patterns must stay the
                                    // same.
                                    date = new SimpleDateFormat("EEEE, d MMM yyyy").format(currentDate);
                                    listAdapter.add(date);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // The combo values and orderDateList are the same list, so a selected index in
                    // one is valid for the other.
                    orderDateList = listAdapter;

                    if (orderDateList != null) {
                        orderDateCombo.setValues(orderDateList);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    App.getErrorManager().addErrorMessage(error);
                }
            });
        } else {
            orderDateCombo.setVisibility(View.GONE);
        }
    }

    private void order() {
        // Nothing happens until both the accounts and the form have loaded.
        if(accounts != null){
            // The account is read only after its index has been checked against the list.
            if (accountCombo.getSelectedIndex() < 0 || accountCombo.getSelectedIndex() >= accounts.size()) {
                final String errorMsg = getResources().getString(R.string.subscription_account_error);
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                        errorMsg, null);
                return;
            }
            final Account account = accounts.get(accountCombo.getSelectedIndex());
            if(formulaire != null){
                String orderDate = null;
                // Amount cap, date and agency are only checked for agency pickup. With
                // either home delivery flag set, orderDate stays null.
                if (!user.activationCommFondLivrDomicile && !formulaire.livraisonDomicile) {
                    // Example: with maxMontantCommande 5000, a total of 5200 is refused here
                    // before any other check.
                    if (totalordered > formulaire.maxMontantCommande) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous ne pouvez pas commander plus de " + formulaire.maxMontantCommande + " €", null);
                        return;

                    }
                    if (orderDateCombo.getSelectedIndex() < 0 ||
                            orderDateCombo.getSelectedIndex() >= orderDateList.size()) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                                "Erreur dans la sélection de date", null);
                        return;
                    }

                    orderDate = orderDateList.get(orderDateCombo.getSelectedIndex());

                    // Converts the display string back into a date-time at local midnight with a
                    // zone offset such as +0100. If parsing fails, the display string itself is
                    // passed on unchanged.
                    if (orderDate != null) {
                        try {
                            Date currentDate = new SimpleDateFormat("EEEE, d MMM yyyy").parse(orderDate);
                            orderDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(currentDate);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // centresPaiement is null when no centre request has succeeded, and is then
                    // treated like an empty list.
                    if (centresPaiement == null || centresPaiement.isEmpty()) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Le compte sélectionné n'a pas d'agence associé.", null);
                        return;
                    }

                    if (agencyCombo.getSelectedIndex() < 0 ||
                            agencyCombo.getSelectedIndex() >= centresPaiement.size()) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                                "Merci de sélectionner une agence", null);
                        return;
                    }
                }

                final List<BREDCompoundFundOrder> itemsToOrder = new ArrayList<>();
                final ArrayList<JSONObject> jsonList = new ArrayList<>();

                // Only rows with a non-zero montant become order lines. montant and nombre are
                // cast to int, which truncates, so 12.9 becomes 12.
                for (BREDCompoundFundOrder compound : listCoins) {
                    if (compound != null && compound.getComponent() != null) {
                        final FundOrderMoney orderMoney = compound.getComponent().money;
                        if (orderMoney != null && orderMoney.montant != 0) {
                            itemsToOrder.add(compound);
                            try {
                                JSONObject json = new JSONObject();
                                json.put("conditionnement", orderMoney.conditionnement);
                                json.put("libelle", orderMoney.libelle);
                                json.put("montant", (int) orderMoney.montant);
                                json.put("nombre", (int) orderMoney.nombre);
                                json.put("typeDeFond", orderMoney.typeDeFond);
                                json.put("valeurDeFond", orderMoney.valeurDeFond);
                                // With weight tracking on, every coin line carries the whole
                                // order's totalWeight, not that row's own weight.
                                if (user.activationMoneyOrderWeight) {
                                    json.put("poid", totalWeight);
                                }
                                jsonList.add(json);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Banknote lines use the same fields as coin lines but never carry poid.
                for (BREDCompoundFundOrder compound : listCash) {
                    if (compound != null && compound.getComponent() != null) {
                        final FundOrderMoney orderMoney = compound.getComponent().money;
                        if (orderMoney != null && orderMoney.montant != 0) {
                            itemsToOrder.add(compound);
                            try {
                                JSONObject json = new JSONObject();
                                json.put("conditionnement", orderMoney.conditionnement);
                                json.put("libelle", orderMoney.libelle);
                                json.put("montant", (int) orderMoney.montant);
                                json.put("nombre", (int) orderMoney.nombre);
                                json.put("typeDeFond", orderMoney.typeDeFond);
                                json.put("valeurDeFond", orderMoney.valeurDeFond);
                                jsonList.add(json);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                //Getting the motif to be put on the FundOrderOverviewFragment
                FundOrderMotivation motivationObject = null;

                // Above 1000 with weight tracking, a motif must be selected. The combo's label is
                // matched without regard to case against listMotivation, and motivationObject
                // stays null when nothing matches.
                if (user.activationMoneyOrderWeight && totalordered > 1000) {
                    if (motifCombo.getSelectedIndex() == -1) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez choisir le motif de votre demande", null);
                        return;
                    }
                    String comboValue = motifCombo.getCompoundValue();


                    if (comboValue != null) {
                        for (FundOrderMotivation itemMotif : listMotivation) {
                            if (itemMotif.motif.equalsIgnoreCase(comboValue)) {
                                motivationObject = itemMotif;
                                break;
                            }
                        }

                    }
                }
                // If every row has montant 0, no line was built and the order stops here.
                if (jsonList.isEmpty()) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                            "Liste de commande d vide.", null);
                    return;
                }

                if (user.activationMoneyOrderWeight) {
                    if (totalWeight > formulaire.maxPoidCommande) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Le poids de la commande excède le poids autorisé de " + formulaire.maxPoidCommande + "kg.Vous devez modifier la composition de la commande.", null);
                        return;
                    }

                    if (totalordered > 1000 && motifCombo.getSelectedIndex() == -1) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez choisir le motif de votre demande", null);
                        return;
                    }
                }
                // A centre is attached only for agency pickup and only above
                // maxMontantLivraisonAgence. For example, with a limit of 3000, a total of 3500
                // passes the selected agency, while 2500 passes null.
                Agency centrePaiement = null;
                if (!user.activationCommFondLivrDomicile && !formulaire.livraisonDomicile) {
                    if (totalordered > formulaire.maxMontantLivraisonAgence) {
                        centrePaiement = centresPaiement.get(agencyCombo.getSelectedIndex());
                    }
                }
                // The total is cast to int, which truncates, so 1234.9 is passed as 1234.
                final FundOrderOverviewFragment fragment = FundOrderOverviewFragment.newInstance(jsonList, orderDate, account, (int) totalordered, centrePaiement, motivationObject);
                // The overview is added on top of this fragment, not swapped in, and it goes on
                // the back stack, so Back returns here with the rows and the selections still in
                // place.
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("FundOrderOverviewFragment");
                transaction.add(R.id.content_frame, fragment);
                transaction.commit();
            }
        }
    }

    /*
     * Display
     */

    private void loadDisplay() {

        // Every call discards the previous rows and any quantities entered in them, then builds
        // new rows from fonds.
        listCoins = new ArrayList<>();
        listCash = new ArrayList<>();

        if (fonds != null) {
            for (final FundOrderMoney orderedMoney : fonds) {
                // A row needs an attached activity as its Context, so entries are skipped while
                // the fragment is detached.
                if (getActivity() != null) {
                    final BREDCompoundFundOrder compound = new BREDCompoundFundOrder(getActivity());
                    compound.setfundOrderListener(this);
                    final BUIFundOrder buiFundOrder = new BUIFundOrder();
                    buiFundOrder.money = orderedMoney;
                    // Image and multiplier come from the fund line. An unknown valeurDeFond gives
                    // image id 0.
                    final int moneyImage = getMoneyImage(orderedMoney.valeurDeFond);
                    final int conditionnement = orderedMoney.conditionnement;
                    buiFundOrder.imageMoney = moneyImage;
                    buiFundOrder.amountMultiplier = conditionnement;
                    buiFundOrder.poid = orderedMoney.poid;
                    compound.setComponent(buiFundOrder);

                    // A typeDeFond equal to BILLET, in any case, puts the row with the banknotes.
                    // Every other value goes to the coins.
                    if (orderedMoney.typeDeFond.equalsIgnoreCase("BILLET")) {
                        listCash.add(compound);
                    } else {
                        listCoins.add(compound);
                    }
                }
            }
        }

        // When the view does not exist yet, the rows stay only in the lists, and onCreateView
        // attaches them once the view is created.
        if (mContainer != null) {
            view_group_money.removeAllViews();
            for (final BREDCompoundFundOrder compound : listCoins) {
                if (compound != null) {
                    view_group_money.addView(compound);
                }
            }
            // The group keeps its parent across reloads, so this check stops it from being added
            // to mContainer a second time.
            if (view_group_money.getParent() == null) {
                mContainer.addView(view_group_money);
            }

            view_group_cash.removeAllViews();
            for (final BREDCompoundFundOrder compound : listCash) {
                if (compound != null) {
                    view_group_cash.addView(compound);
                }
            }
            if (view_group_cash.getParent() == null) {
                mContainer.addView(view_group_cash);
            }
        }
    }

    /**
     * Removes the view from its current parent so it can be added elsewhere. A view with no
     * parent, or a parent that is not a ViewGroup, is left as it is.
     */
    private static void detachFromParent(View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    /**
     * Exactly one of the two groups is visible. The null checks cover calls made before the groups
     * are inflated.
     */
    private void displayMoneyGroup() {
        if (isCoinsDisplayed) {
            if (view_group_money != null)
                view_group_money.setVisibility(View.VISIBLE);
            if (view_group_cash != null)
                view_group_cash.setVisibility(View.GONE);
        } else {
            if (view_group_cash != null)
                view_group_cash.setVisibility(View.VISIBLE);
            if (view_group_money != null)
                view_group_money.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a fund code to its drawable without regard to case; for example "b_20" gives the
     * 20-euro banknote image. A null or unknown code returns 0, which is not a valid resource id.
     */
    public static int getMoneyImage(String valeurDeFond) {
        if (valeurDeFond != null) {
            if (valeurDeFond.equalsIgnoreCase("P_2")) {
                return R.drawable.img_piece_2_euros;
            } else if (valeurDeFond.equalsIgnoreCase("P_1")) {
                return R.drawable.img_piece_1_euro;
            } else if (valeurDeFond.equalsIgnoreCase("P_05")) {
                return R.drawable.img_piece_50_cents;
            } else if (valeurDeFond.equalsIgnoreCase("P_02")) {
                return R.drawable.img_piece_20_cents;
            } else if (valeurDeFond.equalsIgnoreCase("P_01")) {
                return R.drawable.img_piece_10_cents;
            } else if (valeurDeFond.equalsIgnoreCase("P_005")) {
                return R.drawable.img_piece_5_cents;
            } else if (valeurDeFond.equalsIgnoreCase("P_002")) {
                return R.drawable.img_piece_2_cents;
            } else if (valeurDeFond.equalsIgnoreCase("P_001")) {
                return R.drawable.img_piece_1_cent;
            } else if (valeurDeFond.equalsIgnoreCase("B_500")) {
                return R.drawable.img_billet_500_euros;
            } else if (valeurDeFond.equalsIgnoreCase("B_200")) {
                return R.drawable.img_billet_200_euros;
            } else if (valeurDeFond.equalsIgnoreCase("B_100")) {
                return R.drawable.img_billet_100_euros;
            } else if (valeurDeFond.equalsIgnoreCase("B_50")) {
                return R.drawable.img_billet_50_euros;
            } else if (valeurDeFond.equalsIgnoreCase("B_20")) {
                return R.drawable.img_billet_20_euros;
            } else if (valeurDeFond.equalsIgnoreCase("B_10")) {
                return R.drawable.img_billet_10_euros;
            } else if (valeurDeFond.equalsIgnoreCase("B_5")) {
                return R.drawable.img_billet_5_euros;
            }
        }
        return 0;
    }

    @Override
    public void onTotalAmountChange() {
        // Totals restart at zero so they reflect only the current rows. For example, coin rows
        // worth 200 and a banknote row worth 1500 give totalordered 1700.
        totalordered = 0;
        totalWeight = 0;
        if (listCoins != null) {
            for (final BREDCompoundFundOrder compound : listCoins) {
                //sum the amount and weight of each component
                final BUIFundOrder component = compound.getComponent();
                if (component != null && component.amountTotal != 0) {
                    totalordered += component.amountTotal;
                }
                if (component != null && component.poidTotal != 0) {
                    totalWeight += component.poidTotal;
                }
            }
        }

        if (listCash != null) {
            for (final BREDCompoundFundOrder compound : listCash) {
                final BUIFundOrder component = compound.getComponent();
                if (component != null && component.amountTotal != 0) {
                    totalordered += component.amountTotal;
                }
                if (component != null && component.poidTotal != 0) {
                    totalWeight += component.poidTotal;
                }
            }
        }
        //Ici on traite l'affichage du total ordered
        if (totalordered == 0) {
            totalOrdered.setText("");
        } else {

            // %.0f rounds half up, so 1234.5 shows as "1235 €". A total of exactly zero clears the
            // text instead.
            totalOrdered.setText(String.format("%.0f €", totalordered));
        }

        if (user.activationMoneyOrderWeight) {
            //Ici , on doit afficher la bonne description de la motivation
            if (totalordered > 1000) {
                motifCombo.setVisibility(View.VISIBLE);
                ArrayList<String> motifValues = new ArrayList<>();


                for (FundOrderMotivation motivationItem : listMotivation) {
                    motifValues.add(motivationItem.motif);
                }
                motifCombo.setValues(motifValues);
                motifCombo.setComboListener(position -> {
                    if (position != -1) {
                        String comboSelection = motifCombo.getCompoundValue();
                        String motivationKey = null;
                        for (FundOrderMotivation itemMotif : listMotivation) {
                            if (itemMotif.motif.equalsIgnoreCase(comboSelection)) {
                                motivationKey = itemMotif.identifiant;
                                break;
                            }
                        }
                        // The selected label gives an identifiant, and that identifiant gives a
                        // description from motifList. No match gives a null key, HashMap.get
                        // returns null for it, and the description text is hidden.
                        String descriptionMotivation = motifList.get(motivationKey);
                        if (descriptionMotivation != null) {
                            textMotivation.setText(descriptionMotivation + "");
                            textMotivation.setVisibility(View.VISIBLE);
                        } else {
                            textMotivation.setVisibility(View.GONE);
                        }
                    } else {
                        textMotivation.setVisibility(View.GONE);
                    }
                });
            } else {
                motifCombo.setVisibility(View.GONE);
            }
            //Ici , on doit afficher le total poids
            if (totalWeight == 0) {
                weightTotalOrdered.setText("0.00kg");
            }
            else {
                weightTotalOrdered.setText(String.format("%.2f kg", totalWeight));
            }

            //On doit verifier si le poids total dépasse le poids max
            if (totalWeight > formulaire.maxPoidCommande) {
                String errorMessage = "Le poids de la commande excède le poids autorisé de " + formulaire.maxPoidCommande + "kg.Vous devez modifier la composition de la commande.";
                weightTotalOrdered.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));


                errorWeightText.setText(errorMessage);
                errorWeightText.setVisibility(View.VISIBLE);
            } else {
                weightTotalOrdered.setTextColor(ContextCompat.getColor(getActivity(), R.color.framboise));
                errorWeightText.setVisibility(View.GONE);
            }
        }
        // The alert appears again on every change while the total stays above maxMontantCommande.
        // Otherwise, for example with maxMontantLivraisonAgence 3000, a total of 3500 shows the
        // delivery container unless activationCommFondLivrDomicile is set.
        if (formulaire != null) {
            if (totalordered > formulaire.maxMontantCommande) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous ne pouvez pas commander plus de " + formulaire.maxMontantCommande + " €", null);
            } else if (totalordered > formulaire.maxMontantLivraisonAgence && !user.activationCommFondLivrDomicile) {
                deliveryContainer.setVisibility(View.VISIBLE);
            } else {
                deliveryContainer.setVisibility(View.GONE);
            }
        }
    }

}
