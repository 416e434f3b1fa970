package fr.galsavio.fr.Interfaces;

import fr.galsavio.fr.core.network.Callback;

/**
 * Tells the screen that opened a subscription (or signature) flow that the flow has ended.
 */
public class CallbackSubscription {

    /**
     * One listener for the process. Only success is passed on, and it is dropped when no listener
     * is set.
     */
    private static CallbackSubscription mInstance;
    private Callback mListener;

    public static synchronized CallbackSubscription getInstance() {
        if (mInstance == null) {
            mInstance = new CallbackSubscription();
        }
        return mInstance;
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

    public void success(String result) {
        if (mListener != null) mListener.success(result);
    }
}
