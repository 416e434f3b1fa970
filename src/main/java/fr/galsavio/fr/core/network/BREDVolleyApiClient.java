/*
 * Sends the app's REST calls through one Volley queue and turns each reply into a
 * UtilsApiClient.TaskResult that reaches the caller through a Callback or, when none is given, a
 * local broadcast or the application error manager. A lazily created singleton owns that queue and
 * a process-wide CookieManager, and every request's headers combine an optional x-token-bred
 * nonce, the shared mHeaders map and device information. Calls that change data first GET
 * /rest/User/nonce through genericRequest and only send the real request from that call's success
 * callback. The parsers read the body's erreur.code to choose between content and BREDError. The
 * error listeners also handle session expiry once per episode under expiredSessionLock, react to
 * strong-authentication codes 449 and 406, and honour the one-shot launchRequest gate.
 */
package fr.galsavio.fr.core.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.Interfaces.CallbackElevate;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.request.MultipartRequest;
import fr.galsavio.fr.core.network.request.MultipartRequestImmo;
import fr.galsavio.fr.core.network.request.POSTStringRequest;
import fr.galsavio.fr.core.network.request.RawDataRequest;
import fr.galsavio.fr.data.managers.ErrorManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BroadcastRequest;
import fr.galsavio.fr.data.models.StrongAuthent;
import fr.galsavio.fr.data.models.StrongAuthentList;
import fr.galsavio.fr.data.models.Survey;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.AuthentStrongActivity;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.ElevateSMSSBIDActivity;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;
import fr.galsavio.fr.ui.fragments.SubscriptionBredConnectDialogFragment;
import fr.galsavio.fr.ui.views.SurveyFormManager;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Splunk;
import fr.galsavio.fr.utils.StethoDebug;

import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Client REST : Volley
 */
public class BREDVolleyApiClient {

    /**
     * Title given to most BREDError objects built here; the session-expiry errors built inside the
     * two network parsers use their own title instead.
     */
    private static final String ERROR_TITLE = "\u00c9chec de la demande";

    /**
     * Static, so a gate closed by hideTempRequest affects whichever gated call runs next, from any
     * caller. That includes the nonce GET issued by put, delete or post.
     */
    private static boolean launchRequest = true;
    /**
     * Marks a session-expiry redirect in progress so that several 401 failures arriving together
     * raise one dialog or navigation. It is set inside expiredSessionLock, but is cleared from
     * dialog click handlers and UI-thread runnables as well as inside the lock.
     */
    public static boolean isExpiredClosing = false;
    /**
     * Monitor shared by every expiry block in this class, including the ones inside
     * parseNetworkResponse and parseErrorNetworkResponse, so only one of them at a time can test
     * and set isExpiredClosing.
     */
    public static final Object expiredSessionLock = new Object();
    /**
     * Queue shared by every request of the singleton; it is created lazily by getRequestQueue
     * together with the cookie manager.
     */
    private RequestQueue mRequestQueue;
    private static BREDVolleyApiClient mInstance;

    /**
     * Cookie store for the whole process: expiry handling empties it and genericRequest,
     * postJsonArrayRequest and getBrut snapshot it. It is assigned in getRequestQueue, which the
     * constructor calls, so it is non-null once getInstance has returned.
     */
    public static CookieManager manager;

    /**
     * Snapshot of the cookie list, taken by genericRequest, postJsonArrayRequest and getBrut just
     * before they build a request.
     */
    public static List<HttpCookie> mCookiesSAVE;
    /**
     * Extra headers merged into the JSON and multipart requests after the nonce, so a key present
     * here replaces the same key set earlier in getHeaders. In this class it is only ever cleared,
     * when a session expires.
     */
    public static Map<String, String> mHeaders;
    /**
     * Last header map returned by a request's getHeaders, stored after the device information was
     * added, so it shows what was actually sent most recently.
     */
    public static Map<String, String> mHeadersSAVE;

    /**
     * Private, so instances come only from getInstance. Calling getRequestQueue here creates the
     * queue and installs the cookie manager before any request method can run.
     */
    private BREDVolleyApiClient(){
        mRequestQueue = getRequestQueue();
    }

    /**
     * Synchronized lazy creation, so concurrent first callers still share one instance and
     * therefore one queue and one cookie store.
     */
    public static synchronized BREDVolleyApiClient getInstance() {
        if (mInstance == null) {
            mInstance = new BREDVolleyApiClient();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The cookie manager is installed as the JVM-wide default CookieHandler before the
            // queue exists, so HTTP code that consults CookieHandler.getDefault() keeps its
            // cookies in manager. Later calls find the queue built and leave both untouched.
            manager = new CookieManager();
            CookieHandler.setDefault(manager);
            mRequestQueue = StethoDebug.newRequestQueue(App.context());
        }
        return mRequestQueue;
    }

    /**
     * Going through getRequestQueue rather than the field guarantees a queue exists; every request
     * method in this class ends with this call.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Requete Get
     *
     * @param URL
     *            url à appeler
     * @param keyBroadcast
     *            clé pour le broadcast
     */
    public void get(String URL, final String keyBroadcast, Callback callback) {
        // Both branches pass identical arguments, because callback is forwarded whether it is null
        // or not. The call is genericRequest with GET, no body, no nonce and displayError true;
        // with a null callback the outcome is broadcast only when keyBroadcast is non-null.
        if (callback != null) {
            genericRequest(true, Method.GET, keyBroadcast, URL, null, null, callback);
        } else {
            genericRequest(true, Method.GET, keyBroadcast, URL, null, null, null);
        }
    }

