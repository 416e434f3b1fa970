package com.stepstone.stepper;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

/**
 * Stand-in for stepstone material-stepper's StepperLayout (the library is not served): shows the
 * adapter's steps one at a time above a bar with Back, the position and Next (Complete on the
 * last step). Next and Complete first verify the step: an error goes to the step and the listener,
 * a pass moves on (a BlockingStep moves on itself through its callback).
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    public abstract class AbstractOnButtonClickedCallback {
        public StepperLayout getStepperLayout() {
            return StepperLayout.this;
        }
    }

    public class OnNextClickedCallback extends AbstractOnButtonClickedCallback {
        public void goToNextStep() {
            if (currentStepPosition < adapter.getCount() - 1) {
                setCurrentStepPosition(currentStepPosition + 1);
            }
        }
    }

    public class OnCompleteClickedCallback extends AbstractOnButtonClickedCallback {
        public void complete() {
            // Passes the one button that also serves as Next; the library has a separate Complete
            // button and passes that one.
            listener.onCompleted(nextButton);
        }
    }

    public class OnBackClickedCallback extends AbstractOnButtonClickedCallback {
        public void goToPrevStep() {
            // Always calls onReturn on the first step; the library does so only when its
            // show-back-button-on-first-step option is set.
            if (currentStepPosition <= 0) {
                listener.onReturn();
            } else {
                setCurrentStepPosition(currentStepPosition - 1);
            }
        }
    }

    private final FrameLayout container;
    private final LinearLayout progressOverlay;
    private final TextView progressMessage;
    private final TextView errorText;
    private final Button backButton;
    private final TextView positionText;
    private final Button nextButton;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener = new StepperListener() {
        @Override
        public void onCompleted(View completeButton) {
        }

        @Override
        public void onError(VerificationError verificationError) {
        }

        @Override
        public void onStepSelected(int newStepPosition) {
        }

        @Override
        public void onReturn() {
        }
    };
    private int currentStepPosition;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        FrameLayout frame = new FrameLayout(context);
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        frame.addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressOverlay = new LinearLayout(context);
        progressOverlay.setOrientation(VERTICAL);
        progressOverlay.setGravity(Gravity.CENTER);
        progressOverlay.setBackgroundColor(Color.argb(160, 255, 255, 255));
        progressOverlay.setClickable(true);
        progressOverlay.addView(new ProgressBar(context));
        progressMessage = new TextView(context);
        progressOverlay.addView(progressMessage);
        progressOverlay.setVisibility(GONE);
        frame.addView(progressOverlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        errorText = new TextView(context);
        errorText.setTextColor(Color.RED);
        errorText.setGravity(Gravity.CENTER);
        errorText.setVisibility(GONE);
        addView(errorText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> onBack());
        positionText = new TextView(context);
        positionText.setGravity(Gravity.CENTER);
        nextButton = new Button(context);
        nextButton.setOnClickListener(v -> onNext());
        bar.addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(positionText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        setAdapter(adapter, 0);
    }

    /** The first step shows once this layout is attached, so that its fragment gets its view. */
    public void setAdapter(AbstractFragmentStepAdapter adapter, int currentStepPosition) {
        this.adapter = adapter;
        this.currentStepPosition = currentStepPosition;
        post(() -> setCurrentStepPosition(this.currentStepPosition));
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    public void setCurrentStepPosition(int position) {
        currentStepPosition = position;
        errorText.setVisibility(GONE);
        boolean last = position == adapter.getCount() - 1;
        backButton.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
        nextButton.setText(last ? "Complete" : "Next");
        // Plain text, such as 2 / 3 for position 1 of 3; the library instead draws dots, tabs or a
        // progress bar, as its stepper type attribute chooses.
        positionText.setText((position + 1) + " / " + adapter.getCount());
        Step step = adapter.showStep(container.getId(), position);
        step.onSelected();
        listener.onStepSelected(position);
    }

    public void showProgress(String message) {
        progressMessage.setText(message);
        progressOverlay.setVisibility(VISIBLE);
        backButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    public void hideProgress() {
        progressOverlay.setVisibility(GONE);
        backButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    /** Shows the step's error under it, or clears it for null. */
    public void updateErrorState(VerificationError error) {
        errorText.setText(error != null ? error.getErrorMessage() : null);
        errorText.setVisibility(error != null ? VISIBLE : GONE);
    }

    private void onNext() {
        Step step = adapter.findStep(currentStepPosition);
        VerificationError error = step.verifyStep();
        if (error != null) {
            updateErrorState(error);
            step.onError(error);
            listener.onError(error);
            return;
        }
        updateErrorState(null);
        if (currentStepPosition == adapter.getCount() - 1) {
            OnCompleteClickedCallback callback = new OnCompleteClickedCallback();
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onCompleteClicked(callback);
            } else {
                callback.complete();
            }
        } else {
            OnNextClickedCallback callback = new OnNextClickedCallback();
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onNextClicked(callback);
            } else {
                callback.goToNextStep();
            }
        }
    }

    private void onBack() {
        Step step = adapter.findStep(currentStepPosition);
        OnBackClickedCallback callback = new OnBackClickedCallback();
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(callback);
        } else {
            callback.goToPrevStep();
        }
    }
}
