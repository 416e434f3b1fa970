/*
 * Carries four strings together (token, dpk, sharedSecret and challenge), each mapped through
 * @Expose.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BredSecure implements Serializable {

	@Expose
	public String token;

	@Expose
	public String dpk;

	@Expose
	public String sharedSecret;

	@Expose
	public String challenge;

}
