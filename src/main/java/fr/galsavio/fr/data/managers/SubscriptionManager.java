/*
 * Wraps the server's subscription endpoints (savings products, PEL, Capital2017, the connect/SMS
 * subscription steps and the VAD document processes) as asynchronous calls on the shared Volley
 * client. Each public method builds a URL from Config.getBaseURL() plus a path constant and
 * sometimes an id, issues a GET or POST, and on success either decodes the body with Gson into a
 * model or reduces the outcome to true or a uid string before handing it to the caller's Callback;
 * failures are passed on unchanged. Some results are also kept in static fields, so every instance
 * and any reader of the static getters share one current eligibility, form, capital info, product
 * and account. Nothing here checks that an earlier step of a flow succeeded, so callers must keep
 * the step order themselves.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableSection;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.data.models.Subscription.SubscriptionEligibility;
import fr.galsavio.fr.data.models.Subscription.SubscriptionForm;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELEligibility;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELForm;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPELFormAnswer;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold no state of their own; everything they remember goes into the static fields
 * below, so creating a new manager does not reset the current eligibility, form or capital info.
 */
public class SubscriptionManager {
    /**
     * Written only by getSubscriptionProductDetails on success and null until then; a later call
     * for another product replaces it.
     */
    private static SubscriptionEligibility subscriptionEligibility;
    /**
     * Nothing in this class writes this field except the setter below, so it holds whatever
     * product a caller last chose, or null.
     */
    public static SubscriptionAvailableProduct getCurrentsubscriptionProduct() {
        return currentsubscriptionProduct;
    }

    public static void setCurrentsubscriptionProduct(SubscriptionAvailableProduct currentsubscriptionProduct) {
        SubscriptionManager.currentsubscriptionProduct = currentsubscriptionProduct;
    }

    /**
     * Returns the last eligibility decoded by getSubscriptionProductDetails; a failed request
     * leaves the previous value in place.
     */
    public static SubscriptionEligibility getSubscriptionEligibility() {
        return subscriptionEligibility;
    }
    /**
     * Set only by getSubscriptionProductForm; validProductForm returns its decoded form to the
     * caller without updating this field.
     */
    private static SubscriptionForm currentSubscriptionForm;
    private static SubscriptionAvailableProduct currentsubscriptionProduct;
    /**
     * Overwritten by both getCapital2017SubscriptionInfo and askCapital2017Subscription, so it
     * reflects whichever of the two succeeded last.
     */
    private static SubscriptionCapitalInfo currentSubscriptionCapital;

    /**
     * Like the current product, this is filled only through the setter, never by a network
     * response.
     */
    private static Account selectedAccount;

    public static Account getSelectedAccount() {
        return selectedAccount;
    }

    public static void setSelectedAccount(Account selectedAccount) {
        SubscriptionManager.selectedAccount = selectedAccount;
    }

    public static SubscriptionForm getCurrentSubscriptionForm() {
        return currentSubscriptionForm;
    }

    public static SubscriptionCapitalInfo getCurrentSubscriptionCapital() {
        return currentSubscriptionCapital;
    }

