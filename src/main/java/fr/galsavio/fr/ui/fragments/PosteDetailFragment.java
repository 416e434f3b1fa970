/*
 * Shows one savings "poste" of an account: a header with its label, holder and balance, then a
 * list of detail rows fetched from the server. newInstance packs the poste and its account numbers
 * into the fragment arguments, and onCreate reads them back into fields. onCreateView builds the
 * header and attaches the inner adapter to the list. onStart requests the details from
 * AccountManager behind a LoadingView overlay, and on success loadData turns the
 * SavingsPosteDetails into PosteDetailItem rows chosen by poste.codeNature. The adapter draws each
 * row either as a title/message pair or, when the title is null or empty, as a separator.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.SavingsPosteDetails;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.adapters.items.PosteDetailItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Poste details fragment
 */
public class PosteDetailFragment extends BREDFragment {

    /**
     * Poste key
     */
    public static String KEY_POSTE = "poste";
    /**
     * Account number key
     */
    public static String KEY_ACCOUNT_NUMBER = "accountNumber";
    /**
     * Displayed account number key
     */
    public static String KEY_ACCOUNT_DISPLAY_NUMBER = "displayAccountNumber";

    // Account number
    private String accountNumber;
    // Displayed account number
    private String displayAccountNumber;
    // Poste
    private Poste poste;
    // Savings poste details
    private SavingsPosteDetails savingsPosteDetails;
    // Adapter for poste details
    private PosteDetailItemAdapter detailAdapter;

