/*
 * Holds a withdrawal limit set: one montantPlafond double plus four PendingPlafondDetail blocks,
 * one for each scope named in the field suffixes.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.PendingPlafondDetail;

import java.io.Serializable;

public class CardWithdrawLimit implements Serializable {

	@Expose public double montantPlafond;
	@Expose public PendingPlafondDetail plafondRetraitGlobal;
	@Expose public PendingPlafondDetail plafondRetraitNational;
	@Expose public PendingPlafondDetail plafondRetraitInternational;
	@Expose public PendingPlafondDetail plafondRetraitInterneGroupe;

}
