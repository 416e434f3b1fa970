/*
 * One chat message: body, status, source and destination ids, owning chat id, and created and
 * updated values kept as raw strings.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ChatMessage implements Serializable {

	@Expose
	public String id;

	@Expose
	public String created;

	@Expose
	public String body;

	@Expose
	public String updated;

	@Expose
	public String status;

	@Expose
	public String destId;

	@Expose
	public String sourceId;

	@Expose
	public String chatId;
}
