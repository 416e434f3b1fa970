/*
 * Builds the automatic deposit form: a checkbox shows or hides a block holding an account combo, a
 * periodicity group, start and end dates, an amount slider and a limit text. setComponent takes a
 * BUIAutomaticDeposit model, hands its sub-models and fragment manager to the child views, then
 * calls refreshDisplay to apply the optional and endless flags. The getters read the user's
 * current choices back from those children. refreshDisplay dereferences component, so setComponent
 * must run first.
 */
package fr.galsavio.fr.ui.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIAutomaticDeposit;

import java.util.Calendar;

public class BREDCompoundAutomaticDeposit extends BREDCompoundView{

    private BUIAutomaticDeposit component;

    public BREDCompoundCombo accountCombo;
    public BREDCompoundCheckGroup periodicityCheckGroup;
    public BREDCompoundDate startDateCompound;
    public BREDCompoundDate endingDateCompound;
    public LinearLayout autoDepositLayout;
    public CheckBox activateCheckBox;
    public BREDCompoundSlider slider;
    public TextView limitTextView;

    public BREDCompoundAutomaticDeposit(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public void init(AttributeSet attrs){
        inflate(getContext(), R.layout.view_compound_automatic_deposit, this);

        activateCheckBox = findViewById(R.id.autoDepositCheckBox);
        autoDepositLayout = findViewById(R.id.autoDepositLayout);
        slider = findViewById(R.id.amountSlider);
        limitTextView = findViewById(R.id.limitTextView);
        accountCombo = findViewById(R.id.accountCombo);
        periodicityCheckGroup = findViewById(R.id.periodicityCheckGroup);
        endingDateCompound = findViewById(R.id.endingDate);
        startDateCompound =  findViewById(R.id.startingDate);

        // This listener keeps the block visible exactly when the box is checked, for user taps and
        // for setChecked alike.
        activateCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                autoDepositLayout.setVisibility(VISIBLE);
            }
            else{
                autoDepositLayout.setVisibility(GONE);
            }
        });
    }

    public void refreshDisplay(){

        // An optional deposit lets the user switch it on; a mandatory one hides the box and forces
        // it checked so isSelected reports true.
        if (component.optional){

            activateCheckBox.setVisibility(VISIBLE);

            if(activateCheckBox.isChecked()){
                autoDepositLayout.setVisibility(VISIBLE);
            }
            else {
                autoDepositLayout.setVisibility(GONE);
            }

        }
        else{

            activateCheckBox.setVisibility(GONE);
            // setChecked fires the listener only when the state changes, so the block is shown
            // here only if the box was unchecked before.
            activateCheckBox.setChecked(true);

        }

        // The model's limit replaces any text set through setLimitTextView each time this runs.
        limitTextView.setText(component.limit);

        if (component.endless){
            endingDateCompound.setVisibility(GONE);
        }
        else{
            endingDateCompound.setVisibility(VISIBLE);
        }

    }

    @Override
    public void setComponent(BREDUIComponent c) {
        // Any other model type is ignored, leaving the previous component in place.
        if (!(c instanceof BUIAutomaticDeposit)) return;

        this.component = (BUIAutomaticDeposit) c;

        // Each child receives its sub-model only when both the sub-model and the view exist.
        if (component.amountSlider != null && slider != null){
            slider.setComponent(component.amountSlider);
        }
        if (component.accountCombo != null && accountCombo != null){
            accountCombo.setComponent(component.accountCombo);
        }
        if (component.periodicityCheckGroup != null && periodicityCheckGroup != null){
            periodicityCheckGroup.setComponent(component.periodicityCheckGroup);
        }

        // The start date gets the fragment manager only when the model defines a starting date.
        if (component.fragmentManager != null && component.startingDate != null){
            Log.e("DEBUG", "component.fragmentManager not null and SET");
            startDateCompound.setFragmentManager(component.fragmentManager);
        }

        // With an endless deposit, the end date gets no fragment manager, matching its being
        // hidden in refreshDisplay.
        if (!component.endless){
            if (component.fragmentManager != null && component.endingDate != null){
                endingDateCompound.setFragmentManager(component.fragmentManager);
            }
        }


        refreshDisplay();
    }

    @Override
    public BREDUIComponent getComponent() {
        return this.component;
    }

    @Override
    public boolean isSelected() {
        return activateCheckBox.isChecked();
    }

    public void setActivateCheckBox(){
        // performClick toggles the box rather than forcing it checked, and the change listener
        // updates the block.
        activateCheckBox.performClick();
    }

    public void setLimitTextView(String value) {
        if (limitTextView != null) limitTextView.setText(value);
    }

    public int getAutomaticAmount(){
        return slider.getCompoundValue();
    }

    public int getSelectedAccountIndex(){
        return accountCombo.getSelectedIndex();
    }

    public int getSelectedPeriodicityIndex(){
        return periodicityCheckGroup.getSelectedIndex();
    }

    public Calendar getStartingDate(){
        // Looks the view up again by id rather than using startDateCompound; null when the layout
        // lacks it.
        BREDCompoundDate bredCompoundDate = findViewById(R.id.startingDate);
        if (bredCompoundDate == null) return null;
        return bredCompoundDate.getCompoundValue();
    }

    public Calendar getEndingDate(){
        // Same lookup for the ending date; it still returns a value when the end date is hidden
        // for an endless deposit.
        BREDCompoundDate bredCompoundDate = findViewById(R.id.endingDate);
        if (bredCompoundDate == null) return null;
        return bredCompoundDate.getCompoundValue();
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
