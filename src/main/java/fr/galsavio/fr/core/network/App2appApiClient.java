package fr.galsavio.fr.core.network;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client of the app-to-app (PSD2, OAuth client) calls. They go out like the bank calls, with the
 * same headers, session cookie and answer handling as BREDVolleyApiClient.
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
        BREDVolleyApiClient.getInstance().postStringRequest(url, params, callback);
    }
}
