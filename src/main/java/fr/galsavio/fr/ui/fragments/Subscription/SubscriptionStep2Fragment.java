/*
 * Runs the second step of a savings subscription. It reads a SubscriptionForm and a functional
 * identifier from the fragment arguments, builds the duration, initial-deposit, automatic-deposit,
 * minor-withdrawal and protection sections from that form, and sends the user's choices for
 * validation. When a form is present, onStart calls displayFormPEL for the PEL product, where
 * seek-bar and periodicity listeners recompute each deposit ceiling from the others; otherwise it
 * calls displayForm, where only the initial amount narrows the periodic ceiling. The next button
 * leads to sendFilledForm, which gathers the views' values into a criteria map, writes the picks
 * back into the form and, once SubscriptionManager.validProductForm succeeds, swaps in
 * SubscriptionStep3Fragment with that same form. The two transfer-slider fields are shared by the
 * listeners and are set only while a display method runs.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAutomaticDeposit;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionDuration;
import fr.galsavio.fr.data.models.Subscription.SubscriptionForm;
import fr.galsavio.fr.data.models.Subscription.SubscriptionInitialDeposit;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPeriodicity;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPoste;
import fr.galsavio.fr.data.models.components.BUIAutomaticDeposit;
import fr.galsavio.fr.data.models.components.BUICheckGroup;
import fr.galsavio.fr.data.models.components.BUICombo;
import fr.galsavio.fr.data.models.components.BUIDate;
import fr.galsavio.fr.data.models.components.BUIInitialDeposit;
import fr.galsavio.fr.data.models.components.BUISlider;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundAutomaticDeposit;
import fr.galsavio.fr.ui.views.components.BREDCompoundInitialDeposit;
import fr.galsavio.fr.ui.views.components.BREDCompoundRente;
import fr.galsavio.fr.ui.views.components.BREDCompoundSlider;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment state is the form from the arguments, the current product and cached views. The display
 * methods fill the views from the form, and sendFilledForm reads them back. Nothing is drawn until
 * onStart, so all views must be inflated first by onCreateView.
 */
public class SubscriptionStep2Fragment extends BREDFragment {

    //region Constants

    public static String KEY_FORM = "form";
    /**
     * Bundle keys a caller uses when building this fragment's arguments; the functional identifier
     * read under the second key is forwarded unchanged to step three and, when present, names the
     * marketing tag posted after validation.
     */
    public static String KEY_ID_FONC = "identifiantFonctionnel";

    //endregion

    //region Private properties

    private SubscriptionForm subscriptionForm;
    /**
     * Product held by SubscriptionManager when the view is created; its identifiantFonctionnel
     * picks the PEL layout in onStart and its libelle fills the minor description in
     * displayFormPEL. When it is null the generic form is shown.
     */
    private SubscriptionAvailableProduct subscriptionProduct;

    /**
     * Null when the arguments are missing or lack the key; in that case sendFilledForm skips the
     * marketing tag but still forwards the null value to step three.
     */
    private String identifiantFonctionnel;

