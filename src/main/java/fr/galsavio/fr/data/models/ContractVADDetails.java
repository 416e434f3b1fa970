/*
 * VAD details of a contract: state and its label, holder and recipient ids with labels, contact
 * and action ids, product and contract type, creation date string, a pe flag, and four key lists.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class ContractVADDetails implements Serializable {

	@Expose
	public String libelleEtat;

	@Expose
	public String libTiersDest;
	
	@Expose
	public String libTiersTit;
	
	@Expose
	public String idContact;
	
	@Expose
	public String dateCreation;
	
	@Expose
	public String idTiersTit;
	
	@Expose
	public String etat;
	
	@Expose
	public String idAction;
	
	/**
	 * The element type is Object, so Gson yields a String, a Double or a map for each element
	 * according to its JSON type.
	 */
	@Expose
	public List<Object> listeCleCP;
	
	@Expose
	public List<Object> listeCleFIP;
	
	@Expose
	public List<Object> listeCleNotice;
	
	@Expose
	public List<Object> listeCleCG;
	
	@Expose
	public String idTiersDest;
	
	@Expose
	public String typeContrat;
	
	@Expose
	public String libProduit;
	
	@Expose
	public boolean pe;
	
	
}
