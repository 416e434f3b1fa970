package fr.galsavio.fr.data.models.Account;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The member points balance shown in the account overview.
 */
public class Casden implements Serializable {

	/**
	 * Whole points only: the field is an int, so a fractional value in the JSON fails parsing.
	 */
	@Expose public int points;
	/**
	 * Kept as the text the server sends; nothing here parses it into a date.
	 */
	@Expose public String dateOfUpdate;

}
