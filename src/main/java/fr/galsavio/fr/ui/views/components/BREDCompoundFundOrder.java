/*
 * Shows one denomination row of a cash order: an image, the unit value, a quantity and the
 * resulting total. setComponent binds a BUIFundOrder and refreshDisplay formats its numbers. In
 * editable mode, tapping the quantity opens NumberPickerFragment. On OK it writes the quantity,
 * total, money fields and weight back into that same component, updates the row's text views and
 * notifies the fundOrderListener. In read-only mode the quantity is a plain label and no picker is
 * wired.
 */
package fr.galsavio.fr.ui.views.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIFundOrder;

public class BREDCompoundFundOrder extends BREDCompoundView {

    public BUIFundOrder component;

    private ImageView imageView;
    private TextView amountMultiplier;
    private TextView multiplier;
    private TextView amountTotal;
    private TextView amountTextView;

    /**
     * Set only by the Activity constructor, and the picker dialog needs its fragment manager to be
     * shown.
     */
    private Activity mActivity;

    private boolean isEditTextHidden = false;

    /**
     * Lets the host recompute order totals after a quantity is confirmed in the picker.
     */
    public interface fundOrderListener {
        void onTotalAmountChange();
    }

    private fundOrderListener listener;

    //constructors

    public BREDCompoundFundOrder(Activity activity) {

        super(activity);

        mActivity = activity;
        init();
    }

    /**
     * This constructor leaves mActivity null, so with isHidden false a tap builds the picker but
     * never shows it.
     */
    public BREDCompoundFundOrder(Context context , boolean isHidden) {

        super(context);
        this.isEditTextHidden = isHidden;
        init();
    }

    public void setfundOrderListener(fundOrderListener l) {
        listener = l;
    }

    private void init() {

        inflate(getContext(), R.layout.view_compound_fund_order, this);

        imageView = findViewById(R.id.image);
        amountMultiplier = findViewById(R.id.amountMultiplier);
        multiplier = findViewById(R.id.multiplier);
        amountTotal = findViewById(R.id.amountTotal);
        amountTextView = findViewById(R.id.amount);

        if (isEditTextHidden) {

            amountTextView.setVisibility(GONE);
            multiplier.setVisibility(VISIBLE);

        } else {

            amountTextView.setVisibility(VISIBLE);
            multiplier.setVisibility(GONE);

            // The component and listener are read when the view is tapped, so setComponent and
            // setfundOrderListener may be called after construction.
            amountTextView.setOnClickListener(view -> {
                            NumberPickerFragment frag = NumberPickerFragment.newInstance(amountTextView, amountTotal, component, listener);
                            if(mActivity!=null) {
                                frag.show(mActivity.getFragmentManager(), "");
                            }

                        }
            );

        }
    }

    //methods
    private void refreshDisplay() {

        // 0 means no image resource, so the background is left as it was.
        if (component.imageMoney != 0) {
            imageView.setBackgroundResource(component.imageMoney);
        }

        amountMultiplier.setText("" + "x" + component.amountMultiplier + " \u20ac");

        // A zero total shows blank; otherwise it is rounded to whole euros, so 60.0 becomes "60
        // €".
        if (component.amountTotal == 0)
            amountTotal.setText("");
        else {
            amountTotal.setText(String.format("%.0f \u20ac", component.amountTotal));
        }

        // A zero quantity clears only the read-only label, and the editable view keeps its
        // previous text.
        if (component.amount == 0)
            multiplier.setText("");
        else {
            multiplier.setText(String.format("%.0f", component.amount));
            amountTextView.setText(String.format("%.0f", component.amount));
        }

        if (isEditTextHidden) {

            amountTextView.setVisibility(GONE);
            multiplier.setVisibility(VISIBLE);

        } else {

            amountTextView.setVisibility(VISIBLE);
            multiplier.setVisibility(GONE);

        }

    }

    //getters && setters
    @Override
    public BUIFundOrder getComponent() {

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component) {

        // The cast is unchecked, so any other component type throws ClassCastException.
        this.component = (BUIFundOrder) component;

        refreshDisplay();
    }

    @Override
    public Object getCompoundValue() {

        // The quantity lives in the component, which the picker updates, so no separate value is
        // returned.
        return null;
    }

    @Override
    public String getKey() {

        return null;
    }


    //Classes & fragments

    public static class NumberPickerFragment extends DialogFragment
            implements DialogInterface.OnClickListener,
            NumberPicker.OnValueChangeListener {

        /**
         * Holds the last wheel value. It stays 0 if the user confirms without scrolling, and OK
         * then sets a zero quantity.
         */
        private int currentValue = 0;
        /**
         * Each dialog holds the target views and component of the row that opened it.
         */
        public TextView amountTV;
        public TextView amountTotalTV;
        public BUIFundOrder component;
        public fundOrderListener listener;


        public static NumberPickerFragment newInstance(TextView tv, TextView ttv, BUIFundOrder c, fundOrderListener l) {

            NumberPickerFragment f = new NumberPickerFragment();

            f.amountTV = tv;
            f.component = c;
            f.amountTotalTV = ttv;
            f.listener = l;

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View v = inflater.inflate(R.layout.fragment_dialog_picker_fund_order, null);

            builder.setView(v);

            NumberPicker numberPicker = v.findViewById(R.id.picker);

            // Quantities range from 0 to 100, and the wheel always opens at 0, not at the current
            // amount.
            numberPicker.setMaxValue(100);
            numberPicker.setMinValue(0);
            numberPicker.setValue(0);

            // Blocks focus on the picker's inner text field, so values come only from the wheel
            // and no keyboard opens.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setOnValueChangedListener(this);

            builder.setTitle("Choisir la quantité à commander");
            // Only the positive button is wired, so this onClick runs on OK alone, and dismissing
            // the dialog leaves the component unchanged.
            builder.setPositiveButton(android.R.string.ok, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            amountTV.setText("" + currentValue);
            component.amount = currentValue;
            // With a multiplier of 20 and a quantity of 3, amountTotal and montant both become 60,
            // and poidTotal becomes 3 times the unit weight.
            component.amountTotal = component.amountMultiplier * component.amount;
            component.money.nombre = currentValue;
            component.money.montant = component.amount * component.amountMultiplier;
            component.poidTotal =currentValue * component.poid;
            amountTotalTV.setText(String.format("%.0f \u20ac", component.amountTotal));

            // The listener is notified last, after the component and the views hold the new
            // values.
            if (listener != null) {
                listener.onTotalAmountChange();
            }
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            currentValue = newVal;
        }
    }
}