    /**
     * Requete Delete
     * 
     * @param url
     *            url à appeler
     * @param keyBroadcast
     *            clé pour le broadcast
     * @param callback
     */
    public void delete(final String url, final String keyBroadcast, final Callback callback) {
        get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
            @Override
            public void success(Object response) {
                // genericRequest hands its callback result.getContent(), so a nonce endpoint whose
                // content is a JSON string delivers a String here, which becomes the x-token-bred
                // header of the DELETE. When content is absent, parseResponse substitutes an empty
                // JSONObject, which is not a String and takes the error branch.
                if (response instanceof String) {
                    if (callback != null) {
                        // The DELETE is given an empty map rather than null, so genericRequest
                        // builds its body from UtilsApiClient.getJSON of that map instead of
                        // sending none.
                        genericRequest(true, Method.DELETE, keyBroadcast, url, new HashMap<String, Object>(), (String)response, callback);
                    } else {
                        genericRequest(true, Method.DELETE, keyBroadcast, url, new HashMap<String, Object>(), (String)response, null);
                    }
                } else {
                    // A nonce that is not a String ends the call with ERROR_DELETE. Without a
                    // callback the error goes to the application error manager, since no broadcast
                    // is sent on this path.
                    BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_DELETE);
                    if (callback != null) {
                        callback.failure(error);
                    } else {
                        App.getErrorManager().addErrorMessage(error);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // A failed nonce fetch is relayed unchanged and the DELETE itself is never sent.
                if (callback != null) {
                    callback.failure(error);
                } else {
                    App.getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Requete Put
     * 
     * @param URL
     *            url à appeler
     * @param keyBroadcast
     *            clé pour le broadcast
     * @param params
     *            paramètre de la requète
     * @param callback
     */
    public void put(final String URL, final String keyBroadcast, final Map<String, Object> params, final Callback callback) {
        get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
            @Override
            public void success(Object response) {
                // Same nonce handshake as delete, with params as the body. A null params map gives
                // a PUT without body, because genericRequest substitutes an empty object only for
                // POST and PATCH.
                if (response instanceof String) {
                    if (callback != null) {
                        genericRequest(true, Method.PUT, keyBroadcast, URL, params, (String)response, callback);
                    } else {
                        genericRequest(true, Method.PUT, keyBroadcast, URL, params, (String)response, null);
                    }
                } else {
                    // A PUT whose nonce is not a String reports ERROR_NONCE, where delete reports
                    // ERROR_DELETE and post reports ERROR_NONCE_2.
                    BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_NONCE);
                    if (callback != null) {
                        callback.failure(error);
                    } else {
                        App.getErrorManager().addErrorMessage(error);
                    }
                }

            }

            @Override
            public void failure(BREDError error) {
                // As in delete, a failed nonce fetch stops the PUT before it is built.
                if (callback != null) {
                    callback.failure(error);
                } else {
                    App.getErrorManager().addErrorMessage(error);
                }

            }
        });
    }

    /**
     * Requete Post
     * 
     * @param URL
     *            url à appeler
     * @param keyBroadcast
     *            clé pour le broadcast
     * @param params
     *            paramètre de la requète
     * @param callback
     */
    public void post(final String URL, final String keyBroadcast, final Map<String, Object> params, final Callback callback) {
        // Delegates with displayError true; the two branches are equivalent because callback is
        // passed through unchanged.
        if (callback != null) {
            post(true, URL, keyBroadcast, params, callback);
        } else {
            post(true, URL, keyBroadcast, params, null);
        }
    }

    public void post(final boolean displayError, final String URL, final String keyBroadcast, final Map<String, Object> params, final Callback callback) {
        // A URL containing the authentication path, and any URL while Config.MODE_DEMO is set, is
        // posted at once with a null nonce; a null URL also takes that direct path. Any other URL
        // waits for a nonce fetched through get, which itself runs genericRequest and so uses up a
        // closed launchRequest gate: the nonce callback then never runs and the POST is never
        // sent.
        if (URL != null && !URL.contains("/rest/Authentication/auth") && !Config.MODE_DEMO) {
            get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
                @Override
                public void success(Object response) {
                    // The REQUEST_DEBUG tags mark the branch taken: 0 when the nonce call
                    // succeeds, 1 and 2 when the POST is sent, 3 to 5 when the nonce is not a
                    // String, 6 to 8 when the nonce call fails.
                    Log.e("REQUEST_DEBUG", "CAS 0");
                    if (response instanceof String) {
                        if (callback != null) {
                            Log.e("REQUEST_DEBUG", "CAS 1");
                            genericRequest(displayError, Method.POST, keyBroadcast, URL, params, (String)response, callback);
                        } else {
                            Log.e("REQUEST_DEBUG", "CAS 2");
                            genericRequest(displayError, Method.POST, keyBroadcast, URL, params, (String)response, null);
                        }
                    } else {
                        Log.e("REQUEST_DEBUG", "CAS 3");
                        // A POST whose nonce is not a String reports ERROR_NONCE_2.
                        BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_NONCE_2);
                        if (callback != null) {
                            Log.e("REQUEST_DEBUG", "CAS 4");
                            callback.failure(error);
                        } else {
                            Log.e("REQUEST_DEBUG", "CAS 5");
                            App.getErrorManager().addErrorMessage(error);
                        }
                    }

                }

                @Override
                public void failure(BREDError error) {
                    Log.e("REQUEST_DEBUG", "CAS 6");
                    if (callback != null) {
                        Log.e("REQUEST_DEBUG", "CAS 7");
                        callback.failure(error);
                    } else {
                        Log.e("REQUEST_DEBUG", "CAS 8");
                        App.getErrorManager().addErrorMessage(error);
                    }

                }
            });
        } else {
            // Direct path: since nonce is null, getHeaders adds no x-token-bred header to this
            // POST.
            if (callback != null) {
                genericRequest(displayError, Method.POST, keyBroadcast, URL, params, null, callback);
            } else {
                genericRequest(displayError, Method.POST, keyBroadcast, URL, params, null, null);
            }
        }
    }

    /**
     * Always posted directly with a null nonce and displayError true, whatever the URL and whether
     * or not demo mode is on.
     */
    public void postPublic(final String URL, final String keyBroadcast, final Map<String, Object> params, final Callback callback){
        if (callback != null) {
            genericRequest(true, Method.POST, keyBroadcast, URL, params, null, callback);
        } else {
            genericRequest(true, Method.POST, keyBroadcast, URL, params, null, null);
        }
    }

    /**
     * Always fetches a nonce first, with no exemption for the authentication path or demo mode,
     * then sends a PATCH whose body is at least an empty JSON object. The callback is passed on
     * even when null, so with a null callback genericRequest's broadcast rules decide where the
     * result goes.
     */
    public void patchPublic(final String URL, final String keyBroadcast, final Map<String, Object> params, final Callback callback) {

        get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
            @Override
            public void success(Object response) {
                Log.e("REQUEST_DEBUG", "CAS 0");
                if (response instanceof String) {
                        genericRequest(true, Method.PATCH, keyBroadcast, URL, params, (String)response, callback);
                } else {
                    Log.e("REQUEST_DEBUG", "CAS 3");
                    BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_NONCE_2);
                    if (callback != null) {
                        Log.e("REQUEST_DEBUG", "CAS 4");
                        callback.failure(error);
                    } else {
                        Log.e("REQUEST_DEBUG", "CAS 5");
                        App.getErrorManager().addErrorMessage(error);
                    }
                }

            }

            @Override
            public void failure(BREDError error) {
                Log.e("REQUEST_DEBUG", "CAS 6");
                if (callback != null) {
                    Log.e("REQUEST_DEBUG", "CAS 7");
                    callback.failure(error);
                } else {
                    Log.e("REQUEST_DEBUG", "CAS 8");
                    App.getErrorManager().addErrorMessage(error);
                }

            }
        });
    }


    /**
     * Sends a JSON array body after a nonce handshake. Only a non-null URL outside the
     * authentication path and outside demo mode gets a request; for the others the method returns
     * without sending anything or calling the callback.
     */
    public void postJSONArray(final String URL, final JSONArray params, final Callback callback) {
        if (URL != null && !URL.contains("/rest/Authentication/auth") && !Config.MODE_DEMO) {
            get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
                @Override
                public void success(Object response) {
                    Log.e("REQUEST_DEBUG", "CAS 0");
                    if (response instanceof String) {
                            // The array request carries the nonce; its listeners and headers are
                            // built in postJsonArrayRequest.
                            postJsonArrayRequest(URL, params, (String)response, callback);
                    } else {
                        Log.e("REQUEST_DEBUG", "CAS 3");
                        BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_NONCE_2);
                        if (callback != null) {
                            Log.e("REQUEST_DEBUG", "CAS 4");
                            callback.failure(error);
                        } else {
                            Log.e("REQUEST_DEBUG", "CAS 5");
                            App.getErrorManager().addErrorMessage(error);
                        }
                    }

                }

                @Override
                public void failure(BREDError error) {
                    Log.e("REQUEST_DEBUG", "CAS 6");
                    if (callback != null) {
                        Log.e("REQUEST_DEBUG", "CAS 7");
                        callback.failure(error);
                    } else {
                        Log.e("REQUEST_DEBUG", "CAS 8");
                        App.getErrorManager().addErrorMessage(error);
                    }

                }
            });
        }
    }

    /**
     * Builds a POST whose body is a JSON array. Its success listener hands the array straight to
     * the callback without looking for an erreur object. Its error listener repeats
     * genericRequest's expiry and 406 handling, but has no 449 branch.
     */
    public void postJsonArrayRequest(final String URL, final JSONArray params, final String nonce,  final Callback callback){
        // The URL goes through UtilsApiClient.demoModeUrl before use; finalDemoURL is the final
        // copy the anonymous listener classes need.
        String urlModifed = UtilsApiClient.demoModeUrl(URL);
        mCookiesSAVE = manager.getCookieStore().getCookies();
        // The gate is tested after the cookie snapshot. When it is closed nothing is queued, the
        // gate reopens, and the callback is never called for this request.
        if (launchRequest) {
            final String finalDemoURL=urlModifed;
            Request<JSONArray> req = new JsonArrayRequest(Method.POST, finalDemoURL, params, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // The TaskResult is filled only to read the array back through getContent; the
                    // 200 status set here goes nowhere else.
                    UtilsApiClient.TaskResult result = new UtilsApiClient.TaskResult();
                    result.setContent(response);
                    result.setStatusCode(200);
                    callback.success(result.getContent());

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // parseErrorNetworkResponse runs first and, for an HTTP 401, may already have
                    // cleared headers and cookies and opened authentication under the same lock
                    // before the branches below examine the result.
                    UtilsApiClient.TaskResult result = parseErrorNetworkResponse(error);
                    // This branch keys on the status code stored in the result, the later one on
                    // the error code. Both show the same fixed expiry dialog, but only this one
                    // adds the EXIT_SESSION extras to the intent.
                    if (result.getStatusCode() == 401) {
                        // mHeaders is cleared before the lock, so even a 401 that arrives while
                        // another expiry is in progress drops the shared headers.
                        mHeaders = null;
                        synchronized (expiredSessionLock) {
                            Log.e("VOLLEY CO", "401 -> doit revenir à l'authent");
                            if (!isExpiredClosing) {
                                isExpiredClosing = true;
                                mHeaders = null;
                                if (manager != null) {
                                    CookieStore cookieStore = manager.getCookieStore();
                                    cookieStore.removeAll();
                                }
                                App.getSharedInstance();
                                // The current activity must be a BREDActivity or null for this
                                // cast to succeed; null is handled below, where it clears the
                                // flag.
                                final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                BREDError err = new BREDError(ERROR_TITLE, "Votre session a expir\u00e9.", 401);
                                // Navigation waits for the dialog button. Until it is pressed
                                // isExpiredClosing stays true, so further 401 replies only clear
                                // mHeaders and return.
                                AlertDialogBuilder.errorDialog(err, currentActivity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                            Log.e("VOLLEY CO", "401 PAS instanceof AuthentificationActivity");
                                            // The class name of the screen where the session ran
                                            // out is stored as a Crashlytics custom key before
                                            // leaving it.
                                            App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                            Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("EXIT", true);
                                            // The same Bundle is copied into the intent twice, the
                                            // second time after EXIT_SESSION_KEY was added, so the
                                            // intent ends up with EXIT, EXIT_SESSION and
                                            // EXIT_SESSION_KEY. FLAG_ACTIVITY_CLEAR_TOP lets an
                                            // existing authentication screen in the task come back
                                            // to the top.
                                            Bundle bundles = new Bundle();
                                            bundles.putBoolean("EXIT_SESSION", true);
                                            intent.putExtras(bundles);
                                            bundles.putInt("EXIT_SESSION_KEY", 1);
                                            intent.putExtras(bundles);
                                            currentActivity.startActivity(intent);
                                            isExpiredClosing = false;
                                        } else {
                                            Log.e("VOLLEY CO", "401 instanceof AuthentificationActivity");
                                            isExpiredClosing = false;
                                        }
                                    }
                                });
                                // With no current activity no navigation can follow, so the flag
                                // is cleared at once and the next 401 can start the sequence
                                // again.
                                if (currentActivity == null) {
                                    isExpiredClosing = false;
                                }
                            }
                        }
                        return;
                    }else if (error != null && result.getError() != null && result.getError().getErrorCode() == 406) {
                        // A 406 error code sends the user to AuthentStrongActivity unless the
                        // authentication screen is in front. The callback is told first with a
                        // null error, so failure handlers of these requests must accept null.
                        App.getSharedInstance();
                        BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                        if (callback != null) {
                            callback.failure(null);
                        }
                        if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                            Intent intent = new Intent(currentActivity, AuthentStrongActivity.class);
                            currentActivity.startActivity(intent);
                        }

                        return;
                    }
                    else if (error != null && result.getError() != null && result.getError().getErrorCode() == 401) {
                        // Same cleanup and dialog as the status-code branch, but the intent
                        // carries only EXIT. Because the parser may already have set
                        // isExpiredClosing for this very response, this dialog appears only if the
                        // flag was cleared again in between.
                        Log.e("DEBUG", "======>>>  401 DETECTED <<<<=========");
                        mHeaders = null;
                        synchronized (expiredSessionLock) {
                            Log.e("VOLLEY CO", "401 -> doit revenir à l'authent");
                            if (!isExpiredClosing) {
                                isExpiredClosing = true;
                                App.getSharedInstance();
                                BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                mHeaders = null;
                                if (manager != null) {
                                    CookieStore cookieStore = manager.getCookieStore();
                                    cookieStore.removeAll();
                                }
                                BREDError err = new BREDError(ERROR_TITLE, "Votre session a expir\u00e9.", 401);
                                AlertDialogBuilder.errorDialog(err, currentActivity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                            Log.e("VOLLEY CO", "401 PAS instanceof AuthentificationActivity");
                                            App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                            Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("EXIT", true);
                                            currentActivity.startActivity(intent);
                                            isExpiredClosing = false;
                                        } else {
                                            Log.e("VOLLEY CO", "401 instanceof AuthentificationActivity");
                                            isExpiredClosing = false;
                                        }
                                    }
                                });
                                if (currentActivity == null) {
                                    isExpiredClosing = false;
                                }
                            }
                        }
                        return;
                    } else {
                        // Any other outcome reaches the callback. A parsed result with no error
                        // arrives as success; that happens when the error body carries one of the
                        // success codes accepted by parseResponse.
                        if (callback != null) {
                            if (result.getError() != null) {
                                callback.failure(result.getError());
                            } else {
                                callback.success(result.getContent());
                            }
                        }

                    }
                }
            }) {



                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = super.getHeaders();
                        // Volley's default header map is the immutable Collections.emptyMap(), so
                        // a fresh HashMap replaces it before anything is put.
                        if (headers == null || headers.equals(Collections.emptyMap())) {
                            headers = new HashMap<String, String>();
                        }
                        // Order of puts decides which value wins: nonce first, then mHeaders, then
                        // device information. For example, an x-token-bred entry in mHeaders would
                        // replace the nonce.
                        if (nonce != null) {
                            headers.put("x-token-bred", nonce);
                        }
                        if (mHeaders != null && !mHeaders.isEmpty()) {
                            headers.putAll(mHeaders);
                        }
                        // Device headers go in last and override any same-named entry from
                        // mHeaders.
                        addHeaderInfos(headers);
                        mHeadersSAVE = headers;
                        return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // The first retry-policy argument here is UtilsApiClient.MY_SOCKET_TIMEOUT_MS, where
            // genericRequest passes 0.
            req.setRetryPolicy(new CustomRetryPolicy(UtilsApiClient.MY_SOCKET_TIMEOUT_MS, 0, 0f));
            addToRequestQueue(req);
        } else {
            launchRequest = true;
        }
    }

    /**
     * Appelle un service REST
     * 
     * @param requestType
     *            methode de l'appel
     * @param keyBroadcast
     *            clé pour le broadcast
     * @param URL
     *            url à appeler
     * @param params
     *            paramètre de la requète
     * @param nonce
     *            valeur de nonce
     */
    public void genericRequest(final boolean displayError, final int requestType, final String keyBroadcast, String URL, Map<String, Object> params, final String nonce, final Callback callback) {
        // Every JSON-object call funnels through here. The URL goes through demoModeUrl, params
        // become a JSON body, and one JsonObjectRequest is queued whose listeners turn the reply
        // into a TaskResult and deliver it to the callback, or, with a null callback, to a
        // broadcast keyed by keyBroadcast. The URL as given is kept as finalUrl for the
        // BroadcastRequest built on a 449.
        String urlModifed = UtilsApiClient.demoModeUrl(URL);
        JSONObject paramsJSON = null;
        if (params != null) {
            paramsJSON = UtilsApiClient.getJSON(params);
        }
        // POST and PATCH always carry a body, at least {}, even when params is null. GET, PUT and
        // DELETE keep a null body when params is null.
        if (paramsJSON == null && (requestType == Method.PATCH || requestType == Method.POST)) {
            paramsJSON = new JSONObject();
        }
        final String finalUrl = URL;
        mCookiesSAVE = manager.getCookieStore().getCookies();
        // Example: after hideTempRequest(false), get(url, key, cb) queues nothing, sets the gate
        // back to true and never calls cb; the next call is sent normally.
        if (launchRequest) {
            final String finalDemoURL = urlModifed;
            Request<JSONObject> req = new JsonObjectRequest(requestType, finalDemoURL, paramsJSON, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    UtilsApiClient.TaskResult result;
                    // URLs containing "moneypitch" use a parser that reads a top-level sessionId
                    // instead of an erreur object. Every other URL goes through parseResponse,
                    // with its second argument false only for URLs containing allInOne/accounts.
                    if(finalDemoURL.contains("moneypitch")){
                        Log.e("Moneypitch", "URL moneypitech - > " + finalDemoURL);
                        result = parseResponseMoneyPitch(response);
                    }
                    else
                        result = parseResponse(response, !finalDemoURL.contains("allInOne/accounts"));

                    BREDError error = result.getError();

                            // A 406 code in a response body parsed as a success is delivered like
                            // any other error code; it leaves the gate open.
                            if (callback != null) {
                        // An error code found in a 2xx body goes to failure unchanged; the expiry
                        // and strong-authentication branches exist only in the error listener
                        // below.
                        if (result.getError() != null) {
                            callback.failure(result.getError());
                        } else {

                            // On the OTP check URL, a reply whose text contains "robin" anywhere
                            // makes the callback receive that literal string instead of the parsed
                            // content. Any other OTP reply receives the content, and no survey
                            // check runs for this URL.
                            if(finalDemoURL.contains("/otp/check")){
                                if (response != null && response.toString().contains("robin")) {
                                    callback.success("robin");
                                } else {
                                    callback.success(result.getContent());
                                }
                            }else{

                            // Every other successful reply with a callback first triggers a survey
                            // lookup, so a survey form may start loading before the caller handles
                            // the result.
                            checkSurvey(finalDemoURL);

                            callback.success(result.getContent());}
                        }
                    } else if (keyBroadcast != null) {
                        // With a null callback, a non-null keyBroadcast chooses the broadcast
                        // path. Errors also go to the application error manager and are sent as
                        // BROADCAST_ERROR with the BREDError under keyBroadcast, while content is
                        // sent as BROADCAST_RESULT in its toString form. With both null the result
                        // is dropped.
                        if (result.getError() != null) {
                            App.getErrorManager().addErrorMessage(result.getError());
                            Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                            broadcastIntent.putExtra(keyBroadcast, result.getError());
                            App.getBroadcastManager().sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent(App.BROADCAST_RESULT);
                            broadcastIntent.putExtra(keyBroadcast, result.getContent().toString());
                            App.getBroadcastManager().sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Error replies are parsed first. HTTP 200 and 449 bodies are read like
                    // ordinary replies by parseResponse, other statuses become a BREDError, and an
                    // HTTP 401 also triggers the parser's own redirect to authentication.
                    UtilsApiClient.TaskResult result = parseErrorNetworkResponse(error);
                    if (result.getStatusCode() == 401) {
                        // mHeaders is dropped before taking the lock, even when an expiry is
                        // already under way.
                        mHeaders = null;
                        synchronized (expiredSessionLock) {
                            Log.e("VOLLEY CO", "401 -> doit revenir à l'authent");
                            // isExpiredClosing is checked and set under expiredSessionLock.
                            // Several requests failing with 401 at once therefore raise at most
                            // one expiry dialog and one jump to authentication. It is cleared once
                            // that navigation starts, or when none is made (dialog closed on the
                            // authentication screen, or no current activity).
                            if (!isExpiredClosing) {
                                isExpiredClosing = true;
                                mHeaders = null;
                                if (manager != null) {
                                    CookieStore cookieStore = manager.getCookieStore();
                                    cookieStore.removeAll();
                                }
                                App.getSharedInstance();
                                final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                // The dialog shows a fixed message with code 401, not the libelle
                                // the server sent.
                                BREDError err = new BREDError(ERROR_TITLE, "Votre session a expir\u00e9.", 401);
                                AlertDialogBuilder.errorDialog(err, currentActivity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                            Log.e("VOLLEY CO", "401 PAS instanceof AuthentificationActivity");
                                            App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                            Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("EXIT", true);
                                            Bundle bundles = new Bundle();
                                            bundles.putBoolean("EXIT_SESSION", true);
                                            intent.putExtras(bundles);
                                            bundles.putInt("EXIT_SESSION_KEY", 1);
                                            intent.putExtras(bundles);
                                            currentActivity.startActivity(intent);
                                            // The flag is cleared here, and also when no
                                            // navigation is made (the current activity is null
                                            // or is already the authentication screen), so later
                                            // expiries show their dialog again.
                                            isExpiredClosing = false;
                                        } else {
                                            Log.e("VOLLEY CO", "401 instanceof AuthentificationActivity");
                                            isExpiredClosing = false;
                                        }
                                    }
                                });
                                if (currentActivity == null) {
                                    isExpiredClosing = false;
                                }
                            }
                        }
                        return;
                    } else if (result.getStatusCode() == 449) {
                        // Volley hands any non-2xx status, such as an HTTP 449, to this error
                        // listener. The parser then reads the body with parseResponse, so the
                        // status stored in the result is the body's erreur.code, and this branch
                        // runs when that code is 449. The BroadcastRequest records every argument
                        // of the original call, with the URL before demo rewriting, and is
                        // serialized with Gson into the elevation intent.
                        BroadcastRequest request = new BroadcastRequest();
                        request.displayError=displayError;
                        request.requestType=requestType;
                        request.keyBroadcast=keyBroadcast;
                        request.url=finalUrl;
                        request.params=params;
                        request.nonce=nonce;
                        User user = UserManager.getUser();
                        // A user marked bredConnect without an installed certificate gets the
                        // activation dialog and a bare BROADCAST_ERROR; neither the callback nor
                        // the elevation screen is involved.
                        if (user != null &&
                                !CertificatManager.isUserCertificateInstalled(App.context(), user)
                                && user.bredConnect){
                            AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(App.getCurrentActivity());
                            Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                            App.getBroadcastManager().sendBroadcast(broadcastIntent);
                        }
                        else {
                            // The 449 content is turned back into text and read by Gson as
                            // StrongAuthent, the TypeToken giving the target type. An absent
                            // content leaves authent null, which leads to the last branch below.
                            Type type = new TypeToken<StrongAuthent>() {
                            }.getType();
                            StrongAuthent authent = null;
                            if (result.getContent() != null) {
                                Gson gson = new Gson();
                                String json = result.getContent().toString();
                                authent = (StrongAuthent) gson.fromJson(json, type);
                            }
                            final StrongAuthent finalAutent = authent;
                            // Path choice from the liste flags: otp or notification with an
                            // installed certificate sends a BROADCAST_ERROR and opens the
                            // elevation screen; otherwise sms or notification opens the screen
                            // without a broadcast; otherwise the subscription dialog appears.
                            // Example: otp true, sms false, notification false and no certificate
                            // fails both tests and shows SubscriptionBredConnectDialogFragment.
                            if (finalAutent != null && finalAutent.liste != null) {
                                if ((finalAutent.liste.otp || finalAutent.liste.notification) && CertificatManager.isUserCertificateInstalled(App.context(), user)) {
                                    final Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                    App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                    App.getSharedInstance();
                                    BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                    if (currentActivity != null) {
                                        final Intent intent = new Intent(currentActivity, ElevateSMSSBIDActivity.class);
                                        // authent is non-null on this path, so the extra is always
                                        // added here.
                                        if(authent!=null) {
                                            intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_DATA, authent);
                                        }
                                        // Serialization, listener registration and the start of
                                        // the activity share one try block; an exception only
                                        // prints its stack trace, so the screen is then not opened
                                        // and the callback is never called.
                                        try {
                                            Gson gson = new Gson();
                                            String requestJson = gson.toJson(request);
                                            intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_REQUEST, requestJson);

                                            // CallbackElevate holds the listener for the elevation
                                            // outcome. On success it broadcasts the original 449
                                            // content under keyBroadcast as BROADCAST_RESULT and
                                            // gives the callback the elevation response, not that
                                            // content.
                                            CallbackElevate.getInstance().setListener(new Callback() {
                                                @Override
                                                public void success(final Object response) {
                                                    Intent broadcastIntent = new Intent(App.BROADCAST_RESULT);
                                                    broadcastIntent.putExtra(keyBroadcast, result.getContent().toString());
                                                    App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                                    if (callback != null) {
                                                        callback.success(response);
                                                    }

                                                }

                                                // On elevation failure a bare BROADCAST_ERROR goes
                                                // out and the callback receives the elevation error.
                                                @Override
                                                public void failure(BREDError error) {
                                                    Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                                    App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                                    if (callback != null) {
                                                        callback.failure(error);
                                                    }
                                                }
                                            });
                                            currentActivity.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }else if(finalAutent.liste.sms || finalAutent.liste.notification){


                                    // Reached when otp and notification are both false or no
                                    // certificate is installed, with sms or notification set;
                                    // unlike the branch above, no error broadcast precedes the
                                    // screen.
                                    App.getSharedInstance();
                                    final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                    if (currentActivity != null) {
                                        final Intent intent = new Intent(currentActivity, ElevateSMSSBIDActivity.class);
                                        if(authent!=null) {
                                            intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_DATA, authent);
                                        }
                                        try {
                                            Gson gson = new Gson();
                                            String requestJson = gson.toJson(request);
                                            intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_REQUEST, requestJson);

                                            CallbackElevate.getInstance().setListener(new Callback() {
                                                @Override
                                                public void success(final Object response) {
                                                    Intent broadcastIntent = new Intent(App.BROADCAST_RESULT);
                                                    broadcastIntent.putExtra(keyBroadcast, result.getContent().toString());
                                                    App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                                    if (callback != null) {
                                                        callback.success(response);
                                                    }

                                                }

                                                @Override
                                                public void failure(BREDError error) {
                                                    Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                                    App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                                    if (callback != null) {
                                                        callback.failure(error);
                                                    }
                                                }
                                            });
                                            currentActivity.startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }


                                }else{
                                    // Neither sms nor notification applies, so the subscription
                                    // dialog is shown on the current activity if there is one, and
                                    // a bare error broadcast always goes out; the callback is not
                                    // called.
                                    if (App.getCurrentActivity() != null) {
                                        SubscriptionBredConnectDialogFragment newFragment = new SubscriptionBredConnectDialogFragment();
                                        newFragment.show(App.getCurrentActivity().getFragmentManager(), "dialog");
                                    }
                                    Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                    App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                }
                            } else {
                                // Without a liste, either because content was absent or because it
                                // held none, the elevation screen is still opened, with the data
                                // extra only when authent was parsed.
                                App.getSharedInstance();
                                BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                if (currentActivity != null) {
                                    Intent intent = new Intent(currentActivity, ElevateSMSSBIDActivity.class);
                                    if(authent!=null) {
                                        intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_DATA, authent);
                                    }
                                    try {
                                        Gson gson = new Gson();
                                        String requestJson = gson.toJson(request);
                                        intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_REQUEST, requestJson);

                                        CallbackElevate.getInstance().setListener(new Callback() {
                                            @Override
                                            public void success(final Object response) {
                                                Intent broadcastIntent = new Intent(App.BROADCAST_RESULT);
                                                broadcastIntent.putExtra(keyBroadcast, result.getContent().toString());
                                                App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                                if (callback != null) {
                                                    callback.success(response);
                                                }

                                            }

                                            @Override
                                            public void failure(BREDError error) {
                                                Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                                App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                                if (callback != null) {
                                                    callback.failure(error);
                                                }
                                            }
                                        });
                                        currentActivity.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                    else if (error != null && result.getError() != null && result.getError().getErrorCode() == 406) {
                        // Same 406 handling as in postJsonArrayRequest: callback.failure(null),
                        // then AuthentStrongActivity unless the authentication screen is in front.
                        App.getSharedInstance();
                        BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                        if (callback != null) {
                            callback.failure(null);
                        }
                        if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                            Intent intent = new Intent(currentActivity, AuthentStrongActivity.class);
                            currentActivity.startActivity(intent);
                        }

                        return;
                    }
                    else if (error != null && result.getError() != null && result.getError().getErrorCode() == 401) {
                        // Error-code 401 branch: the dialog and cleanup match the status-code
                        // branch, but the intent carries only EXIT. The parser may already have
                        // set the flag for this same reply, in which case nothing further happens
                        // here.
                        Log.e("DEBUG", "======>>>  401 DETECTED <<<<=========");
                        mHeaders = null;
                        synchronized (expiredSessionLock) {
                            Log.e("VOLLEY CO", "401 -> doit revenir à l'authent");
                            if (!isExpiredClosing) {
                                isExpiredClosing = true;
                                App.getSharedInstance();
                                BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                mHeaders = null;
                                if (manager != null) {
                                    CookieStore cookieStore = manager.getCookieStore();
                                    cookieStore.removeAll();
                                }
                                BREDError err = new BREDError(ERROR_TITLE, "Votre session a expir\u00e9.", 401);
                                AlertDialogBuilder.errorDialog(err, currentActivity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                            Log.e("VOLLEY CO", "401 PAS instanceof AuthentificationActivity");
                                            App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                            Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("EXIT", true);
                                            currentActivity.startActivity(intent);
                                            isExpiredClosing = false;
                                        } else {
                                            Log.e("VOLLEY CO", "401 instanceof AuthentificationActivity");
                                            isExpiredClosing = false;
                                        }
                                    }
                                });
                                if (currentActivity == null) {
                                    isExpiredClosing = false;
                                }
                            }
                        }
                        return;
                    } else {
                        // Remaining outcomes with a callback: an error goes to failure, otherwise
                        // the parsed content goes to success.
                        if (callback != null) {
                            if (result.getError() != null) {
                                callback.failure(result.getError());
                            } else {
                                callback.success(result.getContent());
                            }
                        } else if (keyBroadcast != null && displayError) {
                            // Without a callback, a broadcast is sent only when keyBroadcast is
                            // set and displayError is true, and nothing is added to the error
                            // manager. Both broadcasts are BROADCAST_RESULT with the extra under
                            // the key App.BROADCAST_ERROR, holding the BREDError or the content
                            // text, so receivers must read that key rather than keyBroadcast.
                            if (result.getError() != null) {
                                Intent broadcastIntent = new Intent(App.BROADCAST_RESULT);
                                broadcastIntent.putExtra(App.BROADCAST_ERROR, result.getError());
                                App.getBroadcastManager().sendBroadcast(broadcastIntent);
                            } else {
                                Intent broadcastIntent = new Intent(App.BROADCAST_RESULT);
                                broadcastIntent.putExtra(App.BROADCAST_ERROR, result.getContent().toString());
                                App.getBroadcastManager().sendBroadcast(broadcastIntent);
                            }

                        }
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = super.getHeaders();
                    if (headers == null || headers.equals(Collections.emptyMap())) {
                        headers = new HashMap<String, String>();
                    }
                    if (nonce != null) {
                        headers.put("x-token-bred", nonce);
                    }
                    // GET and DELETE get an explicit Content-Type header; it is put before
                    // mHeaders, so a shared entry with that name replaces it.
                    if (requestType == Method.DELETE || requestType == Method.GET) {
                        headers.put("Content-Type", "application/json");
                    }
                    if (mHeaders != null && !mHeaders.isEmpty()) {
                        headers.putAll(mHeaders);
                    }
                    // Device information is added last, so for keys such as deviceId it wins over
                    // the same key in mHeaders.
                    addHeaderInfos(headers);
                    mHeadersSAVE = headers;
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // All three retry-policy arguments are zero for generic requests, unlike the array and
            // image requests, which pass UtilsApiClient.MY_SOCKET_TIMEOUT_MS first.
            req.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
            addToRequestQueue(req);
        }else{
            launchRequest = true;
        }
    }

    /**
     * Writes device headers into the given map in place; every request builder in this class calls
     * it last, so these values overwrite earlier entries with the same name.
     */
    public void addHeaderInfos(Map<String, String> params) {
        if (App.context() != null) {
            // ANDROID_ID is sent under three keys, but only when an application context exists and
            // the id is non-null; every key below is written in all cases.
            String androidId = Settings.Secure.getString(App.context().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                params.put("x-trusted-device-id", androidId);
                params.put("deviceId", androidId);
                params.put("deviceUuid", androidId);
            }
        }
        params.put("User-agent", "Android");
        params.put("CRM-agent", Config.APP_VERSION);
        params.put("Code-Site", "01_20");
        // App.isVendor is sent as text through string concatenation.
        params.put("x-vendor-device-id", "" + App.isVendor);
        params.put("x-device-version", "Android " + Build.VERSION.RELEASE);
        params.put("x-device-systemname", Build.BRAND);
        params.put("x-device-name", App.deviceName);
        // The device model is sent under two header names, and the device name likewise under
        // x-device-name and deviceName.
        String model = Build.MODEL;
        params.put("x-device-model", model);
        params.put("Model", model);
        params.put("deviceName", App.deviceName);
    }

    /**
     * Requète Get pour les images
     * 
     * @param url
     *            url à appeler
     * @param callback
     */
    public void getImage(String url, final Callback<Bitmap> callback) {
        // Image requests carry only the device headers: no nonce, no mHeaders, no demo URL
        // rewriting. A maximum width and height of 0 let Volley's ImageRequest decode the bitmap
        // at full size.
        Request<Bitmap> req = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                callback.success(bitmap);
            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are reported as success(null), so callers must treat a null bitmap as
                // failure; failure is never called.
                callback.success(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                addHeaderInfos(headers);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // The image request uses UtilsApiClient.MY_SOCKET_TIMEOUT_MS as its first retry-policy
        // argument, like postJsonArrayRequest.
        req.setRetryPolicy(new CustomRetryPolicy(UtilsApiClient.MY_SOCKET_TIMEOUT_MS, 0, 0f));
        addToRequestQueue(req);
    }

    /**
     * Requète Get pour les datas binaires (test)
     *
     * @param URL
     *            url à appeler
     * @param callback
     */
    public void getRawData(String URL, final Callback<Object[]> callback) {
        String urlModifed = UtilsApiClient.demoModeUrl(URL);
        final String finalDemoURL=urlModifed;
        // Success delivers a two-element array: the raw body bytes first, null second. Only device
        // headers are sent, so no nonce or shared headers reach this endpoint.
        Request<byte[]> req = new RawDataRequest(finalDemoURL, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                Log.e("PDF", "response : " + response);
                Log.e("PDF", "length : " + response.length);
                callback.success(new Object[]{response, null});
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilsApiClient.TaskResult result = parseErrorNetworkResponse(error);
                // parseErrorNetworkResponse leaves the error empty only when the body carries a
                // success code in its erreur object; success then receives null rather than that
                // content.
                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.success(null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.<String, String> emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                addHeaderInfos(headers);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        req.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
        addToRequestQueue(req);
    }

    
    /**
     * Requète POST pour upload de fichier
     * 
     * @param URL
     *            url à appeler
     * @param params
     *            paramètre de la requète
     * @param callback
     */
    public void postMultiPart(final String URL, final Map<String, Object> params, final String filename, final Callback callback) {
        // Same nonce rule as post: authentication path, demo mode and null URL go straight to the
        // upload without a nonce, and any other URL waits for the nonce GET.
        if (URL != null && !URL.contains("/rest/Authentication/auth") && !Config.MODE_DEMO) {
            get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
                @Override
                public void success(Object response) {
                    if (response instanceof String) {
                        // Continues in the five-argument overload; the overloads differ only by
                        // the extra nonce String.
                        postMultiPart(URL, params, filename, (String)response, callback);
                    } else {
                        BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_MULTIPART);
                        if (callback != null) {
                            callback.failure(error);
                        } else {
                            App.getErrorManager().addErrorMessage(error);
                        }
                    }

                }

                @Override
                public void failure(BREDError error) {
                    if (callback != null) {
                        callback.failure(error);
                    } else {
                        App.getErrorManager().addErrorMessage(error);
                    }

                }
            });
        } else {
            postMultiPart(URL, params, filename, null, callback);
        }
    }

    /**
     * The upload listener receives the raw NetworkResponse, so parseNetworkResponse reads its
     * erreur object to choose success or failure. Failed replies go through
     * parseErrorNetworkResponse, including its HTTP 401 redirect, but neither path has the 406 or
     * 449 branches of genericRequest.
     */
    public void postMultiPart(String URL, Map<String, Object> params, final String filename, final String nonce, final Callback callback) {
        String urlModifed = UtilsApiClient.demoModeUrl(URL);
        MultipartRequest req = new MultipartRequest(urlModifed, params, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {

                UtilsApiClient.TaskResult result = parseNetworkResponse(response);

                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.success(result.getContent());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilsApiClient.TaskResult result = parseErrorNetworkResponse(error);

                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.success(result.getContent());
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                if (nonce != null) {
                    headers.put("x-token-bred", nonce);
                }
                if (mHeaders != null && !mHeaders.isEmpty()) {
                    headers.putAll(mHeaders);
                }
                addHeaderInfos(headers);
                mHeadersSAVE = headers;
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // The file name is set on the request only when one is given.
        if (filename != null) {
            req.setFileName(filename);
        }
        req.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
        addToRequestQueue(req);
    }

    /**
     * Convenience overload that passes a null default file name.
     */
    public void postMultiPartImmo(final String URL, final Map<String, Object> params,ArrayList<DataPart> dataParams,  final Callback callback) {
            postMultiPartImmo(null,URL, params, dataParams, callback);
    }

    /**
     * Unlike postMultiPart, this upload always fetches a nonce first, including in demo mode and
     * for the authentication path.
     */
    public void postMultiPartImmo(final String filenameDefault,final String URL, final Map<String, Object> params,ArrayList<DataPart> dataParams,  final Callback callback) {

        get(Config.getBaseURL() + "/rest/User/nonce", null, new Callback<Object>() {
            @Override
            public void success(Object response) {
                if (response instanceof String) {
                    postMultiPartImmo(filenameDefault, URL, params, dataParams, (String)response, callback);
                } else {
                    BREDError error = new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_MULTIPART);
                    if (callback != null) {
                        callback.failure(error);
                    } else {
                        App.getErrorManager().addErrorMessage(error);
                    }
                }

            }

            @Override
            public void failure(BREDError error) {
                if (callback != null) {
                    callback.failure(error);
                } else {
                    App.getErrorManager().addErrorMessage(error);
                }

            }
        });
    }

    public void postMultiPartImmo(final String filenameDefault,final String URL, final Map<String, Object> params, ArrayList<DataPart> dataParams, final String nonce,   final Callback callback) {
        String urlModifed = UtilsApiClient.demoModeUrl(URL);
        // The default file name goes to the MultipartRequestImmo constructor. Headers follow the
        // same nonce, mHeaders, device order as the other uploads; getBodyContentType is not
        // overridden here, so MultipartRequestImmo's own content type applies.
        MultipartRequestImmo multiRequest = new MultipartRequestImmo(urlModifed, params,  dataParams, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {

                UtilsApiClient.TaskResult result = parseNetworkResponse(response);

                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.success(result.getContent());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilsApiClient.TaskResult result = parseErrorNetworkResponse(error);

                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.success(result.getContent());
                }
            }
        },filenameDefault) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                if (nonce != null) {
                    headers.put("x-token-bred", nonce);
                }
                if (mHeaders != null && !mHeaders.isEmpty()) {
                    headers.putAll(mHeaders);
                }
                addHeaderInfos(headers);
                mHeadersSAVE = headers;
                return headers;
            }
        };

        multiRequest.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
        addToRequestQueue(multiRequest);
    }

    /**
     * Requète Get StringRequest
     * 
     * @param URL
     *            url à appeler
     * @param callback
     */
    public void getStringRequest(final String URL, final Callback<String> callback) {
        // Delegates with GET as the method.
        getStringRequest(Method.GET, URL, callback);
    }

    /**
     * Requète Get StringRequest (choisir la méthode)
     * 
     * @param method
     *           method de la requète
     * @param URL
     *            url à appeler
     * @param callback
     */
    public void getStringRequest(final int method, final String URL, final Callback<String> callback) {
        // The URL is used as given, without demoModeUrl, and only device headers are sent. Success
        // hands over the raw text with no erreur parsing.
        Log.i("VolleyApiClient", "getStringRequest : " + URL);
        Request<String> req = new StringRequest(method, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.success(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // parseNetworkResponse, not parseErrorNetworkResponse, reads the failed reply. A
                // null network response yields its ERROR_RESPONSE_5 error, and a body it accepts
                // as success becomes BREDError.defaultError(), so a Volley error always ends in
                // failure.
                UtilsApiClient.TaskResult result = parseNetworkResponse(error.networkResponse);
                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.failure(BREDError.defaultError());
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                addHeaderInfos(headers);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        req.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
        addToRequestQueue(req);
    }

    /**
     * Requète POST StringRequest
     *
     * @param URL
     *            url à appeler
     * @param callback
     */
    public void postStringRequest(final String URL, final Map<String, String> params, final Callback<String> callback) {
        UtilsApiClient.getJSON((Map)params);

        // POSTStringRequest receives the string params as given; no nonce or mHeaders are added
        // and the URL is not passed through demoModeUrl.
        Request<String> req = new POSTStringRequest(URL, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.success(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilsApiClient.TaskResult result = parseNetworkResponse(error.networkResponse);
                if (result.getError() != null) {
                    callback.failure(result.getError());
                } else {
                    callback.failure(BREDError.defaultError());
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                addHeaderInfos(headers);
                return headers;
            }
        };
        req.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
        addToRequestQueue(req);
    }

    /**
     * Authentifie l'utilisateur
     * 
     * @param user
     *            user à authentifier
     * @param login
     *            identifiant de l'utilisateur
     * @param password
     *            mot de passe de l'utilisateur
     * @param tokenCertif
     *            valeur de certificat
     * @param authForValidation
     *            paramètre de la requète
     * @param callback
     */
    public void authenticate(User user, String login, String password, String tokenCertif, String targetUnivers, boolean authForValidation, final Callback<JSONObject> callback) {
        // The URL contains the authentication path, so post sends this request directly without
        // fetching a nonce.
        String url = Config.getBaseURL() + "/rest/Authentication/auth";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("identifiant", login);
        params.put("password", password);
        // certificatInstalled reflects only whether a certificate token was passed in.
        params.put("certificatInstalled", (tokenCertif != null));
        // notificationActivated is true when a saved installation ID exists for this context.
        params.put("notificationActivated", (UserManager.getSavedInstallationID(App.context()) != null));
        if(targetUnivers!=null)
            params.put("targetUnivers",targetUnivers);
        // Root and emulator flags from the Crashlytics CommonUtils helpers, and the certificate
        // installation date as epoch milliseconds, are added only when an application context
        // exists.
        if(App.context()!=null) {
            params.put("jailbreak", CommonUtils.isRooted(App.context()));
            params.put("emulator", CommonUtils.isEmulator(App.context()));
            Date date = CertificatManager.getCertificateDate(App.context(), user);
            if (date != null) {
                params.put("certificateInstallationDate", date.getTime());
            }
        }
        params.put("authForValidation", authForValidation);
        params.put("biometricSecureUsed", App.isBiometricSecureUsed());
        params.put("biometricUsed", App.isBiometricUsed());

        params.put("deviceName", App.deviceName);

        // Device details from android.os.Build go into the body as well as the headers; the body
        // keys here differ from the header names added by addHeaderInfos.
        params.put("device_name", ""+Build.MODEL);
        params.put("Vendor", App.isVendor);
        params.put("Model", Build.MODEL);
        params.put("device", Build.DEVICE);
        params.put("Manufacturer", Build.MANUFACTURER);
        params.put("Board", Build.BOARD);
        params.put("Brand", Build.BRAND);
        params.put("Serial", Build.SERIAL);

        if (tokenCertif != null) {
            params.put("token", tokenCertif);
        }
        // A null user, or one without displayFingerPrint, gives biometricActivated false.
        if(user != null && user.displayFingerPrint){
            params.put("biometricActivated", true);
        }else{
            params.put("biometricActivated",false);
        }
        // generateIMEI fills the static CertificatManager.imei; the three device-id keys enter the
        // body only when it produced a value. The headers still carry ANDROID_ID under deviceId
        // and deviceUuid, independently of these body fields.
        CertificatManager.generateIMEI(App.context());
        if (CertificatManager.imei != null){
            params.put("deviceId", CertificatManager.imei);
            params.put("deviceUuid", CertificatManager.imei);
            params.put("x-trusted-device-id", CertificatManager.imei);
        }
        // The outer callback receives the parsed content cast to JSONObject.
        post(url, null, params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                callback.success((JSONObject) result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Adds its entries directly to the caller's map, so that map is changed by the call.
     * biometricActivated is always true here, and the certificate date is looked up from the
     * current UserManager user rather than a passed user.
     */
    public void authenticateLight (HashMap<String,Object> params,final Callback<JSONObject> callback) {
        String url = Config.getBaseURL() + "/rest/Authentication/auth";
        params.put("notifycationActivated", (UserManager.getSavedInstallationID(App.context()) != null));
        if(App.context()!=null) {
            params.put("jaibreak", CommonUtils.isRooted(App.context()));
            params.put("emulator", CommonUtils.isEmulator(App.context()));
        }
        params.put("deviceName", App.deviceName);
        params.put("biometricActivated", true);
        CertificatManager.generateIMEI(App.context());
        if (CertificatManager.imei != null){
            params.put("deviceId", CertificatManager.imei);
            params.put("deviceUuid", CertificatManager.imei);
            params.put("x-trusted-device-id", CertificatManager.imei);
        }

        if (UserManager.getUser() != null) {
            Date date = CertificatManager.getCertificateDate(App.context(), UserManager.getUser());
            if (date != null) {
                params.put("certificateInstallationDate", date.getTime());
            }
        }
        params.put("biometricSecureUsed", App.isBiometricSecureUsed());
        params.put("biometricUsed", App.isBiometricUsed());
        post(url, null, params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                callback.success((JSONObject)result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Transforme la réponse Json en objet TaskResult
     * 
     * @param response
     *            reponse
     * @return TardResult
     */
    private UtilsApiClient.TaskResult parseResponseMoneyPitch(JSONObject response) {
        // Success means a top-level sessionId; the content keeps only that field. Example:
        // {"sessionId":"s1","x":2} gives status 200 and content {"sessionId":"s1"}; a reply
        // without sessionId gives ERROR_RESPONSE_3, a null reply ERROR_RESPONSE.
        UtilsApiClient.TaskResult result = new UtilsApiClient.TaskResult();

        if (response==null) {
            result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE));
        } else {
            try {
                String sessionId = response.getString("sessionId");
                JSONObject json = new JSONObject();
                json.put("sessionId", sessionId);
                result.setStatusCode(200);

                result.setContent(json);


            } catch (JSONException e) {
                result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_3));
            }
        }

        // Last resort when the TaskResult reports itself empty after parsing.
        if (result.isEmpty()) {
            result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_4));
        }
        return result;
    }

    /**
     * Transforme la réponse Json en objet TaskResult
     *
     * @param response
     *            reponse
     * @return TardResult
     */
    private UtilsApiClient.TaskResult parseResponse(JSONObject response, boolean jsonFormated) {
        // The reply must hold an erreur object whose code, read as an integer, decides the
        // outcome. Codes 0, 100006, 97600 and 449 are successes that store the code as status and
        // the content field as content; any other code becomes a BREDError with the cleaned
        // libelle and the optional alertCode. Example: {"erreur":{"code":"0"},"content":[1]}
        // succeeds with content [1]; {"erreur":{"code":"12","libelle":"L"}} fails with code 12.
        UtilsApiClient.TaskResult result = new UtilsApiClient.TaskResult();
        if(response==null){
            result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE));
        }else {
            JSONObject jsonObjectError = response.optJSONObject("erreur");
            if (jsonObjectError == null) {
                // A reply with no erreur object fails with ERROR_RESPONSE_2, whatever else it
                // contains.
                result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_2));
            } else {
                int code = -1;
                String libelle = UtilsApiClient.ERROR_MSG;
                String alertCode = null;
                try {
                    JSONObject jsonError = response.getJSONObject("erreur");
                    code = Integer.parseInt(jsonError.getString("code"));
                    // 449 is accepted as a success code here so its content survives; the error
                    // listeners rely on that to detect strong-authentication requests through the
                    // status code.
                    if (code == 0 || code == 100006 || code == 97600 || code==449) {
                        Object content = response.opt("content");
                        if (content == null) {
                            // An absent content becomes an empty JSONObject, so success always has
                            // a non-null content to deliver.
                            content = new JSONObject();
                        }
                        result.setStatusCode(code);
                        result.setContent(content);
                    } else {
                        // An absent libelle keeps the generic ERROR_MSG, and an absent alertCode
                        // keeps null.
                        try {
                            libelle = jsonError.getString("libelle");
                        } catch (Exception e) {
                        }
                        try {
                            alertCode = jsonError.getString("alertCode");
                            Log.e("ALERTCODE", "alertCode ----> " + alertCode);
                        } catch (Exception e) {
                        }
                        // The server text passes through ErrorManager.cleanErrorMessage before it
                        // reaches the BREDError.
                        libelle = ErrorManager.cleanErrorMessage(libelle);
                        result.setError(new BREDError(ERROR_TITLE, libelle, code, alertCode));
                    }
                } catch (JSONException e) {
                    result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_3));
                }
            }
        }

        if (result.isEmpty()) {
            result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_4));
        }
        return result;
    }

    
    /**
     * Transforme la réponse Network en objet TaskResult
     * 
     * @param response
     *            reponse
     * @return TardResult
     */
    public UtilsApiClient.TaskResult parseNetworkResponse(NetworkResponse response) {
        // Routes on the HTTP status: 200 and 449 bodies are read by parseResponse, 401 becomes a
        // session-expired error and may open authentication, and any other status becomes an error
        // built from the erreur object when there is one. A final check turns an empty result into
        // a connection-problem error carrying the result's status code.
        UtilsApiClient.TaskResult result = new UtilsApiClient.TaskResult();
        if(response == null){
            // A null response is reported as ERROR_RESPONSE_5.
            result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_5));
            String responseToSend=null;
            try {
                responseToSend = new String(response.data, "UTF-8");
                Log.e("parseNetworkResponse", "data : " + responseToSend);
            } catch (Exception e) {
                Log.e("parseNetworkResponse", "Exception : " + e);
            }
        }else {
            if (response.statusCode != 200 && response.statusCode != 449) {
                if (response.statusCode == 401) {
                    String libelle = null;
                    // code starts at ERROR_RESPONSE_7 as a marker that the body gave no code;
                    // below it is then replaced by 401. Example: an empty or non-JSON 401 body
                    // keeps the marker and the default message, giving a "Session expirée" error
                    // with code 401.
                    int code = UtilsApiClient.ERROR_RESPONSE_7;
                    try {
                        String jsonString = new String(response.data, "UTF-8");
                        jsonString = jsonString.trim();
                        // The body is trimmed and its line breaks removed before JSONTokener reads
                        // the first value.
                        jsonString = jsonString.replaceAll("\n", "");
                        Object json = new JSONTokener(jsonString).nextValue();
                        if (!(json instanceof JSONObject)) {
                        } else {
                            JSONObject jsonObject = (JSONObject) json;
                            JSONObject jsonObjectError = jsonObject.optJSONObject("erreur");
                            if (jsonObjectError == null) {
                            } else {
                                JSONObject jsonError = jsonObject.getJSONObject("erreur");
                                // optString never returns null, so once an erreur object is found
                                // the default message below no longer applies, even without a
                                // libelle field.
                                libelle = jsonError.optString("libelle");
                                code = Integer.parseInt(jsonError.getString("code"));
                            }
                        }

                    } catch (Exception e) {
                        Splunk.log("BredVolleyApiClient-parseNetworkResponse2", e);
                    }
                    if(libelle==null){
                        libelle = "Votre session a expir\u00e9. Veuillez vous reconnecter.";
                    }
                    if (code == UtilsApiClient.ERROR_RESPONSE_7) {
                        code = 401;
                    }
                    // The error is stored in the result before the redirect logic, so the caller
                    // receives it whether or not this call performs the redirect.
                    result.setError(new BREDError("Session expir\u00e9e", libelle, code));
                    // Expiry handling happens inside the parser itself. Under the lock, the first
                    // 401 clears headers and cookies and opens authentication. Any later 401 only
                    // returns the error, until the flag is cleared (also at once if no redirect is made).
                    synchronized (expiredSessionLock) {
                        if (!isExpiredClosing) {
                            isExpiredClosing = true;
                            mHeaders = null;
                            if (manager != null) {
                                CookieStore cookieStore = manager.getCookieStore();
                                cookieStore.removeAll();
                            }
                            final BREDError err = new BREDError("Session expir\u00e9e", libelle, code);
                            App.getSharedInstance();
                            final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            // If the authentication screen is already in front, or there is no
                            // activity, nothing is started and the flag is cleared at once; the
                            // error still goes back to the caller.
                            if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);

                                Bundle bundles = new Bundle();
                                bundles.putBoolean("EXIT_SESSION", true);
                                intent.putExtras(bundles);
                                bundles.putInt("EXIT_SESSION_KEY", 1);
                                intent.putExtras(bundles);

                                currentActivity.startActivity(intent);
                                // AuthentificationActivity.thisRef is read right after
                                // startActivity. When it is set, the error is posted to its error
                                // manager on its UI thread and the flag is cleared there; when it
                                // is null, the flag is cleared at once and the message is not
                                // shown.
                                Activity act = AuthentificationActivity.thisRef;

                                if (act != null) {
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BREDActivity activity = AuthentificationActivity.thisRef;
                                            if (activity != null && activity.getErrorManager() != null) {
                                                AuthentificationActivity.thisRef.getErrorManager().addErrorMessage(err);
                                            }
                                            isExpiredClosing = false;
                                        }
                                    });
                                } else {
                                    isExpiredClosing = false;
                                }
                            } else {
                                isExpiredClosing = false;
                            }
                        }
                    }
                } else {
                    // Other statuses: an empty body gives a generic error with the HTTP status as
                    // code. Example: status 500 with body {"erreur":{"libelle":"L"}} gives message
                    // L and code 500, while {"erreur":{"code":"9"}} gives code 9 with the
                    // server_connection_failed_message string resource.
                    int code = UtilsApiClient.ERROR_RESPONSE_8;
                    try {
                        String jsonString = new String(response.data, "UTF-8");

                        if (jsonString.isEmpty()) {
                            result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                        } else {
                            jsonString = jsonString.trim();
                            jsonString = jsonString.replaceAll("\n", "");
                            Object json = new JSONTokener(jsonString).nextValue();
                            if (!(json instanceof JSONObject)) {
                                result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                            } else {
                                JSONObject jsonObject = (JSONObject) json;
                                JSONObject jsonObjectError = jsonObject.getJSONObject("erreur");
                                if (jsonObjectError == null) {
                                    result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                                } else {
                                    JSONObject jsonError = jsonObject.getJSONObject("erreur");
                                    String listErreur = null;
                                    try {
                                        listErreur = jsonError.getString("libelle");
                                    }catch (Exception e){
                                        listErreur = App.context().getResources().getString(R.string.server_connection_failed_message);
                                    }
                                    try {
                                        // A code that cannot be read or parsed falls back to the
                                        // HTTP status.
                                        code = Integer.parseInt(jsonError.getString("code"));
                                    }catch (Exception e){
                                        code = response.statusCode;
                                    }

                                    result.setError(new BREDError(ERROR_TITLE, listErreur, code));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception here, for instance a body object without erreur, which
                        // getJSONObject rejects, gives a generic error with the HTTP status as
                        // code.
                        Splunk.log("BredVolleyApiClient-parseNetworkResponse3", e);
                        result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                    }
                }
            } else {
                // A 200 or 449 body must be a JSON object; anything else gives ERROR_RESPONSE_6,
                // and an exception is only logged, leaving the result to the emptiness check
                // below.
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    jsonString = jsonString.trim();
                    jsonString = jsonString.replaceAll("\n", "");
                    Object json = new JSONTokener(jsonString).nextValue();
                    if (!(json instanceof JSONObject)) {
                        result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_6));
                    } else {
                        result = parseResponse((JSONObject)json,true);
                    }

                } catch (Exception e) {
                    Splunk.log("BredVolleyApiClient-parseNetworkResponse", e);
                }
            }
        }
        // Fallback for any path that stored neither content nor error; the code is whatever status
        // the result holds at this point.
        if(result.isEmpty()){
            result.setError(new BREDError(ERROR_TITLE, "Des probl\u00e8mes techniques ne nous permettent pas d'acc\u00e9der \u00e0 votre demande.\n\nLa connexion internet semble interrompue.", result.getStatusCode()));
        }

        return result;
    }

    /**
     * Transforme la réponse Erreur en objet TaskResult
     * 
     * @param e
     *            VolleyError
     * @return TaskResult
     */
    public UtilsApiClient.TaskResult parseErrorNetworkResponse(VolleyError e) {
        // Same routing as parseNetworkResponse, starting from a VolleyError. With no network
        // response, as for Volley's timeout and no-connection errors, the error comes from
        // UtilsApiClient.getErrormessage(e).
        NetworkResponse response = e.networkResponse;
        UtilsApiClient.TaskResult result = new UtilsApiClient.TaskResult();
        if(response == null){
            BREDError error=UtilsApiClient.getErrormessage(e);
            result.setError(error);
        }
        else {
            if (response.statusCode != 200 && response.statusCode != 449) {
                if (response.statusCode == 401) {
                    String libelle = null;
                    // ERROR_RESPONSE_11 marks that the body gave no code and is replaced by 401
                    // below, as ERROR_RESPONSE_7 is in parseNetworkResponse.
                    int code = UtilsApiClient.ERROR_RESPONSE_11;
                    try {
                        String jsonString = new String(response.data, "UTF-8");
                        jsonString = jsonString.trim();
                        jsonString = jsonString.replaceAll("\n", "");
                        Object json = new JSONTokener(jsonString).nextValue();
                        if (!(json instanceof JSONObject)) {
                        } else {
                            JSONObject jsonObject = (JSONObject) json;
                            JSONObject jsonObjectError = jsonObject.optJSONObject("erreur");
                            if (jsonObjectError == null) {
                            } else {
                                JSONObject jsonError = jsonObject.getJSONObject("erreur");
                                libelle = jsonError.optString("libelle");
                                code = Integer.parseInt(jsonError.getString("code"));

                            }
                        }

                    } catch (Exception ex) {
                        Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse2", ex);
                    }
                    if(libelle==null){
                        libelle = "Votre session a expir\u00e9. Veuillez vous reconnecter.";
                    }
                    if (code == UtilsApiClient.ERROR_RESPONSE_11) {
                        code = 401;
                    }
                    result.setError(new BREDError("Session expir\u00e9e", libelle, code));
                    // Same one-time redirect as in parseNetworkResponse. Because it runs inside
                    // the parser, genericRequest, postJsonArrayRequest and getBrut find
                    // isExpiredClosing already set when they reach their own 401 branches, unless
                    // it was cleared in between.
                    synchronized (expiredSessionLock) {
                        if (!isExpiredClosing) {
                            isExpiredClosing = true;
                            mHeaders = null;
                            if (manager != null) {
                                CookieStore cookieStore = manager.getCookieStore();
                                cookieStore.removeAll();
                            }
                            final BREDError err = new BREDError("Session expir\u00e9e", libelle, code);
                            App.getSharedInstance();
                            final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);
                                 
                                Bundle bundles = new Bundle();
                                bundles.putBoolean("EXIT_SESSION", true);
                                intent.putExtras(bundles);
                                bundles.putInt("EXIT_SESSION_KEY", 1);
                                intent.putExtras(bundles);

                                currentActivity.startActivity(intent);
                                Activity act = AuthentificationActivity.thisRef;
                                if (act != null) {
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BREDActivity activity = AuthentificationActivity.thisRef;
                                            if (activity != null && activity.getErrorManager() != null) {
                                                AuthentificationActivity.thisRef.getErrorManager().addErrorMessage(err);
                                            }
                                            isExpiredClosing = false;
                                        }
                                    });
                                } else {
                                    isExpiredClosing = false;
                                }
                            } else {
                                isExpiredClosing = false;
                            }
                        }
                    }
                } else {
                    // ERROR_RESPONSE_12 is the starting value; every path that builds an error
                    // from the erreur object overwrites it with the body code or the HTTP status.
                    int code = UtilsApiClient.ERROR_RESPONSE_12;
                    try {
                        String jsonString = new String(response.data, "UTF-8");
                        // An empty error body falls back to the VolleyError's own message through
                        // getErrormessage, and the case is logged to Splunk.
                        if (jsonString.isEmpty()) {
                            Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse4", "networkResponse==NOT_NULL", "VolleyError==" + e.getMessage());
                            result.setError(UtilsApiClient.getErrormessage(e));
                        } else {
                            jsonString = jsonString.trim();
                            jsonString = jsonString.replaceAll("\n", "");
                            Object json = new JSONTokener(jsonString).nextValue();
                            if (!(json instanceof JSONObject)) {
                                result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                            } else {
                                JSONObject jsonObject = (JSONObject) json;
                                // has() is checked first because getJSONObject throws for an
                                // absent key. An erreur value that is not an object still throws,
                                // reaching the outer catch and a generic error with the HTTP
                                // status.
                                if (jsonObject == null || !jsonObject.has("erreur") || jsonObject.getJSONObject("erreur") == null) {
                                    result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                                } else {
                                    JSONObject jsonError = jsonObject.getJSONObject("erreur");
                                    String errorMsg;
                                    // With a libelle, the body code is used, or the HTTP status
                                    // when it is unreadable. Without a libelle, the code becomes
                                    // the HTTP status and the message comes from
                                    // getErrormessage(e), or ERROR_MSG when that has none.
                                    try {
                                        errorMsg = jsonError.getString("libelle");
                                        try {
                                            code = Integer.parseInt(jsonError.getString("code"));
                                        } catch (Exception ex) {
                                            code = response.statusCode;
                                        }
                                    } catch (Exception ex) {
                                        code = response.statusCode;
                                        BREDError berror = UtilsApiClient.getErrormessage(e);
                                        if(berror.getErrorMessage() != null){
                                            errorMsg = berror.getErrorMessage();
                                        }else {
                                            errorMsg = UtilsApiClient.ERROR_MSG;
                                        }
                                    }
                                    
                                    // Both the server libelle and the fallback message pass
                                    // through cleanErrorMessage.
                                    errorMsg = ErrorManager.cleanErrorMessage(errorMsg);
                                    result.setError(new BREDError(ERROR_TITLE, errorMsg, code));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, response.statusCode));
                        Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse3", "networkResponse==NOT_NULL", ex);
                    }
                }
            } else {
                // 200 and 449 bodies are read by parseResponse; a non-object body gives
                // ERROR_RESPONSE_10, and an exception is only logged.
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    jsonString = jsonString.trim();
                    jsonString = jsonString.replaceAll("\n", "");
                    Object json = new JSONTokener(jsonString).nextValue();
                    if (!(json instanceof JSONObject)) {
                        result.setError(new BREDError(ERROR_TITLE, UtilsApiClient.ERROR_MSG, UtilsApiClient.ERROR_RESPONSE_10));
                    } else {
                        result = parseResponse((JSONObject)json,true);
                    }

                } catch (Exception ex) {
                    Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse", ex);

                }
            }
        }

        // Same connection-problem fallback as parseNetworkResponse when nothing was stored.
        if(result.isEmpty()){
            result.setError(new BREDError(ERROR_TITLE, "Des probl\u00e8mes techniques ne nous permettent pas d'acc\u00e9der \u00e0 votre demande.\n\nLa connexion Internet semble interrompue.", result.getStatusCode()));
        }

        return result;

    }

    /**
     * Sets the one-shot gate read by genericRequest and postJsonArrayRequest. Passing false makes
     * the next such call send nothing and reset the gate to true, so only one request is skipped.
     */
    public static void hideTempRequest(boolean doNotCall) {
            launchRequest=doNotCall;
    }

    public void authenticateDemo(final Callback<JSONObject> callback) {
        // Demo mode is switched on before the request is built, so this call and every later one
        // see Config.MODE_DEMO set; post and postMultiPart then skip the nonce. A failure switches
        // it back off, and a success sets it again.
        Config.MODE_DEMO = true;
        get(Config.getBaseURLDemo() + "/transactionnel/services/rest/demo/User/user", null, new Callback<Object>() {
            @Override
            public void success(Object result) {
                Config.MODE_DEMO = true;
                callback.success((JSONObject) result);

            }

            @Override
            public void failure(BREDError error) {
                Config.MODE_DEMO = false;
                callback.failure(error);
            }
        });
    }

