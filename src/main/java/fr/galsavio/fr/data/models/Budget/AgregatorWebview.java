/*
 * Holds four text values: a client id, a code, a redirect URL and a web-auth URL.
 */
package fr.galsavio.fr.data.models.Budget;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AgregatorWebview implements Serializable {

	@Expose public String clientId;
	@Expose public String code;
	@Expose public String redirectUrl;
	@Expose public String webauthUrl;
}
