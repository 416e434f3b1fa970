/*
 * Gson-read wrapper of the biller list: values holds the SafeBoxProvider entries, each with its
 * login-form inputs.
 */
package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SafeBoxProviderResponse implements Serializable {

	@Expose private List<SafeBoxProvider> values;

	public List<SafeBoxProvider> getValues() {
		return values;
	}

}
