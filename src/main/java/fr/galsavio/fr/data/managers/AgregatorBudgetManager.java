/*
 * Wraps the budget aggregation endpoints of the main API. Each static method builds a URL from
 * Config.getBaseURL(), issues one asynchronous request through the singleton Volley API client and
 * relays the outcome to the caller's callback. Methods that return a model turn the JSONObject
 * response back into a string and let Gson map it onto that model class; the others pass the raw
 * response on unparsed. Failures are forwarded as the client's error object without change. The
 * class holds no fields, so calls do not depend on each other's order.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBank;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankAccounts;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankConnection;
import fr.galsavio.fr.data.models.Budget.AgregatorWebview;
import fr.galsavio.fr.utils.Config;

import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Manager for the budget agregator feature
 */
public class AgregatorBudgetManager extends Observable {

    /**
     * Allow to subscribe the application to the agregator services
     * @param callback
     */
    public static void agregatorSubscription(final Callback<Object> callback) {
        // POSTs an empty parameter map to the subscription path; getSubscription reads the same
        // path with GET, so the HTTP verb alone separates subscribing from checking.
        String url = Config.getBaseURL() + "/applications/agregator/budget/subscription";
        BREDVolleyApiClient.getInstance().post(url, "agregatorSubscription", new HashMap(), new Callback<Object>() {
            @Override
            public void success(Object object) {
                // The response is relayed untyped and unparsed.
                callback.success(object);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Allow to check if the user has subscribe the service
     * @param callback
     */
    public static void getSubscription(final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + "/applications/agregator/budget/subscription";
        // No conversion happens here: whatever the client delivers as success is relayed as the
        // Boolean result.
        BREDVolleyApiClient.getInstance().get( url, "agregatorSubscrption", new Callback<Boolean>() {

            @Override
            public void success(Boolean object) {
                callback.success(object);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * update a connection
     * @param params
     * @param connectionId
     * @param callback
     */
    public static void  update(HashMap<String, Object> params, String connectionId, final Callback<AgregatorBudgetBankConnection> callback) {
        // The connection id is appended raw as the last path segment, e.g. id 42 gives
        // .../budget/connection/42; a null id becomes the literal segment null.
        String url = Config.getBaseURL() + "/applications/agregator/budget/connection/"+connectionId;
        BREDVolleyApiClient.getInstance().post( url, "update", params, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                // Round-trips through toString so Gson can read the org.json object; a body whose
                // field types don't fit the model makes Gson throw here, inside the success
                // handler, rather than reaching callback.failure.
                AgregatorBudgetBankConnection items = new Gson().fromJson(object.toString(), new TypeToken<AgregatorBudgetBankConnection>() {}.getType());
                callback.success(items);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * Posts the caller's parameters to the accounts-of-connection path with ableToTransfer fixed
     * to false in the query string, and returns the resulting connection as parsed by Gson.
     */
    public static void  connection(HashMap<String, Object> params, final Callback<AgregatorBudgetBankConnection> callback) {
        String url = Config.getBaseURL() + "/applications/agregator/budget/connection/accounts?ableToTransfer=false" ;
        BREDVolleyApiClient.getInstance().post( url, "connection", params, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                AgregatorBudgetBankConnection items = new Gson().fromJson(object.toString(), new TypeToken<AgregatorBudgetBankConnection>() {}.getType());
                callback.success(items);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Add a new connection
     * @param params
     * @param callback
     */
    public static void connectionAdditionnalInfo(HashMap<String, Object> params, final Callback<AgregatorBudgetBankConnection> callback) {
        // The request is built exactly as in connection(): same URL, same second argument, same
        // parsing; only the caller-supplied params differ.
        String url = Config.getBaseURL() + "/applications/agregator/budget/connection/accounts?ableToTransfer=false" ;
        BREDVolleyApiClient.getInstance().post( url, "connection", params, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                AgregatorBudgetBankConnection items = new Gson().fromJson(object.toString(), new TypeToken<AgregatorBudgetBankConnection>() {}.getType());
                callback.success(items);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Get all connections accounts
     * @param bankId
     * @param callback
     */
    public static void getAllAccounts(String bankId, final Callback<AgregatorBudgetBankAccounts> callback){
        // bankId is appended raw to the allAccounts path; the whole response object is parsed into
        // one AgregatorBudgetBankAccounts rather than into a list.
        String url = Config.getBaseURL() + "/applications/agregator/budget/allAccounts/"+bankId ;
        BREDVolleyApiClient.getInstance().get(url, "getAllAccounts", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                AgregatorBudgetBankAccounts items = new Gson().fromJson(object.toString(), new TypeToken<AgregatorBudgetBankAccounts>() {}.getType());
                callback.success(items);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Recoit le token d'acces a l'api et l'url pour la webview
     * @param callback
     */
    public static void getWebViewInfos(final Callback<AgregatorWebview> callback){
        String url = Config.getBaseURL() + "/applications/agregator/budget/token" ;
        BREDVolleyApiClient.getInstance().get(url, "getWebViewInfos", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                // Gson maps the whole object onto AgregatorWebview and, by its default behaviour,
                // ignores JSON fields the model does not declare.
                AgregatorWebview items = new Gson().fromJson(object.toString(), new TypeToken<AgregatorWebview>() {}.getType());
                callback.success(items);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Re-enables the synchronisation of an account of a connection.
     * @param connectionId
     * @param accountId
     * @param callback
     */
    public static void syncAccounts(String connectionId, String accountId,final  Callback<Object> callback){
        // The account id is nested under its connection, e.g. connection c1 and account a7 give
        // .../connection/c1/accounts/a7.
        String url = Config.getBaseURL() + "/applications/agregator/budget/connection/"+connectionId+"/accounts/"+accountId ;

        HashMap<String, Object> params = new HashMap<>();
        // The PUT body carries only disabled set to false, the single change requested for that
        // account.
        params.put("disabled", false);

        BREDVolleyApiClient.getInstance().put(url, "syncAccounts", params, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                // The raw JSONObject is handed back as Object without parsing, as deletePoste and
                // deleteAccount also do.
                callback.success(object);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * Delete one account of a connection.
     * @param connectionId
     * @param accountId
     * @param callback
     */
    public static void deletePoste(String connectionId, String accountId, final Callback<Object> callback){
        String url = Config.getBaseURL() + "/applications/agregator/budget/connection/"+connectionId+"/accounts/"+accountId ;


        HashMap<String, Object> params = new HashMap<>();
        // The DELETE carries no body; the path built above fully identifies the account.
        BREDVolleyApiClient.getInstance().delete(url, "deletePoste", new Callback<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                callback.success(object);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Delete one connection.
     * @param connectionId
     * @param callback
     */
    public static void deleteAccount(String connectionId, final Callback<Object> callback){
        // Unlike deletePoste, the path stops at the connection id, so the DELETE targets the
        // connection as a whole rather than one of its accounts.
        String url = Config.getBaseURL() + "/applications/agregator/budget/connection/"+connectionId  ;


        BREDVolleyApiClient.getInstance().delete(url, "syncAccounts", new Callback<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                callback.success(object);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Get all available banks
     * @param callback
     */
    public static void getBanks(final Callback<AgregatorBudgetBank> callback){
        String url = Config.getBaseURL() + "/applications/agregator/budget/banks" ;
        BREDVolleyApiClient.getInstance().get(url, "getBanks", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                // The bank list arrives as one JSON object and is mapped onto a single
                // AgregatorBudgetBank instance.
                AgregatorBudgetBank items = new Gson().fromJson(object.toString(), new TypeToken<AgregatorBudgetBank>() {}.getType());
                callback.success(items);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
