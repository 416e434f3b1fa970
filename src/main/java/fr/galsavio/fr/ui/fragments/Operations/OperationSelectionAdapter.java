/*
 * Feeds a RecyclerView with a mixed list in which OperationCategory entries become selectable
 * category rows and every other object becomes a header row. setDatas replaces the list and
 * getItemViewType classifies each position. onCreateViewHolder inflates the matching layout and
 * hands the shared listener to both holder kinds. onBindViewHolder binds the categories and shapes
 * their backgrounds by position.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoSelection;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoSelectionHeader;

import java.util.ArrayList;

public class OperationSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Holds the items in a list the adapter owns; setDatas copies into it, so later changes to the
     * caller's list reach the adapter only through another setDatas call.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private Activity mContext;
    private OperationCategoSelectionInterface mListener;
    
    public OperationSelectionAdapter(Activity context, OperationCategoSelectionInterface listener) {
        mContext = context;
        mListener = listener;
    }
    
    /**
     * A null argument is ignored and the previous rows stay displayed; otherwise the whole list is
     * replaced and every row is redrawn.
     */
    public void setDatas(ArrayList<Object> data) {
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
        // Positions outside the list fall back to the header type 0 instead of throwing.
        if (mData != null && position < mData.size()) {
            if (mData.get(position) instanceof OperationCategory) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case 0:
                return new VHOperationCategoSelectionHeader(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_popup_catego_header, parent, false), mListener);
            case 1:
                return new VHOperationCategoSelection(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_popup_catego, parent, false), mListener, mContext);
            default:
                return new VHOperationCategoSelectionHeader(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_popup_catego_header, parent, false), mListener);
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Object item = mData.get(position);
        if (getItemViewType(position) == 1) {
            VHOperationCategoSelection categoSelection = (VHOperationCategoSelection) viewHolder;
            if (item instanceof OperationCategory) {
                categoSelection.bind((OperationCategory) item);
                // Position 1 gets the rounded top, the last position the rounded bottom, and
                // anything between plain white; e.g. header at 0 and categories at 1 to 4 give
                // top, white, white, bottom. When position 1 is also the last, only the top shape
                // applies. Every branch sets a background because a recycled holder would
                // otherwise keep the shape of an earlier row.
                if (position == 1) {
                    Drawable backShape = ContextCompat.getDrawable(mContext, R.drawable.custom_rounded_white_top);
                    categoSelection.mView.setBackground(backShape);
                }
                else if (position == mData.size() - 1) {
                    Drawable backShape = ContextCompat.getDrawable(mContext, R.drawable.custom_rounded_white_bottom);
                    categoSelection.mView.setBackground(backShape);
                }
                else {
                    categoSelection.mView.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    
}
