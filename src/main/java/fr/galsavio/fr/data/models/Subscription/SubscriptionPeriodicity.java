/*
 * A deposit periodicity read by Gson: its label, its code, its length in months and its minimum
 * amount.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionPeriodicity implements Serializable {

	@Expose public int montantMin;
	@Expose public int nombreDeMois;
	@Expose public String libelle;
	@Expose public int code;
}
