/*
 * Lists each corporation's contracts from the past year and opens a contract's PDF when it is
 * tapped. retrievePM fetches the corporations, then calls getListContratsPm once per corporation
 * to request its contracts over a one-year window. Each non-empty answer becomes a PVICorporation
 * group appended to ExpandablePVIAdapter, and its contracts become the group's children. The fetch
 * loop and the per-corporation callbacks share the two counters to decide when to hide the loading
 * view. A child click finds the contract through the adapter's data by group and child position,
 * then builds the document address from its idBRED.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.models.ContractPm;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PviFragment extends BREDFragment {


    private ExpandablePVIAdapter adapter;
    private ExpandableListView listView;
    private LoadingView loadingView;
    /**
     * Number of corporations in the last successful fetch. Corporations without an idPM are
     * counted here but never requested.
     */
    private int contractListSize = 0;
    /**
     * The fetch loop increments this once per corporation as it issues requests, not as answers
     * arrive. getListContratsPm compares it with contractListSize before hiding the loading view.
     */
    private int contractDownloaded = 0;


    @Override public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = mInflater.inflate(R.layout.fragment_pvi, container, false);
        loadingView = view.findViewById(R.id.loadingView);
        listView = view.findViewById(R.id.listView);
        // The adapter starts empty and gains one group per corporation whose contract list comes
        // back non-empty, so group positions follow the order in which answers arrive.
        adapter = new ExpandablePVIAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions index mData and that group's contractPms directly,
                // which are the same lists the adapter draws from.
                ArrayList<PVICorporation> list = adapter.getData();
                if (list != null) {
                    PVICorporation pviCorporation = list.get(groupPosition);
                    if (pviCorporation != null) {
                        ContractPm contractPm = pviCorporation.contractPms.get(childPosition);
                        if (contractPm != null)
                            getDoc(contractPm.idBRED);
                    }
                }
                // Returning false leaves the click unconsumed, so the list view's default
                // child-click handling still runs after the document is requested.
                return false;
            }
        });
        // The fetch runs on every view creation, so a recreated view starts with a new empty
        // adapter and fetches again.
        retrievePM();

        return view;
    }


    private void getDoc(String doc) {
        // The document is addressed by appending the contract's idBRED to a fixed PDF path under
        // the configured base URL.
        Document.showDocument(Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/" + doc, getFragmentManager());
    }

    private void retrievePM() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        SafeBoxManager.retrieveEFlashSubscriptionPMs(new Callback<List<Corporation>>() {
            @Override
            public void success(List<Corporation> result) {
                // Contracts are requested from one year ago up to today
                Calendar date = Calendar.getInstance();
                // Both bounds use the eight-digit yyyyMMdd form. The earlier bound is the same
                // calendar day one year back, because Calendar.add shifts only the year.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd",  Locale.FRANCE);
                String formattedDate = df.format(date.getTime());
                // Today must be formatted before this line, because add mutates the same Calendar
                // that both bounds are read from.
                date.add(Calendar.YEAR, -1);
                String previousDate = df.format(date.getTime());

                // Both counters are reset on every successful fetch, so each call starts the loop
                // from the first corporation.
                contractListSize =  result.size();
                contractDownloaded = 0;
                if (contractListSize == 0 && loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                Log.e("debug", "contractListSize  : " + contractListSize);

                for(int i = contractDownloaded; i < contractListSize; i++) {
                    Log.e("debug", "contractDownloaded  : " + contractDownloaded);
                    // Inside this loop the counter never equals contractListSize, so this branch
                    // is not reached here; an empty result skips the loop and the loading view is
                    // hidden before it.
                    if (contractDownloaded != contractListSize) {
                        Corporation PM = result.get(contractDownloaded);
                        // Corporations with a null idPM are skipped, but the counter still
                        // advances for them, so they still count towards contractListSize.
                        if (PM.getIdPM() != null) {
                            getListContratsPm(result.get(contractDownloaded), previousDate, formattedDate);
                        }
                        contractDownloaded++;
                    }else {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });

    }

    public void getListContratsPm(Corporation corporation, String fromDate, String toDate) {
        AccountManager.getListContratsPm(corporation.getIdPM(), fromDate, toDate, new Callback<ArrayList<ContractPm>>() {
            @Override
            public void success(ArrayList<ContractPm> result) {
                PVICorporation pviCorporation = new PVICorporation();
                pviCorporation.contractPms = result;
                pviCorporation.corporation = corporation;

                // A null or empty contract list adds no group, so every group shown has at least
                // one child.
                if (result != null && !result.isEmpty()) {
                    adapter.addBasicItem(pviCorporation);
                }
                // The loading view hides only once the loop has already advanced the counter to
                // contractListSize. A response handled while the loop is still running leaves it
                // visible.
                if (contractDownloaded == contractListSize && loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                // A failure for any single corporation hides the loading view and shows an error,
                // even while other requests are still pending.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Pairs a corporation with its fetched contracts. One instance is one group of the expandable
     * list.
     */
    public class PVICorporation {
        public List<ContractPm> contractPms;
        public Corporation corporation;
    }


    public class ExpandablePVIAdapter extends BaseExpandableListAdapter {
        private final Context context;
        /**
         * Items are only added, through addBasicItem, which refreshes the list after each append.
         */
        public ArrayList<PVICorporation> mData = new ArrayList<>();

        public ExpandablePVIAdapter(Context context) {
            super();
            this.context = context;
        }

        public void addBasicItem(PVICorporation item) {
            if (item != null) {
                mData.add(item);
                notifyDataSetChanged();
            }
        }

        public ArrayList<PVICorporation> getData() {
            return mData;
        }

        /**
         * These four overrides keep the base behaviour of one group layout and one child layout.
         */
        @Override
        public int getChildTypeCount() {
            return super.getChildTypeCount();
        }

        @Override
        public int getGroupTypeCount() {
            return super.getGroupTypeCount();
        }

        @Override
        public int getGroupType(int groupPosition) {
            return super.getGroupType(groupPosition);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition){
            return super.getChildType(groupPosition, childPosition);
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose contract list is null reports no children.
            List<ContractPm> subGroupArray = getGroup(groupPosition).contractPms;
            if (subGroupArray != null) {
                return subGroupArray.size();
            } else {
                return 0;
            }
        }

        @Override
        public PVICorporation getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public ContractPm getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).contractPms.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids combine both positions. For example, group 2 with child 3 gives 23.
            return groupPosition * 10 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, so they are declared unstable.
            return false;
        }

        @Override
        public View getGroupView(int idx, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pvi_header_item, viewGroup, false);
            }
            PVICorporation pviCorporation = getGroup(idx);

            if (pviCorporation != null) {
                // ViewHolder.get looks up the child views by id on the possibly recycled
                // convertView.
                TextView textView = ViewHolder.get(convertView, R.id.text);
                TextView countText = ViewHolder.get(convertView, R.id.countText);


                textView.setText(pviCorporation.corporation.getRaisonSociale());
                // The header shows the name followed by the contract count in parentheses; for
                // example, three contracts show (3).
                countText.setText("(" + pviCorporation.contractPms.size() + ")");
            }
            return convertView;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pvi_item, viewGroup, false);
            }
            ContractPm age = getChild(groupPosition, childPosition);
            if (age != null) {
                TextView textView = ViewHolder.get(convertView, R.id.text);
                TextView date = ViewHolder.get(convertView, R.id.date);

                // creation is passed with its pattern, which includes the time, and a day-only
                // output pattern, so only the day is displayed.
                String formatedDate = DateFormatter.format("dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", age.creation);
                textView.setText(age.name);
                date .setText(formatedDate);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
