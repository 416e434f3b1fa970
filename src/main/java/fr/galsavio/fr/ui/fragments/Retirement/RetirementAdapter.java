/*
 * Shows a vertical list of RetirementItemAdapter rows, where each row's integer type field picks
 * both the layout and the view holder. setData copies the caller's list and refreshes the whole
 * list. getItemViewType reads the type, onCreateViewHolder maps types 0 to 8 to a layout and
 * holder, and onBindViewHolder then hands the row's data only to holders of types 0, 3 and 8. Rows
 * of the other types show only what their holder and layout set up on creation.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemAdapter;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementFooter;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementItem;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementNoImageItem;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementSimpleTitle;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementTitle;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementTitleItem;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderRetirementTitleWhiteItem;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderSimulation;
import fr.galsavio.fr.ui.fragments.Retirement.viewmodel.ViewHolderSimulationComplement;

import java.util.ArrayList;

public class RetirementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public AppCompatActivity mContext;
    /**
     * The adapter's own copy of the rows. It is only ever replaced by a fresh list in setData, so
     * it is never null, and later changes to the caller's list do not show up here.
     */
    private ArrayList<RetirementItemAdapter> mDataDefault = new ArrayList<>();

    public RetirementAdapter(Activity activity) {
        // The activity must be a BREDActivity, otherwise this cast throws ClassCastException. It
        // is stored and passed to the holders that take a context.
        mContext = (BREDActivity) activity;
    }

    public void setData(ArrayList<RetirementItemAdapter> data) {
        // A null list is ignored, so the rows already shown stay and no refresh is posted.
        if (data != null) {
            mDataDefault = new ArrayList<>();
            mDataDefault.addAll(data);
            // Every row is redrawn, because no finer-grained change notification is computed.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mDataDefault.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end falls back to type 0, the row layout with an image.
        if (mDataDefault != null && position < mDataDefault.size()) {
            return mDataDefault.get(position).type;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // The view type here is the raw type value from getItemViewType, so a row's type must
        // match one of these cases to get its dedicated holder.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_item_adapter, parent, false);
                viewHolder = new ViewHolderRetirementItem(view, mContext);
                return viewHolder;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_title_adapter, parent, false);
                viewHolder = new ViewHolderRetirementTitle(view);
                return viewHolder;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_title_item_adapter, parent, false);
                viewHolder = new ViewHolderRetirementTitleWhiteItem(view, mContext);
                return viewHolder;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_item_adapter_noimage, parent, false);
                viewHolder = new ViewHolderRetirementNoImageItem(view, mContext);
                return viewHolder;
            case 4:
                // Types 4 and 8 inflate the same layout but wrap it in different holders. Only
                // type 8 is bound with row data.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_simulation_item , parent, false);
                viewHolder = new ViewHolderSimulation(view, mContext);
                return viewHolder;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_simple_title_adapter, parent, false);
                viewHolder = new ViewHolderRetirementSimpleTitle(view);
                return viewHolder;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_title_item_adapter_lines, parent, false);
                viewHolder = new ViewHolderRetirementTitleItem(view, mContext);
                return viewHolder;
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_footer_adapter, parent, false);
                viewHolder = new ViewHolderRetirementFooter(view);
                return viewHolder;
            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retirement_simulation_item , parent, false);
                viewHolder = new ViewHolderSimulationComplement(view, mContext);
                return viewHolder;
            default:
                // Any type outside 0 to 8 gets a layout from the immo package with a plain title
                // holder.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_title_item_adapter, parent, false);
                viewHolder = new ViewHolderRetirementTitle(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RetirementItemAdapter data = mDataDefault.get(position);
        // The casts below rely on onCreateViewHolder having built the matching holder class for
        // the same type. Types missing from this switch are not bound at all.
        switch (getItemViewType(position)) {
            case 0:
                ((ViewHolderRetirementItem) viewHolder).bind(data);
                break;
            case 3:
                ((ViewHolderRetirementNoImageItem) viewHolder).bind(data);
                break;
            case 8:
                ((ViewHolderSimulationComplement) viewHolder).bind(data);
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself, for example row 2 has id 2 whatever its content, so
        // ids follow positions rather than items.
        return position;
    }
}
