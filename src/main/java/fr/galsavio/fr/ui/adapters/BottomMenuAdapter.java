/*
 * Drives a RecyclerView of bottom-menu chips inside a secondary container that slides up and down
 * with 500 ms translate animations. setData decides whether to replace the items, show the menu
 * again, or hide it, and compares lists only by the type of their first item. isMenuHide is the
 * shared flag that the delayed hide callbacks check, so a displayMenu call that arrives during a
 * hide cancels the hide's delayed effects. A chip click either starts a money-pitch route, through
 * a bottom sheet when a route map exists, or asks MainActivity.thisRef to select the item's key.
 * Afterwards the clicked chip becomes the only selected one.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.models.BottomMenuItem;
import fr.galsavio.fr.data.models.MoneyPitchTemp;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BottomMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Current chips. getData returns this same list, so the click handler changes selection flags
     * on it directly.
     */
    private ArrayList<BottomMenuItem> mData = new ArrayList<>();
    public Activity mContext;
    /**
     * The view that is animated and shown or hidden; its current height sets the slide distance.
     */
    public View bottomMenuSecondContainer;
    /**
     * True from the start of either hide until the next displayMenu; the delayed hide callbacks
     * read it.
     */
    private boolean isMenuHide = false;

    public BottomMenuAdapter(Activity context, View bottomMenuSecondContainer) {
        mContext = context;
        this.bottomMenuSecondContainer = bottomMenuSecondContainer;
    }

    public ArrayList<BottomMenuItem> getData() {
        return this.mData;
    }

    /**
     * Empties the list without notifying, so the RecyclerView keeps showing old rows until a later
     * notify.
     */
    public void clear() {
        mData.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_STAT_ITEM;
    }

    /**
     * Two lists count as the same menu when both are non-empty and their first items' types are
     * equal ignoring case, e.g. "ACCOUNTS" and "accounts". Later items are not compared. An empty
     * list or a null type never matches.
     */
    private boolean isSameList(ArrayList<BottomMenuItem> list) {
        if (!list.isEmpty() && !mData.isEmpty()) {
            String typeMenu1 = mData.get(0).type;
            String typeMenu2 = list.get(0).type;
            if (typeMenu1 != null && typeMenu2 != null) {
                if (typeMenu2.equalsIgnoreCase(typeMenu1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null input is ignored. Empty input hides the menu only when items exist, and the hide later
     * clears them. A different menu replaces the items and slides in. For the same menu, the
     * incoming list is not copied: existing items and their selection are kept and shown again
     * only if the menu is hidden.
     */
    public void setData(ArrayList<BottomMenuItem> data) {
        Log.e("BottomMenuAdapter_DEBUG", "setData ");
        if (data != null){
            if (data.isEmpty() && !mData.isEmpty()){
                hideMenu();
            } else  if (!data.isEmpty()){
                if (!isSameList(data)){
                    mData.clear();
                    mData.addAll(data);
                    notifyDataSetChanged();
                    displayMenu();
                    return;
                }
                if (isMenuHide()){
                    notifyDataSetChanged();
                    displayMenu();
                }
            }
        }
    }

    /**
     * Hides the menu without clearing it when the data is empty and either items exist or the menu
     * is showing. Otherwise a different menu replaces the items, and a same menu that is hidden
     * keeps its items. In both cases, updateSelection applies the key and refreshes, then the menu
     * slides in. A same menu that is already visible is left untouched.
     */
    public void setData(ArrayList<BottomMenuItem> data, MenuItemKey key) {
        if (data != null){
            if (data.isEmpty() && !mData.isEmpty()){
                hideMenuWithNoclear();
            } else  if (data.isEmpty() && !isMenuHide()){
                hideMenuWithNoclear();
            } else {
                if (!isSameList(data)){
                    mData.clear();
                    mData.addAll(data);
                    updateSelection(key);
                    displayMenu();
                } else if (isMenuHide()){
                    updateSelection(key);
                    displayMenu();
                }
            }
        }
    }
    public boolean isMenuHide(){return isMenuHide;}
    /**
     * Slides the container down by its own height. fillAfter is false, so the view snaps back when
     * the animation ends, and the delayed callback below sets it GONE.
     */
    public void hideMenu(){
        Log.e("BottomMenuAdapter_DEBUG", "--> hideMenu()");
        isMenuHide = true;
        TranslateAnimation animation = new TranslateAnimation(
                0.0f, 0.0f,
                0.0f, bottomMenuSecondContainer.getHeight());
        animation.setDuration(500);
        animation.setFillAfter(false);
        bottomMenuSecondContainer.startAnimation(animation);

        Handler handler = new Handler();
        // Fires at 400 ms, just before the 500 ms slide ends, and clears the items unless the
        // menu was displayed again in that window.
        handler.postDelayed(() -> {
            if (!isMenuHide) {
                return;
            }
            mData.clear();
            bottomMenuSecondContainer.setVisibility(View.GONE);
            notifyDataSetChanged();
        }, 400);    }

    /**
     * Selection is rewritten only if some other chip is currently selected; the chip whose key
     * matches (compared with ==) then becomes the only selected one. With nothing selected, or
     * only the matching chip selected, the flags stay as they are, so an initially unselected list
     * stays unselected. The list is refreshed in every case.
     */
    public void updateSelection(MenuItemKey menuItemKey) {
        Log.e("BottomMenuAdapter_DEBUG", "--> updateSelection : " + menuItemKey);
        if (mData != null){
            boolean isFound = false;
            for (BottomMenuItem item : mData) {
                if (item.isSelected && item.itemKey != menuItemKey){
                    isFound = true;
                    break;
                }
            }
            if (isFound){
                for (BottomMenuItem item : mData) {
                    if (menuItemKey == item.itemKey){
                        item.isSelected = true;
                    } else {
                        item.isSelected = false;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
    /**
     * Clearing the flag first makes any pending hide callback skip its work. The slide goes from
     * the container's height back to 0, and fillAfter true keeps the final position.
     */
    public void displayMenu() {
        Log.e("BottomMenuAdapter_DEBUG", "---> displayMenu");
        isMenuHide = false;
        TranslateAnimation animation = new TranslateAnimation(
                0.0f, 0.0f,
                bottomMenuSecondContainer.getHeight(), 0.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        bottomMenuSecondContainer.startAnimation(animation);
        bottomMenuSecondContainer.setVisibility(View.VISIBLE);
    }
    /**
     * Same slide as hideMenu, but after 500 ms it only sets the container GONE. The items are
     * kept, so a later displayMenu shows them again.
     */
    public void hideMenuWithNoclear(){
        isMenuHide = true;
        TranslateAnimation animation = new TranslateAnimation(
                0.0f, 0.0f,
                0.0f, bottomMenuSecondContainer.getHeight());
        animation.setDuration(500);
        animation.setFillAfter(false);
        bottomMenuSecondContainer.startAnimation(animation);

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (isMenuHide) {
                bottomMenuSecondContainer.setVisibility(View.GONE);
            }
        }, 500);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    @Override
    public long getItemId(int position) {
            return position;
    }

    /**
     * There is only one view type, so every holder reaching here is a ViewHolderBottomMenuItem.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_STAT_ITEM: {
                ((ViewHolderBottomMenuItem) holder).bind(mData.get(position), position);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderBottomMenuItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablayout_item_adapter_bottommenu, parent, false), mContext);
    }


    /**
     * An inner class, so bind can use the adapter's mContext, getData and notifyDataSetChanged.
     */
    public class ViewHolderBottomMenuItem extends RecyclerView.ViewHolder {
        public AppCompatTextView mTitle;
        public LinearLayout mCard;
        public Activity mActivity;
        public View mView;

        public ViewHolderBottomMenuItem(View itemView, final Activity activity) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mCard = itemView.findViewById(R.id.card);
            mActivity = activity;
            mView = itemView;
        }

        /**
         * Selected chips get the blue rounded background and white text; the others get the grey
         * background and grey text.
         */
        public void bind(final BottomMenuItem info, final int position) {
            if (info.isSelected){
                mCard.setBackground(ContextCompat.getDrawable(mContext, R.drawable.custom_roundedbutton_blue_light));
                mTitle.setTextColor(Color.WHITE);
            } else {
                mCard.setBackground(ContextCompat.getDrawable(mContext, R.drawable.custom_rounded_greylight));
                mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
            }
            mTitle.setText(info.title);
            // A routeMoneyPitch with a route map opens the choice sheet. Without a map, the route
            // is stored in the session as a MoneyPitchTemp and MONEYPITCH is selected. Chips
            // without a route select their own key. Each selection is skipped when
            // MainActivity.thisRef is null.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.routeMoneyPitch != null) {
                        if (info.listRoutesMoneyPitch != null) {
                            bsdRoutes(mActivity, info.listRoutesMoneyPitch);
                        } else {
                            SessionManager.newInstance().setMoneyPitch(new MoneyPitchTemp(info.routeMoneyPitch));
                            if (MainActivity.thisRef != null){
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.MONEYPITCH);
                            }
                        }
                    } else if (MainActivity.thisRef != null){
                        MainActivity.thisRef.setSelectedItem(info.itemKey);
                    }
                    // Marks the position captured at bind time as the only selected chip, e.g.
                    // tapping position 2 of four gives false, false, true, false. This happens
                    // even while the route sheet is still open.
                    int index = 0;
                    for (BottomMenuItem item : getData()) {
                        if (index == position) {
                            item.isSelected = true;
                        } else {
                            item.isSelected = false;
                        }
                        index += 1;
                    }

                    notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * The only value getItemViewType returns.
     */
    private static final int TYPE_STAT_ITEM = 0;


    /***
     * Suggests in bottom sheet dialog offers moneypitch
     */
    public static void bsdRoutes(final Context context, final LinkedHashMap<String, String> listRoutes) {
        // Adds one borderless button per map entry in insertion order, with the key as its label
        // and the value as its route. Choosing a button cancels the sheet, stores the route in the
        // session and selects MONEYPITCH. A cancel button is always appended last, and touching
        // outside also closes the sheet. A null map shows only the cancel button.
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);
        final View sheetView = View.inflate(context, R.layout.bottom_dialog_moneypitch, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        final LinearLayout buttonContainer = sheetView.findViewById(R.id.bsdContainer);
        if (listRoutes != null) {
            for (Map.Entry<String, String> entry : listRoutes.entrySet()) {
                final String route = entry.getValue();
                final String key = entry.getKey();

                Button button = new AppCompatButton(context);
                button.setBackground(null);
                button.setTextColor(ContextCompat.getColor(context, R.color.bred_blue_new));
                button.setText(key);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBottomSheetDialog.cancel();
                        SessionManager.newInstance().setMoneyPitch(new MoneyPitchTemp(route));
                        if (MainActivity.thisRef != null){
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.MONEYPITCH);
                        }
                    }
                });
                buttonContainer.addView(button);

            }
        }
        Button buttonCancel = new AppCompatButton(context);
        buttonCancel.setTextColor(ContextCompat.getColor(context, R.color.red));
        buttonCancel.setText("Annuler");
        buttonCancel.setBackground(null);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.cancel();
            }
        });

        buttonContainer.addView(buttonCancel);

        mBottomSheetDialog.show();
    }

}
