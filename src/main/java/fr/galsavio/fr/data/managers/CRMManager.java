/*
 * Talks to the CRM interaction service: it opens a session, fetches marketing offers, and reports
 * events, page views and tags as GET requests whose values mostly travel as path segments. Two
 * static fields carry state across calls: the session flag set by a successful startSession, and
 * the current offer stored by getOffer or adopted by postEvent. Event and tag methods and
 * getBannieremobile do nothing until a session has started, and postEvent also needs an offer, so
 * the working order is startSession, then getOffer, then events. clearData resets both fields.
 * Mobile banners come from the main API rather than the CRM host.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.CRMVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.data.models.CRM.CRMOffer;
import fr.galsavio.fr.data.models.CRM.CRMOfferInteract;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMManager {
    /**
     * Set only by a successful startSession and cleared only by clearData; it gates every event,
     * tag and banner call.
     */
    private static boolean crmSessionStarted = false;
    /**
     * The offer whose codes go into event URLs. getOffer writes it, possibly to null, and
     * postEvent fills it when none is stored yet.
     */
    private static CRMOffer crmOffer;
    /**
     * Computed once at class load from getCRMUrl(), so a later change to the bank.server.url
     * property does not reach these two constants, unlike the methods that call getCRMUrl() on
     * each use.
     */
    private static final String CRM_EVENT_TAG = getCRMUrl() + "/srvccrminteract/services/restEndpoint/postEventTag/";
    private static final String CRM_PAGE_TAG = getCRMUrl() + "/srvccrminteract/services/restEndpoint/postPageTag/";


    public static boolean isCrmSessionStarted() {
        return crmSessionStarted;
    }

    public static CRMOffer getCurrentOffer() {
        return crmOffer;
    }

    public static void clearData(){
        crmSessionStarted = false;
        crmOffer = null;
    }

    public static void startSession(final Callback<Boolean> callback){
        startSession(null, callback);
    }

    public static  void  startSession(String key,  final Callback<Boolean> callback){
        String url = null;
        // Without an explicit key, the logged-in user's id is used. With no user or no id, the
        // call fails at once with code 10 and no request is sent.
        if (key == null) {
            User user = UserManager.getUser();

            if (user == null || user.id == null) {
                callback.failure(new BREDError("Échec de la demande", "Vous n'êtes pas identifié", 10));
                return;
            }

             url = getCRMStart(user.id);
        }
        else {
             url = getCRMStart(key);
        }

        if (url != null)  {
            CRMVolleyApiClient.getInstance().get(url, new Callback<Object>() {
                @Override
                public void success(Object object) {
                    // The response content is ignored; any success marks the session as started.
                    crmSessionStarted = true;
                    callback.success(true);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);

                }
            });
        }
    }

    public  static String getBannerUrl(){
        User user = UserManager.getUser();
        String codeOffer = "IP_BRED_MOBL_PART_PRNC";

        // Picks the offer code from universKey, ignoring case: R gives the PRO code, E ENTR, I
        // INST and A ASSO, while null or any other value keeps the PART default. Example:
        // universKey r selects the PRO code. The user is read without a null check; getOffer
        // checks for a user before calling this.
        if (user.universKey != null) {
            if (user.universKey.equalsIgnoreCase("R")) {
                codeOffer = "IP_BRED_MOBL_PRO_PRNC";
            } else if (user.universKey.equalsIgnoreCase("E")) {
                codeOffer = "IP_BRED_MOBL_ENTR_PRNC";
            } else if (user.universKey.equalsIgnoreCase("I")) {
                codeOffer = "IP_BRED_MOBL_INST_PRNC";
            }else if (user.universKey.equalsIgnoreCase("A")) {
                codeOffer = "IP_BRED_MOBL_ASSO_PRNC";
            }
        }

        return getCRMUrl() + "/srvccrminteract/services/restEndpoint/getOffer/"+codeOffer;

    }

    /**
     * Retrieve the home offer
     * @param callback
     */
    public static void getHomeOffer(final Callback<CRMOffer> callback){
        String url= getCRMUrl() + "/srvccrminteract/services/restEndpoint/getOffer/IP_BRED_MOBL_ACCUEIL_CRM";

        CRMVolleyApiClient.getInstance().get(url, new Callback<String>() {
            @Override
            public void success(String object) {
                // Unlike getOffer, the result is not stored in crmOffer, so later events do not
                // use the home offer unless it is passed to postEvent. A response without
                // offerInteract fails with code 0.
                CRMOfferInteract bannerOffer = new Gson().fromJson(object, new TypeToken<CRMOfferInteract>() {}.getType());
                CRMOffer bannerOfferInteract = bannerOffer.offerInteract;
                if (bannerOfferInteract != null) {
                    callback.success(bannerOfferInteract);
                }
                else {
                    callback.failure(new BREDError("ECHEC DE LA DEMANDE", "Pas de offre a afficher.", 0));
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);

            }
        });
    }


    public static void getOffer(final Callback<CRMOffer> callback) {
        User user = UserManager.getUser();
        if (user == null) {
            callback.failure(new BREDError("Échec de la demande", "Une erreur est survenue", 70));
            return;
        }

        String url = getBannerUrl();
        CRMVolleyApiClient.getInstance().get(url, new Callback<String>() {
            @Override
            public void success(String object) {
                JSONObject jsonObject = null;
                try {
                    // Parsed by hand first, so a non-JSON body or a missing offerInteract object
                    // is reported as failure code 70 instead of throwing.
                    jsonObject = new JSONObject(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.failure(new BREDError("Échec de la demande", "Une erreur est survenue", 70));
                    return;
                }
                JSONObject offerInteract = jsonObject.optJSONObject("offerInteract");
                if (offerInteract == null) {
                    callback.failure(new BREDError("Échec de la demande", "Une erreur est survenue", 70));
                    return;
                }

                Gson gson = new Gson();
                Type type = new TypeToken<CRMOffer>() {
                }.getType();
                // Overwrites the stored offer on every successful response.
                crmOffer = gson.fromJson(offerInteract.toString(), type);
                // An offer without codeOffre is discarded, so the stored offer becomes null and
                // success is called with null.
                if (crmOffer != null && crmOffer.codeOffre == null) {
                    crmOffer = null;
                }

                callback.success(crmOffer);
            }

            @Override
            public void failure(BREDError error) {
                System.out.println("Error "+error);
                callback.failure(error);
            }
        });
    }

    public static void postEvent(String eventCode, CRMOffer offer) {
        postEvent(eventCode, null, offer);
    }

    public static void postEvent(String eventCode){
        postEvent(eventCode, null, null);
    }

    public static void postEvent(String eventCode, final Callback<Boolean> callback, CRMOffer offer) {
        // A passed offer is adopted as the stored one only when nothing is stored yet and both of
        // its codes are present; otherwise the stored offer is kept.
        if (crmOffer == null && offer != null && offer.codeTraitement != null && offer.codeOffre != null) {
            Log.e("CRMManager", "postEvent ");
            Log.e("CRMManager", "offer.codeTraitement : " + offer.codeTraitement);
            Log.e("CRMManager", "offer.codeOffre : " + offer.codeOffre);
            crmOffer = offer;
        }
        if (crmOffer != null && crmOffer.codeTraitement != null && crmOffer.codeOffre != null) {
            Log.e("CRMManager", "postEvent ");
            Log.e("CRMManager", "crmOffer.codeTraitement : " + crmOffer.codeTraitement);
            Log.e("CRMManager", "crmOffer.codeOffre : " + crmOffer.codeOffre);
        }

        // With no stored offer the event is dropped and the callback is never called, even when an
        // offer was passed but lacked a code.
        if (crmOffer == null) {
            Log.e("CRMManager", "CRMOFFER == NULL");
            return;
        }

        // If the session has not started, the event is likewise dropped without calling the
        // callback.
        if (isCrmSessionStarted()) {
            String eventUrl = getCRMPostEvent(eventCode, crmOffer.codeTraitement, crmOffer.codeOffre);
            // A passed offer's codes take precedence over the stored ones in the URL. Example:
            // event CLIC with codeTraitement T1 and codeOffre O1 gives .../postEvent/CLIC/T1/O1.
            if (offer != null) {
                eventUrl = getCRMPostEvent(eventCode, offer.codeTraitement, offer.codeOffre);
            }
            Log.e("CRMManager", "postEvent url : " + eventUrl);
            CRMVolleyApiClient.getInstance().get(eventUrl, new Callback<Object>() {
                @Override
                public void success(Object object) {
                    // The callback is optional; the overloads without one pass null.
                    if (callback != null) {
                        callback.success(true);
                    }
                }
                @Override
                public void failure(BREDError error) {
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });
        } else {
            Log.e("CRMManager", "CRM NOT STARTED");
        }
    }

    public static String getCRMStart(String key){
        String codeApplicatif = "C_BRED_WEB";
        String mode = "ID_CLIENT";

        // The segments are a fixed application code, the mode ID_CLIENT and the key, which
        // startSession fills with the user id when no key is given.
        return getCRMUrl() + "/srvccrminteract/services/restEndpoint/startSession/"
                + codeApplicatif + "/"
                + mode
                + "/"
                + key;
    }

    public static String getCRMPostEvent(String eventCode, String codeTraitement, String codeOffre) {
        return  getCRMUrl() + "/srvccrminteract/services/restEndpoint/postEvent/"
                + eventCode + "/"
                + codeTraitement + "/"
                + codeOffre;
    }

    public static String getCRMBannerURL(boolean pro, String codeOffre){
        // Built from Config's production base rather than the CRM host. The page segment is the
        // PRO or PART offer code lowercased with the default locale, and codeOffre serves as both
        // folder and file name, e.g. X gives .../interstitielle/X/X.html.
        return Config.BRED_PROD_BASE_URL + "/rc2/" + (pro ? "IP_BRED_MOBL_PRO_PRNC".toLowerCase(Locale.getDefault()) : "IP_BRED_MOBL_PART_PRNC".toLowerCase(Locale.getDefault())) + "/interstitielle/" + codeOffre + "/" + codeOffre + ".html";
    }

    public static String getCRMBannerURL(boolean pro, String codeOffre, String offreCRM , String traitementCRM){
        // The two CRM codes are appended as query parameters without URL encoding.
        return getCRMBannerURL(pro, codeOffre)+ "?codeOffre="+offreCRM+"&codeTraitement="+traitementCRM ;
    }

    public static String getCRMTracking(){
        // Ends with a slash so that callers append their own segments.
        return getCRMUrl()+"/srvccrminteract/services/restEndpoint/updateContactTracking/";
    }

    public static String getCRMUrl() {
        // Read on every call from the bank.server.url system property, falling back to a built-in
        // default host when the property is unset.
        return System.getProperty("bank.server.url", "https://crm.bank.example");
    }

    /**
     * Fire-and-forget: the response and any error are both discarded.
     */
    private static void crmCall(String url) {
        CRMVolleyApiClient.getInstance().get(url, new Callback<Object>() {
            @Override
            public void success(Object object) {
            }

            @Override
            public void failure(BREDError error) {
            }
        });
    }

    public static void postEventTag(String eventCode) {
        if (isCrmSessionStarted()) {
            User user = UserManager.getUser();
            // Tags need a user with tagCrmMobileActive and a universKey, which becomes the final
            // path segment, e.g. code home and universKey P give .../postEventTag/home/P.
            if (user != null && user.tagCrmMobileActive && user.universKey != null) {
                crmCall(CRM_EVENT_TAG + eventCode + "/" + user.universKey);
            }
        }
    }

    public static void postPageTag(String pageCode) {
        if (isCrmSessionStarted()) {
            User user = UserManager.getUser();
            if (user != null && user.tagCrmMobileActive && user.universKey != null) {
                // Same conditions and URL shape as postEventTag, sent to the page tag path.
                crmCall(CRM_PAGE_TAG + pageCode + "/" + user.universKey);
            }
        }
    }

    public static void getBannieremobile(String codeOffre, final Callback<ArrayList<Banner>> callback){
        // Without a started session nothing is requested and the callback is never called.
        if (isCrmSessionStarted()) {
            BREDVolleyApiClient bredVolleyApiClient = BREDVolleyApiClient.getInstance();
            HashMap<String, Object> params = new HashMap<>();

            ArrayList<String> listCodeOffre = new ArrayList<String>();
            listCodeOffre.add(codeOffre);

            HashMap<String, Object> nestedParams = new HashMap<>();
            // The body posted below is this map, so the server receives codes holding a
            // one-element list with codeOffre.
            nestedParams.put("codes", listCodeOffre);
            params.put("listCodeOffre", nestedParams);

            String url = Config.getBaseURL() + "/applications/bannieremobile/annoncesMobile";
            bredVolleyApiClient.post(url, "banniere", nestedParams, new Callback<JSONArray>() {

                @Override
                public void success(JSONArray object) {
                    // The reply is a JSON array, mapped by Gson onto a list of Banner objects.
                    ArrayList<Banner> banniersList = new Gson().fromJson(object.toString(), new TypeToken<ArrayList<Banner>>() {}.getType());
                    callback.success(banniersList);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }

    }
}
