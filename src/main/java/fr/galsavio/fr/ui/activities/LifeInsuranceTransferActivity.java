/*
 * Sets up a four-step stepper whose adapter maps positions 0 to 3 to amount, distribution,
 * documents and recap. Completing the last step and going back from the first both end the
 * activity. Errors and step changes need no action here.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.LifeInsurance.InsuranceTransferAmountFragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.InsuranceTransferDocumentsFragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.InsuranceTransferRecapFragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.InsuranceTransferRepartFragment;

/**
 * Life-insurance payment after the amount step: a stepper over the distribution, the support
 * documents and the recap, all reading LifeInsuranceSession. It opens on the distribution; the
 * first step (amount) only closes the screen when Back returns to it.
 */
public class LifeInsuranceTransferActivity extends BREDActivity implements StepperLayout.StepperListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stepper);

        StepperLayout stepperLayout = findViewById(R.id.stepperLayout);
        // The second argument is the start position; changing it, or the order of cases in
        // createStep, changes which fragment opens first.
        stepperLayout.setAdapter(new TransferStepAdapter(getSupportFragmentManager()), 1);
        stepperLayout.setListener(this);
    }

    @Override
    public void onCompleted(View completeButton) {
        // Called when the user completes the recap, the last step.
        finish();
    }

    @Override
    public void onError(VerificationError verificationError) {
    }

    @Override
    public void onStepSelected(int newStepPosition) {
    }

    @Override
    public void onReturn() {
        // Reached when Back is pressed on the amount step at position 0.
        finish();
    }

    private class TransferStepAdapter extends AbstractFragmentStepAdapter {

        TransferStepAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, LifeInsuranceTransferActivity.this);
        }

        @Override
        public Step createStep(int position) {
            switch (position) {
                case 1:
                    return new InsuranceTransferRepartFragment();
                case 2:
                    return new InsuranceTransferDocumentsFragment();
                case 3:
                    return new InsuranceTransferRecapFragment();
                default:
                    // Position 0, and any unexpected position, give the amount step.
                    return new InsuranceTransferAmountFragment();
            }
        }

        @Override
        public int getCount() {
            // Includes the amount step, so the count lines up with positions 0 to 3 in createStep.
            return 4;
        }
    }
}
