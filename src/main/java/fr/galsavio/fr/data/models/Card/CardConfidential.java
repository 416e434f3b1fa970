/*
 * Holds one nested block of three address lines, numbered four to six in the field names.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CardConfidential implements Serializable {

	@Expose public AdresseLigne adresseLigne;

	public static class AdresseLigne implements Serializable {
		@Expose public String adresseLigne4;
		@Expose public String adresseLigne5;
		@Expose public String adresseLigne6;
	}
}
