/*
 * Static wrappers for the prelevement endpoints. One method lists accounts, and three others list
 * operations, oppositions or creditors for a given account number. The remaining methods create an
 * opposition, cancel one, or file a contestation. The list methods expect a JSON array and convert
 * it with Gson into a mutable ArrayList. The action methods build a parameter map or a path, send
 * it through the BREDVolleyApiClient singleton and forward the Boolean reply as an Object. Every
 * failure is handed unchanged to the caller's callback, nothing is stored between calls, and each
 * method returns void.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.PrelevCreancier;
import fr.galsavio.fr.data.models.PrelevOperation;
import fr.galsavio.fr.data.models.PrelevOpposition;
import fr.galsavio.fr.utils.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrelevementManager {

    /**
     * Parses the array directly into ArrayList<Account> through a generic TypeToken. The TypeToken
     * is needed here because Account.class alone cannot express the list's element type.
     */
    public static void getPrelevementAccounts(final Callback<ArrayList<Account>> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/accounts";
        BREDVolleyApiClient.getInstance().get(url, "getPrelevementAccounts", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {
                ArrayList<Account> list = new Gson().fromJson(result.toString(), new TypeToken<ArrayList<Account>>(){}.getType());
                complete.success(list);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    public static void getPrelevementOperations(String numero, final Callback<ArrayList<PrelevOperation>> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/operations/" + numero;
        BREDVolleyApiClient.getInstance().get(url, "getPrelevementOperations", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {
                // Parses the array first and then copies it into a new ArrayList. Arrays.asList
                // alone returns a fixed-size list, so the copy gives callers a list they can add
                // to or remove from. An empty JSON array yields an empty list.
                PrelevOperation[] array = new Gson().fromJson(result.toString(), PrelevOperation[].class);
                ArrayList<PrelevOperation> list = new ArrayList<PrelevOperation>(Arrays.asList(array));
                complete.success(list);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * numero is appended to the path without encoding. The reply uses the same array-then-copy
     * conversion as the operations list, here for PrelevOpposition.
     */
    public static void getPrelevementOppositions(String numero, final Callback<ArrayList<PrelevOpposition>> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/oppositions/" + numero;
        BREDVolleyApiClient.getInstance().get(url, "getPrelevementOppositions", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {
                PrelevOpposition[] array = new Gson().fromJson(result.toString(), PrelevOpposition[].class);
                ArrayList<PrelevOpposition> list = new ArrayList<PrelevOpposition>(Arrays.asList(array));
                complete.success(list);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * Same pattern as the oppositions list, here producing a mutable ArrayList of PrelevCreancier.
     */
    public static void getPrelevementCreanciers(String numero, final Callback<ArrayList<PrelevCreancier>> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/creanciers/" + numero;
        BREDVolleyApiClient.getInstance().get(url, "getPrelevementCreanciers", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {
                PrelevCreancier[] array = new Gson().fromJson(result.toString(), PrelevCreancier[].class);
                ArrayList<PrelevCreancier> list = new ArrayList<PrelevCreancier>(Arrays.asList(array));
                complete.success(list);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);

            }
        });
    }

    /**
     * Only non-null account, creditor and reference arguments become top-level keys. debut and fin
     * go into a nested JSONObject stored under period. That object is always added, even when both
     * dates are null, in which case period is an empty object. For example, debut "01" and fin
     * null give period {"debut":"01"}.
     */
    public static void oppositionPrelevement(String numero, String creditorId, String moneyOrderReference, String debut, String fin, final Callback<Object> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/opposition/creation";

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (numero != null) {
            params.put("accountNumber", numero);
        }
        if (creditorId != null) {
            params.put("creditorId", creditorId);
        }
        if (moneyOrderReference != null) {
            params.put("moneyOrderReference", moneyOrderReference);
        }

        JSONObject obj = new JSONObject();
        try {
            if (debut != null) {
                obj.put("debut", debut);
            }
            if (fin != null) {
                obj.put("fin", fin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        params.put("period", obj);
        // The reply is expected as a Boolean and forwarded to the Object-typed callback without
        // change.
        BREDVolleyApiClient.getInstance().post(url, "prelevementOpposition", params, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });

    }

    /**
     * The opposition identifier is appended to the path without encoding, and the request is sent
     * with GET rather than POST. The Boolean reply is forwarded as it is.
     */
    public static void cancelOpposition(String opposition, final Callback<Object> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/opposition/cancel/" + opposition;
        BREDVolleyApiClient.getInstance().get(url, "getPrelevementCreanciers", new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);

            }
        });
    }

    /**
     * Builds its map the same way as oppositionPrelevement, leaving out null arguments, but adds
     * no nested period object. A call with all three arguments null therefore posts an empty map.
     */
    public static void contestation(String accountNumber, String moneyOrderReference, String operationDate, final Callback<Object> complete) {
        String url = Config.getBaseURL() + "/applications/prelevement/contestation/creation";

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (accountNumber != null) {
            params.put("accountNumber", accountNumber);
        }
        if (moneyOrderReference != null) {
            params.put("moneyOrderReference", moneyOrderReference);
        }
        if (operationDate != null) {
            params.put("operationDate", operationDate);
        }

        BREDVolleyApiClient.getInstance().post(url, "prelevementContestation", params, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }
}
