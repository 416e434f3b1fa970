package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Transfer.Transfer;

/**
 * A permanent transfer of a corporate account, as the flows history lists it.
 */
public class FlowHistoryPermanent extends Transfer {

	/**
	 * Added to the Transfer fields inherited from the superclass.
	 */
	@Expose public String libelleCompteBeneficiaire;

}
