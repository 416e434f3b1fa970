/*
 * Metadata for an attachment: identifier, MIME content type and title.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Attachment implements Serializable {

	@Expose
	public String id;
	
	@Expose
	public String contentType;
	
	@Expose
	public String titre;
	
}
