/*
 * Document attached to a contract, with display order, type labels, identifiers, an option flag
 * and a key.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ContractDocument implements Serializable {

	@Expose
	public String etat;
	
	@Expose
	public int ordreAffichage;
	
	@Expose
	public String libelleType;
	
	@Expose
	public String sensEmission;
	
	@Expose
	public String typeFoncDocument;
	
	@Expose
	public String idType;
	
	@Expose
	public boolean option;
	
	@Expose
	public String identifiant;
	
	@Expose
	public String cleDoc;
	
	public boolean isAccepted = false;
}
