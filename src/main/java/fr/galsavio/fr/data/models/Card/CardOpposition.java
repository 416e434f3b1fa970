/*
 * Holds one opposition reason: a numeric code, a label and a display flag.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CardOpposition implements Serializable {

	@Expose public int code;
	@Expose public String libelle;
	@Expose public boolean flagAffichage;
}
