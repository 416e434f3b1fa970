/*
 * Builds the second step of the capital subscription from the subscription held by
 * SubscriptionManager. It shows one share-count field per eligible account, sorted by shares held,
 * and a three-question yes/no questionnaire that is shown only while the stored questionnaire is
 * not valid. onCreateView binds the views and buttons, and onStart fills the form. The next button
 * hides the keyboard and sends the form. sendFilledForm turns each field into a JSON entry for its
 * Account, adds the questionnaire answers when needed and posts them. On success, showNextStep
 * re-reads the subscription and adds step 3 or step 4, depending on the EPA realisation flag.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.data.models.components.BREDUIComponent;
import fr.galsavio.fr.data.models.components.BUIField;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundFieldCapital;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Second step of the 2017 capital subscription: number of shares per account and questionnaire
 */
public class SubscriptionCapital2017Step2Fragment extends BREDFragment {

    /**
     * In each question group, the first button is the one sent as true; the second button only
     * matters for checking that the group has an answer.
     */
    private RadioButton q1RadioButton1;
    private TextView infos;
    private TextView subInformation;
    private LinearLayout socialsharefields;
    /**
     * Taken from SubscriptionManager in onCreateView and re-read in showNextStep. When it is null,
     * the form is neither filled nor sent.
     */
    private SubscriptionCapitalInfo subscriptionCapitalInfo;
    private TextView informTextView;
    private RadioGroup q1RadioGroup;
    private RadioGroup q2RadioGroup;
    private RadioGroup q3RadioGroup;
    private RadioButton q2RadioButton1;
    private RadioButton q3RadioButton1;
    /**
     * Hidden together with questionTitleContainer when the stored questionnaire is valid; in that
     * case no "questionnaire" entry is sent.
     */
    private LinearLayout questionnaire;
    private LinearLayout questionTitleContainer;

    /**
     * Creates the view with a SubscriptionManager
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before the view is built, so displayForm and sendFilledForm both work on this same
        // object.
        this.subscriptionCapitalInfo = SubscriptionManager.getCurrentSubscriptionCapital();
        View view = inflater.inflate(R.layout.fragment_subscription_capital2017_step_2, container, false);
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setText(StringFormatter.fromHtml(getString(R.string.subscription_capital_question_2)));
        q1RadioGroup = (RadioGroup) view.findViewById(R.id.q1RadioGroup);
        q1RadioButton1 = (RadioButton) view.findViewById(R.id.q1RadioButton1);
        RadioButton q1RadioButton2 = (RadioButton) view.findViewById(R.id.q1RadioButton2);
        q2RadioGroup = (RadioGroup) view.findViewById(R.id.q2RadioGroup);
        q2RadioButton1 = (RadioButton) view.findViewById(R.id.q2RadioButton1);
        RadioButton q2RadioButton2 = (RadioButton) view.findViewById(R.id.q2RadioButton2);
        q3RadioGroup = (RadioGroup) view.findViewById(R.id.q3RadioGroup);
        q3RadioButton1 = (RadioButton) view.findViewById(R.id.q3RadioButton1);
        RadioButton q3RadioButton2 = (RadioButton) view.findViewById(R.id.q3RadioButton2);
        informTextView = (TextView) view.findViewById(R.id.informTextView);
        subInformation = (TextView) view.findViewById(R.id.subInformation);
        infos = (TextView) view.findViewById(R.id.infos);
        subInformation = (TextView) view.findViewById(R.id.subInformation);
        socialsharefields = (LinearLayout) view.findViewById(R.id.socialsharefields);
        questionnaire = (LinearLayout) view.findViewById(R.id.questionnaire);
        questionTitleContainer = (LinearLayout) view.findViewById(R.id.questionTitleContainer);
        Button previousStepButton = (AppCompatButton) view.findViewById(R.id.previousStepButton);
        Button nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);


        // The share value is shown only when a subscription is loaded; without one it stays empty.
        if (subscriptionCapitalInfo != null) {
            final String aux = getResources().getString(R.string.subscription_capital2018_member_share_title,
                    SommeNumberFormat.formatMoney(subscriptionCapitalInfo.valeurPart));
            subInformation.setText(aux);
        }
        // Going back finishes the whole host activity instead of popping a fragment.
        previousStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();

            }
        });

        return view;
    }

    /**
     * When the view starts, display the form
     */
    @Override
    public void onStart() {
        super.onStart();


        // onStart runs each time the fragment becomes visible again, so displayForm rebuilds the
        // account fields from the subscription each time.
        if (subscriptionCapitalInfo != null)
            displayForm();


    }

