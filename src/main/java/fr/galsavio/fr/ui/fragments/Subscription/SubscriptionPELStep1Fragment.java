/*
 * Runs the first step of a PEL subscription. Each time the fragment starts, it sets the title and
 * fetches eligibility data, which sets the multi-detention wording, fills the account list and
 * decides which controls are visible. The three checkboxes share one listener that works out
 * visibility again. Next checks the boxes and the account choice in a fixed order and shows the
 * first thing that is missing. It then fetches the product form for the chosen account and opens
 * step two with that form as an argument. Separately, the recall component asks for an advisor
 * callback.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.ContactManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELAccount;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELEligibility;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELForm;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundRecall;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPELStep1Fragment extends BREDFragment {


    // Controls
    private TextView productTitleTextView;
    private TextView allReadyOwnedProductTextView;
    private CheckBox multiDetentionCheckBox;
    private CheckBox residenceCheckBox;
    private CheckBox residenceFiscaleCheckBox;
    /**
     * Its entries are built in the same order as comptesEligibles, so the selected index maps
     * straight into that list.
     */
    private BREDCompoundCombo accountCombo;
    private TextView needConditionTextView;
    /**
     * Shown instead of the account combo whenever the user cannot go on by themselves, and used to
     * ask for a callback.
     */
    private BREDCompoundRecall assistanceRecall;

    // Services.
    private SubscriptionPELEligibility subscriptionEligibility;

    // Listener
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> updateComponentsVisibility();

    //region ACTIVITY LIFE CYCLE

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_step_1, container, false);

        // Refs.
        productTitleTextView = view.findViewById(R.id.titleTextView);
        needConditionTextView = view.findViewById(R.id.needConditionTextView);
        multiDetentionCheckBox = view.findViewById(R.id.multiDetentionCheckBox);
        residenceCheckBox = view.findViewById(R.id.residenceCheckBox);
        residenceFiscaleCheckBox = view.findViewById(R.id.residenceFiscaleCheckBox);
        allReadyOwnedProductTextView = view.findViewById(R.id.allReadyOwnedTextView);
        assistanceRecall = view.findViewById(R.id.assistanceRecall);
        accountCombo = view.findViewById(R.id.accountCombo);

        // Set listeners.
        multiDetentionCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        residenceCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        residenceFiscaleCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        //region STEP 1 SECTION

        AppCompatButton nextStepButton = view.findViewById(R.id.nextStepButton);

        assistanceRecall.setListener(clickedView -> {
            // Only a null number is rejected with an alert; any other value is sent with the fixed
            // theme code.
            if (assistanceRecall.getPhoneNumber()  == null){
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Veuillez renseigner votre numéro de téléphone.", null);
            } else {
                askForRecall(assistanceRecall.getPhoneNumber(), "BREDH001");
            }
        });

        nextStepButton.setOnClickListener(clickedView -> nextStep());

        // EndRegion

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Runs on every start, including a return from step two through back, so eligibility is
        // fetched again and the multi-detention box is reset to unchecked.
        super.onStart();

        displayProductInfo();
        getEligibilityDetails();
    }

    //endregion

    /**
     * Ask for an advisor to call the customer back.
     *
     * @param phoneNumber Phone number to call back.
     * @param theme       Recall theme.
     */
    private void askForRecall(String phoneNumber, String theme) {
        // Display loading.
        final LoadingView loadingView = new LoadingView(getActivity());
        // The overlay is only attached when the view exists, and the cast needs the fragment's
        // root view to be a ViewGroup; close() is still called in both callbacks.
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        ContactManager manager = new ContactManager();
        // The Boolean result is ignored: any success shows the thank-you dialog, and any failure
        // shows the connection dialog.
        manager.beRecall(phoneNumber, theme, new Callback<Boolean>() {

            @Override
            public void success(Boolean isSuccess) {
                // Close loading.
                loadingView.close();

                // Alert the user.
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Merci", "Votre demande a été prise en compte et un conseiller va prendre bientôt contact avec vous.", null);
                }
            }

            @Override
            public void failure(BREDError error) {
                // Close loading.
                loadingView.close();

                // Alert the user.
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Connexion", "Problème durant la connexion.", null);
                }
            }
        });
    }

    /** Update views to display the required information to user. */
    private void updateComponentsVisibility() {
        // Display composition.
        if (multiDetentionCheckBox.isChecked()) {
            // With the multi-detention box unchecked, the owned-product text and the recall are
            // shown and the combo is hidden. With it checked and both residence boxes checked,
            // only the combo shows; if either residence box is unchecked, the recall replaces the
            // combo.
            allReadyOwnedProductTextView.setVisibility(View.GONE);
            if (residenceCheckBox.isChecked() && residenceFiscaleCheckBox.isChecked()) {
                assistanceRecall.setVisibility(View.GONE);
                accountCombo.setVisibility(View.VISIBLE);
            } else {
                assistanceRecall.setVisibility(View.VISIBLE);
                accountCombo.setVisibility(View.GONE);
            }
        } else {
            allReadyOwnedProductTextView.setVisibility(View.VISIBLE);
            assistanceRecall.setVisibility(View.VISIBLE);
            accountCombo.setVisibility(View.GONE);
        };
    }

    /**
     * Display product information.
     */
    private void displayProductInfo() {
        // Display information.
        if (productTitleTextView != null) {
            productTitleTextView.setText(getResources().getString(R.string.subscription_wish_subscribe, "PEL"));
        }
    }

    /**
     * Display PEL eligibility information.
     */
    private void displayEligibility() {
        // Display information.
        if ((subscriptionEligibility != null)) {

            // When the control applies, the box is reset to unchecked and shown; presenceMineur
            // picks the wording about another person for both the box and the owned-product text.
            if(subscriptionEligibility.isControleMultiDetention()) {
                multiDetentionCheckBox.setChecked(false);
                multiDetentionCheckBox.setVisibility(View.VISIBLE);
                if (subscriptionEligibility.presenceMineur) {
                    multiDetentionCheckBox.setText(getResources().getString(R.string.subscription_multi_detention_other_person, "PEL"));
                    allReadyOwnedProductTextView.setText(getResources().getString(R.string.subscription_allready_owned_product_other, "PEL"));
                } else {
                    multiDetentionCheckBox.setText(getResources().getString(R.string.subscription_multi_detention, "PEL"));
                    allReadyOwnedProductTextView.setText(getResources().getString(R.string.subscription_allready_owned_product, "PEL"));
                }
            }

            // The same condition also reveals the text explaining the required conditions.
            if (subscriptionEligibility.isControleMultiDetention()) {
                needConditionTextView.setVisibility(View.VISIBLE);
            }

            // A null list leaves the combo's current values as they are.
            List<SubscriptionPELAccount> accounts = subscriptionEligibility.comptesEligibles;

            // Fill the eligible accounts combo.
            if (accounts != null) {
                ArrayList<String> values = new ArrayList<String>();
                for (SubscriptionPELAccount account : accounts) {
                    StringBuilder builder = new StringBuilder("Compte n°");
                    // The label is trimmed and given a prefix, so a label of " 12345 " is shown as
                    // "Compte n°12345".
                    builder.append(account.label.trim());
                    values.add(builder.toString());
                }
                accountCombo.setValues(values);
            }

            // Called last so that visibility matches the box that was just reset: unchecked, which
            // hides the combo and shows the recall.
            updateComponentsVisibility();
        }
    }

    /** Retrieve subscription PEL eligibility information. */
    private void getEligibilityDetails() {
        // Display loading.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Get information
        SubscriptionManager manager = new SubscriptionManager();
        manager.getPELSubscriptionInfo(new Callback<SubscriptionPELEligibility>() {

            @Override
            public void success(SubscriptionPELEligibility theSubscriptionEligibility) {
                // Close loading.
                loadingView.close();

                // Display information.
                subscriptionEligibility = theSubscriptionEligibility;
                // The result is stored even when detached, but it is only put on screen while an
                // activity is attached.
                if (getActivity() != null) {
                    displayEligibility();
                }
            }

            @Override
            public void failure(BREDError error) {
                // Close loading.
                loadingView.close();

                // Display error.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * next step.
     */
    private void nextStep() {
        String title = "Information manquante";
        String message;

        // The checks run in order and only the first failing one shows its own message, so each
        // click shows at most one dialog.
        if (!multiDetentionCheckBox.isChecked()) {
            message = getResources().getString(R.string.subscription_multi_detention_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), title, message, null);
        } else if (!residenceCheckBox.isChecked()) {
            message = getResources().getString(R.string.subscription_residence_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), title, message, null);
        } else if (!residenceFiscaleCheckBox.isChecked()) {
            message = getResources().getString(R.string.subscription_residence_fiscale_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), title, message, null);
        } else if (accountCombo.getSelectedIndex() < 0 || accountCombo.getSelectedIndex() >= subscriptionEligibility.comptesEligibles.size()) {
            message = getResources().getString(R.string.subscription_account_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), title, message, null);
        } else {
            // Get selected account number.
            String accountNumber = subscriptionEligibility.comptesEligibles.get(accountCombo.getSelectedIndex()).value;
            getSubscriptionForm(accountNumber);
        }
    }

    /** Retrieve subscription PEL form information. */
    private void getSubscriptionForm(String accountNumber) {
        // Display loading.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Get form from web service.
        SubscriptionManager manager = new SubscriptionManager();
        manager.getSubscriptionPELProductForm(accountNumber, new Callback<SubscriptionPELForm>() {

            @Override
            public void success(SubscriptionPELForm theSubscriptionEligibility) {
                // Close loading.
                loadingView.close();
                // The event tag is posted before the attachment check, so it is sent even if step
                // two cannot be opened.
                CRMManager.postEventTag("souscription_PELBRED_demarrer");
                // Display subscription step 2 information.
                Bundle arguments = new Bundle();
                // Step two receives the fetched form in serialized form under its own key.
                arguments.putSerializable(SubscriptionPELStep2Fragment.KEY_FORM, theSubscriptionEligibility);
                Fragment nextFragment = new SubscriptionPELStep2Fragment();
                nextFragment.setArguments(arguments);
                // The next step is only opened while the fragment is still attached.
                if (getActivity() == null) {
                    return;
                }
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Pushed on the back stack so that back returns here, and onStart then fetches
                // eligibility again.
                transaction.addToBackStack("Seconde étape d'une souscription livret épargne");
                transaction.replace(R.id.fragment, nextFragment);
                transaction.commit();
            }

            @Override
            public void failure(BREDError error) {
                // Close loading.
                loadingView.close();

                // Display error.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

}
