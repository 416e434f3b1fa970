/*
 * Loads an account's operations from the network a page at a time and turns them into rows of one
 * shared list that the inner adapter reads directly. onCreate fills the filters from the arguments
 * and defaults missing dates, and onCreateView wires the views and calls reload. reload resets the
 * list, page offset and day tracking before loadOperations asks for the page at offset, and
 * showOperations appends its answer. The "more" row's holder calls loadMoreOperations through
 * OperationInterface to fetch the following page. Every change to the list is followed by
 * notifyDataSetChanged, since the adapter keeps no copy.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Operation.OperationCategories;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.ViewHolders.VHOperationHeader;
import fr.galsavio.fr.ui.ViewHolders.VHOperationMainHeader;
import fr.galsavio.fr.ui.ViewHolders.VHOperationMore;
import fr.galsavio.fr.ui.ViewHolders.VHOperationPoste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationAbstractItem;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The operations of an account, newest first and grouped by day, a page at a time ("more" at the
 * end loads the next one). Opened on a poste from an account row (its balance and pending
 * operations on top), or from the budget on one category over a date span.
 */
public class MyOperationFragment extends BREDFragment implements OperationInterface {

    /**
     * Used both as the page size requested and as the test for a full page: 40 operations back
     * means more may follow, fewer means the end. When the total is an exact multiple of 40, the
     * last "more" tap returns an empty page and only removes the row.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * Account number, passed unchanged to every page request.
     */
    private String numero;
    private Poste poste;
    private String category;
    private String fromDate;
    private String toDate;
    /**
     * When true and a poste is given, the account header row opens the list; it is also passed to
     * the request.
     */
    private boolean isPoste;

    /**
     * Rows of every type in display order. The fragment writes it and the adapter reads it, so it
     * is only changed on the main thread, through callbacks and listeners.
     */
    private final ArrayList<OperationAbstractItem> items = new ArrayList<>();
    private final OperationAdapter adapter = new OperationAdapter();
    private LoadingView loadingView;
    private SwipeRefreshLayout pullToRefresh;
    private TextView noOperationTextView;
    /**
     * Number of operations received since the last reload, sent as the start of the next page; 0
     * after a page also means there is nothing to show.
     */
    private int offset = 0;
    /**
     * Time of the operation that opened the latest day header, 0 before any. It is kept across
     * pages, so a day that continues on the next page gets no second header.
     */
    private long lastDate = 0;

    /**
     * No category, and dates defaulting to the last three months.
     */
    public static MyOperationFragment newInstance(String numero, Poste poste, boolean isPoste) {
        return newInstance(numero, poste, null, null, null, isPoste);
    }

    /**
     * category, fromDate and toDate (yyyy-MM-dd) filter the list; null means no filter, and the
     * last three months for the dates.
     */
    public static MyOperationFragment newInstance(String numero, Poste poste, String category, String fromDate, String toDate, boolean isPoste) {
        // These keys are read back in onCreate and must match there.
        Bundle args = new Bundle();
        args.putString("numero", numero);
        args.putSerializable("poste", poste);
        args.putString("category", category);
        args.putString("fromDate", fromDate);
        args.putString("toDate", toDate);
        args.putBoolean("isPoste", isPoste);
        MyOperationFragment fragment = new MyOperationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults, and only the dates get values below.
        Bundle args = getArguments();
        if (args != null) {
            numero = args.getString("numero");
            poste = (Poste) args.getSerializable("poste");
            category = args.getString("category");
            fromDate = args.getString("fromDate");
            toDate = args.getString("toDate");
            isPoste = args.getBoolean("isPoste");
        }
        // toDate is formatted before the calendar is moved back three months, because add changes
        // the same calendar. The 31st of a month whose third month back has 30 days gives the
        // 30th.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        Calendar calendar = Calendar.getInstance();
        if (toDate == null) {
            toDate = format.format(calendar.getTime());
        }
        if (fromDate == null) {
            calendar.add(Calendar.MONTH, -3);
            fromDate = format.format(calendar.getTime());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_operation, container, false);
        loadingView = view.findViewById(R.id.loadingView);
        noOperationTextView = view.findViewById(R.id.noOperationTextView);
        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        // A pull starts again from the first page.
        pullToRefresh.setOnRefreshListener(this::reload);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        if (poste != null) {
            ((TextView) view.findViewById(R.id.titleTextView)).setText(poste.libelle + " n° " + poste.numeroFormate);
            ((TextView) view.findViewById(R.id.subTitleTextView)).setText(category != null ? category : poste.accountTitulaire);
        }

        // The category pictos of the rows come from the categories, loaded once for the session.
        AccountManager.getAccountOperationCategory(false, new Callback<OperationCategories>() {
            @Override
            public void success(OperationCategories categories) {
                // Only redraws the rows already there. On failure nothing is redrawn and the rows
                // keep whatever they show.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(BREDError error) {
            }
        });
        // Runs on every view creation. reload clears the list first, so a recreated view does not
        // duplicate rows.
        reload();
        return view;
    }

