/*
 * Holds one exposed list of Poste objects, which Gson maps from mesPel.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class Epargnes implements Serializable {
	@Expose
	public List<Poste> mesPel;
}
