/*
 * Client calls for the fund-ordering service. Each method appends a fixed path, plus a path
 * segment where one is needed, to Config.getBaseURL(). It then issues a GET or POST through the
 * BREDVolleyApiClient singleton with a tag string, and relays success or failure to the caller's
 * callback. Instance methods hand back raw JSON or an untyped response. getOrderHistory and
 * getMotivations turn JSON arrays into model lists with Gson, and cancelFundOrder posts a single
 * field. The class holds no state apart from its public static strings.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.FundOrderHistory;
import fr.galsavio.fr.data.models.FundOrderMotivation;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FundOrderedManager {
    /**
     * Relative paths, read when each method runs. Because they are non-final public statics,
     * reassigning one changes the URL of every later call.
     */
    public static String BRED_FUNDORDERED_CREATE_ORDER_FOLDER = "/applications/commande/fonds/creerDossierCommande";
    public static String BRED_FUNDORDERED_GETFORM = "/applications/commande/fonds/getFormulaire";
    public static String BRED_FUNDORDERED_GET_ACCOUNTS = "/applications/commande/fonds/getComptesEligibles";
    public static String BRED_FUNDORDERED_GET_CENTRE_PAIEMENT = "/applications/commande/fonds/getCentresPaiement";
    public static String BRED_FUNDORDERED_GET_LIVRAISON = "/applications/commande/fonds/getDatesLivraisonPossibles";

    /**
     * Tags given as the second argument of each client call, one per endpoint.
     */
    public static String BROADCAST_FUNDORDERED_CREATE_ORDER_FOLDER = "creerDossierCommande";
    public static String BROADCAST_FUNDORDERED_GETFORM = "getFormulaire";
    public static String BROADCAST_FUNDORDERED_GET_ACCOUNTS = "getComptesEligibles";
    public static String BROADCAST_FUNDORDERED_GET_CENTRE_PAIEMENT = "getCentresPaiement";
    public static String BROADCAST_FUNDORDERED_GET_LIVRAISON = "getDatesLivraisonPossibles";

    /**
     * The map is passed to the client as the POST body unchanged. The response type is left as
     * Object.
     */
    public void creerDossierCommande(HashMap<String, Object> dataDossierCommande, final Callback<Object> callback) {
        final String url = Config.getBaseURL() + BRED_FUNDORDERED_CREATE_ORDER_FOLDER;

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_FUNDORDERED_CREATE_ORDER_FOLDER, dataDossierCommande, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    public void getFormulaire(final Callback<JSONObject> callback) {
        final String url = Config.getBaseURL() + BRED_FUNDORDERED_GETFORM;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_FUNDORDERED_GETFORM, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public void getComptesEligibles(final Callback<JSONArray> callback) {
        final String url = Config.getBaseURL() + BRED_FUNDORDERED_GET_ACCOUNTS;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_FUNDORDERED_GET_ACCOUNTS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * A null fundCode sends no request, and neither callback method is ever called. For fundCode
     * "F1" the URL ends in /getCentresPaiement/F1.
     */
    public void getCentresPaiement(final String fundCode, final Callback<JSONArray> callback) {
        if (fundCode != null) {
            final String url = Config.getBaseURL() + BRED_FUNDORDERED_GET_CENTRE_PAIEMENT + "/" + fundCode;
            BREDVolleyApiClient.getInstance().get(url, BROADCAST_FUNDORDERED_GET_CENTRE_PAIEMENT, new Callback<JSONArray>() {
                @Override
                public void success(JSONArray response) {
                    callback.success(response);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * idAgence is concatenated without a check, so null yields a URL ending in /null.
     */
    public void getDatesLivraisonPossibles(final String idAgence, final Callback<JSONArray> callback) {
        final String url = Config.getBaseURL() + BRED_FUNDORDERED_GET_LIVRAISON + "/" + idAgence;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_FUNDORDERED_GET_LIVRAISON, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getOrderHistory(final Callback<ArrayList<FundOrderHistory>> callback) {
        final String url = Config.getBaseURL() + "/applications/commande/fonds/listDossierCommandeFonds";
        // Uses the same tag as getDatesLivraisonPossibles.
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_FUNDORDERED_GET_LIVRAISON, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                // Gson maps the array to FundOrderHistory[]. An empty JSON array gives an empty
                // list.
                FundOrderHistory[] foArray = gson.fromJson(response.toString(), FundOrderHistory[].class);
                ArrayList<FundOrderHistory> foArrayList = new ArrayList<>();
                // Copying into a new ArrayList gives the resizable ArrayList type the callback
                // expects; Arrays.asList alone is fixed-size.
                foArrayList.addAll(Arrays.asList(foArray));
                callback.success(foArrayList);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getMotivations(final Callback<ArrayList<FundOrderMotivation>> callback) {
        final String url = Config.getBaseURL() + "/applications/commande/fonds/getMotifsCommande";
        BREDVolleyApiClient.getInstance().get(url, "getMotivations", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type that a plain class literal would
                // lose. Gson builds an ArrayList for a List target, so assigning the result to
                // ArrayList works.
                final Type type = new TypeToken<List<FundOrderMotivation>>() {
                }.getType();
                ArrayList<FundOrderMotivation> foArrayList = gson.fromJson(response.toString(), type);
                callback.success(foArrayList);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void cancelFundOrder(String folderNumber, final Callback<Object> callback) {
        final String url = Config.getBaseURL() + "/applications/commande/fonds/annulerCommande";

        HashMap<String, Object> params = new HashMap<>();
        // The service expects the folder number under the key numeroDossier, the only field
        // posted.
        params.put("numeroDossier", folderNumber);
        BREDVolleyApiClient.getInstance().post(url, "cancelFundOrder", params, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
