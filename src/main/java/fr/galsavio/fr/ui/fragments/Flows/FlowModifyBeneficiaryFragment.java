/*
 * Lets the user view, edit and delete an existing beneficiary of a flow subscription, and add an
 * IBAN or BBAN+BIC domiciliation to it with usage checkboxes. newInstance packs the subscription
 * and beneficiary into the arguments, onCreate reads them back, and onCreateView binds the views,
 * wires every button and starts three FlowManager requests that fill mFlowTransferDetail,
 * mAccounts and the usage lists. The checkbox list built by displayUsageIBAN or displayUsageBBAN
 * is the shared state that getUsages, getPoste and isUsageChecked later read to build the
 * domiciliation body. After a successful delete, update or creation, a confirmation dialog calls
 * the listener's reload and navigates back.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryModifyItem;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryPoste;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiarySousUsage;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryUsage;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Flow.FlowTransferDetail;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps the beneficiary, the data loaded from the server and the bound views in fields, because
 * the listeners and callbacks created in onCreateView read them long after that method returns.
 */
public class FlowModifyBeneficiaryFragment extends BREDFragment {

    /**
     * Its idPM is passed to every FlowManager call in this class, and onCreateView and the request
     * methods dereference it without a check, so newInstance must receive a non-null subscription.
     */
    private FlowSubscription mFlowSubscription;
    /**
     * Beneficiary being edited: its id identifies it in the update, delete and domiciliation
     * requests, its fields prefill the form, and its domiciliations.postes decide which TRESORERIE
     * poste checkboxes start checked.
     */
    private FlowBeneficiaryModifyItem mFlowBeneficiaryModifyItem;
    /**
     * Debit accounts from getComptesDebiteurs; null until that request succeeds with a non-null
     * list, and read only when building TRESORERIE sub-checkboxes.
     */
    private List<Account> mAccounts;
    /**
     * Result of getVirementInfos; its listePays order is the order of the country combo entries,
     * so a combo index can be applied directly to listePays when saving.
     */
    private FlowTransferDetail mFlowTransferDetail;
    /**
     * iban, bban and bic feed the domiciliation body; the other six feed the update map sent by
     * the save button.
     */
    private EditText raisonSociale, adresse, ville,
            codePostal, email, iban, bban, bic, phone;
    /**
     * The contact wrappers are toggled by displayCoordinate and hideCoordinate, the bank wrappers
     * by showIBAN and showBBAN.
     */
    private TextInputLayout adresseInputLayout, villeInputLayout,
            codePostalInputLayout, emailInputLayout, phoneInputLayout,
            ibanInputLayout, bbanInputLayout, bicInputLayout;
    /**
     * ibanButton and bbanButton also act as the mode flag: the disabled one marks the mode shown,
     * and checkIBAN, addBeneficiary and getUsages read ibanButton.isEnabled() to choose between
     * IBAN and BBAN.
     */
    private AppCompatButton modifyButton, savedButton, nextStepButton, validButton, bbanButton, ibanButton, cancelButton,
            addDomiciliationButton, deleteBeneficiary;
    /**
     * coordinateContainer and detailContainer are shown alternately; usageDomContainer holds the
     * generated usage checkboxes and is emptied at the start of each rebuild.
     */
    private LinearLayout containerDomiciliation, containerUsage, usageDomContainer, coordinateContainer, detailContainer;
    private LoadingView loadingView;
    /**
     * Optional; when set, reload() is called from the success dialogs before going back. It is
     * held only in this field, not in the arguments.
     */
    private FlowBeneficiaryFragment.FlowBeneficiaryInterface mListener;
    private BREDCompoundCombo mCountryCombo;
    /**
     * Usage catalogues for IBAN (fetched with true) and BBAN (fetched with false); null until
     * their request succeeds, and left null if it fails.
     */
    private ArrayList<FlowBeneficiaryUsage> usagesIBAN;
    private ArrayList<FlowBeneficiaryUsage> usagesBBAN;
    /**
     * Checkboxes currently in usageDomContainer, each parent followed by its children; each
     * display call replaces it with a new list, and getPoste and isUsageChecked scan it.
     */
    private ArrayList<CheckBox> usagesList = new ArrayList<>();
    /**
     * Read-only name and one-line address of the beneficiary, filled once in onCreateView.
     */
    private AppCompatTextView raisonSocialeTextView;
    private AppCompatTextView adresseTextView;


