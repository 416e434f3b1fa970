/*
 * onCreate reads the preselect extra from the launching intent and hands it to MeetingStepAdapter,
 * which gives it only to the first step. The stepper library then creates each step fragment by
 * position and reports navigation to the StepperListener methods here. Of these, only onReturn
 * acts, by ending the screen.
 */
package fr.galsavio.fr.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Meeting.MeetingStep1Fragment;
import fr.galsavio.fr.ui.fragments.Meeting.MeetingStep2Fragment;
import fr.galsavio.fr.ui.fragments.Meeting.MeetingStep3Fragment;
import fr.galsavio.fr.ui.fragments.Meeting.MeetingStep4Fragment;

/**
 * Appointment wizard with the advisor: the four Meeting steps in a stepper (motive, advisor and
 * channel, time slot, confirmation). The "preselect" extra picks the motive of step 1.
 */
public class AdvisorMeetingActivity extends BREDActivity implements StepperLayout.StepperListener {

    /**
     * Shared by launchWithPreselection and onCreate; both must use this key for the motive to
     * reach step 1.
     */
    private static final String KEY_PRESELECT = "preselect";

    public static void launchWithPreselection(Activity activity, String preselect) {
        // With a null activity nothing is started.
        if (activity != null) {
            Intent intent = new Intent(activity, AdvisorMeetingActivity.class);
            intent.putExtra(KEY_PRESELECT, preselect);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stepper);

        // Null when the screen is launched without the extra; it is passed on unchanged to
        // MeetingStep1Fragment.newInstance.
        final String preselect = getIntent().getStringExtra(KEY_PRESELECT);
        StepperLayout stepperLayout = findViewById(R.id.stepperLayout);
        stepperLayout.setAdapter(new MeetingStepAdapter(getSupportFragmentManager(), preselect));
        stepperLayout.setListener(this);
    }

    /** Step 4 books the meeting and closes this screen once the user acknowledges the confirmation. */
    @Override
    public void onCompleted(View completeButton) {
    }

    @Override
    public void onError(VerificationError verificationError) {
    }

    @Override
    public void onStepSelected(int newStepPosition) {
    }

    /**
     * Called by the stepper when Back is pressed on the first step, so the wizard closes.
     */
    @Override
    public void onReturn() {
        finish();
    }

    private class MeetingStepAdapter extends AbstractFragmentStepAdapter {

        private final String preselect;

        MeetingStepAdapter(FragmentManager fragmentManager, String preselect) {
            super(fragmentManager, AdvisorMeetingActivity.this);
            this.preselect = preselect;
        }

        @Override
        public Step createStep(int position) {
            // Positions 1 to 3 give steps 2 to 4. Position 0, or any other value, falls to the
            // default: the first step, built with the preselected motive.
            switch (position) {
                case 1:
                    return new MeetingStep2Fragment();
                case 2:
                    return new MeetingStep3Fragment();
                case 3:
                    return new MeetingStep4Fragment();
                default:
                    return MeetingStep1Fragment.newInstance(preselect);
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in createStep: four steps at positions 0 to 3.
            return 4;
        }
    }
}
