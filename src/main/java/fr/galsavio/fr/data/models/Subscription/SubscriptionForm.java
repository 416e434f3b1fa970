/*
 * Server-given settings of a subscription form: the initial and automatic deposit limits, the
 * allowed duration, the savings-protection fee and flags for withdrawals by minors aged 12 and 16.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionForm implements Serializable {

	@Expose public SubscriptionInitialDeposit versementInitialDto;
	@Expose public ProtectionEpargne protectionEpargne;
	@Expose public boolean retraitMineur12;
	@Expose public SubscriptionAutomaticDeposit versementAutomatiqueDto;
	@Expose public SubscriptionDuration dureeDto;
	/**
	 * Gson matches this field by its name, so renaming it changes the key it reads.
	 */
	@Expose public boolean potectionEpargneSelected;
	@Expose public boolean retraitMineur16;

	public static class ProtectionEpargne implements Serializable {
		@Expose public double montantCotisation;
	}
}
