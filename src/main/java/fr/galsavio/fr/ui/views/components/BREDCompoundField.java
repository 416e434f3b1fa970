/*
 * Shows a BUIField as a title above an editable text box, inflated in the constructor.
 * setComponent accepts only BUIField instances and then copies the label and value into the two
 * views through refreshDisplay.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIField;

public class BREDCompoundField extends BREDCompoundView {

    private BUIField component;

    private TextView titleTextView;
    private EditText valueEditText;

    private String currentValue;

    //constructors
    public BREDCompoundField(Context context) {
        super(context);

        init();
    }

    //methods
    private void init() {
        inflate(getContext(), R.layout.view_compound_field, this);

        titleTextView = findViewById(R.id.titleTextView);
        valueEditText = findViewById(R.id.valueEditText);

        // Returning false leaves each key event to the EditText's own handling, so typing works as
        // usual.
        valueEditText.setOnKeyListener((view, keyCode, keyEvent) -> {


            return false;
        });

        if (component != null) {
            refreshDisplay();
        }
    }

    /**
     * Needs component to be set, and setComponent calls it only after storing a BUIField. The
     * value is cast to String, so a value of any other type throws ClassCastException.
     */
    public void refreshDisplay(){

        titleTextView.setText(component.label);
        valueEditText.setText((String) component.value);

    }

    //getters & setters
    @Override
    public String getCompoundValue(){

        return currentValue;

    }

    @Override
    public String getKey(){

        return "";

    }

    @Override
    public BREDUIComponent getComponent(){

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component){

        // Any other component type is ignored, leaving the current component and the display
        // unchanged.
        if(!(component instanceof BUIField)){

            return;

        }

        this.component = (BUIField) component;

        refreshDisplay();

    }
}
