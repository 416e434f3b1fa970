/*
 * Second step of a PEL subscription. It builds an entry form from the SubscriptionPELForm passed
 * in the arguments, collects the user's choices and sends them to the server. On success it pushes
 * the third step with the server's answer. onCreateView reads the form and binds the views,
 * onStart renders the form through displayForm, and the next button runs nextStep, which checks
 * two index choices before calling validPELProductForm. The chosen account index and periodicity
 * index are mapped back into postesSelect and listePeriodicite, so those lists must keep the order
 * used to fill the widgets. The previous button finishes the whole hosting activity instead of
 * popping a fragment.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELForm;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELFormAnswer;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELPoste;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPeriodicity;
import fr.galsavio.fr.data.models.components.BUIAutomaticDeposit;
import fr.galsavio.fr.data.models.components.BUICheckGroup;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.data.models.components.BUIInitialDeposit;
import fr.galsavio.fr.data.models.components.BUISlider;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundAutomaticDeposit;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.ui.views.components.BREDCompoundInitialDeposit;
import fr.galsavio.fr.ui.views.components.BREDCompoundRente;
import fr.galsavio.fr.ui.views.components.BREDCompoundSlider;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionPELStep2Fragment extends BREDFragment {

    /**
     * Argument key under which the caller stores the serialized SubscriptionPELForm; onCreateView
     * reads it back with the same key.
     */
    public static String KEY_FORM = "form";

    /**
     * Form data received from the previous screen; it stays null when no arguments were set, and
     * onStart then renders nothing.
     */
    private SubscriptionPELForm subscriptionForm;

    private TextView productTitleTextView;
    private BREDCompoundSlider durationSlider;
    private TextView rateTextView;
    private TextView bonusRateTextView;
    private BREDCompoundInitialDeposit initialDepositView;
    private BREDCompoundAutomaticDeposit automaticDepositView;
    private BREDCompoundRente renteView;
    private LinearLayout protectLayout;
    /**
     * Reset to false in each onCreateView, so a newly inflated view hierarchy is filled again by
     * the next onStart.
     */
    private boolean formDisplayed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The cast expects a SubscriptionPELForm under KEY_FORM; a missing key leaves
            // subscriptionForm null.
            subscriptionForm = (SubscriptionPELForm)args.getSerializable(KEY_FORM);
        }

        View view = inflater.inflate(R.layout.fragment_subscription_step_2, container, false);
        formDisplayed = false;

        productTitleTextView = view.findViewById(R.id.titleTextView);
        durationSlider = view.findViewById(R.id.durationSlider);
        rateTextView = view.findViewById(R.id.rateTextView);
        bonusRateTextView = view.findViewById(R.id.bonusRateTextView);
        initialDepositView = view.findViewById(R.id.initialDepositView);
        automaticDepositView = view.findViewById(R.id.automaticDepositView);
        renteView = view.findViewById(R.id.renteView);
        protectLayout = view.findViewById(R.id.protectLayout);

        AppCompatButton previousStepButton = view.findViewById(R.id.previousStepButton);
        AppCompatButton nextStepButton = view.findViewById(R.id.nextStepButton);

        // Going back from this step closes the hosting activity and leaves the subscription flow
        // altogether.
        previousStepButton.setOnClickListener(v -> {
            hideSoftKeyboard();
            getActivity().finish();
        });

        nextStepButton.setOnClickListener(v -> nextStep());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The form is rendered once per created view, so coming back to this fragment keeps the
        // user's choices.
        if (subscriptionForm != null && !formDisplayed) {
            displayForm();
            formDisplayed = true;
        }
    }

    private void displayForm() {
        // Rendering needs both the form and the views bound in onCreateView; the title view stands
        // in as the check that binding has happened.
        if (subscriptionForm == null || productTitleTextView == null) {
            return;
        }

        // Slider de durée
        // ---------------

        BUISlider durationSliderComponent = new BUISlider();

        durationSliderComponent.sliderMinValue = subscriptionForm.dureeMin;
        durationSliderComponent.sliderMaxValue = subscriptionForm.dureeMax;
        // The duration slider starts at the shortest allowed value; for example, with dureeMin 4
        // and dureeMax 10 it shows 4 first.
        durationSliderComponent.sliderValue = durationSliderComponent.sliderMinValue;
        durationSlider.setComponent(durationSliderComponent);

        // Taux
        // ----

        rateTextView.setVisibility(View.GONE);
        // Both rate labels stay hidden for this product, so no rate is shown during this step.
        bonusRateTextView.setVisibility(View.GONE);

        // Montant initial
        // ---------------

        String depositLimit = getResources().getString(R.string.subscription_deposit_limit, "" + subscriptionForm.versementInitialMin, "" + subscriptionForm.versementInitialMax, "€");

        BUIInitialDeposit initialDepositComponent = new BUIInitialDeposit();

        initialDepositComponent.limit = depositLimit;

        BUISlider initialDepositAmountSliderComponent = new BUISlider();

        initialDepositAmountSliderComponent.sliderMinValue = subscriptionForm.versementInitialMin;
        initialDepositAmountSliderComponent.sliderMaxValue = subscriptionForm.versementInitialMax;
        initialDepositComponent.amountSlider = initialDepositAmountSliderComponent;

        ArrayList<String> accountsList = new ArrayList<>();

        // Each entry reads "libelle n°numero" followed by the trimmed holder name on a second
        // line; the list position equals the index in postesSelect, which sendFilledForm uses to
        // find the chosen poste.
        for (SubscriptionPELPoste postes : subscriptionForm.postesSelect) {
            accountsList.add(postes.libelle + " n°" + postes.numero + "\n" + postes.nom.trim());
        }

        BUICombo initialAccountChoiceComponent = new BUICombo();

        initialAccountChoiceComponent.sourceValues = accountsList;
        initialDepositComponent.accountCombo = initialAccountChoiceComponent;
        initialDepositView.setComponent(initialDepositComponent);

        // Versement automatique
        // ---------------------

        String automaticDepositLimit = getResources().getString(R.string.subscription_deposit_limit, "" + subscriptionForm.versementMensuelMin, "" + subscriptionForm.versementMensuelMax, "€");

        BUIAutomaticDeposit automaticDepositComponent = new BUIAutomaticDeposit();

        automaticDepositComponent.limit = automaticDepositLimit;
        automaticDepositComponent.optional = false;
        // The automatic deposit has its own slider bounded by the monthly limits, and reuses the
        // initial deposit account combo object, so it shares its account list.
        BUISlider automaticDepositAmountSliderComponent = new BUISlider();

        automaticDepositAmountSliderComponent.sliderMinValue = Integer.valueOf(subscriptionForm.versementMensuelMin);
        automaticDepositAmountSliderComponent.sliderMaxValue = Integer.valueOf(subscriptionForm.versementMensuelMax);
        automaticDepositComponent.amountSlider = automaticDepositAmountSliderComponent;

        ArrayList<String> accountsChoiceList = new ArrayList<>();
        accountsChoiceList.add(subscriptionForm.compteChoisiLabel.trim());

        automaticDepositComponent.accountCombo = initialAccountChoiceComponent;

        ArrayList<String> periodicitiesList = new ArrayList<>();

        // Labels are added in listePeriodicite order, so the index selected in the check group
        // points back to the same entry when its code is sent.
        for (SubscriptionPeriodicity periodicities : subscriptionForm.listePeriodicite) {
            periodicitiesList.add(periodicities.libelle);
        }

        BUICheckGroup periodicityCheckGroupComponent = new BUICheckGroup();

        periodicityCheckGroupComponent.setSelectableValues(periodicitiesList);
        automaticDepositComponent.periodicityCheckGroup = periodicityCheckGroupComponent;
        automaticDepositComponent.endless = true;
        automaticDepositView.setComponent(automaticDepositComponent);

        // Rente
        // -----

        renteView.setVisibility(View.GONE);

        // Protection
        // ----------

        if (subscriptionForm.protectionEpargne) {
            protectLayout.setVisibility(View.VISIBLE);

            TextView descriptionTextView = protectLayout.findViewById(R.id.protectDescriptionTextView);

            descriptionTextView.setText(getResources().getString(R.string.subscription_protect_description, SommeNumberFormat.formatMoney(subscriptionForm.cotisationProtectionEpargne)));

            TextView moreTextView = protectLayout.findViewById(R.id.protectMoreTextView);

            moreTextView.setText("Pour en savoir plus consultez la proposition valant avis de conseil de la Protection Epargne et la fiche d'informations pré-contractuelles.");

            AppCompatButton protectDocumentButton = protectLayout.findViewById(R.id.protectionDocumentButton);

            protectDocumentButton.setText("FICHE D'INFORMATIONS");
            // Opens a static PDF served from the configured base URL, using this fragment's
            // fragment manager to show it.
            protectDocumentButton.setOnClickListener(v -> Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/documentPdf/getPdfStatic/ENSAVOIRPLUSPE/inline", getFragmentManager()));

            AppCompatButton protectPropositionButton = protectLayout.findViewById(R.id.protectionPropositionButton);

            // The proposition and notice buttons get their text and document links but stay
            // hidden; changing their visibility is enough to expose them.
            protectPropositionButton.setVisibility(View.GONE);
            protectPropositionButton.setText("PROPOSITION");
            protectPropositionButton.setOnClickListener(v -> Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/FS/PE", getFragmentManager()));

            AppCompatButton protectNoticeButton = protectLayout.findViewById(R.id.protectionNoticeButton);

            protectNoticeButton.setVisibility(View.GONE);
            protectNoticeButton.setText("NOTICE D'INFORMATIONS");
            protectNoticeButton.setOnClickListener(v -> Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/NOT/PE", getFragmentManager()));
        } else {
            protectLayout.setVisibility(View.GONE);
        }
    }

    private void nextStep() {
        // Closes the keyboard first, then validates and sends the form.
        hideSoftKeyboard();
        sendFilledForm();
    }

    /**
     * Builds the request map keyed by server field names. A missing initial account or a missing
     * periodicity shows an alert and returns without sending. Otherwise the map is posted, and a
     * successful answer opens step three.
     */
    private void sendFilledForm() {
        HashMap<String, Object> formParameters = new HashMap<>();

        // Montant initial
        formParameters.put("montantOuverture", initialDepositView.getCompoundValue());
        // A negative index means no account has been picked in the initial deposit combo.
        int selectedAccountIndex = initialDepositView.getInitialDepositAccountIndex();
        if (selectedAccountIndex < 0) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de sélectionner un compte pour le versement initial", null);
        } else {
            // Maps the combo position back to postesSelect and sends the poste key, not the label
            // shown on screen.
            formParameters.put("lePosteVir", subscriptionForm.postesSelect.get(selectedAccountIndex).key);
            // The start date comes from a date view found by id in this fragment's view and is
            // sent as a zero-padded day, month and four-digit year separated by slashes.
            formParameters.put("dateVir", DateFormatter.format("dd/MM/yyyy", ((BREDCompoundDate)getView().findViewById(R.id.startingDate)).getCompoundValue().getTime()));

            // Durée
            formParameters.put("duree", durationSlider.getCompoundValue());

            // Versement automatique
            formParameters.put("montantVirPerm", automaticDepositView.getAutomaticAmount());
            // A negative index means no periodicity is checked in the automatic deposit group.
            int selectedPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();

            if (selectedPeriodicityIndex < 0) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de sélectionner la récurrence des versements automatiques", null);
            } else {
                // Sends the periodicity code, not its display label.
                formParameters.put("periodicite", subscriptionForm.listePeriodicite.get(selectedPeriodicityIndex).code);

                // Protection
                CheckBox acceptProtectCheckBox = protectLayout.findViewById(R.id.acceptProtectCheckBox);

                // A missing checkbox counts as declined, so protection is false when the layout
                // has no such box.
                formParameters.put("protection", acceptProtectCheckBox != null && acceptProtectCheckBox.isChecked());

                // Envoi du formulaire
                LoadingView loadingView = new LoadingView(getActivity());

                if (getView() != null) {
                    ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }

                SubscriptionManager subscriptionManager = new SubscriptionManager();

                subscriptionManager.validPELProductForm(formParameters, new Callback<SubscriptionPELFormAnswer>() {
                    @Override
                    public void success(final SubscriptionPELFormAnswer response) {
                        loadingView.close();
                        // The callback may arrive after the fragment has left its activity; this
                        // check avoids tagging and navigating without one.
                        if (getActivity() != null) {
                            // The minor or adult lookup runs alongside navigation. showNextStep
                            // does not wait for it, and if the lookup fails no tag is posted.
                            UserManager.isAccountFromMinor(subscriptionForm.postesSelect.get(selectedAccountIndex).numero, new Callback<Boolean>() {
                                @Override
                                public void success(Boolean response) {
                                    if (response) {
                                        // Tag majeur / mineur de la souscription PEL
                                        CRMManager.postEventTag("souscription_PELBRED_mineur");
                                    }
                                    else {
                                        CRMManager.postEventTag("souscription_PELBRED_majeur");
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                }
                            });


                            // Passage à l'étape suivante
                            showNextStep(response);
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        loadingView.close();
                        // Errors go to the hosting activity's error manager, which requires that
                        // activity to be a BREDActivity.
                        if (getActivity() != null) {
                            ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Pushes step three with the server's answer. It uses add with addToBackStack, so step three's
     * back button, which pops the back stack, returns to this fragment.
     */
    private void showNextStep(SubscriptionPELFormAnswer subscriptionPELFormAnswer) {
        Bundle args = new Bundle();

        args.putSerializable(SubscriptionPELStep3Fragment.KEY_FORM, subscriptionPELFormAnswer);

        Fragment fragment = new SubscriptionPELStep3Fragment();

        fragment.setArguments(args);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        transaction.addToBackStack("Troisième étape d'une souscription PEL");
        transaction.add(R.id.fragment, fragment);
        transaction.commit();
    }

    // Utils
    // -----

    public void hideSoftKeyboard() {
        // Does nothing when no view in the activity has focus, because hiding the keyboard
        // requires a focused window's token.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Find the currently focused view, so we can grab the correct window token from it.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }
}
