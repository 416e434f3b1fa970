/*
 * Wraps the secure-messaging HTTP endpoints. Each method builds a URL from Config.getBaseURL() and
 * sends a GET or POST through the shared BREDVolleyApiClient singleton. The JSON reply is mapped
 * with Gson or read with org.json, and the result goes back through the caller's Callback as
 * success or failure. A full mailbox fetch by updateMessagerie is kept in static fields and split
 * into received, sent and trashed lists, so every MailManager instance shares the same cache.
 * Later calls either edit those lists in place or set needUpdate so the next cached lookup
 * refetches. clearData empties the cache.
 */
package fr.galsavio.fr.data.managers;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Attachment;
import fr.galsavio.fr.data.models.MailListType;
import fr.galsavio.fr.data.models.Message;
import fr.galsavio.fr.data.models.Messagerie;
import fr.galsavio.fr.data.models.NewMailInformation;
import fr.galsavio.fr.data.models.SecureMessage;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailManager {

    /**
     * Last mailbox parsed by updateMessagerie; null until the first successful fetch or after
     * clearData, and the source for folder names and folder listings.
     */
    private static Messagerie messagerie;

    /**
     * Set true after a successful moveMail or sendMail so the next retrieveMessagerie refetches
     * instead of returning the cached mailbox; updateMessagerie resets it to false on success, and
     * clearData leaves it as is because a null messagerie already forces a fetch.
     */
    private static boolean needUpdate;

    /**
     * Partitions of messagerie.liste rebuilt on each updateMessagerie; sendMailToTrash and
     * deleteMail edit them in place so a change shows without another request.
     */
    private static List<Message> receivedMail;
    private static List<Message> sendMail;
    private static List<Message> trashedMail;

    /**
     * Holds the last reply of retrieveNewMailInformation.
     */
    private static NewMailInformation newMailInformation;

    public static void clearData() {
        messagerie = null;
        receivedMail = null;
        sendMail = null;
        trashedMail = null;
        newMailInformation = null;
    }

    /**
     * Posts an empty body and passes back the "nbNewMsg" value; a null response or a missing key
     * gives 0 rather than a failure.
     */
    public void retrieveNewMessageCount(final Callback<Integer> callback) {

        String url = Config.getBaseURL() + "/applications/messagerie/compteurNewMessages";

        BREDVolleyApiClient.getInstance().post(url, "retrieveNewMessageCount", new HashMap<>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                int compteurNewMessages = 0;
                if (response != null) {
                    compteurNewMessages = response.optInt("nbNewMsg", 0);
                }

                callback.success(compteurNewMessages);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    
    /**
     * Hits the same list endpoint as updateMessagerie but with full=true and firstAccess=false,
     * maps the whole reply onto SecureMessage and caches nothing.
     */
    public static void getMessageSecure(final Callback<SecureMessage> callback){

        String url = Config.getBaseURL() + "/applications/messagerie/listeMessages";

        HashMap<String, Object> params = new HashMap<>();
        params.put("full", true);
        params.put("firstAccess", false);

        BREDVolleyApiClient.getInstance().post(url, "getMessageSecure", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type messageType = new TypeToken<SecureMessage>(){}.getType();
                SecureMessage secureMessage = gson.fromJson(response.toString(), messageType);
                callback.success( secureMessage );
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Goes through the cache gate in retrieveMessagerie, then reads folder names from the static
     * field rather than the callback argument; when no mailbox could be parsed the callback gets
     * null instead of a failure.
     */
    public void retrieveFolders(final Callback<List<String>> callback) {
        retrieveMessagerie(new Callback<Messagerie>() {
            @Override
            public void success(Messagerie obj) {
                if (messagerie != null) {
                    callback.success(messagerie.folders);
                } else {
                    callback.success(null);
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Received, sent and trash lists always trigger a fresh fetch, while folder listings go
     * through the cache; any other value, including null, matches no branch and no callback method
     * is called.
     */
    public void retrieveMails(MailListType mailListType, final String folder, final Callback<List<Message>> callback) {
        if (mailListType == MailListType.RECEIVED) {
            retrieveReceivedMail(callback);
        }  else if (mailListType == MailListType.SEND) {
            retrieveSendMail(callback);
        } else if (mailListType == MailListType.TRASH) {
            retrieveTrashedMail(callback);
        } else if (mailListType == MailListType.FOLDER) {
            retrieveFolderMail(folder, callback);
        }
    }

    /**
     * The endpoint answers with a JSON array; only its first element is passed on, and an empty or
     * null list yields success(null), so callers must treat null as no message.
     */
    public void retrieveMailDetail(String mailId, final Callback<Message> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/detailMessages/" + mailId;

        BREDVolleyApiClient.getInstance().get(url, "retrieveMailDetail", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                Type messageType = new TypeToken<List<Message>>(){}.getType();
                List<Message> listMessage = gson.fromJson(response.toString(), messageType);
                if(listMessage!=null && listMessage.size()>0) {
                    callback.success(listMessage.get(0));
                }else {
                    callback.success(null);
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The parsed reply is stored in the static field before being handed to the caller, so the
     * last value stays available after the callback runs.
     */
    public void retrieveNewMailInformation(final Callback<NewMailInformation> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/nouveauMessage";

        BREDVolleyApiClient.getInstance().get(url, "retrieveNewMailInformation", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();

                Type messageType = new TypeToken<NewMailInformation>(){}.getType();
                newMailInformation = gson.fromJson(response.toString(), messageType);

                callback.success(newMailInformation);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the single id as a one-element set under "listeIdMsg"; on success the cached lists are
     * patched locally instead of refetched.
     */
    public void sendMailToTrash(final Message message, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/envoiCorbeille";

        HashMap<String, Object> params = new HashMap<>();
        params.put("listeIdMsg", Collections.singleton(message.idmsg));

        BREDVolleyApiClient.getInstance().post(url, "sendMailToTrash", params,
            new Callback<JSONObject>() {
                @Override
                public void success(JSONObject response) {
                    // The trash list is only updated when it has already been loaded; otherwise
                    // the next updateMessagerie will rebuild it from the server.
                    if (trashedMail != null) {
                        int position = 0;
                        for (int i = 0; i < trashedMail.size(); i++) {
                            if (trashedMail.iterator().next().getDate().before(message.getDate())) {
                                position = i;
                                break;
                            }
                        }
                        // Stamps the current day as a year-month-day string on the message itself,
                        // which is what updateMessagerie would use to classify it as trashed.
                        Date currentDate = Calendar.getInstance().getTime();
                        String dateMail = DateFormatter.format("yyyy-MM-dd", currentDate);
                        message.dateCorbeille = dateMail;

                        // An empty list takes a plain append; a non-empty one takes an insert at
                        // the position found above.
                        if (trashedMail.size() == 0) {
                            trashedMail.add(message);
                        } else {
                            trashedMail.add(position, message);
                        }
                    }

                    // Removal relies on Message.equals, which is object identity unless Message
                    // overrides it, so the caller must pass the same object held in these lists.
                    if (receivedMail != null) {
                        receivedMail.remove(message);
                    }
                    if (sendMail != null) {
                        sendMail.remove(message);
                    }

                    callback.success(true);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
    }

    /**
     * Moves one message to the named folder on the server; the cached lists are not edited, and
     * needUpdate makes the next folder lookup refetch so the move shows up.
     */
    public void moveMail(final String idMail, final String folder, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/envoiDossier";

        HashMap<String, Object> params = new HashMap<>();
        params.put("listeIdMsg", Collections.singleton(idMail));
        params.put("libelleDossier", folder);

        BREDVolleyApiClient.getInstance().post(url, "moveMail", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                needUpdate = true;

                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Deletes the message for good; it is first looked for in the trash list, and only when it was
     * not there is it removed from the received and sent lists.
     */
    public void deleteMail(final Message message, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/supprimer";

        HashMap<String, Object> params = new HashMap<>();
        params.put("listeIdMsg", Collections.singleton(message.idmsg));

        BREDVolleyApiClient.getInstance().post(url, "deleteMail", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                if (trashedMail != null) {
                    if (!trashedMail.remove(message)) {
                        if (receivedMail != null) {
                            receivedMail.remove(message);
                        }
                        if (sendMail != null) {
                            sendMail.remove(message);
                        }
                    }
                }

                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Null index or complement are sent as empty strings, so every key is always present in the
     * posted body.
     */
    public void sendMail(String idAgent, String account, String subject, String complement, String message, String index, final Callback<Boolean> callback) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("idAgent", idAgent);
        params.put("compte", account);
        params.put("objet", subject);
        params.put("content", message);

        if (index != null){
            params.put("index", index);
        } else {
            params.put("index", "");
        }

        if (complement != null){
            params.put("complement", complement);
        } else{
            params.put("complement", "");
        }
        

        String url = Config.getBaseURL() + "/applications/messagerie/envoiMessage";

        BREDVolleyApiClient.getInstance().post(url, "sendMail", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // The new message is not in the cache yet, so the flag makes the next cached
                // lookup refetch.
                needUpdate = true;

                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the fields as a nested map under "message" with the given DataPart through the
     * multipart "blob" call; success ignores the reply body and, unlike sendMail, does not set
     * needUpdate.
     */
    public void sendMailPJDataPart(String idAgent, String account, String subject, String complement, String message, String index, DataPart part, final Callback<Boolean> callback) {
        final String url = Config.getBaseURL() + "/applications/messagerie/envoiMessagePJ";

        final HashMap<String, String> mailData = new HashMap<>();
        final HashMap<String, Object> params = new HashMap<>();

        mailData.put("idAgent", idAgent);
        mailData.put("compte", account);
        mailData.put("objet", subject);
        mailData.put("content", message);

        if (index != null){
            mailData.put("index", index);
        } else {
            mailData.put("index", "");
        }

        if (complement != null){
            mailData.put("complement", complement);
        } else{
            mailData.put("complement", "");
        }

        params.put("message", mailData);

        ArrayList<DataPart> rep = new ArrayList<>();
        rep.add( part );

        // A raw Callback is used because the reply is not read; any success becomes true.
        BREDVolleyApiClient.getInstance().postMultiPartImmo("blob", url, params, rep, new Callback() {
            @Override
            public void success(Object response) {
                callback.success( true );
            }

            @Override
            public void failure(BREDError error) {
                callback.failure( error );
            }
        });
    }

    /**
     * Reads the whole file into memory, serialises the fields as a JSON string under "message",
     * and attaches the bytes as "PJ-0"; a read error reports failure before any request is made.
     */
    public void sendMailPJ(String idAgent, String account, String subject, String complement, String message, String index, File file, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/envoiMessagePJ";

        HashMap<String, Object> params = new HashMap<>();
        JSONObject mailData = new JSONObject();

        try {
            mailData.put("idAgent", idAgent);
            mailData.put("compte", account);
            mailData.put("objet", subject);
            mailData.put("content", message);

            if (index != null){
                mailData.put("index", index);
            } else {
                mailData.put("index", "");
            }

            if (complement != null){
                mailData.put("complement", complement);
            } else{
                mailData.put("complement", "");
            }

            params.put("message", mailData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The buffer is sized from the file length, and the loop keeps reading because a single
        // read may return fewer bytes than asked.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream buf = null;
        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            int offset = 0;
            int count;
            // If the first read of a 10000-byte file returns 8192 bytes, offset becomes 8192 and
            // the next read asks for the remaining 1808; the loop stops when the buffer is full or
            // the stream ends.
            while (offset < bytes.length && (count = buf.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += count;
            }
            buf.close();
            // Ending the stream before the buffer is full counts as a failed read, and the method
            // returns without sending anything.
            if (offset < bytes.length) {
                callback.failure(new BREDError("Échec de la demande", "Le fichier n'a pas pu être lu.", 0));
                return;
            }
        } catch (FileNotFoundException e) {
            // A missing file and an I/O error both produce the same user-facing error and stop
            // before the upload.
            e.printStackTrace();
            callback.failure(new BREDError("Échec de la demande", "Le fichier n'a pas pu être lu.", 0));
            return;
        } catch (IOException e) {
            e.printStackTrace();
            callback.failure(new BREDError("Échec de la demande", "Le fichier n'a pas pu être lu.", 0));
            return;
        }

        // The extension comes from the absolute path, and the platform MimeTypeMap turns it into a
        // MIME type, so "report.pdf" gives the type registered for "pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        String fileType = null;
        if (extension != null) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            fileType = myMime.getMimeTypeFromExtension(extension);
        }

        // A missing or unknown extension falls back to "image/jpeg" for the attachment part.
        if (fileType != null) {
            params.put("PJ-0", new DataPart(file.getName(), bytes, fileType));
        } else {
            params.put("PJ-0", new DataPart(file.getName(), bytes, "image/jpeg"));
        }

        // The third argument is null here because the file travels inside params under "PJ-0"
        // rather than as a separate part list.
        BREDVolleyApiClient.getInstance().postMultiPart(url, params, null, new Callback<JSONObject>() {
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
     * Cache gate: a missing mailbox or a set needUpdate triggers a fetch, otherwise the cached
     * mailbox is returned without any network call.
     */
    private void retrieveMessagerie(final Callback<Messagerie> callback) {

        if (messagerie == null || needUpdate) {
            updateMessagerie(callback);
            return;
        }

        callback.success(messagerie);
    }

    /**
     * Builds the URL from the CRM tracking prefix plus the given suffix and passes the JSON reply
     * through unchanged; the mailbox cache is not involved.
     */
    public void updateContactTracking(final Callback<JSONObject> callback, String afterRafIDPannexe) {
        String url = CRMManager.getCRMTracking() + afterRafIDPannexe;

        BREDVolleyApiClient.getInstance().get(url, "updateContactTracking", new Callback<JSONObject>() {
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
     * Fetches the mailbox with the trash, sent and conversation filters sent as the string "false"
     * and an empty folder, then replaces the cache and rebuilds all three lists.
     */
    public void updateMessagerie(final Callback<Messagerie> callback) {
        String url = Config.getBaseURL() + "/applications/messagerie/listeMessages";

        HashMap<String, Object> params = new HashMap<>();
        params.put("corbeille", "false");
        params.put("envoyes", "false");
        params.put("conversation", "false");
        params.put("dossier", "");
        params.put("full", "");
        params.put("reqmessageId", "");

        BREDVolleyApiClient.getInstance().post(url, "updateMessagerie", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // The flag is cleared as soon as a reply arrives, before parsing, so even an empty
                // reply counts as fresh.
                needUpdate = false;

                // Mapping
                Gson gson = new Gson();
                Type messageType = new TypeToken<Messagerie>(){}.getType();
                messagerie = gson.fromJson(response.toString(), messageType);

                // New list objects replace the old ones, so lists handed out earlier keep their
                // old contents and no longer receive local edits.
                receivedMail = new ArrayList<>();
                sendMail = new ArrayList<>();
                trashedMail = new ArrayList<>();

                // With no mailbox or no message list, the three lists stay empty and the callback
                // still reports success with the possibly null mailbox.
                if(messagerie==null || messagerie.liste == null) {
                    callback.success(messagerie);
                    return;
                }

                // Sens "E" (any case) marks a sent message; it goes to sent or received only when
                // it has no trash date and no folder, and any message with a trash date goes to
                // trash. A message with folder "X" and no trash date lands in none of the three
                // lists and is only reachable through retrieveFolderMail.
                for (Message message : messagerie.liste) {
                    if (!message.sens.equalsIgnoreCase("E")
                            && message.dateCorbeille == null
                            && message.dossier == null) {
                        receivedMail.add(message);
                    } else if (message.sens.equalsIgnoreCase("E")
                            && message.dateCorbeille == null
                            && message.dossier == null) {
                        sendMail.add(message);
                    } else if(message.dateCorbeille != null){
                        trashedMail.add(message);
                    }
                }

                callback.success(messagerie);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Always refetches the mailbox, then answers with the rebuilt received list.
     */
    private void retrieveReceivedMail(final Callback<List<Message>> callback) {
        updateMessagerie(new Callback<Messagerie>() {
            @Override
            public void success(Messagerie result) {
                callback.success(receivedMail);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Always refetches the mailbox, then answers with the rebuilt sent list.
     */
    private void retrieveSendMail(final Callback<List<Message>> callback) {
        updateMessagerie(new Callback<Messagerie>() {
            @Override
            public void success(Messagerie result) {
                callback.success(sendMail);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Always refetches the mailbox, then answers with the rebuilt trash list.
     */
    private void retrieveTrashedMail(final Callback<List<Message>> callback) {
        updateMessagerie(new Callback<Messagerie>() {
            @Override
            public void success(Messagerie result) {
                callback.success(trashedMail);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Only a non-null, non-empty folder name leads to a lookup. It filters the cached mailbox with
     * a case-insensitive name match and skips trashed messages, so folder "Impots" matches dossier
     * "impots" unless that message has a trash date.
     */
    private void retrieveFolderMail(final String folder, final Callback<List<Message>> callback) {
        if ((folder != null) && !"".equalsIgnoreCase(folder)) {
            retrieveMessagerie(new Callback<Messagerie>() {
                @Override
                public void success(Messagerie result) {
                    if (messagerie != null && messagerie.liste != null) {
                        List<Message> mails = new ArrayList<>();
                        for (Message message : messagerie.liste) {
                            if (folder.equalsIgnoreCase(message.dossier)
                                    && message.dateCorbeille == null) {
                                mails.add(message);
                            }
                        }

                        callback.success(mails);
                    } else {
                        callback.success(null);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Static call that maps the JSON array for one message id onto Attachment objects; nothing is
     * cached.
     */
    public static void checkAttachment(String idMail, final Callback<ArrayList<Attachment>> callback){
        String url = Config.getBaseURL() + "/applications/messagerie/piecesjointes/"+idMail;

        BREDVolleyApiClient.getInstance().get(url, "checkAttachment", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                Type mesagerieType = new TypeToken<ArrayList<Attachment>>(){}.getType();
                ArrayList<Attachment> attachments = gson.fromJson(response.toString(), mesagerieType);
                callback.success(attachments);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