    private void displayForm() {
        // getView() must be non-null because the rights views below are looked up through it.
        if (subscriptionCapitalInfo == null || getView() == null)
            return;


        if (subscriptionCapitalInfo != null) {
            if (subscriptionCapitalInfo.questionnaire.valid) {
                questionnaire.setVisibility(View.GONE);
                questionTitleContainer.setVisibility(View.GONE);
            } else {
                questionnaire.setVisibility(View.VISIBLE);
                questionTitleContainer.setVisibility(View.VISIBLE);
            }

        }

        TextView rightsTitleTextView = (TextView) getView().findViewById(R.id.rightsTitleTextView);
        TextView rightsTextView = (TextView) getView().findViewById(R.id.rightsTextView);


        // Both rights views are always hidden on this step.
        rightsTitleTextView.setVisibility(View.GONE);
        rightsTextView.setVisibility(View.GONE);

        // The infos text is replaced only when the supporting account is a member and holds more
        // shares than dps. For example, 30 shares held against dps 20 shows the message; 20
        // against 20 leaves infos unchanged.
        if (subscriptionCapitalInfo.compteSupport.societaire && subscriptionCapitalInfo.compteSupport.nbPartsDetenues > subscriptionCapitalInfo.dps)
            infos.setText("Les droits irréductibles sont répartis par numéro de compte selon le nombre de parts demandées.");

        // The fields are cleared before they are re-added; without this, every onStart would
        // append a second set of account rows.
        socialsharefields.removeAllViewsInLayout();

        List<Account> list = subscriptionCapitalInfo.comptesEligibles;

        if (list != null) {
            //tri de la liste de comptes éligibles
            Collections.sort(list, new Comparator<Account>() {
                @Override
                public int compare(Account account1, Account account2) {

                    // The order is descending: an account holding 5 shares comes before one
                    // holding 2. Accounts with equal counts keep their relative order, because
                    // Collections.sort is stable.
                    if (account1.nbPartsDetenues > account2.nbPartsDetenues) {
                        return -1;
                    } else if (account1.nbPartsDetenues < account2.nbPartsDetenues) {
                        return 1;
                    }
                    return 0;
                }
            });

            for (Account account : list) {

                BREDCompoundFieldCapital compound = new BREDCompoundFieldCapital(getContext());

                // The Account is kept as the view's tag so sendFilledForm can map each row back to
                // its account.
                compound.setTag(account);

                BREDUIComponent component = new BUIField();
                component.label = "Cpt n°" + account.numeroFormate + " - " + account.intitule.trim();
                component.secondTitle = "Part(s) détenue(s) : " + account.nbPartsDetenues;
                component.value = "20";

                compound.setComponent(component);

                this.socialsharefields.addView(compound);
            }


        }


        // The information text embeds the subscription's withdrawal-date label.
        informTextView.setText(getResources().getString(R.string.subscription_capital2017_member_share_information, subscriptionCapitalInfo.libelleDatePrelevement));


    }

    /**
     * Executes when the user clicks on the next button
     */
    private void nextStep() {

        // The keyboard is closed first, whether or not the form is then accepted and sent.
        hideSoftKeyboard();

        sendFilledForm();
    }

