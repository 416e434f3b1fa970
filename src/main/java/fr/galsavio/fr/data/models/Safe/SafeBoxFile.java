/*
 * One file of the safe box, known by an int id and a name.
 */
package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SafeBoxFile implements Serializable {

	@Expose public int id;
	@Expose public String name;
}
