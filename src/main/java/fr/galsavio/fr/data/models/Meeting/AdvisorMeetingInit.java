/*
 * Lists used when booking a meeting: the accounts under mandate (comptesMandataire), the meeting
 * subjects to choose from, and the user's phone numbers.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdvisorMeetingInit implements Serializable {

	@Expose public ArrayList<AdvisorMeetingMandataire> comptesMandataire;
	@Expose public List<AdvisorMeetingQualification> meetingQualificationList;
	@Expose public ArrayList<AdvisorMeetingPhone> coordonneesTelephones;
}
