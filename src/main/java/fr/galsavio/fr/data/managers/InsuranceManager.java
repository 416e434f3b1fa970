/*
 * Fetches the customer's insurance contracts with a GET on a fixed path under Config.getBaseURL().
 * Gson maps the JSON object into one Insurance instance, and failures are passed to the caller's
 * callback unchanged.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Insurance;
import fr.galsavio.fr.utils.Config;

import org.json.JSONObject;

public class InsuranceManager {

    /**
     * Relative path, appended to Config.getBaseURL() on every call.
     */
    public static String BRED_INSURANCE_LIST = "/applications/contratsAssurance/liste";


    /**
     * Retourne les contrats d'assurance du client
     */
    public void getInsurances(final Callback<Insurance> callback) {
        final String url = Config.getBaseURL() + BRED_INSURANCE_LIST;
        BREDVolleyApiClient.getInstance().get(url, "getInsurances", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                // A TypeToken of a non-generic type resolves to the same Type as Insurance.class.
                Insurance insurance = gson.fromJson(response.toString(),new TypeToken<Insurance>() {}.getType());
                callback.success(insurance);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
