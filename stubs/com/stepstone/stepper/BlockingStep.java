package com.stepstone.stepper;

/**
 * Stand-in for stepstone material-stepper's BlockingStep: a step that decides itself when the
 * stepper moves, through the callback it is given.
 */
public interface BlockingStep extends Step {
    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
