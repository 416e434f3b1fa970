/*
 * Callback-request block with a title, a phone number field and a button. The title and button
 * label come from XML attributes at inflation and are replaced by the BUIRecall's label and
 * buttonTitle on setComponent. The host handles the button through setListener and reads the
 * number with getPhoneNumber. recallCode is only stored and returned here.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIRecall;

public class BREDCompoundRecall extends BREDCompoundView {

    private BUIRecall component;

    private TextView titleTextView;
    private String title;
    private AppCompatButton recallButton;
    private String buttonLabel;
    private String recallCode;
    private EditText phoneNumberEditText;

    //constructors
    public BREDCompoundRecall(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    //methods
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_compound_recall, this);

        titleTextView = findViewById(R.id.titleTextView);
        phoneNumberEditText = findViewById(R.id.phoneEditText);
        recallButton = findViewById(R.id.recallButton);

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundRecall, 0, 0);

            try {
                // index 1: title, index 0: button label
                title = a.getString(1);
                buttonLabel = a.getString(0);
            } finally {
                a.recycle();
            }
        }

        // Without attributes, the views keep the layout's own text until a component or a setter
        // supplies one.
        if (attrs != null || component != null) {
            refreshDisplay();
        }
    }

    /**
     * Shows the stored strings, and a null string clears the view's text.
     */
    private void refreshDisplay() {

        titleTextView.setText(title);
        recallButton.setText(buttonLabel);
    }

    public String getRecallCode() {
        return recallCode;
    }

    public void setRecallCode(String recallCode) {
        this.recallCode = recallCode;
    }

    public void setListener(OnClickListener listener) {
        // Replaces any earlier click listener, and a null listener leaves the button with none.
        this.recallButton.setOnClickListener(listener);
    }

    public String getPhoneNumber() {
        // An empty field returns null rather than "", so "" gives null and "123" gives "123";
        // whitespace is returned as typed.
        if (phoneNumberEditText != null && !"".equalsIgnoreCase(phoneNumberEditText.getText().toString())) {
            return phoneNumberEditText.getText().toString();
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the title and shows it at once.
     */
    public void setTitle(String title) {
        this.title = title;
        titleTextView.setText(title);

        // Redraws and re-measures the view in case the new text changes its size.
        invalidate();
        requestLayout();
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    /**
     * Likewise the new label is shown at once.
     */
    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
        recallButton.setText(buttonLabel);

        // As in setTitle, forces a redraw and a new measure.
        invalidate();
        requestLayout();
    }

    //getters & setters

    @Override
    public Object getCompoundValue() {

        return null;

    }

    @Override
    public String getKey() {

        return null;

    }

    @Override
    public BREDUIComponent getComponent() {

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component) {

        if (!(component instanceof BUIRecall)) {

            return;
        }

        BUIRecall recall = (BUIRecall) component;
        this.component = recall;
        // The component's values overwrite the XML texts even when they are null, and a null value
        // then clears the view.
        title = this.component.label;
        buttonLabel = this.component.buttonTitle;

        refreshDisplay();
    }
}
