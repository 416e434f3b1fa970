/*
 * A label and value pair read by Gson, one entry of the accounts eligible for a housing savings
 * plan.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionPELAccount implements Serializable {

	@Expose public String label;
	@Expose public String value;
}
