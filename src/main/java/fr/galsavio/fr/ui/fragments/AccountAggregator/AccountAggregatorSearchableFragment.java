/*
 * Lets the user pick a bank from a searchable, expandable list and opens the bank login screen for
 * it. Each time the fragment starts, it requests the bank list from AgregatorBudgetManager.
 * getData groups the result by case-insensitive name and the adapter shows it. Typing in the
 * SearchView filters the flat list kept in mBankList, sorts and regroups it, then swaps it into
 * the adapter. Clearing the query puts back the grouping built on load. A group with one bank
 * opens AccountAggregatorBankLoginFragment directly; a group with several banks expands so the
 * user can pick one.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBank;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Search bank Login
 */
public class AccountAggregatorSearchableFragment extends BREDFragment {

    // view
    private ExpandableListView expandableListView;
    private ExpandableListAdapter expandableAdapter;
    private SearchView searchView;
    private LoadingView loadingView;
    // data
    private Map<AgregatorBudgetBank, List<AgregatorBudgetBank>> expandableListDetail;
    /**
     * Flat bank list from the last successful load; doSearch filters this list, and it stays null
     * until the first response arrives.
     */
    private List<AgregatorBudgetBank> mBankList;

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the bank list is requested again each time. onCreateView has
        // already run by then, so the adapter and list view exist when the callback fires.
        getFinancialInstitutions();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_account_aggregator_searchable, container, false);

        this.loadingView = view.findViewById(R.id.loadingView);


        // ----- List view ------
        this.expandableAdapter = new ExpandableListAdapter(getContext());

        this.expandableListView = view.findViewById(R.id.expandableListView);

        expandableListView.setAdapter(this.expandableAdapter);


        // GroupView
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {

            // getChildrenCount reports 0 for a group with one bank, so that group opens the login
            // screen directly instead of expanding.
            int nbChild = this.expandableAdapter.getChildrenCount(groupPosition);

            // Example: a group "Banque B" holding one bank has a child count of 0, so this branch
            // navigates with that bank. A group of two same-named banks has a count of 2, so the
            // method returns false and the list expands it.
            if (nbChild == 0 || nbChild == 1) {

                AgregatorBudgetBank element = (AgregatorBudgetBank) this.expandableAdapter.getGroup(groupPosition);

                AccountAggregatorBankLoginFragment bankLoginFragment = new AccountAggregatorBankLoginFragment();
                Bundle args = new Bundle();
                args.putString("identifier", element.id);
                args.putString("title", element.name);
                args.putSerializable("bank", element);

                bankLoginFragment.setArguments(args);
                searchView.clearFocus();

                // The login fragment is added on top of this one inside accountAggregatorHome
                // rather than replacing it, and the back stack entry lets Back return here.
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state.
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.addToBackStack("Comptes consultables");
                trans.add(R.id.accountAggregatorHome, bankLoginFragment);
                trans.commitAllowingStateLoss();

                // Returning true consumes the click, so the group does not try to expand.
                return true;
            } else return false;

        });

        // Child click
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {

            // Children exist only in groups of two or more same-named banks; the bank that was
            // tapped is the one passed to the login screen.
            AgregatorBudgetBank element = (AgregatorBudgetBank) this.expandableAdapter.getChild(groupPosition, childPosition);

            AccountAggregatorBankLoginFragment bankLoginFragment = new AccountAggregatorBankLoginFragment();
            Bundle args = new Bundle();
            args.putString("identifier", element.id);
            args.putString("title", element.name);
            args.putSerializable("bank", element);

            bankLoginFragment.setArguments(args);
            searchView.clearFocus();

            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.addToBackStack("Comptes consultables");
            trans.add(R.id.accountAggregatorHome, bankLoginFragment);
            trans.commitAllowingStateLoss();

            return true;
        });

        // --------Searchable View-------
        this.searchView = view.findViewById(R.id.searchViewBankList);
        this.searchView.setQueryHint("Nom de votre établissement");
        this.searchView.setFocusable(true);
        this.searchView.setIconified(false);
        this.searchView.setIconifiedByDefault(false);
        this.searchView.clearFocus();

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // An empty query restores the full grouping built on load. Before the first
                // response that map is null, and setItems ignores null, so the list stays as it
                // is.
                if (newText == null || "".equalsIgnoreCase(newText)) {
                    expandableAdapter.setItems(expandableListDetail);
                    expandableListView.invalidate();


                } else {

                    // doSearch does nothing while mBankList is null, so typing before the banks
                    // load leaves the list unchanged.
                    doSearch(newText);
                    expandableListView.invalidate();

                }


                return true;

            }
        });

        IndexPathBredSecure pm = view.findViewById(R.id.stepper);
        pm.setTotalIndex(3);
        pm.indexTarget(0, false);

        return view;
    }


    private List<AgregatorBudgetBank> alphabeticOrder(List<AgregatorBudgetBank> banks) {

        // Sorts the given list in place, ignoring case, and returns the same list instance.
        Collections.sort(banks, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));

        return banks;

    }

    private void doSearch(String query) {

        List<AgregatorBudgetBank> listFilter = new ArrayList<>();

        if (mBankList != null) {


            for (AgregatorBudgetBank element : mBankList) {

                // A bank matches if the query, lowercased, appears anywhere in its name, either
                // after StringFormatter.toLowerCase or after plain toLowerCase. For example, "cai"
                // matches "Caisse A".
                if (StringFormatter.toLowerCase(element.name).contains(query.toLowerCase()) ||
                        element.name.toLowerCase().contains(query.toLowerCase())) {
                    listFilter.add(element);
                }
            }

            // Order list
            listFilter = alphabeticOrder(listFilter);

            // formatData
            Map<AgregatorBudgetBank, List<AgregatorBudgetBank>> elementHashMap = getData(listFilter);

            this.expandableAdapter.setItems(elementHashMap);

        }
    }



    /**
     * Return banks grouped by name, sorted by name
     */
    private Map<AgregatorBudgetBank, List<AgregatorBudgetBank>> getData(List<AgregatorBudgetBank> datas) {


        Comparator<AgregatorBudgetBank> groupNameComparator = (o1, o2) -> o1.name.compareToIgnoreCase(o2.name);
        // The TreeMap orders groups by name ignoring case, and the adapter takes its title order
        // from this map. Example: "Caisse A"(1), "caisse a"(2), "Banque B"(3) give the keys
        // "Banque B"→[3] and "Caisse A"→[1,2]. The first bank met with a given name becomes that
        // group's key.
        Map<AgregatorBudgetBank, List<AgregatorBudgetBank>> expandableListDetail = new TreeMap<>(groupNameComparator);

        for (AgregatorBudgetBank itemName : datas) {

            List<AgregatorBudgetBank> products = new ArrayList<>();
            String name = itemName.name;
            boolean alreadyExist = false;

            // Skips names that already have a group, so each name's banks are collected only once.
            for (AgregatorBudgetBank itemExpendable : expandableListDetail.keySet()) {
                if (itemExpendable.name.equalsIgnoreCase(name)) {
                    alreadyExist = true;
                }
            }

            if (!alreadyExist) {
                // Collects every bank sharing the name, including itemName itself. The group's
                // list therefore holds the key bank as well as its namesakes.
                for (AgregatorBudgetBank bank : datas) {
                    if (name.equalsIgnoreCase(bank.name)) {
                        products.add(bank);
                    }
                }
                if (products.isEmpty()) {
                    expandableListDetail.put(itemName, null);
                } else {
                    expandableListDetail.put(itemName, products);
                }
            }
        }

        return expandableListDetail;

    }

    // --------------------- D A T A   ----------------------
    private void getFinancialInstitutions() {

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // The loading view is shown before the request and hidden in both success and failure. A
        // failure shows an error dialog and leaves the list as it was.
        AgregatorBudgetManager.getBanks(new Callback<AgregatorBudgetBank>() {
            @Override
            public void success(AgregatorBudgetBank response) {

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                // The full grouping is kept in the field so that clearing the search can restore
                // it without a new request.
                expandableListDetail = getData(response.banks);

                expandableAdapter.setItems(expandableListDetail);
                expandableListView.invalidate();

                // mBankList is assigned only after the adapter is filled; searches use it from
                // this point on.
                mBankList = response.banks;

            }

            @Override
            public void failure(BREDError error) {

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, getActivity());

            }
        });
    }


    /**
     * Adapter for ExpandableList View
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Group keys in display order, copied from the map's key set by setItems.
         */
        private List<Object> expandableListTitle;
        private Map<AgregatorBudgetBank, List<AgregatorBudgetBank>> expandableListDetail;
        private Context mContext;

        public ExpandableListAdapter(Context context) {
            this.expandableListTitle = new ArrayList<>();
            // Starts empty, so the list shows no groups until setItems receives a map.
            this.expandableListDetail = new HashMap<>();
            this.mContext = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public void setItems(Map<AgregatorBudgetBank, List<AgregatorBudgetBank>> itemsList) {

            if (itemsList != null) {
                // Title order follows the map's iteration order, which is alphabetical for the
                // TreeMap built by getData. Null input is ignored and the current items stay.
                this.expandableListTitle = new ArrayList<>(itemsList.keySet());
                this.expandableListDetail = itemsList;
                this.notifyDataSetChanged();
            }
        }


        @Override
        public Object getChild(int listPosition, int expandedListPosition) {
            // Looks up the child list by the group key, so a lookup in the TreeMap uses its
            // case-insensitive comparator.
            return (this.expandableListDetail.get(this.expandableListTitle.get(listPosition)))
                    .get(expandedListPosition);
        }

        @Override
        public long getChildId(int listPosition, int expandedListPosition) {
            return expandedListPosition;
        }

        @Override
        public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Object listTitle = this.getGroup(listPosition);

            // Rows are inflated only when no recycled view is supplied; otherwise the recycled row
            // is filled in again.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this
                        .mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.account_aggregator_list_item, null);
            }

            TextView listTitleTextView = convertView.findViewById(R.id.title);
            listTitleTextView.setTypeface(null, Typeface.BOLD);

            // A String title is shown as plain text. The keys supplied by this fragment are
            // AgregatorBudgetBank objects, so they take the else branch.
            if (listTitle instanceof String) {
                String textString = (String) listTitle;
                listTitleTextView.setText(textString);


            } else {

                AgregatorBudgetBank element = (AgregatorBudgetBank) listTitle;
                listTitleTextView.setText(element.name);
                TextView logo = convertView.findViewById(R.id.picto);

                // element.color is used as hex digits without the leading '#'; for example
                // "FF0000" becomes "#FF0000". Color.parseColor throws IllegalArgumentException on
                // text it cannot parse.
                logo.setTextColor(Color.parseColor("#" + element.color));

                Drawable mDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_catego);
                int colorSelected = Color.parseColor("#" + element.color);
                // From Lollipop on, the circle is tinted through DrawableCompat. Older versions
                // mutate the drawable first, so the SRC_IN filter does not change other users of
                // the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DrawableCompat.setTint(mDrawable, colorSelected);
                } else {
                    mDrawable.mutate().setColorFilter(colorSelected, PorterDuff.Mode.SRC_IN);
                }

                // setBackground exists only from Jelly Bean on; older versions fall back to the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    logo.setBackground(mDrawable);
                } else {
                    logo.setBackgroundDrawable(mDrawable);
                }
            }

            return convertView;
        }

        @Override
        public View getChildView(int listPosition, int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            AgregatorBudgetBank element = (AgregatorBudgetBank) getChild(listPosition, expandedListPosition);
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this
                        .mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.account_aggregator_list_item, null);
            }

            // A null child hides its row instead of drawing an empty one.
            if (element != null) {
                convertView.setVisibility(View.VISIBLE);
                TextView expandedListTextView = convertView.findViewById(R.id.title);
                expandedListTextView.setText(element.name);
            } else {
                convertView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int listPosition) {

            List<AgregatorBudgetBank> childList = this.expandableListDetail.get(this.expandableListTitle.get(listPosition));

            int childCount;
            // Groups of zero or one bank report no children. This keeps them from expanding and
            // routes their click to the group listener.
            if (childList.size() == 0 || childList.size() == 1) {
                childCount = 0;
            } else {
                childCount = childList.size();
            }
            return childCount;
        }

        @Override
        public Object getGroup(int listPosition) {
            return this.expandableListTitle.get(listPosition);
        }

        @Override
        public int getGroupCount() {
            return this.expandableListTitle.size();
        }

        @Override
        public long getGroupId(int listPosition) {
            return listPosition;
        }

        @Override
        public boolean isChildSelectable(int listPosition, int expandedListPosition) {
            return true;
        }

        @Override
        public int getGroupTypeCount() {
            return 5;
        }

        @Override
        public int getChildTypeCount() {
            return 5;
        }
    }

}
