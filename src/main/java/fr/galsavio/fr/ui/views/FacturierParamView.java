/*
 * Pairs a biller login input with its edit field. setInput keeps the input and shows its label;
 * the form can later read getInput and getText together to know which typed value belongs to which
 * input.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Safe.SafeBoxProviderInput;

/**
 * One field of a biller's login form: its label and an edit field, hidden text for the password
 * ("pass") input.
 */
public class FacturierParamView extends LinearLayout {

    private SafeBoxProviderInput input;
    private TextView labelTextView;
    private EditText valueEditText;

    public FacturierParamView(Context context) {
        super(context);
        LinearLayout.inflate(getContext(), R.layout.view_facturier_param, this);
        setOrientation(VERTICAL);
        labelTextView = findViewById(R.id.labelTextView);
        valueEditText = findViewById(R.id.valueEditText);
    }

    public void setInput(SafeBoxProviderInput input) {
        this.input = input;
        labelTextView.setText(input.label);
        // The tag is compared without case, and a null tag is simply no match. Only "pass" masks
        // the text; other tags keep the layout's input type.
        if ("pass".equalsIgnoreCase(input.tag)) {
            valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public SafeBoxProviderInput getInput() {
        return input;
    }

    /**
     * Returns the raw typed text, not trimmed, and empty when nothing was typed.
     */
    public String getText() {
        return valueEditText.getText().toString();
    }
}
