/*
 * Contract record tied to a Corporation, with name, partner reference, container and creation
 * string.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ContractPm implements Serializable {

	@Expose
	public String idBRED;

	@Expose
	public String name;

	@Expose
	public String partnerRef;

	@Expose
	public Corporation corporation;
	
	@Expose
	public String container;
	
	@Expose
	public String creation;
	

}
