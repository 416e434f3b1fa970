/*
 * Extends Contract with an exposed RegroupementVAD plus message and code strings, all mapped by
 * Gson.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class GenericContractVAD extends Contract implements Serializable {

	@Expose
	public RegroupementVAD vad;

	@Expose
	public String message;

	@Expose
	public String code;
}
