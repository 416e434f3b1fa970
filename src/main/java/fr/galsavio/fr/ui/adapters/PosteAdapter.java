/*
 * Pages through a list of Poste entries, each page showing the holder label and the account label
 * from the account_item layout. Pages are inflated fresh in instantiateItem, added to the
 * container and tracked by position in a sparse array until destroyItem removes them. Because
 * getItemPosition always returns POSITION_NONE, each notifyDataSetChanged makes the pager drop and
 * rebuild its pages.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Poste;

import java.util.ArrayList;
import java.util.List;

public class PosteAdapter extends PagerAdapter {

    /**
     * Live page views keyed by position, kept in step by instantiateItem and destroyItem.
     */
    SparseArray<View> views =new SparseArray<>();
    private List<Poste> mData = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private boolean reverseColor;

    public PosteAdapter(Context context, boolean reverseColor) {
        this.context = context;
        this.reverseColor = reverseColor;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<Poste> data) {
        // Keeps the caller's list itself, not a copy. It must not be null, since getCount calls
        // size on it.
        this.mData = data;
        this.notifyDataSetChanged();
    }

    public Poste getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Tells the pager that no existing page keeps its place, so setData redraws every page.
        return POSITION_NONE;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.account_item, container, false);
        Poste poste= mData.get(position);
        TextView title = (TextView) view.findViewById(R.id.accountLibelleTextView);
        // Both labels are trimmed, so neither may be null.
        title.setText(poste.libelleTitulaire.trim());
        TextView number = (TextView) view.findViewById(R.id.accountNumberTextView);
        number.setText(poste.libelle.trim());

        // Reversed colours give a white page with blue text; otherwise the layout's own colours
        // stay.
        if (reverseColor) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            title.setTextColor(ContextCompat.getColor(context, R.color.bred_blue));
            number.setTextColor(ContextCompat.getColor(context, R.color.bred_blue));
        }
        container.addView(view);
        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
