/*
 * Serializable summary of one financing file: creation and bank-acceptance dates, its projects,
 * amounts, labels, status and several state flags, all read through Gson's @Expose fields.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoCollect implements Serializable
{

    @Expose
    public long dateAcceptationBanque;
    @Expose
    public long dateCreation;
    @Expose
    public ArrayList<ImmoCollectProject> projets;
    /**
     * montantFinancement is a double while montantTotalProjet is kept as a String, so comparing
     * the two needs parsing first.
     */
    @Expose
    public double montantFinancement;
    @Expose
    public String montantTotalProjet;
    @Expose
    public String numero;
    @Expose
    public String libelleProjet;
    @Expose
    public String libelleEmprunteur;
    @Expose
    public boolean completed;
    @Expose
    public boolean dossierAccepteBanque;
    @Expose
    public boolean dossierBackOffice;
    @Expose
    public ArrayList<Object> emprunteurs;
    @Expose
    public String etatDossier;
    @Expose
    public boolean contactFinancements;

}