    /**
     * Sends the filled form to the API
     */
    private void sendFilledForm() {

        // Without a loaded subscription the form is empty and there is nothing to send.
        if (subscriptionCapitalInfo == null)
            return;

        // Holds "comptesBeneficiaires" and, when the questionnaire is shown, a "questionnaire" map
        // of q1 to q3.
        HashMap<String, Object> param = new HashMap<String, Object>();


        JSONArray jarray = new JSONArray();
        // Only compound capital fields are read. At the first empty field, an error is set on it
        // and the method returns without sending, although accounts in earlier rows already have
        // nbPartsSouscrites written.
        for (int i = 0, nbField = socialsharefields.getChildCount(); i < nbField; i++) {
            View view = socialsharefields.getChildAt(i);

            if (view instanceof BREDCompoundFieldCapital) {

                BREDCompoundFieldCapital compound = (BREDCompoundFieldCapital) view;

                Account compte = (Account) compound.getTag();

                if (compound.valueEditText.getText() != null && !compound.valueEditText.getText().toString().isEmpty()) {
                    // The text must parse as an int; Integer.parseInt throws NumberFormatException
                    // for anything else, such as "" or a value beyond the int range.
                    compte.nbPartsSouscrites = Integer.parseInt(compound.valueEditText.getText().toString());


                    HashMap<String, Object> parametres = new HashMap<String, Object>();
                    // Each entry carries the account number, the requested count and the member
                    // number. For example, typing "3" gives nbPartsSouscrites 3.
                    parametres.put("numero", compte.numero);
                    parametres.put("nbPartsSouscrites", compte.nbPartsSouscrites);
                    parametres.put("noSocietaire", compte.noSocietaire);

                    JSONObject jsonObject = new JSONObject(parametres);
                    jarray.put(jsonObject);
                } else {
                    compound.valueEditText.setError("Veuillez indiquer un nombre de part");
                    return;
                }
            }
        }

        param.put("comptesBeneficiaires", jarray);
        // The questionnaire is sent only when the stored one is not valid. The answers are put
        // into param before the check, but nothing is sent unless all three groups have a checked
        // button.
        if (!subscriptionCapitalInfo.questionnaire.valid) {

            HashMap<String, Object> paramQuestions = new HashMap<String, Object>();
            // isChecked on the first button gives true when the first option is chosen and false
            // when the second is chosen.
            paramQuestions.put("q1", q1RadioButton1.isChecked());
            paramQuestions.put("q2", q2RadioButton1.isChecked());
            paramQuestions.put("q3", q3RadioButton1.isChecked());
            param.put("questionnaire", paramQuestions);

            // getCheckedRadioButtonId returns -1 when no button in the group is checked.
            if (q1RadioGroup.getCheckedRadioButtonId() == -1
                    || q2RadioGroup.getCheckedRadioButtonId() == -1
                    || q3RadioGroup.getCheckedRadioButtonId() == -1) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de remplir le questionnaire.", null);
                return;
            }
        }
        // The loading overlay is added on top of the fragment's root view, which must be a
        // ViewGroup for this cast.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        SubscriptionManager subscriptionManager = new SubscriptionManager();
        // The request is asynchronous, and either callback closes the overlay first.
        subscriptionManager.askCapital2017Subscription(param, new Callback<SubscriptionCapitalInfo>() {

            @Override
            public void success(SubscriptionCapitalInfo response) {
                loadingView.close();
                // A success that arrives after the fragment is detached shows nothing.
                if (!isAdded()) return;

                showNextStep();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                // The error goes to the host activity's error manager only while the fragment is
                // still attached; the activity is cast to the app's base activity type.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }

        });
    }


    /**
     * Goes to the third step, or straight to the summary when no EPA form is required
     */
    private void showNextStep() {
        // The subscription is read again after the call, so the EPA flag below comes from what
        // SubscriptionManager holds now.
        subscriptionCapitalInfo = SubscriptionManager.getCurrentSubscriptionCapital();
        // When flagRealisation is true, step 3 (the EPA form) is added. When it is false,
        // isQuestionnaireDisplayed is set to false and step 4 is added directly.
        if (subscriptionCapitalInfo.epaDif.flagRealisation) {
            Fragment fragment = new SubscriptionCapital2017Step3Fragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack("Troisième étape d'une souscription CAPITAL 2017");
            // add, not replace: this step stays under the new one in the same container, so back
            // reveals it again.
            transaction.add(R.id.fragment, fragment);
            // commitAllowingStateLoss does not throw if the callback arrives after the activity
            // has saved its state, which plain commit would.
            transaction.commitAllowingStateLoss();
        } else {
            //ici si le flag de realisation est false on passe à la page recapitulative
            if (SubscriptionManager.getCurrentSubscriptionCapital() != null)
                SubscriptionManager.getCurrentSubscriptionCapital().isQuestionnaireDisplayed = false;
            Fragment fragment = new SubscriptionCapital2017Step4Fragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack("Quatrième étape d'une souscription CAPITAL 2017");
            transaction.add(R.id.fragment, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * We close the keyboard
     */
    public void hideSoftKeyboard() {
        // This acts only when some view in the activity has focus; that view also loses focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null) {
            View view = getActivity().getCurrentFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

}