    private void reload() {
        // offset and lastDate are reset with the rows so the next request starts at 0 and the
        // first day gets its header.
        items.clear();
        offset = 0;
        lastDate = 0;
        if (isPoste && poste != null) {
            OperationHeaderItem header = new OperationHeaderItem(3);
            // Falls back to "€" when the balance, its currency or its symbol is missing. The
            // balance shows 0 when there is none.
            String symbol = poste.solde != null && poste.solde.monnaie != null && poste.solde.monnaie.symbole != null ? poste.solde.monnaie.symbole : "€";
            header.poste = poste;
            header.solde = poste.solde != null ? poste.solde.valeur : 0;
            header.amount = SommeNumberFormat.formatMoney(header.solde) + " " + symbol;
            header.intraday = poste.soldeIntraday;
            header.pendingOperation = SommeNumberFormat.formatMoney(poste.soldeIntraday) + " " + symbol;
            items.add(header);
        }
        adapter.notifyDataSetChanged();
        // The header is drawn before the request, so it shows while the first page loads.
        loadOperations();
    }

    @Override
    public void loadMoreOperations() {
        loadOperations();
    }

    private void loadOperations() {
        loadingView.setVisibility(View.VISIBLE);
        // Currency code of the poste, or EUR when there is no poste or currency.
        String currency = poste != null && poste.monnaie != null ? poste.monnaie.code : "EUR";
        new AccountManager().getOperationsPOST(isPoste, numero, poste, fromDate, toDate, offset, PAGE_SIZE, category, currency, false, new Callback<ArrayList<Operation>>() {
            @Override
            public void success(ArrayList<Operation> operations) {
                // The answer may come after the fragment has left its activity. The views and the
                // activity are then not touched.
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                pullToRefresh.setRefreshing(false);
                // A null answer counts as an empty page: the old "more" row goes and offset stays.
                showOperations(operations != null ? operations : new ArrayList<>());
            }

            @Override
            public void failure(BREDError error) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                pullToRefresh.setRefreshing(false);
                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Appends a page: the "more" row of the previous page goes, a day header precedes each new
     * day, and a "more" row ends a full page.
     */
    private void showOperations(ArrayList<Operation> operations) {
        // Type 2 is the "more" row. Removing it keeps it at the end once the new page is appended.
        if (!items.isEmpty() && items.get(items.size() - 1).type == 2) {
            items.remove(items.size() - 1);
        }
        // Two operations share a header when their times format to the same French day string in
        // the device's time zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
        for (Operation operation : operations) {
            // Operations on the same day as lastDate add no header. The first operation of another
            // day adds a header with that day's text and moves lastDate to it.
            if (lastDate == 0 || !dayFormat.format(new Date(lastDate)).equals(dayFormat.format(new Date(operation.dateOperation)))) {
                items.add(new OperationHeaderItem(dayFormat.format(new Date(operation.dateOperation)), null, 1));
                lastDate = operation.dateOperation;
            }
            // Each operation and row keeps a reference to the poste for the row holders.
            operation.posteRef = poste;
            OperationItem item = new OperationItem(operation, 0);
            item.poste = poste;
            items.add(item);
        }
        // For example, pages of 40 then 25 give offsets 40 and 65. The second page adds no "more"
        // row.
        offset += operations.size();
        if (operations.size() == PAGE_SIZE) {
            items.add(new OperationAbstractItem(2));
        }
        // Shown only when no page has returned any operation; the account header can still be
        // above it.
        noOperationTextView.setVisibility(offset == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Row types: 0 operation, 1 day header, 2 "more", 3 account header.
     */
    private class OperationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item type doubles as the view type, so both switches below use the same numbers.
            return items.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            BREDActivity activity = (BREDActivity) getActivity();
            // Type 0 and any unknown type get the operation row holder.
            switch (viewType) {
                case 1:
                    return new VHOperationHeader(inflater.inflate(R.layout.operation_header_item, parent, false), activity);
                case 2:
                    return new VHOperationMore(inflater.inflate(R.layout.footer_poste_detail, parent, false), MyOperationFragment.this);
                case 3:
                    return new VHOperationMainHeader(inflater.inflate(R.layout.viewholder_operation_main_header, parent, false), activity);
                default:
                    return new VHOperationPoste(inflater.inflate(R.layout.viewholder_operation_poste, parent, false), activity);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OperationAbstractItem item = items.get(position);
            // Type 2 has nothing to bind, because its holder receives the fragment when it is
            // created.
            switch (item.type) {
                case 0:
                    ((VHOperationPoste) holder).bind((OperationItem) item);
                    break;
                case 1:
                    ((VHOperationHeader) holder).bind((OperationHeaderItem) item);
                    break;
                case 3:
                    ((VHOperationMainHeader) holder).bind((OperationHeaderItem) item);
                    break;
                default:
                    break;
            }
        }
    }
}
