/*
 * Static wrappers that send phone-payment and account requests through the shared
 * BREDVolleyApiClient singleton and report back through a Callback the caller supplies. Each
 * method builds its URL by appending a fixed path to Config.getBaseURL(), sometimes followed by a
 * caller value, and then sends a GET, POST or PUT. Most methods turn the returned JSON into a
 * model by calling toString and parsing the text with Gson, while a few pass the raw reply on.
 * Every failure is handed unchanged to the caller's failure method. No state is kept between
 * calls, so the methods can run in any order, and each returns void, so results arrive only
 * through the callback.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.data.models.Paylib.PaylibEligibility;
import fr.galsavio.fr.data.models.Paylib.PaylibInfo;
import fr.galsavio.fr.data.models.Paylib.PaylibTransferInfo;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.utils.Config;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds no fields and every member is static, so it is used without creating an instance.
 */
public class PayLibManager {
    /**
     * Sends a GET with no caller input and parses the JSON object into PaylibEligibility. If Gson
     * cannot map the JSON, it throws inside success, and nothing here catches that exception, so
     * complete receives neither success nor failure.
     */
    public static void getEligibility(final Callback<PaylibEligibility> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/eligibility/check";
        BREDVolleyApiClient.getInstance().get(url, "getEligibility", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                // The anonymous TypeToken subclass captures the target type. For a non-generic
                // class like this one, it gives the same result as passing
                // PaylibEligibility.class.
                PaylibEligibility eligibility = new Gson().fromJson(result.toString(), new TypeToken<PaylibEligibility>(){}.getType());
                complete.success(eligibility);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * accountNumber is concatenated into the path as it is, with no encoding. Java string
     * concatenation turns a null accountNumber into the text null inside the URL. The reply is
     * parsed into PaylibAccount.
     */
    public static void getAccountInfo(String accountNumber, final Callback<PaylibAccount> complete) {
        String url = Config.getBaseURL() + "/rest/Account/account/" + accountNumber + "/iban";
        BREDVolleyApiClient.getInstance().get(url, "getAccountInfo", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                PaylibAccount account = new Gson().fromJson(result.toString(), new TypeToken<PaylibAccount>(){}.getType());
                complete.success(account);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * idTransaction becomes the last path segment without encoding. The reply is parsed into
     * PaylibTransferInfo, the same model that searchBeneficiaryIban and confirmTransfer return.
     */
    public static void getTransactionStatus(String idTransaction, final Callback<PaylibTransferInfo> complete){
        String url = Config.getBaseURL() + "/applications/phonePayment/getTransactionStatus/" + idTransaction;
        BREDVolleyApiClient.getInstance().get(url, "getTransactionStatus", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                PaylibTransferInfo transfer = new Gson().fromJson(result.toString(), new TypeToken<PaylibTransferInfo>(){}.getType());
                complete.success(transfer);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * POSTs the caller's map as the request parameters and passes the raw JSONObject to complete
     * without parsing it, so callers receive a JSONObject typed as Object.
     */
    public static void enrollPhonePaymentUser(final HashMap<String, Object> parameters, final Callback<Object> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/enrollPhonePaymentUser";
        BREDVolleyApiClient.getInstance().post(url, "enrollPhonePaymentUser", parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * The caller's map is sent as it is, with no keys added or checked here. The reply is parsed
     * into PaylibTransferInfo.
     */
    public static void searchBeneficiaryIban(final HashMap<String, Object> parameters, final Callback<PaylibTransferInfo> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/searchBeneficiaryIban";
        BREDVolleyApiClient.getInstance().post(url, "searchBeneficiaryIban", parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                PaylibTransferInfo transfer = new Gson().fromJson(result.toString(), new TypeToken<PaylibTransferInfo>(){}.getType());
                complete.success(transfer);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * Uses PUT rather than POST. Callers must supply every needed field in parameters, because
     * this method adds nothing to the map.
     */
    public static void confirmTransfer(final HashMap<String, Object> parameters, final Callback<PaylibTransferInfo> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/confirmTransfer";
        BREDVolleyApiClient.getInstance().put(url, "confirmTransfer", parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                PaylibTransferInfo transferInfo = new Gson().fromJson(result.toString(), new TypeToken<PaylibTransferInfo>(){}.getType());
                complete.success(transferInfo);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * Builds the parameter map from the three arguments and adds a key only when its value is
     * non-null, so a null argument is left out of the request instead of being sent as null. For
     * example, saveCgu("A", null, "2", cb) sends only idFonctionnel and versionCgu.
     */
    public static void saveCgu(String idFonctionnel, String codeSociete, String versionCgu, final Callback<Object> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/saveCgu";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (idFonctionnel != null) {
            params.put("idFonctionnel", idFonctionnel);
        }
        if (codeSociete != null) {
            params.put("codeSociete", codeSociete);
        }
        if (versionCgu != null) {
            params.put("versionCgu", versionCgu);
        }
        // The inner callback here is typed Object, not JSONObject, so whatever the client returns
        // reaches complete without conversion.
        api.post(url, "enrollPhonePaymentUser", params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * The reply is parsed into a single PaylibContact object, not a list, even though the caller
     * may pass several contacts in parameters.
     */
    public static void checkContactsEnrollment(final HashMap<String, Object> parameters, final Callback<PaylibContact> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/checkContactsEnrollment";
        BREDVolleyApiClient.getInstance().post(url, "enrollPhonePaymentUser", parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                PaylibContact contact = new Gson().fromJson(result.toString(), new TypeToken<PaylibContact>(){}.getType());
                complete.success(contact);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    public static void unenrollPhonePaymentUser(final HashMap<String, Object> parameters, final Callback<Object> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/unenrollPhonePaymentUser";
        BREDVolleyApiClient.getInstance().post(url, "enrollPhonePaymentUser", new HashMap<String, Object>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                // The raw reply object is forwarded to the caller as it is.
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * apiToken is placed in the URL path without encoding. The reply is parsed into PaylibInfo.
     */
    public static void getPhonePaymentUserInfo(String apiToken, final Callback<PaylibInfo> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/getPhonePaymentUserInfo/" + apiToken;
        BREDVolleyApiClient.getInstance().get(url, "getPhonePaymentUserInfo", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                PaylibInfo info = new Gson().fromJson(result.toString(), new TypeToken<PaylibInfo>(){}.getType());
                complete.success(info);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    public static void comptesEligiblesPhonePayment(final Callback<PaylibEligibility> complete) {
        String url = Config.getBaseURL() + "/applications/phonePayment/clients/comptesEligiblesPhonePayment";
        // Unlike the other fetches, this inner callback takes Object. The reply is turned into
        // text with its own toString before Gson parses it into PaylibEligibility, which works
        // when that toString yields JSON, as JSONObject's does.
        BREDVolleyApiClient.getInstance().get(url, "comptesEligiblesPhonePayment", new Callback<Object>() {
            @Override
            public void success(Object response) {
                PaylibEligibility requestResponse = new Gson().fromJson(response.toString(), new TypeToken<PaylibEligibility>(){}.getType());
                complete.success(requestResponse);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }
}
