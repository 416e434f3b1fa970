/*
 * Serializable, Gson-exposed holder for one account line. It shares many field names with Poste,
 * followed by a block of fields of its own, and has no methods, so every value comes from
 * deserialization or direct assignment.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PEL implements Serializable {

	@Expose public String					codeSousPoste;
	@Expose public String					codeNature;
	/**
	 * Periodicity appears twice, as a PeriodiciteOperation object and as the plain periodicite and
	 * libellePeriodicite strings, and nothing here keeps them in step.
	 */
	@Expose public PeriodiciteOperation		periodiciteOperation;
	@Expose public String					periodicite;
	@Expose public String					numero;
	@Expose public String					numeroDossier;
	@Expose public String					numeroCompte;
	@Expose public String					libelleCompte;
	@Expose public String					libelle;
	@Expose public String					libellePeriodicite;
	@Expose public String					libellePoste;
	@Expose public String					libelleTitulaire;
	/**
	 * Rates are held as strings, so any arithmetic first needs parsing by the caller.
	 */
	@Expose public String					tauxActuariel;
	@Expose public String					tauxRemuneration;
	@Expose public String					tauxNominal;
	@Expose public String					tauxPrimeAnneeEnCours;
	@Expose public Monnaie					monnaie;
	@Expose public Somme					solde;
	/**
	 * Dates are primitive longs, so a missing value reads as 0 rather than null; treat 0 as unset,
	 * as Poste.toHashMap does.
	 */
	@Expose public long						date;
	@Expose public long						dateOuverture;
	@Expose public long						dateCoupons;
	@Expose public long						dateCarteMois;
	@Expose public long						dateTitres;
	@Expose public long						datePlusAncienneEcriture;
	/**
	 * These Boolean wrappers stay null when absent, unlike the primitive flags further down, which
	 * default to false.
	 */
	@Expose public Boolean					detenuParTiers;
	@Expose public long						dateMAJ;
	@Expose public Somme					plafond;
	@Expose public Somme					virementMin;
	@Expose public Somme					virementMax;
	@Expose public String					titulairePoste;
	@Expose public Boolean					titulaire;
	@Expose public Boolean					posteCarte;
	@Expose public Boolean					postePrincipal;
	@Expose public Somme					montantCoupons;
	@Expose public Somme					montantTitres;
	@Expose public Somme					montantCarte10;
	@Expose public Somme					montantCarteMois;
	@Expose public Boolean					consultable;
	@Expose public Boolean					postePortefeuille;
	@Expose public String					intitule;
	@Expose public String					numeroFormate;
	@Expose public Integer					entiteGestion;

	// Spécifiques PEL
	@Expose public String					numeroPoste		= null;
	/**
	 * From here the fields are specific to this type; the longs again read 0 and the two booleans
	 * false when the data lacks them.
	 */
	@Expose public long						dateProchainTraitement;
	@Expose public long						dateProchainVirement;
	@Expose public long						dateEcheance;
	@Expose public long						dateEcheancePEL;
	@Expose public long						derniereOperation;
	@Expose public boolean					flagVirementPermanent;
	@Expose public boolean					indicateurPrelevement;
	/**
	 * Amounts use Somme and stay null when absent.
	 */
	@Expose public Somme					montantOperation;
	@Expose public Somme					montantVirAuto;
	@Expose public Somme					dejaVerse;

}
