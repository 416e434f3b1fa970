/*
 * Describes one payment card as the card screens read it. Amounts are doubles, identifiers and
 * URLs are strings, limit detail sits in nested objects, and many boolean flags come from the
 * server.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.PendingPlafondDetail;

import java.io.Serializable;

/**
 * A payment card. cardLimit and plafondSave cache the limits the card screens fetch for it, and
 * realIndex is its position in the full card list; those carry no Expose.
 */
public class Card implements Serializable {

	@Expose public String numeroFormat;
	@Expose public String type;
	@Expose public String titulaire;
	@Expose public String libelle;
	@Expose public double montantEncours;
	@Expose public String numeroCarteAff;
	@Expose public double retraitEnCours;
	@Expose public String urlAssurancesAssistances;
			/**
			 * This field has no Expose, so a Gson built to require Expose neither reads nor writes
			 * it; Java serialization still carries it because it is not transient.
			 */
			public CardLimit cardLimit;
	@Expose public boolean carteVerrouillee;
	@Expose public double montantDisponible;
	/**
	 * numCompte and numeroCompte further down are separate fields, each filled from its own JSON
	 * key.
	 */
	@Expose public String numCompte;
	@Expose public String urlAvantage;
	@Expose public boolean carteCreeJourJ;
	/**
	 * PendingPlafondDetail is shared with CardCurrentLimit and CardWithdrawLimit.
	 */
	@Expose public PendingPlafondDetail plafondPaiement;
	@Expose public double retraitDisponible;
	@Expose public boolean activationPaiementGlissantInfo;
	@Expose public boolean activationBoutonAssurancesAssistances;
	@Expose public boolean activationBoutonAvantages;
	@Expose public boolean activationBoutonDemandeCodeConfidentiel;
	@Expose public boolean activationBoutonGererPaiement;
	@Expose public boolean activationBoutonGererPlafond;
	@Expose public boolean activationBoutonOppositionCarte;
	@Expose public boolean activationBoutonVerifierCommercant;
	@Expose public boolean activationBoutonVerrouDeverrouCarte;
	@Expose public boolean activationMultiDevises;
	@Expose public boolean activationP3F;
	@Expose public boolean activationSmartPin;
	@Expose public boolean activationVoyageCB;
	@Expose public boolean carteMineur;
	@Expose public boolean chatBotMastercard;
			public CardCurrentLimit plafondSave;
	@Expose public boolean activationRetraitGlissantInfo;
	@Expose public String numeroCompte;
			/**
			 * This is a plain int with no Expose, so an Expose-only Gson leaves it at zero after
			 * parsing until something sets it.
			 */
			public int realIndex;
	@Expose public boolean typeCBPro;
	@Expose public String urlChatBotMastercard;
}
