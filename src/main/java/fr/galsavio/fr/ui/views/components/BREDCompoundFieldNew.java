/*
 * Text input with an optional title, configured from XML attributes or from a BUIField. init reads
 * the title and input type from the styled attributes, and refreshDisplay merges them with the
 * component label, which wins when it is non-empty. setKeyboardType, setHint and setText act on
 * the edit box directly, and getCompoundValue reads whatever the user has typed.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIField;

public class BREDCompoundFieldNew extends BREDCompoundView {

    private BUIField component;

    private TextView titleTextView;
    private AppCompatEditText valueEditText;
    private String title;

    /**
     * -1 means no input type came from XML, so refreshDisplay leaves the type set in init
     * untouched.
     */
    private int textType = -1;

    //constructors
    public BREDCompoundFieldNew(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    //methods

    public void setKeyboardType(int type) {

        if (valueEditText != null) {

            valueEditText.setInputType(type);
        }
    }

    public void setHint(String title) {
        if (valueEditText != null) {
            valueEditText.setHint(title);
        }
    }


    public void setText(String title){
        if (valueEditText != null) {
            valueEditText.setText(title);
        }
    }

    public AppCompatEditText getValueEditText() {
        return valueEditText;
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_compound_fieldnew, this);

        titleTextView = findViewById(R.id.titleTextView);
        valueEditText = findViewById(R.id.bredCompoundEditText);
        // Plain text is the default until refreshDisplay applies a value from the attributes.
        valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundFieldNew, 0, 0);

            try {
                // index 1: title, index 0: input type
                title = a.getString(1);
                // When the attribute is absent, the default keeps plain text, so textType is no
                // longer -1 whenever attrs exist.
                this.textType = a.getInt(0, InputType.TYPE_CLASS_TEXT);

            } finally {
                // Recycling in finally releases the TypedArray even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        if (attrs != null || component != null) {
            refreshDisplay();
        }

    }

    public void refreshDisplay() {
        // A null or empty label keeps the XML title, so title "Nom" with label "" still shows
        // "Nom".
        if (component != null && component.label != null && !component.label.isEmpty())
            title = component.label;

        if (textType != -1)
            valueEditText.setInputType(textType);

        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setContentDescription(title);
            valueEditText.setContentDescription(title);
            titleTextView.setVisibility(VISIBLE);
        } else {
            // With no title from either source, the title row is removed from the layout rather
            // than left blank.
            titleTextView.setVisibility(GONE);
        }
    }

    //getters & setters
    @Override
    public String getCompoundValue() {

        return valueEditText.getText().toString();

    }

    @Override
    public String getKey() {

        return "";

    }

    @Override
    public BREDUIComponent getComponent() {

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component) {

        if (!(component instanceof BUIField)) {

            return;

        }

        this.component = (BUIField) component;

        refreshDisplay();

    }
}
