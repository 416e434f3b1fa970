/*
 * Renders the certification step of a savings subscription and, once the user confirms, sends the
 * subscription and moves on to step 5. onCreateView reads the current product, eligibility flags
 * and form from SubscriptionManager's static getters. It puts the product label into each
 * certification text, hides the tax-residence, multi-holding and protection sections when their
 * flags are off, and wires buttons that open documents. The next button runs nextStep, which
 * checks the required boxes and calls confirmProductSubscription behind a loading overlay. On
 * success it posts CRM tags and shows SubscriptionStep5Fragment.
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
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionEligibility;
import fr.galsavio.fr.data.models.Subscription.SubscriptionForm;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

/**
 * Savings subscription step 4: certifications before confirming the subscription
 */

public class SubscriptionStep4Fragment extends BREDFragment {
    /**
     * Bound on every onCreateView and checked first by nextStep.
     */
    private CheckBox generalCheckBox;
    /**
     * Only bound when the protection option is selected in the form; otherwise it stays null,
     * which nextStep reads as having no protection box to check.
     */
    private CheckBox protectCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subscription_step_4, container, false);

        // Common prefix of the document URLs on this screen; for example, the information sheet
        // opens the base URL + "/applications/souscriptionepargne/getDocumentFixe/FIPC".
        String urlDocument = Config.getBaseURL() + "/applications/souscriptionepargne/";

        // All three values come from static state in SubscriptionManager and are dereferenced
        // below without null checks, so they must be set before this view is created.
        SubscriptionAvailableProduct currentsubscriptionProduct = SubscriptionManager.getCurrentsubscriptionProduct();
        SubscriptionEligibility subscriptionEligibility = SubscriptionManager.getSubscriptionEligibility();
        SubscriptionForm currentSubscriptionForm = SubscriptionManager.getCurrentSubscriptionForm();

        TextView textView = root.findViewById(R.id.cguTextView);
        // The product label is inserted into the format string, as it is for every certification
        // text below.
        textView.setText(getResources().getString(R.string.subscription_certify_cgu, currentsubscriptionProduct.libelle));

        Button informationSheetButton = root.findViewById(R.id.informationSheetButton);
        informationSheetButton.setOnClickListener(v -> {
            Document.showDocument("FICHE D'INFORMATION", urlDocument + "getDocumentFixe/FIPC", getFragmentManager());
        });

        Button cguButton = root.findViewById(R.id.cguButton);
        cguButton.setOnClickListener(v -> {
            Document.showDocument("CONDITIONS GÉNÉRALES", urlDocument + "getDocumentFixe/CG", getFragmentManager());
        });

        Button cpuButton = root.findViewById(R.id.cpuButton);
        cpuButton.setOnClickListener(v -> {
            // Unlike the two documents above, this one comes from getDocument rather than
            // getDocumentFixe and is shown through showDocumentOld.
            Document.showDocumentOld("CONDITIONS PARTICULIÈRES", urlDocument + "getDocument/CPE", getFragmentManager());
        });

        // If the subscription launches a verification of the tax residence, we show the part to certify the domiciliation
        if(!subscriptionEligibility.controleResidenceFiscale) {
            LinearLayout domiciliationLayout = root.findViewById(R.id.domiciliationLayout);
            domiciliationLayout.setVisibility(View.GONE);
        }

        // If the subscription launches a verification of the same product already held, we show the part to certify that no such product is held
        if(subscriptionEligibility.controleMultiDetention) {
            TextView sameProductTextView = root.findViewById(R.id.sameProductTextView);
            sameProductTextView.setText(getResources().getString(R.string.subscription_certify_no_other_same_product, currentsubscriptionProduct.libelle));
        } else {
            LinearLayout multiDetentionLayout = root.findViewById(R.id.multiDetentionLayout);
            multiDetentionLayout.setVisibility(View.GONE);
        }

        TextView openingUnderConditionTextView = root.findViewById(R.id.openingUnderConditionTextView);
        openingUnderConditionTextView.setText(getResources().getString(R.string.subscription_certify_inform_opening_under_conditions, currentsubscriptionProduct.libelle));

        // The protection option adds its own four documents and a second required checkbox;
        // without it the whole protection block is hidden and protectCheckBox is never bound.
        if (currentSubscriptionForm.potectionEpargneSelected) {
            TextView certifyProtectionTextView = root.findViewById(R.id.certifyProtectionTextView);
            certifyProtectionTextView.setText(getResources().getString(R.string.subscription_certify_protection, currentsubscriptionProduct.libelle));

            Button protectAdviseButton = root.findViewById(R.id.protectAdviseButton);
            protectAdviseButton.setOnClickListener(v -> {
                Document.showDocument("NOTICE D'INFORMATION", urlDocument + "getDocumentFixe/FS/PE", getFragmentManager());
            });

            Button protectInformationSheetButton = root.findViewById(R.id.protectInformationSheetButton);
            protectInformationSheetButton.setOnClickListener(v -> {
                Document.showDocument("FICHE D'INFORMATION", urlDocument + "getDocumentFixe/FIPC/PE", getFragmentManager());
            });

            Button protectInformationNoticeButton = root.findViewById(R.id.protectInformationNoticeButton);
            protectInformationNoticeButton.setOnClickListener(v -> {
                Document.showDocument("NOTICE D'INFORMATION", urlDocument + "getDocumentFixe/NOT/PE", getFragmentManager());
            });

            Button protectCpuButton = root.findViewById(R.id.protectCpuButton);
            protectCpuButton.setOnClickListener(v -> {
                Document.showDocumentOld("CONDITIONS PARTICULIÈRES", urlDocument + "getDocument/CPE/PE", getFragmentManager());
            });

            protectCheckBox = root.findViewById(R.id.protectCheckBox);
        } else {
            LinearLayout protectLayout = root.findViewById(R.id.protectLayout);
            protectLayout.setVisibility(View.GONE);
        }

        generalCheckBox = root.findViewById(R.id.generalCheckBox);
        generalCheckBox.setText(getResources().getString(R.string.subscription_certify_inform_read, currentsubscriptionProduct.libelle));

        Button previousStepButton = root.findViewById(R.id.previousStepButton);
        Button nextStepButton = root.findViewById(R.id.nextStepButton);

        previousStepButton.setOnClickListener(v -> {
            // Going back finishes the hosting activity instead of popping a fragment.
            getActivity().finish();
        });

        nextStepButton.setOnClickListener(v -> {
            nextStep();
        });

        return root;
    }

    private void nextStep() {
        // Checks run in order and the later one is guarded by isValid, so one tap raises at most
        // one alert: an unchecked general box hides any complaint about the protection box.
        boolean isValid = true;

        if (!generalCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation demandée",
                    "Merci de cocher la case qui confirme que vous avez pris connaissance des informations relative au livret.", null);
            isValid = false;
        }

        // The null test skips this check when the protection block was hidden and its checkbox
        // never bound.
        if (isValid && protectCheckBox != null && !protectCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation demandée",
                    "Merci de cocher la case qui confirme que vous avez pris connaissance des informations relative à la Protection Epargne.", null);
            isValid = false;
        }

        if (isValid) {
            final LoadingView loadingView = new LoadingView(getActivity());
            // The overlay is laid over the fragment's root view, cast to ViewGroup and filling it;
            // if the view is already gone, the request still runs without an overlay.
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // Sends the confirmation; both callbacks close the overlay first, so it does not stay
            // up after a reply of either kind.
            new SubscriptionManager().confirmProductSubscription(new Callback<Boolean>() {
                @Override
                public void success(Boolean aBoolean) {
                    loadingView.close();
                    SubscriptionAvailableProduct currentsubscriptionProduct = SubscriptionManager.getCurrentsubscriptionProduct();
                    // Two CRM tags per confirmation: the product's functional identifier alone,
                    // then wrapped as souscription_<id>_valider, e.g. ABC gives
                    // souscription_ABC_valider.
                    CRMManager.postEventTag(currentsubscriptionProduct.identifiantFonctionnel);
                    CRMManager.postEventTag("souscription_" + currentsubscriptionProduct.identifiantFonctionnel + "_valider");
                    // The reply can arrive after the fragment is detached; then getActivity is
                    // null and showNextStep, which dereferences it, is skipped.
                    if (getActivity() != null) {
                        showNextStep();
                    }
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();
                    // The cast means this fragment must be hosted by a BREDActivity for errors to
                    // reach its error manager.
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    private void showNextStep() {
        SubscriptionStep5Fragment subscriptionStep5Fragment = new SubscriptionStep5Fragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Using add rather than replace keeps this step under step 5, and the back-stack entry
        // lets Back remove step 5 and show this step again.
        transaction.addToBackStack("Cinquième étape d'une souscription livret épargne");
        transaction.add(R.id.fragment, subscriptionStep5Fragment);
        transaction.commit();
    }
}
