/*
 * Shows a tappable selection row with a title, the selected text and a status glyph, and reports
 * taps to a ComboListener instead of showing a list of its own. The caller passes the chosen text
 * through setValues; refreshDisplay then shows that text with one glyph, or an empty field with a
 * default hint and another glyph. The title comes from the XML attribute or the component's label,
 * and falls back to a fixed default.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;

public class BREDCompoundComboMaterialSafe extends BREDCompoundView
{
    private LinearLayout comboContainer;
    private BredAppCompatTextViewV5Light circleButton;
    private AppCompatTextView mTitle;
    private AppCompatTextView textSelection;
    private String comboTitle;
    private String selectionText;
    private BUICombo component;
    private ComboListener listener;
    private Object value;

    public BREDCompoundComboMaterialSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Only whether selectText is null changes the display; value is just stored.
     */
    public void setValues(final String selectText, final Object value) {
        this.selectionText = selectText;
        this.value = value;
        refreshDisplay();

        invalidate();
        requestLayout();
    }

    private void init(AttributeSet attrs) {
        LinearLayout.inflate(getContext(), R.layout.view_compound_combo_material, this);

        comboContainer = (LinearLayout) findViewById(R.id.comboContainer);
        circleButton = (BredAppCompatTextViewV5Light) findViewById(R.id.circleButton);
        mTitle = (AppCompatTextView) findViewById(R.id.title);
        textSelection = (AppCompatTextView) findViewById(R.id.textSelection);

        // The whole container is the tap target; with no listener a tap does nothing.
        comboContainer.setOnClickListener(v -> {
            if (listener != null) {
                listener.onComboClicked();
            }
        });

        if (null != attrs) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BREDCompoundCombo, 0, 0);
            try {
                comboTitle = a.getString(0);
            } finally {
                a.recycle();
            }
        }

        // component is still null during construction, so only a view built with XML attributes
        // refreshes here.
        if (null != attrs || component != null) {
            refreshDisplay();
        }
    }

    /**
     * The title is written directly and not kept in comboTitle, so the next refreshDisplay
     * overwrites it with comboTitle or the default.
     */
    public void setComboTitle(String title) {
        if (title != null)
            mTitle.setText(title);
    }

    public void refreshDisplay() {
        // A null or empty comboTitle falls back to the fixed default title.
        if (this.comboTitle != null && !this.comboTitle.isEmpty()) {
            this.mTitle.setText(this.comboTitle);
        }
        else {
            this.mTitle.setText("Localisation du coffre");
        }

        // A non-null text, even an empty one, counts as a selection and shows the selected glyph.
        if (selectionText != null) {
            this.textSelection.setText(selectionText);
            circleButton.setText("\uf058");
        }
        else {
            this.textSelection.setText(null);
            this.textSelection.setHint("Localisation du coffre");
            circleButton.setText("\uf111");
        }
    }

    public void setListener(ComboListener listener) {
        this.listener = listener;
    }

    @Override
    public BREDUIComponent getComponent() {
        return component;
    }

    @Override
    public void setComponent(BREDUIComponent componentToSet) {
        // Components of any other type are ignored; a null label keeps the current title.
        if (!(componentToSet instanceof BUICombo))
            return;

        this.component = (BUICombo) componentToSet;
        if (component.label != null)
            this.comboTitle = component.label;

        refreshDisplay();
    }

    @Override
    public Object getCompoundValue() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    public interface ComboListener {
        void onComboClicked();
    }
}
