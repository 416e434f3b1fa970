package com.stepstone.stepper;

/**
 * Stand-in for stepstone material-stepper's VerificationError (the library is not served): why a
 * step can't be left.
 */
public class VerificationError {
    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
