/*
 * Response envelope holding string content and an optional error made of an int code and a label.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class BREDResponse implements Serializable {

	@Expose
	public String content;
	
	@Expose
	public BREDResponseError erreur;
	
	/**
	 * A non-static inner class, so each instance keeps a reference to its enclosing BREDResponse.
	 */
	public class BREDResponseError implements Serializable {
		
		@Expose
		public int code;
		
		@Expose
		public String libelle;
	}
	
}
