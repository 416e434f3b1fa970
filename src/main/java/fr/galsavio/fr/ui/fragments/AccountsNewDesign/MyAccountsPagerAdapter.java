/*
 * Supplies the pages of the accounts pager from a list of MyAccountsInfos. setCardFragments
 * replaces the list and notifies the pager; getItem builds a MyAccountItemFragment for types 0, 1
 * and 2 and a blank Fragment for any other type, and getItemPosition makes the pager drop and
 * rebuild every page on each change.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;

import java.util.ArrayList;

public class MyAccountsPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<MyAccountsInfos> mData = new ArrayList<>();


    public MyAccountsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * A null list is ignored, so the pages stay as they were.
     */
    public void setCardFragments(ArrayList<MyAccountsInfos> items) {
        if (items != null) {
            if (mData != null) {
                mData.clear();
            } else {
                mData = new ArrayList<>();
            }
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
        //create support fragment for types
        MyAccountsInfos myAccountsInfos = mData.get(position);
        int type = myAccountsInfos.type;
        if (type == 0 || type == 1 || type == 2) {
            // The adapter's whole list is passed along, so each page gets the infos of every page
            // as well as its own.
            return MyAccountItemFragment.newInstance(myAccountsInfos, position, mData, type);
        }

        return new Fragment();
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged recreate all pages
        // instead of keeping old ones built from earlier arguments.
        return POSITION_NONE;
    }

}
