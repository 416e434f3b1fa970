/*
 * Turns Volley results and JSON reply envelopes into a TaskResult that holds either content or a
 * BREDError, and builds org.json values from maps and objects. parseNetworkResponse and
 * parseErrorNetworkResponse branch on the HTTP status. Status 200 and 449 bodies go to
 * parseResponse, which reads the "erreur" object and the "content" value. A 401 clears the shared
 * headers and cookies of BREDVolleyApiClient under its lock and sends the user to
 * AuthentificationActivity. Other statuses read an error body, and when there is no response at
 * all, getErrormessage maps the VolleyError type to a message. getJSON and wrap call each other to
 * convert nested maps, and demoModeUrl rewrites request paths when demo mode is on.
 */
package fr.galsavio.fr.core.network;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.ErrorManager;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Splunk;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers only; the session-expiry handling reads and writes static fields of
 * BREDVolleyApiClient (expiredSessionLock, isExpiredClosing, mHeaders, manager), so both parsers
 * share that state.
 */
public class UtilsApiClient {

    /**
     * Resolved once, when the class is initialised, through App.context(), so an application
     * context must exist before this class is first touched.
     */
    public static final String ERROR_MSG = App.context().getResources().getString(R.string.server_connection_failed_message);

    /**
     * Timeout in milliseconds, 30 × 1000 = 30000; it is public and not final, so any caller can
     * change it for everyone.
     */
    public static int MY_SOCKET_TIMEOUT_MS = 30 * 1000; // 30 sec

    /**
     * Sentinel that equals both itself and null. wrap() turns it, like null, into JSONObject.NULL,
     * so it is written as JSON null.
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            // Because equality also holds for null, wrap's o.equals(NULL) check matches this
            // sentinel; wrap has already handled a real null before that check.
            return o == this || o == null; // also equal to null
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Result of one parse: either content (success) or error. The parsers fill exactly one of
     * them, and isEmpty is their last-resort check.
     */
    public static class TaskResult {
        private Object content;
        private BREDError error;
        /**
         * Only set on the success path of parseResponse, where it holds the envelope code (0, 449,
         * 97600 or 100006), not the HTTP status; elsewhere it stays 0.
         */
        private int statusCode;
        public int getStatusCode() {
            return statusCode;
        }
        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        /*Content of a successful response*/
        public void setContent(Object content){
            this.content = content;
        }
        public Object getContent() {
            return content;
        }
        public void setError(BREDError error) {
            this.error = error;
        }
        public BREDError getError(){
            return error;
        }
        /**
         * True when neither field was set; each parser then adds a fallback error carrying
         * getStatusCode(), so callers never get an empty result back.
         */
        public boolean isEmpty() {
            return error == null && content == null;
        }
    }

    /**
     * Negative codes that sit apart from server codes and mark which local branch built an error;
     * for example -104 means the JSON was null and -113 means a 200 body was not an object in the
     * error path.
     */
    public static int ERROR_DELETE = -100;
    public static int ERROR_NONCE = -101;
    public static int ERROR_NONCE_2 = -102;
    public static int ERROR_MULTIPART = -103;
    public static int ERROR_RESPONSE =-104;
    public static int ERROR_RESPONSE_2 =-105;
    public static int ERROR_RESPONSE_3 =-106;
    public static int ERROR_RESPONSE_4 =-107;
    public static int ERROR_RESPONSE_5=-108;
    public static int ERROR_RESPONSE_6=-109;
    public static int ERROR_RESPONSE_7=-110;
    public static int ERROR_RESPONSE_8=-111;
    public static int ERROR_RESPONSE_9=-112;
    public static int ERROR_RESPONSE_10=-113;
    public static int ERROR_RESPONSE_11=-114;
    public static int ERROR_RESPONSE_12=-115;
    public static int ERROR_RESPONSE_13=-116;
    public static int ERROR_RESPONSE_14=-117;
    public static int ERROR_RESPONSE_15=-118;
    public static int ERROR_RESPONSE_16=-119;
    public static int ERROR_RESPONSE_17=-120;



