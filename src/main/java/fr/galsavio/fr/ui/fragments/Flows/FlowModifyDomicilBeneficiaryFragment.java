/*
 * Shows one domiciliation of a beneficiary, chosen by id from the beneficiary passed in the
 * fragment arguments, and lets the user delete it or change which usages and treasury accounts it
 * covers. onCreate reads the subscription, beneficiary and domiciliation id from the arguments.
 * onCreateView fills the header, finds the matching domiciliation and starts two independent
 * requests: one for debit accounts, and one for the usage catalogue of the domiciliation's type.
 * Either reply can arrive first, so displayUsageIBAN or displayUsageBBAN rebuilds the whole
 * checkbox list each time from the stored replies and the domiciliation's saved usages. Checkboxes
 * carry a CheckBoxInfo tag that links parents to their child boxes and account boxes to a Poste,
 * and addBeneficiary walks the shared usagesList of boxes to build the update payload.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryDomiciliation;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryModifyItem;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryPoste;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiarySousUsage;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryUsage;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Expects newInstance to have been given a subscription and a beneficiary whose domiciliation list
 * contains the requested id, since most of the screen reads those fields directly.
 */
public class FlowModifyDomicilBeneficiaryFragment extends BREDFragment {

    private AppCompatTextView raisonSocialeTextView;
    private AppCompatTextView adresseTextView;
    private LoadingView loadingView;
    private AppCompatButton validButton;
    private AppCompatButton deleteDomiciliation;
    private AppCompatTextView titleIban;
    private AppCompatTextView ibanTexView;
    private AppCompatTextView titleBic;
    private AppCompatTextView bicTexView;
    private AppCompatTextView bankAddress;
    private LinearLayout bankAddressContainer;
    private LinearLayout usageDomContainer;
    /**
     * Every checkbox currently in usageDomContainer, with each parent followed by its children in
     * display order; replaced on each redraw and read by isUsageChecked and getPoste when the form
     * is sent.
     */
    private ArrayList<CheckBox> usagesList = new ArrayList<>();
    /**
     * Usage catalogue for IBAN domiciliations; stays null until getUsage succeeds, and
     * getComptesDebiteurs uses its non-null state to know that an IBAN list is on screen.
     */
    private ArrayList<FlowBeneficiaryUsage> usagesIBAN;
    /**
     * Catalogue for non-IBAN domiciliations; only one of the two lists is requested for a given
     * screen.
     */
    private ArrayList<FlowBeneficiaryUsage> usagesBBAN;
    /**
     * Debit accounts whose postes become treasury child boxes; until they arrive, a TRESORERIE
     * usage is drawn as a plain checkbox.
     */
    private List<Account> mAccounts;

    private FlowSubscription mFlowSubscription;
    private FlowBeneficiaryModifyItem mFlowBeneficiaryModifyItem;
    /**
     * Id compared, ignoring case, with the beneficiary's domiciliation ids to choose
     * domiciliationSelected.
     */
    private String mDomiciliationId;
    /**
     * Called with reload() after a successful delete or update so the previous screen refreshes;
     * it is held only in this field and not in the arguments, so a fragment recreated from its
     * arguments has none until setListener runs again.
     */
    private FlowBeneficiaryFragment.FlowBeneficiaryInterface mListener;
    /**
     * The domiciliation whose id matched, or null if none did; its saved usages and postes decide
     * which boxes start checked, and its id, type and account numbers go into the update.
     */
    private FlowBeneficiaryDomiciliation domiciliationSelected;

