/*
 * Wraps the account aggregator endpoints of the API client. Each method builds a URL from Config's
 * base URL, posts parameters through the shared BREDVolleyApiClient instance, and relays the
 * outcome to the caller's callback. getTransactions reshapes a JSON array reply into an
 * AccountAggregatorListAccount before passing it on, while deleteAccountGroup forwards the reply
 * object as it arrived. Failures reach the caller as the same BREDError.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorListAccount;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAggregatorManager extends Observable {

    public static String BROADCAST_PFM_TRANSACTIONS = "getTransactions";

    public static String BROADCAST_PFM_DELETE_ACCOUNT_GROUP = "deleteAccountGroup";

    /**
     * Path segment joined between the base URL and DELETE_ACCOUNT_GROUP to form the delete URL.
     */
    public static String BRED_ACCOUNT_AGGREGATOR = "/applications/agregator/";

    public static String DELETE_ACCOUNT_GROUP = "deleteAccountGroup";

    public void getTransactions(final Callback<AccountAggregatorListAccount> callback, HashMap<String, Object> params)
    {
        final String url = Config.getBaseURL() + "/applications/agregator/budget/transactions";
        // The reply is taken as a JSON array; the string constant is passed to post as its second
        // argument.
        BREDVolleyApiClient.getInstance().post(url, BROADCAST_PFM_TRANSACTIONS, params, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                // Gson is given an object, so the array is wrapped under the key "content"; for
                // example, [a,b] becomes {"content":[a,b]} before it is mapped onto the model.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("content", response);
                } catch (JSONException e) {
                    Log.d("AccAggregManager", "Erreur de convertion JSON : " + e );
                }
                Gson gson = new Gson();
                Type type = new TypeToken<AccountAggregatorListAccount>() {
                }.getType();
                AccountAggregatorListAccount accListAccount = gson.fromJson(jsonObject.toString(), type);
                callback.success(accListAccount);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public void deleteAccountGroup(final Callback<JSONObject> callback, String accountGroupId)
    {
        // For example, the base URL followed by "/applications/agregator/deleteAccountGroup".
        final String url = Config.getBaseURL() + BRED_ACCOUNT_AGGREGATOR + DELETE_ACCOUNT_GROUP;
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        // The group id is the only posted field; a null id is still put into the map.
        params.put("accountGroupId", accountGroupId);
        apiClient.post(url, BROADCAST_PFM_DELETE_ACCOUNT_GROUP, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // The JSONObject is handed on as it arrived.
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                // Failure reaches the caller with the same error object, unchanged.
                callback.failure(error);
            }
        });
    }
}
