/*
 * Holds one country choice: its label and its INSEE code as text.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CardCountry implements Serializable {

	@Expose public String libellePays;
	@Expose public String codeINSEE;
}
