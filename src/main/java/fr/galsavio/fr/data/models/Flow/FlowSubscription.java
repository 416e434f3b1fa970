/*
 * Holds an entity's flow subscription: idPM, name, a subscribed flag, the contract number and two
 * account counts kept as ints.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowSubscription implements Serializable {

	@Expose public String idPM;
	@Expose public String raisonSociale;
	@Expose public boolean souscriptionFlux;
	@Expose public String numeroContrat;
	@Expose public int nbComptes;
	@Expose public int nbTotalComptes;
}
