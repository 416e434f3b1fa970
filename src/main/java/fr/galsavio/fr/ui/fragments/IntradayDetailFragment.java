/*
 * Shows one account's intraday operations of a single cumulated type as a paged list, reading the
 * time frame, the account and the cumulated total from the fragment arguments in onCreateView.
 * onStart resets paging and calls getDetailedIntradays, which asks IntradayManager for one page of
 * numberOfIntraday rows and either replaces or appends the adapter's data. The adapter adds a
 * trailing load-more row while allIntraday is false. Clicking that row bumps currentPage and
 * fetches again, while clicking any other row toggles it into an expanded view filled through
 * completeField. currentPage and allIntraday are the state shared by the click listener, the
 * network callback and the adapter.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.IntradayManager;
import fr.galsavio.fr.data.models.Intraday.IntradayCumule;
import fr.galsavio.fr.data.models.Intraday.IntradayDetailsResponse;
import fr.galsavio.fr.data.models.Intraday.IntradayOperation;
import fr.galsavio.fr.data.models.Intraday.IntradayOperationDetail;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IntradayDetailFragment extends BREDFragment {

    private IntradayAdapter adapter;
    /**
     * Page size sent with each request and also the end-of-list threshold: a page with fewer than
     * 20 rows marks the list as complete.
     */
    private int numberOfIntraday = 20;
    /**
     * One-based index of the latest requested page; the click listener increments it before
     * fetching and onStart puts it back to 1.
     */
    private int currentPage = 1;
    /**
     * Set once a short page arrives; it hides the "load more" row and is reset when onStart
     * reloads the list.
     */
    private boolean allIntraday = false;
    /**
     * Cumulated operation group taken from the arguments; its codeLibelleComptable filters each
     * request, and its label, total and currency fill the header.
     */
    private IntradayCumule intradayCumule;
    /**
     * Time frame chosen by the caller; it selects the title, the request code, and whether rows
     * show a date or a time.
     */
    private IntradayManager.IntradayTime intradayTime;
    /**
     * Account whose operations are listed; it is passed to every request and shown in the header.
     */
    private Poste poste;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Récupère les données du fragment précédent
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The bundle keys read here must match the ones the caller used when building the
            // arguments.
            intradayTime = (IntradayManager.IntradayTime) bundle.getSerializable("intraday_time");
            poste = (Poste) bundle.get("poste");
            intradayCumule = (IntradayCumule) bundle.get("intraday_cumule");
        }

        final View view = inflater.inflate(R.layout.fragment_detail_intraday, container, false);

        TextView timeTextView = view.findViewById(R.id.timeTextView);
        final TextView currentDateTextView = view.findViewById(R.id.currentDateTextView);

        String dateOperation = null;

        //Remplit le titre de la timeTextView
        switch (intradayTime) {
            case Intraday_HISTORY:
                dateOperation = "HISTORIQUE";
                break;
            case Intraday_DAY:
                dateOperation = "CE JOUR";
                break;
            case Intraday_NEXT:
                dateOperation = "ÉCHÉANCIER";
                break;
        }
        // A value not handled by the switch leaves dateOperation null, which gives the title no
        // text.
        timeTextView.setText(dateOperation);

        //Date du jour
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        final Calendar cal = Calendar.getInstance();
        final Date date = cal.getTime();

        // The formatted date of the current day is shown after the title as " du " followed by
        // day/month/year, using the device locale.
        String dateAdd = " du " + dateFormat.format(date);
        currentDateTextView.setText(dateAdd);

        //Remplit l'adapter avec la liste d'intraday
        adapter = new IntradayAdapter(getContext());
        ListView operationListView = view.findViewById(R.id.intradayListView);
        // The adapter starts empty, so until the first page arrives it counts only the load-more
        // row, because allIntraday is false.
        operationListView.setAdapter(adapter);

        //Gére le clic sur les listes d'opérations
        operationListView.setOnItemClickListener((parent, view1, position, id) -> {
            // Type 2 is given only to the position just past the data while more pages may exist,
            // so a click there asks for the next page. For example, with 20 rows loaded, position
            // 20 sets currentPage to 2 and fetches.
            if (adapter.getItemViewType(position) == 2) {
                currentPage++;
                getDetailedIntradays();
            } else {
                // Other rows toggle: clicking the expanded row again collapses it, and clicking
                // another row moves the expansion there.
                adapter.setSelectedItem(position);
            }
        });

        TextView intradayTypeTextView = view.findViewById(R.id.intradayTypeTextView);
        TextView totalAmountTextView = view.findViewById(R.id.totalAmountTextView);
        TextView accountTextView = view.findViewById(R.id.accountTextView);

        //Remplit le type d'opérations
        if (intradayCumule != null) {
            intradayTypeTextView.setText(intradayCumule.libelleTypeOperation);
            // The cumulated amount goes through Double.valueOf and SommeNumberFormat.formatMoney,
            // and the currency code is appended after a space.
            totalAmountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(intradayCumule.montantOperationCumule)) + " " + intradayCumule.codeDevise);
            //account
            accountTextView.setText(poste.intitule.trim() + "\nN°" + poste.numeroFormate + " - " + poste.libelle);

            // An empty list is set so the adapter holds no operations before the first load.
            List<IntradayOperation> intradays = new ArrayList<>();
            adapter.setItems(intradays);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The load runs on every start, so coming back to the fragment fetches the data again
        // from the first page.
        currentPage = 1;
        allIntraday = false;
        getDetailedIntradays();
    }

    private void getDetailedIntradays() {
        // The time frame is turned into the request code by IntradayManager.IntradayTime.getCode.
        String typeIntraday = IntradayManager.IntradayTime.getCode(intradayTime);
        // A loading overlay is built each time and added over the fragment's root view, which is
        // cast to ViewGroup; if the view does not exist yet, the overlay is built but not
        // attached.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null)
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        IntradayManager intradayManager = new IntradayManager();
        // The request carries the type code, the account, the group's codeLibelleComptable, the
        // page size and the page number, and the answer comes back through the Callback.
        intradayManager.getDetailedIntradays(typeIntraday, poste, intradayCumule.codeLibelleComptable, numberOfIntraday, currentPage, new Callback<IntradayDetailsResponse>() {
            @Override
            public void success(IntradayDetailsResponse intradayResponse) {
                // The overlay is closed first in both outcomes, so neither a result nor an error
                // leaves it on screen.
                loadingView.close();
                // getActivity() is checked because the fragment may have been detached while the
                // request ran; a null response or a null list leaves the adapter untouched.
                if (getActivity() != null && intradayResponse != null && intradayResponse.intradays != null) {
                    // A short page means there are no more rows. With 20 per page, a page of 13
                    // sets allIntraday and getCount drops the load-more row. A full page of 20
                    // keeps the row, and if the next page is empty, that page sets the flag.
                    if (intradayResponse.intradays.size() < numberOfIntraday)
                        allIntraday = true;

                    // Page 1 replaces the list, so the reload done by onStart does not duplicate
                    // rows; later pages are appended. onStart resets currentPage, so a return to
                    // the fragment after paging starts again from the first page.
                    if (currentPage == 1)
                        adapter.setItems(intradayResponse.intradays);
                    else
                        adapter.addItems(intradayResponse.intradays);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                // The error is handed to the host activity's error manager, so the host has to be
                // a BREDActivity.
                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Shows a label and its value as a pair only when the label is non-null; a null label leaves
     * both views as they were, which in getView means hidden. A null value shows "Non transmis" in
     * gray, and black is set for real values because the same view may be reused for another
     * operation.
     */
    private void completeField(TextView field, TextView value, String field_name, String field_value) {
        if (field_name != null) {
            field.setVisibility(View.VISIBLE);
            value.setVisibility(View.VISIBLE);
            field.setText(field_name);

            if (field_value != null) {
                value.setText(field_value);
                value.setTextColor(Color.BLACK);
            } else {
                value.setText("Non transmis");
                value.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Backs the list with three row kinds: a collapsed operation, the one expanded operation at
     * selectedItem, and a trailing load-more row while allIntraday is false. It reads allIntraday
     * and intradayTime straight from the fragment.
     */
    private class IntradayAdapter extends BaseAdapter {
        private Context context;
        /**
         * Operations in display order; positions 0 to size-1 map to it directly, and position size
         * is the load-more row when that row is present.
         */
        private ArrayList<IntradayOperation> mData = new ArrayList<>();

        private LayoutInflater inflater;
        /**
         * Position of the expanded row, or -1 when no row is expanded.
         */
        private int selectedItem = -1;

        public IntradayAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void setItems(List<IntradayOperation> intradays) {
            // The selection is cleared because the old position would point at a different
            // operation in the new list.
            selectedItem = -1;
            mData.clear();
            mData.addAll(intradays);
            notifyDataSetChanged();
        }

        /**
         * Appending keeps the existing positions, so the current selection stays valid.
         */
        public void addItems(List<IntradayOperation> intradays) {
            mData.addAll(intradays);
            notifyDataSetChanged();
        }

        public void setSelectedItem(int position) {
            // Clicking the selected position again, or an index outside the data, resets the
            // selection to -1. For example, with 3 selected, a click on 3 gives -1 and a click on
            // 5 gives 5.
            if (position < mData.size() && position >= 0 && selectedItem != position)
                selectedItem = position;
            else
                selectedItem = -1;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Once the list is complete, the count is the data size. Otherwise one extra position
            // holds the load-more row, so an empty list still shows one row.
            if (allIntraday)
                return mData.size();
            return mData.size() + 1;
        }

        @Override
        public IntradayOperation getItem(int position) {
            // Returns null for the load-more position, and getView does not read that row as an
            // operation.
            if (position < mData.size())
                return mData.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the data is replaced.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover the three values getItemViewType returns, so ListView keeps a separate
            // recycle pool for each layout.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {

            // Selection is checked first. setSelectedItem only accepts indexes below the data
            // size, so the selection never falls on the load-more position.
            if (position == selectedItem) {//Type opération séléctionnée
                return 1;
            } else if (position == mData.size() && !allIntraday) { //Type opération "load more"
                return 2;
            }
            return 0;
        }

        /**
         * Binds a row by its type: types 0 and 1 share the summary fields, type 1 adds the detail
         * rows, and type 2 is returned as inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            IntradayOperation intraday = getItem(position);
            View view = convertView;
            TextView infoTextView;
            TextView amountTextView;
            TextView bankTextView;
            TextView dateTextView;
            LinearLayout internatLayout;

            TextView zeroTextView;
            TextView oneTextView;
            TextView twoTextView;
            TextView threeTextView;
            TextView fourTextView;
            TextView fiveTextView;
            TextView sixTextView;

            TextView zeroTitleTextView;
            TextView oneTitleTextView;
            TextView twoTitleTextView;
            TextView threeTitleTextView;
            TextView fourTitleTextView;
            TextView fiveTitleTextView;
            TextView sixTitleTextView;

            TextView internatRef1TitleTextView;
            TextView internatRef2TitleTextView;
            TextView internatRef3TitleTextView;
            TextView internatRef4TitleTextView;

            TextView internatRef1TextView;
            TextView internatRef2TextView;
            TextView internatRef3TextView;
            TextView internatRef4TextView;

            // Detail entries pulled out by code for the international block; refClient is set only
            // for operation type 54.
            IntradayOperationDetail refInternational;
            IntradayOperationDetail oldTransactionAmount;
            IntradayOperationDetail fees;
            IntradayOperationDetail refClient = null;

            // The type decides both the layout to inflate and which fields are filled below.
            int currentViewType = getItemViewType(position);

            // A layout is inflated only when no view is recycled; ListView hands back a
            // convertView of the same view type, so a reused view already has the right layout.
            if (convertView == null) {

                if (currentViewType == 0)
                    view = inflater.inflate(R.layout.intraday_operation_item, parent, false); //Type Close view

                else if (currentViewType == 1) //Type selected view
                    view = inflater.inflate(R.layout.intraday_operation_selected_item, parent, false);

                else if (currentViewType == 2)//Type load more
                    view = inflater.inflate(R.layout.operation_more_item, parent, false);
            }

            // Les vues fermée et sélectionnée affichent toutes deux le résumé de l'opération
            if (currentViewType == 0 || currentViewType == 1) {
                infoTextView = ViewHolder.get(view, R.id.accountTextView);
                amountTextView = ViewHolder.get(view, R.id.amountTextView);
                bankTextView = ViewHolder.get(view, R.id.bankTextView);
                dateTextView = ViewHolder.get(view, R.id.dateTextView);

                infoTextView.setText(intraday.info1);
                // The amount goes through Double.valueOf and formatMoney, followed by a space and
                // the operation's currency.
                amountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(intraday.montant)) + " " + intraday.devise);

                // When info2 is null the bank line is cleared so a recycled view shows no old
                // text.
                if (intraday.info2 != null)
                    bankTextView.setText(intraday.info2);
                else
                    bankTextView.setText("");

                String date = null;
                // History and upcoming rows show "le " followed by day/month/year. Today's rows
                // show only the time, so a dateMaj at 14:05 gives "à 14h05".
                switch (intradayTime) {
                    case Intraday_HISTORY:
                    case Intraday_NEXT:
                        date = "le " + DateFormatter.format("dd/MM/yyyy", intraday.dateMaj);
                        break;
                    case Intraday_DAY:
                        date = "à " + DateFormatter.format("HH'h'mm", intraday.dateMaj);
                        break;
                }

                dateTextView.setText(date);

            }

            // Only the expanded row binds the seven generic detail pairs and the international
            // block.
            if (currentViewType == 1) {//Type selected view

                zeroTextView = ViewHolder.get(view, R.id.field1TextView);
                oneTextView = ViewHolder.get(view, R.id.field2TextView);
                twoTextView = ViewHolder.get(view, R.id.field3TextView);
                threeTextView = ViewHolder.get(view, R.id.field4TextView);
                fourTextView = ViewHolder.get(view, R.id.field5TextView);
                fiveTextView = ViewHolder.get(view, R.id.field6TextView);
                sixTextView = ViewHolder.get(view, R.id.field7TextView);

                zeroTitleTextView = ViewHolder.get(view, R.id.field1TitleTextView);
                oneTitleTextView = ViewHolder.get(view, R.id.field2TitleTextView);
                twoTitleTextView = ViewHolder.get(view, R.id.field3TitleTextView);
                threeTitleTextView = ViewHolder.get(view, R.id.field4TitleTextView);
                fourTitleTextView = ViewHolder.get(view, R.id.field5TitleTextView);
                fiveTitleTextView = ViewHolder.get(view, R.id.field6TitleTextView);
                sixTitleTextView = ViewHolder.get(view, R.id.field7TitleTextView);

                internatLayout = ViewHolder.get(view, R.id.internatLayout);
                internatRef1TitleTextView = ViewHolder.get(view, R.id.bredRefTitleTextView);
                internatRef2TitleTextView = ViewHolder.get(view, R.id.clientRefTitleTextView);
                internatRef3TitleTextView = ViewHolder.get(view, R.id.originalAmountTitleTextView);
                internatRef4TitleTextView = ViewHolder.get(view, R.id.feeOptionTitleTextView);

                internatRef1TextView = ViewHolder.get(view, R.id.bredRefTextView);
                internatRef2TextView = ViewHolder.get(view, R.id.clientRefTextView);
                internatRef3TextView = ViewHolder.get(view, R.id.originalAmountTextView);
                internatRef4TextView = ViewHolder.get(view, R.id.feeOptionTextView);

                // All seven detail pairs and the international block are hidden first, so a
                // recycled expanded view shows only what this operation fills in below.
                zeroTextView.setVisibility(View.GONE);
                oneTextView.setVisibility(View.GONE);
                twoTextView.setVisibility(View.GONE);
                threeTextView.setVisibility(View.GONE);
                fourTextView.setVisibility(View.GONE);
                fiveTextView.setVisibility(View.GONE);
                sixTextView.setVisibility(View.GONE);

                zeroTitleTextView.setVisibility(View.GONE);
                oneTitleTextView.setVisibility(View.GONE);
                twoTitleTextView.setVisibility(View.GONE);
                threeTitleTextView.setVisibility(View.GONE);
                fourTitleTextView.setVisibility(View.GONE);
                fiveTitleTextView.setVisibility(View.GONE);
                sixTitleTextView.setVisibility(View.GONE);

                internatLayout.setVisibility(View.GONE);

                // Without a details list, the row stays expanded with only the summary visible.
                if (intraday.details != null) {
                    List<IntradayOperationDetail> details = new ArrayList<>(intraday.details);

                    String nameDetail0 = null;
                    String nameDetail1 = null;
                    String nameDetail2 = null;
                    String nameDetail3 = null;
                    String nameDetail4 = null;
                    String nameDetail5 = null;
                    String nameDetail6 = null;

                    String valueDetail0 = null;
                    String valueDetail1 = null;
                    String valueDetail2 = null;
                    String valueDetail3 = null;
                    String valueDetail4 = null;
                    String valueDetail5 = null;
                    String valueDetail6 = null;

                    // Operation types 54 and 87 show the international block, and only type 54
                    // also fills the second reference pair.
                    if (intraday.codeTypeOperation == 54 || intraday.codeTypeOperation == 87) {

                        internatLayout.setVisibility(View.VISIBLE);
                        // Details are looked up by code through getDetail. When one is missing,
                        // its pair receives an empty, non-null title, so it still shows with "Non
                        // transmis".
                        refInternational = intraday.getDetail(24);
                        oldTransactionAmount = intraday.getDetail(15);
                        fees = intraday.getDetail(22);

                        String refInternationalTitle = "";
                        if (refInternational != null)
                            refInternationalTitle = refInternational.libelle;

                        completeField(internatRef1TitleTextView, internatRef1TextView, refInternationalTitle, refInternational != null ? refInternational.valeur : null);
                        completeField(internatRef3TitleTextView, internatRef3TextView, oldTransactionAmount != null ? oldTransactionAmount.libelle : "", oldTransactionAmount != null ? oldTransactionAmount.valeur : null);
                        completeField(internatRef4TitleTextView, internatRef4TextView, fees != null ? fees.libelle : "", fees != null ? fees.valeur : null);

                        //On supprime ces 3 zones de la liste des détails
                        if (refInternational != null)
                            details.remove(refInternational);
                        if (oldTransactionAmount != null)
                            details.remove(oldTransactionAmount);
                        if (fees != null)
                            details.remove(fees);

                        // For type 87 the second reference pair is made INVISIBLE rather than
                        // GONE, so it keeps its space in the layout.
                        if (intraday.codeTypeOperation == 54) {
                            // Visibility is set back explicitly because a recycled view may still
                            // carry the INVISIBLE state from a type 87 row.
                            internatRef2TitleTextView.setVisibility(View.VISIBLE);
                            internatRef2TextView.setVisibility(View.VISIBLE);

                            refClient = intraday.getDetail(23);
                            // As with the other international pairs, a missing detail passes an
                            // empty title, so the pair is shown with "Non transmis".
                            completeField(internatRef2TitleTextView, internatRef2TextView, refClient != null ? refClient.libelle : "", refClient != null ? refClient.valeur : null);

                            details.remove(refClient);
                        } else {
                            internatRef2TitleTextView.setVisibility(View.INVISIBLE);
                            internatRef2TextView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The seven generic slots are filled from intraday.details in order, slot n
                    // taking the label and value of element n, and unused slots stay null so
                    // completeField leaves them hidden. A list of three fills slots 0 to 2; a list
                    // longer than seven matches no case and leaves every slot null.
                    switch (intraday.details.size()) {

                        case 0:
                            nameDetail0 = null;
                            nameDetail1 = null;
                            nameDetail2 = null;
                            nameDetail3 = null;
                            nameDetail4 = null;
                            nameDetail5 = null;
                            nameDetail6 = null;

                            valueDetail0 = null;
                            valueDetail1 = null;
                            valueDetail2 = null;
                            valueDetail3 = null;
                            valueDetail4 = null;
                            valueDetail5 = null;
                            valueDetail6 = null;
                            break;

                        case 1:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = null;
                            nameDetail2 = null;
                            nameDetail3 = null;
                            nameDetail4 = null;
                            nameDetail5 = null;
                            nameDetail6 = null;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = null;
                            valueDetail2 = null;
                            valueDetail3 = null;
                            valueDetail4 = null;
                            valueDetail5 = null;
                            valueDetail6 = null;
                            break;

                        case 2:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = intraday.details.get(1).libelle;
                            nameDetail2 = null;
                            nameDetail3 = null;
                            nameDetail4 = null;
                            nameDetail5 = null;
                            nameDetail6 = null;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = intraday.details.get(1).valeur;
                            valueDetail2 = null;
                            valueDetail3 = null;
                            valueDetail4 = null;
                            valueDetail5 = null;
                            valueDetail6 = null;
                            break;

                        case 3:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = intraday.details.get(1).libelle;
                            nameDetail2 = intraday.details.get(2).libelle;
                            nameDetail3 = null;
                            nameDetail4 = null;
                            nameDetail5 = null;
                            nameDetail6 = null;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = intraday.details.get(1).valeur;
                            valueDetail2 = intraday.details.get(2).valeur;
                            valueDetail3 = null;
                            valueDetail4 = null;
                            valueDetail5 = null;
                            valueDetail6 = null;
                            break;

                        case 4:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = intraday.details.get(1).libelle;
                            nameDetail2 = intraday.details.get(2).libelle;
                            nameDetail3 = intraday.details.get(3).libelle;
                            nameDetail4 = null;
                            nameDetail5 = null;
                            nameDetail6 = null;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = intraday.details.get(1).valeur;
                            valueDetail2 = intraday.details.get(2).valeur;
                            valueDetail3 = intraday.details.get(3).valeur;
                            valueDetail4 = null;
                            valueDetail5 = null;
                            valueDetail6 = null;
                            break;

                        case 5:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = intraday.details.get(1).libelle;
                            nameDetail2 = intraday.details.get(2).libelle;
                            nameDetail3 = intraday.details.get(3).libelle;
                            nameDetail4 = intraday.details.get(4).libelle;
                            nameDetail5 = null;
                            nameDetail6 = null;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = intraday.details.get(1).valeur;
                            valueDetail2 = intraday.details.get(2).valeur;
                            valueDetail3 = intraday.details.get(3).valeur;
                            valueDetail4 = intraday.details.get(4).valeur;
                            valueDetail5 = null;
                            valueDetail6 = null;
                            break;
                        case 6:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = intraday.details.get(1).libelle;
                            nameDetail2 = intraday.details.get(2).libelle;
                            nameDetail3 = intraday.details.get(3).libelle;
                            nameDetail4 = intraday.details.get(4).libelle;
                            nameDetail5 = intraday.details.get(5).libelle;
                            nameDetail6 = null;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = intraday.details.get(1).valeur;
                            valueDetail2 = intraday.details.get(2).valeur;
                            valueDetail3 = intraday.details.get(3).valeur;
                            valueDetail4 = intraday.details.get(4).valeur;
                            valueDetail5 = intraday.details.get(5).valeur;
                            valueDetail6 = null;
                            break;

                        case 7:

                            nameDetail0 = intraday.details.get(0).libelle;
                            nameDetail1 = intraday.details.get(1).libelle;
                            nameDetail2 = intraday.details.get(2).libelle;
                            nameDetail3 = intraday.details.get(3).libelle;
                            nameDetail4 = intraday.details.get(4).libelle;
                            nameDetail5 = intraday.details.get(5).libelle;
                            nameDetail6 = intraday.details.get(6).libelle;

                            valueDetail0 = intraday.details.get(0).valeur;
                            valueDetail1 = intraday.details.get(1).valeur;
                            valueDetail2 = intraday.details.get(2).valeur;
                            valueDetail3 = intraday.details.get(3).valeur;
                            valueDetail4 = intraday.details.get(4).valeur;
                            valueDetail5 = intraday.details.get(5).valeur;
                            valueDetail6 = intraday.details.get(6).valeur;
                            break;
                    }

                    // Each call shows its pair only when the name is non-null; a present name with
                    // a null value shows "Non transmis".
                    completeField(zeroTitleTextView, zeroTextView, nameDetail0, valueDetail0);
                    completeField(oneTitleTextView, oneTextView, nameDetail1, valueDetail1);
                    completeField(twoTitleTextView, twoTextView, nameDetail2, valueDetail2);
                    completeField(threeTitleTextView, threeTextView, nameDetail3, valueDetail3);
                    completeField(fourTitleTextView, fourTextView, nameDetail4, valueDetail4);
                    completeField(fiveTitleTextView, fiveTextView, nameDetail5, valueDetail5);
                    completeField(sixTitleTextView, sixTextView, nameDetail6, valueDetail6);
                }
            }
            // The load-more row needs only its inflated layout, so nothing is bound to it here.
            return view;
        }
    }
}
