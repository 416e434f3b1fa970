/*
 * Hosts a pager with one MyBudgetItemFragment page per account of the user. When started with an
 * empty pager it fetches the accounts through AccountManager under a LoadingView overlay, copies
 * them into MyPagerAdapter and redraws the pager; a failure is reported through the host's error
 * manager and leaves an empty pager. The pager reference is shared with the adapter, which sets it
 * on every page it creates or restores, and both references are cleared when the view is
 * destroyed. Back presses pop the child fragment stack first.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;

import java.util.ArrayList;
import java.util.List;

public class MyBudgetFragment extends BREDFragment implements OnBackPressListener {

    /**
     * Pager of this fragment's view; given to the MyPagerAdapter so it can hand it to each page.
     */
    private ViewPager pager;
    /**
     * Built on the child fragment manager, so its pages and the back stack that onBackPressed pops
     * belong to this fragment.
     */
    private MyPagerAdapter mPagerAdapter;
    /**
     * Last fetched accounts; null before the first answer and empty after a failure or a null
     * result.
     */
    private List<Account> accounts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mybudget, container, false);

        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerAdapter.mPager = pager;
        pager.setAdapter(mPagerAdapter);

        view.findViewById(R.id.content_frame);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPagerAdapter != null) {
            // Dropped with the view so neither the adapter nor the fragment keeps the old pager.
            mPagerAdapter.mPager = null;
        }
        pager = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        CRMManager.postPageTag("dashboard");

        // The fetch only runs while the pager has no page; an empty or failed result also leaves
        // zero pages, so the next onStart fetches again.
        if (mPagerAdapter.getCount() == 0) {
            loadAccounts();
        }
    }

    private void loadAccounts() {

        // The overlay fills the fragment's root view and is closed on success and on failure
        // alike.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
        }

        AccountManager accountManager = new AccountManager();
        accountManager.retreiveAccounts(new Callback<ArrayList<Account>>() {
            @Override
            public void success(ArrayList<Account> result) {
                // A null result is treated as having no accounts.
                if (result == null) {
                    result = new ArrayList<>();
                }
                accounts = result;

                refreshData();

                if (loadingView != null) {
                    loadingView.close();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                // Only with a host activity is the error shown and the pager emptied; otherwise
                // the pager keeps what it had.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    accounts = new ArrayList<>();
                    refreshData();
                }
            }
        });
    }

    /**
     * Copies the accounts into a fresh list for the adapter, so later changes to accounts do not
     * alter the pages' data; nothing happens before onCreateView has made the adapter.
     */
    private void refreshData() {

        if (mPagerAdapter != null) {
            List<Account> items = new ArrayList<>();

            if (accounts != null) {
                items.addAll(accounts);
            }

            mPagerAdapter.setItems(items);

            if (pager != null) {
                mPagerAdapter.getItem(pager.getCurrentItem()).setUserVisibleHint(true);
                pager.invalidate();
            }
        }

    }


    @Override
    public boolean onBackPressed() {
        // While detached the back press is not handled, so the caller falls back to its own
        // handling.
        if (getActivity() == null || !isAdded()) {
            return false;
        }

        // Pop the last fragment off the stack.
        final FragmentManager childFm = getChildFragmentManager();
        final int stackCount = childFm.getBackStackEntryCount();
        if (stackCount == 0) {
            // Nothing left to pop: let the caller handle the back press
            return false;
        } else {
            // Pops at once, so the back stack is already shorter when this returns true.
            childFm.popBackStackImmediate();
            return true;
        }
    }

    /**
     * Builds one MyBudgetItemFragment per account and gives each the pager. FragmentPagerAdapter
     * keeps created pages in the fragment manager, so getItem only runs for a position that has no
     * page yet.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Account> mData = new ArrayList<>();
        private ViewPager mPager;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A null list is ignored.
         */
        public void setItems(List<Account> items) {
            if ((items != null) && (mData != null)) {
                mData.clear();
                mData.addAll(items);
                notifyDataSetChanged();

            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Fragment getItem(int position) {
            MyBudgetItemFragment item = null;
            if (mData.size() > position) {
                // Each page gets its account, the total page count and its own position.
                item = MyBudgetItemFragment.newInstance(mData.get(position), getCount(), position);
                item.viewPager = mPager;
            }

            // A position past the data still gets a page, built with a null account.
            if (item == null) {
                item = MyBudgetItemFragment.newInstance(null, getCount(), position);
                item.viewPager = mPager;
            }
            return item;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page kept by the child fragment manager from an earlier view is not rebuilt by
            // getItem, so it is given this view's pager here.
            Object item = super.instantiateItem(container, position);
            ((MyBudgetItemFragment) item).viewPager = mPager;
            return item;
        }
    }
}
