package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One transfer of a batch. The server may also answer with a wrapper whose virements holds the
 * batch's transfers.
 */
public class FlowRemiseDetail implements Serializable {

	/**
	 * Reuses FlowSignatureDetail's beneficiary type.
	 */
	@Expose public FlowSignatureDetail.EntiteCrediteurExt entiteCrediteurExt;
	@Expose public String motif;
	@Expose public String reference;
	@Expose public String deviseCredite;
	@Expose public double montant;
	/**
	 * Null when the JSON has no virements key, so check it before iterating.
	 */
	@Expose public ArrayList<FlowRemiseDetail> virements;
	@Expose public String typeBeneficiaire;
}
