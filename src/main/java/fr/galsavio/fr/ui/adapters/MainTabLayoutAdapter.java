/*
 * Drives a horizontal tab strip of bank entries that sits above a ViewPager. All positions except
 * the last show a MyAccountsInfos tab. The last position is always an "add" tile that opens
 * AgregatorActivity. Selection is stored in each entry's isSelected flag. Tapping a tab, or
 * calling selectItem, sets that flag on one entry and clears it on the others, then rebinds so the
 * highlight moves. Tapping a tab also turns the ViewPager to the same index.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.ui.fragments.AccountAggregator.AgregatorActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;

import java.util.ArrayList;

public class MainTabLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public Activity                     mContext;
	public ViewPager                    mViewPager;
	private ArrayList<Object>			mData = new ArrayList<>();

	/**
	 * Returns the live list, not a copy, so callers' changes to it affect the adapter.
	 */
	public ArrayList<Object> getData() {
		return mData;
	}

	/**
	 * A null argument is ignored. The last element passed in fills the add tile's slot, and its
	 * value is never read.
	 */
	public void setData(ArrayList<Object> data) {
		if (data != null) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}


	/**
	 * The index counts every entry, not just MyAccountsInfos ones, so it matches adapter
	 * positions. For example, with three entries and position 1, entry 1 is selected and entry 0
	 * is cleared. A position at or beyond the size changes nothing.
	 */
	public void selectItem(int position) {
		if (mData != null && mData.size() > position) {
			int index = 0;

			for(Object object : mData){
				if (object instanceof MyAccountsInfos){
					MyAccountsInfos accountsInfos = (MyAccountsInfos) object;

					if (index == position){
						accountsInfos.isSelected = true;
					} else {
						accountsInfos.isSelected = false;
					}
				}
				index = index + 1;
			}
			notifyDataSetChanged();
		}
	}

	public MainTabLayoutAdapter(Activity context, ViewPager viewPager) {
		mContext = context;
		mViewPager = viewPager;
	}


	@Override public int getItemCount() {
		return mData.size();
	}

	/**
	 * The type depends only on the position. With three entries, positions 0 and 1 are bank tabs
	 * and position 2 is the add tile.
	 */
	@Override public int getItemViewType(int position) {
		if (position == mData.size() - 1) {
			return 1;
		}
		return 0;
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		View v;
		switch(viewType) {
			case 0:
				v = LayoutInflater.from(viewGroup.getContext()).
						inflate(R.layout.tablayout_item_adapter, viewGroup, false);
				return new ViewHolderTabLayoutBankItem(v, mContext);

			case 1:
				v = LayoutInflater.from(viewGroup.getContext()).
						inflate(R.layout.tablayout_item_adapter_add, viewGroup, false);
				return new ViewHolderAddBankItem(v, mContext);
		}

		v = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.tablayout_item_adapter, viewGroup, false);
		return new ViewHolderTabLayoutBankItem(v, mContext);
	}


	public class ViewHolderTabLayoutBankItem extends RecyclerView.ViewHolder {

		public View mView;
		public AppCompatTextView mTitle;
		public LinearLayout mCard;

		public ViewHolderTabLayoutBankItem(View view, Activity activity) {
			super(view);

			mTitle = (AppCompatTextView) view.findViewById(R.id.title);
			mCard = (LinearLayout) view.findViewById(R.id.card);
			mView = view;
		}

		/**
		 * Position is captured when the row is bound, and the click handler uses it later.
		 */
		public void bind(MyAccountsInfos accountsInfos, int position) {

			// Selected tabs get the rounded white background and black text. Others lose their
			// background and use grey text.
			if (accountsInfos.isSelected) {
				mCard.setBackground(ContextCompat.getDrawable(mContext,
						R.drawable.custom_rounded_white));
				mTitle.setTextColor(Color.BLACK);
			} else {

				mCard.setBackground(null);
				mTitle.setTextColor(Color.GRAY);
			}

			// "allbank" (any case) is shown as "Toutes banques". "BRED" (any case) gets the "Ma
			// situation " prefix with the name as stored. A null name leaves whatever title the
			// recycled view already had.
			if (accountsInfos.bankName != null && accountsInfos.bankName.equalsIgnoreCase("allbank")) {
				mTitle.setText("Toutes banques");
			}
			else if (accountsInfos.bankName != null) {
				if (accountsInfos.bankName.equalsIgnoreCase("BRED")){
					mTitle.setText("Ma situation " + accountsInfos.bankName);
				} else {
					mTitle.setText(accountsInfos.bankName);
				}
			}

			mView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {

					// Same selection pass as selectItem, so a tap and a programmatic selection
					// leave the flags in the same state.
					int index = 0;
					for (Object object : getData()) {

						if (object instanceof MyAccountsInfos) {
							MyAccountsInfos detail = (MyAccountsInfos) object;

							if (index == position) {
								detail.isSelected = true;
							} else {
								detail.isSelected = false;
							}
						}
						index++;
					}
					//Redirect
					if (getData().size() != position)
						mViewPager.setCurrentItem(position);

					// Rebinds all rows so the previously selected tab loses its highlight too.
					notifyDataSetChanged();
				}
			});
		}
	}


	public class ViewHolderAddBankItem extends RecyclerView.ViewHolder {

		public View mView;
		public ViewHolderAddBankItem(View view, Activity activity) {
			super(view);
			mView = view;

			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posts two CRM event tags, then opens the aggregator screen with the extra
					// "function" set to 2.
					CRMManager.postEventTag("paramcomptesexternes");
					CRMManager.postEventTag("agregator");
					Intent aggregatorIntent = new Intent(mContext, AgregatorActivity.class);
					aggregatorIntent.putExtra("function", 2);
					mContext.startActivity(aggregatorIntent);
				}
			});
		}
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {

		// The add tile needs no binding, because its click handler is set in its constructor.
		switch(getItemViewType(position)) {
			case 0:
				ViewHolderTabLayoutBankItem vholder = (ViewHolderTabLayoutBankItem) viewHolder;
				MyAccountsInfos accountsInfos = (MyAccountsInfos) mData.get(position);

				vholder.bind(accountsInfos, position);
				break;
			case 1:
				break;
		}

	}

	/**
	 * Ids are the positions, which match the ViewPager page indexes.
	 */
	@Override public long getItemId(int position) {
		return position;
	}
}
