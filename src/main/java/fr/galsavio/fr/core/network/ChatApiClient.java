/*
 * Static entry points for the chat web service. Each method builds a URL from Config.getBaseURL()
 * and a chat path, then hands it to the BREDVolleyApiClient singleton along with a broadcast name
 * and the caller's Callback. Availability, existence, status and message reads use get. Creating,
 * sending context, sending a message and closing use post with a map of body fields. Results come
 * back only through the callback, whose type parameter states the result the caller expects.
 */
package fr.galsavio.fr.core.network;

import fr.galsavio.fr.utils.Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatApiClient {

    // broadcast
    public static String BROADCAST_CHAT_CLOSE = "closeChat";

    /**
     * The other paths repeat this "/applications/chat" prefix literally instead of referring to
     * this field, so changing it here does not change them.
     */
    public static String BRED_CHAT="/applications/chat";
    public static  String BRED_CHAT_AVAILABLE="/applications/chat"+"/available";
    public static  String BROADCAST_CHAT_AVAILABILITY = "getChatAvailability";
    public static  String BRED_CHAT_CREATE = "/applications/chat" + "/createChat";
    public static  String BROADCAST_CHAT_CREATE = "createChat";
    public static  String BRED_CHAT_EXIST = "/applications/chat" + "/exist";
    public static  String BROADCAST_CHAT_EXIST = "existChat";
    public static  String BROADCAST_CHAT_STATUS= "getChatStatus";
    public static  String BROADCAST_CHAT_MESSAGES= "getChatMessages";
    public static  String BROADCAST_CHAT_SEND_CONTEXT = "sendChatContext";
    public static  String BROADCAST_CHAT_SEND_MSG = "sendChatMessage";


    public static void getChatAvailability(Callback<Object> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT_AVAILABLE;
        // CALL BRED CLIENT
        BREDVolleyApiClient.getInstance().get(urlToUse, BROADCAST_CHAT_AVAILABILITY, callback);
    }

    public static void createChat( Callback<JSONObject> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT_CREATE;
        BREDVolleyApiClient  mInstance =  BREDVolleyApiClient.getInstance();

        // Posted with an empty body map.
        HashMap<String, Object> postData = new HashMap<>();

        mInstance.post(urlToUse, BROADCAST_CHAT_CREATE, postData, callback);
    }

    public static void existChat( Callback<JSONObject> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT_EXIST;
        // CALL BRED CLIENT
        BREDVolleyApiClient.getInstance().get(urlToUse, BROADCAST_CHAT_EXIST, callback);
    }

    /**
     * chatCode is concatenated into the path without escaping; for example, "42" gives base +
     * /applications/chat/42.
     */
    public static void getChatStatus(String chatCode, Callback<JSONObject> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT+"/"+chatCode;
        // CALL BRED CLIENT
        BREDVolleyApiClient.getInstance().get(urlToUse, BROADCAST_CHAT_STATUS, callback);
    }

    /**
     * For example, chatCode "42" with index 0 and count 20 requests base +
     * /applications/chat/42/messages/0/20.
     */
    public static void getChatMessages(String chatCode, int index, int count, Callback<JSONArray> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT+"/"+chatCode+"/messages/"+index+"/"+count;
        // CALL BRED CLIENT
        BREDVolleyApiClient.getInstance().get(urlToUse, BROADCAST_CHAT_MESSAGES, callback);
    }

    public static void sendChatContext(String chatCode, String currentPage, Callback<Boolean> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT+"/"+chatCode+"/context";
        BREDVolleyApiClient  mInstance =  BREDVolleyApiClient.getInstance();

        HashMap<String, Object> postData = new HashMap<>();
        // The body field page carries the caller's current page.
        postData.put("page", currentPage);

        mInstance.post(urlToUse, BROADCAST_CHAT_SEND_CONTEXT, postData, callback);
    }

    public static void sendChatMessage(String chatCode, String message, Callback<JSONObject> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT+"/"+chatCode+"/message/send";
        BREDVolleyApiClient  mInstance =  BREDVolleyApiClient.getInstance();

        HashMap<String, Object> postData = new HashMap<>();
        // The chat code is sent both in the path and as chatId in the body.
        postData.put("body", message);
        postData.put("chatId", chatCode);

        mInstance.post(urlToUse, BROADCAST_CHAT_SEND_MSG, postData, callback);
    }

    public static void closeChat(String chatCode, Callback<Object> callback) {
        // DEFINE THE URL
        String urlToUse = Config.getBaseURL() + BRED_CHAT+"/"+chatCode+"/close";
        BREDVolleyApiClient  mInstance =  BREDVolleyApiClient.getInstance();

        // The body is empty; the chat to close is named only in the URL.
        HashMap<String, Object> postData = new HashMap<>();

        mInstance.post(urlToUse, BROADCAST_CHAT_CLOSE, postData, callback);
    }

}
