/*
 * Carries one currency's details as Gson fields. Under Gson's default naming, each exposed field
 * maps to the JSON key with its own name. Most rates are strings, while coursFixing,
 * coursMayenScriptural and nbDeciamles are ints.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Currency implements Serializable {

    public static final long serialVersionUID = 1L;

    @Expose
    public String code;
    @Expose
    public int nbDeciamles;
    @Expose
    public String nom;
    @Expose
    public String libelle;
    @Expose
    public int coursFixing;
    @Expose
    public String coursAchatBillet;
    @Expose
    public String coursVenteBillet;
    @Expose
    public String coursAchatCheque;
    @Expose
    public String coursVenteCheque;
    @Expose
    public String dateMajCours;
    @Expose
    public String heureMajCours;
    @Expose
    public int coursMayenScriptural;
}
