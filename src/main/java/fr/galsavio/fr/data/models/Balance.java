/*
 * Wraps a single amount, held as a Somme, for Gson mapping.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Balance implements Serializable {

	@Expose
	public Somme montant;
	 
}
