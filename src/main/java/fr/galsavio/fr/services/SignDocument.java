/*
 * Signs a document held on the server in several network round trips: get an auth token, fetch the
 * string to sign for the document, sign it with the user's key through CertificatManager, and post
 * the signature back. getStringTosignDoc starts the flow and passes the string and transaction id
 * to signDocumentWithoutAuth when the response carries a new token, or to signDocumentWithAuth,
 * which first requests another token. All three methods report through one Callback<Boolean>:
 * success(true) once the server accepts the signature, or failure with a BREDError whose code
 * marks the failing step (-21 to -28) or, in one path, the server's own return code. Logs record
 * the certificate, token, transaction id and signature only as FOUND or NOT FOUND.
 */
package fr.galsavio.fr.services;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Splunk;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignDocument {

    /**
     * Entry point; needs a logged-in user from UserManager, otherwise it fails at once with code
     * -21 and makes no network call. Its callback is never called from here directly after that;
     * every outcome comes from one of the nested callbacks below.
     */
    public static void getStringTosignDoc(final String documentID, final BREDActivity context, final Callback<Boolean> callback) throws Exception {

        final User user = UserManager.getUser();

        if (user == null) {
            callback.failure(new BREDError("Échec de la demande", "Merci de vous reconnecter pour signer le document", -21));
            Splunk.log("getStringTosignDoc", "user==null", "erreur==-21");
            return;
        }

        // The token is requested with the session password and the user's certificate fields; both
        // handlers run only when that request completes.
        CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, context, new Callback<String>() {
            @Override
            public void success(String jeton) {
                // The token and contract number go into the URL itself, while the certificate
                // travels in the POST parameters.
                String URL = Config.getStringToSignDocURL(documentID, jeton, user.numeroContratIpab);

                // May yield null; the logs below report its presence rather than its value.
                final String certifBase64 = CertificatManager.getBase64CryptCertificate(context, user.cleTechnique);

                BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();

                HashMap<String, String> params = new HashMap<>();
                params.put("certificat", certifBase64);

                client.postStringRequest(URL, params, new Callback<String>() {
                    @Override
                    public void success(String token) {

                        // Starts as the default error and is cleared only once the flow is handed
                        // to a signing method, so any other path through this handler ends in
                        // failure -22. Example: a body of "[1]" parses to a JSONArray, object
                        // stays null, the block is skipped and the default message is reported.
                        String errorMsg = "Problème durant la récupération de la signature du fichier sur le serveur. Merci de réessayer ultérieurement";

                        // Newlines are removed before tokenizing, so a body split over several
                        // lines still parses as one value.
                        final JSONTokener tokener = new JSONTokener(token.trim().replaceAll("\n", ""));

                        JSONObject object = null;

                        try {

                            Object obj = tokener.nextValue();
                            if (obj instanceof JSONObject) object = (JSONObject) obj;

                            // getString throws JSONException when codeRetour is absent, so a
                            // response without it goes to the catch below and ends as failure -22
                            // with the default message.
                            if(object != null && object.getString("codeRetour") != null){

                                String codeRetourStr = object.getString("codeRetour");
                                int codeRetourInt = 0;

                                // A JSON null comes back from getString as the text "null", which
                                // is treated as code 0, the same as an explicit "0". Example:
                                // "codeRetour":"0" or null goes on to signing, while
                                // "codeRetour":"12" gives 12 and takes the error branch.
                                if(codeRetourStr != null && !codeRetourStr.equalsIgnoreCase("null")){
                                    codeRetourInt = Integer.parseInt(codeRetourStr);
                                }

                                if(codeRetourInt == 0){

                                    // stringEncodedToSign and idTransaction are required; if
                                    // either is missing, getString throws and the outer catch
                                    // leaves the default message in place. Carriage returns and
                                    // newlines are stripped so the values can be signed and posted
                                    // unchanged.
                                    final String stringTosign = object.getString("stringEncodedToSign").replaceAll("\n", "").replaceAll("\r", "");
                                    String nouveauJetonString = null;
                                    // nouveauJeton is optional, so has() is checked first; without
                                    // it getString would throw and abort the whole success path.
                                    if(object.has("nouveauJeton")){
                                        nouveauJetonString = object.getString("nouveauJeton").replaceAll("\n", "").replaceAll("\r", "");
                                    }
                                    final String idtransaction = object.getString("idTransaction").replaceAll("\n", "").replaceAll("\r", "");

                                    try {
                                        // A new token in the response lets the signature be sent without authenticating again
                                        if(nouveauJetonString != null){
                                            signDocumentWithoutAuth(documentID, nouveauJetonString, stringTosign, idtransaction, context, callback);
                                        } else {
                                            signDocumentWithAuth(documentID, stringTosign, idtransaction, context, callback);
                                        }

                                        // From here the chosen signing method owns the result and
                                        // calls the callback itself, so clearing the message stops
                                        // a second, failing report at the end of this handler.
                                        errorMsg = null;

                                    } catch (Exception e) {
                                        // An exception thrown while starting either signing method
                                        // is logged and turned into failure -22 with a
                                        // signing-specific message.
                                        Splunk.log("getStringTosignDoc-getCertifAuthToken-getStringToSignDocURL", e, "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "nom=="+user.nom, "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"));
                                        errorMsg = "Problème durant la signature du fichier. Merci de réessayer ultérieurement";
                                    }
                                } else {
                                    try {
                                        // For a non-zero code the server's messageErreur replaces
                                        // the default when present, but the failure code sent is
                                        // still -22, not the server's code.
                                        errorMsg = object.getString("messageErreur");
                                    } catch (Exception e) {
                                        // keeps the default message
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            // Parse errors are only logged here; the default message then reaches
                            // the check below and is reported as -22.
                            Splunk.log("getStringTosignDoc-getCertifAuthToken-getStringToSignDocURL", e, "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "nom=="+user.nom, "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"));
                            e.printStackTrace();
                        }

                        // Single exit for every failure in this handler, so the caller gets at
                        // most one failure call from it.
                        if(errorMsg != null) {

                            BREDError error = new BREDError("Échec de la demande", errorMsg, -22);
                            callback.failure(error);
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // A transport error from the string-to-sign request is logged and passed
                        // to the caller unchanged, keeping its own code.
                        Splunk.log("getStringTosignDoc-getCertifAuthToken-getStringToSignDocURL", "urlVialink=="+"certificatmobile/auth", "erreurAppel=="+error.getErrorMessage(), "erreurCode=="+error.getErrorCode(), "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "nom=="+user.nom, "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"));
                        callback.failure(error);
                    }
                });

            }

            @Override
            public void failure(BREDError error) {
                // Only whether the session password is present and longer than 8 characters is
                // logged, never the password itself.
                Splunk.log("getStringTosignDoc-getCertifAuthToken", "urlVialink=="+"certificatmobile/auth", "erreurAppel=="+error.getErrorMessage(), "erreurCode=="+error.getErrorCode(), "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "nom=="+user.nom, "hash=="+(SessionManager.newInstance().getPassword() != null && SessionManager.newInstance().getPassword().length() > 8));
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the signature using a token already supplied by the string-to-sign response, so no new
     * authentication request is made. It fails with -23 if no user is logged in, and with -24 if
     * the activity is null or no longer active, since the certificate and signature are read
     * through it.
     */
    static void signDocumentWithoutAuth(final String documentID, final String jeton, final String signDocBase64, final String idtransaction, final BREDActivity context, final Callback<Boolean> callback) throws Exception {

        final User user = UserManager.getUser();

        if (user == null) {
            callback.failure(new BREDError("Échec de la demande", "Merci de vous reconnecter pour signer le document", -23));
            Splunk.log("signDocumentWithoutAuth", "user==null", "erreur==-23");
            return;
        }

        if(context == null || !context.isStillActive()) {
            callback.failure(new BREDError("Échec de la demande", "Merci de vous reconnecter pour signer le document", -24));
            Splunk.log("signDocumentWithoutAuth", "context==null", "erreur==-24");
            return;
        }

        String URL = Config.getSendSignDocURL(documentID, jeton, user.numeroContratIpab);

        final String certifBase64 = CertificatManager.getBase64CryptCertificate(context, user.cleTechnique);
        // The signature is computed over the server-supplied string with the user's key, chosen by
        // cleTechnique.
        final String sigBase64 = CertificatManager.getBase64PrivateKeyCrypt(context, signDocBase64, user.cleTechnique);

        BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();

        // The certificate, transaction id and signature are sent together so the server can tie
        // the signature to the transaction it opened.
        HashMap<String, String> params = new HashMap<>();
        params.put("certificat", certifBase64);
        params.put("idTransaction", idtransaction);
        params.put("signature", sigBase64);

        client.postStringRequest(URL, params, new Callback<String>() {
            @Override
            public void success(String json) {
                JSONTokener tokener = new JSONTokener(json.trim().replaceAll("\n", ""));

                JSONObject object = null;
                // Starts at -25 and is replaced by the server's codeRetour when that is non-zero,
                // so failures here carry the server's own code. Example: "codeRetour":"7" with no
                // messageErreur leads to failure code 7 with the default signing message.
                int errorCode = -25;

                try {
                    Object obj = tokener.nextValue();
                    if (obj instanceof JSONObject) object = (JSONObject) obj;

                    // If the body is not a JSON object this block is skipped and the lookup
                    // further down runs on a null object; that exception is swallowed there, so
                    // the result is failure -25 with the default message.
                    if(object != null && object.getString("codeRetour") != null){

                        String codeRetourStr = object.getString("codeRetour");
                        int codeRetourInt = 0;

                        if(codeRetourStr != null && !codeRetourStr.equalsIgnoreCase("null")){
                            codeRetourInt = Integer.parseInt(codeRetourStr);
                        }

                        if(codeRetourInt == 0){
                            // Returning right after success keeps the failure report below from
                            // also reaching the callback.
                            callback.success(true);
                            return;
                        }

                        errorCode = codeRetourInt;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error or a missing codeRetour ends the request here with -25, so the
                    // code below runs only after a successful parse.
                    Splunk.log("signDocumentWithoutAuth-getSendSignDocURL", e, "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "documentID=="+documentID, "token=="+(jeton != null?"FOUND":"NOT FOUND"), "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"), "idTransaction=="+(idtransaction != null?"FOUND":"NOT FOUND"), "signature=="+(sigBase64 != null?"FOUND":"NOT FOUND"));
                    callback.failure(new BREDError("Échec de la demande", "Problème durant la signature du fichier. Merci de réessayer ultérieurement", -25));
                    return;
                }

                String errorMsg = null;

                try {

                    // getString throws when messageErreur is absent (or when object is null), and
                    // the empty catch then leaves errorMsg null for the default below.
                    errorMsg = object.getString("messageErreur");

                } catch (Exception e){
                }

                if(errorMsg == null){
                    errorMsg = "Problème durant la signature du fichier. Merci de réessayer ultérieurement";
                }

                BREDError error = new BREDError("Échec de la demande", errorMsg, errorCode);
                callback.failure(error);

            }

            @Override
            public void failure(BREDError error) {
                // A transport error is logged with the presence of each sent value and forwarded
                // to the caller unchanged.
                Splunk.log("signDocumentWithoutAuth-getSendSignDocURL", "erreurAppel=="+error.getErrorMessage(), "erreurCode=="+error.getErrorCode(), "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "documentID=="+documentID, "token=="+(jeton != null?"FOUND":"NOT FOUND"), "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"), "idTransaction=="+(idtransaction != null?"FOUND":"NOT FOUND"), "signature=="+(sigBase64 != null?"FOUND":"NOT FOUND"));
                callback.failure(error);
            }
        });
    }

    /**
     * Used when the string-to-sign response carried no new token: it requests a fresh token, then
     * posts the signature like signDocumentWithoutAuth. It fails with -26 when no user is logged
     * in.
     */
    static void signDocumentWithAuth(final String documentID, final String signDocBase64, final String idtransaction, final BREDActivity context, final Callback<Boolean> callback) throws Exception {

        final User user = UserManager.getUser();

        if (user == null) {
            callback.failure(new BREDError("Échec de la demande", "Merci de vous reconnecter pour signer le document", -26));
            Splunk.log("signDocumentWithAuth-getStringTosignDoc", "user==null", "erreur==-26");
            return;
        }

        CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, context, new Callback<String>() {
            @Override
            public void success(String jeton) {

                // The activity is checked only after the token arrives, since it may have been
                // closed while waiting; in that case the call fails with -27 before any key
                // access.
                if(context == null || !context.isStillActive()) {
                    callback.failure(new BREDError("Échec de la demande", "Merci de vous reconnecter pour signer le document", -27));
                    Splunk.log("signDocumentWithAuth-getCertifAuthToken", "context==null", "erreur==-27");
                    return;
                }

                String URL = Config.getSendSignDocURL(documentID, jeton, user.numeroContratIpab);

                final String certifBase64 = CertificatManager.getBase64CryptCertificate(context, user.cleTechnique);
                final String sigBase64 = CertificatManager.getBase64PrivateKeyCrypt(context, signDocBase64, user.cleTechnique);

                BREDVolleyApiClient client = BREDVolleyApiClient.getInstance();

                HashMap<String, String> params = new HashMap<>();
                params.put("certificat", certifBase64);
                params.put("idTransaction", idtransaction);
                params.put("signature", sigBase64);

                client.postStringRequest(URL, params, new Callback<String>() {
                    @Override
                    public void success(String token) {

                        // Cleared only after success(true), so every other outcome, including
                        // parse errors and unknown codes, ends in failure -28.
                        String errorMsg = "Problème durant la signature du fichier. Merci de réessayer ultérieurement";

                        final JSONTokener tokener = new JSONTokener(token.trim().replaceAll("\n", ""));

                        JSONObject object = null;

                        try {

                            Object obj = tokener.nextValue();
                            if (obj instanceof JSONObject) object = (JSONObject) obj;

                            // Same parsing rules as the string-to-sign step: a missing codeRetour
                            // throws, and a JSON null or "0" counts as success.
                            if(object != null && object.getString("codeRetour") != null){

                                String codeRetourStr = object.getString("codeRetour");
                                int codeRetourInt = 0;

                                if(codeRetourStr != null && !codeRetourStr.equalsIgnoreCase("null")){
                                    codeRetourInt = Integer.parseInt(codeRetourStr);
                                }

                                if(codeRetourInt == 0){
                                    callback.success(true);
                                    // Clearing the message after success keeps the check below
                                    // from also reporting a failure for the same request.
                                    errorMsg = null;
                                } else {
                                    try {
                                        // The server's message is used when present, but the
                                        // failure code is always -28, unlike
                                        // signDocumentWithoutAuth, which passes the server's code
                                        // on.
                                        errorMsg = object.getString("messageErreur");
                                    } catch (Exception e) {
                                        // keeps the default message
                                    }
                                }

                            }

                        } catch (JSONException e) {
                            // The parse error is logged but not reported here; the default message
                            // reaches the check below and is sent as -28.
                            Splunk.log("signDocumentWithAuth-getSendSignDocURL", e, "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "documentID=="+documentID, "token=="+(jeton != null?"FOUND":"NOT FOUND"), "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"), "idTransaction=="+(idtransaction != null?"FOUND":"NOT FOUND"), "signature=="+(sigBase64 != null?"FOUND":"NOT FOUND"));
                        }

                        // Single failure exit for this handler; the message is also logged with
                        // the fixed code -28.
                        if(errorMsg != null) {
                            BREDError error = new BREDError("Échec de la demande", errorMsg, -28);
                            callback.failure(error);
                            Splunk.log("signDocumentWithAuth-getCertifAuthToken", "messageErreur=="+errorMsg, "erreur==-28");
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // A transport error from the signature post is logged and forwarded
                        // unchanged with its own code.
                        Splunk.log("signDocumentWithAuth-getSendSignDocURL", "erreurAppel=="+error.getErrorMessage(), "erreurCode=="+error.getErrorCode(), "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "documentID=="+documentID, "token=="+(jeton != null?"FOUND":"NOT FOUND"), "certificat=="+(certifBase64 != null?"FOUND":"NOT FOUND"), "idTransaction=="+(idtransaction != null?"FOUND":"NOT FOUND"), "signature=="+(sigBase64 != null?"FOUND":"NOT FOUND"));
                        callback.failure(error);
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                // A failed token request is logged with the same password-length check as in
                // getStringTosignDoc and forwarded unchanged.
                Splunk.log("signDocumentWithAuth-getCertifAuthToken", "erreurAppel=="+error.getErrorMessage(), "erreurCode=="+error.getErrorCode(), "cleTechnique=="+user.cleTechnique, "numerocontratipab=="+user.numeroContratIpab, "nom=="+user.nom, "hash=="+(SessionManager.newInstance().getPassword() != null && SessionManager.newInstance().getPassword().length() > 8));
                callback.failure(error);
            }
        });
    }
}
