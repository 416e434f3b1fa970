/*
 * Wraps a list of strings under content for Gson mapping.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CheckBook {
	
	@Expose
	public List<String> content;
	
}
