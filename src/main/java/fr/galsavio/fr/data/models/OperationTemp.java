/*
 * Serializable pair of an operation number and a Poste, both set through the single constructor.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class OperationTemp implements Serializable {
	
	@Expose public String	numero;
	@Expose public Poste	poste;

	public OperationTemp(String numero, Poste poste) {
		this.numero = numero;
		this.poste = poste;
	}
	
}
