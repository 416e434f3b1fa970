/*
 * Gson wraps the payload in a contrat object. Its montantContrat and plusMoinsValue arrive as
 * strings rather than numbers, and compartiments lists LifeInsuranceCompartiment entries.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A contract's value, gain or loss, and compartments.
 */
public class LifeInsuranceDetail implements Serializable {

	@Expose public Contrat contrat;

	public static class Contrat implements Serializable {
		@Expose public String							montantContrat;
		@Expose public String							plusMoinsValue;
		@Expose public List<LifeInsuranceCompartiment>	compartiments;
	}

}
