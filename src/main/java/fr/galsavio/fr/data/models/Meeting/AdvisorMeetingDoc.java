package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * What the server sends back about a meeting being booked: the documents to bring and where the
 * confirmation goes.
 */
public class AdvisorMeetingDoc implements Serializable {

	/**
	 * Null, not empty, when no documents key comes back.
	 */
	@Expose public List<String>	documents;
	@Expose public String		emailConfirmation;
	@Expose public String		telephoneConfirmation;

}
