package fr.galsavio.fr.core.network;

import java.util.HashMap;
import java.util.Map;

import android.net.Uri;

import org.json.JSONObject;

import fr.galsavio.fr.utils.App2AppObservable;

/**
 * Client of the app-to-app (PSD2, OAuth client) calls. They go out like the bank calls, with the
 * same headers, session cookie and answer handling as BREDVolleyApiClient. A form post whose URL asks follow=false
 * is answered with the address the caller is sent on to: it goes to App2AppObservable's observers.
 */
public class App2appApiClient {

    private static App2appApiClient mInstance;

    public static synchronized App2appApiClient getInstance() {
        if (mInstance == null) {
            mInstance = new App2appApiClient();
        }
        return mInstance;
    }

    public void get(String url, Callback callback) {
        BREDVolleyApiClient.getInstance().get(url, null, callback);
    }

    public void post(String url, HashMap<String, Object> params, Callback<JSONObject> callback) {
        BREDVolleyApiClient.getInstance().post(url, null, params, callback);
    }

    public void getStringRequest(int method, String url, Callback<String> callback) {
        BREDVolleyApiClient.getInstance().getStringRequest(method, url, callback);
    }

    public void postStringRequest(String url, Map<String, String> params, Callback<String> callback) {
        // Any URL containing follow=false gets the wrapper; other URLs pass the caller's callback
        // through as is.
        BREDVolleyApiClient.getInstance().postStringRequest(url, params, !url.contains("follow=false") ? callback : new Callback<String>() {
            @Override
            public void success(String redirect) {
                // The caller is told first, with the untrimmed text; the trimmed address then goes
                // to the observers. An exception thrown in the caller's success handler stops that
                // second step.
                callback.success(redirect);
                App2AppObservable.getInstance().sendUri(Uri.parse(redirect.trim()));
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
