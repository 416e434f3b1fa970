/*
 * Shows a BUILabel as one centred line of text inside a horizontal container layout. Each
 * setComponent with a BUILabel rebuilds the container's content from the label text, and other
 * component types are ignored. The view carries no value or key, so both getters return null.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUILabel;

public class BREDCompoundLabel extends BREDCompoundView {

    private BUILabel component;

    private LinearLayout componentLayout;

    //constructors
    public BREDCompoundLabel(Context context) {
        super(context);

        init();
    }

    //methods
    private void init() {
        inflate(getContext(), R.layout.view_compound_horizontal_elements, this);

        componentLayout = findViewById(R.id.componentLayout);
        // Centres content within the container, and each added TextView also centres its own text.
        componentLayout.setGravity(Gravity.CENTER);

        if (component != null) {
            refreshDisplay();
        }
    }

    private void refreshDisplay(){

        // The container is cleared first, so repeated calls replace the text instead of stacking
        // new TextViews.
        componentLayout.removeAllViews();

        TextView textView = new TextView(getContext());
        textView.setText(component.label);
        textView.setGravity(Gravity.CENTER);

        // The text spans the full width with a 5 px margin on each side; setMargins takes pixels,
        // not dp.
        LinearLayout.LayoutParams componentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        componentParams.setMargins(5,5,5,5);
        componentParams.gravity = Gravity.CENTER;

        componentLayout.addView(textView, componentParams);

    }

    //getters & setters
    @Override
    public Object getCompoundValue(){

        return null;

    }

    @Override
    public String getKey(){

        return null;

    }

    @Override
    public BREDUIComponent getComponent(){

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component){

        if(!(component instanceof BUILabel)){

            return;

        }

        this.component = (BUILabel) component;

        refreshDisplay();

    }
}