    /**
     * Path constants are appended to Config.getBaseURL(). Those ending in "/" expect an id to be
     * appended; for example, idProduit "42" makes the eligibility URL end in
     * listeComptesEligibles/42.
     */
    public static String BRED_SUBSCRIPTION_EPARGNE_PRODUCT_LIST = "/applications/souscriptionepargne/listeProduits";
    public static String BRED_SUBSCRIPTION_EPARGNE_PRODUCT_ELIGIBILITY = "/applications/souscriptionepargne/listeComptesEligibles/";
    public static String BRED_SUBSCRIPTION_EPARGNE_PRODUCT_FORM = "/applications/souscriptionepargne/getFormulaire/";
    public static String BRED_SUBSCRIPTION_EPARGNE_VALID_FORM = "/applications/souscriptionepargne/validerFormulaire/";
    public static String BRED_SUBSCRIPTION_EPARGNE_CONFIRM_FORM = "/applications/souscriptionepargne/validerRecapitulation/";
    public static String BRED_SUBSCRIPTION_EPARGNE_CONFIRM_SUBSCRIPTION = "/applications/souscriptionepargne/validerSouscription";
    /**
     * Has no trailing slash, so injectDocumentVAD inserts the "/" itself before the document id.
     */
    public static String BRED_CONTRACT_PREPAR_DOC = "/applications/vad/injecterContratVad";
    public static String BRED_SUBSCRIPTION_CAPITAL2017_INFO = "/applications/augmentcapital2017/getinfo";
    public static String BRED_SUBSCRIPTION_CAPITAL2017_CONFIRM_PEA = "/applications/augmentcapital2017/saveQuestionnaireEPA";
    public static String BRED_SUBSCRIPTION_CAPITAL2017_UPDATE_OPE = "/applications/augmentcapital2017/updateOperation";
    public static String BRED_SUBSCRIPTION_CAPITAL2017_SUBSCRIBE = "/applications/augmentcapital2017/demandeSouscription";
    /**
     * Ends with "/" but getPELSubscriptionInfo appends nothing after it, so the request goes to
     * the path exactly as written here.
     */
    public static String BRED_SUBSCRIPTION_PEL_INFO = "/applications/souscriptionpel/accueil-info/";
    public static String BRED_SUBSCRIPTION_PEL_ACCOUNT_CHOICE = "/applications/souscriptionpel/demande-souscription/";
    public static String BRED_SUBSCRIPTION_PEL_VALID_FORM = "/applications/souscriptionpel/validerFormulaire";
    public static String BRED_SUBSCRIPTION_PEL_CONFIRM_FORM = "/applications/souscriptionpel/confirmerValidation";
    public static String BRED_SUBSCRIPTION_PEL_VALID_SUBSCRIPTION = "/applications/souscriptionpel/finaliserValidation";
    public static String BRED_SUBSCRIPTION_BREDCONNECT = "/applications/souscriptionbredconnect/accueil-info";
    /**
     * The connect and SMS request paths differ only in their final segment, 1 or 2. Each is a
     * fixed string, so no method can pass another value.
     */
    public static String BRED_SUBSCRIPTION_BREDCONNECT_ASK = "/applications/souscriptionbredconnect/demande-souscription/1";
    public static String BRED_SUBSCRIPTION_SMS_ASK = "/applications/souscriptionbredconnect/demande-souscription/2";
    public static String BRED_SUBSCRIPTION_BREDCONNECT_VALID = "/applications/souscriptionbredconnect/valide-souscription/false";
    public static String BRED_SUBSCRIPTION_BREDCONNECT_CONFIRM = "/applications/souscriptionbredconnect/confirmation-souscription";


    /**
     * One BROADCAST_ string is passed to the client with each request. Not every method uses its
     * own string: the three *VADNew methods share BROADCAST_SUB_INJECT_DOCUMENT_VAD_CAPITAL, and
     * askSMSSubscription passes a literal instead.
     */
    public static String BROADCAST_SUB_AVAILABLE_SUB = "getAvailableSubscriptions";
    public static String BROADCAST_SUB_PRODUCT_DETAILS = "getSubscriptionProductDetails";
    public static String BROADCAST_SUB_PRODUCT_FORM = "getSubscriptionProductForm";
    public static String BROADCAST_SUB_VALID_PRODUCT_FORM = "validProductForm";
    public static String BROADCAST_SUB_CONFIRM_PRODUCT_FORM = "confirmProductForm";
    public static String BROADCAST_SUB_CONFIRM_PRODUCT_SUB = "confirmProductSubscription";
    public static String BROADCAST_SUB_CAPITAL_SUB_INFO = "getCapitalSubscriptionInfo";
    public static String BROADCAST_SUB_INIT_BRED_CONNECT_SUB = "initBREDConnectSubscription";
    public static String BROADCAST_SUB_ASK_BRED_CONNECT_SUB = "askBREDConnectSubscription";
    public static String BROADCAST_SUB_VALID_BRED_CONNECT_SUB = "validBREDConnectSubscription";
    public static String BROADCAST_SUB_CONFIRM_BRED_CONNECT_SUB = "confirmBREDConnectSubscription";
    public static String BROADCAST_SUB_ASK_CAPITAL2017_SUB = "askCapital2017Subscription";
    public static String BROADCAST_SUBSCRIPTION_CAPITAL2017_CONFIRM_PEA = "confirmCapital2017PEA";
    public static String BROADCAST_SUBSCRIPTION_CAPITAL2017_UPDATE_OPE = "updateOperationCapital2017";
    public static String BROADCAST_SUB_INJECT_DOCUMENT_VAD_CAPITAL = "injectDocumentVADCapital2017";