    /**
     * Create new fragment with specified poste
     */
    public static PosteDetailFragment newInstance(Poste poste) {
        // The arguments bundle is kept when the fragment is recreated, so all three values are
        // stored here under the public keys that onCreate reads back.
        Bundle args = new Bundle();

        // Account number
        String accountNumber = poste.numeroCompte;
        // Displayed account number
        String displayedAccountNumber = poste.account.numeroFormate;

        // Add values to bundle
        args.putString(KEY_ACCOUNT_NUMBER, accountNumber);
        // The formatted account number is used only for the header title, while the raw number is
        // what the details request sends.
        args.putString(KEY_ACCOUNT_DISPLAY_NUMBER, displayedAccountNumber);
        args.putSerializable(KEY_POSTE, poste);

        // New instance
        PosteDetailFragment fragment = new PosteDetailFragment();
        // Arguments must be set here, before the fragment is attached, so that onCreate can find
        // them.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get argument values
        Bundle args = getArguments();
        // With no arguments the fields stay null, and onStart then sends no request because poste
        // is null.
        if (args != null) {
            poste = (Poste) args.getSerializable(KEY_POSTE);
            accountNumber = args.getString(KEY_ACCOUNT_NUMBER);
            displayAccountNumber = args.getString(KEY_ACCOUNT_DISPLAY_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_poste_details, container, false);

        // Detail list adapter
        detailAdapter = new PosteDetailItemAdapter(getActivity());
        // A new adapter is created with each view, and loadData always fills the adapter belonging
        // to the current view.
        ListView posteList = v.findViewById(R.id.poste_detail_list);
        posteList.setAdapter(detailAdapter);

        // Details title
        final AppCompatTextView titleTextView = v.findViewById(R.id.titleTextView);
        // Details content
        final AppCompatTextView posteNumberTextView = v.findViewById(R.id.posteNumberTextView);
        // Poste amount
        final AppCompatTextView amountTextView = v.findViewById(R.id.amountTextView);

        // Back button
        v.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back to accounts
                if (MainActivity.thisRef != null) {
                    // The back button switches the main menu to the accounts entry through
                    // MainActivity's static reference instead of popping the back stack, and does
                    // nothing when that reference is null.
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
                }
            }
        });

        // Initialize views content
        titleTextView.setText(poste.libelle + " n° : " + displayAccountNumber);
        posteNumberTextView.setText(poste.accountTitulaire);

        // The balance shows as the formatted amount followed by a space and the currency symbol,
        // the same pattern loadData uses for every amount row.
        amountTextView.setText(SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole);

        return v;
    }

    @Override
    public void onStart() {
        // Details are requested in onStart rather than onCreateView, so they are fetched again
        // each time the fragment returns to the foreground.
        super.onStart();

        // Query poste details
        if (poste != null) {
            // Each call adds a new LoadingView, which is closed from the request's success or
            // failure callback.
            getDetails();
        }
    }

    /**
     * Get poste details
     */
    private void getDetails() {
        // Init LoadingView and add it as a child of main view
        final LoadingView loadingView = new LoadingView(getActivity());
        // Before the view exists, or after it is destroyed, getView is null; the overlay is then
        // not added, but close is still called on it.
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Request poste details
        new AccountManager().getSavingsPosteDetails(accountNumber, poste.codeNature, poste.monnaie.code, new Callback<SavingsPosteDetails>() {
            @Override
            public void success(SavingsPosteDetails savingsPosteDetails) {
                // The overlay is closed first so that it goes away even when the fragment has
                // since lost its view.
                loadingView.close();

                // Save details
                PosteDetailFragment.this.savingsPosteDetails = savingsPosteDetails;

                // The response can come back after the fragment has left its activity or lost its
                // view, so the UI is updated only while both still exist.
                if (getActivity() != null && getView() != null) {
                    AppCompatTextView noContentTextView = getView().findViewById(R.id.noContentTextView);

                    // No details available
                    if (savingsPosteDetails == null) {
                        // A null result shows the "no details" message instead of calling
                        // loadData, because loadData reads savingsPosteDetails without checking
                        // it.
                        noContentTextView.setText("Pas de détails");
                        noContentTextView.setVisibility(View.VISIBLE);

                    } else {
                        noContentTextView.setVisibility(View.GONE);

                        // Load details in adapter
                        loadData();
                    }
                }
            }

            @Override
            public void failure(BREDError breError) {
                // Errors are passed to the hosting activity's error manager, which assumes the
                // host is a BREDActivity.
                loadingView.close();

                // Display error
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breError);
                }
            }
        });

    }

    /**
     * Load data and add them in the adapter
     */
    private void loadData() {
        // Rows are built in a fixed order, so the order of the blocks below is the order shown on
        // screen. Each block is included or skipped by comparing poste.codeNature with fixed
        // codes, ignoring case.
        List<PosteDetailItem> itemsList = new ArrayList<PosteDetailItem>();

        PosteDetailItem tmp;
        String date;


        // The first row is always added. For "730" the folder number is appended to the label;
        // both branches use the same opening-date text in the "EEEE dd MMMM yyyy" pattern.
        if ("730".equalsIgnoreCase(poste.codeNature)) {
            date = DateFormatter.format("EEEE dd MMMM yyyy", savingsPosteDetails.dateOuverture);
            tmp = new PosteDetailItem(savingsPosteDetails.libellePoste + " n°" + savingsPosteDetails.numeroDossier, "ouvert le " + date);
        } else {
            date = DateFormatter.format("EEEE dd MMMM yyyy", savingsPosteDetails.dateOuverture);
            tmp = new PosteDetailItem(savingsPosteDetails.libellePoste, "ouvert le " + date);
        }
        itemsList.add(tmp);

        // Only these five codes get a maturity-date row.
        if ("024".equalsIgnoreCase(poste.codeNature) || "028".equalsIgnoreCase(poste.codeNature) || "029".equalsIgnoreCase(poste.codeNature) || "080".equalsIgnoreCase(poste.codeNature) || "730".equalsIgnoreCase(poste.codeNature)) {
            date = DateFormatter.format("EEEE dd MMMM yyyy", savingsPosteDetails.dateEcheance);
            tmp = new PosteDetailItem("arrivant à terme le", date);
            itemsList.add(tmp);
        }

        // The separator comes right after the maturity row for four of the five codes above; "730"
        // gets its separator further down, before its rate rows.
        if ("024".equalsIgnoreCase(poste.codeNature) || "028".equalsIgnoreCase(poste.codeNature) || "029".equalsIgnoreCase(poste.codeNature) || "080".equalsIgnoreCase(poste.codeNature)) {
            tmp = new PosteDetailItem(null, null);
            itemsList.add(tmp);
        }

        // The holder row is skipped for "020" and when the holder is null or only blanks. The
        // trimmed value is shown, so "  X " displays as "X".
        if (!"020".equalsIgnoreCase(poste.codeNature) && savingsPosteDetails.titulairePoste != null && !savingsPosteDetails.titulairePoste.trim().equalsIgnoreCase("")) {
            tmp = new PosteDetailItem("Titulaire :", savingsPosteDetails.titulairePoste.trim());
            itemsList.add(tmp);
        }

        // For "029" this first block adds a section header row with an empty message, then the
        // initial payment and the tax option.
        if ("029".equalsIgnoreCase(poste.codeNature)) {
            itemsList.add(new PosteDetailItem("Versement initial :", ""));

            String formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantVersementInitialPEP.valeur) + " " + savingsPosteDetails.montantVersementInitialPEP.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant du versement initial : ", formattedTotal));

            itemsList.add(new PosteDetailItem("Option fiscale : ", savingsPosteDetails.optionFiscalePEP));
        }

        String rateValue;
        // The remuneration-rate row is left out for "730", "024", "028" and "029". "025" and "037"
        // show fixed text, and every other code shows the rate followed by "%".
        if (!"730".equalsIgnoreCase(poste.codeNature) && !"024".equalsIgnoreCase(poste.codeNature) && !"028".equalsIgnoreCase(poste.codeNature) && !"029".equalsIgnoreCase(poste.codeNature)) {
            if ("025".equalsIgnoreCase(poste.codeNature) || "037".equalsIgnoreCase(poste.codeNature)) {
                rateValue = "Intérêts à taux progressifs";
            } else {
                rateValue = savingsPosteDetails.tauxRemuneration + "%";
            }
            itemsList.add(new PosteDetailItem("Taux de rémunération :", rateValue));
        }

        // "730" shows two rates in place of the remuneration-rate row, after a separator of their
        // own.
        if ("730".equalsIgnoreCase(poste.codeNature)) {
            itemsList.add(new PosteDetailItem(null, null));

            itemsList.add(new PosteDetailItem("Taux nominal brut : ", savingsPosteDetails.tauxNominal + "%"));
            itemsList.add(new PosteDetailItem("Taux acturiel brut : ", savingsPosteDetails.tauxActuariel + "%"));
        }

        // The second "029" section covers additional payments: the cumulative total and the
        // maximum amount still allowed.
        if ("029".equalsIgnoreCase(poste.codeNature)) {
            itemsList.add(new PosteDetailItem(null, null));

            itemsList.add(new PosteDetailItem("Versements complémentaires", ""));

            String formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantCumulVersementPEP.valeur) + " " + savingsPosteDetails.montantCumulVersementPEP.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant cumulé des versements complémentaires (n'entrant pas dans le calcul de la rente) : ", formattedTotal));

            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantRestantVersementPEP.valeur) + " " + savingsPosteDetails.montantRestantVersementPEP.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant maximal des versements complémentaires possibles :", formattedTotal));
        }

        // "024" and "028" show the initial and cumulative payment amounts without section header
        // rows.
        if ("024".equalsIgnoreCase(poste.codeNature) || "028".equalsIgnoreCase(poste.codeNature)) {
            String formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantVersementInitialPEP.valeur) + " " + savingsPosteDetails.montantVersementInitialPEP.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant du versement initial :", formattedTotal));

            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantCumulVersementPEP.valeur) + " " + savingsPosteDetails.montantCumulVersementPEP.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant cumulé des versements complémentaires :", formattedTotal));
        }

        // This separator is added for every code and always ends the block that started with the
        // opening row.
        itemsList.add(new PosteDetailItem(null, null));

        String formattedTotal;
        // For "070" and "080" the running-interest row keeps an empty message, because the amount
        // is split into interest and premium rows just below. Trace for "080": the row is added
        // with "", then "- dont intérêts" and "- dont prime" follow. "730" gets no
        // running-interest row at all.
        formattedTotal = !"070".equalsIgnoreCase(poste.codeNature) && !"080".equalsIgnoreCase(poste.codeNature) ? SommeNumberFormat.formatMoney(savingsPosteDetails.interetsN.valeur) + " " + savingsPosteDetails.interetsN.monnaie.symbole : "";
        if (!"730".equalsIgnoreCase(poste.codeNature)) {
            itemsList.add(new PosteDetailItem("Intérêts en cours depuis le 1er Janvier :", formattedTotal));
        }

        if ("070".equalsIgnoreCase(poste.codeNature) || "080".equalsIgnoreCase(poste.codeNature)) {
            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.interetsN.valeur) + " " + savingsPosteDetails.interetsN.monnaie.symbole;
            itemsList.add(new PosteDetailItem("- dont intérêts :", formattedTotal));

            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.primeN.valeur) + " " + savingsPosteDetails.primeN.monnaie.symbole;
            itemsList.add(new PosteDetailItem("- dont prime :", formattedTotal));
        }

        if ("730".equalsIgnoreCase(poste.codeNature)) {
            itemsList.add(new PosteDetailItem("Fiscalité : ", savingsPosteDetails.optionFiscalePEP));
        }

        String formattedTitle;
        // formattedTitle holds the previous-year interest amount, which is used only by the "028"
        // branch and the final else branch below.
        formattedTitle = SommeNumberFormat.formatMoney(savingsPosteDetails.interetsN1.valeur) + " " + savingsPosteDetails.interetsN1.monnaie.symbole;
        // Codes "001" to "006" show no previous-year interest. Each of their three rows is added
        // only when its value is nonzero, so for these codes the block can add no rows at all.
        if ("001".equalsIgnoreCase(poste.codeNature) || "002".equalsIgnoreCase(poste.codeNature) || "003".equalsIgnoreCase(poste.codeNature) || "004".equalsIgnoreCase(poste.codeNature) || "005".equalsIgnoreCase(poste.codeNature) || "006".equalsIgnoreCase(poste.codeNature)) {
            if (savingsPosteDetails.tauxPrimeAnneeEnCours != 0.0D) {
                formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.tauxPrimeAnneeEnCours) + "%";
                itemsList.add(new PosteDetailItem("Taux de la prime pour l'année en cours : ", formattedTotal));
            }

            if (savingsPosteDetails.soldeDroitPrime.valeur != 0.0D) {
                formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.soldeDroitPrime.valeur) + " " + savingsPosteDetails.soldeDroitPrime.monnaie.symbole;
                itemsList.add(new PosteDetailItem("Solde moyen de référence ouvrant droit à prime : ", formattedTotal));
            }

            if (savingsPosteDetails.soldeEnCoursAnnee.valeur != 0.0D) {
                formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.soldeEnCoursAnnee.valeur) + " " + savingsPosteDetails.soldeEnCoursAnnee.monnaie.symbole;
                itemsList.add(new PosteDetailItem("Solde moyen en cours d'année : ", formattedTotal));
            }
        } else if ("028".equalsIgnoreCase(poste.codeNature)) {
            // "028" uses wording for interest capitalized up to year end. Every other code except
            // "730" uses the wording for interest received, in the branch below.
            itemsList.add(new PosteDetailItem("Intérêts capitalisés jusqu'au 31 Décembre : ", formattedTitle));

        } else if (!"730".equalsIgnoreCase(poste.codeNature)) {
            itemsList.add(new PosteDetailItem("Intérêts perçus jusqu'au 31 Décembre : ", formattedTitle));
        }

        // A second separator is added for every code, before the transfer and ceiling rows.
        itemsList.add(new PosteDetailItem(null, null));

        // The date variable is reused to hold the periodicity. The transfer row appears only when
        // the periodicity is non-null and non-empty, with "Virement " followed by the periodicity
        // as its title.
        date = savingsPosteDetails.periodicite;
        if (date != null && !"".equalsIgnoreCase(date)) {
            formattedTitle = "Virement " + savingsPosteDetails.periodicite;
            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantVirAuto.valeur) + " " + savingsPosteDetails.montantVirAuto.monnaie.symbole;
            itemsList.add(new PosteDetailItem(formattedTitle, formattedTotal));
        }

        // Only "080" shows the bank-interest row.
        if ("080".equalsIgnoreCase(poste.codeNature)) {
            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantIntPEL.valeur) + " " + savingsPosteDetails.montantIntPEL.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Intérêts banque ouvrant droit au prêt :", formattedTotal));
        }

        // "024" and "028" get the remaining-allowance row here, while "029" already got it in its
        // own section above.
        if ("024".equalsIgnoreCase(poste.codeNature) || "028".equalsIgnoreCase(poste.codeNature)) {
            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.montantRestantVersementPEP.valeur) + " " + savingsPosteDetails.montantRestantVersementPEP.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant maximal des versements complémentaires possibles :", formattedTotal));
        }

        // The deposit-ceiling row is shown for every code except "020" and "730".
        if (!"020".equalsIgnoreCase(poste.codeNature) && !"730".equalsIgnoreCase(poste.codeNature)) {
            formattedTotal = SommeNumberFormat.formatMoney(savingsPosteDetails.plafond.valeur) + " " + savingsPosteDetails.plafond.monnaie.symbole;
            itemsList.add(new PosteDetailItem("Montant maximal des dépôts", formattedTotal));
        }

        // Clear adapter
        detailAdapter.clear();

        // Add details items to adapter
        detailAdapter.addPosteDetailsItems(itemsList);

    }

    /**
     * Indicate the type of the row in the list
     */
    private enum RowType {
        // Row contains title and message
        POSTE_DETAILS_ITEM,

        // Row is a separator
        POSTE_DETAILS_SEPARATOR
    }

    /**
     * Adapter for details items
     */
    public class PosteDetailItemAdapter extends BaseAdapter {

        // Data for the adapter
        private ArrayList<PosteDetailItem> mData = new ArrayList<>();
        // Layout inflater
        private LayoutInflater inflater;

        /**
         * With a null context the inflater stays null, and getView needs it to inflate new rows.
         */
        public PosteDetailItemAdapter(Context context) {
            // Init LayoutInflater
            if (context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        /**
         * Clear adapter
         */
        public void clear() {
            mData.clear();
            // Every change notifies the ListView so it redraws from mData.
            notifyDataSetChanged();
        }

        /**
         * Add poste details from list
         */
        public void addPosteDetailsItems(List<PosteDetailItem> itemsList) {
            // The items are added after the existing ones, which is why loadData clears the
            // adapter first.
            mData.addAll(itemsList);
            notifyDataSetChanged();
        }

        /**
         * The row type depends only on the title. PosteDetailItem(null, null) and any item with an
         * empty title become separators, while ("Versement initial :", "") stays an item row with
         * an empty message.
         */
        @Override
        public int getItemViewType(int position) {
            // Get poste detail item at "position"
            PosteDetailItem posteDetailItem = getItem(position);

            // If title is null or empty, row is a separator
            if (posteDetailItem.title == null || posteDetailItem.title.equalsIgnoreCase("")) {
                // Enum ordinals are used as view type ids: item is 0 and separator is 1.
                return RowType.POSTE_DETAILS_SEPARATOR.ordinal();
            }

            return RowType.POSTE_DETAILS_ITEM.ordinal();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PosteDetailItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // -1 marks "no layout chosen", and in that case no view is inflated.
            int res = -1;

            // Get poste detail item
            PosteDetailItem posteDetail = getItem(position);
            // Get type of row
            int type = getItemViewType(position);

            // Layouts are inflated only when there is no recycled view. A recycled convertView
            // already has the right layout, because the ListView reuses views only within the same
            // type from getItemViewType.
            if (convertView == null) {
                switch (RowType.values()[type]) {
                    case POSTE_DETAILS_ITEM:
                        res = R.layout.poste_detail_item;
                        break;
                    case POSTE_DETAILS_SEPARATOR:
                        res = R.layout.poste_detail_separator;
                        break;
                    default:
                        res = -1;
                        break;
                }

                if (res != -1) {
                    convertView = inflater.inflate(res, parent, false);
                }
            }

            // Separator rows have no text views to fill, so only item rows are bound.
            if (type == RowType.POSTE_DETAILS_ITEM.ordinal()) {

                // Title textview
                final TextView titleTextView = ViewHolder.get(convertView, R.id.titleTextView);
                // Info textview
                final TextView messageTextView = ViewHolder.get(convertView, R.id.infoTextView);

                // Initialize view
                titleTextView.setText(posteDetail.title);
                messageTextView.setText(posteDetail.message);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id because rows have no stable identity of their own.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // This must match the number of RowType values, since getItemViewType returns their
            // ordinals, which have to be lower than this count.
            return 2;
        }
    }
}
