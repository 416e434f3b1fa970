/*
 * RecyclerView adapter that lists retirement situations with a single row type. setData replaces
 * the held list with a copy of the given items. Each row is a ViewHolderRetirementSimulationItem
 * built with the hosting activity and the listener, then filled through bind.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementSimulationItem;

import java.util.ArrayList;

public class RetirementSimulationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RetirementInterface mListener;
    public BREDActivity mContext;
    private ArrayList<RetirementItemSituation> mDataDefault = null;

    /**
     * The activity must be a BREDActivity or the cast throws ClassCastException; the list starts
     * empty so getItemCount works before any data arrives.
     */
    public RetirementSimulationAdapter(final Activity contextActivity, final RetirementInterface listener) {
        mContext = (BREDActivity) contextActivity;
        mListener = listener;

        mDataDefault = new ArrayList<>();
    }

    /**
     * Copies the items into a fresh list, so later changes to the caller's list do not show here.
     * A null argument leaves the list empty without calling notifyDataSetChanged.
     */
    public void setData(ArrayList<RetirementItemSituation> data){
        if(mDataDefault!=null) {
            mDataDefault.clear();
            mDataDefault=null;
        }

        if(mDataDefault==null)
            mDataDefault = new ArrayList<>();

        if(data!=null){
            mDataDefault.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mDataDefault.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return new ViewHolderRetirementSimulationItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_simulation_item_adapter, parent, false), mContext, mListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RetirementItemSituation mItem = mDataDefault.get(position);
        final int viewType = getItemViewType(position);
        // getItemViewType always returns 0, so every row is bound as a simulation item.
        if (viewType == 0) {
            ((ViewHolderRetirementSimulationItem)holder).bind(mItem);

        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they follow the order of the current list.
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }


}
