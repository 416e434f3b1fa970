/*
 * Feeds a grid of operation categories, inflating one cell per item with a colored icon glyph and
 * a label. Cells flagged as add buttons show a fixed "new sub-category" label and a FontAwesome
 * icon instead of the category name and glyph. setData refreshes the grid by rewriting the held
 * list in place.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class CategoGridAdapter extends BaseAdapter {

    private Context mContext;
    private List<OperationCategory> mData = new ArrayList<>();
    private LayoutInflater inflater;

    public CategoGridAdapter(Context context, List<OperationCategory> data) {
        mContext = context;
        // The caller's list is kept by reference, so later setData calls clear and refill that
        // same list object.
        mData = data;
        if (context != null) {
            this.inflater = LayoutInflater.from(context);
        }
    }

    public void setData(List<OperationCategory> data) {
        if (data != null) {
            // Copying first matters when data is the very list held in mData: clearing would
            // otherwise empty the source before addAll.
            List<OperationCategory> items = new ArrayList<>(data);
            this.mData.clear();
            this.notifyDataSetChanged();

            this.mData.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public OperationCategory getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int id) {
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.view_catego_adapter_item, viewGroup, false);
        }

        // A reused cell is fully reset below, because both branches set the label, the text color
        // and the font.
        OperationCategory item = getItem(position);

        AppCompatTextView picto = view.findViewById(R.id.picto);
        TextView catego = view.findViewById(R.id.catego);

        picto.setText(item.picto);

        if (item.isAddButton) {
            catego.setText("Nouvelle sous-catégorie");
            // item.color must be a format Color.parseColor accepts, such as "#RRGGBB", or it
            // throws IllegalArgumentException.
            picto.setTextColor(Color.parseColor(item.color));
            picto.setText("\uf055");
            FontManager.setFontAwesome(picto, mContext);
        } else {
            catego.setText(item.categorie);
            picto.setTextColor(Color.parseColor(item.color));
            FontManager.setFontBred2ttf(picto, mContext, item.picto);
        }

        return view;
    }
}
