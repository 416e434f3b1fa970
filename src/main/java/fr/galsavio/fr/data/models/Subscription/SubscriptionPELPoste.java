/*
 * A debit poste offered by the housing savings plan form, with its label, name, number and key.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionPELPoste implements Serializable {

	@Expose public String libelle;
	@Expose public String nom;
	@Expose public String numero;
	@Expose public String key;
}
