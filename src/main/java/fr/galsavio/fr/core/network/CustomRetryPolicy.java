/*
 * Volley retry policy that wraps a DefaultRetryPolicy for timeout and retry bookkeeping but gives
 * up at once on HTTP 401 or 403. Every other error goes to the wrapped policy, which counts the
 * attempt and throws once retries are used up.
 */
package fr.galsavio.fr.core.network;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class CustomRetryPolicy implements RetryPolicy {

    private DefaultRetryPolicy defaultRetryPolicy = null;

    public CustomRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier){
        defaultRetryPolicy = new DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }

    @Override
    public int getCurrentTimeout() {
        return defaultRetryPolicy.getCurrentTimeout();
    }

    @Override
    public int getCurrentRetryCount() {
        return defaultRetryPolicy.getCurrentRetryCount();
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        Log.e("CustomRetryPolicy", "CustomRetryPolicy Retry Called ");
        if(error !=null && error.networkResponse != null){
            Log.e("CustomRetryPolicy", "CustomRetryPolicy STatus Code  : " +error.networkResponse.statusCode);
        }
        NetworkResponse networkResponse = error.networkResponse;
        // Throwing here ends the request with this error. A 403 is never resent, while a 500
        // follows the default retry count and backoff.
        if(networkResponse != null && (networkResponse.statusCode == 401 || networkResponse.statusCode == 403)){
            Log.e("CustomRetryPolicy","Unauthorized, do not retry");
            throw error;
        }else{
            defaultRetryPolicy.retry(error);
        }
    }
}
