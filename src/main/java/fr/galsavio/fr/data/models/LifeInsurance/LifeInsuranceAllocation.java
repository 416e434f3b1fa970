/*
 * One allocation line of a contract: an amount (montant) held as a double, and its label
 * (libelle).
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class LifeInsuranceAllocation implements Serializable {

	@Expose public double montant;
	@Expose public String libelle;
}
