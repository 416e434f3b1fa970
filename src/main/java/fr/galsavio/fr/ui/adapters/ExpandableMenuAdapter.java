/*
 * Feeds an ExpandableListView with menu entries: each BREDMenuItem in mData is a group, and its
 * getSubItems list supplies the children. A group row shows an icon, a title, an optional badge
 * and an arrow that appears only when the entry has children. Child rows reuse the same layout on
 * a white background and fill in only the label. setData swaps in a new list and refreshes.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.adapters.items.BREDMenuItem;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private final Context context;

    /**
     * Public, and setData replaces it rather than clearing it, so a reference taken earlier keeps
     * the old entries.
     */
    public ArrayList<BREDMenuItem> mData = new ArrayList<>();

    public ExpandableMenuAdapter(Context context) {
        this.context = context;

    }

    /**
     * data must not be null, since it goes straight to addAll.
     */
    public void setData(ArrayList<BREDMenuItem> data) {


        mData = new ArrayList<>();
        this.mData.addAll(data);
        notifyDataSetChanged();

    }


    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null sub-item list counts as no children.
        BREDMenuItem item = (BREDMenuItem) getGroup(groupPosition);
        if (item.getSubItems() != null)
            return item.getSubItems().size();

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {

        // Outside the list range, an Integer 0 is returned in place of a menu item.
        if (mData != null && !mData.isEmpty() && groupPosition < mData.size()) {

            return mData.get(groupPosition);
        }
        return new Integer(0);

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        BREDMenuItem item = (BREDMenuItem) getGroup(groupPosition);
        return item.getSubItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Example: group 2, child 3 gives id 23; ids stay distinct while each group has fewer than ten
     * children.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (groupPosition * 10) + childPosition;
    }

    /**
     * false tells the list not to assume these ids stay tied to the same item when the data
     * changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return super.getChildTypeCount();
    }

    @Override
    public int getGroupTypeCount() {
        return super.getGroupTypeCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return super.getGroupType(groupPosition);
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return super.getChildType(groupPosition, childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(R.layout.drawer_basic_item, parent, false);
        }

        TextView arrowIcon = (BredAppCompatTextViewV5) ViewHolder.get(rowView, R.id.arrowIcon);
        TextView fonticon = (BredAppCompatTextViewV5Light) ViewHolder.get(rowView, R.id.icon);
        BREDMenuItem item = (BREDMenuItem) getGroup(groupPosition);

        if (item != null) {

            // The arrow is INVISIBLE rather than GONE for entries without children, so their
            // titles stay aligned with expandable ones. Its text switches with isExpanded.
            if (item.getSubItems() != null && !item.getSubItems().isEmpty()) {
                arrowIcon.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    arrowIcon.setText("\uf107");
                } else {
                    arrowIcon.setText("\uf105");
                }
            } else {
                arrowIcon.setVisibility(View.INVISIBLE);
            }

            TextView mTitle = (TextView) ViewHolder.get(rowView, R.id.text);
            TextView mBadge = (BredAppCompatTextViewV5ProRegular) ViewHolder.get(rowView, R.id.menu_item_badge_count);
            // A positive badge count shows the badge and plays animation_bell each time the row is
            // drawn. Otherwise the badge text is cleared and the view is GONE.
            if(item.getBadge() > 0) {
                Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.animation_bell);
                mBadge.startAnimation(animation);
                mBadge.setVisibility(View.VISIBLE);
            }else{
                mBadge.setText("");
                mBadge.setVisibility(View.GONE);
            }

            mTitle.setText(item.getLabel());
            fonticon.setText(item.getIcon());


        }


        return rowView;


    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            rowView = inflater.inflate(R.layout.drawer_basic_item, parent, false);
        }

        LinearLayout childBackground = (LinearLayout) ViewHolder.get(rowView, R.id.menu_item_background);
        // Child rows set a white background on menu_item_background; group rows don't set it, so
        // they keep the layout's own background.
        childBackground.setBackgroundColor(Color.WHITE);

        BREDMenuItem item = (BREDMenuItem) getChild(groupPosition, childPosition);

        if (item != null) {

            TextView mTitle = (TextView) ViewHolder.get(rowView, R.id.text);

            mTitle.setText(item.getLabel());
        }
        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be clicked.
        return true;
    }

}
