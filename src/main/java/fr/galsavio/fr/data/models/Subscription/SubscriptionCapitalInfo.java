/*
 * Gson-read data for subscribing capital shares: the support account, the eligible accounts and
 * pending requests, the share value and limits, the participation and debit date labels, and links
 * to documents. The nested EpaDif and Questionnaire types hold flags that come with it.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;

import java.io.Serializable;
import java.util.List;

public class SubscriptionCapitalInfo implements Serializable {

	@Expose public Account compteSupport;
	@Expose public EpaDif epaDif;
	@Expose public List<Account> comptesEligibles;
	@Expose public double dps;
	@Expose public double valeurPart;
	@Expose public boolean isQuestionnaireDisplayed;
	@Expose public String libelleDateParticipation;
	@Expose public String libelleDatePrelevement;
	@Expose public Questionnaire questionnaire;
	@Expose public List<Account> comptesDemandesEnCours;
	@Expose public String lienEnSavoirPlusPDF;
	@Expose public String lienFicheEpa;
	@Expose public String lienNotice;
	@Expose public double montantParts;
	@Expose public double montantPartsMax;
	@Expose public int nbDroitPartMax;
	@Expose public int nbParts;

	/**
	 * Flags read under the epaDif key; being primitive booleans, both stay false when the server
	 * omits them.
	 */
	public static class EpaDif implements Serializable {
		@Expose public boolean flagRealisation;
		@Expose public boolean flagValidite;
	}

	/**
	 * Only the questionnaire's valid flag is read; Gson ignores any other key in that object.
	 */
	public static class Questionnaire implements Serializable {
		@Expose public boolean valid;
	}
}
