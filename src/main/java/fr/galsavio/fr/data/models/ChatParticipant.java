/*
 * Chat participant reduced to an id and a surname.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class ChatParticipant {
	@Expose
	public String id;
	@Expose
	public String surname;
}
