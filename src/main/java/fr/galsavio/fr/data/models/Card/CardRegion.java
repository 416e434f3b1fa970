/*
 * Holds one region choice with a code, a label and a regionSelected flag.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CardRegion implements Serializable {

	@Expose public boolean regionSelected;
	@Expose public String code;
	@Expose public String libelle;
}
