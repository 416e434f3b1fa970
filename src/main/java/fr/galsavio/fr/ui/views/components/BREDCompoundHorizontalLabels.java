/*
 * Display-only compound view. setComponent keeps the component and writes its label and value. The
 * value and key getters both return null, so this view reports nothing to collect.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;

/**
 * Read-only label and value side by side, taken from any component's label and value.
 */
public class BREDCompoundHorizontalLabels extends BREDCompoundView {

    private BREDUIComponent component;

    public BREDCompoundHorizontalLabels(Context context) {
        super(context);
        LinearLayout.inflate(getContext(), R.layout.view_compound_horizontal_labels, this);
    }

    @Override
    public void setComponent(BREDUIComponent component) {
        this.component = component;
        ((TextView) findViewById(R.id.titleTextView)).setText(component.label);
        ((TextView) findViewById(R.id.valueTextView)).setText(component.value != null ? component.value.toString() : "");
    }

    @Override
    public BREDUIComponent getComponent() {
        return component;
    }

    @Override
    public Object getCompoundValue() {
        // Always null, as this view takes no input.
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }
}
