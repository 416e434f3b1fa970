/*
 * An account's eligibility: an int statut, plus numero and nom. listeComptes nests further entries
 * of the same type.
 */
package fr.galsavio.fr.data.models.Paylib;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class PaylibEligibility implements Serializable {

	@Expose public int statut;
	@Expose public String numero;
	@Expose public List<PaylibEligibility> listeComptes;
	@Expose public String nom;
}
