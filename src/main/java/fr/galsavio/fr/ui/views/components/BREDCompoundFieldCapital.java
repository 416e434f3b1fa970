/*
 * Displays a BUIField with a title, a second title and an editable value. It binds the same way as
 * the single-title field but also reads secondTitle. Its views and component are public fields, so
 * callers can reach them directly.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIField;

public class BREDCompoundFieldCapital extends BREDCompoundView {

    public BUIField component;

    public TextView titleTextView;
    public TextView secondTitleTextView;
    public EditText valueEditText;

    private String currentValue;


    //constructors
    public BREDCompoundFieldCapital(Context context) {
        super(context);

        init();
    }

    //methods
    private void init() {
        inflate(getContext(), R.layout.view_compound_field_capital, this);

        titleTextView = findViewById(R.id.title);
        secondTitleTextView = findViewById(R.id.secondTitle);
        valueEditText = findViewById(R.id.valueEditText);

        // Returning false leaves key events to the EditText's normal handling.
        valueEditText.setOnKeyListener((view, keyCode, keyEvent) -> {

            return false;
        });

        if (component != null) {
            refreshDisplay();
        }
    }

    /**
     * Requires component to be set, and the value must be a String or null because of the cast.
     */
    public void refreshDisplay(){

        titleTextView.setText(component.label);
        secondTitleTextView.setText(component.secondTitle);
        valueEditText.setText((String) component.value);

    }

    //getters & setters
    @Override
    public String getCompoundValue(){

        return currentValue;

    }

    @Override
    public String getKey(){

        // Returns an empty string as the key, not null.
        return "";

    }

    @Override
    public BREDUIComponent getComponent(){

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component){

        // A component of another type is ignored and nothing is redrawn.
        if(!(component instanceof BUIField)){

            return;

        }

        this.component = (BUIField) component;

        refreshDisplay();

    }
}
