/*
 * Message record mapped from JSON; liste holds nested messages of the same type, so one instance
 * can act as a container of messages or as a single message.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class SecureMessage implements Serializable {
    @Expose
    public String code_site;
    @Expose
    public String compte;
    @Expose
    public String date_corbeille;
    @Expose
    public String eole;
    @Expose
    public String objet;
    @Expose
    public ArrayList<SecureMessage> liste;
    @Expose
    public String corpsContenu;
    @Expose
    public String idmsg;
    @Expose
    public String idtiers;
    @Expose
    public String univers;
    @Expose
    public String sens;
    @Expose
    public String type_message;
    @Expose
    public boolean mobile;
    @Expose
    public boolean mailRecu;
    @Expose
    public boolean mailEnvoye;
    @Expose
    public boolean mailSecurise;
    /**
     * Read state arrives as a String rather than a boolean, so callers compare its text instead of
     * testing a flag.
     */
    @Expose
    public String lu;
    @Expose
    public String code_priorite;
    @Expose
    public boolean mailReponseEchue;
    @Expose
    public String date_message;
    @Expose
    public String popup;
    @Expose
    public String msg_parent;
    /**
     * The only private field here; this class gives it no accessor, so only reflection-based code
     * such as Gson reaches it.
     */
    @Expose
    private String envoye;
    @Expose
    public String emetteur;
    @Expose
    public String date_lecture;
}
