/*
 * Holds one message as mapped by Gson, with @SerializedName linking snake_case JSON keys to
 * camelCase fields. getDate turns the dateMessage string into a Date on demand.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Message implements Serializable {

    public static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("code_priorite")
    public Integer codePriorite;

    @Expose
    public String emetteur;

    @Expose
    @SerializedName("type_message")
    public String typeMessage;

    @Expose
    @SerializedName("date_lecture")
    public String dateLecture;

    @Expose
    public String idmail;

    @Expose
    @SerializedName("code_site")
    public String codeSite;

    @Expose
    public String idtiers;

    @Expose
    @SerializedName("mail_destinataire")
    public String mailDestinataire;

    /**
     * The Boolean flags in this class are boxed, so any of them is null when the JSON omits it; lu
     * and envoye are plain strings.
     */
    @Expose
    public Boolean mailSecurise;

    @Expose
    public String envoye;

    @Expose
    public String objet;

    @Expose
    public Boolean mailEnvoye;

    @Expose
    public String corpsContenu;

    @Expose
    public Boolean mailReponseEchue;

    @Expose
    public String piece_jointe;

    @Expose
    @SerializedName("nature_message")
    public String natureMessage;

    @Expose
    public String compte;

    @Expose
    public String sens;

    @Expose
    public String destinataire;

    @Expose
    @SerializedName("mail_emetteur")
    public String mailEmetteur;

    @Expose
    public String dossier;

    @Expose
    @SerializedName("date_message")
    public String dateMessage;

    @Expose
    public String univers;

    @Expose
    public String idmsg;

    @Expose
    public String mobile;

    @Expose
    public String popup;

    @Expose
    public Boolean mailRecu;

    @Expose
    public String lu;

    @Expose
    public String contentAEnregistrer;

    @Expose
    @SerializedName("date_corbeille")
    public String dateCorbeille;

    @Expose
    @SerializedName("msg_parent")
    public String msgParent;

    @Expose
    public Boolean eole;

    /**
     * Builds a fresh SimpleDateFormat on each call, so no formatter is shared across threads.
     * Parsing reads yyyy-MM-dd from the start of the string and ignores any trailing text, giving
     * midnight in the default time zone. With default leniency, a month of 13 rolls into the next
     * year. Only ParseException is caught: it is printed and null is returned, so callers must
     * handle a null Date.
     */
    public Date getDate() {
        SimpleDateFormat dateFormattedAPI = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return dateFormattedAPI.parse(dateMessage);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
