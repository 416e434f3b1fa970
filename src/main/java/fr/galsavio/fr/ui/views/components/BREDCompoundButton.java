/*
 * Shows a single button whose label comes from a BUIButton model; setComponent stores the model
 * and relabels the button, while setText sets a label directly.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIButton;

public class BREDCompoundButton extends BREDCompoundView {

    private AppCompatButton button;
    private BUIButton component;

    public BREDCompoundButton(Context context) {
        super(context);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_compound_button, this);

        button = findViewById(R.id.button);

        // component is always null during construction, so the label is set only later through
        // setComponent.
        if (component != null) {
            refreshDisplay();
        }
    }

    public void setText(String text) {
        // A null text leaves the current label unchanged.
        if (text != null && button != null) {
            button.setText(text);
        }
    }

    public void refreshDisplay() {
        // Needs a model; calling this before setComponent has stored one throws.
        button.setText(component.label);
    }

    @Override
    public void setComponent(BREDUIComponent c) {
        // Any other model type is ignored and the label stays as it was.
        if (!(c instanceof BUIButton)) return;

        this.component = (BUIButton) c;

        refreshDisplay();
    }

    @Override
    public BREDUIComponent getComponent() {
        return this.component;
    }

    @Override
    public Object getCompoundValue() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }
}
