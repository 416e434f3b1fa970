package fr.galsavio.fr.core.network.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import fr.galsavio.fr.core.network.BREDVolleyApiClient;

/**
 * Queue for the requests the screens build themselves (uploads, thumbnails). It is the bank
 * client's queue, so they carry the session cookie.
 */
public class CustomVolleyRequest {

    private static CustomVolleyRequest mInstance;

    /**
     * The context is not used, and the instance holds no queue of its own.
     */
    public static synchronized CustomVolleyRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomVolleyRequest();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Always the shared API client's queue.
        return BREDVolleyApiClient.getInstance().getRequestQueue();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
