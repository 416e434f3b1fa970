/*
 * Flat JSON-mapped record in which money values use Somme, dates are long values and rates come in
 * two forms.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class SavingsPosteDetails {
    @Expose
    public String numeroDossier;
    @Expose
    public String titulairePoste;
    @Expose
    public  String periodicite;
    @Expose
    public long dateEcheance;
    @Expose
    public long dateOuverture;
    @Expose
    public String libellePoste;
    @Expose
    public Somme montantCumulVersementPEP;
    @Expose
    public Somme montantRestantVersementPEP;
    @Expose
    public Somme montantVersementInitialPEP;
    @Expose
    public String optionFiscalePEP;
    /**
     * Kept as text, unlike the double rate fields below, so it must be parsed before it can be
     * used in arithmetic.
     */
    @Expose
    public String tauxRemuneration;
    @Expose
    public Somme interetsN1;
    /**
     * Primitive double, so a missing value reads as 0.0 and cannot be told apart from a real zero.
     */
    @Expose
    public double tauxActuariel;
    @Expose
    public Somme soldeDroitPrime;
    @Expose
    public double tauxNominal;
    @Expose
    public Somme soldeEnCoursAnnee;
    @Expose
    public Somme montantVirAuto;
    @Expose
    public double tauxPrimeAnneeEnCours;
    @Expose
    public Somme primeN;
    @Expose
    public Somme interetsN;
    @Expose
    public Somme plafond;
    @Expose
    public Somme montantIntPEL;
}
