/*
 * Holds a beneficiary's bank details: IBAN and BBAN, BIC, bank code, address parts, and the usages
 * and postes linked to them.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FlowBeneficiaryDomiciliation implements Serializable {

	@Expose public String iban;
	@Expose public String id;
	@Expose public String bban;
	@Expose public String typeDomiciliation;
	/**
	 * Usages nest FlowBeneficiaryUsage, which in turn nests FlowBeneficiarySousUsage.
	 */
	@Expose public List<FlowBeneficiaryUsage> usages;
	@Expose public String bic;
	@Expose public List<FlowBeneficiaryPoste> postes;
	@Expose public String adresseBanque1;
	@Expose public String adresseBanque2;
	@Expose public String codeBanque;
	@Expose public String codePostalBanque;
	@Expose public String paysBanque;
	@Expose public String villeBanque;
}