// retourne le JSON sans le parser
    public void getBrut(String URL, final Callback<JSONObject> callback) {
        // Returns the parsed JSON object as is on success, without checking any erreur object, and
        // bypasses the launchRequest gate. The error listener repeats genericRequest's 401 and 406
        // handling and its 449 certificate and liste checks; in its last branch the callback hears
        // only of errors.
        String urlModifed = UtilsApiClient.demoModeUrl(URL);
        mCookiesSAVE = manager.getCookieStore().getCookies();
        final String finalDemoURL=urlModifed;
        // A GET with a null body; only the headers below carry information.
        Request<JSONObject> req = new JsonObjectRequest(Method.GET, finalDemoURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.success(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UtilsApiClient.TaskResult result = parseErrorNetworkResponse(error);
                // Status-code 401 branch, identical to genericRequest's, including the
                // EXIT_SESSION extras.
                if (result.getStatusCode() == 401) {
                    mHeaders = null;
                    synchronized (expiredSessionLock) {
                        Log.e("VOLLEY CO", "401 -> doit revenir à l'authent");
                        if (!isExpiredClosing) {
                            isExpiredClosing = true;
                            mHeaders = null;
                            if (manager != null) {
                                CookieStore cookieStore = manager.getCookieStore();
                                cookieStore.removeAll();
                            }
                            App.getSharedInstance();
                            final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            BREDError err = new BREDError(ERROR_TITLE, "Votre session a expir\u00e9.", 401);
                            AlertDialogBuilder.errorDialog(err, currentActivity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                        Log.e("VOLLEY CO", "401 PAS instanceof AuthentificationActivity");
                                        App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                        Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        Bundle bundles = new Bundle();
                                        bundles.putBoolean("EXIT_SESSION", true);
                                        intent.putExtras(bundles);
                                        bundles.putInt("EXIT_SESSION_KEY", 1);
                                        intent.putExtras(bundles);
                                        currentActivity.startActivity(intent);
                                        isExpiredClosing = false;
                                    } else {
                                        Log.e("VOLLEY CO", "401 instanceof AuthentificationActivity");
                                        isExpiredClosing = false;
                                    }
                                }
                            });
                            if (currentActivity == null) {
                                isExpiredClosing = false;
                            }
                        }
                    }
                    return;
                } else if (result.getStatusCode() == 449) {
                    // Reached when the error body's erreur.code is 449, which parseResponse stores
                    // as the status.
                    Type type = new TypeToken<StrongAuthent>() {
                    }.getType();
                    StrongAuthent authent = null;
                    User user = UserManager.getUser();
                    // A bredConnect user without certificate gets the activation dialog and a bare
                    // error broadcast, as in genericRequest.
                    if (user != null &&
                            !CertificatManager.isUserCertificateInstalled(App.context(), user)
                            && user.bredConnect){
                        AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(App.getCurrentActivity());
                        Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                        App.getBroadcastManager().sendBroadcast(broadcastIntent);
                    }
                    else {

                        if (result.getContent() != null) {
                            Gson gson = new Gson();
                            String json = result.getContent().toString();
                            authent = (StrongAuthent) gson.fromJson(json, type);
                        }
                        final StrongAuthent finalAutent = authent;

                        // Same flag tests as in genericRequest: otp or notification with a
                        // certificate, then sms or notification, then the subscription dialog with
                        // an error broadcast.
                        if (finalAutent != null && finalAutent.liste != null) {
                            if ((finalAutent.liste.otp || finalAutent.liste.notification) && CertificatManager.isUserCertificateInstalled(App.context(), user)) {

                                final Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                App.getBroadcastManager().sendBroadcast(broadcastIntent);
                                App.getSharedInstance();
                                BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                if (currentActivity != null) {
                                    final Intent intent = new Intent(currentActivity, ElevateSMSSBIDActivity.class);
                                    if(authent!=null) {
                                        intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_DATA, authent);
                                    }
                                }
                            }else if(finalAutent.liste.sms || finalAutent.liste.notification){

                                App.getSharedInstance();
                                final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                                if (currentActivity != null) {
                                    final Intent intent = new Intent(currentActivity, ElevateSMSSBIDActivity.class);
                                    if(authent!=null) {
                                        intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_DATA, authent);
                                    }
                                }


                            }else{
                                if (App.getCurrentActivity() != null) {
                                    SubscriptionBredConnectDialogFragment newFragment = new SubscriptionBredConnectDialogFragment();
                                    newFragment.show(App.getCurrentActivity().getFragmentManager(), "dialog");
                                }
                                Intent broadcastIntent = new Intent(App.BROADCAST_ERROR);
                                App.getBroadcastManager().sendBroadcast(broadcastIntent);
                            }
                        } else {
                            App.getSharedInstance();
                            BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            if (currentActivity != null) {
                                Intent intent = new Intent(currentActivity, ElevateSMSSBIDActivity.class);
                                if(authent!=null) {
                                    intent.putExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_DATA, authent);
                                }
                            }
                        }

                    }
                } else if (error != null && result.getError() != null && result.getError().getErrorCode() == 406) {
                    // 406: failure(null) first, then AuthentStrongActivity unless the
                    // authentication screen is in front.
                    App.getSharedInstance();
                    BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                    if (callback != null) {
                        callback.failure(null);
                    }
                    if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                        Intent intent = new Intent(currentActivity, AuthentStrongActivity.class);
                        currentActivity.startActivity(intent);
                    }

                } else if (error != null && result.getError() != null && result.getError().getErrorCode() == 401) {
                    // Error-code 401 branch; the intent carries only EXIT, and the dialog appears
                    // only if the parser's redirect has already cleared the flag.
                    Log.e("DEBUG", "======>>>  401 DETECTED <<<<=========");
                    mHeaders = null;
                    synchronized (expiredSessionLock) {
                        Log.e("VOLLEY CO", "401 -> doit revenir à l'authent");
                        if (!isExpiredClosing) {
                            isExpiredClosing = true;
                            App.getSharedInstance();
                            BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            mHeaders = null;
                            if (manager != null) {
                                CookieStore cookieStore = manager.getCookieStore();
                                cookieStore.removeAll();
                            }
                            BREDError err = new BREDError(ERROR_TITLE, "Votre session a expir\u00e9.", 401);
                            AlertDialogBuilder.errorDialog(err, currentActivity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                        Log.e("VOLLEY CO", "401 PAS instanceof AuthentificationActivity");
                                        App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                        Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("EXIT", true);
                                        currentActivity.startActivity(intent);
                                        isExpiredClosing = false;
                                    } else {
                                        Log.e("VOLLEY CO", "401 instanceof AuthentificationActivity");
                                        isExpiredClosing = false;
                                    }
                                }
                            });
                            if (currentActivity == null) {
                                isExpiredClosing = false;
                            }
                        }
                    }
                    return;
                } else {
                    if (callback != null) {
                        if (result.getError() != null) {
                            callback.failure(result.getError());
                        }
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<String, String>();
                }
                // Content-Type is always set for this GET, before mHeaders, so a shared entry of
                // that name replaces it.
                headers.put("Content-Type", "application/json");
                if (mHeaders != null && !mHeaders.isEmpty()) {
                    headers.putAll(mHeaders);
                }
                addHeaderInfos(headers);
                mHeadersSAVE = headers;
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        req.setRetryPolicy(new CustomRetryPolicy(0, 0, 0f));
        addToRequestQueue(req);
    }

    /**
     * Matches the URL against the loaded survey events by substring. The first survey whose event
     * occurs in the URL is fetched through UserManager.loadSurveyForm and shown with
     * SurveyFormManager on the current activity; a failed load is ignored.
     */
    public void  checkSurvey(String URL){
        if(UserManager.surveyForms!=null && !UserManager.surveyForms.isEmpty()){
            for(final Survey surveyForm :UserManager.surveyForms){
                if(URL.contains(surveyForm.event)){
                    Log.e("SURVEY","[SURVEY EVENT]["+ surveyForm.event+"] : [url]["+URL+"]");
                    UserManager.loadSurveyForm(surveyForm.id, new Callback<Survey>() {

                        @Override
                        public void success(Survey result) {
                            new SurveyFormManager(App.getCurrentActivity(),result);
                        }

                        @Override
                        public void failure(BREDError error) {

                        }
                    });
                // The loop stops at the first match, so at most one survey loads per call.
                // Example: with events "pay" and "confirm", the URL /rest/pay/confirm loads only
                // the "pay" survey.
                break;}

            }
        }

    }

    /**
     * Returns an OkHttp builder whose TLS socket factory uses the platform's default trust
     * managers. Any setup exception is rethrown unchecked, so callers get a RuntimeException
     * instead of a builder.
     */
    public static OkHttpClient.Builder createBuilderWithTrustManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            // Utilise les autorités de certification du système
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // A null SecureRandom lets the provider choose its default randomness source.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);

            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp needs the trust manager alongside the factory; the cast takes the first entry
            // the default factory returned as the X509TrustManager.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
            return builder;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
