/*
 * Handles the server's answer to the confirmation request. It writes the returned label into the
 * transfer's motif and the returned full name into the contact. It then shows a
 * TransferValidationPaylibFragment for these values with a PaylibConfirmationListener attached. On
 * failure it closes the loading indicators and shows an error dialog.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.data.models.Paylib.PaylibTransferInfo;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.utils.AlertDialogBuilder;

class PaylibTransferInfoCallback implements Callback<PaylibTransferInfo> {

    final PaylibAccountCallback outer;
    final PaylibContact contact;
    final PaylibAccount account;

    PaylibTransferInfoCallback(PaylibAccountCallback outer, PaylibContact contact, PaylibAccount account) {
        this.outer = outer;
        this.contact = contact;
        this.account = account;
    }

    @Override
    public void success(final PaylibTransferInfo transferInfo) {
        // The fields are overwritten before newInstance so the dialog shows the server's label and
        // name; the confirmation listener later reads this same contact object for its number.
        outer.outer.fragment.transfer.motif = transferInfo.label;
        contact.name = transferInfo.beneficiaryFullname;
        TransferValidationPaylibFragment dialog = TransferValidationPaylibFragment.newInstance(account, outer.outer.fragment.transfer, contact);
        dialog.setListener(new PaylibConfirmationListener(this, dialog, transferInfo));
        dialog.show(outer.outer.fragment.getFragmentManager(), "dialog");
    }

    @Override
    public void failure(BREDError bredError) {
        if (outer.outer.fragment.loadingView != null) {
            outer.outer.fragment.loadingView.close();
        }

        if (outer.outer.fragment.loadingInterface != null) {
            outer.outer.fragment.loadingInterface.stop();
        }
        AlertDialogBuilder.errorDialog(bredError, outer.outer.fragment.getActivity());
    }
}
