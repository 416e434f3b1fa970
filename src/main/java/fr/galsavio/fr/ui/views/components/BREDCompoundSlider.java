/*
 * Shows an integer value with a title, a SeekBar and an editable text field, and keeps all three
 * in step. The SeekBar always runs from 0 to 100 and is mapped linearly onto minValue..maxValue. A
 * number typed into the field is clamped and pushed back into the SeekBar when the field loses
 * focus. Values come from XML attributes or from a BUISlider given to setComponent, and
 * refreshDisplay redraws everything from the fields. The focus and progress listeners share
 * modificationFromEditText so that a typed value survives the trip through the coarser SeekBar
 * scale.
 */
package fr.galsavio.fr.ui.views.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.inputmethod.InputMethodManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUISlider;

public class BREDCompoundSlider extends BREDCompoundView {

    public TextView titleTextView;
    public SeekBar valueSeekBar;
    public EditText valueEditText;
    public TextView minValueTextView;
    public TextView maxValueTextView;

    public String title;
    public int maxValue;
    public int minValue;
    public int currentValue;
    public String unit;
    public String singleUnit;
    public int singleValue;

    public BUISlider component;

    /**
     * Raised just before the text field moves the SeekBar, and lowered again by the next progress
     * callback.
     */
    public boolean modificationFromEditText;

    public BREDCompoundSlider(Context context) {
        super(context);
        init(null);
    }

    public BREDCompoundSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        LinearLayout.inflate(getContext(), R.layout.view_compound_slider, this);

        titleTextView = findViewById(R.id.titleTextView);
        valueSeekBar = findViewById(R.id.valueSeekBar);
        valueEditText = findViewById(R.id.valueEditText);
        minValueTextView = findViewById(R.id.minValueTextView);
        maxValueTextView = findViewById(R.id.maxValueTextView);

        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is a percentage: with min 10, max 50 and progress 25 this gives
                // 25*40/100+10 = 20. After a typed value the recomputation is skipped, because
                // with min 0, max 3 and a typed 2 the progress becomes 66, and integer division
                // would map that back to 1.
                if (!modificationFromEditText)
                  currentValue = i * (maxValue - minValue) / 100 + minValue;
                else
                    modificationFromEditText = false;
                // While the field is being edited it shows the bare number so it can be parsed
                // later; otherwise it shows the label with its unit.
                if (!valueEditText.hasFocus()) {
                    valueEditText.setText(composeValueLabel(currentValue));
                }
                else {
                    valueEditText.setText(currentValue + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Enter hides the keyboard and drops focus, which fires the focus listener below to commit
        // the typed text; returning false lets the key event continue to the field.
        valueEditText.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(valueEditText.getWindowToken(), 0);
                valueEditText.clearFocus();
            }
            return false;
        });

        valueEditText.setOnFocusChangeListener((view, b) -> {

            // Focus lost: parse the typed text, clamp it to the slider's bounds and move the
            // SeekBar. Unparsable text keeps the previous value.
            if (!b) {
                String val = valueEditText.getText().toString();
                try {
                    Integer value = Integer.parseInt(val);
                    if (value < minValue) {
                        value = minValue;
                    } else if (value > maxValue) {
                        value = maxValue;
                    }
                    currentValue = value;
                    // A zero range would divide by zero, so the SeekBar is left alone when min
                    // equals max.
                    if ((maxValue - minValue) != 0) {
                        modificationFromEditText = true;
                        valueSeekBar.setProgress((currentValue - minValue) * 100 / (maxValue - minValue));
                    }
                } catch (NumberFormatException nfe) {

                }
                // Runs for valid and invalid input alike, so the field always ends up showing the
                // committed value with its unit.
                valueEditText.setText(composeValueLabel(currentValue));

            } else {
                // Gaining focus strips the unit so the user edits a plain integer.
                valueEditText.setText(currentValue + "");
            }
        });

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.BREDCompoundSlider, 0, 0);

            try {
                // Attributes are read by their position in the BREDCompoundSlider styleable;
                // missing ones default to min 0, max 100, current 100 and singleValue 0.
                title = a.getString(5);
                minValue = a.getInt(2, 0);
                maxValue = a.getInt(1, 100);
                currentValue = a.getInt(0, 100);
                unit = a.getString(6);
                singleUnit = a.getString(3);
                singleValue = a.getInt(4, 0);
            } finally {
                a.recycle();
            }
        }

        // component is still null during construction, so this redraw happens only for
        // XML-inflated sliders; sliders built in code are drawn when setComponent runs.
        if (attrs != null || component != null) {
            refreshDisplay();
        }
    }

    private void refreshDisplay() {
        titleTextView.setText(title);
        // Progress is always a 0-100 percentage: min 0, max 200 and current 50 give progress 25.
        valueSeekBar.setMax(100);
        if ((maxValue - minValue) != 0)
            valueSeekBar.setProgress((currentValue - minValue)* 100 / (maxValue - minValue));
        // Without a singular unit the labels use unit directly; with one, composeValueLabel picks
        // the unit for each value.
        if (singleUnit != null) {
            valueEditText.setText(composeValueLabel(currentValue));
            minValueTextView.setText(composeValueLabel(minValue));
            maxValueTextView.setText(composeValueLabel(maxValue));
        } else {
            valueEditText.setText(currentValue + " " + unit);
            minValueTextView.setText("" + minValue + " " + unit);
            maxValueTextView.setText("" + maxValue + " " + unit);
        }
    }

    @Override
    public void setComponent(BREDUIComponent component) {
        if (!(component instanceof BUISlider)) {
            return;
        }
        this.component = (BUISlider) component;

        // Label and unit replace existing values only when present, so values from XML survive a
        // null; the range and the current value are always taken from the component.
        if (this.component.label != null) title = this.component.label;
        minValue = this.component.sliderMinValue;
        maxValue = this.component.sliderMaxValue;
        currentValue = this.component.sliderValue;
        if (this.component.sliderUnit != null) unit = this.component.sliderUnit;

        refreshDisplay();
    }

    @Override
    public BREDUIComponent getComponent() {
        return this.component;
    }

    @Override
    public Integer getCompoundValue() {
        return this.currentValue;
    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * Values up to and including singleValue get singleUnit: with singleValue 1, the value 1 gives
     * "1 " plus singleUnit and 2 gives "2 " plus unit.
     */
    public String composeValueLabel(int v) {
        if (singleUnit != null && v <= singleValue) {
            return v + " " + singleUnit;
        }
        return v + " " + unit;
    }
}
