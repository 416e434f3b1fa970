/*
 * Supplies rows for an AdapterView listing thematics, each shown with a picto text, a name and a
 * background tint built from the thematic's hex color. setData must be called before the view asks
 * for the count, because the list starts out null. setSelection records one position to highlight
 * and redraws the rows; every other row gets a transparent background.
 */
package fr.galsavio.fr.immo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoThematic;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;

import java.util.ArrayList;

public class ThematicsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ImmoThematic> mData;
    /**
     * -1, or any position with no row, means that no row is highlighted.
     */
    private int positionSelected = -1;


    public ThematicsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<ImmoThematic> data) {
        // Keeps the caller's list itself rather than a copy.
        mData = data;
        notifyDataSetChanged();
    }


    public ArrayList<ImmoThematic> getData() {
        return mData;
    }

    public void setSelection(int position) {
        positionSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // mData starts null, so setData has to come first.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Asking for a position past the end returns null instead of throwing.
        if (position < mData.size()) {
            return mData.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position means a recycled row only ever comes back for the same
        // position.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The type count must exceed every type returned, and the types run from 0 to size − 1;
        // with three thematics the types are 0–2 and the count is 8.
        return mData.size() + 5;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = inflater.inflate(R.layout.immo_agenda_task_item_adapter, parent, false);
        }

        RelativeLayout itemRoot = view.findViewById(R.id.background);

        // Both branches set the background because a recycled row keeps the color it had before.
        if (positionSelected == position) {
            itemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey));
        } else {
            itemRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        }


        ImmoThematic thematic = mData.get(position);
        TextView icon = (BredAppCompatTextViewV5Light) view.findViewById(R.id.icon);
        TextView text = (AppCompatTextView) view.findViewById(R.id.text);

        // A null thematic leaves the recycled row's text and icon unchanged.
        if (thematic != null) {
            text.setText(thematic.name);
            icon.setText(thematic.picto);
            // The color is stored without a leading '#', so "FF0000" becomes "#FF0000";
            // Color.parseColor throws IllegalArgumentException on an unparsable value.
            ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(Color.parseColor("#" + thematic.color)));
        }

        return view;
    }


}
