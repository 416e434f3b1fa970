/*
 * Loads the current accounts and reads or updates per-account balance alert settings through the
 * main API, with results delivered by callbacks. The account list is cached in a static field
 * shared by every instance. The first retrieveAccounts call fetches and stores it, and later calls
 * are answered from memory until clearData empties it. Alert settings are never cached: each read
 * and each update is a fresh request, keyed by the account number or by the alert's compte field.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AmountAlert;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertManager {
    public static String BRED_ALERT_ACCOUNTS = "/rest/Account/accounts/comptesAVue";
    public static String BROADCAST_ALERT_ACCOUNTS = "retrieveAccounts";
    public static String BRED_ALERT_AMOUNT_ALERT = "/applications/alerteSolde/getAlerte";
    public static String BROADCAST_ALERT_SETTINGS = "retrieveAlertSettings";
    public static String BRED_ALERT_MODIFY = "/applications/alerteSolde/modificationAlerte";
    public static String BROADCAST_ALERT_MODIFY_SETTINGS = "modifyAlertSettings";

    /**
     * Static, so every AlertManager instance sees the same cached list; null means not loaded yet.
     */
    private static List<Account> accounts;

    public static void clearData() {
        // Only resets the cache; the next retrieveAccounts goes back to the network.
        accounts = null;
    }

    public void retrieveAccounts(final Callback<List<Account>> callback) {
        // A cache hit calls back synchronously, before this method returns, while a miss calls
        // back later. An empty list is non-null and so counts as cached. The cached list itself is
        // handed out, so a caller that mutates it changes what later callers receive.
        if (accounts != null) {
            callback.success(accounts);
        }
        else {
            String url = Config.getBaseURL() + AlertManager.BRED_ALERT_ACCOUNTS;
            BREDVolleyApiClient.getInstance().get(url, AlertManager.BROADCAST_ALERT_ACCOUNTS, new Callback<JSONArray>() {
                @Override
                public void success(JSONArray object) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Account>>() {
                    }.getType();
                    // Stored before notifying, so a retrieveAccounts issued from inside the
                    // callback already hits the cache. Two calls made before the first response
                    // both fetch, and the last response to arrive is the one kept.
                    accounts = gson.fromJson(object.toString(), type);
                    callback.success(accounts);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    public void retrieveAlertSettings(String accountNumber, final Callback<AmountAlert> callback) {
        // The account number forms the last path segment, e.g. 12345 gives .../getAlerte/12345.
        String url = Config.getBaseURL() + AlertManager.BRED_ALERT_AMOUNT_ALERT + "/" + accountNumber;
        BREDVolleyApiClient.getInstance().get(url, AlertManager.BROADCAST_ALERT_SETTINGS, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                Gson gson = new Gson();
                Type type = new TypeToken<AmountAlert>() {
                }.getType();
                AmountAlert alerts = gson.fromJson(object.toString(), type);
                callback.success(alerts);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public void modifyAlertSettings(AmountAlert amountAlert, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + AlertManager.BRED_ALERT_MODIFY;

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // Keys are the server's field names and values are copied one by one from the model, so a
        // field added to AmountAlert is not sent unless it is also added here.
        parameters.put("compte", amountAlert.compte);
        parameters.put("activite", amountAlert.activite);
        parameters.put("seuilMini", amountAlert.seuilMini);
        parameters.put("seuilMaxi", amountAlert.seuilMaxi);
        parameters.put("email1Select", amountAlert.email1Select);
        // email2Select is sent with its own value.
        parameters.put("email2Select", amountAlert.email2Select);
        parameters.put("periodicite", amountAlert.periodicite);

        BREDVolleyApiClient.getInstance().post(url, AlertManager.BROADCAST_ALERT_MODIFY_SETTINGS, parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                // The response body is ignored; any successful reply is reported as true.
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

}
