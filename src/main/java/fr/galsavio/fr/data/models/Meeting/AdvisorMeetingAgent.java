package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An advisor the user may meet: the kinds of meeting offered, the agency (agence) or agencies
 * where they receive, and how to reach them (messageInfo).
 */
public class AdvisorMeetingAgent implements Serializable {

	@Expose public String								identifiant;
	@Expose public String								intitule;
	@Expose public String								numeroPeo;
	/**
	 * These are primitive flags, so a missing key reads as false.
	 */
	@Expose public boolean								rdvAgence;
	@Expose public boolean								rdvTelephone;
	@Expose public boolean								rdvVisio;
	@Expose public boolean								portefeuilleVacant;
	/**
	 * A single agency and a list of agencies are read separately. Either may be null when its key
	 * is absent.
	 */
	@Expose public AdvisorMeetingAgency					agence;
	@Expose public ArrayList<AdvisorMeetingAgency>		agences;
	@Expose public MessageInfo							messageInfo;

	public static class MessageInfo implements Serializable {
		@Expose public String phoneNumber;
		@Expose public String openingTimes;
		@Expose public String comment;
	}

	/**
	 * An agency (point of sale, "PEO"). peo, when present, is the agency where the meetings
	 * actually take place.
	 */
	public static class AdvisorMeetingAgency implements Serializable {
		@Expose public String								numeroPeo;
		@Expose public String								libellePeo;
		@Expose public AdressePeo							adressePeo;
		/**
		 * Same type as the object that holds it, so agencies nest. Each level ends where peo is
		 * absent.
		 */
		@Expose public AdvisorMeetingAgency					peo;
		@Expose public ArrayList<AdvisorMeetingOpeningDays>	openingDays;
	}

	public static class AdressePeo implements Serializable {
		@Expose public String ligne1AdressePeo;
		@Expose public String ligne4AdressePeo;
		@Expose public String ligne6AdressePeo;
	}

	public static class AdvisorMeetingOpeningDays implements Serializable {
		@Expose public String								dayLabel;
		@Expose public List<AdvisorMeetingOpeningTimes>		openingTimes;
	}

	public static class AdvisorMeetingOpeningTimes implements Serializable {
		@Expose public String startRangeTime;
		@Expose public String endRangeTime;
	}

}
