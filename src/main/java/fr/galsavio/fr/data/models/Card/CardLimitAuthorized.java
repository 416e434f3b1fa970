/*
 * Holds the allowed payment and withdrawal limits, each as a list of detail entries. The amounts
 * are boxed Double, so a key missing from the JSON leaves them null rather than zero.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CardLimitAuthorized implements Serializable {

	@Expose public List<CardLimitAuthorized.CardLimitAuthorizedDetailed> plafondsPaiementAutorise;
	@Expose public List<CardLimitAuthorized.CardLimitAuthorizedDetailed> plafondsRetraitAutorise;

	public static class CardLimitAuthorizedDetailed implements Serializable {

		@Expose public Double montantInterneGroupe;
		@Expose public Double montantInternational;
	}
}
