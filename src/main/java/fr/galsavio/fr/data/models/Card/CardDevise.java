/*
 * Holds a card currency option with a code, a label and two flags.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CardDevise implements Serializable {

	@Expose public String code;
	@Expose public boolean active;
	@Expose public boolean status;
	@Expose public String libelle;
			/**
			 * activeSave has no Expose, so an Expose-only Gson skips it, yet Java serialization
			 * keeps it beside active.
			 */
			public boolean activeSave;
}
