/*
 * Handles the account answer that starts the payment-to-contact chain. On success it builds the
 * confirmation request from the fragment's pending transfer, the contact and the returned IBAN. It
 * then passes that request to PayLibManager.confirmTransfer, with a PaylibTransferInfoCallback
 * that carries the contact and account onward. On failure it closes whichever loading indicators
 * exist and shows an error dialog. The fragment and user are reached through the wrapped callback
 * held in outer.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.HashMap;

class PaylibAccountCallback implements Callback<PaylibAccount> {

    final PaylibInfoCallback        outer;


    PaylibAccountCallback(PaylibInfoCallback outer) {
        this.outer = outer;
    }

    @Override
    public void success(final PaylibAccount paylibAccount) {
        PaylibContact contact = outer.fragment.transfer.payLibItem.paylibContact;

        HashMap<String, Object> confirmRequest = new HashMap<>();
        confirmRequest.put("amount", outer.fragment.transfer.montant);

        String beneficiaryName = contact.name;
        // A null contact name falls back to a fixed label, so the request always carries a
        // beneficiary name.
        if (beneficiaryName == null) {
            beneficiaryName = "Paylib entre amis";
        }

        confirmRequest.put("beneficiaryFullname", beneficiaryName);
        confirmRequest.put("iban", paylibAccount.iban.trim());
        confirmRequest.put("codeSociete", "01");
        confirmRequest.put("idTiers", outer.user.id);
        confirmRequest.put("label", outer.fragment.transfer.motif);
        PayLibManager.confirmTransfer(confirmRequest, new PaylibTransferInfoCallback(this, contact, paylibAccount));
    }

    @Override
    public void failure(BREDError bredError) {
        if (outer.fragment.loadingView != null) {
            outer.fragment.loadingView.close();
        }

        if (outer.fragment.loadingInterface != null) {
            outer.fragment.loadingInterface.stop();
        }
        AlertDialogBuilder.errorDialog(bredError, outer.fragment.getActivity());
    }

}
