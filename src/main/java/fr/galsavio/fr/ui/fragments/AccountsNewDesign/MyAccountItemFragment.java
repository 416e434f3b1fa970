/*
 * Shows one page of the accounts pager as a vertical list. newInstance stores the page's
 * MyAccountsInfos, its position, its type and the full list of pages in the arguments. onCreate
 * reads them back and takes the page's items as the list data, and onCreateView hands the items,
 * the page list and the type to an AllInOneAdapter set on a RecyclerView.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class MyAccountItemFragment extends BREDFragment {

    private RecyclerView mRecyclerview;
    private AllInOneAdapter mAdapter;

    private MyAccountsInfos mMyAccountsInfos;
    /**
     * Stays -1 when the fragment was created without arguments.
     */
    private int type = -1;
    private ArrayList<Object> mList;
    private ArrayList<MyAccountsInfos> infosList;

    /**
     * Arguments use the same keys that onCreate reads back; the infos and the page list go in
     * through putSerializable, so they must be Serializable.
     */
    public static MyAccountItemFragment newInstance(MyAccountsInfos myAccountsInfos, int currentPageId, ArrayList<MyAccountsInfos> infosList, int type) {
        Bundle args = new Bundle();
        args.putSerializable("ITEM_ACCOUNT_INFOS", myAccountsInfos);
        args.putInt("ITEM_ACCOUNT_POSITION", currentPageId);
        args.putInt("ITEM_ACCOUNT_TYPE", type);
        args.putSerializable("ITEM_ACCOUNT_INFO_LIST", infosList);
        MyAccountItemFragment fragment = new MyAccountItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mMyAccountsInfos = (MyAccountsInfos) args.getSerializable("ITEM_ACCOUNT_INFOS");
            // The list shown is the page's own items list.
            mList = mMyAccountsInfos.items;
            infosList = (ArrayList<MyAccountsInfos>) args.getSerializable("ITEM_ACCOUNT_INFO_LIST");
            args.getInt("ITEM_ACCOUNT_POSITION");
            type = args.getInt("ITEM_ACCOUNT_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myaccounts_viewpager_item, container, false);
        mRecyclerview = (RecyclerView) view.findViewById(R.id.recyclerview);


        Log.i("MyAccountItemFragment", "onCreateView");

        mRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mRecyclerview.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL));

        mAdapter = new AllInOneAdapter(getActivity(), mList, infosList, type);
        // Stable ids have to be switched on before setAdapter, since RecyclerView rejects that
        // change once the adapter has observers.
        mAdapter.setHasStableIds(true);
        mRecyclerview.setAdapter(mAdapter);

        return view;
    }
}