    /*****************************************************************************
     * Response parser
     *****************************************************************************/
    public static TaskResult parseResponse(JSONObject result, boolean needContentExists) {
        // Reads an envelope such as {"erreur":{"code":"0"},"content":{...}}. The server reports
        // every outcome inside "erreur", so a reply without that object counts as a failure
        // (-105). The needContentExists argument is not read here.
        TaskResult r = new TaskResult();
        try {
            if (result == null) {
                r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE));
            } else if (result.optJSONObject("erreur") == null) {
                r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_2));
            } else {
                // test if it is an Error
                JSONObject error = result.getJSONObject("erreur");
                // The code is taken as a string and parsed. A non-numeric value throws
                // NumberFormatException, which the JSONException catch below does not take, so it
                // reaches the caller; both network parsers catch it and end with the empty-result
                // fallback.
                int code = Integer.parseInt(error.getString("code"));
                // These four codes count as success; any other code, for example "42", becomes an
                // error carrying 42 and the server's libelle.
                if (code != 0 && code != 100006 && code != 97600 && code != 449) {
                    String msg ;
                    try {
                        msg=error.getString("libelle");
                    }catch (Exception e){
                        // A missing libelle falls back to the generic connection message.
                        msg=ERROR_MSG;
                    }
                    String alertCode = null;
                    try {
                        alertCode = error.getString("alertCode");
                        Log.e("ALERTCODE","alertCode ----> " + alertCode);
                    } catch (Exception e) {}
                    r.setError(new BREDError("Échec de la demande", ErrorManager.cleanErrorMessage(msg), code, alertCode));
                } else {
                    // get content
                    Object content = result.opt("content");
                    // A missing "content" becomes an empty object, so a successful result always
                    // has non-null content and isEmpty stays false.
                    if (content == null) content = new JSONObject();
                    r.setStatusCode(code);
                    r.setContent(content);
                }
            }
        } catch (JSONException e) {
            r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_3));
        }
        // Guarantees an error is present whenever no branch above set anything.
        if (r.isEmpty()) {
            r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_4));
        }
        return r;
    }

    /**
     * Builds a TaskResult from a raw Volley response. HTTP 200 and 449 are parsed as envelopes,
     * 401 triggers session expiry, and any other status becomes an error read from the body when
     * possible.
     */
    public static TaskResult parseNetworkResponse(NetworkResponse networkResponse) {
        TaskResult r = new TaskResult();
        if (networkResponse == null) {
            // A missing response gets code -108; the log attempt that follows throws on the null
            // and only logs that exception.
            r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_5));
            try {
                Log.e("parseNetworkResponse", "data : " + new String(networkResponse.data, "UTF-8"));
            } catch (Exception e) {
                Log.e("parseNetworkResponse", "Exception : " + e);
            }
        } else {
            if (networkResponse.statusCode != 200 && networkResponse.statusCode != 449) {
                if (networkResponse.statusCode == 401) {
                    // vider cookies
                    int code = ERROR_RESPONSE_7;
                    String lib = null;
                    try {
                        String jsonString = new String(networkResponse.data, "UTF-8");
                        Object json = new JSONTokener(jsonString.trim().replaceAll("\n", "")).nextValue();
                        if (json instanceof JSONObject && ((JSONObject) json).optJSONObject("erreur") != null) {
                            JSONObject reponse = ((JSONObject) json).getJSONObject("erreur");
                            // optString gives "" rather than null when libelle is absent, so an
                            // "erreur" object without libelle leads to an empty message instead of
                            // the default text.
                            lib = reponse.optString("libelle");
                            code = Integer.parseInt(reponse.getString("code"));
                        }
                    } catch (Exception e) {
                        Splunk.log("BredVolleyApiClient-parseNetworkResponse2",e);
                    }
                    final BREDError sessionError = new BREDError("Session expirée", lib == null ? "Votre session a expiré. Veuillez vous reconnecter." : lib, code == ERROR_RESPONSE_7 ? 401 : code);
                    r.setError(sessionError);
                    // clear cookies and Headers
                    synchronized (BREDVolleyApiClient.expiredSessionLock) {
                        // While the flag is set, later 401s only return their error and do not
                        // redirect again. The flag is reset once the login screen has taken the
                        // message, or right away if that screen is not alive yet or if no redirect
                        // is made (no current activity, or already the login screen).
                        if (!BREDVolleyApiClient.isExpiredClosing) {
                            BREDVolleyApiClient.isExpiredClosing = true;
                            // Dropping the headers and the cookies means later requests no longer
                            // carry the expired session.
                            BREDVolleyApiClient.mHeaders = null;
                            if (BREDVolleyApiClient.manager != null)
                                BREDVolleyApiClient.manager.getCookieStore().removeAll();
                            // Close all activities and start authentication activity
                            App.getSharedInstance();
                            // The cast assumes the foreground activity extends BREDActivity; any
                            // other activity type would throw ClassCastException here.
                            final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                // Records which screen was showing when the session expired, for
                                // crash reports.
                                App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                // CLEAR_TOP finishes the activities above an existing
                                // AuthentificationActivity in the task, so the user lands on the
                                // login screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);

                                Bundle isExitSessionBundle = new Bundle();
                                isExitSessionBundle.putBoolean("EXIT_SESSION", true);
                                intent.putExtras(isExitSessionBundle);

                                // The same bundle is changed and added a second time, so the
                                // intent ends up carrying EXIT, EXIT_SESSION=true and
                                // EXIT_SESSION_KEY=1.
                                isExitSessionBundle.putInt("EXIT_SESSION_KEY", 1);
                                intent.putExtras(isExitSessionBundle);
                                currentActivity.startActivity(intent);
                                // A live login instance receives the expiry message on its UI
                                // thread, and the flag is cleared there, after the message is
                                // added.
                                if (AuthentificationActivity.thisRef != null) {
                                    AuthentificationActivity.thisRef.runOnUiThread(() -> {
                                        if (AuthentificationActivity.thisRef != null && AuthentificationActivity.thisRef.getErrorManager() != null) {
                                            AuthentificationActivity.thisRef.getErrorManager().addErrorMessage(sessionError);
                                        }
                                        BREDVolleyApiClient.isExpiredClosing = false;
                                    });
                                } else {
                                    BREDVolleyApiClient.isExpiredClosing = false;
                                }
                            } else {
                                BREDVolleyApiClient.isExpiredClosing = false;
                            }
                        }
                    }
                } else {
                    // on essaye de lire l'erreur ou l'acces au details de l'erreur s'il existe
                    try {
                        // Non-401 errors: an empty body, a body that is not an object, or an
                        // unreadable body all give the generic message with the HTTP status as the
                        // code.
                        String jsonString = new String(networkResponse.data, "UTF-8");
                        if (!jsonString.isEmpty()) {
                            Object json = new JSONTokener(jsonString.trim().replaceAll("\n", "")).nextValue();
                            if (!(json instanceof JSONObject)) {
                                r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                            } else if (((JSONObject) json).getJSONObject("erreur") == null) {
                                r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                            } else {
                                JSONObject reponse = ((JSONObject) json).getJSONObject("erreur");
                                String libelle;
                                try {
                                    libelle = reponse.getString("libelle");
                                } catch (Exception e) {
                                    libelle = App.context().getResources().getString(R.string.server_connection_failed_message);
                                }
                                int code;
                                try {
                                    code = Integer.parseInt(reponse.getString("code"));
                                } catch (Exception e) {
                                    // A missing or non-numeric server code falls back to the HTTP
                                    // status, for example 500.
                                    code = networkResponse.statusCode;
                                }
                                r.setError(new BREDError("Échec de la demande", libelle, code));
                            }
                        } else {
                            r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                        }
                    } catch (Exception e) {
                        Splunk.log("BredVolleyApiClient-parseNetworkResponse3", e);
                        r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                    }
                }
            } else {
                try {
                    String jsonString = new String(networkResponse.data,"UTF-8");
                    Object json = new JSONTokener(jsonString.trim().replaceAll("\n", "")).nextValue();
                    if (!(json instanceof JSONObject)) {
                        r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_6));
                    } else {
                        // The result from parseResponse replaces r. If the body is not valid JSON,
                        // the catch only logs, r stays empty, and the fallback below applies with
                        // status code 0.
                        r = parseResponse((JSONObject) json, true);
                    }
                }catch (Exception e){
                    Splunk.log("BredVolleyApiClient-parseNetworkResponse",e);
                }
            }
        }
        if (r.isEmpty()) {
            // Final fallback for any path that set nothing, such as a 200 body that failed to
            // parse.
            r.setError(new BREDError("Échec de la demande", "Des problèmes techniques ne nous permettent pas d'accéder à votre demande.\n\nLa connexion internet semble interrompue.", r.getStatusCode()));
        }
        return r;
    }

    /**
     * Same flow as parseNetworkResponse, for Volley's error callback: volleyError must not be null
     * because its response is read at once, and the local codes differ (-114 as the 401 marker,
     * -113 for a non-object 200 body).
     */
    public static TaskResult parseErrorNetworkResponse(VolleyError volleyError) {
        NetworkResponse networkResponse = volleyError.networkResponse;
        TaskResult r = new TaskResult();

        // With no response at all, only the VolleyError type says what went wrong.
        if (networkResponse == null) {
            // VolleyError
            r.setError(getErrormessage(volleyError));
        } else {
            if (networkResponse.statusCode != 200 && networkResponse.statusCode != 449) {
                if (networkResponse.statusCode == 401) {
                    // vider cookies
                    int code = ERROR_RESPONSE_11;
                    String lib = null;
                    try {
                        String jsonString = new String(networkResponse.data, "UTF-8");
                        Object json = new JSONTokener(jsonString.trim().replaceAll("\n", "")).nextValue();
                        if (json instanceof JSONObject && ((JSONObject) json).optJSONObject("erreur") != null) {
                            JSONObject reponse = ((JSONObject) json).getJSONObject("erreur");
                            lib = reponse.optString("libelle");
                            code = Integer.parseInt(reponse.getString("code"));
                        }
                    } catch (Exception e) {
                        Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse2", e);
                    }
                    // As in parseNetworkResponse, the -114 marker is turned back into 401 when the
                    // body gave no code.
                    final BREDError sessionError = new BREDError("Session expirée", lib == null ? "Votre session a expiré. Veuillez vous reconnecter." : lib, code == ERROR_RESPONSE_11 ? 401 : code);
                    r.setError(sessionError);
                    // clear cookies and Headers
                    synchronized (BREDVolleyApiClient.expiredSessionLock) {
                        // Same guard as in parseNetworkResponse, so a burst of 401s from parallel
                        // requests leads to at most one redirect until the flag is cleared.
                        if (!BREDVolleyApiClient.isExpiredClosing) {
                            BREDVolleyApiClient.isExpiredClosing = true;
                            BREDVolleyApiClient.mHeaders = null;
                            if (BREDVolleyApiClient.manager != null)
                                BREDVolleyApiClient.manager.getCookieStore().removeAll();
                            // Close all activities and start authentication activity
                            App.getSharedInstance();
                            final BREDActivity currentActivity = (BREDActivity) App.getCurrentActivity();
                            if (currentActivity != null && !(currentActivity instanceof AuthentificationActivity)) {
                                App.crashlytics.setCustomKey("expired_activity", currentActivity.getLocalClassName());
                                Intent intent = new Intent(currentActivity, AuthentificationActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("EXIT", true);

                                Bundle isExitSessionBundle = new Bundle();
                                isExitSessionBundle.putBoolean("EXIT_SESSION", true);
                                intent.putExtras(isExitSessionBundle);

                                isExitSessionBundle.putInt("EXIT_SESSION_KEY", 1);
                                intent.putExtras(isExitSessionBundle);
                                currentActivity.startActivity(intent);
                                if (AuthentificationActivity.thisRef != null) {
                                    AuthentificationActivity.thisRef.runOnUiThread(() -> {
                                        if (AuthentificationActivity.thisRef != null && AuthentificationActivity.thisRef.getErrorManager() != null) {
                                            AuthentificationActivity.thisRef.getErrorManager().addErrorMessage(sessionError);
                                        }
                                        BREDVolleyApiClient.isExpiredClosing = false;
                                    });
                                } else {
                                    BREDVolleyApiClient.isExpiredClosing = false;
                                }
                            } else {
                                BREDVolleyApiClient.isExpiredClosing = false;
                            }
                        }
                    }
                } else {
                    // on essaye de lire l'erreur ou l'acces au details de l'erreur s'il existe
                    try {
                        String jsonString = new String(networkResponse.data, "UTF-8");
                        if (!jsonString.isEmpty()) {
                            Object json = new JSONTokener(jsonString.trim().replaceAll("\n", "")).nextValue();
                            if (!(json instanceof JSONObject)) {
                                r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                            } else if (json == null || !((JSONObject) json).has("erreur") || ((JSONObject) json).getJSONObject("erreur") == null) {
                                r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                            } else {
                                JSONObject reponse = ((JSONObject) json).getJSONObject("erreur");
                                String libelle;
                                int code;
                                try {
                                    libelle = reponse.getString("libelle");
                                    try {
                                        code = Integer.parseInt(reponse.getString("code"));
                                    } catch (Exception e) {
                                        code = networkResponse.statusCode;
                                    }
                                } catch (Exception e) {
                                    // Without a libelle, the message comes from the VolleyError
                                    // type, and the code is always the HTTP status, even when a
                                    // server code exists.
                                    BREDError bredError = getErrormessage(volleyError);
                                    libelle = bredError.getErrorMessage() != null ? bredError.getErrorMessage() : ERROR_MSG;
                                    code = networkResponse.statusCode;
                                }
                                // Server text passes through ErrorManager.cleanErrorMessage before
                                // it is shown; the fallback texts used elsewhere in this method do
                                // not.
                                r.setError(new BREDError("Échec de la demande", ErrorManager.cleanErrorMessage(libelle), code));
                            }
                        } else {
                            // VolleyError
                            Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse4", "networkResponse==" + (networkResponse == null ? "NULL" : "NOT_NULL"), "VolleyError==" + (volleyError == null ? "NULL" : volleyError.getMessage()));
                            // An error status with an empty body is described by the VolleyError
                            // type, like a missing response.
                            r.setError(getErrormessage(volleyError));
                        }
                    } catch (Exception e) {
                        r.setError(new BREDError("Échec de la demande", ERROR_MSG, networkResponse.statusCode));
                        Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse3", "networkResponse==" + (networkResponse == null ? "NULL" : "NOT_NULL"), e);
                    }
                }
            } else {
                try {
                    String jsonString = new String(networkResponse.data,"UTF-8");
                    Object json = new JSONTokener(jsonString.trim().replaceAll("\n", "")).nextValue();
                    if (!(json instanceof JSONObject)) {
                        r.setError(new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_10));
                    } else {
                        r = parseResponse((JSONObject) json, true);
                    }
                } catch (Exception e) {
                    Splunk.log("BredVolleyApiClient-parseErrorNetworkResponse",e);
                }
            }
        }
        if (r.isEmpty()) {
            r.setError(new BREDError("Échec de la demande", "Des problèmes techniques ne nous permettent pas d'accéder à votre demande.\n\nLa connexion Internet semble interrompue.", r.getStatusCode()));
        }
        return r;
    }

    /**
     * The first block only logs a diagnosis and only runs when a cause exists; the chain after it
     * alone decides the returned error. A null error or an unlisted type gives -112.
     */
    public static BREDError getErrormessage(VolleyError error) {
        if (error != null) {
            if (error != null && error.getCause() != null) {
                if (error instanceof NoConnectionError) {
                    Log.e("VOLLEY", "Your device is not connected to internet.");
                } else if (error instanceof NetworkError || error.getCause() instanceof ConnectException ||
                        (error.getCause().getMessage() != null && error.getCause().getMessage().contains("connection"))) {
                    Log.e("VOLLEY", "Your device is not connected to internet.");
                } else if (error.getCause() instanceof MalformedURLException) {
                    Log.e("VOLLEY", "Bad Request.");
                } else if (error instanceof ParseError || error.getCause() instanceof IllegalStateException || error.getCause() instanceof JSONException || error.getCause() instanceof XmlPullParserException) {
                    Log.e("VOLLEY", "Parse Error (because of invalid json or xml).");
                } else if (error.getCause() instanceof OutOfMemoryError) {
                    Log.e("VOLLEY", "Out Of Memory Error.");
                } else if (error instanceof AuthFailureError) {
                    Log.e("VOLLEY", "server couldn't find the authenticated request.");
                } else if (error instanceof ServerError || error.getCause() instanceof ServerError) {
                    Log.e("VOLLEY", "Server is not responding.");
                } else if (error instanceof TimeoutError || error.getCause() instanceof SocketTimeoutException
                        || error.getCause() instanceof ConnectTimeoutException
                        || error.getCause() instanceof SocketException
                        || (error.getCause().getMessage() != null && error.getCause().getMessage().contains("Connection timed out"))) {
                    Log.e("VOLLEY", "Connection timeout error");
                } else {
                    Log.e("VOLLEY", "An unknown error occurred.");
                }
            }

            // NoConnectionError extends Volley's NetworkError, so it must be tested first to get
            // -119 instead of -116.
            if (error instanceof NoConnectionError)
            {
                String msg ="Pas de connexion internet possible. Merci de vérifier votre connexion.";
                Log.e("VOLLEY", msg);
                return new BREDError("Échec de la demande", msg,ERROR_RESPONSE_16);
            }
            else if (error instanceof NetworkError)
            {
                String msg ="Pas de connexion internet possible. Merci de vérifier votre connexion.";
                Log.e("VOLLEY", msg);
                return new BREDError("Échec de la demande", msg,ERROR_RESPONSE_13);
            }
            else if (error instanceof ServerError)
            {
                String msg ="Le serveur n'a pu être trouvé. Merci de ré-essayer ultérieurement.";
                Log.e("VOLLEY", msg);
                return new BREDError("Échec de la demande", msg,ERROR_RESPONSE_14);
            }
            else if (error instanceof AuthFailureError)
            {
                String msg ="Pas de connexion internet possible. Merci de vérifier votre connexion.";
                Log.e("VOLLEY", msg);
                return new BREDError("Échec de la demande", msg,ERROR_RESPONSE_14);
            }
            else if (error instanceof ParseError)
            {
                String msg = ERROR_MSG;
                Log.e("VOLLEY", "ERROR_MSG : "+msg);
                return new BREDError("Échec de la demande", ""+msg,ERROR_RESPONSE_15);
            }
            else if (error instanceof TimeoutError)
            {
                String msg ="Délais de connexion dépassé. Merci de vérifier votre connexion internet.";
                Log.e("VOLLEY", msg);
                return new BREDError("Échec de la demande", msg,ERROR_RESPONSE_17);
            }
        }
        return  new BREDError("Échec de la demande", ERROR_MSG,ERROR_RESPONSE_9);
    }

    /****************************************************************************
     * Parser JSON
     ***************************************************************************/
    /**
     * Convert Map to JSONObject
     */
    public static JSONObject getJSON(Map data) {
        // Keys must be Strings: a null key throws NullPointerException with "key == null", and any
        // other key type fails on the cast. When put throws JSONException, for example on a NaN
        // double, that entry is skipped.
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) data).entrySet()) {
            String key = entry.getKey();
            Objects.requireNonNull(key, "key == null");
            try {
                // When wrap returns null, org.json's put removes the key, so values that cannot be
                // converted are left out of the result.
                object.put(key, wrap(entry.getValue()));
            } catch (JSONException e) {
            }
        }
        return object;
    }

    /**
     * Returns the input if it is a JSON-permissible value, otherwise a JSON form of it,
     * or null if it cannot be converted.
     */
    public static Object wrap(Object o) {
        // null becomes JSONObject.NULL, the library's marker, so a null map value is still written
        // as a key, with the JSON null value, instead of being dropped.
        if (o == null) {
            return JSONObject.NULL;
        }
        // org.json values pass through unchanged and are not copied.
        if (o instanceof JSONArray || o instanceof JSONObject) {
            return o;
        }
        if (o.equals(NULL)) {
            return JSONObject.NULL;
        }
        try {
            if (o instanceof Collection) {
                // A Collection becomes a JSONArray through org.json's own constructor, which
                // converts the elements itself, not through this method.
                return new JSONArray((Collection) o);
            } else if (o instanceof Map) {
                // Nested maps recurse through getJSON, so their keys follow the same String and
                // non-null rules.
                return getJSON((Map) o);
            } else if (o instanceof JsonArray) {
                // Gson's array is neither a Collection nor a Map: it goes over as its JSON text.
                return new JSONArray(o.toString());
            }
            // Boxed primitives and Strings are already valid JSON values.
            if (o instanceof Boolean || o instanceof Byte || o instanceof Character
                    || o instanceof Double || o instanceof Float || o instanceof Integer
                    || o instanceof Long || o instanceof Short || o instanceof String) {
                return o;
            }
            // Other classes from java.* packages, such as BigDecimal, are written as their
            // toString() text rather than as objects.
            if (o.getClass().getPackage().getName().startsWith("java.")) {
                return o.toString();
            }
            // Any other object goes through Gson and is read back as a JSONObject. If Gson's
            // output is not an object, for example an enum written as a string, the constructor
            // throws and the method returns null.
            Gson gson = new Gson();
            return new JSONObject(gson.toJson(o));
        } catch (Exception ignored) {
        }
        // null tells getJSON to drop the entry.
        return null;
    }


    /**
     * Return demo url for /BeCagnotte/ , /rest/Account/ , /applications/
     */
    public static String demoModeUrl(String url) {
        // Only the first matching path is rewritten, tested in the order shown, and replace
        // changes every occurrence of it; for example "/applications/x" becomes "/rest/demo/x".
        // When demo mode is off, the URL, null included, is returned unchanged.
        if (Config.MODE_DEMO) {
            if (url.contains("/BeCagnotte/"))
                url = url.replace("/BeCagnotte/", "/transactionnel/services/rest/demo/BeCagnotte/");
            else if (url.contains("/rest/Account/"))
                url = url.replace("/rest/Account/", "/rest/demo/Account/");
            else if (url.contains("/applications/"))
                url = url.replace("/applications/", "/rest/demo/");
        }
        return url;

    }
}
