/*
 * Draws a centred row of small rounded dots, one per step, with the dot at index in the active
 * colour and the rest in the normal colour. The index and step count come from XML attributes or
 * from a BUIStepper given to setComponent, and each source rebuilds the row through
 * refreshDisplay. The widget holds no user value, so getCompoundValue returns null.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIStepper;

public class BREDCompoundStepper extends BREDCompoundView {

    private LinearLayout componentLayout;

    private BUIStepper component;

    /**
     * Zero-based position of the highlighted dot; a value outside 0..numberOfStep-1 leaves every
     * dot in the normal colour.
     */
    private int index;
    private int numberOfStep;

    public BREDCompoundStepper(Context context) {
        super(context);
        init(null);
    }

    public BREDCompoundStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        LinearLayout.inflate(getContext(), R.layout.view_compound_horizontal_elements, this);

        componentLayout = findViewById(R.id.componentLayout);
        componentLayout.setGravity(Gravity.CENTER);

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.BREDCompoundStepper, 0, 0);

            try {
                index = a.getInt(0, 0);
                numberOfStep = a.getInt(1, 0);
            } finally {
                a.recycle();
            }
        }

        // component is still null during construction, so only XML-inflated steppers draw here.
        if (attrs != null || component != null) {
            refreshDisplay();
        }
    }

    private void refreshDisplay() {
        // Clearing first keeps repeated refreshes from stacking extra dots.
        componentLayout.removeAllViews();
        // Add images to view as tabs
        GradientDrawable shapeActive = new GradientDrawable();
        shapeActive.setCornerRadius(10);
        shapeActive.setColor(ContextCompat.getColor(getContext(), R.color.subscription_selected_page_dot));

        GradientDrawable shapeNormal = new GradientDrawable();
        shapeNormal.setCornerRadius(10);
        shapeNormal.setColor(ContextCompat.getColor(getContext(), R.color.subscription_page_dot));

        // A step count of zero or less draws no dots.
        for (int idx = 0; idx < numberOfStep; ++idx) {
            ImageView iv = new ImageView(getContext());
            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (idx == index) {
                    iv.setBackgroundDrawable(shapeActive);
                } else {
                    iv.setBackgroundDrawable(shapeNormal);
                }
            } else {
                if (idx == index) {
                    iv.setBackground(shapeActive);
                } else {
                    iv.setBackground(shapeNormal);
                }
            }

            // LayoutParams sizes and margins are raw pixels, so each dot is 10x10 px with 5 px of
            // space on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
            params.setMargins(5, 5, 5, 5);
            params.gravity = Gravity.CENTER;
            componentLayout.addView(iv, params);
        }
    }

    @Override
    public void setComponent(BREDUIComponent component) {
        if (!(component instanceof BUIStepper)) {
            return;
        }
        this.component = (BUIStepper) component;

        index = this.component.stepperIndex;
        numberOfStep = this.component.stepperNumber;

        refreshDisplay();
    }

    @Override
    public BREDUIComponent getComponent() {
        return this.component;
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
