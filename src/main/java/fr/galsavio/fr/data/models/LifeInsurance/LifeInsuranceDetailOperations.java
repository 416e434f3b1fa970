/*
 * List of a contract's operations under listeOperations. Each operation holds its date as a long
 * (dateOp), and its amount, nature and status as strings, so amounts must be parsed before any
 * arithmetic.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class LifeInsuranceDetailOperations implements Serializable {

	@Expose public List<LifeInsuranceDetailOperations.LifeInsuranceDetailOperation> listeOperations;

	public static class LifeInsuranceDetailOperation implements Serializable {

		@Expose public long dateOp;
		@Expose public String montantOp;
		@Expose public String natureOp;
		@Expose public String statutOp;
	}
}
