/*
 * Feeds the retirement menu RecyclerView. The adapter holds a list of integers, and each one
 * serves as its row's view type. Every row is inflated from retirement_menu_item into a
 * ViewHolderRetirementMenu. bind chooses a fixed French title and icon from the row position (0, 1
 * or 2), and a tap reports that position to the RetirementSavingListener. The stored integers are
 * not read by bind. The displayed entry matches them only because the menu fragment passes exactly
 * 0, 1, 2 in order.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class RetirementSimulationMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts as an empty list, so getItemCount returns 0 until setData is called.
     */
    private ArrayList<Integer> mDataDefault = null;
    private RetirementSavingListener mListener;
    /**
     * Kept as a BREDActivity and handed to each holder for drawable lookups.
     */
    public BREDActivity mContext;

    public RetirementSimulationMenuAdapter(Activity context, RetirementSavingListener listener) {
        // The cast means the caller must pass a BREDActivity; any other Activity throws
        // ClassCastException here.
        this.mContext = (BREDActivity) context;
        this.mListener = listener;
        this.mDataDefault = new ArrayList<>();
    }

    /**
     * Replaces the contents: the old list is cleared and dropped, and a new one is built. Only
     * non-null data is copied, and notifyDataSetChanged is called only in that case.
     */
    public void setData(ArrayList<Integer> data) {
        if(mDataDefault != null) {
            mDataDefault.clear();
            mDataDefault = null;
        }

        if(mDataDefault == null) {
            mDataDefault = new ArrayList<>();
        }

        if(data!=null) {
            mDataDefault.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mDataDefault.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, e.g. row 2 has id 2.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The stored integer becomes the view type. onCreateViewHolder ignores it and inflates the
        // same layout for every type.
        return mDataDefault.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets the adapter's activity and listener, so clicks from every row go to the
        // same listener.
        ViewHolderRetirementMenu holder = new ViewHolderRetirementMenu(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.retirement_menu_item, parent, false), mContext, mListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderRetirementMenu) holder).bind(position);
    }

    public class ViewHolderRetirementMenu extends RecyclerView.ViewHolder {

        /**
         * The row's root view, which receives the click listener in bind.
         */
        public View mView;
        private Context mContext;
        private AppCompatImageView mIcon;
        private AppCompatTextView mTitle;
        private RetirementSavingListener mListener;

        public ViewHolderRetirementMenu(View itemView, BREDActivity context, RetirementSavingListener listener) {
            super(itemView);
            mTitle = (AppCompatTextView) itemView.findViewById(R.id.title);
            mIcon = (AppCompatImageView) itemView.findViewById(R.id.icon);
            this.mContext = context;
            this.mListener = listener;
            this.mView = itemView;
        }

        //update text, icon and click action for the menu entry
        public void bind(final int position) {

            switch (position) {
                case 0:
                    mTitle.setText("Je simule ma retraite pour connaître ma pension");
                    mIcon.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_retraite_action1));
                    break;
                case 1:
                    mTitle.setText("Je simule un complément de revenu pour ma retraite");
                    mIcon.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_retraite_action2));
                    break;
                case 2:
                    mTitle.setText("Je consulte l'historique de mes situations");
                    mIcon.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_retraite_action3));
                    break;
            }
            // The listener is set again on every bind, replacing the previous one, so a recycled
            // holder reports its current position and not an old one.
            mView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClick(position);
                }
            });
        }
    }

}
