package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One input of a biller's login form: tag names the retriever field it fills (login, pass,
 * param1..3), label is shown to the user, regex checks the value.
 */
public class SafeBoxProviderInput implements Serializable {

	/**
	 * Must be one of the retriever fields that toMap sends: login, pass, param1, param2 or param3.
	 */
	@Expose public String tag;
	@Expose public String label;
	@Expose public String regex;

}
