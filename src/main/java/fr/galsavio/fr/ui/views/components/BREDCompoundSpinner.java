/*
 * Shows the chosen title from a list and lets the user pick another from a
 * PickerBottomSheetFragment opened by the button. Titles and their parallel values are supplied
 * through setValues, or titles alone through a BUICombo given to setComponent. selectedIndex
 * indexes both lists, with -1 meaning nothing is selected. After a pick the index is stored, the
 * matching value is cached, the optional BREDSpinnerListener is told and the text is redrawn.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.ui.fragments.PickerBottomSheetFragment;
import fr.galsavio.fr.utils.App;

import java.util.ArrayList;

public class BREDCompoundSpinner extends BREDCompoundView {

    private AppCompatTextView spinnerTextView;
    public  AppCompatButton comboButton;

    /**
     * Parallel lists: values.get(i) is the value behind titles.get(i), so values must cover every
     * index that can be chosen from titles.
     */
    private ArrayList<String> titles;
    private ArrayList<Object> values;
    /**
     * -1 means no selection, which refreshDisplay shows as empty text.
     */
    private int selectedIndex = -1;
    private Object valueSelected;
    public BREDSpinnerListener mListener;
    private String spinnerTitle;


    private BUICombo component;

    public BREDCompoundSpinner(Context context) {
        super(context);
        init(null);
    }

    public BREDCompoundSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public void setSpinnerListener(BREDSpinnerListener listener) {
        mListener = listener;
    }

    private void init(AttributeSet attrs) {

        LinearLayout.inflate(getContext(), R.layout.view_compound_spinner, this);
        spinnerTextView = (AppCompatTextView) findViewById(R.id.spinnerTextView);
        comboButton = findViewById(R.id.comboButton);

        comboButton.setOnClickListener(view -> {
            showPicker();
        });

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.BREDCompoundSpinner, 0, 0);

            try {
                spinnerTitle = a.getString(0);
                Log.e("DEBUG","spinnerTitle : " + spinnerTitle);
            } finally {
                a.recycle();
            }
        }


        if (attrs != null || component != null) {
            refreshDisplay();
        }
    }

    public void refreshDisplay() {
        // A missing list or an out-of-range index shows an empty string instead of throwing.
        if (titles != null && selectedIndex >= 0 && selectedIndex < titles.size())
            spinnerTextView.setText(titles.get(selectedIndex));
        else
            spinnerTextView.setText("");
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        invalidate();
        requestLayout();
        // Redraws only once both child views are bound.
        if (spinnerTextView != null && comboButton != null)
            refreshDisplay();
    }

    public int getSelectedIndex() { return selectedIndex; }

    public Object getValueSelected() {
        // Recomputed on every call instead of returning the cached field, so it reflects index
        // changes made through setSelectedIndex or setComponent.
        this.valueSelected = getCompoundValue();
        return this.valueSelected;
    }

    public ArrayList<String> getTitles () { return this.titles; }

    public ArrayList<Object> getValues() { return this.values; }
    /**
     * Replacing the lists resets the selection to the first entry, or to -1 for a null or empty
     * title list.
     */
    public void setValues(ArrayList<String> titles, ArrayList values) {
        this.titles = titles;
        this.values = values;
        if (titles != null && titles.size() > 0) {
            this.selectedIndex = 0;
            this.valueSelected = getCompoundValue();
        } else
            this.selectedIndex = -1;
        refreshDisplay();
        invalidate();
        requestLayout();
    }

    /**
     * Titles-only variant: values keeps whatever list it had, so getCompoundValue reads from that
     * earlier list.
     */
    public void setValues(ArrayList<String> titles) {
        this.titles = titles;
        if (titles != null && titles.size() > 0) {
            this.selectedIndex = 0;
        } else
            this.selectedIndex = -1;
        refreshDisplay();
        invalidate();
        requestLayout();
    }

    public void setTitle(String title) {
        this.spinnerTitle = title;
    }

    @Override
    public void setComponent(BREDUIComponent component) {
        if (!(component instanceof BUICombo)) {
            return;
        }
        this.component = (BUICombo) component;

        // Only titles come from the component and values is left unchanged. A single-entry list is
        // always preselected, whatever index the component carries.
        this.titles = this.component.sourceValues;
        if (this.component.label != null && ! this.component.label.isEmpty()) this.spinnerTitle = this.component.label;
        this.selectedIndex = this.component.selectedIndex;
        if (this.titles != null && this.titles.size() == 1) this.selectedIndex = 0;
        refreshDisplay();
    }

    @Override
    public BREDUIComponent getComponent() {
        return this.component;
    }

    @Override
    public Object getCompoundValue() {
        Object value = null;
        if (selectedIndex != -1 && values != null) {
            value = values.get(selectedIndex);
        }
        return value;
    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * Receives the index picked in the bottom sheet; setSelectedIndex and setValues do not call
     * it.
     */
    public interface BREDSpinnerListener {
        void onChangeItemSelection(int position);
    }

    private void showPicker() {
        // Without titles there is nothing to pick, so no sheet opens.
        if (titles == null)
            return;
        PickerBottomSheetFragment pickerBottomSheetFragment = new PickerBottomSheetFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(PickerBottomSheetFragment.KEY_DATA, titles);
        // A missing or empty title is left out of the arguments instead of being passed on.
        if (spinnerTitle != null && ! spinnerTitle.isEmpty())
            args.putString(PickerBottomSheetFragment.KEY_TITLE, spinnerTitle);
        pickerBottomSheetFragment.setArguments(args);
        pickerBottomSheetFragment.setPickerDialogListener((indexSelected -> {
            selectedIndex = indexSelected;
            valueSelected = getCompoundValue();
            if (mListener != null) mListener.onChangeItemSelection(selectedIndex);
            refreshDisplay();
        }));
        // The current activity from App is cast to FragmentActivity, so the picker can only be
        // shown while such an activity is current.
        pickerBottomSheetFragment.show(((FragmentActivity)App.getSharedInstance().getCurrentActivity()).getSupportFragmentManager(), "fragment_spinner_picker");
    }
}
