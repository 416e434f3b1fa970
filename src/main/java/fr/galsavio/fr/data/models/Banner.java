/*
 * Promotional banner content: typology, channel, offer code, link, message, source and path, plus
 * two int timing values and an attached CRM offer. is_clique is a string, not a boolean.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.CRM.CRMOffer;

import java.io.Serializable;

public class Banner implements Serializable {

	@Expose
	public String typologie;
	
	@Expose
	public String canal;
	
	@Expose
	public String code_offre;
	
	@Expose
	public String lien;
	
	@Expose
	public String message;
	
	@Expose
	public String source;
	
	@Expose
	public String path;
	
	@Expose
	public String is_clique;

	@Expose
	public int display_duration;

	@Expose
	public int display_delay;

	@Expose
	public CRMOffer crmOffer ;
}
