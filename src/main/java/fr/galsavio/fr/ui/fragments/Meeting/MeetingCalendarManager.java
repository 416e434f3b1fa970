/*
 * Builds the appointment calendar of a selected advisor, optionally merged with the free slots of
 * other advisors, and keeps it in static state that the screen reads week by week. getCalendar
 * resets that state and loads the first calendar with its list of weeks. For multi-advisor or
 * vacant-portfolio meetings, it then fetches the other agents and queries them one after another
 * for week 0. getMoreWeekSchedule moves to the next week and repeats these steps, with getMoreWeek
 * walking the other agents. Each agent's days and schedules are folded into the week's merged list
 * by one of the two filter methods, while the main advisor's own slots are kept apart.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import android.util.Log;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingMoreAgent;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;

import java.util.ArrayList;
import java.util.Collections;

class MeetingCalendarManager {

    /**
     * Index into weeks of the week being loaded, and also of its merged list in weekForAgent. It
     * is 0 after reload, and only getMoreWeekSchedule moves it.
     */
    private static int weekIndex = 0;
    /**
     * Position in agentsFromAgence of the next agent to query. The agent chains advance it after
     * every reply, success or failure, and stop when it reaches the list size.
     */
    private static int agentCount = 0;

    /**
     * Other agents returned by getMoreAgents. The chains treat null the same as an empty list.
     */
    private static ArrayList<AdvisorMeetingMoreAgent> agentsFromAgence = new ArrayList<>();

    /**
     * One merged list per week, in week order: copies of the main advisor's days plus the days and
     * schedules taken from other agents. The filter methods find the current week with weekIndex,
     * so each week must add exactly one entry here, in order.
     */
    private static ArrayList<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>> weekForAgent = new ArrayList<>();
    /**
     * The main advisor's own days, one list per week, which the merging never touches. getCalendar
     * adds week 0, and getMoreWeekSchedule adds later weeks only when the portfolio is not vacant.
     */
    private static ArrayList<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>> weekMainAgent = new ArrayList<>();

    /**
     * Week descriptors, taken only from the first calendar reply. Every later week request is
     * built from weeks.get(weekIndex), so navigation is bounded by this size.
     */
    private static ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks> weeks = new ArrayList<>();

    public static int getWeekIndex() {
        return weekIndex;
    }

    /**
     * Returns the live list, not a copy. reload swaps in a new list rather than clearing this one,
     * so a reference kept by a caller still holds the old weeks.
     */
    public static ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks> getWeeks() {
        return weeks;
    }

    /**
     * Flattens every week into one new list, in week order and then day order. For example, weeks
     * of 5 and 4 days give 9 entries. The outer list is new, but the slot objects are the same
     * ones the merging changes.
     */
    public static ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> getAllAgentSchedule() {
        ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> allAgent = new ArrayList<>();
        for (ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> schedule : weekForAgent) {
            allAgent.addAll(schedule);
        }
        return allAgent;
    }

    /**
     * Same flattening over the main advisor's weeks, which hold only the slots of that advisor.
     */
    public static ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> getMainAgentSchedule() {
        ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> mainAgent = new ArrayList<>();
        for (ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> schedule : weekMainAgent) {
            mainAgent.addAll(schedule);
        }
        return mainAgent;
    }

    /**
     * Replaces each list with a fresh empty one and zeroes both counters. getCalendar calls this
     * first so that a new search never mixes with earlier weeks or agents.
     */
    public static void reload() {
        weekIndex = 0;

        weeks = new ArrayList<>();

        weekMainAgent = new ArrayList<>();
        weekForAgent = new ArrayList<>();
        agentCount = 0;
        agentsFromAgence = new ArrayList<>();

    }

    /**
     * Appends to weekForAgent one new list of new slot objects built from the given slots. Days
     * appended later to the merged week therefore never enter the main advisor's list. Each call
     * adds exactly one week entry, which keeps weekForAgent aligned with weekIndex.
     */
    private static void copy(ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlot) {
        ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> tmpForAgent = new ArrayList<>();
        for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot slot : availableTimeSlot) {
            tmpForAgent.add(new AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot(slot));
        }
        weekForAgent.add(tmpForAgent);
    }

    /**
     * The callback gets true once the main calendar, and the other agents when needed, have been
     * processed. failure is passed on only for the main calendar request or the agent list
     * request.
     */
    public static void getCalendar(String idAgent, int duree, int typeRdv, boolean createMeeting, Callback<Boolean> callback) {
        reload();

        AdvisorManager.getCalendar(idAgent, AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo, duree, typeRdv, createMeeting, new Callback<AdvisorMeetingCalendar>() {
            @Override
            public void success(AdvisorMeetingCalendar calendar) {
                // The main calendar and each of its slots get order 0 and the managing flag, and
                // each slot's agendaAgent is cleared. This sets them apart from the slots that the
                // filters later tag with another agent.
                calendar.order = 0;
                calendar.isAgentGestionnaire = true;

                weeks = calendar.weeks;
                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot slot : calendar.availableTimeSlot) {
                    slot.agendaAgent = null;
                    slot.isAgentGestionnaire = true;
                    slot.order = 0;
                }
                // Week 0 goes into both lists: the original slot list for the main advisor, and a
                // copy that the other agents will be merged into.
                weekMainAgent.add(calendar.availableTimeSlot);
                copy(calendar.availableTimeSlot);

                // The calendar is also kept on the shared step-info instance for the following
                // steps.
                AdvisorMeetingStepInfo.getInstance().calendar = calendar;

                // Other agents are fetched only for multi-advisor meetings or a vacant portfolio;
                // otherwise the calendar is complete here.
                if (AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller || AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant) {
                    // libelle uses the sub-qualification code first, then the qualification code,
                    // and stays null when neither is set.
                    String libelle = null;
                    if (AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected != null && AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code != null)
                        libelle = AdvisorMeetingStepInfo.getInstance().meetingSousQualificationSelected.code;
                    else if (AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected != null && AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code != null)
                        libelle = AdvisorMeetingStepInfo.getInstance().meetingQualificationListSelected.code;

                    String numeroPEO = AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo;

                    // The proxy account number is optional. It stays null when no account is
                    // selected or the account has no number.
                    String mandataireNumero = null;
                    if (AdvisorMeetingStepInfo.getInstance().comptesMandataireSelected != null && AdvisorMeetingStepInfo.getInstance().comptesMandataireSelected.numero != null)
                        mandataireNumero = AdvisorMeetingStepInfo.getInstance().comptesMandataireSelected.numero;

                    AdvisorManager.getMoreAgents(libelle, numeroPEO, idAgent, mandataireNumero, new Callback<AdvisorMeetingMoreAgent>() {
                        @Override
                        public void success(AdvisorMeetingMoreAgent agendaAgent) {
                            // agentCount is reset so that the chain starts at the first returned
                            // agent. Since weekIndex is 0 after reload, the chain merges week 0.
                            agentsFromAgence = agendaAgent.agentList;
                            agentCount = 0;

                            getCalendarFromAgent(duree, typeRdv, new Callback<Boolean>() {
                                @Override
                                public void success(Boolean res) {
                                    callback.success(true);
                                }

                                // A failure reported by the chain reaches the caller as
                                // success(false), without an error object.
                                @Override
                                public void failure(BREDError error) {
                                    callback.success(false);
                                }
                            });

                        }

                        @Override
                        public void failure(BREDError error) {
                            // When the agent list request fails, its error is passed through
                            // unchanged and no agent is queried.
                            callback.failure(error);
                        }
                    });
                } else {
                    callback.success(true);
                }

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Merges one agent's week for a vacant portfolio, keeping only schedules located at numeroPEO.
     * Example with numeroPEO "A": a merged day has 09:00@A, and the incoming same day has 09:00@B,
     * 10:00@A and 10:00@B. 09:00@B counts as present, 10:00@A and 10:00@B are added, and then
     * 10:00@B is filtered out, which leaves 09:00 and 10:00 at A.
     */
    private static void filterDateFromAgentPortefeuilleVacant(String numeroPEO, AdvisorMeetingMoreAgent agent, int typeRDV, ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlots) {
        ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> mainAgent;
        // Picks this week's merged list. When weekForAgent is empty, a fresh list is used that is
        // stored nowhere, so the days added to it are dropped on return.
        if (weekForAgent != null && !weekForAgent.isEmpty() && weekIndex < weekForAgent.size()) {
            mainAgent = weekForAgent.get(weekIndex);
        } else if (weekForAgent != null && !weekForAgent.isEmpty()) {
            mainAgent = null;
        } else {
            mainAgent = new ArrayList<>();
        }

        // A null reply merges nothing.
        if (availableTimeSlots != null) {
            // First pass: an incoming day whose label matches no merged day, ignoring case, is
            // appended as the same object. It is tagged with the agent, or marked as managing when
            // agent is null.
            for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot availableTimeSlot : availableTimeSlots) {
                boolean isPresent = false;
                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot slot : mainAgent) {
                    if (slot.libelleDate.equalsIgnoreCase(availableTimeSlot.libelleDate)) {
                        isPresent = true;
                    }
                }
                if (!isPresent) {
                    if (agent != null) {
                        availableTimeSlot.agendaAgent = agent;
                        availableTimeSlot.isAgentGestionnaire = false;
                    } else
                        availableTimeSlot.isAgentGestionnaire = true;
                    mainAgent.add(availableTimeSlot);
                }
            }

            // Second pass: each merged day takes from incoming days of the same label the
            // schedules it lacks, and is then narrowed to schedules located at numeroPEO.
            for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot slot : mainAgent) {
                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot availableTimeSlot : availableTimeSlots) {
                    // This compares every merged day with every incoming day, so the cost grows
                    // with days times days times schedules. Days added just above match themselves
                    // here, so their schedules are read from a copy while the list may grow.
                    if (slot.libelleDate.equalsIgnoreCase(availableTimeSlot.libelleDate) && availableTimeSlot.scheduleAndLocations != null) {
                        for (AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation : new ArrayList<>(availableTimeSlot.scheduleAndLocations)) {
                            if (slot.scheduleAndLocations != null) {
                                boolean isPresent = false;
                                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocationInner : slot.scheduleAndLocations) {
                                    // Both branches apply the same test. An incoming schedule
                                    // counts as present when the merged day already has the same
                                    // time at numeroPEO, whatever the incoming schedule's own
                                    // location is.
                                    if (typeRDV == 1 || typeRDV == 2) {
                                        if (scheduleAndLocationInner.peoLocation.equalsIgnoreCase(numeroPEO) && scheduleAndLocationInner.schedule.equalsIgnoreCase(scheduleAndLocation.schedule))
                                            isPresent = true;
                                    } else {
                                        if (scheduleAndLocationInner.peoLocation.equalsIgnoreCase(numeroPEO) && scheduleAndLocationInner.schedule.equalsIgnoreCase(scheduleAndLocation.schedule))
                                            isPresent = true;
                                    }
                                }
                                if (!isPresent) {
                                    // Only schedules added here get the agent tag; schedules
                                    // already in the day keep their owner.
                                    if (agent != null)
                                        scheduleAndLocation.agendaAgent = agent;

                                    slot.scheduleAndLocations.add(scheduleAndLocation);
                                }
                            }
                        }

                        // Keep only the schedules located at the selected agent's PEO
                        ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation> filtered = new ArrayList<>();
                        for (AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation : slot.scheduleAndLocations) {
                            if (scheduleAndLocation.peoLocation.equalsIgnoreCase(numeroPEO)) {
                                filtered.add(scheduleAndLocation);
                            }
                        }
                        // The day's list is replaced by the filtered list. This runs only for days
                        // that matched an incoming day with a schedule list, so other days keep
                        // schedules at any location.
                        slot.scheduleAndLocations = filtered;

                    }
                }
                // Schedules are sorted as strings, ignoring case. Chronological order therefore
                // holds only while the schedule strings share one fixed-width format, for example
                // "09:30" before "10:00". A day with a null scheduleAndLocations list is not
                // sorted.
                if (slot.scheduleAndLocations != null)
                    Collections.sort(slot.scheduleAndLocations, (u1, u2) -> u1.schedule.compareToIgnoreCase(u2.schedule));
            }
        }
    }

    /**
     * Merges one agent's week without any location filter. Whether an incoming schedule is a
     * duplicate depends on typeRDV. Example: a merged day has 09:00@A and an incoming 09:00@B
     * arrives. With typeRDV 1 it is present and skipped; with typeRDV 3 it is added, so the day
     * lists 09:00 at both locations.
     */
    private static void filterDateFromAgent(AdvisorMeetingMoreAgent agent, int typeRDV, ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlots) {
        ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> mainAgent;
        // Same week selection as in the vacant-portfolio merge, with the same unstored fresh list
        // when weekForAgent is empty.
        if (weekForAgent != null && !weekForAgent.isEmpty() && weekIndex < weekForAgent.size()) {
            mainAgent = weekForAgent.get(weekIndex);
        } else if (weekForAgent != null && !weekForAgent.isEmpty()) {
            mainAgent = null;
        } else {
            mainAgent = new ArrayList<>();
        }

        if (availableTimeSlots != null) {
            for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot availableTimeSlot : availableTimeSlots) {
                boolean isPresent = false;
                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot slot : mainAgent) {
                    if (slot.libelleDate.equalsIgnoreCase(availableTimeSlot.libelleDate)) {
                        isPresent = true;
                    }
                }
                if (!isPresent) {
                    if (agent != null) {
                        availableTimeSlot.agendaAgent = agent;
                        availableTimeSlot.isAgentGestionnaire = false;
                    } else
                        availableTimeSlot.isAgentGestionnaire = true;
                    mainAgent.add(availableTimeSlot);
                }
            }

            for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot slot : mainAgent) {
                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot availableTimeSlot : availableTimeSlots) {
                    // Skipping identical objects keeps a day appended in the first pass from
                    // merging with itself. Its schedules stay as they arrived, with no
                    // per-schedule agent tag.
                    if (slot != availableTimeSlot && slot.libelleDate.equalsIgnoreCase(availableTimeSlot.libelleDate) && availableTimeSlot.scheduleAndLocations != null) {
                        for (AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation : availableTimeSlot.scheduleAndLocations) {
                            if (slot.scheduleAndLocations != null) {
                                boolean isPresent = false;
                                for (AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocationInner : slot.scheduleAndLocations) {
                                    // For typeRDV 1 or 2, the time alone decides, so a time the
                                    // day already has is never offered a second time at another
                                    // location.
                                    if (typeRDV == 1 || typeRDV == 2) {
                                        if (scheduleAndLocationInner.schedule.equalsIgnoreCase(scheduleAndLocation.schedule))
                                            isPresent = true;
                                    } else {
                                        // Same schedule counts as present only when it is at the same location
                                        if (scheduleAndLocationInner.schedule.equalsIgnoreCase(scheduleAndLocation.schedule)) {
                                            // A null location on either side never counts as a
                                            // match, so such a schedule is added even when the
                                            // time is already there.
                                            if (scheduleAndLocationInner.peoLocation != null && scheduleAndLocation.peoLocation != null && scheduleAndLocationInner.peoLocation.equalsIgnoreCase(scheduleAndLocation.peoLocation)) {
                                                isPresent = true;
                                            }
                                        }
                                    }
                                }
                                if (!isPresent) {
                                    if (agent != null)
                                        scheduleAndLocation.agendaAgent = agent;

                                    slot.scheduleAndLocations.add(scheduleAndLocation);
                                }
                            }
                        }
                    }
                }
                // Days are sorted by schedule string ignoring case, as in the vacant-portfolio
                // merge. Days with a null list are left unsorted.
                if (slot.scheduleAndLocations != null)
                    Collections.sort(slot.scheduleAndLocations, (u1, u2) -> u1.schedule.compareToIgnoreCase(u2.schedule));
            }
        }
    }

    /**
     * Queries the other agents one at a time, starting at agentCount, for the week at weekIndex.
     * Each reply is merged before the next request, so merges never overlap and earlier agents
     * claim a day label first. The chain ends by calling success(true) on the callback once agents
     * or weeks run out.
     */
    public static void getCalendarFromAgent(int duree, int typeRdv, final Callback<Boolean> callback) {

        // A null list or agentCount at or past its size ends the chain. This includes an empty
        // list at the very first call.
        if (agentsFromAgence == null || (agentsFromAgence.size() <= agentCount)) {
            Log.e("CALENDAR", "--> PAS D'agents");
            callback.success(true);
            return;
        }

        AdvisorMeetingMoreAgent agent = agentsFromAgence.get(agentCount);

        Log.e("CALENDAR", "agent : " + agent.intitule + "[" + agent.identifiant + "]");

        // With no weeks, or weekIndex past the last week, there is nothing to request for this
        // agent, so the chain ends.
        if (weeks.isEmpty() || weeks.size() <= weekIndex) {
            Log.e("CALENDAR", "--> weeks.isEmpty()");
            callback.success(true);
            return;
        }

        AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks week = weeks.get(weekIndex);

        // PEO stays null when no agent is selected, and it is sent as null.
        String PEO = null;
        if (AdvisorMeetingStepInfo.getInstance().agentSelected != null) {
            PEO = AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo;
        }

        String finalPEO = PEO;
        // Other agents are always requested with the last flag false. Main-advisor week requests
        // pass the negated vacant flag instead.
        AdvisorManager.getWeekCalendar(agent.identifiant, PEO, duree,
                week, typeRdv, false, new Callback<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>>() {
                    @Override
                    public void success(ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlots) {
                        // A vacant portfolio uses the merge that keeps only schedules at the
                        // selected agent's PEO.
                        if (AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant)
                            filterDateFromAgentPortefeuilleVacant(finalPEO, agent, typeRdv, availableTimeSlots);
                        else
                            filterDateFromAgent(agent, typeRdv, availableTimeSlots);

                        // Advancing before the recursive call moves the chain on; without it, the
                        // same agent would be requested again.
                        agentCount++;
                        getCalendarFromAgent(duree, typeRdv, callback);
                    }

                    @Override
                    public void failure(BREDError error) {
                        // A failed agent is skipped rather than ending the chain, so the agents
                        // after it are still queried.
                        agentCount++;
                        getCalendarFromAgent(duree, typeRdv, callback);
                    }
                });
    }

    /**
     * Loads the week after weekIndex for the main advisor and, when needed, merges the other
     * agents into it. The callback gets true when the week is loaded, false when there is no
     * further week, and failure when the main request fails.
     */
    public static void getMoreWeekSchedule(Callback<Boolean> callback) {

        // agentCount restarts so that getMoreWeek queries every other agent again for the new
        // week.
        agentCount = 0;

        if (weeks != null && !weeks.isEmpty()) {
            weekIndex++;
        }

        // Example: with 3 weeks and weekIndex 2, the index becomes 3, and 3 >= 3 gives false. The
        // index stays at 3, so a later call moves it to 4 and again reports false.
        if (weeks.isEmpty() || weeks.size() <= weekIndex) {
            Log.e("CALENDAR", "getMoreWeekSchedule weeks empty");
            callback.success(false);
            return;
        }

        AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks week = weeks.get(weekIndex);

        String PEO = null;
        if (AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance().agentSelected != null) {
            PEO = AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo;
        }

        // The main advisor here is the selected agent from step info, and duration and type also
        // come from step info rather than from the values given to getCalendar.
        AdvisorManager.getWeekCalendar(AdvisorMeetingStepInfo.getInstance().agentSelected.identifiant, PEO, AdvisorMeetingStepInfo.getInstance().dureeRdv,
                week, AdvisorMeetingStepInfo.getInstance().typeRdv, !AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant, new Callback<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>>() {
                    @Override
                    public void success(ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlots) {

                        // For a vacant portfolio, weekMainAgent gets no entry for this week; only
                        // the merged list grows.
                        if (!AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant)
                            weekMainAgent.add(availableTimeSlots);

                        if (AdvisorMeetingStepInfo.getInstance().rdvMultiConseiller || AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant) {
                            // The copy appends this week's merged base at the position matching
                            // weekIndex, provided each earlier week added one entry. The other
                            // agents are then merged into it.
                            copy(availableTimeSlots);
                            MeetingCalendarManager.getMoreWeek(callback);
                        } else {
                            callback.success(true);
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // Undoing the advance lets a retry request the same week again. weekIndex
                        // also stays in line with weekForAgent, since nothing was appended.
                        weekIndex--;
                        callback.failure(error);
                    }
                });

    }

    /**
     * Runs the same one-agent-at-a-time chain as getCalendarFromAgent for a later week, but reads
     * duration and type from step info and logs nothing. It ends by calling success(true).
     */
    public static void getMoreWeek(Callback<Boolean> callback) {

        if (agentsFromAgence == null || (agentsFromAgence.size() <= agentCount)) {
            callback.success(true);
            return;
        }

        AdvisorMeetingMoreAgent agent = agentsFromAgence.get(agentCount);

        if (weeks.isEmpty() || weeks.size() <= weekIndex) {
            callback.success(true);
            return;
        }

        AdvisorMeetingCalendar.AdvisorMeetingCalendarWeeks week = weeks.get(weekIndex);

        // PEO falls back to an empty string here, where getCalendarFromAgent uses null. The
        // vacant-portfolio merge then keeps only schedules whose location equals that empty
        // string.
        String PEO = (AdvisorMeetingStepInfo.getInstance() != null && AdvisorMeetingStepInfo.getInstance().agentSelected != null
                && AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo != null) ? AdvisorMeetingStepInfo.getInstance().agentSelected.numeroPeo : "";
        AdvisorManager.getWeekCalendar(agent.identifiant, PEO, AdvisorMeetingStepInfo.getInstance().dureeRdv,
                week, AdvisorMeetingStepInfo.getInstance().typeRdv, false, new Callback<ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot>>() {
                    @Override
                    public void success(ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> availableTimeSlots) {

                        if (AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant)
                            filterDateFromAgentPortefeuilleVacant(PEO, agent, AdvisorMeetingStepInfo.getInstance().typeRdv, availableTimeSlots);
                        else
                            filterDateFromAgent(agent, AdvisorMeetingStepInfo.getInstance().typeRdv, availableTimeSlots);
                        // Advance, then request the next agent. Without this step the chain would
                        // keep asking the same agent.
                        agentCount++;
                        getMoreWeek(callback);
                    }

                    @Override
                    public void failure(BREDError error) {
                        // A failed agent is skipped, as in getCalendarFromAgent, and the chain
                        // goes on to the next one.
                        agentCount++;
                        getMoreWeek(callback);
                    }
                });
    }

}
