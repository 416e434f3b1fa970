/*
 * Holds a usage of a domiciliation, with a code, two labels, an enable flag and its list of
 * FlowBeneficiarySousUsage entries.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FlowBeneficiaryUsage implements Serializable {

	@Expose public List<FlowBeneficiarySousUsage> sousUsages;
	@Expose public String code;
	@Expose public boolean enable;
	@Expose public String libelle;
	@Expose public String libelleUsage;
}
