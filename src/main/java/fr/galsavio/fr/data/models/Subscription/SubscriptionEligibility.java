/*
 * Eligibility result for a subscription as Gson reads it: the multiple-holding, tax-residence and
 * residence checks, whether minors are present, and a list of accounts.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;

import java.io.Serializable;
import java.util.List;

public class SubscriptionEligibility implements Serializable {

	@Expose public boolean controleMultiDetention;
	@Expose public boolean controleResidenceFiscale;
	@Expose public List<Account> listeComptes;
	@Expose public boolean controleResidence;
	@Expose public boolean presenceMineurs;
}