    /**
     * Writes the three values under the keys that onCreate reads back; when flowSubscription is
     * null nothing is written, not even the beneficiary or id, so every field stays null after
     * onCreate.
     */
    public static FlowModifyDomicilBeneficiaryFragment newInstance(FlowSubscription flowSubscription,
                                                                   FlowBeneficiaryModifyItem benefSelected,
                                                                   String domiciliationId) {
        Bundle args = new Bundle();
        if (flowSubscription != null) {
            args.putSerializable("KEY_FLOW", flowSubscription);
            args.putSerializable("KEY_FLOW_BENEF", benefSelected);
            args.putString("KEY_FLOW_DOMICILIATION", domiciliationId);
        }
        FlowModifyDomicilBeneficiaryFragment fragment = new FlowModifyDomicilBeneficiaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so the call can be chained onto newInstance.
     */
    public FlowModifyDomicilBeneficiaryFragment setListener(FlowBeneficiaryFragment.FlowBeneficiaryInterface listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mFlowSubscription = (FlowSubscription) args.getSerializable("KEY_FLOW");
            mFlowBeneficiaryModifyItem = (FlowBeneficiaryModifyItem) args.getSerializable("KEY_FLOW_BENEF");
            mDomiciliationId = args.getString("KEY_FLOW_DOMICILIATION");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_flows_modify_domicil_beneficiary, container, false);
        TextView subTitle = view.findViewById(R.id.subTitle);
        validButton = view.findViewById(R.id.validButton);
        loadingView = view.findViewById(R.id.loadingView);
        titleIban = view.findViewById(R.id.titleIban);
        ibanTexView = view.findViewById(R.id.ibanTexView);
        titleBic = view.findViewById(R.id.titleBic);
        bicTexView = view.findViewById(R.id.bicTexView);
        usageDomContainer = view.findViewById(R.id.usageDomContainer);

        raisonSocialeTextView = view.findViewById(R.id.raisonSocialeTextView);
        adresseTextView = view.findViewById(R.id.adresseTextView);

        deleteDomiciliation = view.findViewById(R.id.deleteDomiciliation);

        bankAddress = view.findViewById(R.id.bankAddress);
        bankAddressContainer = view.findViewById(R.id.bankAddressContainer);

        // The subtitle reads "company - beneficiary"; it keeps its layout text when no
        // subscription or company name was passed.
        if (mFlowSubscription != null && mFlowSubscription.raisonSociale != null)
            subTitle.setText(mFlowSubscription.raisonSociale + " - " + mFlowBeneficiaryModifyItem.nomOuRaisonSociale);

        if (mFlowBeneficiaryModifyItem != null) {
            raisonSocialeTextView.setText(mFlowBeneficiaryModifyItem.nomOuRaisonSociale);
            // Address parts are joined only when non-null: adresse1 "A", codePostal "B" and ville
            // "C" give "A - B C"; with adresse1 null and adresse2 present, the text starts with a
            // space.
            String adresse = "";
            if (mFlowBeneficiaryModifyItem.adresse1 != null) {
                adresse = adresse + mFlowBeneficiaryModifyItem.adresse1;
            }
            if (mFlowBeneficiaryModifyItem.adresse2 != null) {
                adresse = adresse + " " + mFlowBeneficiaryModifyItem.adresse2;
            }
            if (mFlowBeneficiaryModifyItem.codePostal != null) {
                adresse = adresse + " - " + mFlowBeneficiaryModifyItem.codePostal;
            }
            if (mFlowBeneficiaryModifyItem.ville != null) {
                adresse = adresse + " " + mFlowBeneficiaryModifyItem.ville;
            }
            if (mFlowBeneficiaryModifyItem.libellePaysBeneficiaire != null) {
                adresse = adresse + " " + mFlowBeneficiaryModifyItem.libellePaysBeneficiaire;
            }
            adresseTextView.setText(adresse);
            if (mFlowBeneficiaryModifyItem.domiciliations != null && mFlowBeneficiaryModifyItem.domiciliations.domiciliations != null) {
                for (final FlowBeneficiaryDomiciliation domiciliation : mFlowBeneficiaryModifyItem.domiciliations.domiciliations) {
                    // The first domiciliation whose id equals mDomiciliationId, ignoring case, is
                    // kept and the loop stops there, so later duplicates are ignored; if none
                    // matches, the account fields keep their layout values.
                    if (domiciliation.id != null && domiciliation.id.equalsIgnoreCase(mDomiciliationId)) {
                        domiciliationSelected = domiciliation;
                        // The type string itself is used as the heading above the account number.
                        titleIban.setText(domiciliation.typeDomiciliation);
                        // An IBAN takes precedence over a BBAN when both are present, and the bank
                        // address block is hidden for it.
                        if (domiciliation.iban != null) {
                            ibanTexView.setText(domiciliation.iban);
                            if (bankAddressContainer != null)
                                bankAddressContainer.setVisibility(View.GONE);
                        } else if (domiciliation.bban != null) {
                            // For a BBAN the second row is shown: it holds the BIC when there is
                            // one, otherwise the bank name described below.
                            ibanTexView.setText(domiciliation.bban);
                            titleBic.setVisibility(View.VISIBLE);
                            bicTexView.setVisibility(View.VISIBLE);
                            if (domiciliation.bic != null) {
                                bicTexView.setText(domiciliation.bic);
                                if (bankAddressContainer != null)
                                    bankAddressContainer.setVisibility(View.GONE);
                            } else {
                                // Without a BIC, the second row is relabelled with a bank-name
                                // title and shows codeBanque, and the bank address block becomes
                                // visible with the five address fields joined by single spaces.
                                if (bankAddressContainer != null)
                                    bankAddressContainer.setVisibility(View.VISIBLE);
                                titleBic.setVisibility(View.VISIBLE);
                                titleBic.setText("Nom de la banque :");
                                bicTexView.setVisibility(View.VISIBLE);
                                bicTexView.setText(domiciliation.codeBanque);
                                String BIC = domiciliation.adresseBanque1 + " " + domiciliation.adresseBanque2 + " " + domiciliation.codePostalBanque + " " + domiciliation.villeBanque + " " + domiciliation.paysBanque;
                                bankAddress.setText(BIC);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Deletes by subscription idPM, beneficiary id and selected domiciliation id, with the
        // loading view shown until the reply. On success the confirmation button asks the listener
        // to reload and then leaves the screen; on failure the error is shown and the screen
        // stays.
        deleteDomiciliation.setOnClickListener(v -> {
            if (loadingView != null)
                loadingView.start();

            FlowManager.deleteDomiciliation(mFlowSubscription.idPM, mFlowBeneficiaryModifyItem.id, domiciliationSelected.id, new Callback<Object>() {
                @Override
                public void success(@Nullable Object data) {
                    if (loadingView != null)
                        loadingView.close();

                    AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
                            "Confirmation",
                            "La domiciliation a été supprimé avec succès",
                            (dialog, which) -> {
                                if (mListener != null)
                                    mListener.reload();
                                getActivity().onBackPressed();
                            }, false);
                }

                @Override
                public void failure(@NonNull BREDError error) {
                    if (loadingView != null)
                        loadingView.close();
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        });

        // Sends the edited usages and accounts as an update of the existing domiciliation.
        validButton.setOnClickListener(v -> addBeneficiary());

        // Both requests start together and their replies may come in either order; when the
        // accounts reply comes second it redraws the IBAN list, so the treasury account boxes
        // appear either way.
        getComptesDebiteurs();

        getUsage();
        return view;
    }

    /**
     * Picks the catalogue by the selected domiciliation's type: true for a type equal to "IBAN"
     * ignoring case, false for anything else. The reply is stored in the matching field and drawn
     * at once; on failure the field stays null and the usage area stays empty.
     */
    private void getUsage() {
        if (domiciliationSelected.typeDomiciliation.equalsIgnoreCase("IBAN")) {
            FlowManager.getUsage(mFlowSubscription.idPM, true, new Callback<ArrayList<FlowBeneficiaryUsage>>() {
                @Override
                public void success(@Nullable ArrayList<FlowBeneficiaryUsage> data) {
                    usagesIBAN = data;
                    displayUsageIBAN();
                }

                @Override
                public void failure(@NonNull BREDError error) {

                }
            });
        } else {
            FlowManager.getUsage(mFlowSubscription.idPM, false, new Callback<ArrayList<FlowBeneficiaryUsage>>() {
                @Override
                public void success(@Nullable ArrayList<FlowBeneficiaryUsage> data) {
                    usagesBBAN = data;
                    displayUsageBBAN();
                }

                @Override
                public void failure(@NonNull BREDError error) {

                }
            });
        }
    }

    /**
     * Gathers the saved libelleUsage of each usage on the selected domiciliation, plus each
     * libelleSousUsage under it, and compares them with the argument, ignoring case. Callers pass
     * catalogue codes, matching what getUsages writes into those keys, so a saved {libelleUsage:
     * "TRESORERIE"} makes isDomiciliationSelected("tresorerie") true. A null argument, or no
     * selected domiciliation, gives false.
     */
    public boolean isDomiciliationSelected(String libelle) {
        if (libelle != null) {
            ArrayList<String> usagesArray = new ArrayList<>();
            if (domiciliationSelected != null && domiciliationSelected.usages != null) {
                for (FlowBeneficiaryUsage usage : domiciliationSelected.usages) {
                    usagesArray.add(usage.libelleUsage);
                    if (usage.sousUsages != null) {
                        for (FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            usagesArray.add(sousUsage.libelleSousUsage);
                        }
                    }
                }
            }
            for (String usageSelected : usagesArray) {
                if (usageSelected.equalsIgnoreCase(libelle))
                    return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the IBAN usage area from scratch. The container and usagesList are emptied first,
     * so a second call (for example when accounts arrive after the usages) replaces the boxes and
     * discards any ticks the user made. Each enabled usage gets a parent box followed by its
     * children: either its enabled sub-usages or, for the TRESORERIE code without sub-usages, one
     * box per debit-account poste.
     */
    public void displayUsageIBAN() {
        usageDomContainer.removeAllViews();
        usagesList = new ArrayList<>();
        if (usagesIBAN != null) {
            for (final FlowBeneficiaryUsage usage : usagesIBAN) {
                if (usage.enable) {
                    CheckBox checkBox = generateCheckBox(usage.libelle);
                    // active records whether the saved domiciliation already has this usage. It
                    // makes the child boxes start visible, because the change listener is attached
                    // only after this initial setChecked and so does not run for it.
                    boolean active = false;
                    CheckBoxInfo checkBoxInfo = new CheckBoxInfo();
                    if (isDomiciliationSelected(usage.code)) {
                        active = true;
                        checkBox.setChecked(true);
                    }
                    if (usage.sousUsages != null && !usage.sousUsages.isEmpty()) {
                        ArrayList<CheckBox> listCheckbox = new ArrayList<>();
                        for (final FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            if (sousUsage.enable) {
                                CheckBox sousCheckBox = generateSousCheckBox(sousUsage.libelle);
                                // A sub-usage starts hidden when its show flag is false, but it is
                                // shown anyway when the parent starts checked.
                                if (!sousUsage.show) {
                                    sousCheckBox.setVisibility(View.GONE);
                                }

                                if (active)
                                    sousCheckBox.setVisibility(View.VISIBLE);

                                if (sousUsage.code != null && isDomiciliationSelected(sousUsage.code)) {
                                    sousCheckBox.setChecked(true);
                                }

                                // Sub-usage boxes get an empty CheckBoxInfo, so getPoste skips
                                // them and their tick reaches the payload only through their text
                                // in isUsageChecked.
                                sousCheckBox.setTag(new CheckBoxInfo());
                                listCheckbox.add(sousCheckBox);
                            }
                        }
                        checkBoxInfo.sousUsagesCheckBoxes = listCheckbox;
                        checkBox.setTag(checkBoxInfo);
                        usageDomContainer.addView(checkBox);
                        usagesList.add(checkBox);
                        // Children are added straight after their parent so they appear indented
                        // beneath it, and usagesList keeps the same order.
                        if (!listCheckbox.isEmpty()) {
                            for (CheckBox sousCheckBox : listCheckbox) {
                                usageDomContainer.addView(sousCheckBox);
                                usagesList.add(sousCheckBox);
                            }
                        }
                    } else {
                        // A usage without sub-usages whose code is TRESORERIE, ignoring case,
                        // lists accounts instead; if accounts are not loaded yet, or none has a
                        // matching poste, it falls back to a plain box.
                        if (usage.code.equalsIgnoreCase("TRESORERIE")) {
                            if (mAccounts != null) {
                                ArrayList<CheckBox> listCheckbox = new ArrayList<>();
                                for (Account account : mAccounts) {
                                    if (account.postes != null) {
                                        for (Poste poste : account.postes) {
                                            // Only postes whose codeNature equals "000" get a box,
                                            // labelled with the poste libelle, the formatted
                                            // account number and the account title, e.g. "L n°N -
                                            // T".
                                            if (poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000")) {
                                                CheckBox sousCheckbox = generateSousCheckBox(poste.libelle + " n°" + account.numeroFormate + " - " + account.intitule);
                                                CheckBoxInfo checkBoxInfoPoste = new CheckBoxInfo();
                                                // The poste is linked back to its account because
                                                // addBeneficiary sends poste.account.numeroSur9 as
                                                // the poste number.
                                                poste.account = account;
                                                checkBoxInfoPoste.poste = poste;

                                                boolean isSelected = false;
                                                // An account starts checked when its numeroSur9
                                                // matches, ignoring case, a poste number on the
                                                // selected domiciliation.
                                                if (mFlowBeneficiaryModifyItem.domiciliations.domiciliations != null) {
                                                    for (final FlowBeneficiaryDomiciliation domiciliation : mFlowBeneficiaryModifyItem.domiciliations.domiciliations) {
                                                        // Compared by reference with domiciliationSelected,
                                                        // which was taken from this same list, so only the
                                                        // chosen domiciliation's postes can pre-check an
                                                        // account; an account matching several postes is
                                                        // still checked once.
                                                        if (domiciliation == domiciliationSelected && domiciliation.postes != null) {
                                                            for (FlowBeneficiaryPoste accountSelected : domiciliation.postes) {
                                                                if (account.numeroSur9 != null && accountSelected.numero != null && account.numeroSur9.equalsIgnoreCase(accountSelected.numero)) {
                                                                    isSelected = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                sousCheckbox.setChecked(isSelected);

                                                sousCheckbox.setTag(checkBoxInfoPoste);
                                                // Unlike sub-usage boxes, account boxes always start
                                                // hidden unless TRESORERIE is already checked.
                                                sousCheckbox.setVisibility(View.GONE);

                                                if (active)
                                                    sousCheckbox.setVisibility(View.VISIBLE);
                                                listCheckbox.add(sousCheckbox);
                                            }
                                        }
                                    }
                                }
                                // The parent gets a tag listing its children only when at least
                                // one account box was built; otherwise it gets the empty info and
                                // toggling it changes nothing else.
                                if (!listCheckbox.isEmpty()) {
                                    CheckBoxInfo checkBoxInfoTresorerie = new CheckBoxInfo();
                                    checkBoxInfoTresorerie.sousUsagesCheckBoxes = listCheckbox;
                                    checkBox.setTag(checkBoxInfoTresorerie);
                                    usageDomContainer.addView(checkBox);
                                    usagesList.add(checkBox);
                                    for (CheckBox sousCheckBox : listCheckbox) {
                                        usageDomContainer.addView(sousCheckBox);
                                        usagesList.add(sousCheckBox);
                                    }
                                } else {
                                    checkBox.setTag(checkBoxInfo);
                                    usageDomContainer.addView(checkBox);
                                    usagesList.add(checkBox);
                                }
                            } else {
                                checkBox.setTag(checkBoxInfo);
                                usageDomContainer.addView(checkBox);
                                usagesList.add(checkBox);
                            }
                        } else {
                            checkBox.setTag(checkBoxInfo);
                            usageDomContainer.addView(checkBox);
                            usagesList.add(checkBox);
                        }
                    }
                    // Checking a parent shows its children; unchecking it hides and unticks them,
                    // so after a user clears a parent its children no longer count in getUsages or
                    // getPoste. A box without a CheckBoxInfo tag does nothing here.
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (buttonView.getTag() == null || !(buttonView.getTag() instanceof CheckBoxInfo))
                            return;
                        CheckBoxInfo checkBoxInfoTag = (CheckBoxInfo) buttonView.getTag();
                        if (checkBoxInfoTag.sousUsagesCheckBoxes != null) {
                            for (CheckBox checkbox : checkBoxInfoTag.sousUsagesCheckBoxes) {
                                if (isChecked) {
                                    checkbox.setVisibility(View.VISIBLE);
                                } else {
                                    checkbox.setVisibility(View.GONE);
                                    checkbox.setChecked(false);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the non-IBAN usage area the same way as displayUsageIBAN but without treasury account
     * boxes, so no BBAN box ever carries a poste. An empty sub-usage list still takes the child
     * branch and simply adds no children.
     */
    public void displayUsageBBAN() {
        usageDomContainer.removeAllViews();
        usagesList = new ArrayList<>();
        if (usagesBBAN != null) {
            for (final FlowBeneficiaryUsage usage : usagesBBAN) {
                if (usage.enable) {
                    CheckBox checkBox = generateCheckBox(usage.libelle);

                    boolean active = false;
                    CheckBoxInfo checkBoxInfo = new CheckBoxInfo();
                    if (isDomiciliationSelected(usage.code)) {
                        active = true;
                        checkBox.setChecked(true);
                    }

                    if (usage.sousUsages != null) {
                        ArrayList<CheckBox> listCheckbox = new ArrayList<>();
                        for (final FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            if (sousUsage.enable) {
                                CheckBox sousCheckBox = generateSousCheckBox(sousUsage.libelle);
                                if (!sousUsage.show) {
                                    sousCheckBox.setVisibility(View.GONE);
                                }

                                CheckBoxInfo sousCheckBoxInfo = new CheckBoxInfo();
                                if (sousUsage.code != null && isDomiciliationSelected(sousUsage.code)) {
                                    sousCheckBox.setChecked(true);
                                }

                                if (active)
                                    sousCheckBox.setVisibility(View.VISIBLE);
                                sousCheckBox.setTag(sousCheckBoxInfo);
                                listCheckbox.add(sousCheckBox);
                            }
                        }
                        checkBoxInfo.sousUsagesCheckBoxes = listCheckbox;
                        checkBox.setTag(checkBoxInfo);
                        usageDomContainer.addView(checkBox);
                        usagesList.add(checkBox);
                        for (CheckBox sousCheckBox : listCheckbox) {
                            usageDomContainer.addView(sousCheckBox);
                            usagesList.add(sousCheckBox);
                        }
                    } else {
                        // Without sub-usages the parent gets no tag at all, so its change listener
                        // returns at once.
                        usageDomContainer.addView(checkBox);
                        usagesList.add(checkBox);
                    }

                    // Same rule as in the IBAN list: children follow the parent's tick and are
                    // unticked when it is cleared.
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (buttonView.getTag() == null || !(buttonView.getTag() instanceof CheckBoxInfo))
                            return;

                        CheckBoxInfo checkBoxInfoTag = (CheckBoxInfo) buttonView.getTag();

                        if (checkBoxInfoTag.sousUsagesCheckBoxes == null)
                            return;
                        for (CheckBox checkbox : checkBoxInfoTag.sousUsagesCheckBoxes) {
                            if (isChecked) {
                                checkbox.setVisibility(View.VISIBLE);
                            } else {
                                checkbox.setChecked(false);
                                checkbox.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the selected domiciliation as {domiciliation: {id, typeDomiciliation, iban or bban and
     * bic, usages, postes}} through FlowManager.updateDomiciliation. Usages and postes are rebuilt
     * from the boxes ticked at this moment, so anything unticked is dropped from the saved
     * domiciliation.
     */
    public void addBeneficiary() {
        try {
            JsonObject domiciliationsObject = new JsonObject();
            // The type decides both which account fields are sent and which catalogue getUsages
            // reads, matching the choice made in getUsage.
            boolean iban = domiciliationSelected.typeDomiciliation.equalsIgnoreCase("IBAN");

            domiciliationsObject.addProperty("id", domiciliationSelected.id);
            domiciliationsObject.addProperty("typeDomiciliation", domiciliationSelected.typeDomiciliation);

            if (iban) {
                domiciliationsObject.addProperty("iban", domiciliationSelected.iban);
            } else {
                domiciliationsObject.addProperty("bban", domiciliationSelected.bban);
                domiciliationsObject.addProperty("bic", domiciliationSelected.bic);
            }

            JsonArray usagesArray = getUsages(iban);
            domiciliationsObject.add("usages", usagesArray);

            // postes is added only when at least one account box is ticked, and each entry holds
            // just the account's numeroSur9; one ticked account gives postes: [{numero:
            // <numeroSur9>}].
            ArrayList<Poste> postes = getPoste();
            if (postes != null && !postes.isEmpty()) {
                JsonArray postesArray = new JsonArray();
                for (Poste poste : postes) {
                    JsonObject posteElement = new JsonObject();
                    posteElement.addProperty("numero", poste.account.numeroSur9);
                    postesArray.add(posteElement);
                }
                domiciliationsObject.add("postes", postesArray);
            }

            HashMap<String, Object> param = new HashMap<>();
            param.put("domiciliation", domiciliationsObject);

            if (loadingView != null)
                loadingView.start();

            // The update targets the beneficiary by idPM and beneficiary id, while the
            // domiciliation id travels inside the body. On success a confirmation is shown, then
            // the listener reloads and the screen is left if it is still attached to an activity;
            // on failure the error is shown and the user's choices stay on screen.
            FlowManager.updateDomiciliation(mFlowSubscription.idPM, mFlowBeneficiaryModifyItem.id, param, new Callback<Object>() {
                @Override
                public void success(@Nullable Object data) {
                    if (loadingView != null)
                        loadingView.close();

                    AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
                            "Confirmation",
                            "Votre domiciliation a bien été modifiée",
                            (dialog, which) -> {
                                if (mListener != null)
                                    mListener.reload();
                                if (getActivity() != null)
                                    getActivity().onBackPressed();
                            }, false);
                }

                @Override
                public void failure(@NonNull BREDError error) {
                    if (loadingView != null)
                        loadingView.close();
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Turns the ticked catalogue entries into the usages array. A usage counts when it is enabled
     * and a box showing its libelle is ticked; its enabled sub-usages are checked the same way,
     * but only under a counted parent. Codes, not libelles, are written: usage code U with one
     * ticked sub-usage S gives {libelleUsage: U, sousUsages: [{libelleSousUsage: S}]}, and the
     * sousUsages key is left out when no sub-usage is ticked.
     */
    public JsonArray getUsages(boolean isIban) throws JSONException {
        JsonArray usagesArray = new JsonArray();
        ArrayList<FlowBeneficiaryUsage> usages;
        if (isIban)
            usages = usagesIBAN;
        else
            usages = usagesBBAN;

        if (usages != null) {
            for (FlowBeneficiaryUsage usage : usages) {
                if (usage.enable && isUsageChecked(usage.libelle)) {
                    if (usage.sousUsages != null) {
                        JsonArray sousUsagesArray = new JsonArray();
                        for (FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            if (sousUsage.enable && isUsageChecked(sousUsage.libelle)) {
                                JsonObject sousUsageObject = new JsonObject();
                                sousUsageObject.addProperty("libelleSousUsage", sousUsage.code);
                                sousUsagesArray.add(sousUsageObject);
                            }
                        }
                        JsonObject usageObject = new JsonObject();
                        usageObject.addProperty("libelleUsage", usage.code);
                        if (sousUsagesArray.size() > 0)
                            usageObject.add("sousUsages", sousUsagesArray);
                        usagesArray.add(usageObject);
                    } else {
                        JsonObject usageObject = new JsonObject();
                        usageObject.addProperty("libelleUsage", usage.code);
                        usagesArray.add(usageObject);
                    }
                }
            }
        }
        return usagesArray;
    }


    /**
     * Collects the Poste from every ticked box whose tag holds one, which only treasury account
     * boxes do; the result is never null and is empty when none is ticked.
     */
    public ArrayList<Poste> getPoste() {
        ArrayList<Poste> result = new ArrayList<>();
        if (usagesList != null) {
            for (CheckBox checkBox : usagesList) {
                if (checkBox.isChecked() && checkBox.getTag() != null && checkBox.getTag() instanceof CheckBoxInfo) {
                    CheckBoxInfo checkBoxInfo = (CheckBoxInfo) checkBox.getTag();
                    if (checkBoxInfo != null && checkBoxInfo.poste != null)
                        result.add(checkBoxInfo.poste);
                }
            }
        }
        return result;
    }


    /**
     * Matches on the box's displayed text, ignoring case, not on a code, so entries sharing a
     * libelle (a usage and a sub-usage, or two sub-usages) share one answer and ticking either
     * makes both count. A null argument gives false.
     */
    public boolean isUsageChecked(String usage) {
        if (usagesList != null) {
            for (CheckBox checkBox : usagesList) {
                if (checkBox.isChecked() && checkBox.getText() != null && usage != null && checkBox.getText().toString().equalsIgnoreCase(usage))
                    return true;
            }
        }
        return false;
    }

    /**
     * Uses usageDomContainer's context, so it can run only after onCreateView has found the
     * container; the text colour is fixed to black.
     */
    public CheckBox generateCheckBox(String text) {
        CheckBox checkBox = new CheckBox(usageDomContainer.getContext());
        checkBox.setTextColor(Color.BLACK);
        checkBox.setText(text);
        return checkBox;
    }

    /**
     * Same as generateCheckBox plus a 30dp left margin that indents child boxes; the dp value is
     * converted to whole pixels for the current screen, e.g. 60 px at a density of 2.0.
     */
    public CheckBox generateSousCheckBox(String text) {
        CheckBox checkBox = new CheckBox(usageDomContainer.getContext());
        checkBox.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, usageDomContainer.getResources().getDisplayMetrics());
        layoutParams.setMargins(pixels, 0, 0, 0);
        checkBox.setLayoutParams(layoutParams);
        checkBox.setText(text);
        return checkBox;
    }

    /**
     * Loads the subscription's debit accounts for the treasury boxes; the loading view covers only
     * this request, not the usage request. A null reply leaves mAccounts unchanged and redraws
     * nothing, and a failure shows the error dialog.
     */
    private void getComptesDebiteurs() {
        if (loadingView != null)
            loadingView.start();

        FlowManager.getComptesDebiteurs(mFlowSubscription.idPM, null, new Callback<List<Account>>() {
            @Override
            public void success(@Nullable List<Account> data) {
                if (loadingView != null)
                    loadingView.close();

                if (data != null) {
                    mAccounts = data;
                    // Only redraw when IBAN usages are shown, so BBAN usages are not cleared
                    if (usagesIBAN != null)
                        displayUsageIBAN();
                }
            }

            @Override
            public void failure(@NonNull BREDError error) {
                if (loadingView != null)
                    loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Tag attached to generated boxes: parents hold their child boxes so the change listener can
     * show, hide and untick them, and treasury account boxes hold their Poste for getPoste.
     * Sub-usage boxes carry an instance with both fields null.
     */
    public class CheckBoxInfo {
        public Poste poste;
        public ArrayList<CheckBox> sousUsagesCheckBoxes;
    }
}
