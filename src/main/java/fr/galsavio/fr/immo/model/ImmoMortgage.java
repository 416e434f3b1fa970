/*
 * One loan file: ids, status and labels, a set of milestone timestamps for reflection, documents
 * and signature deadlines, a document list typed as Object, and a step record with its date and
 * label.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoMortgage implements Serializable {

    @Expose
    public String idDossier;
    @Expose
    public String etatDossierLibelle;
    @Expose
    public String signatairesLabel;
    @Expose
    public String objet;
    @Expose
    public String type;
    @Expose
    public String libelle;
    @Expose
    public long date;
    @Expose
    public long dateReflexion;
    @Expose
    public long dateFinReflexion;
    @Expose
    public long dateLimiteDocuments;
    @Expose
    public long dateSignature;
    @Expose
    public long dateLimiteSignature;
    @Expose
    public long dateAccuseReception;
    @Expose
    public String etatDossier;
    @Expose
    public ArrayList<Object> documents;
    @Expose
    public ImmoMortgageSuiviEtapeTiers suiviEtapeTiers;
}
