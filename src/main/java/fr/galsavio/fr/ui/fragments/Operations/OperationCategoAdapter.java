/*
 * Builds an operation's detail sheet from a list of row types, all showing the same OperationItem
 * given at construction. setDatas replaces the type list and redraws. onCreateViewHolder picks a
 * holder for each type, and onBindViewHolder binds it to the operation. Type 1 and any number
 * outside the known set fall into the default branch as the references row. The type-4 holder gets
 * no context and is never bound.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoComment;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoDate;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoManager;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoPointer;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategoRef;
import fr.galsavio.fr.ui.ViewHolders.VHOperationCategorize;
import fr.galsavio.fr.ui.ViewHolders.VHOperationGeoLocation;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.OperationItem;

import java.util.ArrayList;

/**
 * Rows of an operation's detail sheet, one per item type given by setDatas, in that order:
 * 0 value date, 1 references, 2 comment, 3 pointing switch, 4 categorisation settings link,
 * 5 merchant location, 6 categorise-alike switch.
 */
public class OperationCategoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final BREDActivity mContext;
    private final OperationItem mOperationItem;
    /**
     * Holds row types, not data. Position maps to type, and a repeated type shows its row twice.
     */
    private final ArrayList<Integer> mData = new ArrayList<>();

    public OperationCategoAdapter(BREDActivity context, OperationItem operationItem) {
        mContext = context;
        mOperationItem = operationItem;
    }

    /**
     * The types are copied into mData, so later changes to the caller's list do not alter the
     * sheet. A null list empties it.
     */
    public void setDatas(ArrayList<Integer> types) {
        mData.clear();
        if (types != null) {
            mData.addAll(types);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both switches must pair each type with the same holder, or the cast in onBindViewHolder
        // throws ClassCastException.
        switch (viewType) {
            case 0:
                return new VHOperationCategoDate(inflater.inflate(R.layout.viewholder_operation_catego_date, parent, false), mContext);
            case 2:
                return new VHOperationCategoComment(inflater.inflate(R.layout.viewholder_operation_catego_comment, parent, false), mContext);
            case 3:
                return new VHOperationCategoPointer(inflater.inflate(R.layout.viewholder_operation_catego_pointer, parent, false), mContext);
            case 4:
                return new VHOperationCategoManager(inflater.inflate(R.layout.viewholder_operation_catego_manager, parent, false));
            case 5:
                return new VHOperationGeoLocation(inflater.inflate(R.layout.viewholder_operation_geolocation, parent, false), mContext);
            case 6:
                return new VHOperationCategorize(inflater.inflate(R.layout.viewholder_operation_catego_keep, parent, false), mContext);
            default:
                return new VHOperationCategoRef(inflater.inflate(R.layout.viewholder_operation_catego_ref, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The case for 4 binds nothing, since its holder takes no operation.
        switch (getItemViewType(position)) {
            case 0:
                ((VHOperationCategoDate) holder).bind(mOperationItem);
                break;
            case 2:
                ((VHOperationCategoComment) holder).bind(mOperationItem);
                break;
            case 3:
                ((VHOperationCategoPointer) holder).bind(mOperationItem);
                break;
            case 5:
                ((VHOperationGeoLocation) holder).bind(mOperationItem);
                break;
            case 6:
                ((VHOperationCategorize) holder).bind(mOperationItem);
                break;
            case 4:
                break;
            default:
                ((VHOperationCategoRef) holder).bind(mOperationItem);
                break;
        }
    }
}
