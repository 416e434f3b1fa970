package fr.galsavio.fr.data.models.EpargneConnectee;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A participation or a message on a project. index is the row kind the project screens give it
 * (1 participation, 2 message).
 */
public class ECTransaction implements Serializable {

			/**
			 * Carries no Expose, so it starts at 0, which is neither kind until the project
			 * screens set it.
			 */
			public int index;
	@Expose public Message message;
	@Expose public String created;
	@Expose public ECGuest guest;
	@Expose public double montant;

	public static class Message implements Serializable {
		@Expose public String message;
		@Expose public String photourl;
		@Expose public Video video;

		public static class Video implements Serializable {
			@Expose public String videourl;
		}
	}
}
