/*
 * Shows the fourth PEL subscription screen, where the user reads the terms, opens the related PDF
 * documents and ticks the required confirmation boxes before the subscription is submitted.
 * onCreateView reads the form answer from the fragment arguments and puts its support account into
 * the texts. It then either wires the optional protection section or hides it. nextStep checks the
 * boxes in a fixed order, covers the screen with a loading view and calls
 * SubscriptionManager.validPELSubscription. Step 5 is pushed onto the activity's back stack only
 * on success; failures go to the host activity's error manager.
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
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELFormAnswer;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

public class SubscriptionPELStep4Fragment extends BREDFragment {

    /**
     * Form answer read from the arguments; its compteSupport is inserted into two texts and its
     * protection flag decides whether the protection section is wired.
     */
    private SubscriptionPELFormAnswer subscriptionForm;

    private CheckBox generalCheckBox;

    /**
     * Both protection check boxes are assigned only when the form has protection; otherwise they
     * stay null, and nextStep relies on that null to skip their checks.
     */
    private CheckBox protectAuthorizationCheckBox;
    private CheckBox protectCheckBox;

    /**
     * Argument key under which callers put the serialized SubscriptionPELFormAnswer; onCreateView
     * reads the form's fields while building the texts, so the form is required for this screen.
     */
    public static String KEY_FORM = "form";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            subscriptionForm = (SubscriptionPELFormAnswer) bundle.getSerializable(KEY_FORM);
        }

        View rootView = inflater.inflate(R.layout.fragment_subscription_pel_step_4, container, false);


        // Prefix for the pre-contractual information sheet link built in the protection section.
        final String subscriptionDocumentsURL = Config.getBaseURL() + "/SouscriptionTransac/";

        // CGU
        TextView cguTextView = (TextView) rootView.findViewById(R.id.cguTextView);
        cguTextView.setText("Avoir pris connaissance des Conditions Générales du PEL ainsi que des Conditions Particulières et les accepter sans restriction ni réserve.");

        AppCompatButton informationSheetButton = (AppCompatButton) rootView.findViewById(R.id.informationSheetButton);
        informationSheetButton.setVisibility(View.GONE);

        AppCompatButton cguButton = (AppCompatButton) rootView.findViewById(R.id.cguButton);
        // Opens the general conditions PDF in the document viewer, built from the same base URL as
        // the other document links.
        cguButton.setOnClickListener(v -> {
            Document.showDocument(
                    "CONDITIONS GÉNÉRALES",
                    Config.getBaseURL() + "/applications/documentPdf/getPdfStatic/Conditions_Generales_PEL/inline"
                    , getFragmentManager());
        });

        Button cpuButton = (AppCompatButton)rootView.findViewById(R.id.cpuButton);
        // Pops the activity's back stack instead of opening a document, so the user returns to the
        // fragment shown before the last added transaction.
        cpuButton.setOnClickListener(v -> {
            getActivity().getSupportFragmentManager().popBackStack();
        });

        // domiciliationLayout
        LinearLayout domiciliationLayout =  rootView.findViewById(R.id.domiciliationLayout);
        domiciliationLayout.setVisibility(View.GONE);

        // sameProductTextView
        TextView sameProductTextView = rootView.findViewById(R.id.sameProductTextView);
        sameProductTextView.setText("Être informé de l'interdiction qui m'est faite par la Loi d'être titulaire de plus d'un PEL ainsi que des sanctions auxquelles je m'exposerais dans le cas où je ne respecterais pas cette interdiction.");

        // informRetractationTextView
        TextView informRetractationTextView = rootView.findViewById(R.id.informRetractationTextView);
        informRetractationTextView.setText("Etre informé que je dispose d'un délai de rétractation de 14 jours à compter du mail d'acceptation de ma demande adressé par la BRED, auquel cas je serais remboursé des sommes versées dans les meilleurs délais.");

        // openingUnderConditionTextView
        TextView openingUnderConditionTextView = rootView.findViewById(R.id.openingUnderConditionTextView);
        // The support account number is spliced into the text so the user sees which account the
        // first payment is taken from.
        String openingUnderConditionText = "Avoir demandé expressément à ce que mon contrat soit exécuté avant l'issue du délai de rétractation et autorise la "+getString(R.string.app_name)+" à prélever dès à présent, sur mon compte "+subscriptionForm.compteSupport+" la somme équivalente au premier versement sur le PEL.\n\n" +
                "Être informé que le PEL ne sera pas ouvert si le compte à débiter pour le versement ne présente pas la provision suffisante et que l'ouverture du PEL est soumise à l'acceptation de ma demande par la BRED.";
        openingUnderConditionTextView.setText(openingUnderConditionText);



        // The protection texts, document buttons and the two extra check boxes are set up only in
        // this branch; otherwise the whole layout is hidden and the check box fields stay null.
        if( subscriptionForm.protection ) {

            // Certification
            TextView cguProtectionTextView = (TextView) rootView.findViewById(R.id.cguProtectionTextView);
                cguProtectionTextView.setText("Avoir pris connaissance la fiche d'informations pré-contractuelles, la notice d'information, des conditions particulières du contrat Protection Epargne et les accepter sans réserve.");
            TextView certifyProtectionTextView = (TextView) rootView.findViewById(R.id.certifyProtectionTextView);
            certifyProtectionTextView.setText("Avoir pris connaissance de la faculté de renonciation attachée au contrat Protection Epargne.");



            // Information sheet
            Button protectAdviseButton = (AppCompatButton)rootView.findViewById(R.id.protectAdviseButton);
            protectAdviseButton.setOnClickListener(v -> {
                Document.showDocument("NOTICE D'INFORMATION",Config.getBaseURL()+"/applications/documentPdf/getPdfStatic/NOTICEPE", getFragmentManager());
            });
            // The listener is attached but the button is hidden, so it only becomes tappable if
            // its visibility is changed again; the information sheet button below gets the same
            // treatment.
            protectAdviseButton.setVisibility(View.GONE);

            Button protectInformationSheetButton = (AppCompatButton)rootView.findViewById(R.id.protectInformationSheetButton);
            protectInformationSheetButton.setOnClickListener(v -> {
                Document.showDocument("FICHE D'INFORMATION",subscriptionDocumentsURL+"getDocumentFixe/FIPC/PE", getFragmentManager());
            });
            protectInformationSheetButton.setVisibility(View.GONE);

            // Notice d'information
            Button protectInformationNoticeButton = (AppCompatButton)rootView.findViewById(R.id.protectInformationNoticeButton);
            protectInformationNoticeButton.setOnClickListener(v -> {
                // Only visible notice link in this section; its path differs from the hidden
                // button's by the trailing inline segment.
                Document.showDocument("NOTICE D'INFORMATION",Config.getBaseURL()+"/applications/documentPdf/getPdfStatic/NOTICEPE/inline", getFragmentManager());
            });

            // CPU
            Button protectCpuButton = (AppCompatButton)rootView.findViewById(R.id.protectCpuButton);
            protectCpuButton.setOnClickListener(v -> {
                getActivity().getSupportFragmentManager().popBackStack();
            });

            protectCheckBox = rootView.findViewById(R.id.protectCheckBox);

            protectAuthorizationCheckBox = rootView.findViewById(R.id.protectAuthorizationCheckBox);
            // The authorization text also names the support account that the protection contract
            // is debited from.
            protectAuthorizationCheckBox.setText("J'autorise le réglement du contrat Protection Epargne par débit sur mon compte "+subscriptionForm.compteSupport+".");

        } else {

            // Hide the Protection Epargne section
            LinearLayout protectLayout = (LinearLayout) rootView.findViewById(R.id.protectLayout);
            protectLayout.setVisibility(View.GONE);

        }

        generalCheckBox = (CheckBox) rootView.findViewById(R.id.generalCheckBox);
        generalCheckBox.setText("J'ai pris connaissance des Conditions Générales et des Conditions Particulières du PEL");

        Button previousStepButton = (AppCompatButton) rootView.findViewById(R.id.previousStepButton);
        Button nextStepButton = (AppCompatButton) rootView.findViewById(R.id.nextStepButton);

        // Back closes the whole subscription activity rather than popping to an earlier step.
        previousStepButton.setOnClickListener(view -> getActivity().finish());
        nextStepButton.setOnClickListener(view -> nextStep());

        return rootView;
    }

    // Show next step (step 5)
    private void nextStep() {


        // Each check stops at the first unchecked box, so a tap shows at most one alert and
        // nothing is submitted until every required box is ticked.
        if (!generalCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                                                       "Confirmation demandée",
                                                       "Merci de cocher la case qui confirme que vous avez pris connaissance des informations relative au livret.",
                                                       null);
            return;
        }

        // Applies only when the protection branch assigned the box; without protection the field
        // is null and the check is skipped, as is the authorization check below.
        if (protectCheckBox != null && !protectCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                                                       "Confirmation demandée",
                                                       "Merci de cocher la case qui confirme que vous avez pris connaissance des informations relative à la Protection Epargne.",
                                                       null);
            return;
        }

        if (protectAuthorizationCheckBox != null && !protectAuthorizationCheckBox.isChecked()) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                                                       "Confirmation demandée",
                                                       "Merci de cocher la case qui confirme que vous autorisez le réglement du contrat Protection Epargne.",
                                                       null);
            return;
        }

        // Overlay spread over the whole fragment view to block input while the request runs; it is
        // added only when the view exists, but both callbacks close it regardless.
        final LoadingView loadingView = new LoadingView(getActivity());

        // The cast assumes the fragment's root view is a ViewGroup that can take a child.
        if (getView() != null) {
               ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                      LinearLayout.LayoutParams.MATCH_PARENT));
        }


        SubscriptionManager subscriptionManager = new SubscriptionManager();
        // The Boolean result is not inspected: any success callback counts as a validated
        // subscription, logs the event tag and moves on to step 5.
        subscriptionManager.validPELSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                loadingView.close();
                CRMManager.postEventTag("souscription_PELBRED_valider");
                // The activity check keeps the fragment manager from being touched after the
                // fragment was detached while the request was pending.
                if( getActivity() != null ) showNextStep();
            }


            @Override
            public void failure(BREDError bredError) {
                loadingView.close();
                // Errors are handed to the host activity's error manager; the cast requires the
                // host to extend the activity class it names.
                if( getActivity() != null ) ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(bredError);
            }
        });
    }

    // Load step5 View
    private void showNextStep() {
        SubscriptionPELStep5Fragment subscriptionStep5Fragment = new SubscriptionPELStep5Fragment();

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("Cinquième étape d'une souscription livret PEL" );
        // Step 5 is added on top of the shared fragment container rather than replacing step 4,
        // and the back-stack entry lets Back remove it and show this screen again.
        transaction.add(R.id.fragment, subscriptionStep5Fragment);
        transaction.commit();
    }
}
