/*
 * Describes a request by target url, broadcast key and nonce, a parameter map with values of any
 * type, an int request type and whether errors are displayed.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Map;

public class BroadcastRequest implements Serializable {
	
	@Expose
	public String url;
	
	@Expose
	public String keyBroadcast;
	
	@Expose
	public String nonce;
	
	@Expose
	public Map<String, Object> params;

	@Expose
	public int requestType;

	@Expose
	public boolean displayError;

}
