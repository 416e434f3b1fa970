/*
 * Runs once, after the delay set by the search callback. It restarts the loading indicators and
 * calls the fragment's paylibPooling with the account and contact kept by the transfer info
 * callback, the fragment's transfer, and the ibanSearchRef from the search answer.
 */
package fr.galsavio.fr.ui.fragments;

import fr.galsavio.fr.data.models.Paylib.PaylibTransferInfo;

class PaylibPoolingRunnable implements Runnable {

    final PaylibSearchIbanCallback         outer;
    final PaylibTransferInfo                transferInfo;

    PaylibPoolingRunnable(PaylibSearchIbanCallback outer, PaylibTransferInfo transferInfo) {
        this.outer = outer;
        this.transferInfo = transferInfo;
    }

    @Override
    public void run() {
        if (outer.outer.outer.outer.outer.fragment.loadingView != null) {
            outer.outer.outer.outer.outer.fragment.loadingView.start();
        }

        if (outer.outer.outer.outer.outer.fragment.loadingInterface != null) {
            outer.outer.outer.outer.outer.fragment.loadingInterface.start();
        }

        outer.outer.outer.outer.outer.fragment.paylibPooling(outer.outer.outer.account, outer.outer.outer.outer.outer.fragment.transfer, outer.outer.outer.contact, transferInfo.ibanSearchRef);
    }
}
