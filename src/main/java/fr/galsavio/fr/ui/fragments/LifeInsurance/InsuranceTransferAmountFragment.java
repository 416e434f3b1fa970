/*
 * Acts as a step in a StepStone stepper whose layout is empty. verifyStep always returns null, so
 * it never blocks the stepper. Next and Complete never call their callbacks, so neither moves the
 * stepper. Back returns to the previous step, and merely being selected finishes the hosting
 * activity, which ends the flow as soon as this step is reached.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.BREDFragment;

public class InsuranceTransferAmountFragment extends BREDFragment implements BlockingStep {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_empty, container, false);
    }

    @Override
    public VerificationError verifyStep() {
        return null;
    }

    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        callback.goToPrevStep();
    }

    @Override
    public void onSelected() {
        // Runs as soon as the stepper selects this step, so the step's own content is never used.
        getActivity().finish();
    }

    @Override
    public void onError(VerificationError error) {

    }
}
