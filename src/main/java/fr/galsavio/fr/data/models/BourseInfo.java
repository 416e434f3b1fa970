/*
 * Holds two nullable Boolean flags, mif and noticeLegal, plus a url and a token.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class BourseInfo {

	@Expose
	public Boolean mif;
	
	@Expose
	public String url;
	
	@Expose
	public Boolean noticeLegal;
	
	@Expose
	public String token;
	
}
