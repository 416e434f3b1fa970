/*
 * Holds the title, message, numeric code and optional alert code of a failed request. An error is
 * built directly, through the static factories, or from a Volley error's HTTP response.
 * CRMVolleyApiClient creates these objects and passes them to Callback.failure. The getters expose
 * each field, and toString joins title, message and code into one bracketed line.
 */
package fr.galsavio.fr.core.network;

import android.util.Log;

import com.android.volley.VolleyError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.App;

import java.io.Serializable;

/**
 * Class to contain CRM error datas
 */
public class BREDError implements Serializable {

    private String errorTitle;

    private String errorMessage;

    private int errorCode;
    /**
     * Read once, when the class is initialised, through App.context(), so that context must
     * already be usable the first time this class is touched.
     */
    private static final String SERVER_MSG_ERROR = App.context().getResources().getString(R.string.server_connection_failed_message);

    private String alertCode;

    public BREDError() {

    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }


    @Override
    public String toString() {
        return "[" + errorTitle + "][" + errorMessage + "][" + errorCode + "]";
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Code 100 is the same code CRMVolleyApiClient gives a failure that has no network response.
     */
    public static BREDError defaultError() {
        return new BREDError("Échec de la demande", SERVER_MSG_ERROR, 100);
    }

    public static BREDError defaultError(String message) {
        return new BREDError("Échec de la demande", message, 100);
    }

    /**
     * The message is e.getMessage(), which is null for exceptions created without a message; the
     * caller chooses the code.
     */
    public static BREDError exceptionError(Exception e, int errorCode) {
        return new BREDError("Service interne ne répond pas", e.getMessage(), errorCode);
    }

    /**
     * Instanciate error without reason
     *
     * @param errorTitle   a title for error
     * @param errorMessage a message
     * @param errorCode    an error code
     */
    public BREDError(String errorTitle, String errorMessage, int errorCode) {
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * Instanciate error with reason
     *
     * @param errorTitle   a title for error
     * @param errorMessage a message
     * @param errorCode    an error code
     * @param alertCode    an alert code, kept only if not null
     */
    public BREDError(String errorTitle, String errorMessage, int errorCode, String alertCode) {
        this.errorTitle = errorTitle;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        // A null alertCode leaves the field at its default null, so getAlertCode returns null in
        // both cases.
        if(alertCode != null)
        {
        this.alertCode = alertCode;}
        Log.e("ALERTCODE", "alertCode ----> "+alertCode);
    }

    /**
     * For example, a 404 whose body is "not found" gives that message and code 404. An error with
     * no networkResponse gives the fixed default message and code 666. A null error leaves every
     * field unset: null strings and code 0.
     */
    public BREDError(VolleyError error){
        if(error != null){
            errorTitle = "Échec de la demande";
            if(error.networkResponse!=null){
                try {
                    // Decodes the whole body as UTF-8; if decoding throws, errorMessage stays null
                    // but the status code is still recorded.
                    String s = new String(error.networkResponse.data, "UTF-8");
                    this.errorMessage = s;
                } catch (Exception exception) {

                }
                errorCode = error.networkResponse.statusCode;
            }else{
                errorMessage = "MESSAGE ERREUR DEFAULT";
                errorCode = 666;
            }
        }
    }


    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAlertCode() {
        return alertCode;
    }
}
