/*
 * Sends single sign-on and strong-authentication requests through the BREDVolleyApiClient
 * singleton, building each URL from Config.getBaseURL() and one of the public path constants. The
 * insurance and bourse methods fetch a JSON object and parse it into BourseInfo. cancelAction,
 * validAction and smsCheck POST a parameter map and report the outcome. getInsuranceAuto and
 * getInsurancePro are static, while the remaining methods need an SSOManager instance, even though
 * the class holds no instance state. One kind of failure in validAction is routed to
 * BREDUtils.bsdFraude instead of reaching the caller.
 */
package fr.galsavio.fr.data.managers;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.BourseInfo;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.Config;

import java.util.HashMap;

import org.json.JSONObject;

public class SSOManager {

    /**
     * These paths are appended to Config.getBaseURL(). They are public, static and not final, so
     * any code can reassign one and change where later calls are sent.
     */
    public static String BRED_SSO_ACTION_VALIDATION = "/applications/authenticationstrong/easy/otp/check";
    public static String BRED_SSO_ACTION_CANCEL = "/applications/authenticationstrong/cancel";
    public static String BRED_SSO_INSURANCE = "/applications/SSO/espaceAssurance";
    public static String BRED_SSO_INSURANCE_AUTO = "/applications/SSO/assuauto";
    public static String BRED_SSO_INSURANCE_PRO = "/applications/SSO/assumrpro";
    public static String BRED_SSO_BOURSE = "/applications/SSO/linebourse";
    public static String BRED_SSO_SMS_CHECK = "/applications/authenticationstrong/sms/check";

    /**
     * Static method that fetches the auto path and parses the JSON object into BourseInfo, the
     * same model used by every fetch in this class.
     */
    public static void getInsuranceAuto(final Callback<BourseInfo> complete) {
        String url = Config.getBaseURL() + BRED_SSO_INSURANCE_AUTO;
        BREDVolleyApiClient.getInstance().get(url, "getInsuranceAuto", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                BourseInfo bourse = new Gson().fromJson(result.toString(), new TypeToken<BourseInfo>() {
                }.getType());
                complete.success(bourse);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * Same flow as getInsuranceAuto, using the pro path and its own request tag.
     */
    public static void getInsurancePro(final Callback<BourseInfo> complete) {
        String url = Config.getBaseURL() + BRED_SSO_INSURANCE_PRO;
        BREDVolleyApiClient.getInstance().get(url, "getInsurancePro", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                BourseInfo bourse = new Gson().fromJson(result.toString(), new TypeToken<BourseInfo>() {
                }.getType());
                complete.success(bourse);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * Instance method, unlike the two insurance fetches above, so callers need an SSOManager
     * object, although its state is never read.
     */
    public void getBourse(final Callback<BourseInfo> complete) {
        String url = Config.getBaseURL() + BRED_SSO_BOURSE;
        BREDVolleyApiClient.getInstance().get(url, "getBourse", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                BourseInfo bourse = new Gson().fromJson(result.toString(), new TypeToken<BourseInfo>() {
                }.getType());
                complete.success(bourse);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }

    /**
     * Instance method with the same parse-into-BourseInfo flow, using the general insurance path.
     */
    public void getInsurance(final Callback<BourseInfo> complete) {
        String url = Config.getBaseURL() + BRED_SSO_INSURANCE;
        BREDVolleyApiClient.getInstance().get(url, "getInsurance", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                BourseInfo bourse = new Gson().fromJson(result.toString(), new TypeToken<BourseInfo>() {
                }.getType());
                complete.success(bourse);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }


    /**
     * uuid and context are put even when null, since HashMap accepts null values. complete may be
     * null because both branches check it, so the request can be sent without anyone listening. On
     * success the reply is discarded and true is reported.
     */
    public void cancelAction(String uuid, String actionContext, final Callback<Boolean> complete) {
        String url = Config.getBaseURL() + BRED_SSO_ACTION_CANCEL;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", uuid);
        params.put("context", actionContext);

        BREDVolleyApiClient.getInstance().post(url, "cancelValidationAction", params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                if (complete != null) complete.success(true);
            }

            @Override
            public void failure(BREDError error) {
                if (complete != null) complete.failure(error);
            }
        });
    }

    /**
     * uuid and otp are always sent, but context is added only when it is non-null and non-empty,
     * so an empty string is left out of the request.
     */
    public void validAction(final Activity context, String uuid, String otp, String actionContext, final Callback<Object> complete) {
        String url = Config.getBaseURL() + BRED_SSO_ACTION_VALIDATION;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", uuid);
        params.put("otp", otp);
        if (actionContext != null && !actionContext.isEmpty()) {
            params.put("context", actionContext);
        }

        BREDVolleyApiClient.getInstance().post(url, "validAction", params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                complete.success(result);
            }

            @Override
            public void failure(BREDError error) {
                // When the error carries an alert code equal to robin, ignoring case,
                // BREDUtils.bsdFraude receives the activity and complete is not called, so the
                // caller's failure path never runs in that case. A null error, or one without an
                // alert code, goes to complete.failure.
                if (error != null && error.getAlertCode() != null && error.getAlertCode().equalsIgnoreCase("robin")) {
                    BREDUtils.bsdFraude(context);
                } else complete.failure(error);
            }
        });
    }

    public void smsCheck(HashMap<String, Object> params, final Callback<Boolean> complete) {
        // Logs the relative path at debug level before sending; the full URL with its base is not
        // logged.
        Log.d("SSOManager", "BRED_SSO_SMS_CHECK :  " + BRED_SSO_SMS_CHECK);
        String url = Config.getBaseURL() + BRED_SSO_SMS_CHECK;
        BREDVolleyApiClient.getInstance().post(url, "sms_check", params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                // The reply content is ignored, and any success is reported to the caller as true.
                complete.success(true);
            }

            @Override
            public void failure(BREDError error) {
                complete.failure(error);
            }
        });
    }
}
