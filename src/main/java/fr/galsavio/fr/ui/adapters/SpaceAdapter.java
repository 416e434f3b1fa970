/*
 * Feeds a ListView of Univers entries, each row showing a title, a subtitle and an icon text
 * tinted with the entry's color, and sizes that ListView so it shows at most three rows. setItems
 * replaces the data, notifies the list, then measures the first row to fix the list height. The
 * list passed to the constructor must already use this adapter, since the height step reads its
 * adapter back from the ListView.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Univers;
import fr.galsavio.fr.ui.adapters.items.OperationItemType;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.utils.SpaceManager;

import java.util.ArrayList;

public class SpaceAdapter extends BaseAdapter {

    private ArrayList<Univers> mData = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * ListView whose height setListViewHeight fixes after each setItems.
     */
    private ListView listSpace;

    //region Constructeur
    public SpaceAdapter(FragmentActivity fragmentActivity, ListView adapterAirbankOperations) {
        inflater = LayoutInflater.from(fragmentActivity);
        listSpace = adapterAirbankOperations;
    }
    //endregion

    public void setItems(ArrayList<Univers> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
        setListViewHeight(listSpace);
    }


    /**
     * Measures row 0 with unbounded specs and multiplies its height by the row count capped at
     * three: a 60 px row with 5 items gives 180 px, with 2 items 120 px, with 0 items 0 px. The
     * params are LinearLayout ones, matching a LinearLayout parent.
     */
    private void setListViewHeight(ListView listView) {
        ListAdapter listadp = listView.getAdapter();
        LinearLayout.LayoutParams params = null;
        int totalHeight = 0;
        // Built through getView even when the data is empty, where getItem yields null and the row
        // keeps its unfilled layout.
        View item = listadp.getView(0, null, listView);
        item.measure(0, 0);
        totalHeight = item.getMeasuredHeight();

        int nb = listadp.getCount();
        if (nb <= 3) {
            totalHeight = totalHeight * nb;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    totalHeight);
        } else if (nb > 3) {
            totalHeight = totalHeight * 3;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    totalHeight);
        }
        listView.setLayoutParams(params);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return OperationItemType.getCount();
    }

    @Override
    public Univers getItem(int position) {
        if (mData != null && !mData.isEmpty()) {
            return mData.get(position);
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Univers space = getItem(position);
        // A fresh row is inflated on every call; convertView is not reused.
        View view = inflater.inflate(R.layout.space_item_adapter, parent, false);

        AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
        BredAppCompatTextViewV5ProRegular picto = (BredAppCompatTextViewV5ProRegular) view.findViewById(R.id.icon);
        AppCompatTextView subtitle = (AppCompatTextView) view.findViewById(R.id.subtitle);
        LinearLayout buttonCell = (LinearLayout) view.findViewById(R.id.buttonCell);

        if (space != null) {
            SpaceManager.getItem(space);
        }

        if (space != null) {
            if (buttonCell != null) {
                // The spoken description joins the title mapped by SpaceManager with the subtitle,
                // while the visible title uses the raw value.
                buttonCell.setContentDescription( SpaceManager.getTitle(space.title) + " " + space.subtitle);
            }
            if (title != null) {
                title.setText("" + space.title);
            }
            if (picto != null) {
                picto.setText("" + space.picto);
            }
            if (subtitle != null) {
                if (space.subtitle != null) {
                    subtitle.setText("" + space.subtitle);
                }
            }

            // Color.parseColor throws IllegalArgumentException when the color string is not in a
            // format it accepts; the tint colors the icon's background, applied through ViewCompat
            // before Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (space.color != null) {
                    picto.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(space.color)));
                }
            } else {
                if (space.color != null) {
                    ViewCompat.setBackgroundTintList(picto, ColorStateList.valueOf(Color.parseColor(space.color)));
                }
            }
        }

        return view;
    }
}
