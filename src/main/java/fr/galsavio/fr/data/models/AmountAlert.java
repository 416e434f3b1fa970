/*
 * Alert settings for an account, all kept as strings: minimum and maximum thresholds, periodicity,
 * activity and two e-mail slots, each with its own selection value.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class AmountAlert {

	@Expose
	public String seuilMini;
	
	@Expose
	public String seuilMaxi;
	
	@Expose
	public String periodicite;
	
	@Expose
	public String email1;

	@Expose
	public String email1Select;
	
	@Expose
	public String email2;

	@Expose
	public String email2Select;
	
	@Expose
	public String activite;
	
	@Expose
	public String compte;
	
}
