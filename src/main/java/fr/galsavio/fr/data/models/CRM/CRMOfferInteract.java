package fr.galsavio.fr.data.models.CRM;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The CRM server's answer: the offer to show, if any.
 */
public class CRMOfferInteract implements Serializable {

	/**
	 * Null when the server sends no offer, so check it before use.
	 */
	@Expose public CRMOffer offerInteract;

}
