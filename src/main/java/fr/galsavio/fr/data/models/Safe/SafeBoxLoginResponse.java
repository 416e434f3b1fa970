package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * The answer to the safe box login: the account and its boxes.
 */
public class SafeBoxLoginResponse implements Serializable {

	@Expose public Account account;

	public static class Account implements Serializable {
		/**
		 * Null when the login answer has no boxes, and account itself may be null.
		 */
		@Expose public List<SafeBox> boxes;
	}

}
