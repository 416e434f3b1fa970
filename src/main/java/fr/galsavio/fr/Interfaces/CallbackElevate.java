package fr.galsavio.fr.Interfaces;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;

/**
 * Carries the result of a request replayed after a strong authentication (449 or 406) back to
 * the request's caller: the client sets the listener, the elevation screens report to it.
 */
public class CallbackElevate {

    /**
     * One listener for the whole process; setListener replaces the previous one.
     */
    private static CallbackElevate mInstance;
    private Callback mListener;

    public static synchronized CallbackElevate getInstance() {
        if (mInstance == null) {
            mInstance = new CallbackElevate();
        }
        return mInstance;
    }

    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * With no listener set, the result is dropped.
     */
    public void success(Object result) {
        if (mListener != null) mListener.success(result);
    }

    public void failure(BREDError error) {
        if (mListener != null) mListener.failure(error);
    }
}
