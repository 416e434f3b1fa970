/*
 * Bank branch record that map clustering can display. It is filled in two ways: Gson maps exposed
 * fields using the snake_case keys from @SerializedName, while loadWithJSON reads a differently
 * shaped org.json object. The ClusterItem methods return the position, the title and a snippet
 * taken from getFullAddress. loadWithJSON never sets coordinates, title or identifier, so those
 * must be set some other way before the item is shown on a map.
 */
package fr.galsavio.fr.data.models;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankOffice implements ClusterItem, Serializable {

    public static final long serialVersionUID = 1L;

    @Expose
    public String zipCode;

    @Expose
    public String town;

    @Expose
    public String title;

    @Expose
    public String street;

    @Expose
    public double latitude;

    @Expose
    public double longitude;

    @Expose
    public String identifier;

    @Expose
    public boolean hasATM;

    @Expose
    public boolean hasInternalCashDispenser;

    @Expose
    public boolean hasExternalCashDispenser;

    @Expose
    public String url;

    @Expose
    @SerializedName("bred_agence_peo")
    public String bredAgencePeo;

    @Expose
    @SerializedName("bred_agence_telephone")
    public String bredAgenceTelephone;

    @Expose
    @SerializedName("bred_agence_fax")
    public String bredAgenceFax;

    @Expose
    @SerializedName("bred_agence_horaires_ouverture")
    public String bredAgenceHorairesOuverture;

    @Expose
    @SerializedName("bred_agence_services_proposes")
    public String bredAgenceServicesProposes;

    @Expose
    @SerializedName("bred_agence_texte_complementaire")
    public String bredAgenceTexteComplementaire;

    @Expose
    @SerializedName("bred_agence_email")
    public String bredAgenceEmail;

    @Expose
    @SerializedName("bred_agence_acces_handicapes")
    public boolean bredAgenceAccesHandicapes;

    @Expose
    @SerializedName("bred_agence_borne_pleiade")
    public boolean bredAgenceBornePleiade;

    @Expose
    @SerializedName("bred_agence_centre_affaires")
    public boolean bredAgenceCentreAffaires;

    @Expose
    @SerializedName("bred_agence_centre_patrimonial")
    public boolean bredAgenceCentrePatrimonial;

    @Expose
    @SerializedName("bred_agence_coffre")
    public boolean bredAgenceCoffre;

    @Expose
    @SerializedName("bred_agence_distributeurs")
    public boolean bredAgenceDistributeurs;

    @Expose
    @SerializedName("bred_agence_point_expert")
    public boolean bredAgencePointExpert;

    @Expose
    @SerializedName("bred_agence_point_bourse")
    public boolean bredAgencePointBourse;

    @Expose
    @SerializedName("bred_agence_change")
    public boolean bredAgenceChange;

    @Expose
    @SerializedName("bred_agence_point_internet")
    public boolean bredAgencePointInternet;

    @Expose
    @SerializedName("bred_agence_centre_tpe")
    public boolean bredAgenceCentreTpe;

    @Expose
    @SerializedName("creation_date")
    public String creationDate;

    @Expose
    @SerializedName("modification_date")
    public String modificationDate;

    @Expose
    @SerializedName("call_price")
    public String callPrice;

    // Attribut data model
    public float distance;

    /**
     * Sets fields in this order: zip code and town, phone and fax, yes/no flags, then street and
     * hours. Street and hours each sit in their own try, so a missing nested object leaves only
     * that field untouched and parsing continues.
     */
    public void loadWithJSON(JSONObject jsonAgency) {

        Log.e("DEBUG_PARSE", "object : " + jsonAgency);

        // "zipCode" may hold both the zip code and the town, separated by a space
        String[] full_town = jsonAgency.optString("zipCode").split(" ");
        // optString returns "" for a missing key, so the split always yields at least one element.
        // "75012 Paris" gives zipCode "75012" and town "Paris", but "75012 Saint Denis" keeps only
        // "Saint" as the town.
        this.zipCode = full_town[0];

        if (full_town.length > 1)
            this.town = full_town[1];
        // The fallback applies only while town is still null. A town already set on this object
        // survives when the zip text has no space, and a missing "town" key gives "".
        if (this.town == null)
            this.town = jsonAgency.optString("town");

        this.bredAgenceTelephone = jsonAgency.optString("bredAgenceTelephone");
        this.bredAgenceFax = jsonAgency.optString("bredAgenceFax");
        // A flag is true only for "oui" in any letter case. Any other text, or a missing key,
        // gives false.
        this.bredAgencePointExpert = "oui".equalsIgnoreCase(jsonAgency.optString("bredAgencePointExpert"));
        this.bredAgencePointInternet = "oui".equalsIgnoreCase(jsonAgency.optString("bredAgencePointInternet"));
        this.bredAgenceCoffre = "oui".equalsIgnoreCase(jsonAgency.optString("bredAgenceCoffre"));
        this.bredAgenceAccesHandicapes = "oui".equalsIgnoreCase(jsonAgency.optString("bredAgenceAccesHandicapes"));
        this.hasInternalCashDispenser = "oui".equalsIgnoreCase(jsonAgency.optString("hasInternalCashDispenser"));
        this.hasExternalCashDispenser = "oui".equalsIgnoreCase(jsonAgency.optString("hasExternalCashDispenser"));
        this.bredAgenceBornePleiade = "oui".equalsIgnoreCase(jsonAgency.optString("bredAgenceBornePleiade"));

        try {
            // Street is the first entry of bredAgenceAdresse.p.content. If any level is missing, a
            // JSONException is thrown and caught, and street keeps its previous value.
            this.street = jsonAgency.getJSONObject("bredAgenceAdresse").getJSONObject("p").getJSONArray("content")
                    .getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray jsonContentHoraire = jsonAgency.getJSONObject("bredAgenceHorairesOuverture").getJSONObject("p")
                    .getJSONArray("content");
            this.bredAgenceHorairesOuverture = "";
            // Every element is examined, including the last.
            for (int i = 0; i < jsonContentHoraire.length(); i++) {

                String horaire = jsonContentHoraire.getString(i);

                // Skips empty entries, a lone newline and the literal text "null".
                if (horaire == null || horaire.equalsIgnoreCase("null") || horaire.equalsIgnoreCase("")
                        || horaire.equalsIgnoreCase("\n"))
                    continue;

                // Keeps entries naming Monday through Saturday in French, either capitalised or
                // all lowercase, each followed by a newline. For example, ["Lundi 9h-18h",
                // "Fermé", "samedi 9h-12h"] gives "Lundi 9h-18h\nsamedi 9h-12h\n". Sunday and
                // all-caps names never match.
                if (horaire.contains("Lundi") || horaire.contains("Mardi") || horaire.contains("Mercredi")
                        || horaire.contains("Jeudi") || horaire.contains("Vendredi") || horaire.contains("Samedi")) {
                    this.bredAgenceHorairesOuverture += horaire + "\n";
                } else if (horaire.contains("lundi") || horaire.contains("mardi") || horaire.contains("mercredi")
                        || horaire.contains("jeudi") || horaire.contains("vendredi") || horaire.contains("samedi")) {
                    this.bredAgenceHorairesOuverture += horaire + "\n";
                }
            }

            // If nothing matched, uses the raw first entry, so ["Sur rendez-vous"] gives "Sur
            // rendez-vous" with no trailing newline. An empty array makes getString(0) throw, and
            // the catch leaves the field as "".
            if (this.bredAgenceHorairesOuverture.isEmpty() && jsonContentHoraire.getString(0) != null)
                this.bredAgenceHorairesOuverture = jsonContentHoraire.getString(0);

            Log.e("DEBUG_PARSE", "bredAgenceHorairesOuverture FIN : " + this.bredAgenceHorairesOuverture);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public LatLng getPosition() {
        // Builds a new LatLng on each call from the current coordinates.
        return new LatLng(this.latitude, this.longitude);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        // The map info snippet is the two-line address.
        return getFullAddress();
    }

    public String getFullAddress() {
        // Concatenation prints null parts as "null". Street "1 rue X", zip "75012" and town
        // "Paris" give "1 rue X\n75012 Paris".
        return street + "\n" + zipCode + " " + this.town;
    }

}
