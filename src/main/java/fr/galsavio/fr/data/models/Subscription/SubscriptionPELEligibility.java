package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * Whether the user may open a housing savings plan, and from which accounts.
 */
public class SubscriptionPELEligibility implements Serializable {

	@Expose public List<SubscriptionPELAccount>	comptesEligibles;
	@Expose public boolean						presenceMineur;
	/**
	 * Private with a getter, unlike its siblings; false when the answer omits it.
	 */
	@Expose private boolean						controleMultiDetention;

	public boolean isControleMultiDetention() {
		return controleMultiDetention;
	}

}
