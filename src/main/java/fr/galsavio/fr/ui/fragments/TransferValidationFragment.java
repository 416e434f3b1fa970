/*
 * Builds a confirmation alert from a TransferConfirmation and an optional periodicity held in the
 * arguments, and reports the user's choice through a TransferValidationDialog callback set
 * beforehand.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;
import fr.galsavio.fr.ui.views.TransferConfirmationView;

public class TransferValidationFragment extends DialogFragment
{
    public static String KEY_TRANSFER_INFORMATIONS = "transfer_informations";
    public static String KEY_PERIODICITY = "periodicity";

    public interface TransferValidationDialog {
        void resultOk();
        void resultCanceled();
    }

    /**
     * Stays null until setInterface is called; with no interface set, both buttons only close the
     * dialog.
     */
    private TransferValidationDialog mInterface = null;
    public void setInterface(TransferValidationDialog i) {
        mInterface = i;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        TransferConfirmation transferConfirmation = null;
        String periodicity = null;
        if (bundle != null) {
            // Without arguments the view receives a null confirmation.
            transferConfirmation = (TransferConfirmation) bundle.get(KEY_TRANSFER_INFORMATIONS);
            periodicity = bundle.getString(KEY_PERIODICITY);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_OLD);
        TransferConfirmationView transferConfirmationView = new TransferConfirmationView(getActivity());
        transferConfirmationView.setTransferConfirmation(transferConfirmation);
        // Periodicity is applied only when present, so otherwise the view keeps its default.
        if (periodicity != null) {
            transferConfirmationView.setPeriodicity(periodicity);
        }
        builder.setTitle("CONFIRMATION").setView(transferConfirmationView)
               .setPositiveButton("VALIDER", (dialog, which) -> {
                   if (mInterface != null) {
                       mInterface.resultOk();
                   }
               })
               .setNegativeButton("ANNULER", (dialog, which) -> {
                   if (mInterface != null) {
                       mInterface.resultCanceled();
                   }
               });

        return builder.create();
    }
}
