/*
 * Settings of the housing savings plan form read by Gson: debit postes, periodicities, initial
 * deposit and duration ranges, the protection fee and the monthly deposit bounds.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SubscriptionPELForm implements Serializable {

	@Expose public List<SubscriptionPELPoste> postesSelect;
	@Expose public List<SubscriptionPeriodicity> listePeriodicite;
	/**
	 * Boxed Integer bounds are null when absent; the monthly bounds come as text.
	 */
	@Expose public Integer versementInitialMax;
	@Expose public Integer versementInitialMin;
	@Expose public String compteChoisiLabel;
	@Expose public double cotisationProtectionEpargne;
	@Expose public Integer dureeMax;
	@Expose public Integer dureeMin;
	@Expose public boolean protectionEpargne;
	@Expose public String versementMensuelMax;
	@Expose public String versementMensuelMin;
}