    /**
     * Used only as a non-null guard at the top of both display methods; no text is written to it
     * in this class.
     */
    private TextView productTitleTextView;
    /**
     * Shown with dureeMin to dureeMax bounds when the form has a duration, hidden otherwise; its
     * currentValue is the multiplier and divisor in every PEL ceiling.
     */
    private BREDCompoundSlider durationSlider;
    /**
     * Shown with the product rate, or hidden when the rate is zero.
     */
    private TextView rateTextView;
    private TextView bonusRateTextView;
    /**
     * Compound view whose amount and account index sendFilledForm reads; the PEL duration listener
     * also pushes new limit text into it.
     */
    private BREDCompoundInitialDeposit initialDepositView;
    /**
     * Not looked up in the layout: it is the slider inside initialDepositView, assigned by
     * whichever display method builds the initial deposit, so it is null before onStart and stays
     * null when the form has no initial deposit.
     */
    private BREDCompoundSlider initTransferSlider;
    /**
     * Its selection state, amount, account index, periodicity index and start date are read in
     * sendFilledForm; its periodicity index also feeds every ceiling recomputation in the PEL form
     * and the initial-amount listener of the generic form.
     */
    private BREDCompoundAutomaticDeposit automaticDepositView;
    /**
     * The slider inside automaticDepositView. displayFormPEL always sets it, because that method
     * returns early without an automatic deposit; displayForm sets it only when one exists, and
     * its initial-amount listener returns before touching it otherwise.
     */
    private BREDCompoundSlider autoTransferSlider;
    /**
     * Hidden by both display methods and never filled.
     */
    private BREDCompoundRente renteView;
    /**
     * Containers whose checkboxes are looked up by id on each use instead of being cached;
     * sendFilledForm reads those checkboxes even when the container is hidden.
     */
    private LinearLayout mineurLayout;
    private LinearLayout protectLayout;

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are optional: without them subscriptionForm stays null, so onStart draws
        // nothing, and identifiantFonctionnel stays null.
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // The form comes back through Serializable; this instance is later mutated by
            // sendFilledForm and handed on to step three.
            subscriptionForm = (SubscriptionForm) bundle.getSerializable(KEY_FORM);
            identifiantFonctionnel = bundle.getString(KEY_ID_FONC);
        }

        // Read from the manager's current product, not from the arguments, so it reflects whatever
        // product the manager holds when the view is created.
        subscriptionProduct = SubscriptionManager.getCurrentsubscriptionProduct();

        // The layout is inflated without attaching, and its views are cached into fields so the
        // display methods called from onStart can fill them later.
        View rootView = inflater.inflate(R.layout.fragment_subscription_step_2, container, false);

        productTitleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        durationSlider = (BREDCompoundSlider) rootView.findViewById(R.id.durationSlider);
        rateTextView = (TextView) rootView.findViewById(R.id.rateTextView);
        bonusRateTextView = (TextView) rootView.findViewById(R.id.bonusRateTextView);
        initialDepositView = (BREDCompoundInitialDeposit) rootView.findViewById(R.id.initialDepositView);
        automaticDepositView = (BREDCompoundAutomaticDeposit) rootView.findViewById(R.id.automaticDepositView);
        renteView = (BREDCompoundRente) rootView.findViewById(R.id.renteView);
        protectLayout = (LinearLayout) rootView.findViewById(R.id.protectLayout);
        mineurLayout = (LinearLayout) rootView.findViewById(R.id.mineurLayout);

        AppCompatButton previousStepButton = (AppCompatButton) rootView.findViewById(R.id.previousStepButton);
        AppCompatButton nextStepButton = (AppCompatButton) rootView.findViewById(R.id.nextStepButton);

        // Going back finishes the whole activity rather than popping the back stack; the keyboard
        // is hidden first while the activity is still attached.
        previousStepButton.setOnClickListener(view -> {

            hideSoftKeyboard();
            getActivity().finish();
        });

        // Validation and navigation run through nextStep and finish asynchronously.
        nextStepButton.setOnClickListener(view -> {

            nextStep();
        });

        return rootView;
    }

    @Override
    public void onStart() {
        // The form is built on every start, so components are set again and listeners reassigned
        // each time the fragment returns to the foreground, for example after coming back from
        // step three.
        super.onStart();

        if(subscriptionForm != null)
        {
            // The PEL product is matched case-insensitively on its identifiantFonctionnel; a null
            // product falls through to the generic form.
            if(subscriptionProduct != null && subscriptionProduct.identifiantFonctionnel.equalsIgnoreCase("PELBRED"))
            {
                displayFormPEL();
            }
            else
            {
                displayForm();
            }
        }
    }

    //endregion

    //region Form process

    private void nextStep()
    {
        // The keyboard is hidden first; sendFilledForm then shows either an alert or a loading
        // overlay.
        hideSoftKeyboard();

        sendFilledForm();
    }

    /**
     * Builds the criteria map the server validates, keyed by French field names, and mirrors the
     * chosen amount, initial account and protection flag into subscriptionForm for step three.
     * Everything after the initial amount depends on a valid initial account index: without one
     * only an alert is shown and nothing is posted. The automatic-deposit branch can also stop
     * with an alert when its account or periodicity is missing, so only a complete map reaches
     * validProductForm.
     */
    private void sendFilledForm()
    {
        // Values are of mixed types: Integers, Booleans, SubscriptionPoste and
        // SubscriptionPeriodicity objects, and a date string.
        HashMap<String, Object> criterions = new HashMap<>();

        //Initial deposit

        criterions.put("montantInitialChoisi", initialDepositView.getCompoundValue());

        // A negative or out-of-range index means no debit account was chosen; the bounds check
        // below turns that into the alert at the end of this method.
        int chosenInitAccountIndex = initialDepositView.getInitialDepositAccountIndex();
        SubscriptionInitialDeposit initDepositDto = subscriptionForm.versementInitialDto;
        if(initDepositDto != null)
        {
            // The amount is written to the form before the account check, so it is kept on the
            // form even when the method stops on an alert.
            initDepositDto.selectedAmount = (Integer) initialDepositView.getCompoundValue();
        }
        // A missing initial-deposit DTO gives a null list, which fails the check below exactly
        // like an unselected account.
        List<SubscriptionPoste> initAccountList = initDepositDto != null ? initDepositDto.listeCompteDebit : null;
        if(initAccountList != null && chosenInitAccountIndex >= 0 && chosenInitAccountIndex < initAccountList.size())
        {
            SubscriptionPoste chosenInitAccount = initAccountList.get(chosenInitAccountIndex);
            // The chosen account is kept on the DTO, which step three receives, and in the map.
            initDepositDto.selectedPoste = chosenInitAccount;
            criterions.put("compteChoisi", chosenInitAccount);

            if(subscriptionForm.dureeDto != null)
            {
                // Duration is sent only when the form offers one; otherwise the slider is hidden
                // and its value ignored.
                criterions.put("dureeChoisie", durationSlider.getCompoundValue());
            }

            //Automatic deposit

            if(subscriptionForm.versementAutomatiqueDto != null)
            {
                //Automatique deposit selected
                boolean autoDepositSelected = automaticDepositView.isSelected();
                // The flag goes into the map whether true or false; amount, account, periodicity
                // and start date are added only when it is true.
                criterions.put("versementAutomatiqueChoisi", autoDepositSelected);

                if(autoDepositSelected)
                {
                    SubscriptionAutomaticDeposit autoDepositDto = subscriptionForm.versementAutomatiqueDto;

                    // The periodic amount is taken from the compound view's getter, not from
                    // autoTransferSlider directly.
                    int chosenAutoTransfer = automaticDepositView.getAutomaticAmount();
                    criterions.put("montantVersementChoisi", chosenAutoTransfer);

                    int chosenAutoAccountIndex = automaticDepositView.getSelectedAccountIndex();
                    List<SubscriptionPoste> autoAccountList = autoDepositDto.listeCompteDebit;
                    // Only the bounds check decides between continuing and the account alert; an
                    // index of -1, meaning nothing picked, takes the else branch.
                    if(chosenAutoAccountIndex >= 0 && chosenAutoAccountIndex < autoAccountList.size())
                    {
                        SubscriptionPoste chosenAccount = autoAccountList.get(chosenAutoAccountIndex);
                        criterions.put("compteVersementChoisi", chosenAccount);

                        int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                        // Only a negative index counts as unselected; the periodicity object
                        // itself is put in the map, not its label.
                        if(chosenPeriodicityIndex >= 0)
                        {
                            SubscriptionPeriodicity periodicity = autoDepositDto.listePeriodicite.get(chosenPeriodicityIndex);
                            criterions.put("periodiciteChoisie", periodicity);

                            //Build date
                            SimpleDateFormat dateFormater = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
                            // The first-deposit date is added only when one was picked, formatted
                            // as two-digit day, two-digit month and four-digit year with slashes
                            // under the French locale.
                            if(automaticDepositView != null && automaticDepositView.getStartingDate() != null)
                            {
                                criterions.put("datePremierVersementChoisie", "" + dateFormater.format(automaticDepositView.getStartingDate().getTime()));
                            }

                        }
                        else
                        {
                            // Returning here abandons the submission: nothing is posted, and the
                            // form keeps the amount and initial account already written to it.
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de sélectionner la récurrence des versements automatiques", null);
                            return;
                        }
                    }
                    else
                    {
                        // Same early stop as the periodicity alert, reached when no valid account
                        // for the periodic deposit is chosen.
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de sélectionner un compte pour le versement périodique", null);
                        return;
                    }
                }
            }

            //Minors choices

            if(subscriptionForm.retraitMineur12 || subscriptionForm.retraitMineur16)
            {
                // Both checkboxes are read whenever either withdrawal option exists, including the
                // 12 checkbox, which the display methods make visible only when retraitMineur12 is
                // set.
                boolean minors12 = ((CheckBox)mineurLayout.findViewById(R.id.mineur12CheckBox)).isChecked();
                boolean minors16 = ((CheckBox)mineurLayout.findViewById(R.id.mineur16CheckBox)).isChecked();

                criterions.put("retraitMineur12Choisi", minors12);
                criterions.put("retraitMineur16Choisi", minors16);
            }

            //Protection

            boolean selected = false;
            // A checkbox that cannot be found counts as not selected; the flag is sent and stored
            // even when the protection container is hidden.
            CheckBox cb = (CheckBox) protectLayout.findViewById(R.id.acceptProtectCheckBox);
            if(cb != null && cb.isChecked()) {
                selected = true;
            }
            criterions.put("protectionEpargneChoisie", selected);
            // Stored on the form so that step three sees the protection choice.
            subscriptionForm.potectionEpargneSelected = selected;

            //Valid form
            final LoadingView loadingView = new LoadingView(getActivity());
            // The overlay is added only while the fragment's root view exists; it is closed in
            // both callbacks below whether or not it was added.
            if(getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Validation is asynchronous, so the fragment may already be detached when a callback
            // runs; that is why both callbacks check getActivity before navigating or reporting.
            new SubscriptionManager().validProductForm(criterions, new Callback<SubscriptionForm>() {
                @Override
                public void success(SubscriptionForm o) {

                    //Marketing Tag
                    if(identifiantFonctionnel != null){
                        // Asks whether the chosen initial debit account belongs to a minor, then
                        // posts an event tag built from the identifier, e.g.
                        // "souscription_X_mineur" or "souscription_X_majeur". The lookup runs
                        // alongside navigation and its failure callback is empty, so it never
                        // holds up the next step. The captured index is the one already validated
                        // above.
                        UserManager.isAccountFromMinor(initDepositDto.listeCompteDebit.get(chosenInitAccountIndex).numero, new Callback<Boolean>() {
                            @Override
                            public void success(Boolean o) {
                                if(o){
                                    CRMManager.postEventTag("souscription_" + identifiantFonctionnel + "_mineur");
                                } else{
                                    CRMManager.postEventTag("souscription_" + identifiantFonctionnel + "_majeur");
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                            }
                        });
                    }

                    // The overlay is closed before navigating, even when the fragment is already
                    // detached.
                    loadingView.close();
                    // Navigation happens only while an activity is attached; otherwise the
                    // validated form is left as it is.
                    if(getActivity() != null) {
                        showNextStep();
                    }
                }

                @Override
                public void failure(BREDError error)
                {
                    //Display error message
                    loadingView.close();
                    // Errors are handed to the hosting activity's error manager; the cast expects
                    // the host to be the app's activity type.
                    if(getActivity() != null){
                        ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
        else
        {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information manquante", "Merci de sélectionner un compte pour le versement initial", null);
        }
    }

    /**
     * Passes the same form object, now carrying the selections made by sendFilledForm, and the
     * functional identifier to step three under its own keys. It then replaces the fragment in
     * R.id.fragment. Adding to the back stack lets the back action return here, where onStart
     * rebuilds the form.
     */
    private void showNextStep()
    {
        Bundle nextBundle = new Bundle();
        nextBundle.putSerializable(SubscriptionStep3Fragment.KEY_FORM, subscriptionForm);
        nextBundle.putString(SubscriptionStep3Fragment.KEY_ID_FONC, identifiantFonctionnel);

        Fragment nextFragment = new SubscriptionStep3Fragment();
        nextFragment.setArguments(nextBundle);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The back stack entry name is only a descriptive label.
        ft.addToBackStack("Troisième étape d'une souscription livret épargne");

        if(getActivity() != null)
        {
            ft.replace(R.id.fragment, nextFragment);
            ft.commit();
        }
    }

    /**
     * Hides the soft keyboard for whichever view holds focus in the activity, and does nothing
     * when no view is focused. It calls getActivity without a check, so the fragment must be
     * attached.
     */
    public void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getActivity().getCurrentFocus()!=null)
        {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    //endregion

    private void displayFormPEL()
    {
        // Builds the PEL form, where the initial amount, the periodic amount, the duration and the
        // periodicity all share one ceiling, initDepositDto.montantMax. Listeners on the duration
        // slider, the initial-amount slider and each periodicity radio button recompute the other
        // sliders' bounds; the periodic-amount slider's own listener only updates its value and
        // text. Both deposit DTOs are required, and without either the method stops after setting
        // the rate text.
        if(rateTextView != null){
            rateTextView.setVisibility(View.VISIBLE);
            // The rate text starts at a fixed value; once the initial-deposit rate is read below,
            // that value is replaced or the view is hidden.
            rateTextView.setText(getResources().getString(R.string.subscription_rate, "1"));
        }
        if(subscriptionForm != null && productTitleTextView != null){

            // Kept final so the listeners below can capture them.
            final SubscriptionAutomaticDeposit autoDepositDto = subscriptionForm.versementAutomatiqueDto;
            final SubscriptionInitialDeposit initDepositDto = subscriptionForm.versementInitialDto;
            final SubscriptionDuration durationDto = subscriptionForm.dureeDto;

            //The PEL form needs both the automatic and the initial deposit
            if(autoDepositDto == null || initDepositDto == null){
                return;
            }

            //Duration
            if(durationDto != null){
                BUISlider buiSlider = new BUISlider();
                // The slider starts at dureeMin, and the initial ceilings computed later in this
                // method use that starting value.
                buiSlider.sliderValue = buiSlider.sliderMinValue = durationDto.dureeMin;
                buiSlider.sliderMaxValue = durationDto.dureeMax;

                durationSlider.setComponent(buiSlider);
                // The slider's seek-bar listener is replaced so a duration change also recomputes
                // both deposit ceilings. The listener uses initTransferSlider and
                // autoTransferSlider, which this method assigns further down.
                durationSlider.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        //Update seekbar
                        if(!durationSlider.modificationFromEditText)
                        {
                            // Maps the 0 to 100 progress onto the slider's range with integer
                            // division, e.g. progress 50 on a range of 4 to 10 gives 50*6/100 + 4
                            // = 7. When the change came from the edit text the value is kept and
                            // only the flag is cleared.
                            durationSlider.currentValue = (progress * (durationSlider.maxValue - durationSlider.minValue)/100) + durationSlider.minValue;
                        }
                        else
                        {
                            durationSlider.modificationFromEditText = false;
                        }

                        //Update edit text
                        if(durationSlider.valueEditText.hasFocus()){
                            //Use human friendly display format
                            durationSlider.valueEditText.setText(durationSlider.composeValueLabel(durationSlider.currentValue));
                        }
                        else{
                            //Use pure value
                            durationSlider.valueEditText.setText(durationSlider.currentValue + "");
                        }

                        //Update deposit limits
                        final int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                        // A negative index means no periodicity is selected yet; the first
                        // periodicity is then used, as when the form is first built.
                        SubscriptionPeriodicity subscriptionPeriodicity = autoDepositDto.listePeriodicite.get(Math.max(chosenPeriodicityIndex, 0));
                        // Every PEL ceiling is taken out of this single initial-deposit maximum.
                        int maxInitAllowed = initDepositDto.montantMax;

                        // The initial ceiling leaves room for the minimum periodic deposits over
                        // the whole duration plus one more minimum deposit. With montantMax 20000,
                        // duration 4, montantMin 50 and nombreDeMois 1 (12 deposits a year): 20000
                        // - 4*(50*12) - 50 = 17550. With nombreDeMois 3 the yearly count is 12/3 =
                        // 4.
                        int maxInitTransferValue = (maxInitAllowed - (durationSlider.currentValue * (subscriptionPeriodicity.montantMin * ( 12 / subscriptionPeriodicity.nombreDeMois))) - subscriptionPeriodicity.montantMin);
                        // Only the bound and its label change; the initial slider's current value
                        // and position stay as they were.
                        initTransferSlider.maxValue = maxInitTransferValue;
                        initTransferSlider.maxValueTextView.setText(initTransferSlider.composeValueLabel(maxInitTransferValue));

                        // The periodic ceiling spreads what is left above the initial slider's
                        // minimum over the number of deposits. With minValue 200 and the values
                        // above, (20000 - 200) / (4*12) = 412 after integer division.
                        int maxAutoTransferValue = (maxInitAllowed - initTransferSlider.minValue) / (durationSlider.currentValue*( 12 / subscriptionPeriodicity.nombreDeMois));
                        autoTransferSlider.maxValue = maxAutoTransferValue;
                        autoTransferSlider.maxValueTextView.setText(autoTransferSlider.composeValueLabel(maxAutoTransferValue));


                        // The periodic slider is reset to the periodicity's minimum with its seek
                        // bar at 0, so any periodic amount the user had set is dropped whenever
                        // the duration changes.
                        autoTransferSlider.minValue = subscriptionPeriodicity.montantMin;
                        autoTransferSlider.currentValue = subscriptionPeriodicity.montantMin;
                        autoTransferSlider.minValueTextView.setText(autoTransferSlider.composeValueLabel(subscriptionPeriodicity.montantMin));
                        autoTransferSlider.valueSeekBar.setProgress(0);

                        // Here the formatted label is shown while the field is unfocused and the
                        // raw number while it has focus.
                        if(!autoTransferSlider.valueEditText.hasFocus()) {
                            autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                        }
                        else{
                            autoTransferSlider.valueEditText.setText("" + autoTransferSlider.currentValue);
                        }

                        // The limit text takes autoDepositDto.montantMin as its lower bound, the
                        // ceiling just computed as its upper bound, and a euro sign.
                        String autoLimit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxAutoTransferValue + "", "€");
                        automaticDepositView.setLimitTextView(autoLimit);

                        // The initial limit text likewise pairs the DTO minimum with the freshly
                        // computed ceiling.
                        String initLimit = getResources().getString(R.string.subscription_deposit_limit, initDepositDto.montantMin + "", maxInitTransferValue + "", "€");
                        initialDepositView.setLimit(initLimit);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
            else{
                // Without a duration the slider is hidden, but its currentValue still enters every
                // ceiling below as a multiplier and divisor.
                durationSlider.setVisibility(View.GONE);
            }

            //Initial deposit

            if(subscriptionForm.versementInitialDto != null){

                //Rate
                if(initDepositDto.taux != 0){
                    // A zero rate hides the view; otherwise the rate is formatted with
                    // SommeNumberFormat.formatMoney into the rate string.
                    rateTextView.setVisibility(View.VISIBLE);
                    rateTextView.setText(getResources().getString(R.string.subscription_rate, SommeNumberFormat.formatMoney(initDepositDto.taux)));
                }
                else{
                    rateTextView.setVisibility(View.GONE);
                }

                //Bonus rate
                if(initDepositDto.tauxPrime != 0.0){
                    // The bonus rate follows the same rule: it is shown when non-zero and hidden
                    // otherwise.
                    bonusRateTextView.setVisibility(View.VISIBLE);
                    bonusRateTextView.setText(getResources().getString(R.string.subscription_bonus_rate, SommeNumberFormat.formatMoney(initDepositDto.tauxPrime)));
                }
                else{
                    bonusRateTextView.setVisibility(View.GONE);
                }

                // The initial deposit component carries a slider from montantMin to the PEL
                // ceiling, the account combo labels and the limit text.
                BUIInitialDeposit buiInitialDeposit = new BUIInitialDeposit();

                BUISlider initDepositAmountSlider = new BUISlider();

                SubscriptionPeriodicity subscriptionPeriodicity = autoDepositDto.listePeriodicite.get(0);
                // Same ceiling as the duration listener but using the duration slider's starting
                // value (dureeMin when a duration is sent) and the first periodicity, because
                // nothing is selected yet when the form is first built.
                int maxAutoValue = (initDepositDto.montantMax - (durationSlider.currentValue * (subscriptionPeriodicity.montantMin * ( 12 / subscriptionPeriodicity.nombreDeMois))) - subscriptionPeriodicity.montantMin);
                initDepositAmountSlider.sliderMinValue = initDepositDto.montantMin;
                initDepositAmountSlider.sliderMaxValue = maxAutoValue;
                buiInitialDeposit.amountSlider = initDepositAmountSlider;

                // The limit text shown at build time matches the slider bounds just set.
                String initialLimit = getResources().getString(R.string.subscription_deposit_limit, initDepositDto.montantMin + "", maxAutoValue + "", "€");
                buiInitialDeposit.limit = initialLimit;

                ArrayList<String> accountChoices = new ArrayList<>();
                // Each account becomes one combo entry: libelle, " n°", numeroFormate, a line
                // break, then the trimmed intitule. The combo position is the index sendFilledForm
                // later uses in listeCompteDebit, so the two orders must match.
                for (SubscriptionPoste poste:initDepositDto.listeCompteDebit)
                {
                    String accountString = poste.libelle + " n°" + poste.numeroFormate + "\n" + poste.intitule.trim();
                    accountChoices.add(accountString);
                }
                BUICombo accountCombo = new BUICombo();
                accountCombo.sourceValues = accountChoices;
                buiInitialDeposit.accountCombo = accountCombo;

                // setComponent builds the compound view from the component, and only afterwards is
                // its slider field read into initTransferSlider.
                initialDepositView.setComponent(buiInitialDeposit);

                initTransferSlider = initialDepositView.slider;
                // The listener is replaced so each change of the initial amount recomputes the
                // periodic ceiling.
                initTransferSlider.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        //Update seekbar
                        if(!initTransferSlider.modificationFromEditText){
                            // Same progress mapping as the duration slider, e.g. progress 25 on
                            // 225 to 17550 gives 25*17325/100 + 225 = 4556.
                            initTransferSlider.currentValue = (progress * (initTransferSlider.maxValue - initTransferSlider.minValue)/100) + initTransferSlider.minValue;
                        }
                        else{
                            initTransferSlider.modificationFromEditText = false;
                        }

                        //Update edit text
                        if(initTransferSlider.valueEditText.hasFocus()){
                            //Use human friendly display format
                            initTransferSlider.valueEditText.setText(initTransferSlider.composeValueLabel(initTransferSlider.currentValue));
                        }
                        else{
                            //Use pure value
                            initTransferSlider.valueEditText.setText(initTransferSlider.currentValue + "");
                        }

                        //Update auto deposit limit
                        final int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                        // Falls back to the first periodicity when none is selected, as the
                        // initial build does.
                        SubscriptionPeriodicity subscriptionPeriodicity = autoDepositDto.listePeriodicite.get(Math.max(chosenPeriodicityIndex, 0));

                        // For the PEL form the periodic ceiling is the room left under montantMax
                        // after the chosen initial amount, divided by the number of deposits in
                        // the chosen duration. E.g. (61200 - 1000) / (4 * 12) = 1254.
                        // durationSlider.currentValue must be non-zero; it comes from the duration
                        // slider set up above, or is the hidden slider's layout default when no
                        // duration is sent.
                        int maxAutoValue = (initDepositDto.montantMax - initTransferSlider.currentValue) / (durationSlider.currentValue * ( 12 / subscriptionPeriodicity.nombreDeMois));
                        // The periodic slider's bound and label follow the new ceiling.
                        autoTransferSlider.maxValue = maxAutoValue;
                        autoTransferSlider.maxValueTextView.setText(autoTransferSlider.composeValueLabel(maxAutoValue));

                        // The periodic slider is reset to the selected periodicity's minimum;
                        // setting minValue before setProgress(0) means that if its listener runs,
                        // progress 0 maps back to that minimum.
                        autoTransferSlider.minValue = subscriptionPeriodicity.montantMin;
                        autoTransferSlider.currentValue = subscriptionPeriodicity.montantMin;
                        autoTransferSlider.minValueTextView.setText(autoTransferSlider.composeValueLabel(subscriptionPeriodicity.montantMin));

                        autoTransferSlider.valueSeekBar.setProgress(0);

                        if(!autoTransferSlider.valueEditText.hasFocus()) {
                            autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                        }
                        else{
                            autoTransferSlider.valueEditText.setText("" + autoTransferSlider.currentValue);
                        }

                        //Update text view
                        String autoLimit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxAutoValue + "", "€");
                        automaticDepositView.setLimitTextView(autoLimit);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

            }
            else{
                initialDepositView.setVisibility(View.GONE);
            }

            //Auto deposit

            if(subscriptionForm.versementAutomatiqueDto != null){

                // Here the automatic deposit is mandatory (optional false) and open-ended (endless
                // true); the component also receives the child fragment manager and a fresh
                // starting date.
                BUIAutomaticDeposit autoDepositComponent = new BUIAutomaticDeposit();
                autoDepositComponent.optional = false;
                autoDepositComponent.fragmentManager = getChildFragmentManager();
                autoDepositComponent.endless = true;

                autoDepositComponent.startingDate = new BUIDate();

                ArrayList<String> accountChoices = new ArrayList<>();
                // Same label format as the initial accounts; the entry order must follow
                // listeCompteDebit because sendFilledForm indexes that list with the selected
                // position.
                for (SubscriptionPoste poste:autoDepositDto.listeCompteDebit)
                {
                    String accountString = poste.libelle + " n°" + poste.numeroFormate + "\n" + poste.intitule.trim();
                    accountChoices.add(accountString);
                }
                BUICombo accountCombo = new BUICombo();
                accountCombo.sourceValues = accountChoices;
                autoDepositComponent.accountCombo = accountCombo;

                ArrayList<String> periodicityChoices = new ArrayList<>();
                // The check group entries follow listePeriodicite order, which is why
                // getSelectedPeriodicityIndex can index that list directly everywhere.
                for (SubscriptionPeriodicity periodicity:autoDepositDto.listePeriodicite)
                {
                    periodicityChoices.add(periodicity.libelle);
                }
                BUICheckGroup periodicityCombo = new BUICheckGroup();
                periodicityCombo.setSelectableValues(periodicityChoices);
                autoDepositComponent.periodicityCheckGroup = periodicityCombo;

                // The periodic slider starts at the first periodicity's montantMin.
                BUISlider autoDepositTransferSlider = new BUISlider();

                SubscriptionPeriodicity subscriptionPeriodicity = autoDepositDto.listePeriodicite.get(0);
                // The initial periodic ceiling uses the full gap between initial montantMax and
                // montantMin over the duration slider's starting value (dureeMin when a duration is
                // sent). E.g. (61200 - 225) / (4 * 12) = 1270. A nombreDeMois above 12 makes
                // 12 / nombreDeMois equal 0 and the division throws.
                int maxAutoAmount = (initDepositDto.montantMax - initDepositDto.montantMin) / (durationSlider.currentValue*( 12 / subscriptionPeriodicity.nombreDeMois));
                autoDepositTransferSlider.sliderMinValue = subscriptionPeriodicity.montantMin;
                autoDepositTransferSlider.sliderMaxValue = maxAutoAmount;
                autoDepositTransferSlider.sliderValue = subscriptionPeriodicity.montantMin;
                autoDepositComponent.amountSlider = autoDepositTransferSlider;

                // The limit text pairs the DTO minimum with the starting ceiling computed above.
                autoDepositComponent.limit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxAutoAmount + "", "€");

                // Taken from the compound view before its component is set; this listener only
                // maps progress to a value and refreshes its own edit text, leaving the other
                // sliders alone.
                autoTransferSlider = automaticDepositView.slider;
                autoTransferSlider.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        //Update seekbar
                        if(!autoTransferSlider.modificationFromEditText){
                            // Progress 100 gives exactly maxValue, since 100*(max - min)/100 + min
                            // = max, and progress 0 gives minValue.
                            autoTransferSlider.currentValue = (progress * (autoTransferSlider.maxValue - autoTransferSlider.minValue)/100) + autoTransferSlider.minValue;
                        }
                        else{
                            autoTransferSlider.modificationFromEditText = false;
                        }

                        //Update edit text
                        if(autoTransferSlider.valueEditText.hasFocus()){
                            //Use human friendly display format
                            autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                        }
                        else{
                            //Use pure value
                            autoTransferSlider.valueEditText.setText(autoTransferSlider.currentValue + "");
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Configures the automatic-deposit view from the component; the periodicity radio
                // buttons below are reached through the view's check group afterwards.
                automaticDepositView.setComponent(autoDepositComponent);
                // Each of the three radio buttons gets the same recomputation: read the selected
                // periodicity, recompute the initial ceiling and the periodic ceiling as the
                // duration listener does, and reset the periodic slider to that periodicity's
                // minimum.
                automaticDepositView.periodicityCheckGroup.radioButton1.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    final int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                    // The index maps straight into listePeriodicite because the check group was
                    // built from that list in order.
                    SubscriptionPeriodicity subPeriodicity = autoDepositDto.listePeriodicite.get(chosenPeriodicityIndex);

                    // E.g. montantMax 20000, duration 4, montantMin 150, nombreDeMois 3: 20000 -
                    // 4*(150*(12/3)) - 150 = 17450.
                    int maxInitTransferValue = (initDepositDto.montantMax - (durationSlider.currentValue * (subPeriodicity.montantMin * ( 12 / subPeriodicity.nombreDeMois))) - subPeriodicity.montantMin);
                    initTransferSlider.maxValue = maxInitTransferValue;
                    initTransferSlider.maxValueTextView.setText(initTransferSlider.composeValueLabel(maxInitTransferValue));

                    // With initial minValue 200 and four deposits a year over 4 years: (20000 -
                    // 200) / (4*4) = 1237 after integer division.
                    int maxAutoTransferValue = (initDepositDto.montantMax - initTransferSlider.minValue) / (durationSlider.currentValue*( 12 / subPeriodicity.nombreDeMois));
                    autoTransferSlider.maxValue = maxAutoTransferValue;
                    autoTransferSlider.maxValueTextView.setText(autoTransferSlider.composeValueLabel(maxAutoTransferValue));
                    autoTransferSlider.minValue = subPeriodicity.montantMin;
                    autoTransferSlider.currentValue = subPeriodicity.montantMin;
                    // minValue and currentValue are set before the seek bar moves to 0, so the
                    // slider's listener, if triggered, lands on the new minimum.
                    autoTransferSlider.valueSeekBar.setProgress(0);
                    autoTransferSlider.minValueTextView.setText(autoTransferSlider.composeValueLabel(subPeriodicity.montantMin));

                    if(!autoTransferSlider.valueEditText.hasFocus()) {
                        autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                    }
                    else{
                        autoTransferSlider.valueEditText.setText(autoTransferSlider.currentValue + "");
                    }

                    //Update text view
                    String autoLimit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxAutoTransferValue + "", "€");
                    automaticDepositView.setLimitTextView(autoLimit);

                });
                // Same steps as the first radio button's listener, for the second periodicity
                // button.
                automaticDepositView.periodicityCheckGroup.radioButton2.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    final int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                    SubscriptionPeriodicity subPeriodicity = autoDepositDto.listePeriodicite.get(chosenPeriodicityIndex);

                    int maxInitTransferValue = (initDepositDto.montantMax - (durationSlider.currentValue * (subPeriodicity.montantMin * ( 12 / subPeriodicity.nombreDeMois))) - subPeriodicity.montantMin);
                    initTransferSlider.maxValue = maxInitTransferValue;
                    initTransferSlider.maxValueTextView.setText(initTransferSlider.composeValueLabel(maxInitTransferValue));

                    int maxAutoTransferValue = (initDepositDto.montantMax - initTransferSlider.minValue) / (durationSlider.currentValue*( 12 / subPeriodicity.nombreDeMois));
                    autoTransferSlider.maxValue = maxAutoTransferValue;
                    autoTransferSlider.maxValueTextView.setText(autoTransferSlider.composeValueLabel(maxAutoTransferValue));
                    autoTransferSlider.minValue = subPeriodicity.montantMin;
                    autoTransferSlider.currentValue = subPeriodicity.montantMin;
                    autoTransferSlider.valueSeekBar.setProgress(0);
                    autoTransferSlider.minValueTextView.setText(autoTransferSlider.composeValueLabel(subPeriodicity.montantMin));

                    if(!autoTransferSlider.valueEditText.hasFocus()) {
                        autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                    }
                    else{
                        autoTransferSlider.valueEditText.setText(autoTransferSlider.currentValue + "");
                    }

                    //Update text view
                    String autoLimit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxAutoTransferValue + "", "€");
                    automaticDepositView.setLimitTextView(autoLimit);
                });
                // Same recomputation, for the third periodicity button.
                automaticDepositView.periodicityCheckGroup.radioButton3.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    final int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                    SubscriptionPeriodicity subPeriodicity = autoDepositDto.listePeriodicite.get(chosenPeriodicityIndex);

                    int maxInitTransferValue = (initDepositDto.montantMax - (durationSlider.currentValue * (subPeriodicity.montantMin * ( 12 / subPeriodicity.nombreDeMois))) - subPeriodicity.montantMin);
                    initTransferSlider.maxValue = maxInitTransferValue;
                    initTransferSlider.maxValueTextView.setText(initTransferSlider.composeValueLabel(maxInitTransferValue));

                    int maxAutoTransferValue = (initDepositDto.montantMax - initTransferSlider.minValue) / (durationSlider.currentValue*( 12 / subPeriodicity.nombreDeMois));
                    autoTransferSlider.maxValue = maxAutoTransferValue;
                    autoTransferSlider.maxValueTextView.setText(autoTransferSlider.composeValueLabel(maxAutoTransferValue));
                    autoTransferSlider.minValue = subPeriodicity.montantMin;
                    autoTransferSlider.currentValue = subPeriodicity.montantMin;
                    autoTransferSlider.minValueTextView.setText(autoTransferSlider.composeValueLabel(subPeriodicity.montantMin));
                    autoTransferSlider.valueSeekBar.setProgress(0);

                    if(!autoTransferSlider.valueEditText.hasFocus()) {
                        autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                    }
                    else{
                        autoTransferSlider.valueEditText.setText(autoTransferSlider.currentValue + "");
                    }
                });

            }
            else
            {
                automaticDepositView.setVisibility(View.GONE);
            }

            //Rente

            renteView.setVisibility(View.GONE);

            // The minor section needs a known product, because its description embeds the product
            // libelle.
            if((subscriptionForm.retraitMineur12 || subscriptionForm.retraitMineur16) && subscriptionProduct != null){

                mineurLayout.setVisibility(View.VISIBLE);

                TextView mineurDescriptionTextView = (TextView) mineurLayout.findViewById(R.id.mineurDescriptionTextView);
                // With retraitMineur12 the 12 checkbox is shown and the 16 checkbox relabelled
                // with the choice text; otherwise only the description changes, using the variant
                // for 16.
                if(subscriptionForm.retraitMineur12){
                    mineurDescriptionTextView.setText(getResources().getString(R.string.subscription_mineur_description12, subscriptionProduct.libelle));
                    ((CheckBox)mineurLayout.findViewById(R.id.mineur12CheckBox)).setVisibility(View.VISIBLE);
                    CheckBox minor16CB = ((CheckBox)mineurLayout.findViewById(R.id.mineur16CheckBox));
                    minor16CB.setText(getResources().getString(R.string.subscription_mineur_choice16));
                }
                else{
                    mineurDescriptionTextView.setText(getResources().getString(R.string.subscription_mineur_description16, subscriptionProduct.libelle));
                }

            }

            // Shown only when the form carries a protection offer; the description embeds
            // montantCotisation as text.
            if(subscriptionForm.protectionEpargne != null){
                protectLayout.setVisibility(View.VISIBLE);

                TextView protectDescriptionTextView = (TextView) protectLayout.findViewById(R.id.protectDescriptionTextView);
                protectDescriptionTextView.setText(getResources().getString(R.string.subscription_protect_description, subscriptionForm.protectionEpargne.montantCotisation + ""));

                // Each of the three buttons opens a fixed document under Config.getBaseURL() that
                // differs only in one path segment, shown through the parent fragment manager.
                AppCompatButton documentPDFButton = (AppCompatButton) protectLayout.findViewById(R.id.protectionDocumentButton);
                documentPDFButton.setText("FICHE D'INFORMATIONS");
                documentPDFButton.setOnClickListener(view -> {
                    Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/FIPC/PE", getFragmentManager());
                });

                AppCompatButton propositionPDFButton = (AppCompatButton) protectLayout.findViewById(R.id.protectionPropositionButton);
                propositionPDFButton.setText("PROPOSITION");
                propositionPDFButton.setOnClickListener(view -> {
                    Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/PAC/PE", getFragmentManager());
                });

                AppCompatButton noticePDFButton = (AppCompatButton) protectLayout.findViewById(R.id.protectionNoticeButton);
                noticePDFButton.setText("NOTICE D'INFORMATIONS");
                noticePDFButton.setOnClickListener(view -> {
                    Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/NOT/PE", getFragmentManager());
                });
            }
            else{
                protectLayout.setVisibility(View.GONE);
            }

        }



    }

    private void displayForm()
    {
        // Builds the form for every product other than PEL. Sections appear only for the DTOs
        // present, and each slider is bounded by its own DTO. The only link between sliders is the
        // initial-amount listener, which shrinks the periodic ceiling to whatever the initial
        // amount leaves under montantMax; duration and periodicity changes recompute nothing here.
        if(subscriptionForm != null && productTitleTextView != null){

            final SubscriptionAutomaticDeposit autoDepositDto = subscriptionForm.versementAutomatiqueDto;
            final SubscriptionInitialDeposit initDepositDto = subscriptionForm.versementInitialDto;
            final SubscriptionDuration durationDto = subscriptionForm.dureeDto;

            //Duration
            if(durationDto != null){
                BUISlider buiSlider = new BUISlider();
                // The duration slider starts at dureeMin; no listener is added, since no ceiling
                // depends on duration in this form.
                buiSlider.sliderValue = buiSlider.sliderMinValue = durationDto.dureeMin;
                buiSlider.sliderMaxValue = durationDto.dureeMax;

                durationSlider.setComponent(buiSlider);
            }
            else{
                durationSlider.setVisibility(View.GONE);
            }

            //Initial deposit

            if(initDepositDto != null){

                //Rate
                if(initDepositDto.taux != 0){
                    rateTextView.setVisibility(View.VISIBLE);
                    rateTextView.setText(getResources().getString(R.string.subscription_rate, SommeNumberFormat.formatMoney(initDepositDto.taux)));
                }
                else{
                    rateTextView.setVisibility(View.GONE);
                }

                //Bonus rate
                if(initDepositDto.tauxPrime != 0.0){
                    bonusRateTextView.setVisibility(View.VISIBLE);
                    bonusRateTextView.setText(getResources().getString(R.string.subscription_bonus_rate, SommeNumberFormat.formatMoney(initDepositDto.tauxPrime)));
                }
                else{
                    bonusRateTextView.setVisibility(View.GONE);
                }

                // The limit text uses the DTO bounds directly, with no deduction for periodic
                // deposits.
                String initialLimit = getResources().getString(R.string.subscription_deposit_limit, initDepositDto.montantMin + "", initDepositDto.montantMax + "", "€");

                BUIInitialDeposit buiInitialDeposit = new BUIInitialDeposit();
                buiInitialDeposit.limit = initialLimit;

                BUISlider initDepositAmountSlider = new BUISlider();
                initDepositAmountSlider.sliderMinValue = initDepositDto.montantMin;
                initDepositAmountSlider.sliderMaxValue = initDepositDto.montantMax;
                buiInitialDeposit.amountSlider = initDepositAmountSlider;

                ArrayList<String> accountChoices = new ArrayList<>();
                for (SubscriptionPoste poste:initDepositDto.listeCompteDebit)
                {
                    String accountString = poste.libelle + " n°" + poste.numeroFormate + "\n" + poste.intitule.trim();
                    accountChoices.add(accountString);
                }
                BUICombo accountCombo = new BUICombo();
                accountCombo.sourceValues = accountChoices;
                buiInitialDeposit.accountCombo = accountCombo;

                initialDepositView.setComponent(buiInitialDeposit);

                initTransferSlider = initialDepositView.slider;
                // The listener is replaced so each change of the initial amount updates the
                // periodic slider.
                initTransferSlider.valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        //Update seekbar
                        if(!initTransferSlider.modificationFromEditText){
                            // Same 0 to 100 progress mapping as the PEL sliders, with integer
                            // division.
                            initTransferSlider.currentValue = (progress * (initTransferSlider.maxValue - initTransferSlider.minValue)/100) + initTransferSlider.minValue;
                        }
                        else{
                            initTransferSlider.modificationFromEditText = false;
                        }

                        //Update edit text
                        if(initTransferSlider.valueEditText.hasFocus()){
                            //Use human friendly display format
                            initTransferSlider.valueEditText.setText(initTransferSlider.composeValueLabel(initTransferSlider.currentValue));
                        }
                        else{
                            //Use pure value
                            initTransferSlider.valueEditText.setText(initTransferSlider.currentValue + "");
                        }

                        //No automatic deposit to update
                        if(autoDepositDto == null){
                            return;
                        }

                        //Update auto deposit limit
                        SubscriptionPeriodicity subscriptionPeriodicity = null;
                        // autoDepositDto is known to be non-null here because of the early return
                        // above; a negative index leaves no periodicity selected.
                        if(autoDepositDto != null){
                            final int chosenPeriodicityIndex = automaticDepositView.getSelectedPeriodicityIndex();
                            subscriptionPeriodicity = chosenPeriodicityIndex >= 0 ? autoDepositDto.listePeriodicite.get(chosenPeriodicityIndex) : null;
                        }

                        // The periodic ceiling is simply the room left under montantMax after the
                        // chosen initial amount, with no split over deposits, e.g. 7700 - 1500 =
                        // 6200.
                        int maxAutoValue = initDepositDto.montantMax - initTransferSlider.currentValue;
                        autoTransferSlider.maxValue = maxAutoValue;
                        autoTransferSlider.maxValueTextView.setText(autoTransferSlider.composeValueLabel(maxAutoValue));

                        // With no periodicity selected the periodic slider keeps its current
                        // minimum and value, and only its ceiling changes; its seek bar is still
                        // moved to 0 below.
                        if(subscriptionPeriodicity != null){
                            autoTransferSlider.minValue = subscriptionPeriodicity.montantMin;
                            autoTransferSlider.currentValue = subscriptionPeriodicity.montantMin;
                            autoTransferSlider.minValueTextView.setText(autoTransferSlider.composeValueLabel(subscriptionPeriodicity.montantMin));
                        }

                        autoTransferSlider.valueSeekBar.setProgress(0);

                        if(!autoTransferSlider.valueEditText.hasFocus()) {
                            autoTransferSlider.valueEditText.setText(autoTransferSlider.composeValueLabel(autoTransferSlider.currentValue));
                        }
                        else{
                            autoTransferSlider.valueEditText.setText(autoTransferSlider.currentValue + "");
                        }

                        //Hide/Show auto deposit
                        if(automaticDepositView != null && automaticDepositView.isSelected()){
                            // Progress 100 maps to the initial slider's maxValue; when that equals
                            // montantMax, the ceiling above is 0. In that case, if the automatic
                            // deposit is selected, setActivateCheckBox is called on its view.
                            if(progress == 100){
                                automaticDepositView.setActivateCheckBox();
                            }
                        }

                        //Update text view
                        String autoLimit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxAutoValue + "", "€");
                        // The limit text pairs the DTO minimum with the new ceiling.
                        automaticDepositView.setLimitTextView(autoLimit);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

            }
            else{
                initialDepositView.setVisibility(View.GONE);
            }

            //Auto deposit

            if(autoDepositDto != null){

                BUIAutomaticDeposit autoDepositComponent = new BUIAutomaticDeposit();
                // Unlike the PEL form, whether the automatic deposit is optional comes from the
                // DTO's versementFacultatif.
                autoDepositComponent.optional = autoDepositDto.versementFacultatif;
                autoDepositComponent.fragmentManager = getChildFragmentManager();
                autoDepositComponent.endless = true;

                autoDepositComponent.startingDate = new BUIDate();

                // The periodic ceiling defaults to the initial deposit's spread, e.g. 7700 - 10 =
                // 7690. It falls back to the automatic DTO's own montantMax when there is no
                // initial deposit or when the spread is exactly 0, as when montantMin equals
                // montantMax.
                int maxValue = 0;
                if(initDepositDto != null){
                    maxValue = initDepositDto.montantMax - initDepositDto.montantMin;
                }
                if(maxValue == 0){
                    maxValue = autoDepositDto.montantMax;
                }

                BUISlider autoDepositAmountSlider = new BUISlider();
                // The slider minimum is the DTO's montantMin rather than a periodicity minimum;
                // the initial-amount listener replaces it once a periodicity is selected.
                autoDepositAmountSlider.sliderMinValue = autoDepositDto.montantMin;
                autoDepositAmountSlider.sliderMaxValue = maxValue;
                autoDepositComponent.amountSlider = autoDepositAmountSlider;

                String autoLimit = getResources().getString(R.string.subscription_deposit_limit, autoDepositDto.montantMin + "", maxValue + "", "€");
                autoDepositComponent.limit = autoLimit;

                ArrayList<String> accountChoices = new ArrayList<>();
                for (SubscriptionPoste poste:autoDepositDto.listeCompteDebit)
                {
                    String accountString = poste.libelle + " n°" + poste.numeroFormate + "\n" + poste.intitule.trim();
                    accountChoices.add(accountString);
                }
                BUICombo accountCombo = new BUICombo();
                accountCombo.sourceValues = accountChoices;
                autoDepositComponent.accountCombo = accountCombo;

                ArrayList<String> periodicityChoices = new ArrayList<>();
                for (SubscriptionPeriodicity periodicity:autoDepositDto.listePeriodicite)
                {
                    periodicityChoices.add(periodicity.libelle);
                }
                BUICheckGroup periodicityCombo = new BUICheckGroup();
                periodicityCombo.setSelectableValues(periodicityChoices);
                autoDepositComponent.periodicityCheckGroup = periodicityCombo;

                // Taken from the compound view before its component is set; unlike the PEL form,
                // no listener is attached to it here.
                autoTransferSlider = automaticDepositView.slider;

                automaticDepositView.setComponent(autoDepositComponent);

            }
            else
            {
                automaticDepositView.setVisibility(View.GONE);
            }

            //Rente

            renteView.setVisibility(View.GONE);

            // The product is read again from the manager rather than from the field filled in
            // onCreateView; both come from the same getter.
            SubscriptionAvailableProduct subscriptionAvailableProduct = SubscriptionManager.getCurrentsubscriptionProduct();

            if((subscriptionForm.retraitMineur12 || subscriptionForm.retraitMineur16) && subscriptionAvailableProduct != null){

                mineurLayout.setVisibility(View.VISIBLE);

                TextView mineurDescriptionTextView = (TextView) mineurLayout.findViewById(R.id.mineurDescriptionTextView);
                // Same minor rule as the PEL form: with retraitMineur12 the 12 checkbox is shown
                // and the 16 checkbox relabelled, otherwise only the 16 description is set.
                if(subscriptionForm.retraitMineur12){
                    mineurDescriptionTextView.setText(getResources().getString(R.string.subscription_mineur_description12, subscriptionAvailableProduct.libelle));
                    ((CheckBox)mineurLayout.findViewById(R.id.mineur12CheckBox)).setVisibility(View.VISIBLE);
                    CheckBox minor16CB = ((CheckBox)mineurLayout.findViewById(R.id.mineur16CheckBox));
                    minor16CB.setText(getResources().getString(R.string.subscription_mineur_choice16));
                }
                else{
                    mineurDescriptionTextView.setText(getResources().getString(R.string.subscription_mineur_description16, subscriptionAvailableProduct.libelle));

                }

            }

            // Same protection section as the PEL form: it is shown only with a protection offer,
            // and its three buttons open fixed documents under Config.getBaseURL().
            if(subscriptionForm.protectionEpargne != null){
                protectLayout.setVisibility(View.VISIBLE);

                TextView protectDescriptionTextView = (TextView) protectLayout.findViewById(R.id.protectDescriptionTextView);
                protectDescriptionTextView.setText(getResources().getString(R.string.subscription_protect_description, subscriptionForm.protectionEpargne.montantCotisation + ""));

                AppCompatButton documentPDFButton = (AppCompatButton) protectLayout.findViewById(R.id.protectionDocumentButton);
                documentPDFButton.setText("FICHE D'INFORMATIONS");
                documentPDFButton.setOnClickListener(view -> {
                    Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/FIPC/PE", getFragmentManager());
                });

                AppCompatButton propositionPDFButton = (AppCompatButton) protectLayout.findViewById(R.id.protectionPropositionButton);
                propositionPDFButton.setText("PROPOSITION");
                propositionPDFButton.setOnClickListener(view -> {
                    Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/PAC/PE", getFragmentManager());
                });

                AppCompatButton noticePDFButton = (AppCompatButton) protectLayout.findViewById(R.id.protectionNoticeButton);
                noticePDFButton.setText("NOTICE D'INFORMATIONS");
                noticePDFButton.setOnClickListener(view -> {
                    Document.showDocument("Protection Epargne", Config.getBaseURL() + "/applications/souscriptionepargne/getDocumentFixe/NOT/PE", getFragmentManager());
                });
            }
            else{
                protectLayout.setVisibility(View.GONE);
            }

        }
    }

}
