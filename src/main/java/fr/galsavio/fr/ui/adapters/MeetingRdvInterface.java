/*
 * Callbacks a time-slot list uses to report more-slot taps, hour selections and info taps.
 */
package fr.galsavio.fr.ui.adapters;

import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar;

public interface MeetingRdvInterface {

    public void moreTimeSlot();
    public void itemSelected(AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot timeSlot);
    public void getInfo();
}
