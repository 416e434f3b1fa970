/*
 * Agency record mapped by Gson. The agence field nests a full BankOffice, and every field is
 * exposed.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Agency implements Serializable{

	public static final long serialVersionUID = 1L;

	@Expose
	public String peo;
	
	@Expose
	public String numero;
	
	@Expose
	public BankOffice agence;
	
	@Expose
	public String succursale;
	
	@Expose
	public String adresse;
	
	@Expose
	public String libelle;
	
	@Expose
	public String telephone;
	
}
