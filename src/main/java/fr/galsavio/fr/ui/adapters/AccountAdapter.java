/*
 * Supplies ViewPager pages, one per account, each showing the trimmed account title and the
 * account number formatted through a string resource. instantiateItem adds the inflated page to
 * the container and returns the view itself as the page key, which isViewFromObject matches by
 * identity. setData swaps the list, and since getItemPosition always answers POSITION_NONE, the
 * pager rebuilds every page instead of reusing any.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Account.Account;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 before setData. setData stores the caller's list itself, so
     * later edits to that list change what the pager reads.
     */
    private List<Account> mData = new ArrayList<>();

    public AccountAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Account> data){
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Returns null only for an empty list; any other out-of-range position throws from List.get.
     */
    public Account getItem(int position){
        if (mData.isEmpty()) return null;
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so a page
        // never keeps an old account's text.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Live pages keyed by position, filled in instantiateItem and cleared in destroyItem.
     */
    private SparseArray<View> views = new SparseArray<>();

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.account_item, container,false);

        Account account = getItem(position);

        TextView libelleTextView = (TextView) view.findViewById(R.id.accountLibelleTextView);
        TextView accountNumberTextView = (TextView) view.findViewById(R.id.accountNumberTextView);
        // Null only when the list is empty, and then the page keeps the layout's default text.
        if(account != null){
            libelleTextView.setText(account.intitule.trim());
            accountNumberTextView.setText(context.getResources().getString(R.string.compte_number_fmt, account.numeroSur11));
        }

        container.addView(view);
        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
        views.remove(position);
    }
}
