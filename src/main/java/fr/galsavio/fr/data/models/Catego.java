/*
 * Holds a single int state value mapped by Gson.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Catego implements Serializable {

	@Expose
	public int state;
	
}
