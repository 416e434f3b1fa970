/*
 * Adapts a list of ParameterInfo rows for a RecyclerView, using each row's type number as its view
 * type so one list can mix title, advisor, entity and standard setting rows. setData swaps the
 * list and onCreateViewHolder inflates the layout for the type. onBindViewHolder casts the holder
 * back using the same type and passes the row. Every kind except titles also receives the shared
 * listener.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;

public class ParameterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The adapter owns this copy of the rows; setData with null leaves it unchanged.
	 */
	private ArrayList<ParameterInfo> mData = new ArrayList<>();
	private ParameterListener mListener;
	public BREDActivity mContext;


	public ParameterAdapter(ParameterListener mListener, BREDActivity mContext) {
		this.mListener = mListener;
		this.mContext = mContext;
	}

	public void setData(ArrayList<ParameterInfo> data) {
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
		if (mData != null && position < mData.size()) {
			// The row's own type number becomes the view type, so rows with equal numbers share
			// recycled holders.
			return mData.get(position).type;
		} else {
			// Positions outside the list map to type 0, which creates a standard row.
			return 0;
		}
	}

	// 21: title, 20: advisor, 14: entity, anything else: standard parameter row
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		if (type == 21) {
			return new ViewHolderParameterTitleItem(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.parameter_title_item, parent, false), mContext);
		}
		else if (type == 20) {
			return new ViewHolderParameterAdvisorItem(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.advisor_item_paramater, parent, false), mContext);
		}
		else if (type == 14) {
			return new ViewHolderParameterEntityItem(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.parameter_entity_item, parent, false), mContext);
		}
		else {
			return new ViewHolderParameterItem(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.parameter_item, parent, false), mContext);
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
		// The casts below hold only because the same type decides both creation and binding. A
		// type mapped differently in one of the two methods would throw ClassCastException.
		final int type = getItemViewType(position);
		if (type == 21) {
			ViewHolderParameterTitleItem parameterTitleItem = (ViewHolderParameterTitleItem) viewHolder;
			parameterTitleItem.bind(mData.get(position));
		}
		else if (type == 20) {
			ViewHolderParameterAdvisorItem parameterItem = (ViewHolderParameterAdvisorItem) viewHolder;
			parameterItem.bind(mData.get(position), mListener);
		}
		else if (type == 14) {
			ViewHolderParameterEntityItem parameterItem = (ViewHolderParameterEntityItem) viewHolder;
			parameterItem.bind(mData.get(position), mListener);
		}
		else {
			ViewHolderParameterItem parameterItem = (ViewHolderParameterItem) viewHolder;
			parameterItem.bind(mData.get(position), mListener);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts whenever rows before it are inserted or
		// removed.
		return position;
	}


}
