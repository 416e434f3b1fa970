/*
 * Shows a transfer summary dialog in one of two modes chosen from the arguments: a validation mode
 * whose OK needs a ticked conditions checkbox, and a receipt mode with a single "Retour" button.
 * onCreateDialog reads the transfer and the mode before building either dialog, because both view
 * builders read the transfer field. Results reach the target fragment through a direct call to its
 * onActivityResult with the target request code.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.CurrentTransfer;

public class TransferPELValidationFragment extends DialogFragment
{
    public static String KEY_TRANSFER = "transfer_pel";
    public static String KEY_RECEIPT = "transfer_RECEIPT";

    private TextView titulaireDebiteur;
    private TextView accountDebiteur;
    private TextView titulaireCrediteur;
    private TextView accountCrediteur;
    private TextView montant;
    private CheckBox conditionCheckBox;

    /**
     * Mirrors the checkbox through its listener and starts false, so OK is refused until the box
     * is ticked.
     */
    private boolean isConditionChecked = false;
    private boolean isPELReceipt = false;

    private CurrentTransfer transfer;

    /**
     * Packs the transfer and the mode into the arguments so they are kept when the fragment is
     * recreated; true opens the receipt mode.
     */
    public static TransferPELValidationFragment newInstance(CurrentTransfer transfer,boolean isPELReceipt) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_TRANSFER, transfer);
        bundle.putBoolean(KEY_RECEIPT, isPELReceipt);
        TransferPELValidationFragment fragment = new TransferPELValidationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public View onCreateViewValidation() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer_pel_step3, null);
        titulaireDebiteur= (TextView)view.findViewById(R.id.titulaireDebiteur);
        accountDebiteur= (TextView)view.findViewById(R.id.accountDebiteur);
        titulaireCrediteur= (TextView)view.findViewById(R.id.titulaireCrediteur);
        accountCrediteur= (TextView)view.findViewById(R.id.accountCrediteur);
        montant= (TextView)view.findViewById(R.id.montant);
        conditionCheckBox= (CheckBox)view.findViewById(R.id.conditionCheckBox);

        // With no transfer the fields keep their layout defaults; with one, debitPoste, its
        // account, poste and creditPoste are all dereferenced and must be non-null.
        if(transfer != null){
            titulaireDebiteur.setText(transfer.debitPoste.account.intitule);
            accountDebiteur.setText(transfer.debitPoste.posteLibelle+" - Compte en Euros N°"+transfer.debitPoste.accountNumber);
            titulaireCrediteur.setText(transfer.poste.libelleCompte);
            accountCrediteur.setText(transfer.creditPoste.posteLibelle+" - Compte en Euros N°"+transfer.creditPoste.accountNumber);
            montant.setText(transfer.montant+" €");
        }

        conditionCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> isConditionChecked = isChecked);

        return view;
    }

    public Dialog onCreateDialogValidation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(onCreateViewValidation());
        // The listeners here are null and are replaced in the show listener below, so OK does not
        // close the dialog by default and a refused OK leaves it open.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // This must come before the dialog is shown, because window features cannot be requested
        // once its content is set up.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The buttons exist only once the dialog is shown, which is why they are wired here.
        dialog.setOnShowListener(shownDialog -> {
            AlertDialog alert = (AlertDialog) shownDialog;
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                if(isConditionChecked){
                    notifyToTarget(Activity.RESULT_OK);
                    dialog.dismiss();
                }else {
                    Toast.makeText(getContext(), "Vous devez accepter les conditions du versement complémentaire.", Toast.LENGTH_LONG).show();
                }
            });
            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(view -> {
                // Closing by back press or an outside touch goes through neither button, so the
                // target then gets no result.
                notifyToTarget(Activity.RESULT_CANCELED);
                dialog.dismiss();
            });
        });
        return dialog;
    }

    public View onCreateViewReceipt(){
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer_pel_step4, null);
        titulaireDebiteur= (TextView)view.findViewById(R.id.titulaireDebiteur);
        accountDebiteur= (TextView)view.findViewById(R.id.accountDebiteur);
        titulaireCrediteur= (TextView)view.findViewById(R.id.titulaireCrediteur);
        accountCrediteur= (TextView)view.findViewById(R.id.accountCrediteur);
        montant= (TextView)view.findViewById(R.id.montant);

        if(transfer != null){
            titulaireDebiteur.setText(transfer.debitPoste.account.intitule);
            accountDebiteur.setText(transfer.debitPoste.posteLibelle+" - Compte en Euros N°"+transfer.debitPoste.accountNumber);
            titulaireCrediteur.setText(transfer.poste.libelleCompte);
            accountCrediteur.setText(transfer.creditPoste.posteLibelle+" - Compte en Euros N°"+transfer.creditPoste.accountNumber);
            montant.setText(transfer.montant+" €");
        }

        return view;
    }

    public Dialog onCreateDialogReceipt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(onCreateViewReceipt());
        // Reports OK, which the caller receives under request code 2 and uses to leave the flow,
        // then dismisses.
        builder.setPositiveButton("Retour",(dialog, which) -> {
            notifyToTarget(Activity.RESULT_OK);
            dismiss();
        });

        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            transfer = (CurrentTransfer) bundle.getSerializable(KEY_TRANSFER);
            isPELReceipt = bundle.getBoolean(KEY_RECEIPT);
        }

        // isPELReceipt defaults to false, so missing arguments give the validation mode with an
        // empty summary.
        return isPELReceipt ? onCreateDialogReceipt() : onCreateDialogValidation();
    }

    private void notifyToTarget(int resultCode)
    {
        // With no target the result is dropped; the request code is whatever the caller set
        // through setTargetFragment.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
