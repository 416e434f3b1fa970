/*
 * Gson-exposed and Serializable description of a currency, with a copy constructor that rebuilds
 * an instance field by field from another one.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Monnaie implements Serializable {
	
	public static final long	serialVersionUID	= 1L;

	@Expose public String		nom;
	@Expose public String		nomMini;
	@Expose public String		nomBred;
	@Expose public String		code;
	@Expose public Integer		nbDecimales;
	@Expose public boolean		euro;
	@Expose public String		codePetit;
	@Expose public String		symbole;
	@Expose public Boolean		devise;
	@Expose public Boolean		franc;
	@Expose public Double		parite;
	
	/**
	 * Copies every field from the source; on null it returns at once, leaving wrapper fields null
	 * and euro false. Each field is a String, a wrapper or a boolean, all immutable, so sharing
	 * the references works the same as copying them.
	 */
	public Monnaie(Monnaie monnaie) {
		if(monnaie == null) return;
		
		this.nom = monnaie.nom;
		this.nomMini = monnaie.nomMini;
		this.nomBred = monnaie.nomBred;
		this.code = monnaie.code;
		this.nbDecimales = monnaie.nbDecimales;
		this.euro = monnaie.euro;
		this.codePetit = monnaie.codePetit;
		this.symbole = monnaie.symbole;
		this.devise = monnaie.devise;
		this.franc = monnaie.franc;
		this.parite = monnaie.parite;
	}
	
}
