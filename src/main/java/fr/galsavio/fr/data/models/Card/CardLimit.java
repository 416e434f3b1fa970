/*
 * Holds card limit choices: plafondNormal as text and the available values as boxed Doubles;
 * CardlimitCheck is a separate answer with one flag.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CardLimit implements Serializable {

	@Expose public String plafondNormal;
	@Expose public List<Double> plafondDisponible;

	public static class CardlimitCheck implements Serializable {

		@Expose public boolean demandeAutreModif;
	}
}
