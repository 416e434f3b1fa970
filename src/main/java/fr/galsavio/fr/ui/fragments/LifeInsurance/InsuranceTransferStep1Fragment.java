/*
 * Runs the first step of a life-insurance payment: the user picks an origin of funds, enters a net
 * amount, and the server computes the net, gross and fee amounts before the user may continue.
 * onCreate reads the screen data from the shared LifeInsuranceSession singleton. The user's
 * choices (fiscal option, origin, extra text, amounts) are written back to that session. The
 * keyboard action on the amount or second field calls getVersementFrais, which refills all three
 * amount fields. The validate button checks the form, runs a pre-control request for the contract
 * and opens LifeInsuranceTransferActivity only when the response has no errors.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActe;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceFrais;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersement;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersementControle;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.ListeChoixOrigine;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.LifeInsuranceTransferActivity;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceContractItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundSpinner;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

/**
 * The optional TransferLoadingInterface listener is told when the validation request starts and
 * ends, so a host can show its own progress alongside loadingView.
 */
public class InsuranceTransferStep1Fragment extends BREDFragment {


    /**
     * Its contract number is sent in both server requests, and it is dereferenced without a null
     * check whenever either request is built.
     */
    private AccountLifeInsuranceContractItem mContract;
    /**
     * Holds the fiscal flag, the origin-of-funds choices and the minimum net amount. Its origin
     * list is pruned in place in onCreateView, so spinner indexes refer to the pruned list.
     */
    private LifeInsuranceVersement mInfos;
    private TransferLoadingInterface listener;
    private LoadingView loadingView;
    /**
     * Shown only while the fee calculation runs, separate from loadingView, which covers the
     * validation request.
     */
    private LoadingView loadingViewAmount;
    private EditText amountEditText;
    /**
     * Receives the gross amount (montantBrut) from the fee calculation.
     */
    private EditText libelleEditText;
    /**
     * Receives the fee amount from the fee calculation.
     */
    private EditText fraisEditText;

    /**
     * Visible only when the selected origin code is 0000 or 0025, and it holds the free-text
     * detail those codes require.
     */
    private LinearLayout infoContainer ;
    private EditText infoEditext ;
    private RadioButton yesButton ;
    private RadioButton noButton ;
    /**
     * Visible only when mInfos carries a montant.deductibiliteFiscale value; validation reads the
     * radio buttons only while it is visible.
     */
    private LinearLayout fiscalContainer ;


    public interface TransferLoadingInterface {
        void startLoading();
        void endLoading();
    }

    /**
     * May stay unset; every call on the listener first checks it for null.
     */
    public void setTransferInterface(TransferLoadingInterface listener) {
        this.listener = listener;
    }

