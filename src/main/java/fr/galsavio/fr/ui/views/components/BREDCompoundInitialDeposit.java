/*
 * Groups a slider for the deposit amount, a limit label and an account combo, all inflated from
 * one layout. setComponent forwards the model's nested slider and combo models to the child views,
 * then refreshDisplay writes the limit text. The amount and the chosen account are read back from
 * the children.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIInitialDeposit;

public class BREDCompoundInitialDeposit extends BREDCompoundView {

    public BUIInitialDeposit component;
    public BREDCompoundSlider slider;
    public TextView limitTextView;
    public BREDCompoundCombo accountCombo;

    //constructors
    public BREDCompoundInitialDeposit(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    //methods
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_compound_initial_deposit, this);

        slider = findViewById(R.id.amountSlider);
        limitTextView = findViewById(R.id.limitTextView);
        accountCombo = findViewById(R.id.accountCombo);
    }

    private void refreshDisplay() {

        limitTextView.setText(component.limit);
    }

    //getters & setters
    @Override
    public BREDUIComponent getComponent() {

        return component;
    }

    @Override
    public void setComponent(BREDUIComponent component) {

        if (!(component instanceof BUIInitialDeposit)) {

            return;
        }

        this.component = (BUIInitialDeposit) component;

        // Each child is bound only when both the nested model and the view exist, so a missing
        // part leaves that child as it was.
        if (this.component.amountSlider != null && slider != null) {

            slider.setComponent(this.component.amountSlider);
        }

        if (this.component.accountCombo != null && accountCombo != null) {

            accountCombo.setComponent(this.component.accountCombo);
        }

        refreshDisplay();
    }

    @Override
    public Object getCompoundValue() {

        // Delegates to the slider, so the compound value is the deposit amount.
        return slider.getCompoundValue();

    }

    public int getInitialDepositValue(){

        return slider.getCompoundValue();

    }

    public int getInitialDepositAccountIndex(){

        return accountCombo.getSelectedIndex();

    }

    /**
     * Overrides the limit text until the next setComponent rewrites it from the model.
     */
    public void setLimit(String limit){


        if (limitTextView != null)
            limitTextView.setText(limit);

    }

    @Override
    public String getKey() {

        return null;
    }
}
