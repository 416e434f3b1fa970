/*
 * Holds a currency rate record that nests itself. coursDevises lists further DeviseTaux, each with
 * a SWIFT code and a TauxDeChange made of two doubles.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviseTaux implements Serializable {

	@Expose public TauxDeChange tauxDeChange;
	@Expose public String typeDeviseSwiftCode;
	@Expose public ArrayList<DeviseTaux> coursDevises;

	public static class TauxDeChange implements Serializable {
		@Expose public double coursAchatStobi;
		@Expose public double coursVenteStobi;
	}
}
