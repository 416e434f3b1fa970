/*
 * Wraps the meeting-booking HTTP endpoints. Most methods follow the same path: build a URL from
 * Config.getBaseURL() plus a path constant, fill a parameter map when the call is a POST, send it
 * through the BREDVolleyApiClient singleton tagged with BROADCAST_ADVISOR, and in the success
 * callback turn the JSON into a model with Gson before passing it to the caller's callback.
 * Failures are always forwarded unchanged. The two calendar methods also read the selected
 * qualification from the AdvisorMeetingStepInfo singleton, so the booking steps must set it before
 * those calls. getTypeRdvFromIndex turns a numeric meeting type into the one-letter code sent by
 * the calendar and creation calls.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.AgencyJSON;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeeting;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingDoc;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingInit;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingMandataire;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingMoreAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingPhone;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;
import fr.galsavio.fr.utils.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvisorManager {

    /**
     * Relative paths appended to Config.getBaseURL(). Where a constant ends in a slash
     * (confirmation, cancel, ask-contact), the caller's id or path segments are concatenated
     * directly after it. BRED_MEETING_AGENTS also serves as the prefix for the "/agence" variant
     * used by getMoreAgents.
     */
    public static String BRED_MEETING_INIT = "/applications/meeting/init";
    public static String BRED_MEETING_GET = "/applications/meeting/get";
    public static String BRED_MEETING_CONFIRMATION= "/applications/meeting/confirmation/";
    public static String BRED_MEETING_CREATE = "/applications/meeting/creation";
    public static String BRED_MEETING_CANCEL= "/applications/meeting/cancel/";
    public static String BRED_MEETING_AGENTS= "/applications/meeting/agents";
    public static String BRED_MEETING_CALENDAR = "/applications/meeting/agent/calendar";
    public static String BRED_MEETING_WEEK_CALENDAR = "/applications/meeting/agent/calendar/week";
    public static String BRED_MEETING_ASK_CONTACT = "/applications/meeting/demandeContact/";
    /**
     * Request tag passed to the API client by the advisor calls. getErgonomie uses its own
     * "getErgonomie" tag, and getJSONAgencies goes through getBrut without any tag.
     */
    public static String BROADCAST_ADVISOR = "BROADCAST_ADVISOR";


    /**
     * Instance method, unlike the agent and calendar calls, which are static. It sends a GET with
     * no parameters and deserializes the JSON object body into AdvisorMeetingInit.
     */
    public void initMeeting(final Callback<AdvisorMeetingInit> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_INIT;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ADVISOR, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject result) {
                Gson converter = new Gson();
                // Gson re-parses the org.json object's string form, and the TypeToken supplies the
                // target type. Fields missing from the JSON keep their Java defaults in the model.
                AdvisorMeetingInit response = converter.fromJson(result.toString(), new TypeToken<AdvisorMeetingInit>() {
                }.getType());
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * POSTs to the agents path plus "/agence". meetingQualification and numeroPeo are put even
     * when null. identifiantAgent and compteMandataire are added only when non-null, so when null
     * they are absent from the map rather than present with a null value.
     */
    public static void getMoreAgents(String meetingCode, String numeroPEO, String identifiantAgent, String compteMandataire, final Callback<AdvisorMeetingMoreAgent> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_AGENTS + "/agence";
        BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();

        if (identifiantAgent != null) {
            params.put("identifiantAgent", identifiantAgent);
        }

        params.put("meetingQualification", meetingCode);
        params.put("numeroPeo", numeroPEO);

        if (compteMandataire != null) {
            params.put("compteMandataire", compteMandataire);
        }

        client.post(url, BROADCAST_ADVISOR, params, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject result) {
                Gson converter = new Gson();
                AdvisorMeetingMoreAgent response = converter.fromJson(result.toString(), new TypeToken<AdvisorMeetingMoreAgent>() {
                }.getType());
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * All three entries are optional here. compteMandataire is stored as the whole
     * AdvisorMeetingMandataire object, not a string, so its wire form depends on how the client
     * serializes the map. The endpoint answers with a JSON array, read into a list of agents.
     */
    public static void getAgents(String code, AdvisorMeetingMandataire compteMandataire, String numeroPeo, final Callback<ArrayList<AdvisorMeetingAgent>> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_AGENTS;
        BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();

        if (code != null) {
            params.put("meetingQualification", code);
        }

        if (compteMandataire != null) {
            params.put("compteMandataire", compteMandataire);
        }

        if (numeroPeo != null) {
            params.put("numeroPeo", numeroPeo);
        }

        // Typed as JSONArray because this endpoint returns a list, whereas the "/agence" variant
        // returns a single object.
        client.post(url, BROADCAST_ADVISOR, params, new Callback<JSONArray>() {

            @Override
            public void success(JSONArray result) {
                Gson converter = new Gson();
                ArrayList<AdvisorMeetingAgent> response = converter.fromJson(result.toString(), new TypeToken<ArrayList<AdvisorMeetingAgent>>() {
                }.getType());
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GETs the ergonomics settings and parses the body's string form into a flat string-to-string
     * map. A value that is itself a JSON object or array cannot become a String, so Gson would
     * throw inside this success callback.
     */
    public static void getErgonomie(final Callback<HashMap<String, String>> callback) {
        String url = Config.getBaseURL() + "/applications/ergonomie/recuperation";
        BREDVolleyApiClient.getInstance().get(url, "getErgonomie", new Callback<Object>() {
            @Override
            public void success(Object response) {
                Gson gson = new Gson();
                HashMap<String, String> ergonomieMap = gson.fromJson(response.toString(), new TypeToken<HashMap<String, String>>() {
                }.getType());
                callback.success(ergonomieMap);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Fetches the agency list from AgenciesManager's address with getBrut, so Config.getBaseURL()
     * is not used here.
     */
    public static void getJSONAgencies( final Callback<AgencyJSON> callback){

        String url = AgenciesManager.AGENCIES_BASE_URL;

        // getBrut is called with the URL alone; no tag and no base URL are involved.
        BREDVolleyApiClient.getInstance().getBrut(url, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {

                Log.e("getJSONAgencies", response.toString());
                Gson gson = new Gson();
                AgencyJSON agency = gson.fromJson(response.toString(), new TypeToken<AgencyJSON>() {
                }.getType());
                callback.success(agency);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }


    /**
     * POSTs to the agent calendar. identifiantAgent and duree are always sent. typeRDV goes
     * through getTypeRdvFromIndex, and numeroPEO is added only when non-null. The meeting
     * qualification is not a parameter: it is read from the AdvisorMeetingStepInfo singleton, so
     * the earlier booking steps decide it.
     */
    public static void getCalendar(String identifiantAgent, String numeroPEO, int duree, int typeRDV, boolean shouldGetWeeks, final Callback<AdvisorMeetingCalendar> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_CALENDAR;
        BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();

        params.put("identifiantAgent", identifiantAgent);
        params.put("duree", duree);

        if (numeroPEO != null) {
            params.put("numeroPeo", numeroPEO);
        }

        // Example: typeRDV 1 becomes "T" and is sent as typeRdv. typeRDV 5 maps to null, so the
        // typeRdv key is left out.
        String type = getTypeRdvFromIndex(typeRDV);
        if (type != null) {
            params.put("typeRdv", type);
        }

        // When neither the list qualification nor the sub-qualification is selected, no
        // meetingQualification key is sent.
        if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null) {
            params.put("meetingQualification", AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code);
        }

        // The sub-qualification, when selected, overrides the qualification
        if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null) {
            params.put("meetingQualification", AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code);
        }

            client.post(url, BROADCAST_ADVISOR, params, new Callback<JSONObject>() {

                @Override
                public void success(JSONObject result) {
                    Gson converter = new Gson();
                    AdvisorMeetingCalendar response = converter.fromJson(result.toString(), new TypeToken<AdvisorMeetingCalendar>() {
                    }.getType());
                    callback.success(response);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
    }

    /**
     * Takes the same inputs as getCalendar plus timeSlot, a week object from an earlier calendar
     * response that is placed in the map as is. The reply is a JSON array of available slots. The
     * qualification logic copies getCalendar's, so a change to one must be made in both.
     */
    public static void getWeekCalendar(String identifiantAgent, String numeroPEO, int duree,  AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks timeSlot, int typeRDV, boolean shouldGetWeeks, final Callback<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>> callback) {

        String url = Config.getBaseURL() + BRED_MEETING_WEEK_CALENDAR;
        BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("identifiantAgent", identifiantAgent);
        if (numeroPEO != null) {
            params.put("numeroPeo", numeroPEO);
        }
        params.put("duree", duree);
        params.put("timeSlot", timeSlot);

        String type = getTypeRdvFromIndex(typeRDV);
        if (type != null) {
            params.put("typeRdv", type);
        }

        if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null) {
            params.put("meetingQualification", AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code);
        }

        // Put after the list qualification so that it replaces the value under the same key. For
        // example, list code "X" and then sub code "Y" sends "Y".
        if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null) {
            params.put("meetingQualification", AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code);
        }

        client.post(url, BROADCAST_ADVISOR, params, new Callback<JSONArray>() {

            @Override
            public void success(JSONArray result) {
                Gson converter = new Gson();
                ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> response = converter.fromJson(result.toString(), new TypeToken<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>>() {
                }.getType());
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GETs the current meeting and deserializes it into AdvisorMeeting.
     */
    public void getMeeting(final Callback<AdvisorMeeting> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_GET;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ADVISOR, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject result) {
                Gson converter = new Gson();
                AdvisorMeeting response = converter.fromJson(result.toString(), new TypeToken<AdvisorMeeting>() {
                }.getType());
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * meetingId is concatenated after the trailing slash of the path. A null id becomes the text
     * "null" in the URL, because of Java string concatenation.
     */
    public void confirmationMeeting(String meetingId, final Callback<AdvisorMeetingDoc> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_CONFIRMATION + meetingId;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ADVISOR, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject result) {
                Gson converter = new Gson();
                AdvisorMeetingDoc response = converter.fromJson(result.toString(), new TypeToken<AdvisorMeetingDoc>() {
                }.getType());
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Builds the creation body. commentaireClient is always present, set to "" when the message is
     * null. numeroPEO is sent under the key peoGestion. The two phone objects go in as objects
     * under numeroTelephone and rappelRdvId. The other inputs are added only when non-null.
     */
    public void createMeeting(String contactMessage, String numeroPEO, String date, String heure, String identifiantAgent, String meetingQualification, int tag, String confirmationType, AdvisorMeetingPhone advisorMeetingPhone, AdvisorMeetingPhone rappelRDV, String peoLocation, final Callback<Object> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_CREATE;
        BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();

        if (contactMessage != null) {
            params.put("commentaireClient", contactMessage);
        } else {
            params.put("commentaireClient", "");
        }

        if (date != null) {
            params.put("dateDebutRdv", date);
        }

        if (heure != null) {
            params.put("heureDebutRdv", heure);
        }
        if (numeroPEO != null) {
            params.put("peoGestion", numeroPEO);

    }

        if (identifiantAgent != null) {
            params.put("identifiantAgent", identifiantAgent);
        }

        if (meetingQualification != null) {
            params.put("meetingQualification", meetingQualification);
        }

        String type = getTypeRdvFromIndex(tag);
        if (type != null) {
            params.put("typeRdv", type);
        }

        if (advisorMeetingPhone != null) {
            params.put("numeroTelephone", advisorMeetingPhone);
        }

        if (rappelRDV != null) {
            params.put("rappelRdvId", rappelRDV);
        }

        if (confirmationType != null) {
            params.put("confirmationType", confirmationType);
        }

        // peoLocation is sent only when tag maps to "A", which is tag 0. With tag 1 or 2 it is
        // dropped even if supplied. For an unknown tag, type is null and equalsIgnoreCase(null)
        // returns false, so it is dropped there too.
        if(peoLocation != null && "A".equalsIgnoreCase(type)) {
            params.put("peoLocation", peoLocation);
        }

        client.post(url, BROADCAST_ADVISOR, params, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject result) {
                // No Gson step here: the raw JSONObject is handed on as the Object result.
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Cancellation is a GET with the id as the last path segment. The response is forwarded
     * untyped.
     */
    public void cancelMeeting(String meetingId, final Callback<Object> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_CANCEL + meetingId;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ADVISOR, new Callback<Object>() {

            @Override
            public void success(Object result) {
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The three values are joined as path segments in the order firstname, name, message, with no
     * encoding in this method. Callers must therefore pass text that is valid inside one URL path
     * segment; a slash would add segments.
     */
    public void askMeetingContact(String firstname, String name, String message, final Callback<Object> callback) {
        String url = Config.getBaseURL() + BRED_MEETING_ASK_CONTACT + firstname + "/" + name + "/" + message;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ADVISOR, new Callback<Object>() {

            @Override
            public void success(Object result) {
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Index-to-code table: 0 gives "A", 1 gives "T", 2 gives "V", and any other value gives null.
     * Callers treat null as "leave typeRdv out".
     */
    private static String getTypeRdvFromIndex(int typeRdvIndex) {
        switch (typeRdvIndex) {
            case 0:
                return "A";
            case 1:
                return "T";
            case 2:
                return "V";
            default:
                return null;
        }
    }
}
