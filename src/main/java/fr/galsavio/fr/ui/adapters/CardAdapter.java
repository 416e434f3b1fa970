/*
 * Shows cards in a RecyclerView and picks a layout per item from MyCard.type. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all apply one rule: type 0 uses VHCardLimit with the
 * limit layout, and any other type uses VHCard. The cast in bind therefore matches the holder that
 * was created. setData replaces the list from a LinkedList and refreshes.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.ViewHolders.VHCard;
import fr.galsavio.fr.ui.ViewHolders.VHCardLimit;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyCard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public AppCompatActivity mContext;
    private List<MyCard> mData = new ArrayList<>();

    public CardAdapter(Activity ctx) {
        // The activity is cast to the activity subclass named here, so any other activity throws
        // ClassCastException at construction.
        mContext = (BREDActivity) ctx;
    }

    /**
     * A null list leaves the current cards displayed.
     */
    public void setData(LinkedList<MyCard> data) {
        if (data != null) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list give 10, which, like any non-zero type, maps to VHCard.
        if (mData != null && position < mData.size())
        return mData.get(position).type;

        return 10;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // view type 0 shows the card limit layout
        if(viewType != 0) {
            holder = new VHCard(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_adapter, parent, false), mContext);
        }else {
            holder = new VHCardLimit(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_limit_adapter, parent, false), mContext);
        }
        return holder;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder matches viewType because creation and binding both take the type from
        // getItemViewType.
        MyCard card = mData.get(position);
        int viewType = getItemViewType(position);
        if (viewType != 0) {
            ((VHCard) holder).bind(card);
        }else{
            ((VHCardLimit) holder).bind(card);
        }
    }
}
