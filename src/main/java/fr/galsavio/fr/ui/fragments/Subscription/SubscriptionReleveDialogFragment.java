/*
 * Builds a scrollable view showing a title, subtitle, icon, up to four page dots, HTML content and
 * a checkable list of corporations. Despite its name it is a ScrollView, not a dialog fragment.
 * The constructor inflates the layout into itself, and setValues fills everything and installs a
 * CorporationAdapter whose first row is a select-all header. A ListView inside a scroll view does
 * not grow to fit its rows, so Helper computes the full list height after setValues and once more
 * on the first layout pass. getSelectedCorporation then returns the ticked entries.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionReleveDialogFragment extends ScrollView {

    /**
     * True until the first onLayout; makes the list height be recomputed once, after the list has
     * been laid out.
     */
    private boolean needResize = true;

    private TextView titleTextView;

    private ImageView firstDotImageView;
    private ImageView secondDotImageView;
    private ImageView thirdDotImageView;
    private ImageView fourthDotImageView;

    private TextView subtitleTextView;

    private ImageView iconImageView;

    private WebView contentWebView;

    private ListView corporationListView;

    /**
     * Created in setValues; the click listener and getSelectedCorporation both read it, so
     * setValues must run before either is used.
     */
    private CorporationAdapter adapter;



    public SubscriptionReleveDialogFragment(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout with this view as parent, so the views found below are its descendants;
     * setValues reads every one of these fields.
     */
    private void init() {

        // Layout Inflation
        inflate(getContext(), R.layout.view_subscription_pm, this);

        this.titleTextView = (TextView) findViewById(R.id.titleTextView);

        this.firstDotImageView = (ImageView) findViewById(R.id.firstDotImageView);
        this.secondDotImageView = (ImageView) findViewById(R.id.secondDotImageView);
        this.thirdDotImageView = (ImageView) findViewById(R.id.thirdDotImageView);
        this.fourthDotImageView = (ImageView) findViewById(R.id.fourthDotImageView);

        this.subtitleTextView = (TextView) findViewById(R.id.subtitleTextView);

        this.iconImageView = findViewById(R.id.iconImageView);

        this.contentWebView = findViewById(R.id.contentWebView);
        this.corporationListView = (ListView) findViewById(R.id.pmListView);
    }

    @SuppressLint("NewApi")
    public void setValues(String title, String subtitle, int position, int totalDots, int iconResource, String content, List<Corporation> corporations) {
        // Two fresh drawables per call: the deselected one is set as the background of all four
        // dots, then the selected one replaces it on a single dot.
        GradientDrawable selectedDotDrawable = new GradientDrawable();
        selectedDotDrawable.setCornerRadius(10);
        selectedDotDrawable.setColor(getResources().getColor(R.color.subscription_selected_page_dot));

        GradientDrawable deselectedDotDrawable = new GradientDrawable();
        deselectedDotDrawable.setCornerRadius(10);
        deselectedDotDrawable.setColor(getResources().getColor(R.color.subscription_page_dot));

        // remove extra dots if needed
        switch (totalDots) {
            // Cases fall through: totalDots 1 hides dots two to four, 2 hides three and four, 3
            // hides only the fourth, and 4 or any other value keeps all four; nothing here makes a
            // dot visible again.
            case 1:
                secondDotImageView.setVisibility(GONE);

            case 2:
                thirdDotImageView.setVisibility(GONE);

            case 3:
                fourthDotImageView.setVisibility(GONE);

            default:
                break;

        }

        // Check if build supports setBackground(...)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            // Below API 16 setBackground does not exist, so the older setBackgroundDrawable is
            // used; both branches otherwise do the same work.
            firstDotImageView.setBackgroundDrawable(deselectedDotDrawable);
            secondDotImageView.setBackgroundDrawable(deselectedDotDrawable);
            thirdDotImageView.setBackgroundDrawable(deselectedDotDrawable);
            fourthDotImageView.setBackgroundDrawable(deselectedDotDrawable);

            // Update selected dot background
            switch (position) {
                // position is zero-based: 0 marks the first dot and 3 the fourth; any other value
                // leaves every dot deselected.
                case 0:
                    firstDotImageView.setBackgroundDrawable(selectedDotDrawable);
                    break;

                case 1:
                    secondDotImageView.setBackgroundDrawable(selectedDotDrawable);
                    break;

                case 2:
                    thirdDotImageView.setBackgroundDrawable(selectedDotDrawable);
                    break;

                case 3:
                    fourthDotImageView.setBackgroundDrawable(selectedDotDrawable);
                    break;

            }


        } else {

            firstDotImageView.setBackground(deselectedDotDrawable);
            secondDotImageView.setBackground(deselectedDotDrawable);
            thirdDotImageView.setBackground(deselectedDotDrawable);
            fourthDotImageView.setBackground(deselectedDotDrawable);

            // Update selected dot background
            switch (position) {
                case 0:
                    firstDotImageView.setBackground(selectedDotDrawable);
                    break;

                case 1:
                    secondDotImageView.setBackground(selectedDotDrawable);
                    break;

                case 2:
                    thirdDotImageView.setBackground(selectedDotDrawable);
                    break;

                case 3:
                    fourthDotImageView.setBackground(selectedDotDrawable);
                    break;

            }

        }


        titleTextView.setText(title);

        subtitleTextView.setText(subtitle);

        iconImageView.setImageResource(iconResource);

        // content is treated as an HTML string in UTF-8 and loaded into the web view directly
        // instead of being fetched.
        contentWebView.loadDataWithBaseURL("fake://not/needed", content, "text/html", "utf-8", "");

        // A new adapter replaces any previous one. The header flag starts unchecked again, while
        // each corporation keeps the selected state stored on its own object.
        adapter = new CorporationAdapter(getContext());
        adapter.setItems(corporations);

        corporationListView.setOnItemClickListener((parent, view, rowPosition, id) -> {
            // Row 0 is the select-all header: tapping it flips the header flag and copies the new
            // value onto every corporation. With an empty list only the header exists, and tapping
            // it only toggles its box.
            if (rowPosition == 0) {
                boolean newAllSelectionValue = !adapter.isAllSelected();

                adapter.setAllSelected(newAllSelectionValue);

                for (Corporation corporation : adapter.getItems()) {
                    corporation.setSelected(newAllSelectionValue);
                }

            } else {
                // getItem shifts by one, so row 2 maps to the second corporation.
                Corporation corporation = (Corporation) adapter.getItem(rowPosition);

                corporation.setSelected(!corporation.isSelected());

                // Keeps the header in sync: after a tick it is checked only if every corporation
                // is now selected. For example, with three corporations and two ticked, ticking
                // the third checks the header; any untick clears it.
                if (corporation.isSelected()) {

                    boolean isAllSelected = true;
                    for (Corporation otherCorporation : adapter.getItems()) {
                        if (!otherCorporation.isSelected()) {
                            isAllSelected = false;
                            break;
                        }
                    }

                    adapter.setAllSelected(isAllSelected);

                } else {

                    if (adapter.isAllSelected()) {
                        adapter.setAllSelected(false);
                    }

                }

            }

            // Redraws the rows so the check boxes follow the selected flags; the boxes have no
            // listener of their own.
            adapter.notifyDataSetChanged();

        });

        corporationListView.setAdapter(adapter);

        // First sizing pass; if the list still has zero width here, Helper measures against the
        // display width instead.
        Helper.getListViewSize(corporationListView, getContext());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs only on the first layout. If setValues has not run yet, the adapter is missing and
        // Helper returns without sizing, but the flag is cleared anyway.
        if (needResize) {
            needResize = false;
            Helper.getListViewSize(corporationListView, getContext());
        }
    }

    /**
     * Builds a new list of the ticked corporations in list order; the header row is not among the
     * adapter's items, so it is never included.
     */
    public List<Corporation> getSelectedCorporation() {
        List<Corporation> mapCorporation = new ArrayList<>();

        for (Corporation corporation : adapter.getItems()) {

            if (corporation.isSelected()) mapCorporation.add(corporation);

        }

        return mapCorporation;
    }

    // Permet d'adapter la taille de la listView a la taille de ses enfants
    static class Helper {

        /**
         * Sums the measured height of every adapter row, header included, plus the dividers
         * between them, and fixes that as the list's height. Example: four rows of 60 px with 1 px
         * dividers give 4*60 + 1*3 = 243 px.
         */
        public static void getListViewSize(ListView pListView, Context ctx) {
            ListAdapter mList = pListView.getAdapter();

            if (mList == null)
                return;

            Log.d("numberofrow", "" + mList.getCount());

            int totalHeight = 0;

            for (int i = 0; i < mList.getCount(); i++) {
                // Each row is built fresh, without a convert view, only to be measured; ViewGroup
                // rows get MATCH_PARENT by WRAP_CONTENT params first.
                View listItem = mList.getView(i, null, pListView);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                }

                Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();


                int padding = 10;
                // Width is capped at the list width, or at the display width minus 10 px on each
                // side when the list has none yet. A height spec of 0 is the unspecified mode, so
                // each row takes its natural height.
                listItem.measure(
                        View.MeasureSpec.makeMeasureSpec(pListView.getWidth() != 0 ? pListView.getWidth() : display.getWidth() - padding - padding, View.MeasureSpec.AT_MOST),
                        0);

                totalHeight = totalHeight + listItem.getMeasuredHeight();
            }


            ViewGroup.LayoutParams params = pListView.getLayoutParams();
            // Dividers only sit between rows, hence count - 1; with CorporationAdapter the count
            // is at least 1 because of the header row.
            params.height = totalHeight
                    + (pListView.getDividerHeight() * (mList.getCount() - 1));
            pListView.setLayoutParams(params);
            pListView.requestLayout();
        }

    }

    /* **********************************************************************
     * 																	  *
     * 						CORPORATION ADAPTER		  					  *
     *																	  *
     * **********************************************************************/
    private class CorporationAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * The adapter's own list of the corporations; the header is not stored here, which is why
         * positions are offset by one.
         */
        private ArrayList<Corporation> mData = new ArrayList<>();

        /**
         * Header check box state, kept apart from the items and changed only through
         * setAllSelected; setItems does not reset it.
         */
        private boolean allSelected = false;

        public CorporationAdapter(Context context) {
            // The inflater stays null when context is null, and getView then cannot inflate rows,
            // so a context is required.
            if (context != null) inflater = LayoutInflater.from(context);

        }

        public void setItems(List<Corporation> corporations) {
            mData.clear();
            mData.addAll(corporations);
            notifyDataSetChanged();
        }

        public List<Corporation> getItems() {
            return mData;
        }

        public boolean isAllSelected() {
            return allSelected;
        }

        public void setAllSelected(boolean allSelected) {
            this.allSelected = allSelected;
        }

        @Override
        public int getCount() {
            return mData.size() + 1;
        }

        @Override
        public Object getItem(int position) {

            // Position 0 has no corporation and returns null; positions 1 to n map to index
            // position - 1.
            if (position == 0) return null;
            else return mData.get(position - 1);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {

            // Two view types stop the list from reusing a header view for a corporation row, even
            // though both inflate the same layout.
            if (position == 0) return 0;
            else return 1;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object item = getItem(position);
            int type = getItemViewType(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.selectable_account_item, parent, false);
            }

            switch (type) {
                case 0:
                    CheckBox checkBox = ViewHolder.get(convertView, R.id.checkBox);
                    TextView nameTextView = ViewHolder.get(convertView, R.id.nameTextView);
                    TextView accountNumberTextView = ViewHolder.get(convertView, R.id.accountNumberTextView);

                    // The header reuses the account item layout: its box mirrors allSelected, and
                    // its second line shows the corporation count, singular for 0 or 1 and plural
                    // otherwise.
                    checkBox.setChecked(allSelected);

                    nameTextView.setText("Tout sélectionner");

                    String sumText = "" + mData.size();

                    if (mData.size() <= 1) accountNumberTextView.setText(sumText + " entité");
                    else accountNumberTextView.setText(sumText + " entités");
                    break;

                case 1:
                    Corporation corporation = (Corporation) item;

                    CheckBox pmCheckBox = ViewHolder.get(convertView, R.id.checkBox);
                    TextView corporationTextView = ViewHolder.get(convertView, R.id.nameTextView);
                    TextView numberAccountTextView = ViewHolder.get(convertView, R.id.accountNumberTextView);

                    // Any listener left on a reused check box is cleared before setChecked, so
                    // restoring the state cannot fire it; selection changes come only from row
                    // clicks.
                    pmCheckBox.setOnCheckedChangeListener(null);

                    pmCheckBox.setChecked(corporation.isSelected());

                    corporationTextView.setText(corporation.getRaisonSociale());

                    String numberOfAccountsText = "" + corporation.getComptes().size();

                    // Same singular and plural rule for the account count: 0 or 1 gives the
                    // singular word, more gives the plural.
                    if (corporation.getComptes().size() <= 1)
                        numberAccountTextView.setText(numberOfAccountsText + " compte");
                    else numberAccountTextView.setText(numberOfAccountsText + " comptes");
                    break;

            }
            return convertView;
        }
    }
}
