/*
 * First step of a subscription flow. It shows the chosen product's title and fetches the product's
 * eligibility once. From that result it reveals the declaration checkboxes that are required and
 * fills an account picker. Every checkbox change re-runs updateComponentsVisibility, which shows
 * either a callback-request component or the account picker. The next button checks the
 * declarations and the account choice, stores the account in SubscriptionManager's static state,
 * fetches the form for that account, and replaces this fragment with step 2.
 * setSubscriptionProduct must be called before onStart, or nothing is displayed or loaded.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.ContactManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionEligibility;
import fr.galsavio.fr.data.models.Subscription.SubscriptionForm;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundRecall;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionStep1Fragment extends BREDFragment {


    /**
     * Supplied from outside through setSubscriptionProduct. While it is null, onStart neither
     * displays nor fetches anything, and the step-1 flow methods that dereference it cannot run.
     */
    private SubscriptionAvailableProduct subscriptionProduct;
    /**
     * Cache of the eligibility response. Once it is set, onStart redisplays it instead of fetching
     * again, for example when Back returns here from step 2.
     */
    private SubscriptionEligibility subscriptionEligibility;

    private TextView productTitleTextView;
    private TextView allReadyOwnedProductTextView;
    private TextView needConditionTextView;
    private CheckBox multiDetentionCheckBox;
    private CheckBox residenceCheckBox;
    private CheckBox residenceFiscaleCheckBox;
    private BREDCompoundRecall assistanceRecall;
    private BREDCompoundCombo accountCombo;

    /**
     * One shared listener for all three checkboxes. Any toggle recomputes every visibility from
     * the full current checkbox state, not just from the box that changed.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> updateComponentsVisibility();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_step_1, container, false);

        productTitleTextView = view.findViewById(R.id.titleTextView);
        needConditionTextView = view.findViewById(R.id.needConditionTextView);
        multiDetentionCheckBox = view.findViewById(R.id.multiDetentionCheckBox);
        residenceCheckBox = view.findViewById(R.id.residenceCheckBox);
        residenceFiscaleCheckBox = view.findViewById(R.id.residenceFiscaleCheckBox);
        allReadyOwnedProductTextView = view.findViewById(R.id.allReadyOwnedTextView);
        assistanceRecall = view.findViewById(R.id.assistanceRecall);
        accountCombo = view.findViewById(R.id.accountCombo);
        Button nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);

        multiDetentionCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        residenceCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        residenceFiscaleCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        // A recall is sent with the number typed into the component. When that number is null, a
        // missing-information alert is shown and no request is made.
        assistanceRecall.setListener(v -> {
            if (assistanceRecall.getPhoneNumber() == null) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                        "Veuillez renseigner votre numéro de téléphone.", null);
            } else {
                askForRecall(assistanceRecall.getPhoneNumber(), "BREDH001");
            }
        });
        nextStepButton.setOnClickListener(v -> nextStep());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The title view exists only after onCreateView, so the product info is shown again here.
        // Eligibility is fetched only while the cache is empty.
        if (subscriptionProduct != null) {
            displayProductInfo();

            if (subscriptionEligibility != null) {
                displayEligibility();
            } else
                getEligibilityDetails();
        }

    }


    /**
     * This may be called before the view exists. displayProductInfo then does nothing, and onStart
     * repeats the display once the title view is inflated.
     */
    public void setSubscriptionProduct(SubscriptionAvailableProduct subscriptionProduct) {
        this.subscriptionProduct = subscriptionProduct;

        displayProductInfo();
    }

    /**
     * A full-size loading view is laid over the root view, which is cast to ViewGroup, and both
     * callbacks close it. The getActivity() checks mean no dialog is built once the fragment is
     * detached.
     */
    private void askForRecall(String phone, String context) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        ContactManager contactManager = new ContactManager();

        contactManager.beRecall(phone, context, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                loadingView.close();

                if (getActivity() != null)
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Merci",
                            "Votre demande a été prise en compte et un conseiller va prendre bientôt contact avec vous.",
                            null);
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

                if (getActivity() != null)
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Connexion",
                            "Problème durant la connexion.",
                            null);
            }
        });
    }

    /**
     * If multi-detention is not declared, the already-owned notice and the recall are shown and
     * the account picker is hidden. If it is declared, the picker appears only when both residence
     * boxes are also checked; otherwise the recall is offered. Example: multi and residence
     * checked, fiscal residence unchecked, so the recall is visible and the picker is gone.
     */
    private void updateComponentsVisibility() {

        if (multiDetentionCheckBox.isChecked()) {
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
        }
    }

    /**
     * The title view check lets setSubscriptionProduct run before the view is inflated without
     * touching a missing view.
     */
    private void displayProductInfo() {
        if (subscriptionProduct != null
                && productTitleTextView != null) {

            productTitleTextView.setText(getResources().getString(R.string.subscription_wish_subscribe, subscriptionProduct.libelle.toUpperCase()));
        }
    }

    /**
     * Each control flag that is set makes its checkbox visible and unchecked, so the user has to
     * declare again every time eligibility is displayed.
     */
    private void displayEligibility() {

        if (subscriptionEligibility != null) {

            if (subscriptionEligibility.controleMultiDetention) {
                multiDetentionCheckBox.setChecked(false);
                multiDetentionCheckBox.setVisibility(View.VISIBLE);

                // When minors are present, the alternative strings are used, and the already-owned
                // notice then gets the label in lower case instead of upper case.
                if(subscriptionEligibility.presenceMineurs) {
                    multiDetentionCheckBox.setText(getResources().getString(R.string.subscription_multi_detention_other_person, subscriptionProduct.libelle.toUpperCase()));
                    allReadyOwnedProductTextView.setText(getResources().getString(R.string.subscription_allready_owned_product_other, subscriptionProduct.libelle.toLowerCase()));
                } else {
                    multiDetentionCheckBox.setText(getResources().getString(R.string.subscription_multi_detention, subscriptionProduct.libelle.toUpperCase()));
                    allReadyOwnedProductTextView.setText(getResources().getString(R.string.subscription_allready_owned_product, subscriptionProduct.libelle.toUpperCase()));
                }
            }

            if (subscriptionEligibility.controleResidence) {
                residenceCheckBox.setChecked(false);
                residenceCheckBox.setVisibility(View.VISIBLE);
            }

            if (subscriptionEligibility.controleResidenceFiscale) {
                residenceFiscaleCheckBox.setChecked(false);
                residenceFiscaleCheckBox.setVisibility(View.VISIBLE);
            }

            // The conditions notice appears as soon as at least one of the three checks is
            // required.
            if (subscriptionEligibility.controleMultiDetention
                    || subscriptionEligibility.controleResidence
                    || subscriptionEligibility.controleResidenceFiscale) {
                needConditionTextView.setVisibility(View.VISIBLE);
            }

            // Labels are added in list order, so the picker's selected index is also an index into
            // listeComptes, which nextStep relies on. Example label: "Compte n°" + formatted
            // number + " / " + trimmed title.
            List<Account> accounts = subscriptionEligibility.listeComptes;
            if (accounts != null) {
                ArrayList<String> accountsStrings = new ArrayList<>();

                for (Account account : accounts) {
                    accountsStrings.add("Compte n°" + account.numeroFormate + " / " + account.intitule.trim());
                }

                accountCombo.setValues(accountsStrings);
            }

            // This runs last so the visibilities reflect the checkboxes that were just reset.
            updateComponentsVisibility();
        }
    }

    /**
     * Posts a tracking tag "sousc_" + functional identifier, then requests the details by
     * technical identifier. On success the result is cached even if the fragment is detached, but
     * it is displayed only when attached. On failure the error goes to the host activity's error
     * manager.
     */
    private void getEligibilityDetails() {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        CRMManager.postEventTag("sousc_" + subscriptionProduct.identifiantFonctionnel);

        SubscriptionManager manager = new SubscriptionManager();

        manager.getSubscriptionProductDetails(subscriptionProduct.identifiantTechnique, new Callback<SubscriptionEligibility>() {
            @Override
            public void success(SubscriptionEligibility response) {
                loadingView.close();

                subscriptionEligibility = response;

                if (getActivity() != null)
                    displayEligibility();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * The checks run in order, and only the first failing one shows its message. All three boxes
     * must be checked, then the selected index must lie within listeComptes, where a negative
     * index means no selection. Example with 2 accounts: index 2 is rejected and index 1 is
     * accepted.
     */
    private void nextStep() {

        if (!multiDetentionCheckBox.isChecked()) {
            String message = getResources().getString(R.string.subscription_multi_detention_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                    message, null);
        } else if (!residenceCheckBox.isChecked()) {
            String message = getResources().getString(R.string.subscription_residence_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                    message, null);
        } else if (!residenceFiscaleCheckBox.isChecked()) {
            String message = getResources().getString(R.string.subscription_residence_fiscale_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                    message, null);
        } else if (accountCombo.getSelectedIndex() < 0
                || accountCombo.getSelectedIndex() >= subscriptionEligibility.listeComptes.size()) {
            String message = getResources().getString(R.string.subscription_account_error);
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante",
                    message, null);
        } else {
            // Si tout est complété correctement
            Account selectedAccount = subscriptionEligibility.listeComptes.get(accountCombo.getSelectedIndex());

            // The account is stored statically because step 3 reads it back through
            // getSelectedAccount rather than from arguments.
            SubscriptionManager.setSelectedAccount(selectedAccount);

            getSubscriptionForm(selectedAccount.numero);
        }
    }

    /**
     * Fetches the form for the chosen account number. On success it posts the
     * "souscription_<id>_demarrer" tag only for a non-empty functional identifier, and navigates
     * only while the fragment is attached.
     */
    private void getSubscriptionForm(String accountNumber) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        SubscriptionManager manager = new SubscriptionManager();

        manager.getSubscriptionProductForm(accountNumber, new Callback<SubscriptionForm>() {
            @Override
            public void success(SubscriptionForm response) {
                loadingView.close();

                Log.e("SUBSCRIPT_DEBUG", "subscriptionProduct : " + subscriptionProduct.identifiantFonctionnel );

                if (subscriptionProduct.identifiantFonctionnel != null && ! subscriptionProduct.identifiantFonctionnel.isEmpty()) {
                    CRMManager.postEventTag("souscription_" +
                            subscriptionProduct.identifiantFonctionnel +
                            "_demarrer");
                }

                if (getActivity() != null) {
                    Bundle data = new Bundle();
                    // Step 2 reads the form and the functional identifier under these keys.
                    data.putSerializable(SubscriptionStep2Fragment.KEY_FORM, response);
                    data.putSerializable(SubscriptionStep2Fragment.KEY_ID_FONC, subscriptionProduct.identifiantFonctionnel);

                    SubscriptionStep2Fragment step2Fragment = new SubscriptionStep2Fragment();
                    step2Fragment.setArguments(data);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The back-stack entry makes Back return to this fragment, whose cached
                    // eligibility is then redisplayed in onStart.
                    transaction.addToBackStack("Seconde étape d'une souscription livret épargne");
                    transaction.replace(R.id.fragment, step2Fragment);
                    transaction.commit();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }
}
