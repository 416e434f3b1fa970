/*
 * Shows the EPA step, choosing what to display from the subscription's epaDif flags. When both
 * realisation and validity are set, a recap view with a single question (q5) is shown. When only
 * realisation is set, a four-question form is shown. Without realisation, onCreateView moves
 * straight on to step 4. The next button sends whichever form applies through
 * confirmCapital2017PEA; on success, showNextStep marks the questionnaire as displayed and adds
 * step 4 on the back stack. The more-info button opens the EPA sheet from the subscription's link.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Document;

import java.util.HashMap;

/**
 * Third step of the 2017 capital subscription, handling the EPA form
 */
public class SubscriptionCapital2017Step3Fragment extends BREDFragment {

    /**
     * In each group, the first button is sent as true; a checked second button sends false.
     */
    private RadioGroup q1RadioGroup;
    private RadioButton q1RadioButton1;
    private RadioGroup q2RadioGroup;
    private RadioButton q2RadioButton1;
    private RadioGroup q3RadioGroup;
    private RadioButton q3RadioButton1;
    private RadioGroup q4RadioGroup;
    private RadioButton q4RadioButton1;
    private RadioGroup q5RadioGroup;
    private RadioButton q5RadioButton1;
    /**
     * Read once in onCreateView and dereferenced there without a null check, so a current
     * subscription must exist when this fragment is created.
     */
    private SubscriptionCapitalInfo subscriptionCapitalInfo;
    private ScrollView scrollViewResume;
    private ScrollView scrollViewQuestion;
    private AppCompatButton moreInfoButton;
    private AppCompatButton nextStepButton;
    /**
     * Creates the view with a SubscriptionManager
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.subscriptionCapitalInfo = SubscriptionManager.getCurrentSubscriptionCapital();
        View view = inflater.inflate(R.layout.fragment_subscription_capital2017_step_3, container, false);

        q1RadioGroup = (RadioGroup) view.findViewById(R.id.q1RadioGroup);
        q1RadioButton1 = (RadioButton) view.findViewById(R.id.q1RadioButton1);
        RadioButton q1RadioButton2 = (RadioButton) view.findViewById(R.id.q1RadioButton2);
        q2RadioGroup = (RadioGroup) view.findViewById(R.id.q2RadioGroup);
        q2RadioButton1 = (RadioButton) view.findViewById(R.id.q2RadioButton1);
        RadioButton q2RadioButton2 = (RadioButton) view.findViewById(R.id.q2RadioButton2);
        q3RadioGroup = (RadioGroup) view.findViewById(R.id.q3RadioGroup);
        q3RadioButton1 = (RadioButton) view.findViewById(R.id.q3RadioButton1);
        RadioButton q3RadioButton2 = (RadioButton) view.findViewById(R.id.q3RadioButton2);
        q4RadioGroup  = (RadioGroup) view.findViewById(R.id.q4RadioGroup);
        q4RadioButton1 = (RadioButton) view.findViewById(R.id.q4RadioButton1);
        RadioButton q4RadioButton2 = (RadioButton) view.findViewById(R.id.q4RadioButton2);
        q5RadioGroup = (RadioGroup) view.findViewById(R.id.q5RadioGroup);
        q5RadioButton1 = (RadioButton) view.findViewById(R.id.q5RadioButton1);
        RadioButton q5RadioButton2 = (RadioButton) view.findViewById(R.id.q5RadioButton2);
        scrollViewResume = (ScrollView) view.findViewById(R.id.scrollViewResume);
        scrollViewQuestion = (ScrollView) view.findViewById(R.id.scrollViewQuestion);
        AppCompatButton previousStepButton = (AppCompatButton) view.findViewById(R.id.previousStepButton);
        moreInfoButton = (AppCompatButton) view.findViewById(R.id.moreInfoButton);
        nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);


        previousStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the subscription's EPA sheet link, titled "Fiche EPA".
                Document.showDocument("Fiche EPA",subscriptionCapitalInfo.lienFicheEpa, getFragmentManager());
            }
        });

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same flagValidite test as in onCreateView decides which form is sent, so the
                // data always matches the scroll view that was made visible.
                if (subscriptionCapitalInfo.epaDif.flagValidite)
                    sendResumeForm();
                else sendQuestionsForm();
            }
        });

        if (subscriptionCapitalInfo.epaDif.flagRealisation) {
            if (subscriptionCapitalInfo.epaDif.flagValidite) {
                scrollViewResume.setVisibility(View.VISIBLE);

            } else {
                scrollViewQuestion.setVisibility(View.VISIBLE);
            }
        } else {
            // With no EPA to complete, showNextStep runs while the view is still being created and
            // adds step 4 straight away.
            showNextStep();
        }

        return view;
    }


    /**
     * Executes when the user clicks on the "Next step" button of the EPA recap view
     */
    private void sendResumeForm() {
        // La réponse à la question 5 est envoyée sous la clé q4
        if (q5RadioGroup.getCheckedRadioButtonId() == -1) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de remplir le questionnaire.", null);
            return;
        }

        // The overlay is added only after the q5 check passes, so a missing answer never shows it.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // A new manager instance is used just to send this call; the current subscription itself
        // is read through SubscriptionManager's static accessor.
        SubscriptionManager tenthCapitalInfo = new SubscriptionManager();
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("q4", q5RadioButton1.isChecked());
        tenthCapitalInfo.confirmCapital2017PEA(param, new Callback<Boolean>() {

            @Override
            public void success(Boolean response) {
                showNextStep();
                loadingView.close();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if(getActivity()!=null){
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);}
            }

        });
    }


    /**
     * Executes when the user clicks on the "Next step" button
     */
    private void sendQuestionsForm() {

        // Here the overlay is added before validation, which is why it is closed again when a
        // question is unanswered.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        SubscriptionManager tenthCapitalInfo = new SubscriptionManager();
        HashMap<String, Object> param = new HashMap<String, Object>();
        // All four groups need a checked button; -1 means none is checked.
        if (q1RadioGroup.getCheckedRadioButtonId() == -1
                || q2RadioGroup.getCheckedRadioButtonId() == -1
                || q3RadioGroup.getCheckedRadioButtonId() == -1
                || q4RadioGroup.getCheckedRadioButtonId() == -1) {
            loadingView.close();
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de remplir le questionnaire.", null);
            return;
        }

        // The four answers are sent under keys q1 to q4.
        param.put("q1", q1RadioButton1.isChecked());
        param.put("q2", q2RadioButton1.isChecked());
        param.put("q3", q3RadioButton1.isChecked());
        param.put("q4",  q4RadioButton1.isChecked());
        tenthCapitalInfo.confirmCapital2017PEA(param, new Callback<Boolean>() {

            @Override
            public void success(Boolean response) {
                showNextStep();
                loadingView.close();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if(getActivity()!=null){
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);}

            }

        });
    }

    /**
     * Goes to the fourth step
     */
    private void showNextStep() {

        // The flag is set to true on this path; step 2 sets it to false when it skips this step.
        if (SubscriptionManager.getCurrentSubscriptionCapital() != null)
            SubscriptionManager.getCurrentSubscriptionCapital().isQuestionnaireDisplayed = true;
        Fragment fragment = new SubscriptionCapital2017Step4Fragment();

        // Without a fragment manager (fragment detached), the method returns and no navigation
        // happens.
        if (getFragmentManager() == null)
            return;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack("Quatrième étape d'une augmentation capital");
        transaction.add(R.id.fragment, fragment);
        // This uses plain commit, which throws if it runs after the activity has saved its state.
        transaction.commit();
    }

}
