/*
 * Gson nests the details one level down: contrat holds infosContrat, whose only field is the start
 * date dateEffet.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A contract's general information.
 */
public class LifeInsuranceInfo implements Serializable {

	@Expose public Contrat contrat;

	public static class Contrat implements Serializable {
		@Expose public LifeInsuranceInfoContractDetail infosContrat;
	}

}
