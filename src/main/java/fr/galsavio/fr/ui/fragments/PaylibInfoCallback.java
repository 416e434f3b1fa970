/*
 * Handles the Paylib info answer for the second transfer step. A result passes its account number
 * on to the account lookup, whose callback is given this object. A null result or a failure stops
 * the fragment's two loaders instead.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.models.Paylib.PaylibInfo;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.utils.AlertDialogBuilder;

/**
 * First step of the Paylib chain: the Paylib info returns the account number used for the account
 * lookup.
 */
class PaylibInfoCallback implements Callback<PaylibInfo> {

    /**
     * The fragment's loadingView and loadingInterface are both optional and are checked for null
     * on each use.
     */
    final MyTransferStep2Fragment fragment;
    /**
     * Not read by this class's own methods. It travels with this object, which is handed whole to
     * the account lookup callback.
     */
    final User user;

    PaylibInfoCallback(MyTransferStep2Fragment fragment, User user) {
        this.fragment = fragment;
        this.user = user;
    }

    @Override
    public void success(final PaylibInfo payLibInfo) {
        // A null result ends the chain quietly: the loaders stop and no error is shown.
        if (payLibInfo != null) {
            // Only the account number is taken from the info result at this step.
            PayLibManager.getAccountInfo(payLibInfo.numeroCompte, new PaylibAccountCallback(this));
        } else {
            if (fragment.loadingView != null) {
                fragment.loadingView.close();
            }

            if (fragment.loadingInterface != null) {
                fragment.loadingInterface.stop();
            }
        }
    }

    @Override
    public void failure(BREDError bredError) {
        // Every failure in the chain stops both loaders before showing the error, so none is left
        // spinning.
        if (fragment.loadingView != null) {
            fragment.loadingView.close();
        }

        if (fragment.loadingInterface != null) {
            fragment.loadingInterface.stop();
        }
        // The error dialog is shown only after both loaders have stopped.
        AlertDialogBuilder.errorDialog(bredError, fragment.getActivity());
    }
}
