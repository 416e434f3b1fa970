/*
 * Process-wide singleton that owns one Volley RequestQueue and sends GET requests, delivering
 * either the string body or a BREDError through a Callback. get builds a StringRequest with an
 * extra CRM-agent header and a 5-second initial timeout, then queues it. On error,
 * parseNetworkResponse turns any HTTP response attached to the error into a TaskResult holding
 * either content or a BREDError. The queue is created lazily, first on a HurlStack backed by
 * VolleyEasySSLSocketFactory, and falls back to Volley's default stack if that throws.
 */
package fr.galsavio.fr.core.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.Util;

public class CRMVolleyApiClient {


    /**
     * Created by the first getInstance call and guarded there by the class lock.
     */
    private static CRMVolleyApiClient mInstance;
    private RequestQueue mRequestQueue;


    /***
     * Timeout d'une connexion au WS (5 sec.)
     */
    private static int MY_SOCKET_TIMEOUT_MS = 5000;


    /**
     * Private, so instances come only from getInstance; the queue is built right away.
     */
    private CRMVolleyApiClient() {
        mRequestQueue = getRequestQueue();

    }

    /**
     * @return the unique instance of the REST client
     */
    public synchronized static CRMVolleyApiClient getInstance() {
        // The method is synchronized on the class, so concurrent first calls still produce one
        // instance.
        if (mInstance == null) {
            mInstance = new CRMVolleyApiClient();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built at most once; later calls return the same queue.
        if (mRequestQueue == null) {
            try {
                // Any exception while building the custom SSL stack jumps to the catch, which uses
                // Volley's default network stack so requests can still be sent.
                mRequestQueue = Volley.newRequestQueue(App.context(), new HurlStack(null, VolleyEasySSLSocketFactory.getSSLFactory(true)));
            }catch (Exception e){
                e.printStackTrace();
                mRequestQueue =  Volley.newRequestQueue(App.context());
            }
        }
        return mRequestQueue;
    }


    /**
     *
     * @param req Requete à jouter dans la requete
     * @param <T> un objet de requete utilisée par la BRED REST API
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // Goes through getRequestQueue rather than the field, so the queue is created if it is
        // still absent.
        getRequestQueue().add(req);

    }

    /***
     *
     * @param url l'utl à interroger
     * @param completionBlock le callback a passer
     */
    public void get(final String url, final Callback completionBlock) {

        // The raw Request type hands the response body string to completionBlock.success.
        Request request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                completionBlock.success(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //1- je regarde si j'ai des données de retour avec mon erreur, si oui, je regarde ce qu'il y a avec cette data.
                TaskResult taskResult = parseNetworkResponse(error.networkResponse);
                // Volley calls this listener on failure. A 2xx response attached to the error is
                // still reported as success with its body, and anything else becomes a BREDError.
                // For example, a 503 gives code 503 with the fixed apology message, and a failure
                // with no response gives code 100.
                if (taskResult.getError() != null) {
                    completionBlock.failure(taskResult.getError());
                } else {
                    completionBlock.success(taskResult.getContent());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's own headers are copied into a fresh map, so adding to it never touches
                // the map super returned; a null result starts the map empty.
                Map<String, String> defaultHeaders = super.getHeaders();
                Map<String, String> headers;
                if (defaultHeaders == null) {
                    headers = new HashMap<String, String>();
                } else {
                    headers = new HashMap<String, String>(defaultHeaders);
                }

                // Every GET from this client carries the app version under CRM-agent.
                headers.put("CRM-agent", Config.APP_VERSION);

                return headers;
            }
        };
        // Volley raises the timeout by timeout × multiplier on each retry, so with multiplier 1 it
        // doubles: 5000 ms for the first attempt, then 10000 ms on the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        addToRequestQueue(request);
    }

    /***
     * Parse NetworkResponse and callback listener
     *
     * @param response reçu par le serveur
     * @return TaskResult l'objet du contenu de la réesponse ou une erreur
     */
    private TaskResult parseNetworkResponse(NetworkResponse response) {


        // Every path sets exactly one of content or error.
        TaskResult taskResult = new TaskResult();
        if (response != null) {
            int statusCode = response.statusCode;
            // The range 200–299 is inclusive: 201 counts as success and 300 does not.
            if (statusCode >= 200 && statusCode <= 299) {
                // Decodes with the UTF-8 charset no matter what charset the response headers
                // declare.
                String contentStr = new String(response.data, Util.UTF_8);
                taskResult.setContent(contentStr);
            } else {
                Log.e("DEBUG", " ELSE------->statuscode erreur : " + response.statusCode);
                taskResult.setError(new BREDError("Échec de la demande", "Nos services sont momentanément indisponibles, veuillez nous excuser de la gêne occasionnée.", response.statusCode));
            }

        } else {
            // Code 100 matches the one BREDError.defaultError uses.
            taskResult.setError(new BREDError("Échec de la demande", App.context().getResources().getString(R.string.server_connection_failed_message), 100));
        }

        return taskResult;
    }

    /**
     * Inner class that carries either the decoded body as a String or the mapped failure.
     */
    private class TaskResult {


        private Object content;
        private BREDError error;

        public void setContent(Object content) {
            this.content = content;
        }

        public Object getContent() {
            return this.content;
        }

        public void setError(BREDError error) {
            this.error = error;
        }

        public BREDError getError() {
            return this.error;
        }

    }

    /**
     * Forwards checks to the first X509TrustManager of the platform's default TrustManagerFactory,
     * which is initialised with a null KeyStore so the system trust store is used.
     */
    private static class DefaultTrustManagerDelegate implements X509TrustManager {

        // system trust manager the checks are delegated to
        private X509TrustManager defaultTrustManager;

        public DefaultTrustManagerDelegate() {
            super();
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                // When the lookup fails, or finds no X509TrustManager, the field stays null. Every
                // check below then throws CertificateException, and getAcceptedIssuers returns an
                // empty array.
                defaultTrustManager = null;
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            if (defaultTrustManager == null) {
                return new X509Certificate[0];
            }
            return defaultTrustManager.getAcceptedIssuers();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException();
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException();
            }
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
    }
}
