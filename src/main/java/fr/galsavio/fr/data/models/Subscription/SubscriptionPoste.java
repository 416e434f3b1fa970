/*
 * A debit account offered for deposits, with its title, formatted and raw number, and label.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionPoste implements Serializable {

	@Expose public String intitule;
	@Expose public String numeroFormate;
	@Expose public String libelle;
	@Expose public String numero;
}
