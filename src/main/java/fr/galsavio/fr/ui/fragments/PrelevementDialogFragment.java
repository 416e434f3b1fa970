/*
 * Collects the begin and end dates of an opposition for a money order or a creditor, then hands
 * over to PrelevementDialogAdvertFragment for confirmation. onCreateView only looks up the views,
 * while onStart fills in the defaults and wires the buttons, so every restart resets the dates.
 * makeOpposition formats the dates, opens the confirmation dialog with the same target and
 * listener, and closes this one. onPause also dismisses the dialog, so it never outlives a pause.
 */
package fr.galsavio.fr.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.PrelevCreancier;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.BREDCompoundNewDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PrelevementDialogFragment extends DialogFragment {

	/**
	 * Not called here; it is passed on to the confirmation dialog, which drives the list through
	 * it.
	 */
	private PrelevementInterface mListener;
	private BREDCompoundNewDate beginDate;
	private BREDCompoundNewDate endDate;
	private PrelevCreancier creancier;
	private PrelevCreancier.PrelevementMoneyOrder mandat;
	private AppCompatButton nextButton;
	private AppCompatButton backButton;
	private AppCompatTextView titleContainer;
	public String mTitle;

	public void setListener(PrelevementInterface listener) {
		mListener = listener;
	}

	public PrelevementDialogFragment() {

	}

	/**
	 * Retourne une nouvelle instance de la boîte de dialogue d'opposition à un créancier.
	 *
	 * @param creancier
	 * @return A new instance of fragment PrelevementDialogFragment
	 */
	public static PrelevementDialogFragment newInstance(PrelevCreancier creancier) {
		Bundle args = new Bundle();
		args.putSerializable("CREANCIER", creancier);
		args.putSerializable("TITLE", "Opposer un créancier");
		PrelevementDialogFragment fragment = new PrelevementDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static PrelevementDialogFragment newInstance(PrelevCreancier.PrelevementMoneyOrder mdt) {
		Bundle args = new Bundle();
		args.putSerializable("MONEYORDER", mdt);
		args.putSerializable("TITLE", "Opposer un mandat");
		PrelevementDialogFragment fragment = new PrelevementDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("DialogFragmentCallbacksDetector")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mTitle = args.getString("TITLE");
			mandat = (PrelevCreancier.PrelevementMoneyOrder) args.getSerializable("MONEYORDER");
			creancier = (PrelevCreancier) args.getSerializable("CREANCIER");
		}
	}

	/**
	 * Leaving the screen closes the dialog, so its chosen dates are never restored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getDialog().dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		beginDate.setFragmentManager(getActivity().getSupportFragmentManager());
		// Begin defaults to tomorrow from the current time and end to no date; both are reset on
		// every onStart.
		Calendar beginCal = Calendar.getInstance();
		beginCal.add(Calendar.DAY_OF_MONTH, 1);
		beginDate.setSelectedDate(beginCal);
		endDate.setFragmentManager(getActivity().getSupportFragmentManager());
		endDate.setSelectedDate(null);
		if (mTitle != null) {
			titleContainer.setText(mTitle);
		}
		getDialog().setCanceledOnTouchOutside(true);
		backButton.setOnClickListener(view -> dismiss());
		// Next does not call PrelevementManager itself; it only moves on to the confirmation step.
		nextButton.setOnClickListener(view -> makeOpposition());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view for the fragment based on layout XML
		View view = View.inflate(getContext(), R.layout.fragment_dialog_prelevement, null);
		beginDate = view.findViewById(R.id.beginDate);
		endDate = view.findViewById(R.id.endDate);
		nextButton = view.findViewById(R.id.nextButton);
		backButton = view.findViewById(R.id.backButton);
		titleContainer = view.findViewById(R.id.titleContainer);
		return view;
	}

	private void makeOpposition() {
		// Dates go out as yyyy-MM-dd strings; beginDate is read without a null check and relies on
		// onStart having set it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
		String debut = sdf.format(beginDate.getCompoundValue().getTime());
		String end = null;
		// With no end date chosen, end stays null and is passed on as null.
		if (endDate.getCompoundValue() != null) {
			end = sdf.format(endDate.getCompoundValue().getTime());
			// End date is ignored when more than three months after the begin date
			Calendar threeMonthsMore = Calendar.getInstance();
			threeMonthsMore.setTime(beginDate.getCompoundValue().getTime());
			threeMonthsMore.add(Calendar.MONTH,3);
			// The after check is strict, so an end exactly three months past the begin is kept:
			// with begin on day D, an end on day D three months later is sent, and one day more
			// sends null.
			if(endDate.getCompoundValue().getTime().after(threeMonthsMore.getTime())){
				end = null;
			}
		}

		// A money order takes priority, and the confirmation dialog is shown before this one
		// closes; with neither target set, nothing happens.
		if (mandat != null) {
			PrelevementDialogAdvertFragment dialogFragment =
				PrelevementDialogAdvertFragment.newInstance(mandat, debut, end);
			dialogFragment.setListener(mListener);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "");
			getDialog().dismiss();
		} else if (creancier != null) {
			PrelevementDialogAdvertFragment dialogFragment =
				PrelevementDialogAdvertFragment.newInstance(creancier, debut, end);
			dialogFragment.setListener(mListener);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "");
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Same untitled, full-screen, rounded window as the confirmation dialog.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
		return dialog;
	}

	@Override
	public void onStop() {
		if (getActivity() != null) {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		super.onStop();
	}
}
