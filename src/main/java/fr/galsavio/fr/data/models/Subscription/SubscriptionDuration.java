/*
 * Allowed duration range of a subscription, from dureeMin to dureeMax, read by Gson.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionDuration implements Serializable {

	@Expose public int dureeMin;
	@Expose public int dureeMax;
}
