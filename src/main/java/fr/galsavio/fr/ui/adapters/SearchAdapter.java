/*
 * Lists search results as rows showing each BREDMenuItem's icon and label. setData replaces the
 * contents and refreshes the list, and getView inflates a new search_item row on every call.
 */
package fr.galsavio.fr.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.adapters.items.BREDMenuItem;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

    private ArrayList<BREDMenuItem> mData = new ArrayList<>();
    private FragmentActivity context;
    private LayoutInflater inflater;


    public SearchAdapter(FragmentActivity context) {
        super();
        this.context =context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<BREDMenuItem> data) {
        if(mData != null) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }
    /**
     * Returns the adapter's live list, so callers who change it must call notifyDataSetChanged
     * themselves.
     */
    public ArrayList<BREDMenuItem> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getViewTypeCount() {
        // Every position is its own view type, so a recycled view is only offered back to the same
        // position; the extra one keeps types 0 to size-1 below the count, which must be at least
        // 1 even when the list is empty.
        return mData.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public BREDMenuItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BREDMenuItem item = getItem(position);
        View view = inflater.inflate(R.layout.search_item, parent, false);

        final TextView icon = (BredAppCompatTextViewV5Regular900) ViewHolder.get(view, R.id.icon);

        AppCompatTextView textView = ViewHolder.get(view, R.id.text);
        textView.setText(item.getLabel());
        icon.setText(item.getImage());

        return view;
    }
}
