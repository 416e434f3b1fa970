/*
 * Displays the results of an operation search on one account. newInstance stores the search
 * criteria map and the account in the arguments, and onCreate reads them back. onCreateView builds
 * the list and the account header, then starts search only when criteria exist. search formats the
 * dates, calls UserManager.getSearch, and on success either fills the expandable adapter with
 * date-headed operation rows or shows the no-result text. A back press first pops the child
 * fragment back stack.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Operation.OperationsResponse;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationAbstractItem;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.fragments.Operations.MyOperationExpandableAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.Safety;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MySearchFragment extends BREDFragment implements OnBackPressListener {
    private LoadingView loadingView;
    private ExpandableListView mExpandableListView;
    private MyOperationExpandableAdapter myOperationExpandableAdapter;
    private HashMap<String, Object> params = null;
    private Poste poste = null;
    private TextView noResult;

    /**
     * The account is stored only when datas is non-null. With null datas, onCreate leaves both
     * params and poste null and no search is ever started.
     */
    public static MySearchFragment newInstance(HashMap<String, Object> datas, Poste poste) {
        Bundle args = new Bundle();
        if (datas != null) {
            args.putSerializable("params", datas);
            args.putSerializable("poste", poste);
        }

        MySearchFragment fragment = new MySearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unchecked cast: the value must be the HashMap that newInstance stored under this
            // key.
            params = (HashMap<String, Object>) bundle.getSerializable("params");
            poste = (Poste) bundle.getSerializable("poste");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        noResult = rootView.findViewById(R.id.noResult);

        loadingView = rootView.findViewById(R.id.loadingView);
        mExpandableListView = rootView.findViewById(R.id.expandableListView);
        myOperationExpandableAdapter = new MyOperationExpandableAdapter(getActivity());
        mExpandableListView.setAdapter(myOperationExpandableAdapter);
        TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
        TextView subTitle = (TextView) rootView.findViewById(R.id.subTitleTextView);
        if (poste != null) {
            title.setText(poste.libelle + " n° " + poste.numeroFormate);
            subTitle.setText(poste.accountTitulaire);
        }
        // search uses loadingView, noResult and the adapter, so it must run after they are looked
        // up above.
        if (params != null) {
            search();
        }

        return rootView;
    }

    private void search() {
        // appel api

        Calendar dateDebut = (Calendar) params.get("fromDate");
        // Each criterion may be absent. Missing dates stay null strings, and the text, category
        // and amount bounds are passed to the request unchanged.
        Calendar dateFin = (Calendar) params.get("toDate");
        String categorie = (String) params.get("categorie");
        String textSearch = (String) params.get("search");
        String montantMin = (String) params.get("montantMin");
        String montantMax = (String) params.get("montantMax");
        // Uses Locale.US so dates are sent as yyyy-MM-dd with ASCII digits.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String fromDate = null;
        String toDate = null;
        if (dateDebut != null) {
            fromDate = simpleDateFormat.format(dateDebut.getTime());
        }
        if (dateFin != null) {
            toDate = simpleDateFormat.format(dateFin.getTime());
        }
        // The spinner is shown before the call. Both callbacks hide it only when Safety reports
        // that the fragment can still be touched.
        loadingView.setVisibility(View.VISIBLE);
        UserManager.getSearch(poste, fromDate, toDate, textSearch, categorie, montantMin, montantMax, new Callback<OperationsResponse>(){

            @Override
            public void failure(BREDError error) {
                if (Safety.isSafeFragment(MySearchFragment.this)) {
                    loadingView.setVisibility(View.GONE);
                }
                // Errors go to the host activity's error manager, which assumes the host is a
                // BREDActivity.
                if (MySearchFragment.this.getActivity() != null) {
                    ((BREDActivity) MySearchFragment.this.getActivity()).getErrorManager().addErrorMessage(error);
                }
            }

            @Override
            public void success(OperationsResponse operationsResponse) {
                if (Safety.isSafeFragment(MySearchFragment.this)) {
                    loadingView.setVisibility(View.GONE);
                }
                // A null or empty list shows the no-result text and leaves the adapter's current
                // rows as they are.
                if (operationsResponse.operations != null && !operationsResponse.operations.isEmpty()) {
                    ArrayList<OperationAbstractItem> elements = new ArrayList<>();
                    // A header is inserted each time dateOperation differs from the previous
                    // operation's date. Starting from 0 gives the first operation a header unless
                    // its date is exactly 0. Only neighbouring equal dates are grouped: dates A,
                    // A, B, A give headers A, B, A.
                    long date = 0;
                    for (Operation op : operationsResponse.operations) {
                        if (date != op.dateOperation) {
                            OperationHeaderItem header = new OperationHeaderItem(getDateString(op.dateOperation), null,
                                    1);
                            date = op.dateOperation;
                            elements.add(header);
                        }
                        OperationItem item = new OperationItem(op);
                        elements.add(item);
                    }
                    myOperationExpandableAdapter.setDatas(elements);
                    noResult.setVisibility(View.GONE);
                } else {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Builds the header label with the pattern day, full month name, four-digit year. Month names
     * follow the device's default locale, unlike the fixed US locale used for request dates.
     */
    public String getDateString(long milliSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");

        return simpleDateFormat.format(calendar.getTime());
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Android recreates fragments through this no-argument constructor, which is why the data
     * travels in the arguments Bundle.
     */
    public MySearchFragment() {

    }

    /**
     * Returns true only when the press was consumed by popping a child back stack entry. It
     * returns false when that stack is empty or the fragment is detached, so the caller handles
     * the press.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() != null && isAdded()) {
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                return false;
            } else {
                getChildFragmentManager().popBackStackImmediate();
                return true;
            }
        } else {
            return false;
        }
    }
}
