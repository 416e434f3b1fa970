/*
 * Lets the user choose a meeting agency from a list and then shows that agency's name and address
 * in place of the picker. selectedIndex is the shared state: setValues, setSelectedIndex and a
 * popup item click change it, and refreshDisplay reads it to show either the selection container,
 * whose field opens a modal popup list, or the detail container. The horary button switches back
 * to the picker and reopens the list. A ComboListener is told the index of each item picked in the
 * popup.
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

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.textfield.TextInputLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent.AdvisorMeetingAgency;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.utils.ComboListener;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;

public class BREDComboMaterialMeetingStep3 extends BREDCompoundView {
    private AppCompatAutoCompleteTextView comboundComboButton;
    private AppCompatTextView agencyTitle;
    private AppCompatTextView agencyAddress;
    private FrameLayout agencySelectionContainer, agenceDetailContainer;
    private AppCompatButton agencyHoraryButton;
    /**
     * -1 means no agency chosen; valid values run from 0 to values.size() - 1.
     */
    private int selectedIndex = -1;
    private ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> values;
    private ComboListener listener;
    private BUICombo component;
    private ListPopupWindow listPopup;
    private Context mContext;

    private String comboTitle;

    private TextInputLayout inputLayoutCompoundCombo;

    public BREDComboMaterialMeetingStep3(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LinearLayout.inflate(getContext(), R.layout.view_compound_combo_material_meeting, this);
        // Both horary views are hidden at once, so this component never shows opening hours.
        findViewById(R.id.horary).setVisibility(View.GONE);
        findViewById(R.id.agencyHorary).setVisibility(View.GONE);

        inputLayoutCompoundCombo = findViewById(R.id.inputLayoutCompoundCombo);
        comboundComboButton = findViewById(R.id.comboundComboButton);
        agencySelectionContainer = findViewById(R.id.agencySelectionContainer);
        agenceDetailContainer = findViewById(R.id.agenceDetailContainer);
        agencyTitle = findViewById(R.id.agencyTitle);
        agencyAddress = findViewById(R.id.agencyAddress);

        agencyHoraryButton = findViewById(R.id.agencyHoraryButton);
        // Returns to the picker and reopens the list; when values is null or empty,
        // displayComboList opens nothing, so only the empty field remains.
        agencyHoraryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                agenceDetailContainer.setVisibility(View.GONE);
                agencySelectionContainer.setVisibility(View.VISIBLE);
                displayComboList();
            }
        });

        listPopup = new ListPopupWindow(getContext(), null, R.attr.listPopupWindowStyle);
        listPopup.setAnchorView(comboundComboButton);
        listPopup.setModal(true);

        // The position i indexes the adapter's copy of values, which setValues fills from the same
        // list, so it matches selectedIndex.
        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                agenceDetailContainer.setVisibility(View.VISIBLE);
                agencySelectionContainer.setVisibility(View.GONE);

                // The index is stored before the listener runs so a listener calling
                // getSelectedIndex or getCompoundValue already sees the new choice.
                selectedIndex = i;
                if (listener != null) {
                    listener.onChangeItemSelection(i);
                }

                listPopup.dismiss();

                // Reads the agency back through getCompoundValue using the index stored above.
                setAgency(getCompoundValue());
            }
        });

        // The field acts as a toggle: a tap closes an open popup and otherwise opens it.
        comboundComboButton.setOnClickListener(v -> {
            if (listPopup.isShowing()) {
                listPopup.dismiss();
            } else {
                displayComboList();
            }
        });

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.BREDCompoundCombo,
                    0, 0
            );

            try {
                // Index 0 is the first attribute of the BREDCompoundCombo styleable; the hint
                // comes only from the inflating XML.
                comboTitle = a.getString(0);
            } finally {
                a.recycle();
            }
        }

        // component has no value yet during construction, so only the presence of XML attributes
        // triggers this first refresh.
        if (attrs != null || component != null) {
            refreshDisplay();
        }
    }

    public void setAgency(AdvisorMeetingAgent.AdvisorMeetingAgency agency) {
        if (agency != null) {
            agencyTitle.setText(agency.libellePeo);

            if (agency.adressePeo != null) {
                agencyAddress.setText(agency.adressePeo.ligne1AdressePeo +
                        "\n" + agency.adressePeo.ligne4AdressePeo +
                        "\n" + agency.adressePeo.ligne6AdressePeo);
            }
        }
    }

    public void setValues(ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> values) {
        this.values = values;
        // A list of exactly one agency is selected at once, so refreshDisplay shows its details
        // without any tap; any other size, null included, clears the choice.
        if(values != null && values.size() == 1){
            selectedIndex = 0;
        }else{
            selectedIndex = -1;
        }
        if (listPopup != null) {
            // A new adapter is built for each call; setItems copies the entries and skips a null
            // list, leaving the popup empty.
            AgencyMeetingAdapter adapter = new AgencyMeetingAdapter(mContext);
            adapter.setItems(values);
            listPopup.setAdapter(adapter);
        }

        refreshDisplay();
        invalidate();
        requestLayout();
    }

    /**
     * A non-empty XML title overrides this hint again on the next refreshDisplay.
     */
    public void setComboTitle(String title) {
        if (inputLayoutCompoundCombo != null) {
            inputLayoutCompoundCombo.setHint(title);
        }
    }

    public void refreshDisplay() {
        if (comboTitle != null && !comboTitle.isEmpty()) {
            inputLayoutCompoundCombo.setHint(comboTitle);
        }

        // Example: with 3 values, index 2 shows the third agency; index -1 or 3 falls to the
        // picker branch and empties the field.
        if(this.values != null && selectedIndex >= 0 && selectedIndex < this.values.size()) {

            agenceDetailContainer.setVisibility(View.VISIBLE);
            agencySelectionContainer.setVisibility(View.GONE);

            setAgency(this.values.get(selectedIndex));
        }else {
            agenceDetailContainer.setVisibility(View.GONE);
            agencySelectionContainer.setVisibility(View.VISIBLE);
            comboundComboButton.setText(null);
        }
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * No range check: an out-of-range index just leads refreshDisplay and getCompoundValue to
     * treat it as no selection. Before init has created the popup and field, only the index is
     * stored.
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
    public void setComponent(BREDUIComponent component) {
    }

    public void displayComboList() {
        if (listPopup != null && values != null && !values.isEmpty()) {
            listPopup.show();
        }
    }

    @Override
    public AdvisorMeetingAgency getCompoundValue() {
        // When no valid agency is selected, this getter also clears the field text as a side
        // effect before returning null.
        if (values != null && !values.isEmpty() && selectedIndex < values.size() && selectedIndex > -1) {
            return values.get(selectedIndex);
        } else {
            if (comboundComboButton != null) {
                comboundComboButton.setText(null);
            }

            return null;
        }
    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * Each row shows the agency name and the same three joined address lines as setAgency.
     */
    private class AgencyMeetingAdapter extends BaseAdapter {
        private ArrayList<AdvisorMeetingAgency> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public AgencyMeetingAdapter(Context context) {
            if (context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        public void setItems(ArrayList<AdvisorMeetingAgency> data) {
            if (data != null) {
                mData.clear();
                mData.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public AdvisorMeetingAgency getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are the positions themselves.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AdvisorMeetingAgency agency = getItem(position);

            // convertView is not reused; every call inflates a fresh row.
            View itemView = inflater.inflate(R.layout.item_meeting_motivation_meeting, parent, false);

            AppCompatTextView agencyTitle = ViewHolder.get(itemView, R.id.agencyTitle);
            AppCompatTextView agencyAddress = ViewHolder.get(itemView, R.id.agencyAddress);

            if (agency != null) {
                agencyTitle.setText(agency.libellePeo);
                if (agency.adressePeo != null) {
                    agencyAddress.setText(agency.adressePeo.ligne1AdressePeo +
                            "\n" + agency.adressePeo.ligne4AdressePeo +
                            "\n" + agency.adressePeo.ligne6AdressePeo);
                }
            }
            return itemView;
        }
    }
}
