/*
 * Keeps one shared instance whose public fields the booking steps write and read directly. The
 * instance is created on the first getInstance call and is then returned unchanged, so values set
 * on one screen are still there on later ones.
 */
package fr.galsavio.fr.data.models.Meeting;

import fr.galsavio.fr.data.models.BankOffice;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The choices made so far in the meeting booking steps, shared by the step screens.
 */
public class AdvisorMeetingStepInfo {

	private static AdvisorMeetingStepInfo instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AdvisorMeetingStepInfo getInstance() {
		if (instance == null) {
			instance = new AdvisorMeetingStepInfo();
		}
		return instance;
	}

	public AdvisorMeetingSousQualification meetingSousQualificationSelected;
	public AdvisorMeetingQualification meetingQualificationListSelected;
	public AdvisorMeetingAgent agentSelected;
	/**
	 * An int here, whereas AdvisorMeeting.typeRdv arrives as a string.
	 */
	public int typeRdv;
	public AdvisorMeetingCalendar calendar;
	public AdvisorMeetingDoc documents;
	public AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot dateSelected;
	public int dureeRdv;
	public ArrayList<AdvisorMeetingPhone> coordonneesTelephones;
	public boolean isPortefeuilleVacant;
	public AdvisorMeetingAgent.AdvisorMeetingAgency agencySelected;
	public ArrayList<AdvisorMeetingAgent.AdvisorMeetingAgency> agences;
	public String horarySelected;
	public ArrayList<AdvisorMeetingAgent> advisorMeetingAgents;
	public String message;
	public AdvisorMeetingPhone phoneSelected;
	public boolean rdvMultiConseiller;
	/**
	 * A TreeMap keeps its keys in natural string order, so iterating over these maps yields the
	 * localisations sorted by key.
	 */
	public TreeMap<String,ArrayList<BankOffice>> safeLocalisationAgences;
	public TreeMap<String,String> safeLocalisations;
	public AdvisorMeetingMandataire comptesMandataireSelected;
	public BankOffice safeAgencySelected;
	public boolean isProfessionalMeeting;
}
