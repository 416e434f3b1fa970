/*
 * Base layout for compound form widgets: each subclass is bound to a BREDUIComponent model,
 * rebuilds its display from it, and reports the value the user chose.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import fr.galsavio.fr.data.models.components.BREDUIComponent;

public abstract class BREDCompoundView extends LinearLayout {

    public BREDCompoundView(Context context) {
        super(context);
    }

    public BREDCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setComponent(BREDUIComponent component);

    public abstract BREDUIComponent getComponent();

    public abstract Object getCompoundValue();

    public abstract String getKey();
}
