/*
 * Sends a diagnostic log as a POST to the base URL plus "/applications/errors/traces" through the
 * shared API client. The body carries the event, a fixed name and a "details" array holding one
 * JSON object of string pairs. That object holds the device id when an activity is current, the
 * app version, a site code, and whatever the caller passes in.
 */
package fr.galsavio.fr.utils;

import android.provider.Settings;

import fr.galsavio.fr.core.network.BREDVolleyApiClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splunk {

    public static void log(String event, Object... details) {
        String url = Config.getBaseURL() + "/applications/errors/traces";
        BREDVolleyApiClient request = BREDVolleyApiClient.getInstance();
        Map<String, Object> params = new HashMap<>();
        // Concatenating with "" turns a null event into the text "null" instead of storing a null
        // value.
        params.put("event", "" + event);
        params.put("name", "AndroidLog");
        JSONArray jsonArray = new JSONArray();
        Map<String, String> _details = new HashMap<>();
        if(App.getCurrentActivity() != null){
            String deviceId = Settings.Secure.getString(App.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            _details.put("deviceId", deviceId);
        }
        _details.put("APP_VERSION",Config.APP_VERSION);
        _details.put("CODE_SITE","01_20");
        // Items that are neither a String nor an Exception are skipped. Because the map is a
        // HashMap, a later entry overwrites an earlier one with the same key, including the fixed
        // APP_VERSION and CODE_SITE entries.
        for (Object detail : details) {
            if (detail instanceof String) {
                // Details are passed as "key==value"
                String[] entry = ((String) detail).split("==");
                // "code==42" stores code→42, and "a==b==c" keeps only a→b. "plain" and "key=="
                // both split to one element, since split drops trailing empty strings, so they are
                // dropped.
                if(entry.length > 1 && entry[0] != null && entry[1] != null) {
                    _details.put("" + entry[0], "" + entry[1]);
                }
            } else if (detail instanceof Exception) {
                StringWriter sw = new StringWriter();
                ((Exception) detail).printStackTrace(new PrintWriter(sw));
                // Each exception is stored under the same key, so only the last stack trace passed
                // survives.
                _details.put("Exception", "" + sw.toString());
            }
        }

        jsonArray.put(new JSONObject(_details));
        params.put("details", jsonArray);
        request.post(url, "LOG_SPLUNK", params, null);
    }
}
