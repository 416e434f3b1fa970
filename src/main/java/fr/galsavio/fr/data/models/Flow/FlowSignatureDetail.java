/*
 * Holds the detail of one operation in a signature flow: the external entity credited, the
 * credited account's label and formatted number, motif, reference, both currencies and the amount.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowSignatureDetail implements Serializable {

	/**
	 * FlowRemiseDetail also uses EntiteCrediteurExt, so a change to it alters both models.
	 */
	@Expose public EntiteCrediteurExt entiteCrediteurExt;
	@Expose public String compteCrediteurLibelle;
	@Expose public String compteCrediteurNumeroFormate;
	@Expose public String motif;
	@Expose public String reference;
	@Expose public String deviseCredite;
	@Expose public String deviseDebite;
	@Expose public double montant;

	/**
	 * The external beneficiary credited, with its bank details.
	 */
	public static class EntiteCrediteurExt implements Serializable {
		@Expose public String nomOuRaisonSociale;
		@Expose public FlowBeneficiaryDomiciliation domiciliation;
	}
}
