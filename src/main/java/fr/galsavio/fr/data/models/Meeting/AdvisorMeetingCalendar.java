/*
 * Calendar of free meeting slots. availableTimeSlot lists the offered days. Each day holds its
 * schedule-and-location entries, the agent whose agenda it is, and the boolean flags isInfoButton,
 * isMoreButton and notTimeSlot. weeks gives start and end dates as strings. The copy constructor
 * lets a caller change a slot's schedule lists without touching the lists of the original.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdvisorMeetingCalendar implements Serializable {

	@Expose public ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlot;
	@Expose public boolean isAgentGestionnaire;
	@Expose public int order;
	@Expose public ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks> weeks;

	public static class AdvisorMeetingCalendarAvailableTimeSlot implements Serializable {

		@Expose public List<AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation> scheduleAndLocations;
		@Expose public String horarySelected;
		@Expose public List<AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation> scheduleAndLocationsSelected;
		@Expose public String libelleDate;
		@Expose public AdvisorMeetingMoreAgent agendaAgent;
		@Expose public String date;
		@Expose public boolean isAgentGestionnaire;
		@Expose public String emptyText;
		@Expose public boolean isInfoButton;
		@Expose public boolean isMoreButton;
		@Expose public boolean notTimeSlot;
		@Expose public int order;

		/**
		 * No-argument constructor, which Gson can use to build slots; every field keeps its Java
		 * default until set.
		 */
		public AdvisorMeetingCalendarAvailableTimeSlot() {
			// vide
		}

		/**
		 * Copy whose schedule lists are new lists (their entries are shared).
		 */
		public AdvisorMeetingCalendarAvailableTimeSlot(AdvisorMeetingCalendarAvailableTimeSlot slot) {
			this.date = slot.date;
			this.libelleDate = slot.libelleDate;
			// agendaAgent is copied by reference, so the copy and the original share one
			// AdvisorMeetingMoreAgent object.
			this.agendaAgent = slot.agendaAgent;
			this.isAgentGestionnaire = slot.isAgentGestionnaire;
			this.order = slot.order;
			this.emptyText = slot.emptyText;
			this.isInfoButton = slot.isInfoButton;
			this.isMoreButton = slot.isMoreButton;
			this.notTimeSlot = slot.notTimeSlot;
			this.horarySelected = slot.horarySelected;
			// A null list stays null instead of becoming an empty list, so callers can still tell
			// a missing list from an empty one. For example, a slot whose scheduleAndLocations is
			// null copies to null, while one with three entries copies to a new list holding those
			// same three objects.
			this.scheduleAndLocations = slot.scheduleAndLocations == null ? null : new ArrayList<>(slot.scheduleAndLocations);
			this.scheduleAndLocationsSelected = slot.scheduleAndLocationsSelected == null ? null : new ArrayList<>(slot.scheduleAndLocationsSelected);
		}
	}

	public static class AdvisorMeetingCalendarScheduleAndLocation implements Serializable {

		@Expose public String peoLocation;
		@Expose public String schedule;
		@Expose public AdvisorMeetingMoreAgent agendaAgent;
	}

	public static class AdvisorMeetingCalendarWeeks implements Serializable {

		@Expose public String startDate;
		@Expose public String endDate;
	}
}
