/*
 * Runs the fifth step of the 2017 capital subscription: it reads the current subscription held by
 * SubscriptionManager, shows one of two EPA blocks and a confirmation text, and keeps the next
 * button greyed out until the condition box is checked. Pressing next shows the loader and calls
 * updateOperationCapital2017. On success the fragment container is replaced by step six and the
 * change is pushed on the back stack; a failure goes to the host activity's error manager. The
 * checkbox is kept as a field so that showNextStep can read it again at click time.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.StringFormatter;

public class SubscriptionCapital2017Step5Fragment extends BREDFragment {
    // View
    private CheckBox conditionCheckBox;
    /**
     * Set once in onCreateView and possibly null, which is why the notice button and the EPA check
     * both test it first.
     */
    private SubscriptionCapitalInfo subscriptionCapitalInfo;
    /**
     * Made visible when the update request starts and hidden again in both callbacks.
     */
    private LoadingView loadingView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_capital2017_step_5, container, false);

        // get global variables
        subscriptionCapitalInfo = SubscriptionManager.getCurrentSubscriptionCapital();

        // Refs
        LinearLayout notAnsweredToEpa = view.findViewById(R.id.NotAnsweredToEPA);
        LinearLayout answerToQuestion = view.findViewById(R.id.answerToQuestion);
        AppCompatButton nextStepButton = view.findViewById(R.id.nextStepButton);
        AppCompatButton previousStepButton = view.findViewById(R.id.previousStepButton);
        loadingView = view.findViewById(R.id.loadingView);
        Button moreInfoButton = view.findViewById(R.id.moreInfoButton);

        // Set listeners.
        nextStepButton.setOnClickListener(clickedView -> showNextStep());
        // The button starts disabled and grey; only the checkbox listener below enables it again.
        nextStepButton.setEnabled(false);
        nextStepButton.setBackgroundResource(R.color.light_grey) ;

        //title1
        TextView title = view.findViewById(R.id.text1);
        title.setText(StringFormatter.fromHtml(getString(R.string.subscription_capital2018_text1)));

        moreInfoButton.setOnClickListener(clickedView -> {
            if (subscriptionCapitalInfo != null) {
                // Opens the document whose location is the subscription's lienNotice; when there
                // is no subscription the click does nothing.
                Document.showDocument("Informations", subscriptionCapitalInfo.lienNotice, getFragmentManager());
            }
        });

        // Set listeners.
        conditionCheckBox = view.findViewById(R.id.conditionCheckBox);
        // Keeps the enabled state and the background in step with the box, so unchecking it again
        // disables the button and restores the grey colour.
        conditionCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            nextStepButton.setEnabled(isChecked);
            if (isChecked) {
                nextStepButton.setBackgroundResource(R.drawable.custom_roundedbutton) ;
            } else {
                nextStepButton.setBackgroundResource(R.color.light_grey) ;
            }
        });


        // Without a current subscription or its epaDif, as step four allows, the EPA counts as not
        // answered. Exactly one of the two blocks is made visible.
        if (subscriptionCapitalInfo != null && subscriptionCapitalInfo.epaDif != null && subscriptionCapitalInfo.epaDif.flagRealisation) {
            answerToQuestion.setVisibility(View.VISIBLE);
        }  else {
            notAnsweredToEpa.setVisibility(View.VISIBLE);
        }

        // Set listeners.
        previousStepButton.setOnClickListener(clickedView -> {
            if (getActivity() != null) {
                // Goes back through the activity's own back handling instead of editing the back
                // stack here.
                getActivity().onBackPressed();
            }
        });

        TextView textConfirm = view.findViewById(R.id.confirmText);
        // A missing subscription gives the longer confirmation text.
        if( SubscriptionManager.getCurrentSubscriptionCapital() != null && SubscriptionManager.getCurrentSubscriptionCapital().isQuestionnaireDisplayed) {
            textConfirm.setText("Je confirme :");
        } else {
            textConfirm.setText("Je confirme que mes objectifs de placement, en souscrivant à des parts sociales BRED sont les suivants : ");
        }

        return view;
    }

    /**
     * Display next step.
     */
    private void showNextStep() {
        // Checks the box again at click time, so a click that arrives while it is unchecked sends
        // no request.
        if (conditionCheckBox.isChecked()) {
            // Display loading and update content information.
            loadingView.setVisibility(View.VISIBLE);
            SubscriptionManager manager = new SubscriptionManager();
            // A new manager is made for each request; the Boolean passed to success is never read,
            // so only success versus failure matters.
            manager.updateOperationCapital2017( true, new Callback<Boolean>() {

                @Override
                public void success(Boolean aBoolean) {
                    // Close loader and display next step.
                    loadingView.setVisibility(View.GONE);
                    // A success that arrives after the fragment is detached shows nothing, like the
                    // failure path.
                    if (!isAdded()) return;
                    SubscriptionCapital2017Step6Fragment nextFragment = new SubscriptionCapital2017Step6Fragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Pushed on the back stack so that pressing back on step six returns to this
                    // step.
                    transaction.addToBackStack("Sixieme étape d'une augmentation capital");
                    transaction.replace(R.id.fragment, nextFragment);
                    // commitAllowingStateLoss lets the switch happen even if the answer arrives
                    // after the activity saved its state; the change can then be lost on restore.
                    transaction.commitAllowingStateLoss();
                }

                @Override
                public void failure(BREDError error) {
                    // Display error.
                    loadingView.setVisibility(View.GONE);
                    // The error is only reported while an activity is attached, and the cast needs
                    // that activity to be of the base activity type.
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

}
