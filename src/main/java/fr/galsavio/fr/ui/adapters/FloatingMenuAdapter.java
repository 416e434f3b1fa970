/*
 * Shows a list of menu entries in a RecyclerView, one tile each with title, icon, badge and
 * button. setData copies the given list, rebinds and plays a right-to-left layout animation.
 * setHasMail and setHasMeeting set flags that decide whether the badge shows on the MAIL or
 * MEETING entry. Tapping an entry's button passes its key to the static MainActivity.thisRef, when
 * that reference is set.
 */
package fr.galsavio.fr.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.BREDMenuItem;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewLight;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;

import java.util.ArrayList;

public class FloatingMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Also used as the Context when loading the layout animation.
	 */
	public BREDActivity                 mContext;
	/**
	 * The RecyclerView this adapter drives; runLayoutAnimationOpen animates it directly.
	 */
	public RecyclerView                 mRecyclerView;
	/**
	 * Owned copy of the entries: setData clears it and copies into it, so later changes to the
	 * caller's list do not show up here.
	 */
	private ArrayList<BREDMenuItem>    mData = new ArrayList<>();
	private boolean hasMail = false;
	private boolean hasMeeting = false;
	
	/**
	 * A null argument is ignored and keeps the current entries; an empty list clears them.
	 */
	public void setData(ArrayList<BREDMenuItem> data) {
		if (data != null) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
			this.runLayoutAnimationOpen();

		}
	}
	
	/**
	 * Rebinds every row, since any row may hold the MAIL entry whose badge depends on this flag.
	 */
	public void setHasMail(boolean bool) {
		this.hasMail = bool;
		notifyDataSetChanged();
	}
	
	public void setHasMeeting(boolean bool) {
		this.hasMeeting = bool;
		notifyDataSetChanged();
	}
	
	public FloatingMenuAdapter(BREDActivity context, RecyclerView recyclerView) {
		mContext = context;
		mRecyclerView = recyclerView;
	}
	
	/**
	 * The animation is set first and scheduled last, so it plays when the rows are next laid out
	 * after the rebind.
	 */
	private void runLayoutAnimationOpen() {
		final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(mContext, R.anim.animation_right_to_left);
		
		mRecyclerView.setLayoutAnimation(controller);
		mRecyclerView.getAdapter().notifyDataSetChanged();
		mRecyclerView.scheduleLayoutAnimation();
	}
	
	@Override public int getItemCount() {
		return mData.size();
	}
	
	/**
	 * Every row uses the single floating_menu_item layout.
	 */
	@Override public int getItemViewType(int position) {
		return 0;
	}
	
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
		View v = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.floating_menu_item, viewGroup, false);
		return new ViewHolderFloatingMenuItem(v, mContext);
	}
	
	public class ViewHolderFloatingMenuItem extends RecyclerView.ViewHolder {
		
		public AppCompatTextView mTitle;
		public BredAppCompatTextViewLight mIcon;
		public BredAppCompatTextViewV5ProRegular mBadge;
		public AppCompatTextView  mButton;
		
		public ViewHolderFloatingMenuItem(View view, FragmentActivity activity) {
			super(view);
			
			mTitle = view.findViewById(R.id.title);
			mIcon = view.findViewById(R.id.icon);
			mBadge = view.findViewById(R.id.badge);
			mButton = view.findViewById(R.id.button);
		}
		
		/**
		 * A null label or icon is shown as an empty string, so a recycled row never keeps an
		 * earlier entry's text.
		 */
		public void bind(BREDMenuItem detail) {
			
			if (detail.getLabel() != null) {
				mTitle.setText(detail.getLabel());
			} else {
				mTitle.setText("");
			}
			mIcon.setText(detail.getIcon() != null ? detail.getIcon() : "");
			
			if (mButton != null && detail.getLabel() != null) {
				mButton.setContentDescription(detail.getLabel());
			}
			
			// The badge shows only on the MAIL entry while hasMail is true, or on the MEETING
			// entry while hasMeeting is true; every other case hides it.
			if (detail.getItemKey() == MenuItemKey.MAIL) {
				if (hasMail){
					mBadge.setVisibility(View.VISIBLE);
				} else {
					mBadge.setVisibility(View.GONE);
				}
			} else if (detail.getItemKey() == MenuItemKey.MEETING){
				if (hasMeeting){
					mBadge.setVisibility(View.VISIBLE);
				} else {
					mBadge.setVisibility(View.GONE);
				}
			} else {
				mBadge.setVisibility(View.GONE);
			}
			
			// The click reads the entry captured by this bind call; a null key or an unset
			// MainActivity.thisRef makes the tap do nothing.
			mButton.setOnClickListener(v -> {
				
				if (detail.getItemKey() != null && MainActivity.thisRef != null) {
					MainActivity.thisRef.setSelectedItem(detail.getItemKey());
				}
			});
		}
	}
	
	@Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			int position) {
		ViewHolderFloatingMenuItem vholder = (ViewHolderFloatingMenuItem) viewHolder;
		BREDMenuItem detail = mData.get(position);
		vholder.bind(detail);
	}
	
	/**
	 * Ids are the positions, so they change when entries move.
	 */
	@Override public long getItemId(int position) {
		return position;
	}
}
