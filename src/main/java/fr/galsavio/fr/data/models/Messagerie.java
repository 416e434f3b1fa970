/*
 * Holds a list of Message objects and a list of folder names, both created empty by the
 * constructor.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Messagerie {

	@Expose public List<Message> liste;
	@Expose public List<String> folders;

	public Messagerie() {
		this.liste = new ArrayList<Message>();
		this.folders = new ArrayList<String>();
	}

}
