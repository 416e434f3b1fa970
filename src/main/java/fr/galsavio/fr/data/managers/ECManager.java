/*
 * Singleton client for a savings-pot service for children. It covers reading configuration and the
 * children list, linking a savings account or creating a pot, managing invitations, reading pot
 * details, transfers, updates and deletion. Every method sends one request through the shared
 * Volley client to a URL under BRED_BASE_EC and reports the outcome through the given callback.
 * Some replies are parsed with Gson into EC models and the rest are passed on as raw JSON. The
 * BROADCAST_* strings are the labels handed to the client along with the request.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECConfig;
import fr.galsavio.fr.data.models.EpargneConnectee.ECInvitation;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ECManager {

    /**
     * Created on first call to getSharedInstance; the class keeps no other state.
     */
    private static ECManager sharedInstance = null;

    public static ECManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ECManager();
        }
        return sharedInstance;
    }

    /**
     * Label passed with the getConfig request.
     */
    public static String BROADCAST_EC_CONFIG = "getConfig";

    /**
     * Evaluated once, when the class is initialised, so a later change to the base URL is not
     * picked up by these fields.
     */
    public static String BRED_BASE_EC = Config.getBREDBaseURL() + "/BeCagnotte/services/applications";
    /**
     * Endpoint that lists the parent's children, used directly by getChilds.
     */
    public static String BRED_EC_CHILDS = BRED_BASE_EC + "/parent/enfants";

    /**
     * GETs the service configuration and parses it into ECConfig.
     */
    public void getConfig(final Callback<ECConfig> callback) {

        String url = BRED_BASE_EC + "/config";

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_EC_CONFIG, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                Gson gson = new Gson();
                Type type = new TypeToken<ECConfig>() {
                }.getType();

                ECConfig config = gson.fromJson(result.toString(), type);

                callback.success(config);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Label passed with the getChilds request.
     */
    public static String BROADCAST_EC_CHILDS = "getChilds";

    /**
     * The JSON array reply is parsed into a list of ECChild.
     */
    public void getChilds(final Callback<List<ECChild>> callback) {

        BREDVolleyApiClient.getInstance().get(BRED_EC_CHILDS, BROADCAST_EC_CHILDS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {

                Gson gson = new Gson();
                Type type = new TypeToken<List<ECChild>>() {
                }.getType();

                List<ECChild> childs = gson.fromJson(result.toString(), type);

                callback.success(childs);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Label passed with the connectLivret request.
     */
    public static String BROADCAST_EC_CONNECT_LIVRET = "connectLivret";

    /**
     * Links a savings account to the child. The body carries the child's account number, the
     * poste's nature code and its currency code, so poste.monnaie must not be null. The reply is
     * parsed into an ECProject.
     */
    public void connectLivret(ECChild child, Poste poste, final Callback<ECProject> callback) {

        String url = BRED_BASE_EC + "/" + child.id + "/epargne";

        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("compte", child.numeroCompte);
        params.put("poste", poste.codeNature);
        params.put("devise", poste.monnaie.code);

        apiClient.post(url, BROADCAST_EC_CONNECT_LIVRET, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                Gson gson = new Gson();
                Type type = new TypeToken<ECProject>() {
                }.getType();

                ECProject project = gson.fromJson(result.toString(), type);

                callback.success(project);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Creates a pot for the child with caller-built fields sent as multipart. No label is passed
     * here, and the third argument is null.
     */
    public void connectCagnotte(ECChild child, HashMap<String, Object> params, final Callback<ECProject> callback) {

        String url = BRED_BASE_EC + "/" + child.id + "/cagnotte";

        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();

        apiClient.postMultiPart(url, params, null, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                Gson gson = new Gson();
                Type type = new TypeToken<ECProject>() {
                }.getType();

                ECProject project = gson.fromJson(result.toString(), type);

                callback.success(project);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Label passed with the getInvitations request.
     */
    public static String BROADCAST_EC_INVITATIONS = "getInvitations";

    /**
     * Lists the invitations for pot scID of the given child, parsed into ECInvitation objects.
     */
    public void getInvitations(String childId, String scID, final Callback<List<ECInvitation>> callback) {

        String url = BRED_BASE_EC + "/" + childId + "/cagnotte/" + scID + "/invitations";

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_EC_INVITATIONS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {

                Gson gson = new Gson();
                Type type = new TypeToken<List<ECInvitation>>() {
                }.getType();

                List<ECInvitation> invitations = gson.fromJson(result.toString(), type);

                callback.success(invitations);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Label passed with the deleteCagnotte request.
     */
    public static String BROADCAST_EC_DELETE_CAGNOTTE = "deleteCagnotte";

    /**
     * Sends an HTTP DELETE on the pot URL and hands back the unparsed reply.
     */
    public void deleteCagnotte(String childId, String scID, final Callback<JSONObject> callback) {

        String url = BRED_BASE_EC + "/" + childId + "/cagnotte/" + scID;

        BREDVolleyApiClient.getInstance().delete(url, BROADCAST_EC_DELETE_CAGNOTTE, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Posts invitations for a pot as multipart and returns the raw JSON array reply.
     */
    public void sendInvitations(ECChild child, String cagnotteId, HashMap<String, Object> params, final Callback<JSONArray> callback) {

        String url = BRED_BASE_EC + "/" + child.id + "/cagnotte/" + cagnotteId + "/invitations";

        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();

        apiClient.postMultiPart(url, params, null, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray result) {

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Label passed with the getCagnotte request.
     */
    public static String BROADCAST_EC_CAGNOTTE = "getCagnotte";

    public void getCagnotte(String childId, String cagnotteId, final Callback<ECBredy> callback) {

        // Both query flags ask the server to include the pot's transactions and messages in the
        // reply.
        String url = BRED_BASE_EC + "/" + childId + "/cagnotte/" + cagnotteId + "?withTransaction=true&withMessage=true";

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_EC_CAGNOTTE, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                Gson gson = new Gson();
                Type type = new TypeToken<ECBredy>() {
                }.getType();

                // The whole pot, with those transactions and messages, is parsed into one ECBredy.
                ECBredy project = gson.fromJson(result.toString(), type);

                callback.success(project);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Label passed with the virement request.
     */
    public static String BROADCAST_EC_TRANSFER = "virement";

    /**
     * Posts a transfer into the pot using the caller's params and returns the unparsed JSON reply.
     */
    public void virement(ECChild child, String cagnotteId, HashMap<String, Object> params, final Callback<JSONObject> callback) {

        String url = BRED_BASE_EC + "/" + child.id + "/cagnotte/" + cagnotteId + "/virement";

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_EC_TRANSFER, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Label passed with the updateCagnotte request.
     */
    public static String BROADCAST_EC_UPDATE_CAGNOTTE = "updateCagnotte";

    /**
     * Updates a pot through a POST to its /update sub-path; the reply is returned as raw JSON.
     */
    public void updateCagnotte(String childId, String cagnotteId, HashMap<String, Object> params, final Callback<JSONObject> callback) {

        String url = BRED_BASE_EC + "/" + childId + "/cagnotte/" + cagnotteId + "/update";

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_EC_UPDATE_CAGNOTTE, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

}
