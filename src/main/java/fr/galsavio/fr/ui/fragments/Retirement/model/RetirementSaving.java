/*
 * Saving projection attached to a simulation result, holding pension, capital and savings amounts,
 * dates as long values and a favourite flag, all marked @Expose for Gson.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RetirementSaving implements Serializable {

    @Expose
    public String id;

    @Expose
    public String civilite;

    @Expose
    public double actualPension;

    @Expose
    public double objectifPension;

    @Expose
    public double capitalConstitutif;

    @Expose
    public double epargne;

    @Expose
    public long dateNaissance;

    @Expose
    public long dateDebut;

    @Expose
    public long dateDepart;

    @Expose
    public long dateFin;

    @Expose
    public boolean favorite;
}
