/*
 * Beneficiaries response: external accounts, a maximum ceiling held as a Somme, an int limit, and
 * a contact message whose display is controlled by afficheMessageInfoContact.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class BeneficiariesResponse implements Serializable {

	@Expose
	public Somme plafondMax;
	
	@Expose
	public String messageInfoContact;
	
	@Expose
	public int limiteBeneficiaires;
	
	@Expose
	public boolean afficheMessageInfoContact;
	
	@Expose
	public boolean contratEntr;
	
	@Expose
	public String messagePlusInfos;
	
	@Expose
	public List<ExternalAccount> listeBeneficiaires;
	
}
