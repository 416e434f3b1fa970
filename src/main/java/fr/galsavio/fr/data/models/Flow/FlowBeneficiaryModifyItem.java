/*
 * Holds an editable beneficiary: the same id, name and Domiciliations holder as
 * FlowBeneficiaryItem, plus postal address fields and a country label.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowBeneficiaryModifyItem implements Serializable {

	@Expose public FlowBeneficiaryItem.Domiciliations domiciliations;
	@Expose public String nomOuRaisonSociale;
	@Expose public String adresse1;
	@Expose public String codePostal;
	@Expose public String id;
	@Expose public String libellePaysBeneficiaire;
	@Expose public String ville;
	@Expose public String adresse2;

}
