/*
 * Sends a form-style POST whose fields come from a map held since construction, and delivers the
 * reply as a string.
 */
package fr.galsavio.fr.core.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class POSTStringRequest extends StringRequest {

    private final Map<String, String> mRequestParams;

    public POSTStringRequest(String url, Map<String, String> requestParams, Response.Listener<String> responseListener,
                             Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, responseListener, errorListener);
        mRequestParams = requestParams;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map into the body when the request is sent, so changes made to the
        // same map before then are included; a null map gives no body.
        return mRequestParams;
    }
}
