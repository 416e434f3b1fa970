/*
 * Drives a two-step form for adding a beneficiary to a flow subscription: first the name and
 * postal coordinates, then the bank domiciliation (IBAN, or BBAN with BIC) and a checklist of
 * usages. When the view is created it starts several requests keyed by the subscription's idPM:
 * transfer info that fills the country combo, debit accounts whose postes become sub-options of
 * the treasury usage, and two usage lists, one for IBAN and one for BBAN. The enabled state of
 * ibanButton records which domiciliation mode is active, and it picks both the usage list shown
 * and the fields sent. Usage checkboxes are rebuilt into usageDomContainer and usagesList on each
 * mode switch, and addBeneficiary reads them back by label and tag to build the body passed to
 * createBeneficiaire.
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

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Account.Account;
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

public class FlowAddBeneficiaryFragment extends BREDFragment {

    private EditText raisonSociale;
    private EditText adresse;
    private EditText ville;
    private EditText codePostal;
    private EditText email;
    private EditText iban;
    private EditText bban;
    private EditText bic;
    private EditText phone;
    private AppCompatButton nextButton;
    private AppCompatButton nextStepButton;
    private AppCompatButton validButton;
    private AppCompatButton bbanButton;
    private AppCompatButton ibanButton;
    private LinearLayout containerDomiciliation;
    private LinearLayout containerUsage;
    private List<Account> mAccounts;
    /**
     * Flat list of every usage checkbox, main and sub, in display order. It is replaced on each
     * rebuild, so it only reflects the mode currently shown; getUsages, getPoste and
     * isUsageChecked all read from it.
     */
    ArrayList<CheckBox> usagesList = new ArrayList<>();

    private LoadingView loadingView;

    private FlowSubscription mFlowSubscription;

    private LinearLayout usageDomContainer;

    /**
     * True once the coordinate step has been validated and collapsed. nextButton toggles it, and
     * onCreateView reads it so a recreated view reopens on the same step.
     */
    private boolean isCoordinateModified = false;

    private BREDCompoundCombo mCountryCombo;
    private TextInputLayout adresseInputLayout;
    private TextInputLayout villeInputLayout;
    private TextInputLayout codePostalInputLayout;
    private TextInputLayout emailInputLayout;
    private TextInputLayout phoneInputLayout;
    private TextInputLayout ibanInputLayout;
    private TextInputLayout bbanInputLayout;
    private TextInputLayout bicInputLayout;

    /**
     * Optional; when set, reload is called after a beneficiary is created, before the screen is
     * closed.
     */
    private FlowBeneficiaryFragment.FlowBeneficiaryInterface mListener;

    /**
     * Filled by getVirementInfos. Its listePays order matches the country combo's indices, which
     * is how addBeneficiary turns the selected index into a codeISO.
     */
    private FlowTransferDetail mFlowTransferDetail;

    /**
     * Both lists stay null until their request succeeds; while null, the matching display method
     * shows no usages and getUsages returns an empty array.
     */
    private ArrayList<FlowBeneficiaryUsage> usagesIBAN;
    private ArrayList<FlowBeneficiaryUsage> usagesBBAN;

    /**
     * Tag object attached to usage checkboxes. Main boxes carry the list of their sub-boxes so the
     * check listener can show or hide them. Treasury sub-boxes carry a poste, which getPoste
     * collects. Plain sub-boxes get an empty instance, so getPoste sees a null poste and skips
     * them.
     */
    public class CheckBoxInfo {
        public ArrayList<CheckBox> sousUsagesCheckBoxes;
        public Poste poste;
    }

    /**
     * The subscription is stored under KEY_FLOW and read back in onCreate. A null subscription
     * leaves the bundle empty, so mFlowSubscription is never assigned.
     */
    public static FlowAddBeneficiaryFragment newInstance(FlowSubscription subscription) {
        Bundle bundle = new Bundle();
        if (subscription != null) {
            bundle.putSerializable("KEY_FLOW", subscription);
        }

        FlowAddBeneficiaryFragment fragment = new FlowAddBeneficiaryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the fragment itself so the call can be chained onto newInstance.
     */
    public FlowAddBeneficiaryFragment setListener(FlowBeneficiaryFragment.FlowBeneficiaryInterface listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The cast relies on the value having been stored by newInstance as a Serializable
            // FlowSubscription.
            mFlowSubscription = (FlowSubscription) bundle.getSerializable("KEY_FLOW");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flows_add_beneficiary, container, false);

        TextView subTitle = view.findViewById(R.id.subTitle);

        raisonSociale = view.findViewById(R.id.raisonSociale);
        adresse = view.findViewById(R.id.adresse);
        ville = view.findViewById(R.id.ville);
        codePostal = view.findViewById(R.id.codePostal);
        email = view.findViewById(R.id.email);
        iban = view.findViewById(R.id.iban);
        bban = view.findViewById(R.id.bban);
        bic = view.findViewById(R.id.bic);
        phone = view.findViewById(R.id.phone);

        nextButton = view.findViewById(R.id.nextButton);
        nextStepButton = view.findViewById(R.id.nextStepButton);
        validButton = view.findViewById(R.id.validButton);
        bbanButton = view.findViewById(R.id.bbanButton);
        ibanButton = view.findViewById(R.id.ibanButton);

        containerDomiciliation = view.findViewById(R.id.containerDomiciliation);
        containerUsage = view.findViewById(R.id.containerUsage);

        loadingView = view.findViewById(R.id.loadingView);

        adresseInputLayout = view.findViewById(R.id.adresseInputLayout);
        villeInputLayout = view.findViewById(R.id.villeInputLayout);
        codePostalInputLayout = view.findViewById(R.id.codePostalInputLayout);
        emailInputLayout = view.findViewById(R.id.emailInputLayout);
        phoneInputLayout = view.findViewById(R.id.phoneInputLayout);
        ibanInputLayout = view.findViewById(R.id.ibanInputLayout);
        bbanInputLayout = view.findViewById(R.id.bbanInputLayout);
        bicInputLayout = view.findViewById(R.id.bicInputLayout);

        mCountryCombo = view.findViewById(R.id.countryCombo);

        usageDomContainer = view.findViewById(R.id.usageDomContainer);

        // Without a raison sociale, the subtitle keeps the text set in the layout.
        if (mFlowSubscription != null && mFlowSubscription.raisonSociale != null) {
            subTitle.setText(mFlowSubscription.raisonSociale);
        }

        // Restores the step recorded in isCoordinateModified. On a first creation it is false, so
        // the coordinate fields are shown.
        if (isCoordinateModified) {
            hideCoordinate();
        } else {
            displayCoordinate();
        }

        bbanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBBAN();
            }
        });

        ibanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIBAN();
            }
        });

        // Validation runs on every press. The first valid press collapses the coordinates and
        // opens the domiciliation in IBAN mode, because hideCoordinate calls showIBAN. The next
        // press, labelled MODIFIER, reopens the coordinates and hides both the domiciliation and
        // the usages. The hidden fields keep their text, so checkCoordinate normally passes again.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkCoordinate()) {
                    isCoordinateModified = !isCoordinateModified;
                    // Shown again after every toggle, so after coming back from the coordinate
                    // step the usages must be revealed once more through this button.
                    nextStepButton.setVisibility(View.VISIBLE);
                    if (isCoordinateModified) {
                        hideCoordinate();
                    } else {
                        displayCoordinate();
                    }
                }
            }
        });

        // The usage checklist is revealed only after the active domiciliation fields are filled.
        // The button then hides itself until nextButton is pressed again.
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkIBAN()) {
                    containerUsage.setVisibility(View.VISIBLE);
                    nextStepButton.setVisibility(View.GONE);
                }
            }
        });

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBeneficiary();
            }
        });

        // These requests run at the same time, and their callbacks can arrive in any order. The
        // accounts callback rebuilds the IBAN usage list, so treasury postes can appear after the
        // list was first drawn.
        getVirementInfos();
        getComptesDebiteurs();

        getUsage();

        return view;
    }

    /**
     * Sends two requests for the same idPM. The one flagged true fills usagesIBAN and the one
     * flagged false fills usagesBBAN. Results are only stored, and nothing is redrawn here. They
     * appear on the next showIBAN or showBBAN call, or when the accounts callback redraws the IBAN
     * list. A failure leaves the list null.
     */
    private void getUsage() {
        FlowManager.getUsage(mFlowSubscription.idPM, true, new Callback<ArrayList<FlowBeneficiaryUsage>>() {
            @Override
            public void success(ArrayList<FlowBeneficiaryUsage> usages) {
                usagesIBAN = usages;
            }

            @Override
            public void failure(BREDError error) {

            }
        });

        FlowManager.getUsage(mFlowSubscription.idPM, false, new Callback<ArrayList<FlowBeneficiaryUsage>>() {
            @Override
            public void success(ArrayList<FlowBeneficiaryUsage> usages) {
                usagesBBAN = usages;
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * A disabled ibanButton means IBAN mode, so only the IBAN field is required; otherwise both
     * BBAN and BIC are required. Every missing label is collected before one dialog is shown. For
     * example, in BBAN mode with both fields empty, the message lists BBAN then BIC and the method
     * returns false.
     */
    private boolean checkIBAN() {
        String missingFields = "";

        if (!ibanButton.isEnabled()){
            if (iban == null || iban.getText() == null || iban.getText().toString().isEmpty()) {
                missingFields += "    - IBAN\n";
            }
        } else {
            if (bban == null || bban.getText() == null || bban.getText().toString().isEmpty()) {
                missingFields += "    - BBAN\n";
            }


            if (bic == null || bic.getText() == null || bic.getText().toString().isEmpty()) {
                missingFields += "    - BIC\n";
            }
        }

        if(!missingFields.isEmpty()){
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                    "Merci de renseigner tous les champs obligatoires : \n" + missingFields, null);
            return false;
        }

        return true;
    }

    /**
     * Only name, address and city are required at this step. Postal code, email, phone and country
     * are not checked here; the country is checked later in addBeneficiary.
     */
    private boolean checkCoordinate() {
        String missingFields = "";
        if (raisonSociale == null || raisonSociale.getText() == null || raisonSociale.getText().toString().isEmpty()) {
            missingFields += "    - Nom ou raison sociale\n";
        }

        if (adresse == null || adresse.getText() == null || adresse.getText().toString().isEmpty()) {
            missingFields += "    - Adresse\n";
        }

        if (ville == null || ville.getText() == null || ville.getText().toString().isEmpty()) {
            missingFields += "    - Ville\n";
        }

        if(!missingFields.isEmpty()){
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                    "Merci de renseigner tous les champs obligatoires : \n" + missingFields, null);
            return false;
        }

        return true;
    }

    /**
     * Disabling the IBAN button marks IBAN as the active mode, which checkIBAN, addBeneficiary and
     * getUsages all read. The usage list is then rebuilt, so checks made in the other mode are
     * lost.
     */
    private void showIBAN() {
        ibanInputLayout.setVisibility(View.VISIBLE);
        bbanInputLayout.setVisibility(View.GONE);
        bicInputLayout.setVisibility(View.GONE);
        ibanButton.setEnabled(false);
        bbanButton.setEnabled(true);

        displayUsageIBAN();
    }

    /**
     * Mirror of showIBAN: disabling the BBAN button switches to BBAN mode, shows the BBAN and BIC
     * fields, and rebuilds the checklist from usagesBBAN.
     */
    private void showBBAN() {
        ibanInputLayout.setVisibility(View.GONE);
        bbanInputLayout.setVisibility(View.VISIBLE);
        bicInputLayout.setVisibility(View.VISIBLE);
        ibanButton.setEnabled(true);
        bbanButton.setEnabled(false);

        displayUsageBBAN();
    }

    /**
     * Reopens the coordinate step and hides both later sections, so the domiciliation and the
     * usages are not visible while the coordinates are being edited.
     */
    private void displayCoordinate() {
        nextButton.setText("SUIVANT");

        adresseInputLayout.setVisibility(View.VISIBLE);
        villeInputLayout.setVisibility(View.VISIBLE);
        codePostalInputLayout.setVisibility(View.VISIBLE);
        emailInputLayout.setVisibility(View.VISIBLE);
        emailInputLayout.setVisibility(View.VISIBLE);
        phoneInputLayout.setVisibility(View.VISIBLE);
        mCountryCombo.setVisibility(View.VISIBLE);

        containerDomiciliation.setVisibility(View.GONE);
        containerUsage.setVisibility(View.GONE);
    }

    /**
     * Always ends in IBAN mode through showIBAN. Going back to this step therefore resets an
     * earlier BBAN choice and its usage checks.
     */
    private void hideCoordinate() {

        containerDomiciliation.setVisibility(View.VISIBLE);
        nextButton.setText("MODIFIER");

        adresseInputLayout.setVisibility(View.GONE);
        villeInputLayout.setVisibility(View.GONE);
        codePostalInputLayout.setVisibility(View.GONE);
        emailInputLayout.setVisibility(View.GONE);
        phoneInputLayout.setVisibility(View.GONE);
        mCountryCombo.setVisibility(View.GONE);

        showIBAN();
    }

    /**
     * Rebuilds the checklist from usagesIBAN, skipping disabled usages and sub-usages. A usage
     * with sub-usages gets a main box followed by indented sub-boxes. The treasury usage instead
     * gets one hidden sub-box per poste of nature 000 in the debit accounts. Any other usage gets
     * a main box alone. Example: a usage with two enabled sub-usages, one of them with show false,
     * yields three boxes, with that one sub-box hidden at first.
     */
    public void displayUsageIBAN() {
        usageDomContainer.removeAllViews();
        usagesList = new ArrayList<CheckBox>();
        if(usagesIBAN != null) {
            for (final FlowBeneficiaryUsage usage : usagesIBAN) {
                if (usage.enable) {
                    final CheckBox mainCB = generateCheckBox(usage.libelle);
                    CheckBoxInfo checkBoxInfo = new CheckBoxInfo();
                    if (usage.sousUsages != null && !usage.sousUsages.isEmpty()) {

                        ArrayList<CheckBox> sousUsagesCheckBoxes = new ArrayList<CheckBox>();
                        for (FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            if (sousUsage.enable) {
                                CheckBox cb = generateSousCheckBox(sousUsage.libelle);
                                // Only the initial state: when the main box is checked, its
                                // listener makes every sub-box visible, including these.
                                if (!sousUsage.show) cb.setVisibility(View.GONE);
                                // Empty tag so getPoste finds no poste on ordinary sub-boxes.
                                cb.setTag(new CheckBoxInfo());
                                sousUsagesCheckBoxes.add(cb);
                            }
                        }

                        checkBoxInfo.sousUsagesCheckBoxes = sousUsagesCheckBoxes;
                        mainCB.setTag(checkBoxInfo);

                        usageDomContainer.addView(mainCB);
                        usagesList.add(mainCB);

                        if (!sousUsagesCheckBoxes.isEmpty()) {
                            for (CheckBox cb : sousUsagesCheckBoxes) {
                                usageDomContainer.addView(cb);
                                usagesList.add(cb);
                            }
                        }
                    } else if (usage.code.equalsIgnoreCase("TRESORERIE")) {
                        // Treasury usage offers the accounts' postes of nature "000" as sub-options
                        if (mAccounts != null) {
                            // Each account's postes are scanned, and only those whose codeNature
                            // is 000, ignoring case, become sub-boxes; postes with a null
                            // codeNature are skipped.
                            ArrayList<CheckBox> sousUsagesCheckBoxes = new ArrayList<CheckBox>();
                            for (Account account : mAccounts) {
                                List<Poste> postes = account.postes;
                                if (postes != null) {
                                    for (Poste poste : postes) {
                                        if (poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000")) {
                                            CheckBox cb = generateSousCheckBox(poste.libelle + " n°" + account.numeroFormate + " - " + account.intitule);
                                            CheckBoxInfo info = new CheckBoxInfo();
                                            // The owning account is stored on the poste so
                                            // addBeneficiary can later send its numeroSur9.
                                            poste.account = account;
                                            info.poste = poste;
                                            cb.setTag(info);
                                            // Hidden until the treasury main box is checked.
                                            cb.setVisibility(View.GONE);
                                            sousUsagesCheckBoxes.add(cb);
                                        }
                                    }
                                }
                            }

                            // With no qualifying postes, the treasury usage is shown as a main box
                            // alone, carrying an empty CheckBoxInfo.
                            if (!sousUsagesCheckBoxes.isEmpty()) {
                                checkBoxInfo.sousUsagesCheckBoxes = sousUsagesCheckBoxes;
                                mainCB.setTag(checkBoxInfo);

                                usageDomContainer.addView(mainCB);
                                usagesList.add(mainCB);

                                for (CheckBox cb : sousUsagesCheckBoxes) {
                                    usageDomContainer.addView(cb);
                                    usagesList.add(cb);
                                }
                            } else {
                                mainCB.setTag(checkBoxInfo);
                                usageDomContainer.addView(mainCB);
                                usagesList.add(mainCB);
                            }

                        } else {
                            mainCB.setTag(checkBoxInfo);
                            usageDomContainer.addView(mainCB);
                            usagesList.add(mainCB);
                        }
                    } else {
                        mainCB.setTag(checkBoxInfo);
                        usageDomContainer.addView(mainCB);
                        usagesList.add(mainCB);
                    }
                    // Reads the tag set above. Checking shows every sub-box. Unchecking hides them
                    // and clears their checks, so getUsages and getPoste never report a sub-option
                    // whose parent is unchecked.
                    mainCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (compoundButton.getTag() != null && compoundButton.getTag() instanceof CheckBoxInfo) {
                                CheckBoxInfo checkBoxInfo = (CheckBoxInfo) compoundButton.getTag();
                                if (checkBoxInfo.sousUsagesCheckBoxes != null) {
                                    for (CheckBox checkBox : checkBoxInfo.sousUsagesCheckBoxes) {
                                        if (b) {
                                            checkBox.setVisibility(View.VISIBLE);
                                        } else {
                                            checkBox.setVisibility(View.GONE);
                                            checkBox.setChecked(false);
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
     * Same rebuild as displayUsageIBAN, but from usagesBBAN and without the treasury poste branch,
     * so no poste tags exist in BBAN mode. Any non-null sousUsages list, even an empty one, gives
     * the main box a tag. A usage with null sousUsages gets an untagged main box, and its
     * listener's tag check then does nothing.
     */
    public void displayUsageBBAN() {
        usageDomContainer.removeAllViews();
        usagesList = new ArrayList<CheckBox>();
        if(usagesBBAN != null) {
            for (final FlowBeneficiaryUsage usage : usagesBBAN) {
                if (usage.enable) {
                    CheckBox mainCB = generateCheckBox(usage.libelle);
                    CheckBoxInfo checkBoxInfo = new CheckBoxInfo();
                    if (usage.sousUsages != null) {

                        ArrayList<CheckBox> sousUsagesCheckBoxes = new ArrayList<CheckBox>();
                        for (FlowBeneficiarySousUsage sousUsage : usage.sousUsages) {
                            if (sousUsage.enable) {
                                CheckBox cb = generateSousCheckBox(sousUsage.libelle);
                                if (!sousUsage.show) cb.setVisibility(View.GONE);
                                cb.setTag(new CheckBoxInfo());
                                sousUsagesCheckBoxes.add(cb);
                            }
                        }

                        checkBoxInfo.sousUsagesCheckBoxes = sousUsagesCheckBoxes;
                        mainCB.setTag(checkBoxInfo);

                        usageDomContainer.addView(mainCB);
                        usagesList.add(mainCB);

                        for (CheckBox cb : sousUsagesCheckBoxes) {
                            usageDomContainer.addView(cb);
                            usagesList.add(cb);
                        }
                    } else {
                        usageDomContainer.addView(mainCB);
                        usagesList.add(mainCB);
                    }

                    mainCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (compoundButton.getTag() != null && compoundButton.getTag() instanceof CheckBoxInfo) {
                                CheckBoxInfo checkBoxInfo = (CheckBoxInfo) compoundButton.getTag();
                                if (checkBoxInfo.sousUsagesCheckBoxes != null) {
                                    for (CheckBox checkBox : checkBoxInfo.sousUsagesCheckBoxes) {
                                        if (b) {
                                            checkBox.setVisibility(View.VISIBLE);
                                        } else {
                                            checkBox.setChecked(false);
                                            checkBox.setVisibility(View.GONE);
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
     * Checks run in order: the name, then a selected country, then the domiciliation fields for
     * the active mode. Each failure shows a dialog and stops. Optional address fields are sent as
     * their current text, which may be empty, and adresse2 is sent as an empty string.
     */
    public void addBeneficiary() {
        if (raisonSociale != null && raisonSociale.getText() != null && !raisonSociale.getText().toString().isEmpty()) {

            // The country combo is reset to -1 when the countries load, so the user must pick one
            // explicitly.
            if(mCountryCombo.getSelectedIndex() == -1){
                AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                        "Merci de renseigner tous les champs obligatoires : \n    - Pays\n", null);
                return;
            }

            try {
                HashMap<String, Object> body = new HashMap<String, Object>();
                body.put("nomOuRaisonSociale", raisonSociale.getText().toString());
                JsonObject address = new JsonObject();
                if (adresse.getText() != null) {
                    address.addProperty("adresse1", adresse.getText().toString());
                }
                if (adresse.getText() != null) {
                    address.addProperty("adresse2", "");
                }
                if (codePostal.getText() != null) {
                    address.addProperty("codePostal", codePostal.getText().toString());
                }
                if (ville.getText() != null) {
                    address.addProperty("ville", ville.getText().toString());
                }
                if(mCountryCombo.getSelectedIndex() > -1){
                    // The selected index is used directly as a position in listePays, whose order
                    // matches the combo's values.
                    address.addProperty("pays", mFlowTransferDetail.listePays.get(mCountryCombo.getSelectedIndex()).codeISO);
                }
                if (email.getText() != null) {
                    address.addProperty("courriel", email.getText().toString());
                }
                if (phone.getText() != null) {
                    address.addProperty("telephone", phone.getText().toString());
                }
                body.put("adresse",address);

                // A disabled ibanButton means IBAN mode; it sets the typeDomiciliation value and
                // the bank fields that are sent.
                if (!ibanButton.isEnabled()){
                    body.put("typeDomiciliation", "IBAN");

                    if (iban.getText() == null) {
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                                "Merci de renseigner tous les champs obligatoires : \n    - IBAN\n", null);
                        return;
                    }

                    body.put("iban", iban.getText().toString());
                } else {
                    body.put("typeDomiciliation", "BBAN");
                    if (bban.getText() == null) {
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                                "Merci de renseigner tous les champs obligatoires : \n    - BBAN\n", null);
                        return;
                    }

                    body.put("bban", bban.getText().toString());

                    if (bic.getText() == null) {
                        AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                                "Merci de renseigner tous les champs obligatoires : \n    - BIC\n", null);
                        return;
                    }

                    body.put("bic", bic.getText().toString());
                }

                // Passes the same mode flag, so the usages come from the list that matches the
                // chosen domiciliation.
                body.put("usages", getUsages(!ibanButton.isEnabled()));

                // Postes come only from checked treasury sub-boxes. Each one adds an object
                // holding its account's numeroSur9, and the postes key is omitted when none is
                // checked.
                ArrayList<Poste> postes = getPoste();
                if(postes != null && !postes.isEmpty()) {
                    JsonArray tabPostes = new JsonArray();
                    for(Poste poste : postes) {
                        JsonObject posteObject = new JsonObject();
                        posteObject.addProperty("numero", poste.account.numeroSur9);
                        tabPostes.add(posteObject);
                    }
                    body.put("postes", tabPostes);
                }

                if(loadingView != null) {
                    loadingView.start();
                }
                // The loading view started above is closed in both callbacks before any dialog is
                // shown.
                FlowManager.createBeneficiaire(mFlowSubscription.idPM, body, new Callback<Object>() {
                    @Override
                    public void success(Object o) {
                        if(loadingView != null) {
                            loadingView.close();
                        }
                        AlertDialogBuilder.createSimpleConfirmAlertDialog(getActivity(), "Confirmation",
                                "Votre bénéficiaire a été ajouté à votre liste", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if(mListener != null) {
                                            mListener.reload();
                                        }
                                        // Closes this screen after the user confirms, so the
                                        // listener's reload happens first.
                                        getActivity().onBackPressed();
                                    }
                                }, false);
                    }

                    @Override
                    public void failure(BREDError error) {
                        if(loadingView != null) {
                            loadingView.close();
                        }
                        AlertDialogBuilder.errorDialog(error, getActivity());
                    }
                });

            } catch (JSONException e) {

            }
        } else {
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information manquante",
                    "Merci de renseigner tous les champs obligatoires : \n    - Nom ou raison sociale\n", null);
        }
    }

    /**
     * Walks the usage definitions rather than the checkboxes and asks isUsageChecked by label for
     * each one. A checked main usage gives an object with its code under libelleUsage, plus a
     * sousUsages array of the codes of its checked sub-usages. Example: main A checked with sub a1
     * checked and a2 unchecked gives one object whose sousUsages holds only a1's code. Unchecked
     * mains are skipped along with their subs.
     */
    public JsonArray getUsages(boolean isIBAN) throws JSONException {
        JsonArray tab = new JsonArray();
        ArrayList<FlowBeneficiaryUsage> usages;
        if(isIBAN) {
            usages = usagesIBAN;
        } else {
            usages = usagesBBAN;
        }

        if (usages != null) {
            for (FlowBeneficiaryUsage mainUsage : usages) {
                if (mainUsage.enable) {
                    if (isUsageChecked(mainUsage.libelle)) {
                        if (mainUsage.sousUsages != null) {
                            JsonArray sousTab = new JsonArray();
                            for (FlowBeneficiarySousUsage sousUsage : mainUsage.sousUsages) {
                                if (sousUsage.enable) {
                                    if (isUsageChecked(sousUsage.libelle)) {
                                        JsonObject object = new JsonObject();
                                        object.addProperty("libelleSousUsage", sousUsage.code);
                                        sousTab.add(object);
                                    }
                                }
                            }
                            JsonObject object = new JsonObject();
                            object.addProperty("libelleUsage", mainUsage.code);
                            // The sousUsages key is left out entirely when no sub-usage is
                            // checked.
                            if (sousTab.size() > 0) {
                                object.add("sousUsages", sousTab);
                            }
                            tab.add(object);
                        } else {
                            JsonObject object = new JsonObject();
                            object.addProperty("libelleUsage", mainUsage.code);
                            tab.add(object);
                        }
                    }
                }
            }
        }

        return tab;
    }

    /**
     * Collects the poste tags from checked boxes; only treasury sub-boxes carry one, so in BBAN
     * mode this is always empty. A main box has a CheckBoxInfo tag without a poste, so it is
     * skipped.
     */
    public ArrayList<Poste> getPoste() {
        ArrayList<Poste> tab = new ArrayList<Poste>();
        if (usagesList != null) {
            for (CheckBox checkBox : usagesList) {
                if (checkBox.isChecked()) {
                    if(checkBox.getTag() != null && checkBox.getTag() instanceof CheckBoxInfo) {
                        CheckBoxInfo info = (CheckBoxInfo)checkBox.getTag();
                        if(info != null && info.poste != null) {
                            tab.add(info.poste);
                        }
                    }
                }
            }
        }

        return tab;
    }

    /**
     * Matches on the displayed text, ignoring case, and returns on the first checked match. As a
     * result, two usages with the same label count as checked when either box is. A null label
     * always gives false.
     */
    public boolean isUsageChecked(String libelle) {
        if (usagesList != null) {
            for (CheckBox checkBox : usagesList) {
                if (checkBox.isChecked()
                        && checkBox.getText() != null
                        && libelle != null
                        && checkBox.getText().toString().equalsIgnoreCase(libelle)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain main-level box with the label as its text; layout params come from the container it is
     * added to.
     */
    public CheckBox generateCheckBox(String libelle) {
        CheckBox cb = new CheckBox(getActivity());
        cb.setTextColor(Color.BLACK);
        cb.setText(libelle);
        return cb;
    }

    /**
     * Sub-level box indented by 30dp on the left. The margin is converted to pixels with the
     * screen density, so a density of 2 gives a 60 pixel margin.
     */
    public CheckBox generateSousCheckBox(String libelle) {
        CheckBox cb = new CheckBox(getActivity());
        cb.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                        getActivity().getResources().getDisplayMetrics()),
                0, 0, 0);
        cb.setLayoutParams(lp);
        cb.setText(libelle);
        return cb;
    }

    /**
     * Loads the debit accounts for the subscription, passing null as the second argument. On
     * success with a non-null list, it stores the accounts and redraws the IBAN checklist so
     * treasury postes appear as sub-options. A failure only shows an error dialog.
     */
    private void getComptesDebiteurs() {
        if(loadingView != null) {
            loadingView.start();
        }
        FlowManager.getComptesDebiteurs(mFlowSubscription.idPM, null, new Callback<List<Account>>() {
            @Override
            public void success(List<Account> accounts) {
                if(loadingView != null) {
                    loadingView.close();
                }

                if(accounts != null) {
                    mAccounts = accounts;
                    displayUsageIBAN();
                }
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null) {
                    loadingView.close();
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Loads the transfer details and fills the country combo with libellePays in listePays order.
     * The selection is then reset to -1 so no country is preselected. The loading view is hidden
     * in both callbacks, and the error dialog is shown only while the fragment still has an
     * activity.
     */
    private void getVirementInfos() {
        loadingView.start();
        FlowManager.getVirementInfos(mFlowSubscription.idPM, new Callback<FlowTransferDetail>() {
            @Override
            public void success(FlowTransferDetail flowTransferDetail) {
                mFlowTransferDetail = flowTransferDetail;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                if (mFlowTransferDetail != null && mFlowTransferDetail.listePays != null) {
                    ArrayList<String> pays = new ArrayList<>();
                    for (FlowTransferDetail.FlowCountry country : mFlowTransferDetail.listePays) {
                        pays.add(country.libellePays);
                    }

                    mCountryCombo.setValues(pays);
                    mCountryCombo.setSelectedIndex(-1);

                }

            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            }
        });
    }
}
