package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The step a distance-selling file is at on the third party's side.
 */
public class SubscriptionVADEtapeTiers implements Serializable {

	/**
	 * Text of the step as given; null when absent.
	 */
	@Expose public String etapeLabel;

}
