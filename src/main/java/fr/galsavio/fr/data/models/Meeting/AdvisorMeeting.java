package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A booked meeting with an advisor: in an agency (typeRdv "A"), by phone or by video.
 */
public class AdvisorMeeting implements Serializable {

	@Expose public String				idRdv;
	/**
	 * A String here, while AdvisorMeetingStepInfo.typeRdv is an int, so one cannot be assigned to
	 * the other directly.
	 */
	@Expose public String				typeRdv;
	@Expose public AdvisorMeetingAgent	agent;
	@Expose public Qualification		meetingQualification;
	@Expose public AdvisorMeetingPhone	numeroTelephone;
	@Expose public String				libelleDateRdv;
	/**
	 * Dates and times stay as the text sent. Nothing here parses them.
	 */
	@Expose public String				dateDebutRdv;
	@Expose public String				heureDebutRdv;
	@Expose public String				dateFinRdv;
	@Expose public String				heureFinRdv;

	/**
	 * The meeting's subject and the documents to bring.
	 */
	public static class Qualification implements Serializable {
		@Expose public String		libelle;
		@Expose public List<String>	listDocument;
	}

}
