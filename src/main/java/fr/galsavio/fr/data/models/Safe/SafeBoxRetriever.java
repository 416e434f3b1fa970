package fr.galsavio.fr.data.models.Safe;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A bill retriever: the biller account whose bills the safe box collects into the folder
 * customId.
 */
public class SafeBoxRetriever implements Serializable {

	@Expose public String	id;
	@Expose public String	label;
	@Expose public String	providerId;
	@Expose public String	providerName;
	@Expose public String	customId;
	@Expose public String	login;
	@Expose public String	pass;
	@Expose public String	param1;
	@Expose public String	param2;
	@Expose public String	param3;
	@Expose public boolean	active;

	public SafeBoxRetriever() {
		// vide
	}

	/**
	 * The request parameters for creating or updating this retriever; fields left null are not
	 * sent.
	 */
	public Map<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<>();
		// A null id is left out, so a retriever without one is sent with no id key.
		put(map, "id", id);
		put(map, "label", label);
		put(map, "providerId", providerId);
		put(map, "providerName", providerName);
		put(map, "customId", customId);
		put(map, "login", login);
		put(map, "pass", pass);
		put(map, "param1", param1);
		put(map, "param2", param2);
		put(map, "param3", param3);
		// A boolean cannot be null, so active is always sent, and is false when never set.
		map.put("active", active);
		return map;
	}

	/**
	 * Leaves out null values only; an empty string is still sent.
	 */
	private static void put(Map<String, Object> map, String key, String value) {
		if (value != null) map.put(key, value);
	}

}
