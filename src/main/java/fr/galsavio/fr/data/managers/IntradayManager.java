/*
 * Loads intraday data through the BREDVolleyApiClient singleton and maps the JSON with Gson into
 * model types. getTotalIntradays GETs the totals list for one type code. getDetailedIntradays
 * POSTs a Poste, as a map, to get one page of detail. IntradayTime supplies three string codes
 * through getCode. Both methods pass the intradayType string into the URL unchanged.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Intraday.IntradayDetailsResponse;
import fr.galsavio.fr.data.models.Intraday.IntradayEntity;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntradayManager {

    public static String   BRED_INTRADAY_CUMUL = "/applications/intradaysPM/poste/cumul/";
    public static String   BRED_INTRADAY_DETAILS = "/applications/intradaysPM/poste/detail/";

    public static String   BROADCAST_INTRADAY_TOTAL = "getTotalIntradays";
    public static String   BROADCAST_INTRADAY_DETAILED = "getDetailedIntradays";

    /**
     * getCode maps HISTORY to "passe", DAY to "jour" and NEXT to "futur". The default branch is
     * never reached for a non-null value; a null argument throws NullPointerException in the
     * switch.
     */
    public static enum IntradayTime {
        Intraday_HISTORY,
        Intraday_DAY,
        Intraday_NEXT;

        public static String getCode(IntradayTime intradayTime) {
            switch (intradayTime) {
                case Intraday_HISTORY:
                    return "passe";
                case Intraday_DAY:
                    return "jour";
                case Intraday_NEXT:
                    return "futur";
                default:
                    return null;
            }
        }
    }

    /**
     * The type is appended right after the trailing slash of the path. For example "jour" gives
     * /applications/intradaysPM/poste/cumul/jour.
     */
    public void getTotalIntradays(String intradayType, final Callback<List<IntradayEntity>> callback) {
        final String url = Config.getBaseURL() + BRED_INTRADAY_CUMUL + intradayType;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_INTRADAY_TOTAL, new Callback<JSONArray>() {

            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type so that Gson builds IntradayEntity
                // objects rather than maps.
                final Type type = new TypeToken<List<IntradayEntity>>() {}.getType();
                List<IntradayEntity> intradays = gson.fromJson(response.toString(), type);

                callback.success(intradays);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    public void getDetailedIntradays(String intradayType, Poste poste, int position, int plage, int page,
                                     final Callback<IntradayDetailsResponse> callback) {
        // For type "jour", position 2, plage 10 and page 1 the URL ends in
        // /poste/detail/jour/2?plage=10&page=1&update=false. update is always sent as false.
        final String url = Config.getBaseURL() + BRED_INTRADAY_DETAILS + intradayType + "/" + position + "?plage=" + plage + "&page=" + page + "&update=false";

        // poste must not be null: toHashMap() is called before any request is made, and a null
        // poste throws there.
        BREDVolleyApiClient.getInstance().post(url, BROADCAST_INTRADAY_DETAILED, poste.toHashMap(), new Callback<JSONObject>() {

            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                // Same mapping as Gson's class-literal overload, since IntradayDetailsResponse is
                // not generic.
                final Type type = new TypeToken<IntradayDetailsResponse>() {}.getType();
                IntradayDetailsResponse intradays = gson.fromJson(response.toString(), type);

                callback.success(intradays);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

}