    /**
     * Both objects are stored only when the subscription is non-null, so a null subscription gives
     * an empty bundle and leaves both fields null in onCreate; both types must be Serializable to
     * travel in the Bundle.
     */
    public static FlowModifyBeneficiaryFragment newInstance(FlowSubscription flowSubscription,
                                                            FlowBeneficiaryModifyItem flowBeneficiaryModifyItem) {
        FlowModifyBeneficiaryFragment fragment = new FlowModifyBeneficiaryFragment();
        Bundle bundle = new Bundle();
        if (flowSubscription != null) {
            bundle.putSerializable("KEY_FLOW", flowSubscription);
            bundle.putSerializable("KEY_FLOW_BENEF", flowBeneficiaryModifyItem);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns this so the call can be chained right after newInstance.
     */
    public FlowModifyBeneficiaryFragment setListener(FlowBeneficiaryFragment.FlowBeneficiaryInterface listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the two objects newInstance put into the arguments under KEY_FLOW and
        // KEY_FLOW_BENEF.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFlowSubscription = (FlowSubscription) bundle.getSerializable("KEY_FLOW");
            mFlowBeneficiaryModifyItem = (FlowBeneficiaryModifyItem) bundle.getSerializable("KEY_FLOW_BENEF");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_flows_modify_beneficiary, container, false);

        TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
        raisonSociale = (EditText) view.findViewById(R.id.raisonSociale);
        adresse = (EditText) view.findViewById(R.id.adresse);
        ville = (EditText) view.findViewById(R.id.ville);
        codePostal = (EditText) view.findViewById(R.id.codePostal);
        email = (EditText) view.findViewById(R.id.email);
        iban = (EditText) view.findViewById(R.id.iban);
        bban = (EditText) view.findViewById(R.id.bban);
        bic = (EditText) view.findViewById(R.id.bic);
        phone = (EditText) view.findViewById(R.id.phone);

        savedButton = (AppCompatButton) view.findViewById(R.id.savedButton);
        nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);
        validButton = (AppCompatButton) view.findViewById(R.id.validButton);
        bbanButton = (AppCompatButton) view.findViewById(R.id.bbanButton);
        ibanButton = (AppCompatButton) view.findViewById(R.id.ibanButton);
        containerDomiciliation = (LinearLayout) view.findViewById(R.id.containerDomiciliation);
        containerUsage = (LinearLayout) view.findViewById(R.id.containerUsage);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        adresseInputLayout = (TextInputLayout) view.findViewById(R.id.adresseInputLayout);
        villeInputLayout = (TextInputLayout) view.findViewById(R.id.villeInputLayout);
        codePostalInputLayout = (TextInputLayout) view.findViewById(R.id.codePostalInputLayout);
        emailInputLayout = (TextInputLayout) view.findViewById(R.id.emailInputLayout);
        phoneInputLayout = (TextInputLayout) view.findViewById(R.id.phoneInputLayout);
        ibanInputLayout = (TextInputLayout) view.findViewById(R.id.ibanInputLayout);
        bbanInputLayout = (TextInputLayout) view.findViewById(R.id.bbanInputLayout);
        bicInputLayout = (TextInputLayout) view.findViewById(R.id.bicInputLayout);
        mCountryCombo = (BREDCompoundCombo) view.findViewById(R.id.countryCombo);
        usageDomContainer = (LinearLayout) view.findViewById(R.id.usageDomContainer);
        raisonSocialeTextView = (AppCompatTextView) view.findViewById(R.id.raisonSocialeTextView);
        adresseTextView = (AppCompatTextView) view.findViewById(R.id.adresseTextView);
        modifyButton = (AppCompatButton) view.findViewById(R.id.modifyButton);
        coordinateContainer = (LinearLayout) view.findViewById(R.id.coordinateContainer);
        detailContainer = (LinearLayout) view.findViewById(R.id.detailContainer);
        deleteBeneficiary = (AppCompatButton) view.findViewById(R.id.deleteBeneficiary);

        addDomiciliationButton = (AppCompatButton) view.findViewById(R.id.addDomiciliationButton);
        cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);

        // The subtitle joins both names, e.g. subscription "X" and beneficiary "Y" give "X - Y".
        if (mFlowSubscription != null && mFlowSubscription.raisonSociale != null) {
            subTitle.setText(mFlowSubscription.raisonSociale + " - " + mFlowBeneficiaryModifyItem.nomOuRaisonSociale);
        }

        if (mFlowBeneficiaryModifyItem != null) {
            raisonSocialeTextView.setText(mFlowBeneficiaryModifyItem.nomOuRaisonSociale);

            // Null parts are skipped together with their separator: adresse1 "1 rue A", adresse2
            // null, codePostal "75001", ville "Paris" and a null country give "1 rue A - 75001
            // Paris"; with adresse1 null the text starts with a separator.
            String adresseComplete = "";
            if (mFlowBeneficiaryModifyItem.adresse1 != null) {
                adresseComplete += mFlowBeneficiaryModifyItem.adresse1;
            }
            if (mFlowBeneficiaryModifyItem.adresse2 != null) {
                adresseComplete += " " + mFlowBeneficiaryModifyItem.adresse2;
            }
            if (mFlowBeneficiaryModifyItem.codePostal != null) {
                adresseComplete += " - " + mFlowBeneficiaryModifyItem.codePostal;
            }
            if (mFlowBeneficiaryModifyItem.ville != null) {
                adresseComplete += " " + mFlowBeneficiaryModifyItem.ville;
            }
            if (mFlowBeneficiaryModifyItem.libellePaysBeneficiaire != null) {
                adresseComplete += " " + mFlowBeneficiaryModifyItem.libellePaysBeneficiaire;
            }
            adresseTextView.setText(adresseComplete);

            // Only name, adresse1, ville and codePostal prefill the edit fields; email and phone
            // start empty, and the country is preselected later by getVirementInfos.
            raisonSociale.setText(mFlowBeneficiaryModifyItem.nomOuRaisonSociale);
            adresse.setText(mFlowBeneficiaryModifyItem.adresse1);
            ville.setText(mFlowBeneficiaryModifyItem.ville);
            codePostal.setText(mFlowBeneficiaryModifyItem.codePostal);
        }

