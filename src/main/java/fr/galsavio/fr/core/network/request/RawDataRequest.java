/*
 * Volley GET request that hands the answer body bytes to one listener and parses the answer's
 * cache headers for the queue's cache.
 */
package fr.galsavio.fr.core.network.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET whose answer bytes (PDF, certificate) are handed over as they came, unparsed.
 */
public class RawDataRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public RawDataRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // With no decoding step this parse cannot fail; HttpHeaderParser turns the answer headers
        // into the cache entry.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // The listener is called without a null check, so the constructor needs a non-null one.
        mListener.onResponse(response);
    }
}
