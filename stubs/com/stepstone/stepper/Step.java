package com.stepstone.stepper;

/**
 * Stand-in for stepstone material-stepper's Step: a page of a StepperLayout, which checks itself
 * before the stepper moves on (null when it passes).
 */
public interface Step {
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}