    /**
     * Used only by injectDocumentVAD; the newer VAD process calls use
     * BROADCAST_SUB_INJECT_DOCUMENT_VAD_CAPITAL.
     */
    public static String BROADCAST_SUB_INJECT_DOCUMENT_VAD = "injectDocumentVAD";
    public static String BROADCAST_SUB_PEL_SUB_INFO = "getPELSubscriptionInfo";
    public static String BROADCAST_SUB_SUB_PEL_PRODUCT_FORM = "getSubscriptionPELProductForm";
    public static String BROADCAST_SUB_VALID_PEL_PRODUCT_FORM = "validPELProductForm";
    public static String BROADCAST_SUB_CONFIRM_PEL_PRODUCT_FORM = "confirmPELProductForm";
    public static String BROADCAST_SUB_VALID_PEL_SUB = "validPELSubscription";

    /**
     * Takes no arguments and sets nothing, because all shared data lives in static fields.
     */
    public SubscriptionManager(){}

    /**
     * Fetches the product sections as a JSON array and converts the whole array in one Gson call.
     * An empty array yields an empty list, not null.
     */
    public void getAvailableSubscriptions(Callback<List<SubscriptionAvailableSection>> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_EPARGNE_PRODUCT_LIST;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_AVAILABLE_SUB, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gs = new Gson();
                // A TypeToken subclass is needed because a plain List.class would lose the element
                // type to erasure, and Gson would then build generic maps instead of
                // SubscriptionAvailableSection objects.
                Type itemsListType = new TypeToken<List<SubscriptionAvailableSection>>(){}.getType();
                // The array is turned back into text and parsed again by Gson. A payload that does
                // not fit the model makes Gson throw inside success, before callback.success can
                // run.
                List<SubscriptionAvailableSection> subs = gs.fromJson(response.toString(), itemsListType);

                callback.success(subs);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GETs the eligible-accounts list for one product. It stores the decoded result in the shared
     * static field before passing that same object to the caller, so getSubscriptionEligibility()
     * already returns it while the callback runs.
     */
    public void getSubscriptionProductDetails(String idProduit, Callback<SubscriptionEligibility> callback){
        // A null idProduit is turned into the text "null" by string concatenation and sent as the
        // last path segment.
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_EPARGNE_PRODUCT_ELIGIBILITY + idProduit;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_PRODUCT_DETAILS, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionEligibility>(){}.getType();
                subscriptionEligibility = gs.fromJson(response.toString(), itemsListType);

                callback.success(subscriptionEligibility);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Loads the form for the chosen account id and caches it as the current form before calling
     * back, so later screens can read it through getCurrentSubscriptionForm().
     */
    public void getSubscriptionProductForm(String idCompte, Callback<SubscriptionForm> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_EPARGNE_PRODUCT_FORM + idCompte;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_PRODUCT_FORM, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionForm>(){}.getType();
                currentSubscriptionForm = gs.fromJson(response.toString(), itemsListType);

                callback.success(currentSubscriptionForm);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * POSTs the caller's field map and decodes the reply as a SubscriptionForm. The result goes
     * only to the callback; the cached current form stays as it was.
     */
    public void validProductForm(HashMap<String, Object> params, Callback<SubscriptionForm> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_EPARGNE_VALID_FORM;
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUB_VALID_PRODUCT_FORM, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionForm>(){}.getType();
                SubscriptionForm formValided = gs.fromJson(response.toString(), itemsListType);

                callback.success(formValided);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * A GET with no body or id; the URL alone names the step. The response text is ignored, and
     * any success is reported as true.
     */
    public void confirmProductForm(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_EPARGNE_CONFIRM_FORM;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_CONFIRM_PRODUCT_FORM, new Callback<String>() {
            @Override
            public void success(String response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same pattern as confirmProductForm, but for the final subscription endpoint. Only the
     * success or failure of the request reaches the caller.
     */
    public void confirmProductSubscription(final Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_EPARGNE_CONFIRM_SUBSCRIPTION;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_CONFIRM_PRODUCT_SUB, new Callback<String>() {
            @Override
            public void success(String response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);

            }
        });
    }

    /**
     * Decodes the Capital2017 info into the shared current capital field, then hands that same
     * object to the caller.
     */
    public void getCapital2017SubscriptionInfo(Callback<SubscriptionCapitalInfo> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_CAPITAL2017_INFO;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_CAPITAL_SUB_INFO, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionCapitalInfo>(){}.getType();
                currentSubscriptionCapital = gs.fromJson(response.toString(), itemsListType);

                // Each fresh fetch resets the questionnaire flag to false, whatever the payload
                // held. The null check skips this when Gson yields no object.
                if (currentSubscriptionCapital!=null)
                    currentSubscriptionCapital.isQuestionnaireDisplayed = false;

                callback.success(currentSubscriptionCapital);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }



    /**
     * This and the other connect/SMS step methods below issue a bare GET to a fixed path and
     * report true on any success; the JSON body is discarded.
     */
    public void initBREDConnectSubscription(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_BREDCONNECT;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_INIT_BRED_CONNECT_SUB, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Takes no parameters; the final segment 1 is fixed inside BRED_SUBSCRIPTION_BREDCONNECT_ASK.
     */
    public void askBREDConnectSubscription(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_BREDCONNECT_ASK;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_ASK_BRED_CONNECT_SUB, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Same request as askBREDConnectSubscription except for the final path segment 2.
     */
    public void askSMSSubscription(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_SMS_ASK;
        // This call passes a literal tag instead of one of the BROADCAST_ constants.
        BREDVolleyApiClient.getInstance().get(BRED_URL, "askSMSSubscription", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The validation path carries a fixed final segment "false", so this method cannot send any
     * other value there.
     */
    public void validBREDConnectSubscription(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_BREDCONNECT_VALID;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_VALID_BRED_CONNECT_SUB, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Last step of the connect/SMS sequence; like the others, it keeps nothing and reports only
     * success or failure.
     */
    public void confirmBREDConnectSubscription(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_BREDCONNECT_CONFIRM;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_CONFIRM_BRED_CONNECT_SUB, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * POSTs an empty map to the contract-injection path for one document and returns the "uid"
     * field of the reply.
     */
    public void injectDocumentVAD(String idDoc, Callback<String> callback){
        String BRED_URL = Config.getBaseURL() + BRED_CONTRACT_PREPAR_DOC + "/" + idDoc;
        HashMap<String, Object> params = new HashMap<>();
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUB_INJECT_DOCUMENT_VAD,params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // optString yields an empty string when "uid" is missing, and that is still
                // reported as success. injectDocumentVADNew instead turns a missing uid into a
                // failure.
                String uid = response.optString("uid");
                callback.success(uid);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }




    /**
     * Decodes the PEL eligibility and returns it without caching; callers must keep the object
     * themselves if later steps need it.
     */
    public void getPELSubscriptionInfo(Callback<SubscriptionPELEligibility> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_PEL_INFO;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_PEL_SUB_INFO, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                // The TypeToken holds no generics here, so it has the same effect as passing the
                // class directly.
                Type itemsListType = new TypeToken<SubscriptionPELEligibility>(){}.getType();
                SubscriptionPELEligibility subPEL = gs.fromJson(response.toString(), itemsListType);

                callback.success(subPEL);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Appends the chosen account id to the PEL account-choice path and returns the decoded PEL
     * form, again without caching it.
     */
    public void getSubscriptionPELProductForm(String idAccount, Callback<SubscriptionPELForm> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_PEL_ACCOUNT_CHOICE + idAccount;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_SUB_PEL_PRODUCT_FORM, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionPELForm>(){}.getType();
                SubscriptionPELForm formPEL = gs.fromJson(response.toString(), itemsListType);

                callback.success(formPEL);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * POSTs the PEL form answers and returns the server's reply decoded as
     * SubscriptionPELFormAnswer, a different model from the form that was sent.
     */
    public void validPELProductForm(HashMap<String, Object> params, Callback<SubscriptionPELFormAnswer> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_PEL_VALID_FORM;
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUB_VALID_PEL_PRODUCT_FORM,params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionPELFormAnswer>(){}.getType();
                SubscriptionPELFormAnswer formPELAnswer = gs.fromJson(response.toString(), itemsListType);

                callback.success(formPELAnswer);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Bare GET with no body; any successful JSON reply becomes true.
     */
    public void confirmPELProductForm(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_PEL_CONFIRM_FORM;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_CONFIRM_PEL_PRODUCT_FORM, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The inner callback is typed Boolean, but the value it receives is ignored, and the caller
     * always gets true on success.
     */
    public void validPELSubscription(Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_PEL_VALID_SUBSCRIPTION;
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_VALID_PEL_SUB, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * POSTs the caller's parameters and replaces the shared capital info with the reply, so after
     * success getCurrentSubscriptionCapital() returns the server's updated state.
     */
    public void askCapital2017Subscription(HashMap<String, Object> params, Callback<SubscriptionCapitalInfo> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_CAPITAL2017_SUBSCRIBE;
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUB_ASK_CAPITAL2017_SUB,params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<SubscriptionCapitalInfo>(){}.getType();
                currentSubscriptionCapital = gs.fromJson(response.toString(), itemsListType);

                // Resets the questionnaire flag in the same way as getCapital2017SubscriptionInfo,
                // so a successful submission also starts with it false.
                if (currentSubscriptionCapital!=null)
                    currentSubscriptionCapital.isQuestionnaireDisplayed = false;


                callback.success(currentSubscriptionCapital);

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Sends the PEA questionnaire answers; the reply body is discarded and success is reported as
     * true.
     */
    public void confirmCapital2017PEA(HashMap<String, Object> params, Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_CAPITAL2017_CONFIRM_PEA;
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUBSCRIPTION_CAPITAL2017_CONFIRM_PEA,params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The boolean picks the last path segment: true sends "/TA" and false sends "/AB". For
     * example, choix true makes the URL end in updateOperation/TA.
     */
    public void updateOperationCapital2017(boolean choix, Callback<Boolean> callback){
        String typeChoix = "/AB";
        if(choix)
            typeChoix = "/TA";
        String BRED_URL = Config.getBaseURL() + BRED_SUBSCRIPTION_CAPITAL2017_UPDATE_OPE + typeChoix;
        // A fresh empty map is posted, so the whole request is the URL with its chosen suffix.
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUBSCRIPTION_CAPITAL2017_UPDATE_OPE,new HashMap<String, Object>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Builds the process URL from three caller values. For example, id "p1", suffixe "s" and idDoc
     * "d" give base + "/applications/vad/processus/p1/injection/s/d".
     */
    public void injectDocumentVADNew(String id, String suffixe, String idDoc, Callback<String> callback){
        String BRED_URL = Config.getBaseURL() + "/applications/vad/processus/"+ id +"/injection/"+ suffixe+"/" + idDoc;
        HashMap<String, Object> params = new HashMap<>();
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUB_INJECT_DOCUMENT_VAD_CAPITAL,params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gs = new Gson();
                Type itemsListType = new TypeToken<RegroupementVAD>(){}.getType();
                // The reply is decoded into RegroupementVAD only to read its uid field.
                RegroupementVAD regr = gs.fromJson(response.toString(), itemsListType);

                String uid = regr.uid;
                // A null uid goes to callback.failure with BREDError.defaultError(), so the caller
                // sees the same path as for a failed request.
                if(uid!=null){
                    callback.success(uid);
                    // The success callback runs before this log line, so any work done by the
                    // callback comes before the log entry.
                    Log.e("DEBUG", "injectDocumentVADCapital2017 uid : " + regr.uid);
                }else {
                    Log.e("DEBUG", "injectDocumentVADCapital2017 FAILED");
                    callback.failure(BREDError.defaultError());
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The mdp value is put into the URL as a path segment after "/signature/", and the request is
     * a POST with an empty map.
     */
    public void signDocumentVADNew(String id, String mdp, Callback<Boolean> callback){
        String BRED_URL = Config.getBaseURL() + "/applications/vad/processus/"+ id +"/signature/"+ mdp;
        HashMap<String, Object> params = new HashMap<>();
        // The inner callback takes Object, so any reply type the client delivers counts as success
        // and becomes true.
        BREDVolleyApiClient.getInstance().post(BRED_URL, BROADCAST_SUB_INJECT_DOCUMENT_VAD_CAPITAL,params, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Unlike the other step methods, this passes the raw response object through unchanged,
     * leaving its interpretation to the caller.
     */
    public void nextStepVADNew(String id, Callback<Object> callback){
        String BRED_URL = Config.getBaseURL() + "/applications/vad/processus/"+ id +"/suivant";
        BREDVolleyApiClient.getInstance().get(BRED_URL, BROADCAST_SUB_INJECT_DOCUMENT_VAD_CAPITAL, new Callback<Object>() {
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
