/*
 * Limits and rates for an opening deposit as Gson reads them, plus two fields that hold the user's
 * choice.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SubscriptionInitialDeposit implements Serializable {

	@Expose public int montantMax;
	@Expose public int montantMin;
	@Expose public List<SubscriptionPoste> listeCompteDebit;
	@Expose public int taux;
	@Expose public double tauxPrime;
			public Integer selectedAmount;
			public SubscriptionPoste selectedPoste;
}
