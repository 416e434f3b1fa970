/*
 * Shows the details of one loan, passed in through the fragment arguments, as a list of labelled
 * rows. onCreate reads the serialized Loan, onCreateView fills the header and attaches an empty
 * adapter, and onStart fills the list through loadData. Each item carries a type (0 section title,
 * 1 separator, 2 title/value row). The inner adapter uses that type both to choose a layout and to
 * bind text, so the order built in loadData is exactly the order on screen.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.ui.adapters.items.PosteDetailItem;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LoanDetailFragment extends BREDFragment {
    /**
     * Argument key under which callers store the Serializable Loan; onCreate reads it back with
     * the same key.
     */
    public static String KEY_LOAN = "loan";

    private LoanDetailItemAdapter detailAdapter;
    private Loan loan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or with nothing stored under KEY_LOAN, loan stays null and onStart
        // then leaves the list empty.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            loan = (Loan) bundle.getSerializable(KEY_LOAN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_loan_details, container, false);

        // A new adapter is created each time the view is created and starts empty; rows arrive
        // only when onStart calls loadData.
        detailAdapter = new LoanDetailItemAdapter(getActivity());
        ((ListView)rootView.findViewById(R.id.poste_detail_list)).setAdapter(detailAdapter);

        TextView titleTextView = rootView.findViewById(R.id.titleTextView);
        TextView posteNumberTextView = rootView.findViewById(R.id.posteNumberTextView);

        titleTextView.setText(loan.intitule);

        // For example, a numeroDossier of 1234 gives the header text "PRÊT DOSSIER N° : 1234".
        String posteText = "PRÊT DOSSIER N° : " + loan.numeroDossier;
        posteNumberTextView.setText(posteText);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so coming back to this fragment rebuilds the rows; loadData
        // clears the adapter first, so rows are not added twice.
        if (loan != null)
            loadData();
    }

    // Item types: 0 = section title, 1 = separator, 2 = title/value row
    private void loadData() {
        List<PosteDetailItem> posteDetailItemList = new ArrayList<>();

        // Reused as a scratch string for every amount below. The code prefers montantInitial with
        // its own currency symbol; when that is absent it falls back to capitalInitial and always
        // appends the euro sign.
        String montantInitial = "";
        if (loan.montantInitial != null)
            montantInitial = SommeNumberFormat.formatMoney(loan.montantInitial.valeur) + " " + loan.montantInitial.monnaie.symbole;
        else
            montantInitial = SommeNumberFormat.formatMoney(loan.capitalInitial) + " €";

        posteDetailItemList.add(new PosteDetailItem("Capital emprunté :", montantInitial, 2));

        String tauxInteret = SommeNumberFormat.formatMoney(loan.tauxNominal) + "%";
        posteDetailItemList.add(new PosteDetailItem("Taux d'intérêt :", tauxInteret, 2));

        // dureePret is shown as a count of months, so 240 becomes "240 mois".
        String durée = loan.dureePret + " mois";
        posteDetailItemList.add(new PosteDetailItem("Durée : ", durée, 2));

        String dateFin = DateFormatter.format("EEEE dd MMMM yyyy", loan.dateFinPret);
        posteDetailItemList.add(new PosteDetailItem("Date de fin :", dateFin, 2));

        // Type 1 items carry no text; the adapter only inflates the separator layout for them.
        posteDetailItemList.add(new PosteDetailItem(null, null, 1));

        posteDetailItemList.add(new PosteDetailItem("ECHÉANCE MENSUELLE", null, 0));

        long dateProchaineEcheance = loan.dateProchaineEcheance;
        // A value of 0 means there is no next due date, so the row is left out; this section may
        // then hold only its title, or the amount row alone.
        if (dateProchaineEcheance != 0) {
            dateFin = DateFormatter.format("EEEE dd MMMM yyyy", dateProchaineEcheance);
            posteDetailItemList.add(new PosteDetailItem("Date de la prochaine échéance mensuelle :", dateFin, 2));
        }

        if (loan.montantProchaineEcheance != null) {
            montantInitial = SommeNumberFormat.formatMoney(loan.montantProchaineEcheance.valeur) + " " + loan.montantProchaineEcheance.monnaie.symbole;
            posteDetailItemList.add(new PosteDetailItem("Montant de la prochaine échéance :", montantInitial, 2));
        }

        posteDetailItemList.add(new PosteDetailItem(null, null, 1));

        posteDetailItemList.add(new PosteDetailItem("CAPITAL", null, 0));

        if (loan.montantCapitalDu != null) {
            montantInitial = SommeNumberFormat.formatMoney(loan.montantCapitalDu.valeur) + " " + loan.montantCapitalDu.monnaie.symbole;
            posteDetailItemList.add(new PosteDetailItem("Capital restant dû :", montantInitial, 2));
        }

        // Unlike the next due date, dateDernierDeblocage is formatted without a zero check.
        dateFin = DateFormatter.format("EEEE dd MMMM yyyy", loan.dateDernierDeblocage);
        posteDetailItemList.add(new PosteDetailItem("Date du dernier déblocage :", dateFin, 2));

        // Clearing before adding means the adapter holds exactly one copy of the rows, even when
        // onStart runs several times; each of the two calls triggers notifyDataSetChanged.
        detailAdapter.clear();
        detailAdapter.addPosteDetailsItems(posteDetailItemList);
    }

    /**
     * Backs the ListView with an in-memory list of PosteDetailItem; mData changes only through
     * clear and addPosteDetailsItems, and both notify the list.
     */
    public class LoanDetailItemAdapter extends BaseAdapter {
        private ArrayList<PosteDetailItem> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public LoanDetailItemAdapter(Context context) {
            if(context != null)
                inflater = LayoutInflater.from(context);
        }

        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        public void addPosteDetailsItems(List<PosteDetailItem> items) {
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PosteDetailItem getItem(int pos) {
            return mData.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they are not stable across a rebuild of the list.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values that getItemViewType returns. Item types
            // must be 0, 1 or 2, because ListView groups its recycled views by these values.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PosteDetailItem posteDetailsItem = getItem(position);

            int type_item = posteDetailsItem.type;

            View rowView = convertView;
            // Because of getItemViewType, a recycled convertView always comes from an item of the
            // same type, so it already has the right layout and only needs rebinding.
            if (rowView == null) {
                switch (type_item) {
                    case 1:
                        rowView = inflater.inflate(R.layout.poste_detail_separator, parent, false);
                        break;
                    case 0:
                        rowView = inflater.inflate(R.layout.poste_detail_item, parent, false);
                        break;
                    // Types 0 and 2 share one layout; the look of a section title is applied in
                    // the binding step below.
                    case 2:
                        rowView = inflater.inflate(R.layout.poste_detail_item, parent, false);
                        break;
                }
            }

            if (posteDetailsItem != null) {
                TextView titleTextView;
                TextView infoTextView;

                switch (type_item) {
                    case 2:
                        titleTextView = (TextView) ViewHolder.get(rowView, R.id.titleTextView);
                        infoTextView = (TextView) ViewHolder.get(rowView, R.id.infoTextView);

                        // String concatenation turns a null title or message into the text "null"
                        // rather than an empty view.
                        if (titleTextView != null)
                            titleTextView.setText("" + posteDetailsItem.title);

                        if (infoTextView != null)
                            infoTextView.setText("" + posteDetailsItem.message);
                        break;
                    case 0:
                        titleTextView = (TextView) ViewHolder.get(rowView, R.id.titleTextView);

                        if (titleTextView != null) {
                            titleTextView.setText(posteDetailsItem.title);
                            // The gray bold style is set only here. It never reaches type 2 rows,
                            // because recycled views are not shared between types.
                            titleTextView.setTextColor(Color.GRAY);
                            titleTextView.setTypeface(null, Typeface.BOLD);
                        }
                        break;
                }
            }

            return rowView;
        }
    }
}
