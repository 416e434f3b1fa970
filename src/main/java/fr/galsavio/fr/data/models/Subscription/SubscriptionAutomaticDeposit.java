/*
 * Limits for a periodic deposit of a subscription form: the allowed periodicities, the debit
 * accounts and the amount range from montantMin to montantMax.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SubscriptionAutomaticDeposit implements Serializable {

	@Expose public List<SubscriptionPeriodicity> listePeriodicite;
	@Expose public int montantMin;
	@Expose public List<SubscriptionPoste> listeCompteDebit;
	@Expose public int montantMax;
	@Expose public boolean versementFacultatif;
}
