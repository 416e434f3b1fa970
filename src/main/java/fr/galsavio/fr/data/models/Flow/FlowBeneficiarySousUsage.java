/*
 * Holds a sub-usage under a FlowBeneficiaryUsage, with a code, two labels and enable and show
 * flags.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowBeneficiarySousUsage implements Serializable {

	@Expose public boolean enable;
	@Expose public String libelle;
	@Expose public String code;
	@Expose public boolean show;
	@Expose public String libelleSousUsage;
}
