/*
 * Shows a summary of pending and rejected operations for the subscription stored in FlowData.
 * onCreateView fills a fixed header grid with five column titles, shows the SMS container only for
 * users whose bredConnect flag is false, and calls getSummary. getSummary fetches the summary
 * through FlowManager.getFlowSynthese, and displaySummary sorts the operations by transmission
 * mode into three grids (unitaire, remise, fichier). Each operation adds five cells, its type and
 * then four counts, in the same order as the header titles. Every grid is sized to 50dp per row to
 * match the cell height that FlowAdapter enforces.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Flow.FlowData;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Flow.FlowSummary;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;

public class FlowSummaryFragment extends BREDFragment{
    /**
     * Chooses the text style FlowAdapter.getView gives a cell; only the header and cell types are
     * created in this fragment.
     */
    public enum FlowCellInfoType {
        TYPE_FIRST_HEADER,
        TYPE_HEADER,
        TYPE_FIRST_CELL,
        TYPE_CELL,
    }

    private GridView gridHeader;
    private GridView gridUnitaire;
    private GridView gridRemise;
    private GridView gridFichier;

    private TextView headerUnitaire;
    private TextView headerRemise;
    private TextView headerFichier;

    private TextView mTitle;
    /**
     * Read once in onCreate from FlowData, where FlowSubscriptionFragment stores it before opening
     * the flow screens; when null, the title stays unset and no summary is requested.
     */
    private FlowSubscription mFlowSubscription;
    /**
     * A view from the layout that is shown and hidden around the request, not an overlay added at
     * run time.
     */
    private LoadingView loadingView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFlowSubscription = FlowData.getInstance().mFlowSubscription;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_flows_summary, container, false);

        headerUnitaire = (TextView) view.findViewById(R.id.headerUnitaire);
        LinearLayout smsLV = (LinearLayout) view.findViewById(R.id.smsContainer);
        headerRemise = (TextView) view.findViewById(R.id.headerRemise);
        headerFichier = (TextView) view.findViewById(R.id.headerFichier);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mTitle = (TextView) view.findViewById(R.id.title);

        gridHeader = (GridView) view.findViewById(R.id.gridHeader);
        gridHeader.setVerticalScrollBarEnabled(false);
        gridUnitaire = (GridView) view.findViewById(R.id.gridUnitaire);
        gridUnitaire.setVerticalScrollBarEnabled(false);
        gridRemise = (GridView) view.findViewById(R.id.gridRemise);
        gridRemise.setVerticalScrollBarEnabled(false);
        gridFichier = (GridView) view.findViewById(R.id.gridFichier);
        gridFichier.setVerticalScrollBarEnabled(false);
        if(mFlowSubscription != null)
            mTitle.setText(mFlowSubscription.raisonSociale + "\nSYNTHÈSE");




        // These five titles set the column order that displaySummary follows for each operation
        // row.
        ArrayList<FlowCellInfo> mArray = new ArrayList<FlowCellInfo>();
        mArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_HEADER, "Type d'opération"));
        mArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_HEADER, "À finaliser"));
        mArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_HEADER, "1er signature"));
        mArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_HEADER, "2eme signature"));
        mArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_HEADER, "Rejeté"));


        FlowAdapter mAdapter = new FlowAdapter(mArray);
        gridHeader.setAdapter(mAdapter);

        User userInfos = UserManager.getUser();
        // A null user also leads to the else branch, so the SMS container is hidden.
        if (userInfos != null && !userInfos.bredConnect) {
            smsLV.setVisibility(View.VISIBLE);
        }else{
            smsLV.setVisibility(View.GONE);
        }

        getSummary();


        return view;
    }


    private void getSummary() {
        if (mFlowSubscription != null) {
            loadingView.setVisibility(View.VISIBLE);
            // Both callbacks touch views only after Safety.isSafeFragment accepts this fragment,
            // so a response that arrives late does not update the screen.
            FlowManager.getFlowSynthese(mFlowSubscription.idPM, new Callback<FlowSummary>() {
                @Override
                public void success(FlowSummary flowSummary) {
                    if (Safety.isSafeFragment(FlowSummaryFragment.this)) {
                        displaySummary(flowSummary);
                        loadingView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (Safety.isSafeFragment(FlowSummaryFragment.this)) {
                        loadingView.setVisibility(View.GONE);
                        if (getActivity() != null)
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }
    /**
     * Blanks zero and missing counts: null gives "", "0" gives "", and "12" stays "12".
     */
    private String transformValue(String text) {
        if (text != null) {
            if (text.equalsIgnoreCase("0"))
                return "";
            else
                return text;
        } else
            return "";
    }

    private void displaySummary(FlowSummary summary) {



        ArrayList<FlowCellInfo> UnitaireArray = new ArrayList<FlowCellInfo>();
        ArrayList<FlowCellInfo> RemiseArray = new ArrayList<FlowCellInfo>();
        ArrayList<FlowCellInfo> FichierArray = new ArrayList<FlowCellInfo>();
        // An operation with a null mode, or a mode other than the three handled, adds no cells and
        // is dropped from the summary.
        for(FlowSummary mSum : summary.operations) {
            if(mSum.modeTransmission != null) {
                if (mSum.modeTransmission.equalsIgnoreCase("UNITAIRE")) {

                    // The first cell holds the raw operation type, which FlowAdapter turns into a
                    // label with getTitle.
                    UnitaireArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_FIRST_CELL, mSum.typeOperation));
                    UnitaireArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttenteDeValidation)));
                    UnitaireArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttentePremiereSignature)));
                    UnitaireArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttenteDeuxiemeSignature)));
                    UnitaireArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.rejete)));

                } else if (mSum.modeTransmission.equalsIgnoreCase("REMISE")) {

                    RemiseArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_FIRST_CELL, mSum.typeOperation));
                    RemiseArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttenteDeValidation)));
                    RemiseArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttentePremiereSignature)));
                    RemiseArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttenteDeuxiemeSignature)));
                    RemiseArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.rejete)));

                } else if (mSum.modeTransmission.equalsIgnoreCase("FICHIER")) {

                    FichierArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_FIRST_CELL, mSum.typeOperation));
                    FichierArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttenteDeValidation)));
                    FichierArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttentePremiereSignature)));
                    FichierArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.enAttenteDeuxiemeSignature)));
                    FichierArray.add(new FlowCellInfo(FlowCellInfoType.TYPE_CELL, transformValue(mSum.rejete)));

                }
            }
        }

        if(!UnitaireArray.isEmpty()){
            // Each operation adds exactly five cells, so the division gives the row count; three
            // unitaire operations give 15 cells and 3 rows.
            int count = UnitaireArray.size();
            int lines = count/5;


            FlowAdapter mAdapter = new FlowAdapter(UnitaireArray);
            gridUnitaire.setAdapter(mAdapter);
            setDynamicHeight(gridUnitaire, lines);
            gridUnitaire.setVisibility(View.VISIBLE);
            headerUnitaire.setVisibility(View.VISIBLE);
        } else {
            headerUnitaire.setVisibility(View.GONE);
            gridUnitaire.setVisibility(View.GONE);
        }

        if(!RemiseArray.isEmpty()){
            int count = RemiseArray.size();
            int lines = count/5;


            FlowAdapter mAdapter = new FlowAdapter(RemiseArray);
            gridRemise.setAdapter(mAdapter);
            setDynamicHeight(gridRemise, lines);
            gridRemise.setVisibility(View.VISIBLE);
            headerRemise.setVisibility(View.VISIBLE);
        }
        else {
            gridRemise.setVisibility(View.GONE);
            headerRemise.setVisibility(View.GONE);
        }

        if(!FichierArray.isEmpty()){
            int count = FichierArray.size();
            int lines = count/5;


            FlowAdapter mAdapter = new FlowAdapter(FichierArray);
            gridFichier.setAdapter(mAdapter);
            setDynamicHeight(gridFichier, lines);
            gridFichier.setVisibility(View.VISIBLE);
            headerFichier.setVisibility(View.VISIBLE);
        }
        else {
            gridFichier.setVisibility(View.GONE);
            headerFichier.setVisibility(View.GONE);
        }


    }

    /**
     * Sets the grid height to 50dp for each row, converted to pixels; three rows on a screen with
     * density 2.0 give 3 × 100 = 300 px. It returns early, without resizing, when
     * Safety.isSafeFragment rejects the fragment.
     */
    private void setDynamicHeight(GridView gridView, int line) {
        if (!Safety.isSafeFragment(FlowSummaryFragment.this))
            return;

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());

        ViewGroup.LayoutParams gridViewLayoutParams = gridView.getLayoutParams();
        gridViewLayoutParams.height = (height*line);
        gridView.setLayoutParams(gridViewLayoutParams);
    }

    /**
     * Serves one flat list of cells to a grid; each row is read as five consecutive cells.
     */
    public class FlowAdapter extends BaseAdapter {

        public FlowAdapter(ArrayList<FlowCellInfo> mDates){
            this.dates = mDates;
        }

        private ArrayList<FlowCellInfo> dates = new ArrayList<>();

        @Override
        public int getCount() {

            return dates.size();

        }
        @Override
        public FlowCellInfo getItem(int position) {

            return dates.get(position);

        }
        @Override
        public long getItemId(int position) {
            // Every cell has the same id.
            return 0;
        }


        /**
         * Two known codes get fixed French labels. Any other code has underscores turned into
         * spaces, is lower-cased, and gets its first letter capitalised, so "VIREMENT_SEPA"
         * becomes "Virement sepa". A null code gives "".
         */
        private String getTitle(String text){

            String mTitle = "";
            if ("VIREMENT_TRESORERIE".equalsIgnoreCase(text)) {
                mTitle = "Virement trésorerie";
            } else if ("INSTANT_PAYMENT".equalsIgnoreCase(text)) {
                mTitle = "Virement instantané";
            } else {
                if (text != null) {
                    mTitle = text.replace("_", " ").toLowerCase();
                    StringBuilder stringBuilder = new StringBuilder(mTitle);
                    stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
                    mTitle = stringBuilder.toString();
                }
            }


            return mTitle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            View v = convertView;


            FlowCellInfo flowCellInfo = getItem(position);
            if (v == null) {
                // The cell is inflated without a parent, so the layout params of its root are not
                // applied; the text view's height is set in code just below.
                v = inflater.inflate(R.layout.flow_cell_item, null);

            }

            TextView cellTextView = (TextView) v.findViewById(R.id.tv1);

            // The fixed 50dp height matches the 50dp per row that setDynamicHeight uses, so the
            // grid's computed height fits its rows.
            cellTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams mTextViewLayoutParams = (LinearLayout.LayoutParams) cellTextView.getLayoutParams();
            mTextViewLayoutParams.height = getPixelsFromDPs(getActivity(), 50);
            cellTextView.setLayoutParams(mTextViewLayoutParams);

            LinearLayout llMain = (LinearLayout) v.findViewById(R.id.linearLayoutContainer);


            if (flowCellInfo != null) {
                switch (flowCellInfo.cellType) {
                    // Header types get grey backgrounds and centred text, black for
                    // TYPE_FIRST_HEADER and red for TYPE_HEADER; the header grid built in
                    // onCreateView uses only TYPE_HEADER.
                    case TYPE_FIRST_HEADER:

                        cellTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        cellTextView.setText(flowCellInfo.amount);
                        cellTextView.setTextColor(getResources().getColor(R.color.black));
                        cellTextView.setGravity(Gravity.CENTER);
                        llMain.setBackgroundColor(getResources().getColor(R.color.light_grey));
                        break;

                    case TYPE_HEADER:


                        cellTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        cellTextView.setText(flowCellInfo.amount);
                        cellTextView.setTextColor(getResources().getColor(R.color.red));
                        cellTextView.setGravity(Gravity.CENTER);
                        llMain.setBackgroundColor(getResources().getColor(R.color.light_grey));
                        break;

                    case TYPE_FIRST_CELL:
                        // Only the first cell of a row goes through getTitle, while count cells
                        // show their text unchanged.
                        cellTextView.setText(getTitle(flowCellInfo.amount));
                        cellTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        if(flowCellInfo.isSelected) {
                            llMain.setBackgroundColor(getResources().getColor(R.color.bred_blue));
                            cellTextView.setTextColor(Color.WHITE);
                        } else {
                            llMain.setBackgroundColor(Color.LTGRAY);
                            cellTextView.setTextColor(Color.BLACK);
                        }
                        llMain.setBackgroundColor(getResources().getColor(R.color.white));

                        break;
                    case TYPE_CELL:
                        cellTextView.setText(flowCellInfo.amount);
                        cellTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        if(flowCellInfo.isSelected) {
                            llMain.setBackgroundColor(getResources().getColor(R.color.bred_blue));
                            cellTextView.setTextColor(Color.WHITE);
                        } else {
                            llMain.setBackgroundColor(Color.LTGRAY);
                            cellTextView.setTextColor(Color.BLACK);
                        }
                        llMain.setBackgroundColor(getResources().getColor(R.color.white));
                        break;
                    default:
                        break;
                }
            }
            return v;
        }


        /**
         * Converts density-independent pixels to pixels for the current screen, truncating toward
         * zero; 50dp at density 3.0 gives 150 px.
         */
        public int getPixelsFromDPs(Activity activity, int dps){
            Resources r = activity.getResources();
            int  px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
            return px;
        }
    }

    /**
     * One grid cell.
     */
    public class FlowCellInfo {
        FlowCellInfoType cellType;
        boolean isSelected = false;
        /**
         * Holds a header title, a raw operation type code, or a count string, depending on
         * cellType.
         */
        String amount = "";

        public FlowCellInfo(FlowCellInfoType type, String amount) {
            this.cellType = type;
            this.amount = amount;
        }
    }

}
