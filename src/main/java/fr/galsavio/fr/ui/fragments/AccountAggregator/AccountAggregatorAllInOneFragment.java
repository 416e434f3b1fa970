/*
 * Shows one aggregated bank account's header (group name, label and balance) and a paged list of
 * its transactions from the aggregator service, grouped under date headers. onCreateView builds
 * the list, adds the footer "more" button and resets the paging fields. onStart then makes the
 * first request, once per view. Each request sends a date window and row offset taken from
 * monthAgo, endMonthAgo and startRow. On each press, computeCall moves those fields before the
 * next fetch, and hasMoreOperations, set by the previous response, decides whether that press
 * pages within the window or steps back a month. Results are appended to the adapter, and tapping
 * a transaction expands its details.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountAggregatorManager;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorAccountTypeInfos;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorListAccount;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AccountAggregatorAllInOneFragment extends BREDFragment implements OnBackPressListener
{
    /**
     * Read back from the arguments in onCreate; supplies the request identifiers and the header
     * texts, and may stay null when no arguments were given.
     */
    private AccountAggregatorBankInfo mInfo;
    private AccountTypesAdapter accountAdapter;
    private LoadingView loadingView = null;

    /**
     * Month offsets from today for the start and end of the request window: -1 and 0 mean from one
     * month ago up to today.
     */
    private int monthAgo = -1;
    private int endMonthAgo = 0;
    /**
     * Sent as numRows; the literal 50 in computeCall and in the success callback has to change
     * together with it.
     */
    private int numRow = 50;
    private int startRow = 0;
    /**
     * True when the last response held a full page, so the next button press fetches the following
     * page of the same window instead of an older month.
     */
    private boolean hasMoreOperations = false;
    /**
     * Guards the first fetch in onStart; onCreateView clears it, so a recreated view loads its
     * first page again.
     */
    private boolean transactionsRequested = false;

    /**
     * The bank info travels as a serializable argument so it is still there when the system
     * re-creates the fragment; onCreate reads it under the same "info" key.
     */
    public static AccountAggregatorAllInOneFragment newInstance(AccountAggregatorBankInfo info)
    {
        Bundle args = new Bundle();
        args.putSerializable("info", info);
        AccountAggregatorAllInOneFragment fragment = new AccountAggregatorAllInOneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mInfo = (AccountAggregatorBankInfo) getArguments().getSerializable("info");
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fetches the first window once per view; later starts keep the rows already shown.
        if (!transactionsRequested)
        {
            transactionsRequested = true;
            getTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("AGREGAllInOneFragment", "OnCreateVIew");
        View view = inflater.inflate(R.layout.fragment_account_aggregator_allinone, container, false);
        // Leaves this screen by switching the main activity to the accounts menu item, only when
        // that activity reference is set.
        view.findViewById(R.id.backButton).setOnClickListener(v -> {
            if (MainActivity.thisRef != null)
            {
                MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.poste_detail_list);
        View intradyContainer = view.findViewById(R.id.intradyContainer);
        intradyContainer.setVisibility(View.INVISIBLE);
        TextView emptyView = view.findViewById(R.id.empty);
        // The empty text is shown while the adapter has no rows, e.g. before the first response or
        // after an empty one.
        listView.setEmptyView(emptyView);


        LayoutInflater footerInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = footerInflater.inflate(R.layout.footer_poste_detail, null);
        AppCompatButton moreOperationsButton = (AppCompatButton) footerView.findViewById(R.id.moreResultButton);

        // The order matters: computeCall first moves the window or offset, and getTransactions
        // then reads those fields to build the request.
        moreOperationsButton.setOnClickListener(v1 ->
        {
            computeCall();
            getTransactions();
        });

        // The footer is added before setAdapter, which older platform versions require for
        // ListView footers.
        listView.addFooterView(footerView);

        // A fresh adapter starts empty, so the paging fields below are reset to match it, and
        // transactionsRequested is cleared so the next onStart loads the first page.
        accountAdapter = new AccountTypesAdapter(getContext());
        listView.setAdapter(accountAdapter);
        monthAgo = -1;
        endMonthAgo = 0;
        startRow = 0;
        hasMoreOperations = false;
        transactionsRequested = false;
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        TextView poste_amount_label = (TextView) view.findViewById(R.id.titleTextView);
        TextView poste_title = (TextView) view.findViewById(R.id.subTitleTextView);
        TextView amount = (TextView) view.findViewById(R.id.amountTextView);

        if (mInfo != null)
        {
            poste_title.setText(mInfo.accountGroupName);
            poste_amount_label.setText(mInfo.libellePoste);
            String devise = mInfo.devisePoste;
            if (devise == null)
            {
                devise = "€";
            }
            // The balance is formatted and the account currency appended, falling back to the euro
            // sign when the account has none.
            amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(mInfo.solde)) + devise);
        }
        // Toggles isSelected on the tapped transaction and clears it on every other one, so at
        // most one row shows its details; header entries are skipped by the instanceof check. The
        // list position matches an mData index because the list has no header views.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if(accountAdapter != null && accountAdapter.mData != null) {
                for (int i = 0; i < accountAdapter.mData.size(); i++) {
                    Object item = accountAdapter.mData.get(i);
                    if (item instanceof AccountAggregatorAccountTypeInfos) {
                        AccountAggregatorAccountTypeInfos itemInfo = (AccountAggregatorAccountTypeInfos) item;
                        if (i == position) {
                            if (itemInfo.isSelected)
                            {
                                itemInfo.isSelected = false;
                            } else {
                                itemInfo.isSelected = true;
                            }
                        } else {
                            itemInfo.isSelected = false;
                        }
                    }
                }
                accountAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    private boolean computeCall()
    {
        // Without more operations, shift the date range back one month; otherwise fetch the next page.
        Log.e("DEBUG", "[AVANT]numRow : " + numRow);
        // Example: after a short page, monthAgo -1→-2 and endMonthAgo 0→-1, so the window becomes
        // two months ago to one month ago, read from row 0.
        if (!hasMoreOperations)
        {
            startRow = 0;
            monthAgo--;
            endMonthAgo--;
        } else
        {
            // With a full page, the window stays and the offset goes 0→50→100 on successive
            // presses.
            startRow = startRow + 50;
        }
        return false;
    }

    private void getTransactions()
    {
        // Identifiers are added only when the bank info and the value are present, so a missing
        // one is simply left out of the request.
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(mInfo != null) {
            if(mInfo.id != null) {
                params.put("accountId", mInfo.id);
            }
        }
        if(mInfo != null) {
            if(mInfo.accountGroupName != null) {
                params.put("bankGroupName", mInfo.accountGroupName);
            }
        }
        if(mInfo != null) {
            if(mInfo.bankId != null) {
                params.put("bankGroupId", mInfo.bankId);
            }
        }
        // The service path travels inside the parameter map handed to the manager.
        params.put("url", "/transactionnel/services/applications/agregator/budget/transactions");
        params.put("numRows", numRow);
        params.put("startRow", startRow);
        params.put("accountType", mInfo.type);
        // The end date is today shifted by endMonthAgo months and the start date is today shifted
        // by monthAgo months, both as dd/MM/yyyy; with the defaults, that is one month before
        // today up to today.
        Calendar lastCal = Calendar.getInstance();
        lastCal.add(Calendar.MONTH, endMonthAgo);

        Date date = lastCal.getTime();
        SimpleDateFormat sdfEnd = new SimpleDateFormat("dd/MM/yyyy");
        String endDate = sdfEnd.format(date);

        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.MONTH, monthAgo);
        Date startDateCal = startCal.getTime();
        SimpleDateFormat sdfStart = new SimpleDateFormat("dd/MM/yyyy");
        String startDate = sdfStart.format(startDateCal);

        params.put("startDate", startDate);
        params.put("endDate", endDate);

        // The loader stays visible until one of the callbacks below hides it.
        if (loadingView != null)
        {
            loadingView.setVisibility(View.VISIBLE);
        }

        Callback<AccountAggregatorListAccount> callBack = new Callback<AccountAggregatorListAccount>()
        {
            @Override
            public void success(AccountAggregatorListAccount result)
            {
                ArrayList<AccountAggregatorAccountTypeInfos> listTrans = result.content;
                // An empty response clears hasMoreOperations, so the next press moves the window
                // back one more month.
                if (!listTrans.isEmpty())
                {
                    Log.e("DEBUG", "getTransactions list : " + listTrans.size());
                    // A page shorter than 50 means the window is exhausted; exactly 50 is taken to
                    // mean more rows may follow.
                    if (listTrans.size() < 50)
                    {
                        hasMoreOperations = false;
                    } else
                    {
                        hasMoreOperations = true;
                    }
                    List<Object> listItems = new ArrayList<>();
                    // A header is inserted whenever dateOperation differs from the previous
                    // operation's. lastDate restarts at 0 for each response, so every page begins
                    // with a header, even when its first operation shares the date of the previous
                    // page's last one.
                    long lastDate = 0L;
                    for (AccountAggregatorAccountTypeInfos operation : listTrans)
                    {
                        if(lastDate != operation.dateOperation)
                        {
                            listItems.add(new OperationHeaderItem(getDateString(operation.dateOperation), null, 1));
                            lastDate = operation.dateOperation;
                        }
                        listItems.add(operation);
                    }
                    // Appends after the rows already shown, so earlier pages and months stay in
                    // the list.
                    accountAdapter.addItems(listItems);
                } else
                {
                    hasMoreOperations = false;
                }
                // The loader is hidden only when Safety.isSafeFragment accepts this fragment; the
                // rows above are added either way.
                if (Safety.isSafeFragment(AccountAggregatorAllInOneFragment.this))
                {
                    if(loadingView != null)
                    {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(BREDError error)
            {
                // On failure nothing is added and hasMoreOperations keeps its old value, so the
                // window or offset that computeCall already moved stays moved.
                if (Safety.isSafeFragment(AccountAggregatorAllInOneFragment.this))
                {
                    if(loadingView != null)
                    {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            }
        };

        AccountAggregatorManager manager = new AccountAggregatorManager();
        manager.getTransactions(callBack, params);
    }

    /**
     * Holds OperationHeaderItem objects and transaction objects in one list; getView picks the
     * layout for each with instanceof.
     */
    private class AccountTypesAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * Grows only through addItems and is never cleared while this adapter lives.
         */
        private ArrayList<Object> mData = new ArrayList<>();

        public AccountTypesAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public void addItems(List<Object> trans)
        {
            if (mData != null && trans != null)
            {
                mData.addAll(trans);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        /**
         * Header and transaction rows are inflated anew instead of reusing convertView, so colour
         * or visibility set for one item never carries over to another; only other item types
         * reuse convertView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            Object item = mData.get(position);
            if (item instanceof OperationHeaderItem)
            {
                OperationHeaderItem operationItem = (OperationHeaderItem) item;
                view = inflater.inflate(R.layout.operation_header_item, parent, false);
                TextView poste_amount_pending_date_label = (TextView) view.findViewById(R.id.headerTextView);
                TextView amount = (TextView) view.findViewById(R.id.amountTextView);

                poste_amount_pending_date_label.setText(operationItem.getHeaderTitle());
                amount.setVisibility(View.GONE);

            } else if(item instanceof AccountAggregatorAccountTypeInfos)
            {

                AccountAggregatorAccountTypeInfos type = (AccountAggregatorAccountTypeInfos)item;
                view = inflater.inflate(R.layout.account_aggregator_allinone_item, null);

                TextView detailView = (TextView)view.findViewById(R.id.detailView);
                TextView aggregatorAccountType = (TextView)view.findViewById(R.id.accountName);
                TextView accountSlod = (TextView)view.findViewById(R.id.soldAccount);

                // Details appear only for the row selected by the item click listener in
                // onCreateView.
                if(type.isSelected)
                    detailView.setVisibility(View.VISIBLE);
                else
                    detailView.setVisibility(View.GONE);

                String details = "";

                aggregatorAccountType.setText("" + type.label);

                // Negative amounts turn red; zero or positive amounts keep the layout's colour.
                if(Double.valueOf(type.amount) < 0)
                {
                    accountSlod.setTextColor(getActivity().getResources().getColor(R.color.red));
                }

                // Detail lines are joined with newlines, e.g. ["A", "B"] becomes "A\nB"; a null or
                // empty list leaves the layout's text unchanged.
                if((type.details != null) && (!type.details.isEmpty()))
                {
                    for(String detail : type.details)
                    {
                        if(!details.isEmpty())
                        {
                            details = details + "\n" + detail;
                        } else {
                            details = detail;
                        }
                    }
                    detailView.setText(details);
                }

                // Transaction amounts always get the euro sign, unlike the header balance, which
                // uses the account currency.
                accountSlod.setText(SommeNumberFormat.formatMoney(Double.valueOf(type.amount)) + " €");
            } else
            {
                if (view == null)
                {
                    view = inflater.inflate(R.layout.viewholder_default_item, null);
                }
            }
            return view;
        }
    }

    /**
     * Formats an epoch-millisecond timestamp as day, full month name and year, using the device's
     * default locale and time zone.
     */
    public String getDateString(long date)
    {
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        return dateFormat.format(mydate.getTime());
    }

    /**
     * Returns false when the child back stack is empty, leaving the caller to handle back;
     * otherwise pops one child fragment and reports the press as consumed.
     */
    @Override
    public boolean onBackPressed()
    {
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
        {
            return false;
        } else
        {
            getChildFragmentManager().popBackStackImmediate();
            return true;
        }
    }
}
