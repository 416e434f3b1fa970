/*
 * The answers of the housing savings plan form as Gson-mapped fields: the support and debited
 * accounts, the protection choice, permanent transfer details, dates, duration, opening amount and
 * periodicity. Every field but protection is a String, so amounts and dates keep whatever format
 * they are written in.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionPELFormAnswer implements Serializable {

	@Expose public String compteSupport;
	@Expose public String intitulePosteDebit;
	@Expose public boolean protection;
	@Expose public String compteVirPerm;
	@Expose public String cotisation;
	@Expose public String dateDernierVir;
	@Expose public String dateEcheance;
	@Expose public String dateVir;
	@Expose public String duree;
	@Expose public String intituleCompte;
	@Expose public String libelleCompte;
	@Expose public String libellePosteDebit;
	@Expose public String libellePosteVirPerm;
	@Expose public String montantOuverture;
	@Expose public String montantVirPerm;
	@Expose public String nomTiers;
	@Expose public String numCompteDebit;
	@Expose public String periodicite;
}
