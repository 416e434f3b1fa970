package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * dateEffet is the contract's start date (epoch milliseconds).
 */
public class LifeInsuranceInfoContractDetail implements Serializable {

	/**
	 * An absent date also reads as 0, which is the epoch start itself.
	 */
	@Expose public long dateEffet;

}