    /**
     * Packs the three models as Serializable arguments. onCreate only checks that arguments exist
     * and takes its data from the session singleton, so callers must have filled that session as
     * well.
     */
    public static InsuranceTransferStep1Fragment newInstance(LifeInsuranceVersement pInfos, LifeInsuranceActe pActes, AccountLifeInsuranceContractItem pContratcItem) {
        Bundle args = new Bundle();
        args.putSerializable("INFOS", pInfos);
        args.putSerializable("ACTES", pActes);
        args.putSerializable("CONTRACT", pContratcItem);
        InsuranceTransferStep1Fragment fragment = new InsuranceTransferStep1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mInfos and mContract stay null and every later guard on mInfos falls
        // through.
        if (getArguments() != null) {
            mInfos = LifeInsuranceSession.getInstance().infos;
            LifeInsuranceActe actes = LifeInsuranceSession.getInstance().actes;
            mContract = LifeInsuranceSession.getInstance().contract;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insurance_transfer_step_1, container, false);

        final BREDCompoundSpinner spinnerType = (BREDCompoundSpinner) view.findViewById(R.id.spinnerType);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        loadingViewAmount = (LoadingView) view.findViewById(R.id.loadingViewAmount);
        amountEditText = view.findViewById(R.id.amountEditText);
        libelleEditText = view.findViewById(R.id.libelleEditText);
        fraisEditText = view.findViewById(R.id.fraisEditText);
        infoContainer = view.findViewById(R.id.infoContainer);
        infoEditext = view.findViewById(R.id.infoEditext);
        yesButton = view.findViewById(R.id.yesButton);
        noButton = view.findViewById(R.id.noButton);
        fiscalContainer = view.findViewById(R.id.fiscalContainer);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        // Whichever button becomes checked is disabled and the other re-enabled, so the selected
        // option cannot be pressed again while the other stays available for switching.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.noButton:
                        noButton.setEnabled(false);
                        yesButton.setEnabled(true);
                        noButton.setChecked(true);
                        break;
                    case R.id.yesButton:
                        noButton.setEnabled(true);
                        yesButton.setEnabled(false);
                        yesButton.setChecked(true);
                        break;
                }
            }
        });
        ArrayList<String> values = new ArrayList<>();
        // The fiscal question is shown only when the server supplied a deductibility value;
        // otherwise it is hidden and later recorded as null.
        if(mInfos != null && mInfos.montant != null && mInfos.montant.deductibiliteFiscale != null ){
            fiscalContainer.setVisibility(View.VISIBLE);
        }else{
            fiscalContainer.setVisibility(View.GONE);
        }
        // Drop the "0000" origin from the selectable list
        boolean zeroOriginFound = false;
        int zeroOriginIndex = 0;
        // Computed once and reused when feeding the spinner, so the spinner gets values only when
        // the whole origin chain exists.
        final boolean hasOrigines = mInfos != null && mInfos.origineFonds != null && mInfos.origineFonds.origineDesFonds != null && mInfos.origineFonds.origineDesFonds.listeChoixOrigine != null;
        if (hasOrigines) {
        // Advances the counter until the first code equal to 0000. Thanks to the break, the
        // counter is that entry's index: codes [0010, 0000, 0025] stop at 1.
        for (ListeChoixOrigine origine: mInfos.origineFonds.origineDesFonds.listeChoixOrigine) {
            if(origine.code.equalsIgnoreCase("0000")){
                zeroOriginFound = true;
                break;
            }
            zeroOriginIndex++;
        }
        if(zeroOriginFound){
            // Removes the entry from the session's own list, so a later onCreateView finds no 0000
            // entry and removes nothing.
            mInfos.origineFonds.origineDesFonds.listeChoixOrigine.remove(zeroOriginIndex);

        }
        // Labels are added in list order, so spinner index i matches listeChoixOrigine.get(i) in
        // both listeners below.
        for( ListeChoixOrigine type : mInfos.origineFonds.origineDesFonds.listeChoixOrigine) {
            values.add(type.libelle);
        }
        }

        // The hint shows the minimum net amount as "> " plus the formatted value and a euro sign.
        if(mInfos != null && mInfos.montant != null && mInfos.montant.montantNet != null ){
            amountEditText.setHint("> "+SommeNumberFormat.formatMoney(mInfos.montant.montantNet.valeurMin)+" €");
        }

        if (hasOrigines) {
            spinnerType.setValues(values, mInfos.origineFonds.origineDesFonds.listeChoixOrigine);
        }
        spinnerType.setTitle("Origines des fonds");
        // -1 means nothing is selected, and validation rejects that index with an error dialog.
        spinnerType.setSelectedIndex(-1);
        spinnerType.setSpinnerListener(new BREDCompoundSpinner.BREDSpinnerListener() {
            @Override
            public void onChangeItemSelection(int index) {
                // The index is used directly on the pruned origin list that fed the spinner
                // values.
                if (index != -1) {
                    ListeChoixOrigine item  = mInfos.origineFonds.origineDesFonds.listeChoixOrigine.get(index);
                    String itemCode = item.code;
                    // Codes 0000 and 0025 require extra detail, so the info field is shown; any
                    // other code, or an empty or null code, hides it.
                    if(itemCode != null && !itemCode.isEmpty() &&(itemCode.equalsIgnoreCase("0000") || itemCode.equalsIgnoreCase("0025"))){
                        infoContainer.setVisibility(View.VISIBLE);
                    }else {

                        infoContainer.setVisibility(View.GONE);
                    }

                }
            }
        });


        // On click, the checks run in order (net amount, second field, fee field, origin, extra
        // info), and only when all pass is the pre-control request sent.
        final AppCompatButton infoButton = (AppCompatButton) view.findViewById(R.id.validButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no net amount, an error dialog is shown and nothing else happens.
                if(amountEditText.getText() == null || amountEditText.getText().toString().isEmpty()){
                    AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Merci de renseigner un montant net investi.", 0), getActivity());
                }else if (libelleEditText.getText() == null || libelleEditText.getText().toString().isEmpty()){
                    // An empty second or fee field means no fee calculation has filled it, so the
                    // user is told to confirm the amount with the keyboard's Ok key.
                    AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", "Lorsque que vous renseignez le montant net merci de valider ce montant avec le bouton \"Ok\" du clavier.", null);
                }else if (fraisEditText.getText() == null || fraisEditText.getText().toString().isEmpty()){
                    AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", "Lorsque que vous renseignez le montant net merci de valider ce montant avec le bouton \"Ok\" du clavier.", null);
                }else {
                    // The fiscal deductibility choice only applies when its container is shown
                    if(fiscalContainer.getVisibility() == View.VISIBLE){
                        // When the question is shown and neither button is checked, the session
                        // value is cleared to null, the same as when the question is hidden.
                        if(yesButton.isChecked()){
                            LifeInsuranceSession.getInstance().deductibiliteFiscale = "YES";
                        }else  if(noButton.isChecked()){
                            LifeInsuranceSession.getInstance().deductibiliteFiscale = "NO";
                        }else{
                            LifeInsuranceSession.getInstance().deductibiliteFiscale = null;
                        }
                    }else{
                        LifeInsuranceSession.getInstance().deductibiliteFiscale = null;
                    }
                    String code = null;
                    // The index points into the pruned origin list, the same list the spinner was
                    // fed.
                    int itemPosition = spinnerType.getSelectedIndex();
                    if(itemPosition == -1){
                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Merci de préciser l'origine des fonds du versement.", 0), getActivity());
                        return;
                    }
                    ListeChoixOrigine item  = null;
                    // If any link in the origin chain is missing, item and code stay null and the
                    // extra-info check below is skipped.
                    if(mInfos != null && mInfos.origineFonds != null && mInfos.origineFonds.origineDesFonds != null && mInfos.origineFonds.origineDesFonds.listeChoixOrigine != null) {
                        if(mInfos.origineFonds.origineDesFonds.listeChoixOrigine.get(itemPosition) != null){
                            code = mInfos.origineFonds.origineDesFonds.listeChoixOrigine.get(itemPosition).code;
                            item = mInfos.origineFonds.origineDesFonds.listeChoixOrigine.get(itemPosition);
                            LifeInsuranceSession.getInstance().origineFonds = item;
                        }
                    }
                    String infoComplementary = null;
                    // Only codes 0000 and 0025 require the extra text; an empty field shows the
                    // origin error dialog and stops before any request.
                    if(item != null && code != null && !code.isEmpty() &&(code.equalsIgnoreCase("0000") || code.equalsIgnoreCase("0025"))) {
                        if(code != null && !code.isEmpty()){
                            if(infoEditext.getText().toString().isEmpty()){
                                AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Merci de préciser l'origine des fonds du versement.", 0), getActivity());
                                return;

                            }else{
                                infoComplementary = infoEditext.getText().toString();
                            }
                        }
                    }
                    // The intent is built before the request so the success callback can start it
                    // unchanged.
                    final Intent intent = new Intent(getActivity(), LifeInsuranceTransferActivity.class);
                    // The extra text is stored only when non-empty; otherwise the session's
                    // infoComplementary keeps whatever value it already had.
                    if(infoComplementary != null && !infoComplementary.isEmpty()){
                        intent.putExtra("infoComplementary", infoComplementary);
                        LifeInsuranceSession.getInstance().infoComplementary = infoComplementary;
                    }

                    if(listener != null){
                        listener.startLoading();
                    }
                    if(loadingView != null)loadingView.setVisibility(View.VISIBLE);

                    // The contract number is turned into a string by concatenating it with an
                    // empty string.
                    AccountManager.getLifeinsurancePREControl(false,""+mContract.getContract().numero , new Callback<LifeInsuranceVersementControle>() {
                        @Override
                        public void success(LifeInsuranceVersementControle data) {
                            // The loading indicators are cleared before the fragment check, so the
                            // host's progress ends even if the fragment is no longer usable.
                            if(listener != null){
                                listener.endLoading();
                            }
                            if(loadingView != null)loadingView.setVisibility(View.GONE);
                            if (!Safety.isSafeFragment(InsuranceTransferStep1Fragment.this)) {
                                return;
                            }
                            // Each server error opens its own dialog, and the next activity starts
                            // only when the error list is null or empty.
                            if(data.erreurs != null && !data.erreurs.isEmpty()){
                                for (LifeInsuranceVersementControle.LifeInsuranceErrors erreur: data.erreurs) {
                                    AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", erreur.message, null);
                                }
                            }else{
                                startActivity(intent);
                            }

                        }

                        @Override
                        public void failure(BREDError breDError) {
                            // The failure path touches the views only while the fragment is still
                            // in a usable state.
                            if (Safety.isSafeFragment(InsuranceTransferStep1Fragment.this)) {
                                if(loadingView != null)loadingView.setVisibility(View.GONE);
                                if(listener != null){
                                    listener.endLoading();
                                }
                                // The error is passed to the host activity's error manager, which
                                // requires the host to extend BREDActivity.
                                if(getActivity() != null)
                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breDError);

                            }
                        }
                    });


                }
            }
        });
        // Any of the listed keyboard actions triggers a recalculation from the net amount.
        // Returning false lets the keyboard still apply its default behaviour.
        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    // Recalculate
                	getVersementFrais("NET");
                }
                return false;
            }
        });

        // This field also recalculates from the net amount, whatever the user typed into it.
        libelleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    // Recalculate
                	getVersementFrais("NET");
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Checks the typed net amount against the minimum, then asks the server to compute the net,
     * gross and fee amounts for montantType. The response overwrites all three fields and the
     * session amounts.
     */
    private void getVersementFrais(final String montantType){
        String montantNet = null;
        // Set to true when either the amount field or the fee field has text.
        boolean canLoad = false;
        if(amountEditText != null && amountEditText.getText() != null && !amountEditText.getText().toString().isEmpty()){
            montantNet = amountEditText.getText().toString();
            canLoad = true;
        }
        // A non-empty fee field alone still sends a request, with a null net amount.
        if(fraisEditText != null && fraisEditText.getText() != null && !fraisEditText.getText().toString().isEmpty()){
            canLoad = true;
        }
        if(montantNet != null){
            // Strips spaces and turns a decimal comma into a dot for Double.parseDouble: "1
            // 250,50" becomes "1250.50", which parses as 1250.5.
            montantNet = montantNet.replaceAll(" ","");
            montantNet = montantNet.replaceAll(",",".");
            double netAmount = Double.parseDouble(montantNet);
            // Below the minimum, a dialog is shown and no request is sent: with a minimum of 100,
            // an input of 80 stops here.
            if(mInfos != null && mInfos.montant != null && mInfos.montant.montantNet != null && netAmount < mInfos.montant.montantNet.valeurMin){
                AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", "Le montant indiqué est inférieur au minimum requis.", null);
                return;
            }
        }
        if(canLoad){
            loadingViewAmount.setVisibility(View.VISIBLE);
            // Only the net amount and montantType are given; the other two amount arguments are
            // null.
            AccountManager.getVersementFrais(""+mContract.getContract().numero,montantNet,null,null, montantType,new Callback<LifeInsuranceFrais>() {
                @Override
                public void success(LifeInsuranceFrais data) {
                    // Nothing is updated unless data, versementLibre and montant are all present,
                    // but the amount indicator is hidden in every case.
                    if(data != null) {
                        if(data.versementLibre!= null) {
                            if (data.versementLibre.montant != null) {
                                LifeInsuranceFrais.LifeInsuranceFraisVersementLibreMontant montant = data.versementLibre.montant;
                                // The fields now hold formatted text, which the next call parses
                                // again after the space and comma replacements.
                                amountEditText.setText("" + SommeNumberFormat.formatMoney(montant.montantNet));

                                libelleEditText.setText("" + SommeNumberFormat.formatMoney(montant.montantBrut));
                                fraisEditText.setText("" + SommeNumberFormat.formatMoney(montant.montantFrais));
                                // The session keeps the raw numeric amounts, not the formatted
                                // field text.
                                LifeInsuranceSession.getInstance().montantNet = montant.montantNet;
                                LifeInsuranceSession.getInstance().montantBrut = montant.montantBrut;
                                LifeInsuranceSession.getInstance().montantFrais = montant.montantFrais;
                            }
                        }
                    }



                    loadingViewAmount.setVisibility(View.GONE);
                }

                @Override
                public void failure(BREDError breDError) {
                    // The indicator is hidden first; the error goes to the host's error manager
                    // only while an activity is attached.
                    loadingViewAmount.setVisibility(View.GONE);
                    if(getActivity() != null){

                        ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(breDError);
                    }
                    // On failure all three fields are emptied and the session amounts reset to
                    // zero. Neither a stale earlier calculation nor zero amounts can therefore
                    // pass the empty-field checks.
                    amountEditText.setText("");

                    libelleEditText.setText("");
                    fraisEditText.setText("");
                    LifeInsuranceSession.getInstance().montantNet = 0.0;
                    LifeInsuranceSession.getInstance().montantBrut = 0.0;
                    LifeInsuranceSession.getInstance().montantFrais = 0.0;

                }
            });
        }
    }

}
