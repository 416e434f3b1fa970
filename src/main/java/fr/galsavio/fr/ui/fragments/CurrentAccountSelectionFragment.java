/*
 * Displays the current account selection, grouped by corporation, in a panel that slides between
 * two positions: collapsed, where everything below the show button is pushed off the bottom, and
 * open at y = 0. On start it reads the current list from AccountListManager and observes it until
 * stop. On each change it rebuilds a flat adapter list of every corporation followed by its
 * accounts. Deleting an account row finds the corporation header above it and asks the manager to
 * remove that account. Saving asks for a name through AddListDialogFragment, then calls
 * saveCurrentList and reports the result.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountListManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.data.models.MyAccountList;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CurrentAccountSelectionFragment extends BREDFragment {

	/**
	 * True while the panel is open at y = 0; only the show button's click listener toggles it, and
	 * updateData reads it so it does not overwrite the Close label.
	 */
	private boolean isTop = false;

	/**
	 * Set by updateData from AccountListManager; saveList reads its id to tell a new list from an
	 * edited one.
	 */
	private MyAccountList currentList;

	private CorporationAdapter corporationAdapter;
	private TextView nameTextView;
	private AppCompatButton saveButton;
	private AppCompatButton showButton;

	/**
	 * Runs before the first draw and moves the view down by its height minus the show button's
	 * bottom edge, so the button's bottom lines up with the view's bottom. Example: height 800
	 * with the button at y 100 and height 60 gives y 640.
	 */
	private ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			float newY = (getView().getHeight() - (showButton.getY() + showButton.getHeight()));
			getView().setY(newY);

			// The view was made invisible in onCreateView so the layout is never shown before it
			// is positioned.
			getView().setVisibility(View.VISIBLE);
			// Removed so later layout passes keep the user's position; returning false cancels
			// this frame's draw, which was laid out at the old position.
			getView().getViewTreeObserver().removeOnPreDrawListener(this);
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_current_selection, container, false);

		nameTextView = (TextView) view.findViewById(R.id.nameTextView);

		corporationAdapter = new CorporationAdapter(getContext());
		ListView corporationListView = (ListView) view.findViewById(R.id.corporationListView);
		corporationListView.setAdapter(corporationAdapter);

		showButton = (AppCompatButton) view.findViewById(R.id.showButton);
		// Toggles between collapsed and open, recomputing the collapsed offset from the current
		// sizes; the collapsed label depends on whether the list already has an id (modify) or not
		// (validate).
		showButton.setOnClickListener(v -> {
			if (isTop) {
				float newY = (getView().getHeight() - (showButton.getY() + showButton.getHeight()));
				getView().animate().y(newY);
				showButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_fleche_haut_blanche, 0);

				if (currentList.id != null) {
					showButton.setText(getResources().getText(R.string.modify));
				} else {
					showButton.setText(getResources().getText(R.string.valid));
				}
			} else {
				getView().animate().y(0);
				showButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_fleche_bas_blanche, 0);
				showButton.setText(getResources().getText(R.string.close));
			}

			// Flipped after the animation starts, so the branch above tests the state from before
			// this click.
			isTop = !isTop;
		});

		saveButton = (AppCompatButton) view.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(v -> {
			// Only a list with at least one corporation is saved; a null list or a null or empty
			// corporations list shows a message instead.
			if (currentList != null && currentList.corporations != null && currentList.corporations.size() > 0) {
				saveList();
			} else {
				AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Vous ne pouvez pas créer de liste vide. Veuillez sélectionner au moins un compte.", null);
			}
		});

		// Kept invisible until onPreDrawListener has placed it in the collapsed position.
		view.setVisibility(View.INVISIBLE);
		view.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes first so the screen matches changes made while stopped, then listens; onStop
		// removes the observer so updates stop while the fragment is not started.
		updateData();
		AccountListManager.getSharedInstance().addCurrentListObserver(dataObserver);
	}

	@Override
	public void onStop() {
		super.onStop();
		AccountListManager.getSharedInstance().deleteCurrentListObserver(dataObserver);
	}

	/**
	 * When the new list has no corporations while the panel is open, it simulates a show click,
	 * which collapses the panel and resets the label.
	 */
	private Observer dataObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			updateData();

			if (data != null && data instanceof MyAccountList && ((MyAccountList) data).corporations.size() == 0 && isTop) {
				showButton.performClick();
			}
		}
	};

	/**
	 * Reloads the current list and rebuilds the screen: the name is shown only for a saved list
	 * (non-null id), and the show label is left alone while open because it then reads Close.
	 */
	private void updateData() {
		currentList = AccountListManager.getSharedInstance().getCurrentAccountList();

		if (currentList.id != null) {
			nameTextView.setText(currentList.libelle);
			nameTextView.setVisibility(View.VISIBLE);
			saveButton.setText("SAUVEGARDER LA MODIFICATION");

			if (!isTop) {
				showButton.setText(getResources().getText(R.string.modify));
			}
		} else {
			nameTextView.setVisibility(View.GONE);
			saveButton.setText("SAUVEGARDER CETTE LISTE");

			if (!isTop) {
				showButton.setText(getResources().getText(R.string.valid));
			}
		}

		// Flattens the list in order; corporations A with two accounts and B with one give [A, a1,
		// a2, B, b1], the order the delete handler relies on.
		List<Object> dataList = new ArrayList<>();
		for (Corporation corporation : currentList.corporations) {
			dataList.add(corporation);
			dataList.addAll(corporation.getComptes());
		}
		corporationAdapter.setItems(dataList);
		corporationAdapter.notifyDataSetChanged();
	}

	/**
	 * Renders the flat list with two row layouts: type 0 for corporation headers, type 1 for
	 * Account rows.
	 */
	private class CorporationAdapter extends BaseAdapter {

		private List<Object> mData = new ArrayList<>();

		private LayoutInflater inflater;

		public CorporationAdapter(Context context) {
			if (context != null) {
				inflater = LayoutInflater.from(context);
			}
		}

		/**
		 * Copies the items into its own list, so the rows change only on the next call to this
		 * method.
		 */
		public void setItems(List<Object> items) {
			mData.clear();
			mData.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			if (item != null && item instanceof Account) {
				return 1;
			}
			// Anything that is not an Account is treated as a corporation header.
			return 0;
		}

		public int getCount() {
			return mData.size();
		}

		@Override
		public int getViewTypeCount() {
			return mData.size() + 2;
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			int type = getItemViewType(position);

			// A recycled view is reused as it is; the list view only hands back views of the same
			// item type, so the layout matches.
			if (convertView == null) {
				switch (type) {
					case 0:
						convertView = inflater.inflate(R.layout.current_selection_corporation_item, parent, false);
						break;
					case 1:
						convertView = inflater.inflate(R.layout.current_selection_account_item, parent, false);
						break;
				}
			}

			switch (type) {
				case 0:
					final Corporation corporation = (Corporation) item;

					TextView nameTextView = (TextView) ViewHolder.get(convertView, R.id.nameTextView);
					nameTextView.setText(corporation.getRaisonSociale().toUpperCase());
					break;
				case 1:
					final Account account = (Account) item;

					TextView nameTextView2 = (TextView) ViewHolder.get(convertView, R.id.nameTextView);
					TextView accountNumberTextView = (TextView) ViewHolder.get(convertView, R.id.accountNumberTextView);
					final ImageButton deleteButton = (ImageButton) ViewHolder.get(convertView, R.id.deleteButton);

					nameTextView2.setText(account.intitule);
					accountNumberTextView.setText("Compte n°" + account.numeroFormate);
					// The listener is set again on every bind, so it captures this row's position
					// and account.
					deleteButton.setOnClickListener(v -> {
						// Walk back to the corporation header owning this account
						for (int i = position; i >= 0; i--) {
							// Scanning up from this row, the first header found owns the account;
							// in [A, a1, a2, B, b1], deleting b1 at position 4 stops at B at
							// position 3.
							int itemViewType = getItemViewType(i);
							if (itemViewType == 0) {
								Corporation owner = (Corporation) getItem(i);

								// Clears the account's selected flag before removing it from the
								// current list.
								account.selected = false;
								AccountListManager.getSharedInstance().removeAccountToCurrentList(owner, account);
								break;
							}
						}
					});
					break;
			}

			return convertView;
		}
	}

	/**
	 * Opens the naming dialog for the current list; on submit it covers the panel with a
	 * LoadingView while the save runs.
	 */
	private void saveList() {
		AddListDialogFragment dialog = AddListDialogFragment.newInstance(currentList);
		dialog.setAddListDialogListener((name, isDefault) -> {
			final LoadingView loadingView = new LoadingView(getActivity());
			if (getView() != null) {
				((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			// Captured at submit time, so the message below depends on whether the list had an id
			// before this save.
			final String listId = currentList.id;

			AccountListManager.getSharedInstance().saveCurrentList(name, isDefault, new Callback<String>() {
				@Override
				public void success(final String savedListId) {
					loadingView.close();

					// The fragment may be detached by the time the callback runs; then no dialog
					// is shown and no navigation happens.
					if (getActivity() != null) {
						String title = "Liste enregistrée";
						String message;

						if (listId == null) {
							message = "Votre nouvelle liste \u00ab\u00a0" + name + "\u00a0\u00bb a bien été enregistrée.";
						} else {
							message = "Les modifications de \u00ab\u00a0" + name + "\u00a0\u00bb ont bien été enregistrées.";
						}

						// The positive button opens the saved list using the id returned by the
						// save.
						AlertDialogBuilder.createCancelableAlertDialog(getActivity(), title, message, "Accéder à ma liste", "Fermer", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.thisRef.changeAccountList(savedListId, null);
							}
						}, null);

						// Pops the parent fragment's back stack right away, while the confirmation
						// dialog stays on the activity.
						getParentFragment().getFragmentManager().popBackStack();
					}
				}

				@Override
				public void failure(BREDError error) {
					// The loading overlay is closed in both outcomes; errors go to the activity's
					// error manager.
					loadingView.close();

					if (getActivity() != null) {
						((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
					}
				}
			});
		});
		dialog.show(getActivity().getSupportFragmentManager(), "");
	}

}