        // Hides the contact edit fields, opens the domiciliation form in IBAN mode (which also
        // rebuilds the usage checkboxes from usagesIBAN) and then removes this button.
        addDomiciliationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCoordinate();
                showIBAN();
                addDomiciliationButton.setVisibility(View.GONE);
            }
        });

        // Goes back to the summary without clearing the edited text, so reopening the form shows
        // the pending edits.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCoordinate();
            }
        });

        // Sends the delete at once; the only dialog comes after success, and pressing its button
        // triggers reload and back navigation, while a failure shows the server error and keeps
        // the screen.
        deleteBeneficiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingView != null) {
                    loadingView.start();
                }
                FlowManager.deleteBeneficiary(mFlowSubscription.idPM, mFlowBeneficiaryModifyItem.id, new Callback<Object>() {
                    @Override
                    public void success(Object object) {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                        AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
                                "Confirmation",
                                "Le beneficiaire a été supprimé avec succès",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mListener != null) {
                                            mListener.reload();
                                        }
                                        getActivity().onBackPressed();
                                    }
                                }, false);
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                        AlertDialogBuilder.errorDialog(error, getActivity());
                    }
                });
            }
        });

        // Starts in summary mode: coordinateContainer shown, detailContainer and the contact
        // fields hidden.
        hideCoordinate();

        // Switches to the contact edit form, which also hides the usage section.
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCoordinate();
            }
        });

        bbanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBBAN();
            }
        });

        ibanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIBAN();
            }
        });

        // Only the three fields checked by checkCoordinate are mandatory; every other text is sent
        // as "" when empty, and adresse2 is sent back unchanged.
        savedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkCoordinate()) {
                    HashMap<String, Object> updateBenef = new HashMap<>();
                    updateBenef.put("nomOuRaisonSociale", (raisonSociale.getText() != null && !raisonSociale.getText().toString().isEmpty()) ? raisonSociale.getText().toString() : "");
                    updateBenef.put("id", mFlowBeneficiaryModifyItem.id);
                    // pays is omitted when the combo has no selection (index -1, as when the
                    // beneficiary's country is not in listePays); otherwise the index is used on
                    // listePays because the combo values were built in that same order.
                    if (mCountryCombo.getSelectedIndex() > -1) {
                        updateBenef.put("pays", mFlowTransferDetail.listePays.get(mCountryCombo.getSelectedIndex()).codeISO);
                    }
                    updateBenef.put("telephone", (phone.getText() != null && !phone.getText().toString().isEmpty()) ? phone.getText().toString() : "");
                    updateBenef.put("ville", (ville.getText() != null && !ville.getText().toString().isEmpty()) ? ville.getText().toString() : "");
                    updateBenef.put("adresse1", (adresse.getText() != null && !adresse.getText().toString().isEmpty()) ? adresse.getText().toString() : "");
                    // adresse2 has no field in this form, so the beneficiary's current value is sent back.
                    updateBenef.put("adresse2", mFlowBeneficiaryModifyItem.adresse2 != null ? mFlowBeneficiaryModifyItem.adresse2 : "");
                    updateBenef.put("codePostal", (codePostal.getText() != null && !codePostal.getText().toString().isEmpty()) ? codePostal.getText().toString() : "");
                    updateBenef.put("mail", (email.getText() != null && !email.getText().toString().isEmpty()) ? email.getText().toString() : "");

                    if (loadingView != null) {
                        loadingView.start();
                    }
                    // On success the dialog names the beneficiary with its original name from
                    // mFlowBeneficiaryModifyItem, not the edited one.
                    FlowManager.updateBeneficiaire(mFlowSubscription.idPM, updateBenef, new Callback<Object>() {
                        @Override
                        public void success(Object object) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
                                    "Confirmation",
                                    "Votre bénéficiaire " + mFlowBeneficiaryModifyItem.nomOuRaisonSociale + " a bien été modifié",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mListener != null) {
                                                mListener.reload();
                                            }
                                            getActivity().onBackPressed();
                                        }
                                    }, false);
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                    });
                }
            }
        });

        // Reveals the usage section only when the bank fields of the current mode are filled; the
        // button then hides itself.
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIBAN()) {
                    containerUsage.setVisibility(View.VISIBLE);
                    nextStepButton.setVisibility(View.GONE);
                }
            }
        });

        // Validation of the bank fields for this step happens inside addBeneficiary.
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBeneficiary();
            }
        });

        // The three requests are started one after another; if getComptesDebiteurs delivers before
        // the IBAN usages arrive, its displayUsageIBAN call finds usagesIBAN null and adds nothing
        // until showIBAN or showBBAN runs again.
        getVirementInfos();
        getComptesDebiteurs();
        getUsage();

        return view;
    }

    /**
     * Fetches both catalogues; failures are ignored, leaving the list null, so the display methods
     * then add no checkboxes and getUsages returns an empty array.
     */
    private void getUsage() {
        FlowManager.getUsage(mFlowSubscription.idPM, true, new Callback<ArrayList<FlowBeneficiaryUsage>>() {
            @Override
            public void success(ArrayList<FlowBeneficiaryUsage> object) {
                usagesIBAN = object;
            }

            @Override
            public void failure(BREDError error) {

            }
        });

        FlowManager.getUsage(mFlowSubscription.idPM, false, new Callback<ArrayList<FlowBeneficiaryUsage>>() {
            @Override
            public void success(ArrayList<FlowBeneficiaryUsage> object) {
                usagesBBAN = object;
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * A disabled ibanButton means IBAN mode, where only the IBAN is required; otherwise BBAN and
     * BIC are both required and reported together, e.g. both empty gives two lines in one dialog.
     * Returns true only when nothing is missing.
     */
    private boolean checkIBAN() {
        String message = "";

        if (!ibanButton.isEnabled()) {
            if (iban == null || iban.getText() == null || iban.getText().toString().isEmpty()) {
                message += "    - IBAN\n";
            }
        } else {
            if (bban == null || bban.getText() == null || bban.getText().toString().isEmpty()) {
                message += "    - BBAN\n";
            }
            if (bic == null || bic.getText() == null || bic.getText().toString().isEmpty()) {
                message += "    - BIC\n";
            }
        }

        if (!message.isEmpty()) {
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                    "Information manquante", "Merci de renseigner tous les champs obligatoires : \n" + message,
                    null);
            return false;
        }
        return true;
    }

    /**
     * Collects every missing mandatory field into one message rather than stopping at the first,
     * so a single dialog lists them all; code postal, email, phone and country are optional.
     */
    private boolean checkCoordinate() {
        String message = "";

        if (raisonSociale == null || raisonSociale.getText() == null || raisonSociale.getText().toString().isEmpty()) {
            message += "    - Nom ou raison sociale\n";
        }

        if (adresse == null || adresse.getText() == null || adresse.getText().toString().isEmpty()) {
            message += "    - Adresse\n";
        }

        if (ville == null || ville.getText() == null || ville.getText().toString().isEmpty()) {
            message += "    - Ville\n";
        }

        if (!message.isEmpty()) {
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                    "Information manquante", "Merci de renseigner tous les champs obligatoires : \n" + message,
                    null);
            return false;
        }
        return true;
    }

    /**
     * Shows only the IBAN field, disables ibanButton to mark IBAN mode, and rebuilds the
     * checkboxes from usagesIBAN, which drops any checks made in the other mode.
     */
    private void showIBAN() {
        containerDomiciliation.setVisibility(View.VISIBLE);

        ibanInputLayout.setVisibility(View.VISIBLE);
        bbanInputLayout.setVisibility(View.GONE);
        bicInputLayout.setVisibility(View.GONE);

        ibanButton.setEnabled(false);
        bbanButton.setEnabled(true);

        displayUsageIBAN();
    }

    /**
     * Mirror of showIBAN: shows BBAN and BIC, disables bbanButton, and rebuilds the checkboxes
     * from usagesBBAN.
     */
    private void showBBAN() {
        containerDomiciliation.setVisibility(View.VISIBLE);

        ibanInputLayout.setVisibility(View.GONE);
        bbanInputLayout.setVisibility(View.VISIBLE);
        bicInputLayout.setVisibility(View.VISIBLE);

        ibanButton.setEnabled(true);
        bbanButton.setEnabled(false);

        displayUsageBBAN();
    }

    /**
     * Switches from summary to edit mode and hides the usage section, so a domiciliation in
     * progress is hidden while contact details are edited.
     */
    private void displayCoordinate() {
        adresseInputLayout.setVisibility(View.VISIBLE);
        villeInputLayout.setVisibility(View.VISIBLE);
        codePostalInputLayout.setVisibility(View.VISIBLE);
        emailInputLayout.setVisibility(View.VISIBLE);
        phoneInputLayout.setVisibility(View.VISIBLE);
        mCountryCombo.setVisibility(View.VISIBLE);


        containerUsage.setVisibility(View.GONE);
        coordinateContainer.setVisibility(View.GONE);
        detailContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Back to summary mode; the bank and usage sections are not touched here.
     */
    private void hideCoordinate() {
        coordinateContainer.setVisibility(View.VISIBLE);

        detailContainer.setVisibility(View.GONE);

        adresseInputLayout.setVisibility(View.GONE);
        villeInputLayout.setVisibility(View.GONE);
        codePostalInputLayout.setVisibility(View.GONE);
        emailInputLayout.setVisibility(View.GONE);
        phoneInputLayout.setVisibility(View.GONE);
        mCountryCombo.setVisibility(View.GONE);
    }


    /**
     * Builds one parent checkbox per enabled usage, each followed in usageDomContainer and
     * usagesList by its children. Children come from the usage's enabled sousUsages or, for the
     * TRESORERIE usage with no sousUsages, from matching postes of mAccounts. The parent's
     * CheckBoxInfo tag points at its children so the listener can show or hide them.
     */
    public void displayUsageIBAN() {
        usageDomContainer.removeAllViews();
        usagesList = new ArrayList<>();

        if (usagesIBAN != null) {
            for (FlowBeneficiaryUsage flowBeneficiaryUsage : usagesIBAN) {
                if (flowBeneficiaryUsage.enable) {
                    CheckBox usage = generateCheckBox(flowBeneficiaryUsage.libelle);

                    CheckBoxInfo checkBoxInfo = new CheckBoxInfo();

                    // A non-empty sousUsages list always wins, even for a TRESORERIE usage;
                    // disabled sub-usages are skipped.
                    if (flowBeneficiaryUsage.sousUsages != null && !flowBeneficiaryUsage.sousUsages.isEmpty()) {
                        ArrayList<CheckBox> sousCb = new ArrayList<>();
                        for (FlowBeneficiarySousUsage flowBeneficiarySousUsage : flowBeneficiaryUsage.sousUsages) {
                            if (flowBeneficiarySousUsage.enable) {
                                CheckBox sousUsage = generateSousCheckBox(flowBeneficiarySousUsage.libelle);
                                // A sub-usage with show false starts hidden, but checking the
                                // parent makes every child visible regardless of show.
                                if (!flowBeneficiarySousUsage.show) {
                                    sousUsage.setVisibility(View.GONE);
                                }
                                // An empty CheckBoxInfo tag passes getPoste's instanceof test but
                                // contributes no poste.
                                sousUsage.setTag(new CheckBoxInfo());
                                sousCb.add(sousUsage);
                            }
                        }
                        checkBoxInfo.sousUsagesCheckBoxes = sousCb;

                        usage.setTag(checkBoxInfo);
                        usageDomContainer.addView(usage);
                        usagesList.add(usage);
                        if (!sousCb.isEmpty()) {
                            for (CheckBox cb : sousCb) {
                                usageDomContainer.addView(cb);
                                usagesList.add(cb);
                            }
                        }
                    } else {
                        // With no sousUsages, only the TRESORERIE usage gets generated children,
                        // and only once accounts have loaded; any other usage stands alone with an
                        // empty tag.
                        if (flowBeneficiaryUsage.code.equalsIgnoreCase("TRESORERIE")) {
                            if (mAccounts != null) {
                                ArrayList<CheckBox> sousCb = new ArrayList<>();

                                for (Account account : mAccounts) {
                                    if (account.postes != null) {
                                        for (Poste poste : account.postes) {
                                            // Only postes with codeNature "000" become checkboxes,
                                            // labelled like "<libelle> n°<numeroFormate> -
                                            // <intitule>".
                                            if (poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000")) {
                                                CheckBox sousUsage = generateSousCheckBox(poste.libelle + " n°" + account.numeroFormate + " - " + account.intitule);
                                                CheckBoxInfo infoPoste = new CheckBoxInfo();
                                                // The owning account is stored on the poste so
                                                // addBeneficiary can read poste.account.numeroSur9
                                                // later.
                                                poste.account = account;
                                                infoPoste.poste = poste;
                                                sousUsage.setTag(infoPoste);
                                                // Starts hidden even when pre-checked; getPoste
                                                // ignores hidden boxes, so a pre-checked poste is
                                                // sent only once the parent is checked and the child
                                                // becomes visible.
                                                sousUsage.setVisibility(View.GONE);
                                                boolean isChecked = false;
                                                // Pre-checks the poste when its numeroSur9 equals,
                                                // ignoring case, the numero of any poste already in
                                                // the beneficiary's domiciliations; domiciliations
                                                // itself must be non-null here.
                                                if (mFlowBeneficiaryModifyItem.domiciliations.postes != null) {
                                                    for (FlowBeneficiaryPoste flowBeneficiaryPoste : mFlowBeneficiaryModifyItem.domiciliations.postes) {
                                                        if (poste.numeroSur9 != null
                                                                && flowBeneficiaryPoste.numero != null
                                                                && poste.numeroSur9.equalsIgnoreCase(flowBeneficiaryPoste.numero)) {
                                                            isChecked = true;
                                                        }
                                                    }
                                                }
                                                sousUsage.setChecked(isChecked);
                                                sousCb.add(sousUsage);
                                            }
                                        }
                                    }
                                }

                                // If no account has a matching poste, the TRESORERIE usage appears
                                // as a plain checkbox with an empty tag.
                                if (!sousCb.isEmpty()) {
                                    CheckBoxInfo checkBoxInfoTreso = new CheckBoxInfo();
                                    checkBoxInfoTreso.sousUsagesCheckBoxes = sousCb;
                                    usage.setTag(checkBoxInfoTreso);
                                    usageDomContainer.addView(usage);
                                    usagesList.add(usage);
                                    for (CheckBox cb : sousCb) {
                                        usageDomContainer.addView(cb);
                                        usagesList.add(cb);
                                    }
                                } else {
                                    usage.setTag(checkBoxInfo);
                                    usageDomContainer.addView(usage);
                                    usagesList.add(usage);
                                }
                            } else {
                                usage.setTag(checkBoxInfo);
                                usageDomContainer.addView(usage);
                                usagesList.add(usage);
                            }
                        } else {
                            usage.setTag(checkBoxInfo);
                            usageDomContainer.addView(usage);
                            usagesList.add(usage);
                        }
                    }
                    // Checking a parent shows all its children; unchecking hides them and clears
                    // their checks. The listener is attached after the initial setChecked calls,
                    // so pre-checking does not fire it.
                    usage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.getTag() != null && buttonView.getTag() instanceof CheckBoxInfo) {
                                ArrayList<CheckBox> childCheckBoxes = ((CheckBoxInfo) buttonView.getTag()).sousUsagesCheckBoxes;
                                if (childCheckBoxes != null) {
                                    for (CheckBox cb : childCheckBoxes) {
                                        if (isChecked) {
                                            cb.setVisibility(View.VISIBLE);
                                        } else {
                                            cb.setVisibility(View.GONE);
                                            cb.setChecked(isChecked);
                                        }
                                    }
                                }
                            }
                        }
                    });

                }

            }
        }
    }

    /**
     * Same layout as displayUsageIBAN for usagesBBAN, with no TRESORERIE handling; a usage with a
     * non-null sousUsages list gets a tag even when that list is empty.
     */
    public void displayUsageBBAN() {
        usageDomContainer.removeAllViews();
        usagesList = new ArrayList<>();

        if (usagesBBAN != null) {
            for (FlowBeneficiaryUsage flowBeneficiaryUsage : usagesBBAN) {
                if (flowBeneficiaryUsage.enable) {
                    CheckBox usage = generateCheckBox(flowBeneficiaryUsage.libelle);
                    CheckBoxInfo checkBoxInfo = new CheckBoxInfo();

                    if (flowBeneficiaryUsage.sousUsages != null) {
                        ArrayList<CheckBox> sousCb = new ArrayList<>();
                        for (FlowBeneficiarySousUsage flowBeneficiarySousUsage : flowBeneficiaryUsage.sousUsages) {
                            if (flowBeneficiarySousUsage.enable) {
                                CheckBox sousUsage = generateSousCheckBox(flowBeneficiarySousUsage.libelle);
                                if (!flowBeneficiarySousUsage.show) {
                                    sousUsage.setVisibility(View.GONE);
                                }
                                sousUsage.setTag(new CheckBoxInfo());
                                sousCb.add(sousUsage);
                            }
                        }

                        checkBoxInfo.sousUsagesCheckBoxes = sousCb;

                        usage.setTag(checkBoxInfo);
                        usageDomContainer.addView(usage);
                        usagesList.add(usage);

                        for (CheckBox cb : sousCb) {
                            usageDomContainer.addView(cb);
                            usagesList.add(cb);
                        }
                    } else {
                        // No tag is set here, so the listener's instanceof test fails and getPoste
                        // skips this checkbox.
                        usageDomContainer.addView(usage);
                        usagesList.add(usage);
                    }

                    usage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.getTag() != null && buttonView.getTag() instanceof CheckBoxInfo) {
                                ArrayList<CheckBox> childCheckBoxes = ((CheckBoxInfo) buttonView.getTag()).sousUsagesCheckBoxes;
                                if (childCheckBoxes != null) {
                                    for (CheckBox cb : childCheckBoxes) {
                                        if (isChecked) {
                                            cb.setVisibility(View.VISIBLE);
                                        } else {
                                            cb.setChecked(isChecked);
                                            cb.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the domiciliation body, e.g. in IBAN mode {typeDomiciliation: "IBAN", iban: ...,
     * usages: [...], postes: [{numero: ...}]}, and posts it under the beneficiary's id. Only a
     * null getText() is rejected here; empty text is checked only by checkIBAN on the next-step
     * button.
     */
    public void addBeneficiary() {
        if (raisonSociale != null && (raisonSociale.getText() != null && !raisonSociale.getText().toString().isEmpty())) {
            try {
                HashMap<String, Object> body = new HashMap<>();

                if (!ibanButton.isEnabled()) {
                    body.put("typeDomiciliation", "IBAN");
                    if (iban.getText() != null) {
                        body.put("iban", iban.getText().toString());
                    } else {
                        String message = "    - IBAN\n";
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                                "Information manquante", "Merci de renseigner tous les champs obligatoires : \n" + message,
                                null);
                        return;
                    }
                } else {

                    body.put("typeDomiciliation", "BBAN");
                    if (bban.getText() != null) {
                        body.put("bban", bban.getText().toString());
                    } else {
                        String message = "    - BBAN\n";
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                                "Information manquante", "Merci de renseigner tous les champs obligatoires : \n" + message,
                                null);
                        return;
                    }
                    if (bic.getText() != null) {
                        body.put("bic", bic.getText().toString());
                    } else {
                        String message = "    - BIC\n";
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                                "Information manquante", "Merci de renseigner tous les champs obligatoires : \n" + message,
                                null);
                        return;
                    }
                }

                // Passes the same mode flag so the usage catalogue matches the checkboxes built
                // for the mode shown.
                JsonArray usages = getUsages(!ibanButton.isEnabled());
                body.put("usages", usages);

                // postes is added only when at least one visible, checked poste checkbox exists;
                // each entry carries the numeroSur9 of the poste's account, set in
                // displayUsageIBAN.
                ArrayList<Poste> listePostes = getPoste();
                if (listePostes != null && !listePostes.isEmpty()) {
                    JsonArray postes = new JsonArray();
                    for (Poste poste : listePostes) {
                        JsonObject posteObject = new JsonObject();
                        posteObject.addProperty("numero", poste.account.numeroSur9);
                        postes.add(posteObject);
                    }

                    body.put("postes", postes);
                }

                if (loadingView != null) {
                    loadingView.start();
                }

                // The call uses both the subscription's idPM and the beneficiary's id; the loader
                // is closed in both outcomes.
                FlowManager.createDomiciliation(mFlowSubscription.idPM,
                        mFlowBeneficiaryModifyItem.id, body, new Callback<Object>() {
                            @Override
                            public void success(Object object) {
                                if (loadingView != null) {
                                    loadingView.close();
                                }
                                AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(),
                                        "Confirmation",
                                        "Votre domiciliation a été ajouté à votre bénéficiaire " + mFlowBeneficiaryModifyItem.nomOuRaisonSociale,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mListener != null) {
                                                    mListener.reload();
                                                }
                                                // getActivity() returns null once the fragment is
                                                // detached, and the back navigation is skipped in
                                                // that case.
                                                if (getActivity() != null) {
                                                    getActivity().onBackPressed();
                                                }

                                            }
                                        }, false);
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (loadingView != null) {
                                    loadingView.close();
                                }
                                AlertDialogBuilder.errorDialog(error, getActivity());
                            }
                        });
            } catch (JSONException e) {
            }
        } else {
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                    "Information manquante", "Merci de renseigner tous les champs obligatoires : \n    - Nom ou raison sociale\n",
                    null);
        }
    }

    /**
     * A usage is sent when it is enabled and a checked box carries its libelle; enabled sub-usages
     * are looked up the same way. Entries carry codes under libelleUsage and libelleSousUsage.
     * Example: code U1 checked with sub-usage S1 checked and S2 not gives {libelleUsage: U1,
     * sousUsages: [{libelleSousUsage: S1}]}; with no sub-usage checked the sousUsages key is
     * omitted. Postes are added separately by getPoste.
     */
    public JsonArray getUsages(boolean isIban) throws JSONException {
        JsonArray usages = new JsonArray();
        ArrayList<FlowBeneficiaryUsage> listUsage = isIban ? usagesIBAN : usagesBBAN;
        if (listUsage != null) {
            for (FlowBeneficiaryUsage usage : listUsage) {
                if (usage.enable && isUsageChecked(usage.libelle)) {
                    if (usage.sousUsages != null) {
                        JsonArray sousUsages = new JsonArray();

                        for (FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            if (sousUsage.enable && isUsageChecked(sousUsage.libelle)) {
                                JsonObject sousUsageObject = new JsonObject();
                                sousUsageObject.addProperty("libelleSousUsage", sousUsage.code);
                                sousUsages.add(sousUsageObject);
                            }
                        }

                        JsonObject usageObject = new JsonObject();
                        usageObject.addProperty("libelleUsage", usage.code);

                        if (sousUsages.size() > 0) {
                            usageObject.add("sousUsages", sousUsages);
                        }
                        usages.add(usageObject);

                    } else {
                        JsonObject usageObject = new JsonObject();
                        usageObject.addProperty("libelleUsage", usage.code);
                        usages.add(usageObject);
                    }
                }
            }
        }
        return usages;
    }

    /**
     * Gathers the postes from every checked and visible checkbox whose tag holds one. Only TRESORERIE
     * sub-checkboxes carry a poste.
     */
    public ArrayList<Poste> getPoste() {
        ArrayList<Poste> postes = new ArrayList<>();
        // usagesList is replaced on each display call, so only the boxes of the mode shown are
        // scanned.
        if (usagesList != null) {
            for (CheckBox checkBox : usagesList) {
                if (checkBox.isChecked() && checkBox.getVisibility() == View.VISIBLE && checkBox.getTag() != null && checkBox.getTag() instanceof CheckBoxInfo) {
                    CheckBoxInfo checkBoxInfo = ((CheckBoxInfo) checkBox.getTag());
                    if (checkBoxInfo != null && checkBoxInfo.poste != null) {
                        postes.add(checkBoxInfo.poste);
                    }
                }
            }
        }
        return postes;
    }

    /**
     * Matches by displayed text, ignoring case, and returns on the first checked match, so boxes
     * sharing a label count as one; a null usage gives false.
     */
    public boolean isUsageChecked(String usage) {
        if (usagesList != null) {
            for (CheckBox checkBox : usagesList) {
                if (checkBox.isChecked() && (checkBox.getText() != null && usage != null && checkBox.getText().toString().equalsIgnoreCase(usage))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tag on generated checkboxes: parents carry their child list, TRESORERIE children carry their
     * Poste, and other children carry an empty instance. As an inner class, each instance also
     * refers to this fragment.
     */
    public class CheckBoxInfo {
        public ArrayList<CheckBox> sousUsagesCheckBoxes;
        public Poste poste;
    }

    /**
     * Parent checkbox with default layout params; its text is also the key isUsageChecked searches
     * by.
     */
    public CheckBox generateCheckBox(String title) {
        CheckBox usage = new CheckBox(getActivity());
        usage.setTextColor(Color.BLACK);
        usage.setText(title);
        return usage;
    }

    /**
     * Child checkbox indented 30dp from the left; applyDimension converts dp to pixels for the
     * screen density, e.g. 30dp at density 2.0 gives 60px.
     */
    public CheckBox generateSousCheckBox(String title) {
        CheckBox usage = new CheckBox(getActivity());
        usage.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivity().getResources().getDisplayMetrics()), 0, 0, 0);
        usage.setLayoutParams(layoutParams);
        usage.setText(title);
        return usage;
    }

    /**
     * On get les comptes débiteurs du client
     */
    private void getComptesDebiteurs() {
        if (loadingView != null) {
            loadingView.start();
        }
        FlowManager.getComptesDebiteurs(mFlowSubscription.idPM, null, new Callback<List<Account>>() {
            @Override
            public void success(List<Account> accounts) {
                if (loadingView != null) {
                    loadingView.close();
                }
                // A null list leaves mAccounts unchanged and skips the rebuild; a non-null list
                // rebuilds the IBAN checkboxes so the TRESORERIE postes appear, whichever mode is
                // showing.
                if (accounts != null) {
                    mAccounts = accounts;
                    displayUsageIBAN();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Apel du web service des informations de virement
     */

    private void getVirementInfos() {
        // Country list loading; the result drives both the combo and the pays value used when
        // saving.
        loadingView.start();

        FlowManager.getVirementInfos(mFlowSubscription.idPM, new Callback<FlowTransferDetail>() {
            @Override
            public void success(FlowTransferDetail flowTransferDetail) {
                mFlowTransferDetail = flowTransferDetail;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // Builds the combo labels in listePays order and preselects the last entry whose
                // libellePays equals, ignoring case, the beneficiary's libellePaysBeneficiaire;
                // e.g. [France, Belgique] with "FRANCE" selects 0, and no match keeps -1.
                if (mFlowTransferDetail != null && mFlowTransferDetail.listePays != null) {
                    ArrayList<String> countries = new ArrayList<>();

                    int index = 0;
                    int selected = -1;
                    for (FlowTransferDetail.FlowCountry flowCountry : mFlowTransferDetail.listePays) {
                        countries.add(flowCountry.libellePays);
                        if (flowCountry.libellePays.equalsIgnoreCase(mFlowBeneficiaryModifyItem.libellePaysBeneficiaire)) {
                            selected = index;
                        }
                        index++;
                    }
                    mCountryCombo.setValues(countries);
                    mCountryCombo.setSelectedIndex(selected);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                // getActivity() is null after the fragment detaches, so the error dialog is
                // skipped then.
                if (getActivity() != null) {
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            }
        });
    }
}
