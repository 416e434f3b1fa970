/*
 * Pairs a contract list with nbNewVAD, an int count.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class ContractVAD implements Serializable {

	@Expose
	public List<Contract> listeContrats;
	
	@Expose
	public int nbNewVAD;
	
}
