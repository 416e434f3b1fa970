/*
 * Holds a beneficiary's id and name. Domiciliations is a nested holder that pairs a list of
 * domiciliations with a list of postes, and FlowBeneficiaryModifyItem reuses it.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FlowBeneficiaryItem implements Serializable {

	@Expose public Domiciliations domiciliations;
	@Expose public String id;
	@Expose public String nomOuRaisonSociale;

	public static class Domiciliations implements Serializable {
		@Expose public List<FlowBeneficiaryDomiciliation> domiciliations;
		@Expose public List<FlowBeneficiaryPoste> postes;
	}
}
