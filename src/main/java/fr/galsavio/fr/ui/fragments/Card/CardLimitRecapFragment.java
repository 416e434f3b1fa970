/*
 * Shows a recap of a card's current and requested payment and withdrawal limits, then submits the
 * change. newInstance packs the index, the card and the optional limits into arguments, and
 * onCreate unpacks them. onCreateView registers a broadcast receiver, binds the views and fills
 * them through displayOperationInformation, which shows each section only when its data is
 * present. The validate button sends the group-internal amounts of the new limits through
 * confirmChangeCardLimit. The receiver sends the same amounts again when a broadcast carries the
 * ElevateSMSSBIDActivity extra. The receiver is unregistered in onDestroyView, so it is active
 * only while the view exists.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardLimitAuthorized;
import fr.galsavio.fr.data.models.Card.CardWithdrawLimit;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.ElevateSMSSBIDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class CardLimitRecapFragment extends BREDFragment {

	/**
	 * Stays -1 until onCreate reads KEY_INDEX. It is passed as-is to changeCardLimit.
	 */
	private int index = -1;
	private Card card;
	/**
	 * Current payment limit as text. It is parsed with Double.valueOf only when displayed.
	 */
	private String currentLimit;
	private CardWithdrawLimit currentLimitRetrait;
	/**
	 * Requested limits. Each may be null when that part is not being changed, and null hides its
	 * recap section and sends null for that amount.
	 */
	private CardLimitAuthorized.CardLimitAuthorizedDetailed newLimit;
	private CardLimitAuthorized.CardLimitAuthorizedDetailed newLimitRetrait;

	private TextView newLimitTextView;
	private TextView currentLimitTextView;
	private LinearLayout currentAmountContainer;
	private LinearLayout newLimitContainer;
	private LinearLayout currentlimitRetraitContainer;
	private LinearLayout newLimitRetraitContainer;
	private TextView currentRetraitTextView;
	private TextView newRetraitTextView;

	private LoadingView loadingView;
	private TextView cardTextView;
	private TextView accountNumberTextView;

	private AppCompatButton cancelButton;
	private AppCompatButton validButton;
	private AppCompatButton infoButton;

	/**
	 * The factory the caller uses to build this screen. Any null limit is left out of the bundle.
	 */
	public static CardLimitRecapFragment newInstance( int index,
													  Card card,
													  String currentLimit,
													  CardWithdrawLimit currentRetraitLimit,
													  CardLimitAuthorized.CardLimitAuthorizedDetailed newLimit,
													  CardLimitAuthorized.CardLimitAuthorizedDetailed newRetraitLimit
	) {

		Bundle args = new Bundle();
		CardLimitRecapFragment fragment = new CardLimitRecapFragment();

		args.putSerializable("CARD", card);
		args.putInt("KEY_INDEX", index);
		// Each optional value is stored only when it is non-null. Its key is then absent, and
		// onCreate reads it back as null.
		if( currentLimit != null ) {
			args.putString("KEY_CURRENT_LIMIT", currentLimit);
		}
		if( currentRetraitLimit != null ) {
			args.putSerializable("KEY_CURRENT_RETRAIT_LIMIT", currentRetraitLimit);
		}
		if( newLimit != null ) {
			args.putSerializable("KEY_NEW_LIMIT", newLimit);
		}
		if( newRetraitLimit != null ) {
			args.putSerializable("KEY_NEW_RETRAIT_LIMIT", newRetraitLimit);
		}

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		if (arguments != null) {
			// Read with the generic get and a cast. This works because the same key was stored
			// with putSerializable.
			card = (Card)arguments.get("CARD");
			index = arguments.getInt("KEY_INDEX");
			currentLimit = arguments.getString("KEY_CURRENT_LIMIT");
			currentLimitRetrait = (CardWithdrawLimit) arguments.getSerializable("KEY_CURRENT_RETRAIT_LIMIT");
			newLimit = (CardLimitAuthorized.CardLimitAuthorizedDetailed)arguments.getSerializable("KEY_NEW_LIMIT");
			newLimitRetrait = (CardLimitAuthorized.CardLimitAuthorizedDetailed)arguments.getSerializable("KEY_NEW_RETRAIT_LIMIT");
		}

	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView. Without it, the receiver would still fire
		// after the view's widgets are gone.
		super.onDestroyView();

		//Stop Receiving broadcasts
		App.getBroadcastManager().unregisterReceiver(requestReceiver);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.view_card_limit_confirmation, container, false);

		//Register broadcasts
		IntentFilter intentFilter = new IntentFilter();
		// Both actions are delivered to requestReceiver. Only an intent carrying the elevation
		// extra resubmits the change; any other intent just stops the loader.
		intentFilter.addAction(App.BROADCAST_RESULT);
		intentFilter.addAction(App.BROADCAST_ERROR);
		// Registered with each view and unregistered in onDestroyView, so a view recreated from
		// the back stack receives the broadcasts again.
		App.getBroadcastManager().registerReceiver(requestReceiver, intentFilter);

		TextView treatmentDateTextView = (TextView)v.findViewById(R.id.treatmentDateTextView);
		cardTextView = (TextView)v.findViewById(R.id.account);
		accountNumberTextView = (TextView)v.findViewById(R.id.accountNumber);
		currentLimitTextView = (TextView)v.findViewById(R.id.currentLimitTextView);
		newLimitTextView = (TextView)v.findViewById(R.id.newAmountTextView);
		currentRetraitTextView = (TextView) v.findViewById(R.id.currentRetraitTextView);
		newRetraitTextView = (TextView)v.findViewById(R.id.newRetraitTextView);
		TextView footTextView = (TextView)v.findViewById(R.id.footText);

		currentAmountContainer = (LinearLayout)v.findViewById(R.id.currentAmountContainer);
		newLimitContainer = (LinearLayout)v.findViewById(R.id.newLimitContainer);
		newLimitRetraitContainer = (LinearLayout)v.findViewById(R.id.newLimitRetraitContainer);
		currentlimitRetraitContainer = (LinearLayout)v.findViewById(R.id.currentlimitRetraitContainer);

		cancelButton = (AppCompatButton) v.findViewById(R.id.cancelButton);
		validButton = (AppCompatButton) v.findViewById(R.id.validButton);
		infoButton = (AppCompatButton) v.findViewById(R.id.infoButton);

		loadingView = (LoadingView) v.findViewById(R.id.loading);
		// Cancel leaves the screen without sending anything.
		cancelButton.setOnClickListener(view -> { getActivity().onBackPressed(); });

		validButton.setOnClickListener(view -> {

			// Each amount stays null unless its new limit exists. For withdrawals, only
			// montantInterneGroupe is sent, not montantInternational.
			Double currentAmount = null;
			Double currentAmountRetrait = null;
			if( newLimit != null ) {
				currentAmount = newLimit.montantInterneGroupe;
			}
			if( newLimitRetrait != null ) {
				currentAmountRetrait = newLimitRetrait.montantInterneGroupe;
			}
			confirmChangeCardLimit( currentAmount, currentAmountRetrait );
		});

		// An information dialog with no button listener, so it only shows the delay text from
		// R.string.cards_limit_infos.
		infoButton.setOnClickListener(view -> {
			AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information délai de prise en charge",
					getString(R.string.cards_limit_infos),
					null
			);
		});


		// Called after all views are bound, so the setText calls reach real widgets.
		displayOperationInformation();
		return v;
	}

	/**
	 * Fills four sections: current payment, current withdrawal, new payment and new withdrawal.
	 * Each section is made visible only when the data it needs is present, otherwise it is hidden.
	 */
	private void displayOperationInformation() {
		//Compte
		if( card != null ) {
			cardTextView.setText(card.titulaire.trim());
			accountNumberTextView.setText(card.numeroFormat.trim());
		}

		//Current Limit
		if( currentLimit != null && newLimit != null && newLimit.montantInterneGroupe != null ) {
			String currentAmount = SommeNumberFormat.formatMoneyEntier(Double.valueOf(currentLimit)) + " \u20ac";
			if( currentAmount != null ) {
				if( currentLimitTextView != null ) {
					currentLimitTextView.setText(currentAmount);
				}
				if( currentAmountContainer != null ) {
					currentAmountContainer.setVisibility( View.VISIBLE);
				}
			} else {
				if( currentAmountContainer != null ) {
					currentAmountContainer.setVisibility( View.GONE);
				}
			}
		} else {
			if( currentAmountContainer != null ) {
				currentAmountContainer.setVisibility( View.GONE);
			}
		}

		//Current Retrait
		if( currentLimitRetrait != null && newLimitRetrait != null && newLimitRetrait.montantInterneGroupe != null ) {
			// Shows the global ceiling first, then the FR part from the internal-group ceiling and
			// the INT part from the international ceiling, each followed by €.
			String currentRetraitAmount = SommeNumberFormat.formatMoneyEntier(currentLimitRetrait.plafondRetraitGlobal.montantPlafond) + "\u20ac"
					+ " (FR " + SommeNumberFormat.formatMoneyEntier(currentLimitRetrait.plafondRetraitInterneGroupe.montantPlafond) + "\u20ac"
					+ " / INT " + SommeNumberFormat.formatMoneyEntier(currentLimitRetrait.plafondRetraitInternational.montantPlafond) + "\u20ac" + ") ";
			if( currentRetraitTextView != null ) {
				currentRetraitTextView.setText(currentRetraitAmount);
			}
			if( currentlimitRetraitContainer != null ) {
				currentlimitRetraitContainer.setVisibility( View.VISIBLE);
			}
		} else {
			if( currentlimitRetraitContainer != null ) {
				currentlimitRetraitContainer.setVisibility( View.GONE);
			}
		}

		//New Limit
		if( newLimit != null && newLimit.montantInterneGroupe != null ) {
			String newAmount = SommeNumberFormat.formatMoneyEntier(newLimit.montantInterneGroupe) + " \u20ac";
			if( newLimitTextView != null ) {
				newLimitTextView.setText(newAmount);
			}
			if( newLimitContainer != null ) {
				newLimitContainer.setVisibility( View.VISIBLE);
			}
		} else {
			if( newLimitContainer != null ) {
				newLimitContainer.setVisibility( View.GONE);
			}
		}

		//New Retrait Limit
		if( newLimitRetrait != null && newLimitRetrait.montantInterneGroupe != null ) {
			// Uses the same bracketed FR / INT layout as the current withdrawal line. The INT part
			// comes from montantInternational.
			String newRetraitAmount = SommeNumberFormat.formatMoneyEntier(newLimitRetrait.montantInterneGroupe)+ "\u20ac"
					+ " (FR " + SommeNumberFormat.formatMoneyEntier(newLimitRetrait.montantInterneGroupe) + "\u20ac"
					+ " / INT " + SommeNumberFormat.formatMoneyEntier(newLimitRetrait.montantInternational) + "\u20ac" + ") ";
			if( newRetraitTextView != null ) {
				newRetraitTextView.setText(newRetraitAmount);
			}
			if( newLimitRetraitContainer != null ) {
				newLimitRetraitContainer.setVisibility( View.VISIBLE);
			}
		} else {
			if( newLimitRetraitContainer != null ) {
				newLimitRetraitContainer.setVisibility( View.GONE);
			}
		}
	}

	/**
	 * Starts the loader and asks CardManager to change the limits for the card at index. Both
	 * callbacks stop the loader before anything else.
	 */
	private void confirmChangeCardLimit( final Double  currentAmount, final Double  currentAmountRetrait ) {
		//Start Loader
		loaderStart();

		CardManager cardManager = new CardManager();
		cardManager.changeCardLimit( index, currentAmount, currentAmountRetrait, new Callback<Boolean>() {
			@Override
			public void success(Boolean aBoolean) {

				//Stop Loader
				loaderStop();

				if ( getActivity() != null) {

					// Offers two exits. The first listener selects the PENDING_DEMAND menu item
					// and the second selects CARD, both through the static MainActivity.thisRef,
					// which is null-checked.
					AlertDialogBuilder.createCancelableAlertDialog(
							getActivity(),
							"Modification",
							"Vos modifications ont bien été prises en compte.\n\nRetrouvez-la dans \"Suivi de mes demandes\".",
							"Suivi de mes demandes",
							"Retour",
							(alertDialog, which) -> {
								if (MainActivity.thisRef != null) {
									MainActivity.thisRef.setSelectedItem(MenuItemKey.PENDING_DEMAND);
								}
							},

							(alertDialog, which) -> {
								if (MainActivity.thisRef != null) {
									MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
								}
							}
					);
				}
			}

			@Override
			public void failure(BREDError error) {

				//Stop Loader
				loaderStop();

				// When the fragment is detached, the error is dropped. Otherwise it goes to the
				// activity's error manager with the flag false.
				if (getActivity() != null) {
					((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false );
				}
			}
		});
	}

	/**
	 * Does nothing when the view is not bound. Otherwise it shows the loader and starts its
	 * spinner.
	 */
	private void loaderStart() {
		if ( loadingView != null ) {
			loadingView.setVisibility( View.VISIBLE);
			loadingView.startSpinner();
		}
	}

	/**
	 * The counterpart of loaderStart: it hides the loader and stops the spinner, also guarded
	 * against an unbound view.
	 */
	private void loaderStop() {
		if ( loadingView != null ) {
			loadingView.setVisibility( View.GONE);
			loadingView.stopSpinner();
		}
	}


	/**
	 * Stops the loader for any received broadcast. When the elevation extra is present, it
	 * resubmits the same amounts the validate button sends, so the change goes through once the
	 * extra step is complete.
	 */
	protected BroadcastReceiver requestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			loaderStop();

			//Check if SMSSBID Required
			if (intent.hasExtra(ElevateSMSSBIDActivity.BROADCAST_ELEVATESMSSBID)) {
				Double currentAmount = null;
				Double currentAmountRetrait = null;
				if( newLimit != null ) {
					currentAmount = newLimit.montantInterneGroupe;
				}
				if( newLimitRetrait != null ) {
					currentAmountRetrait = newLimitRetrait.montantInterneGroupe;
				}
				confirmChangeCardLimit( currentAmount, currentAmountRetrait );
			}
		}
	};


}
