/*
 * Wide Gson-exposed model for the detail of a pending request. It gathers fields for several kinds
 * of request, including card limits and blocking, geoblocking, fund orders and deferred-debit
 * cards, and has no methods. A field that is never set keeps its Java default: null for
 * references, false for booleans and 0 for numbers.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Card.CardWithdrawLimit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PendingApplicationDetail implements Serializable {

	/**
	 * Amount, date, duration and limit values here are strings, so any conversion is left to the
	 * caller.
	 */
	@Expose public String			leNom;
	@Expose public String			lePrenom;
	@Expose public String			leType;
	@Expose public String			laDate;
	@Expose public String			laReponse;
	@Expose public String			laReponseMsg;
	@Expose public String			leMontant;
	@Expose public String			laDuree;
	@Expose public String			nomCommercant;
	@Expose public String			lePlafond;
	@Expose public String			leLibelle;
	@Expose public String			nombre;
	@Expose public String			duree;
	@Expose public String			nouveauPlafond;
	@Expose public String			prenom;
	@Expose public String			nom;
	@Expose public String			idCompte;

	@Expose public String			numeroCompte;
	@Expose public String			libelleTiers;
	@Expose public String			numero;
	@Expose public String			intitule;
	@Expose public String			type;
	@Expose public String			libelleCarte;
	@Expose public String			civilite;
	@Expose public String			libelle;
	@Expose public String			libCompte;
	/**
	 * With Gson's default naming these snake_case fields match keys of the same spelling; a naming
	 * policy set on the Gson instance would change that.
	 */
	@Expose public String			num_cb;
	@Expose public String			num_cb_aff;
	@Expose public String			motifOpposition;
	@Expose public String			dateCreation;
	@Expose public String			dateFin;
	/**
	 * Geoblocking comes in three forms, a flag string, a single zone string and a list of zones,
	 * and none is derived from another here.
	 */
	@Expose public String			geoblocking;
	@Expose public String			zoneGeoblocking;
	@Expose public List<String>		zonesGeoblocking;
	@Expose public boolean			isBlocked;
	@Expose public boolean			codeUnique;
	@Expose public boolean			reattributionCarteSuiteOpposition;
	/**
	 * Limits are nested objects, PendingPlafondDetail for payment and CardWithdrawLimit for
	 * withdrawal, and each is null when absent.
	 */
	@Expose public PendingPlafondDetail plafondPaiement;
	@Expose public CardWithdrawLimit listePlafondRetrait;
	@Expose public String			dateDispoDebut;
	@Expose public String			dateDispoFin;
	@Expose public String			numeroCarte;
	@Expose public String			typeCarte;
	@Expose public String			etat;
	@Expose public boolean			activationDevise;
	@Expose public boolean			gestionPaiement;

	// PE
	@Expose public String			processus;
	@Expose public boolean			souscription;
	@Expose public Currency			devise;
	@Expose public String			valeurDevise;
	@Expose public String			valeurFranc;
	/**
	 * Primitive doubles, so 0.0 covers both a real zero and an absent value.
	 */
	@Expose public double			nbParts;
	@Expose public double			montantParts;
	@Expose public FundOrder		dossier;
	@Expose public Agency			peoDeLivraison;
	/**
	 * The delivery date appears both as the laDateDouble string and as the dateLivraisonEnd long,
	 * filled separately.
	 */
	@Expose public String			laDateDouble;
	@Expose public long				dateLivraisonEnd;
	
	// Cartes à débit différé
	@Expose public String			titulaire;
	@Expose public Monnaie			monnaie;
	/**
	 * Starts as an empty list whenever the field initializer runs, as it does through the implicit
	 * no-argument constructor.
	 */
	@Expose public ArrayList<Account>	comptesEligibles	= new ArrayList<Account>();
	@Expose public String			inhibitionVad;
	@Expose public boolean			oppositionCarteBancaire;
	
}
