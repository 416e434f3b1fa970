/*
 * Pairs a zip code with a label for a meeting location.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AgencyMeeting implements Serializable {

	@Expose
	public String zipcode;
	
	@Expose
	public String libelle;
	
	/**
	 * The second argument is stored as libelle.
	 */
	public AgencyMeeting(String zipcode, String libMeeting){
		this.zipcode = zipcode;
		this.libelle = libMeeting;
	}
	
}
