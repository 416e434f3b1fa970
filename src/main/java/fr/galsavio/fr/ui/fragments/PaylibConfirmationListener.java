/*
 * Reacts to the confirmation dialog's buttons. confirm() closes the dialog and builds the
 * beneficiary-search request from the transfer info the server returned plus the contact's number.
 * It then restarts the loading indicators and calls PayLibManager.searchBeneficiaryIban with a
 * PaylibSearchIbanCallback. cancel() stops the indicators and closes the dialog. The fragment sits
 * three outer links away: the transfer info callback, then the account callback, then the wrapped
 * callback holding fragment.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.models.Paylib.PaylibTransferInfo;

import java.util.HashMap;

class PaylibConfirmationListener implements TransferValidationPaylibFragment.ConfirmationPaylibDialogListener {

    final PaylibTransferInfoCallback outer;
    final TransferValidationPaylibFragment popup;
    final PaylibTransferInfo info;

    PaylibConfirmationListener(PaylibTransferInfoCallback outer, TransferValidationPaylibFragment popup, PaylibTransferInfo info) {
        this.outer = outer;
        this.popup = popup;
        this.info = info;
    }

    @Override
    public void confirm() {
        popup.dismiss();

        HashMap<String, Object> searchRequest = new HashMap<>();

        searchRequest.put("amount", info.amount);

        String beneficiaryIdentity = info.beneficiaryFullname;
        // This is the same fallback name used in the confirmation request when the server gave no
        // full name.
        if (beneficiaryIdentity == null) {
            beneficiaryIdentity = "Paylib entre amis";
        }

        searchRequest.put("beneficiaryIdentity", beneficiaryIdentity);
        searchRequest.put("bic", "BREDFRPPXXX");
        searchRequest.put("contact", outer.contact.number);
        searchRequest.put("userMessage", info.label);

        if (outer.outer.outer.fragment.loadingView != null) {
            outer.outer.outer.fragment.loadingView.start();
        }

        if (outer.outer.outer.fragment.loadingInterface != null) {
            outer.outer.outer.fragment.loadingInterface.start();
        }

        PayLibManager.searchBeneficiaryIban(searchRequest, new PaylibSearchIbanCallback(this));
    }

    @Override
    public void cancel() {
        if (outer.outer.outer.fragment.loadingView != null) {
            outer.outer.outer.fragment.loadingView.close();
        }

        if (outer.outer.outer.fragment.loadingInterface != null) {
            outer.outer.outer.fragment.loadingInterface.stop();
        }
        popup.dismiss();
    }
}
