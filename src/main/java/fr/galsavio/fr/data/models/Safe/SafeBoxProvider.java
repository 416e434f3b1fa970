package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A biller whose bills a retriever can collect, and the inputs its login form asks for.
 */
public class SafeBoxProvider implements Serializable {

	@Expose public String id;
	@Expose public String name;
	@Expose public String category;
	/**
	 * The input list sits one level down, under inputs; inputs may be null when the answer omits
	 * it.
	 */
	@Expose public Inputs inputs;

	public static class Inputs implements Serializable {

		@Expose private List<SafeBoxProviderInput> input;

		public List<SafeBoxProviderInput> getInput() {
			return input;
		}
	}

}
