/*
 * Chat conversation with an id, a status, participants and messages. Neither list is initialised,
 * so absent keys leave them null.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Chat {
	@Expose
	public String id;
	@Expose
	public String status;
	@Expose
	public List<ChatParticipant> participants;
	@Expose
	public List<ChatMessage> messageList;
}
