/*
 * Serializable record of a push channel, a platform, an installation id and tags; with no
 * constructor, every field starts null until it is set or deserialized.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationIntent implements Serializable {
	
	@Expose public String pushChannel;
	@Expose public String platform;
	@Expose public String installationId;
	@Expose public ArrayList<String> tags;
	
}
