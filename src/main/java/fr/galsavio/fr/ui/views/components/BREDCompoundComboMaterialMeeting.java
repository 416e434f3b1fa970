/*
 * Shows a choice of meeting agencies as a hinted text field that opens a list popup, and a detail
 * card for the chosen agency with its name, address and opening hours. The agency list and
 * selectedIndex are shared by every method: setValues installs the list and a fresh popup adapter,
 * the popup click stores the picked position, and refreshDisplay switches between the selection
 * container and the detail card depending on whether selectedIndex is a valid position. The hours
 * button goes back to selection mode and reopens the popup, so the user can change the agency from
 * the card.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.textfield.TextInputLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.utils.ComboListener;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;

public class BREDCompoundComboMaterialMeeting extends BREDCompoundView
{
	private TextInputLayout inputLayoutCompoundCombo;
	private AppCompatAutoCompleteTextView comboundComboButton;
	private AppCompatButton agencyHoraryButton;
	private AppCompatTextView agencyTitle;
	private AppCompatTextView agencyAddress;
	private AppCompatTextView agencyHorary;
	private FrameLayout agencySelectionContainer;
	private FrameLayout agenceDetailContainer;
	private ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> values;
	private ComboListener listener;
	private String comboTitle;
	/**
	 * -1 means no agency is chosen; refreshDisplay and getCompoundValue treat any index outside
	 * 0..size-1 the same way.
	 */
	private int selectedIndex = -1;
	private BUICombo component;
	private Context mContext;
	private ListPopupWindow listPopup;

	public BREDCompoundComboMaterialMeeting(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;

		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LinearLayout.inflate(getContext(), R.layout.view_compound_combo_material_meeting, this);

		inputLayoutCompoundCombo = (TextInputLayout) findViewById(R.id.inputLayoutCompoundCombo);
		comboundComboButton = (AppCompatAutoCompleteTextView) findViewById(R.id.comboundComboButton);
		agencySelectionContainer = (FrameLayout) findViewById(R.id.agencySelectionContainer);
		agenceDetailContainer = (FrameLayout) findViewById(R.id.agenceDetailContainer);
		agencyTitle = (AppCompatTextView) findViewById(R.id.agencyTitle);
		agencyAddress = (AppCompatTextView) findViewById(R.id.agencyAddress);
		agencyHorary = (AppCompatTextView) findViewById(R.id.agencyHorary);
		agencyHoraryButton = (AppCompatButton) findViewById(R.id.agencyHoraryButton);
		agencyHoraryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				agenceDetailContainer.setVisibility(View.GONE);
				agencySelectionContainer.setVisibility(View.VISIBLE);
				displayComboList();
			}
		});

		// The popup is anchored under the text field and is modal, so it receives the input while
		// it is shown.
		listPopup = new ListPopupWindow(getContext(), null, R.attr.listPopupWindowStyle);
		listPopup.setAnchorView(comboundComboButton);
		listPopup.setModal(true);
		// selectedIndex must be stored before setAgency(getCompoundValue()) runs, because
		// getCompoundValue reads it; popup positions match indexes in values because the adapter
		// copies that list in order.
		listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				agenceDetailContainer.setVisibility(View.VISIBLE);
				agencySelectionContainer.setVisibility(View.GONE);
				selectedIndex = position;
				if (listener != null)
					listener.onChangeItemSelection(position);
				listPopup.dismiss();
				setAgency(getCompoundValue());
			}
		});

		// Tapping the field toggles the popup: a second tap closes it instead of showing it again.
		comboundComboButton.setOnClickListener(v -> {
			if (listPopup.isShowing()) {
				listPopup.dismiss();
			} else {
				displayComboList();
			}
		});

		if (null != attrs) {
			// Only the first attribute of the BREDCompoundCombo styleable is read, as the hint
			// text; the TypedArray is recycled in finally even if reading fails.
			TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundCombo, 0, 0);
			try {
				comboTitle = a.getString(0);
			} finally {
				a.recycle();
			}
		}

		// component has not been assigned at this point, so only a view built with XML attributes
		// refreshes here.
		if (null != attrs || component != null) {
			refreshDisplay();
		}
	}

	/**
	 * A null agency leaves the card unchanged, and a null address keeps the previous address text.
	 * Each opening day becomes one line: a day with ranges A–B and C–D gives "label : De A à B et
	 * de C à D", and a day with no ranges gives just "label : ".
	 */
	public void setAgency(AdvisorMeetingAgent.AdvisorMeetingAgency agency) {
		if (agency != null) {
			agencyTitle.setText(agency.libellePeo);
			if (agency.adressePeo != null)
				agencyAddress.setText(agency.adressePeo.ligne1AdressePeo + "\n" + agency.adressePeo.ligne4AdressePeo + "\n" + agency.adressePeo.ligne6AdressePeo);

			ArrayList<AdvisorMeetingAgent.AdvisorMeetingOpeningDays> openingDays = agency.openingDays;
			if (openingDays != null) {
				String txt = "";
				for (AdvisorMeetingAgent.AdvisorMeetingOpeningDays day : openingDays) {
					txt += day.dayLabel + " : ";
					int j = 0;
					for (AdvisorMeetingAgent.AdvisorMeetingOpeningTimes time : day.openingTimes) {
						if (j == 0)
							txt += "De " + time.startRangeTime + " à " + time.endRangeTime;
						else
							txt += " et de " + time.startRangeTime + " à " + time.endRangeTime;
						j++;
					}
					txt += "\n";
				}
				agencyHorary.setText(txt);
			} else
				agencyHorary.setText("");
		}
	}

	/**
	 * A single agency is selected automatically (index 0); any other list, including null or
	 * empty, clears the selection so an old index cannot point into the new list. A new adapter is
	 * built on every call.
	 */
	public void setValues(ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> values) {
		this.values = values;
		if (values != null && values.size() == 1)
			selectedIndex = 0;
		else
			selectedIndex = -1;
		if (listPopup != null) {
			AgencyMeetingAdapter meetingAdapter = new AgencyMeetingAdapter(mContext);
			meetingAdapter.setItems(values);
			listPopup.setAdapter(meetingAdapter);
		}

		refreshDisplay();

		invalidate();
		requestLayout();
	}

	/**
	 * The hint is set directly and not kept in comboTitle, so a later refreshDisplay with a
	 * non-empty comboTitle replaces it.
	 */
	public void setComboTitle(String title) {
		if (inputLayoutCompoundCombo != null)
			inputLayoutCompoundCombo.setHint(title);
	}

	public void refreshDisplay() {
		if (comboTitle != null && !comboTitle.isEmpty()) {
			inputLayoutCompoundCombo.setHint(comboTitle);
		}

		// An out-of-range index puts the view back in selection mode and clears the field text.
		if (values == null || selectedIndex < 0 || selectedIndex >= values.size()) {
			agenceDetailContainer.setVisibility(View.GONE);
			agencySelectionContainer.setVisibility(View.VISIBLE);
			comboundComboButton.setText(null);
		} else {
			agenceDetailContainer.setVisibility(View.VISIBLE);
			agencySelectionContainer.setVisibility(View.GONE);
			// With one agency the card is filled straight away. With several the card is filled
			// from the selected index.
			if (values != null && values.size() == 1) {
				setAgency(values.get(0));
			}
			else {
				setAgency(values.get(selectedIndex));
			}
		}
	}

	public void setListener(ComboListener listener) {
		this.listener = listener;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * No bounds check is done and the listener is not notified; an invalid index simply shows
	 * selection mode on refresh.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if (listPopup != null && comboundComboButton != null) {
			refreshDisplay();
		}

		invalidate();
		requestLayout();
	}

	public ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> getValues() {
		return values;
	}

	@Override
	public BREDUIComponent getComponent() {
		return component;
	}

	@Override
	public void setComponent(BREDUIComponent componentToSet) {
	}

	public void displayComboList() {
		// The popup opens only when there is at least one agency to list.
		if (listPopup != null && values != null && !values.isEmpty()) {
            listPopup.show();
        }
	}

	@Override
	public AdvisorMeetingAgent.AdvisorMeetingAgency getCompoundValue() {
		// Besides returning null when nothing valid is selected, this clears the field text as a
		// side effect.
		if (values != null && !values.isEmpty() && selectedIndex < values.size() && selectedIndex > -1) {
			return values.get(selectedIndex);
		}
		else if (comboundComboButton != null) {
			comboundComboButton.setText(null);
		}

		return null;
	}

	@Override
	public String getKey() {
		return null;
	}

	private class AgencyMeetingAdapter extends BaseAdapter {

		/**
		 * The adapter keeps its own copy of the agencies, so later changes to the caller's list
		 * are not seen until setItems is called again.
		 */
		private ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> mData = new ArrayList<>();
		private LayoutInflater inflater;

		public AgencyMeetingAdapter(Context context) {
			// Without a context the inflater stays null.
			if (context == null)
				return;
			inflater = LayoutInflater.from(context);
		}

		public void setItems(ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> list){
			// A null list keeps the current items, which are empty on a freshly built adapter.
			if (list == null)
				return;
			mData.clear();
			mData.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public AdvisorMeetingAgent.AdvisorMeetingAgency getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView(int pos, View conv, final ViewGroup parent) {
			final AdvisorMeetingAgent.AdvisorMeetingAgency item = getItem(pos);

			// A new row is inflated for every position and the recycled view is not reused, so no
			// stale address carries over when an agency has none.
			conv = inflater.inflate(R.layout.item_meeting_motivation_meeting, parent, false);
			final TextView title = ViewHolder.get(conv, R.id.agencyTitle);
			final TextView agencyAddress = ViewHolder.get(conv, R.id.agencyAddress);

			if (item != null) {
				title.setText(item.libellePeo);
				if (item.adressePeo != null)
					agencyAddress.setText(item.adressePeo.ligne1AdressePeo + "\n" + item.adressePeo.ligne4AdressePeo + "\n" + item.adressePeo.ligne6AdressePeo);
			}
			return conv;
		}
	}
}
