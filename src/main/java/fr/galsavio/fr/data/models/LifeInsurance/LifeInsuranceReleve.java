/*
 * Gson wraps the statement content in a single releve field of type LifeInsuranceReleveDetail.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A contract's statement.
 */
public class LifeInsuranceReleve implements Serializable {

	@Expose public LifeInsuranceReleveDetail releve;

}
