/*
 * Feeds a RecyclerView on the authentication screen from a list of mixed objects. setTuto resets
 * the list to a single "TUTO" marker. addStatus and updateBanner then put at most one StatusServer
 * and one Banner at the top. getItemViewType maps each class to a view type. onCreateViewHolder
 * and onBindViewHolder build and fill the matching holder. The status and banner holders get the
 * InfoServerInterface listener, so their redirection callbacks reach the screen.
 */
package fr.galsavio.fr.ui.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.data.models.StatusServer;
import fr.galsavio.fr.ui.ViewHolders.VHBannerAuthent;
import fr.galsavio.fr.ui.ViewHolders.VHBredErrorAuthent;
import fr.galsavio.fr.ui.ViewHolders.VHBredStatusServer;
import fr.galsavio.fr.ui.ViewHolders.VHTutoAuthent;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class InfoAuthentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public BREDActivity                 mContext;
    /**
     * Holds the string "TUTO", StatusServer, Banner and BREDError objects. Only the class of each
     * entry matters for display.
     */
    private ArrayList<Object>      mData = new ArrayList<>();
    private InfoServerInterface mListener;

    public InfoAuthentAdapter(BREDActivity context, InfoServerInterface listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Clears everything, so any status or banner has to be added again afterwards.
     */
    public void setTuto(){
        if (mData != null) {
            mData.clear();
            mData.add("TUTO");
            notifyDataSetChanged();

        }
    }

    /**
     * Only works once the list is non-empty, for example after setTuto. A second status is
     * ignored, not swapped in, so the first one stays until setTuto clears the list.
     */
    public void addStatus(StatusServer status){
        if (status != null && mData != null && !mData.isEmpty()){
            boolean hasStatusError = false;
            for(Object object : mData){
                if (object instanceof StatusServer){
                    hasStatusError = true;
                    break;
                }
            }
            if (!hasStatusError){
                // Inserted at index 0, so it goes above the tutorial.
                mData.add(0, status);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * No null check here, so callers must pass a banner; updateBanner checks for null before
     * calling.
     */
    private void addBanner(Banner banner){
        if (mData != null && !mData.isEmpty()) {
            boolean hasBanner = false;
            for(Object object : mData){
                if (object instanceof Banner){
                    hasBanner = true;
                    break;
                }
            }
            if (!hasBanner){
                mData.add(0, banner);
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Replaces the first Banner found with the new one at index 0. Example: [Banner, status,
     * "TUTO"] becomes [status, "TUTO"], then [newBanner, status, "TUTO"]. If the old banner was
     * the only entry, the list is empty after removal, so addBanner adds nothing.
     */
    public void updateBanner(Banner banner) {
        Log.e("BANNER", "UPDATE BANNER");
        if (banner != null && mData != null && !mData.isEmpty()) {

            int index = -1;

            for (int x = 0; x < mData.size(); x++){
                if (mData.get(x) instanceof Banner) {
                    index = x;
                    break;
                }
            }
            if (index != -1) {
                mData.remove(index);
            }
            this.addBanner(banner);
        }
    }

    public int getItemCount() {
        return mData.size();
    }

    /**
     * Type 1 is BREDError, 2 is StatusServer, 3 is Banner. Anything else, including the "TUTO"
     * string or an out-of-range position, gets 0, the tutorial layout.
     */
    public int getItemViewType(int position) {

        if (mData != null && position < mData.size()) {
            if (mData.get(position) instanceof BREDError) {
                return 1;
            }else if (mData.get(position) instanceof StatusServer) {
                return 2;
            }else if (mData.get(position) instanceof Banner) {
                return 3;
            }
        }
        return 0;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;

        // Each type number must match getItemViewType. An unknown type falls back to the tutorial
        // holder, like case 0.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.authent_info_tuto, viewGroup, false);
                return new VHTutoAuthent(v, mContext);
            case 1:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.authent_info_error, viewGroup, false);
                return new VHBredErrorAuthent(v, mContext);
            case 2:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.authent_info_status, viewGroup, false);
                return new VHBredStatusServer(v, mContext, mListener);
            case 3:
                v = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.authent_info_banner, viewGroup, false);
                return new VHBannerAuthent(v, mContext, mListener);
        }

        v = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.authent_info_tuto, viewGroup, false);
        return new VHTutoAuthent(v, mContext);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
            int position) {
        // The tutorial holder gets no bind call, because its layout does not depend on any item.
        if (viewHolder instanceof VHBredErrorAuthent) {
            VHBredErrorAuthent vbred = (VHBredErrorAuthent) viewHolder;
            vbred.bind((BREDError) mData.get(position));
        } else if (viewHolder instanceof VHBredStatusServer) {
            VHBredStatusServer vstatus = (VHBredStatusServer) viewHolder;
            vstatus.bind((StatusServer) mData.get(position));
        } else if (viewHolder instanceof VHBannerAuthent) {
            VHBannerAuthent vBanner = (VHBannerAuthent) viewHolder;
            vBanner.bind((Banner) mData.get(position));
        }
    }

    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Implemented by the screen. The status and banner holders receive it to report which entry
     * the user chose to follow.
     */
    public interface InfoServerInterface{
        void redirection(StatusServer status);
        void redirection(Banner banner);
    }
}
