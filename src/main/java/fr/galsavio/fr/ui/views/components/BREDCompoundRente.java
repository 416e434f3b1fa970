/*
 * Inflates a fixed layout and binds no model: setComponent ignores its argument, and getComponent,
 * getCompoundValue and getKey all return null.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.util.AttributeSet;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;

public class BREDCompoundRente extends BREDCompoundView {


    //constructors
    public BREDCompoundRente(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    //methods
    private void init(AttributeSet attrs) {

        inflate(getContext(), R.layout.view_compound_rente, this);
    }

    @Override
    public BREDUIComponent getComponent() {

        return null;
    }

    /**
     * Any component passed in is dropped, so the displayed content comes only from the layout.
     */
    @Override
    public void setComponent(BREDUIComponent component) {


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
