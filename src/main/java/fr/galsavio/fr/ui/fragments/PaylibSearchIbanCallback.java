/*
 * Handles the beneficiary-search answer. On success it keeps the loading indicators running and
 * schedules a PaylibPoolingRunnable 3000 ms later. On failure it closes the indicators and shows
 * an error dialog.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Handler;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Paylib.PaylibTransferInfo;
import fr.galsavio.fr.utils.AlertDialogBuilder;

class PaylibSearchIbanCallback implements Callback<PaylibTransferInfo> {

    final PaylibConfirmationListener        outer;

    PaylibSearchIbanCallback(PaylibConfirmationListener outer) {
        this.outer = outer;
    }

    @Override
    public void success(final PaylibTransferInfo transferInfo) {
        if (outer.outer.outer.outer.fragment.loadingView != null) {
            outer.outer.outer.outer.fragment.loadingView.start();
        }

        if (outer.outer.outer.outer.fragment.loadingInterface != null) {
            outer.outer.outer.outer.fragment.loadingInterface.start();
        }

        // new Handler() binds to the calling thread's Looper, so this callback must run on a
        // thread that has one, normally the main thread; the runnable is later posted to that same
        // thread.
        Handler mHandler = new Handler();
        Runnable pooling = new PaylibPoolingRunnable(this, transferInfo);
        mHandler.postDelayed(pooling, 3000);
    }

    @Override
    public void failure(BREDError bredError) {
        if (outer.outer.outer.outer.fragment.loadingView != null) {
            outer.outer.outer.outer.fragment.loadingView.close();
        }

        if (outer.outer.outer.outer.fragment.loadingInterface != null) {
            outer.outer.outer.outer.fragment.loadingInterface.stop();
        }
        AlertDialogBuilder.errorDialog(bredError, outer.outer.outer.outer.fragment.getActivity());
    }
}
