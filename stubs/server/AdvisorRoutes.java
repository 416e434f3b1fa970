// The stand-in bank server: the customer's advisors, their agencies, and meetings booked with them (motives, free slots, booking, cancelling).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import server.BankServer.Access;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * Advisors (conseillers: identifiant, agency peo, the meeting kinds they offer, the motives they take when
 * "motifs" is given) receive on weekdays at 9, 10, 11, 14, 15 and 16 o'clock; a slot is free when it ends by
 * 12:30 or 18:00 and overlaps none of the advisor's booked meetings (rendezVous). Slots are offered from the
 * day after tomorrow, in three weeks of seven days.
 */
class AdvisorRoutes {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRANCE);
    static final int[] HOURS = {9, 10, 11, 14, 15, 16};
    static final int WEEKS = 3;

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", "/applications/agents", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "conseillers")) {
                list.add(agent(c, e.getAsJsonObject()));
            }
            return list;
        });

        // The agency of a point of sale, raw (the bank's public site answers it).
        s.on("GET", "/portal_bredtools/web_service", Access.PUBLIC, call -> {
            JsonObject agency = "peo_data".equals(call.query.get("id_service")) ? agency(c, call.query.get("arg_service")) : null;
            if (agency == null) {
                throw new Refusal(404, "404", "Agence inconnue.");
            }
            return Raw.json(agency);
        });

        s.on("GET", "/applications/meeting/init", call -> {
            JsonObject init = new JsonObject();
            init.add("meetingQualificationList", Customer.array(c.data, "motifsRendezVous").deepCopy());
            init.add("coordonneesTelephones", Customer.array(c.data, "telephones").deepCopy());
            init.add("comptesMandataire", new JsonArray());
            return init;
        });

        // The advisors taking this motive (of the given agency when numeroPeo is sent: the agency the customer chose for
        // her safe, where any of its advisors receives her, as for a vacant portfolio).
        s.on("POST", "/applications/meeting/agents", call -> {
            String code = call.field("meetingQualification");
            motive(c, code);
            String peo = call.field("numeroPeo");
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "conseillers")) {
                JsonObject a = e.getAsJsonObject();
                if (takes(a, code) && (peo == null || peo.equals(Customer.text(a, "peo")))) {
                    JsonObject agent = meetingAgent(c, a);
                    agent.addProperty("portefeuilleVacant", peo != null);
                    list.add(agent);
                }
            }
            return list;
        });

        // The other advisors of the agency, for motives several advisors may take.
        s.on("POST", "/applications/meeting/agents/agence", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "conseillers")) {
                JsonObject a = e.getAsJsonObject();
                if (Customer.text(a, "peo").equals(call.field("numeroPeo")) && !Customer.text(a, "identifiant").equals(call.field("identifiantAgent"))
                        && takes(a, call.field("meetingQualification"))) {
                    JsonObject other = new JsonObject();
                    other.add("identifiant", a.get("identifiant"));
                    other.add("intitule", a.get("intitule"));
                    list.add(other);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("agentList", list);
            return answer;
        });

        s.on("POST", "/applications/meeting/agent/calendar", call -> {
            JsonObject advisor = advisorOrRefuse(c, call.field("identifiantAgent"));
            int duree = duree(call.field("duree"));
            LocalDate first = LocalDate.now().plusDays(2);
            JsonArray weeks = new JsonArray();
            for (int w = 0; w < WEEKS; w++) {
                JsonObject week = new JsonObject();
                week.addProperty("startDate", first.plusDays(7L * w).format(DAY));
                week.addProperty("endDate", first.plusDays(7L * w + 6).format(DAY));
                weeks.add(week);
            }
            JsonObject calendar = new JsonObject();
            calendar.add("weeks", weeks);
            calendar.add("availableTimeSlot", slots(c, advisor, first, duree));
            return calendar;
        });

        s.on("POST", "/applications/meeting/agent/calendar/week", call -> {
            JsonObject advisor = advisorOrRefuse(c, call.field("identifiantAgent"));
            JsonElement week = call.json().get("timeSlot");
            LocalDate start;
            try {
                start = LocalDate.parse(Customer.text(week.getAsJsonObject(), "startDate"), DAY);
            } catch (RuntimeException e) {
                throw new Refusal("-1", "Semaine inconnue.");
            }
            return slots(c, advisor, start, duree(call.field("duree")));
        });

        // What to bring for the motive, and where the confirmation goes.
        s.on("GET", "/applications/meeting/confirmation/{code}", call -> {
            JsonObject motive = motive(c, call.var("code"));
            JsonObject doc = new JsonObject();
            doc.add("documents", Customer.array(motive.deepCopy(), "documents"));
            doc.add("emailConfirmation", c.profile().get("emailPerso"));
            for (JsonElement t : Customer.array(c.data, "telephones")) {
                if ("M".equals(Customer.text(t.getAsJsonObject(), "typeDeTelephoneCode"))) {
                    doc.add("telephoneConfirmation", t.getAsJsonObject().get("numeroTelephone"));
                    break;
                }
            }
            return doc;
        });

        // Books a free slot of the advisor: the meeting is then the one the advisor screen shows.
        s.on("POST", "/applications/meeting/creation", call -> {
            JsonObject advisor = advisorOrRefuse(c, call.field("identifiantAgent"));
            String code = call.field("meetingQualification");
            JsonObject motive = motive(c, code);
            String type = call.field("typeRdv") == null ? "A" : call.field("typeRdv");
            if (!offers(advisor, type)) {
                throw new Refusal("-1", "Ce conseiller ne propose pas ce type de rendez-vous.");
            }
            LocalDateTime start;
            try {
                start = LocalDate.parse(call.field("dateDebutRdv"), DAY).atTime(LocalTime.parse(call.field("heureDebutRdv")));
            } catch (RuntimeException e) {
                throw new Refusal("-1", "Date de rendez-vous invalide.");
            }
            int duree = motive.get("A".equals(type) ? "duree_agence" : "T".equals(type) ? "duree_tel" : "duree_visio").getAsInt();
            if (!free(c, advisor, start, duree)) {
                throw new Refusal("-1", "Ce créneau n'est plus disponible, merci d'en choisir un autre.");
            }
            JsonObject meeting = new JsonObject();
            meeting.addProperty("idRdv", c.newId("rdv"));
            meeting.addProperty("typeRdv", type);
            meeting.add("identifiantAgent", advisor.get("identifiant"));
            meeting.addProperty("meetingQualification", code);
            meeting.addProperty("debut", start.toString());
            meeting.addProperty("duree", duree);
            meeting.addProperty("commentaireClient", call.field("commentaireClient"));
            meeting.addProperty("peoLocation", call.field("peoLocation") != null ? call.field("peoLocation") : Customer.text(advisor, "peo"));
            JsonElement phone = call.json().get("numeroTelephone");
            if (phone != null && phone.isJsonObject()) {
                meeting.add("numeroTelephone", phone);
            }
            Customer.array(c.data, "rendezVous").add(meeting);
            JsonObject answer = new JsonObject();
            answer.add("idRdv", meeting.get("idRdv"));
            return answer;
        });

        // The customer's next meeting (an empty object when none is booked).
        s.on("GET", "/applications/meeting/get", call -> {
            JsonObject next = null;
            for (JsonElement e : Customer.array(c.data, "rendezVous")) {
                JsonObject m = e.getAsJsonObject();
                if (LocalDateTime.parse(Customer.text(m, "debut")).isAfter(LocalDateTime.now())
                        && (next == null || Customer.text(m, "debut").compareTo(Customer.text(next, "debut")) < 0)) {
                    next = m;
                }
            }
            return next == null ? new JsonObject() : meeting(c, next);
        });

        s.on("GET", "/applications/meeting/cancel/{id}", call -> {
            JsonArray meetings = Customer.array(c.data, "rendezVous");
            for (JsonElement e : meetings) {
                if (call.var("id").equals(Customer.text(e.getAsJsonObject(), "idRdv"))) {
                    meetings.remove(e);
                    return new JsonPrimitive(true);
                }
            }
            throw new Refusal("-1", "Rendez-vous inconnu.");
        });

        // A call-back request: the advisor will call to agree on a meeting.
        s.on("GET", "/applications/meeting/demandeContact/{type}/{usage}/{agent}", call -> {
            advisorOrRefuse(c, call.var("agent"));
            JsonObject request = new JsonObject();
            request.addProperty("identifiantAgent", call.var("agent"));
            request.addProperty("typeDeTelephoneCode", call.var("type"));
            request.addProperty("typePriveProCode", call.var("usage"));
            Customer.array(c.data, "demandesContact").add(request);
            return new JsonPrimitive(true);
        });

        // The departments' labels by code (safe-deposit meetings offer those holding an agency with safes).
        s.on("GET", "/applications/ergonomie/recuperation", call -> {
            JsonObject map = new JsonObject();
            for (JsonElement e : Customer.array(c.data, "departements")) {
                map.add(Customer.text(e.getAsJsonObject(), "code"), e.getAsJsonObject().get("libelle"));
            }
            return map;
        });
    }

    static JsonObject advisor(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "conseillers")) {
            if (Customer.text(e.getAsJsonObject(), "identifiant").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject advisorOrRefuse(Customer c, String id) {
        JsonObject advisor = advisor(c, id);
        if (advisor == null) {
            throw new Refusal("-1", "Conseiller inconnu.");
        }
        return advisor;
    }

    static JsonObject agency(Customer c, String peo) {
        for (JsonElement e : Customer.array(c.data, "agences")) {
            if (Customer.text(e.getAsJsonObject(), "bred_agence_peo").equals(peo)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A motive or sub-motive by code. */
    static JsonObject motive(Customer c, String code) {
        for (JsonElement e : Customer.array(c.data, "motifsRendezVous")) {
            JsonObject m = e.getAsJsonObject();
            if (Customer.text(m, "code").equals(code)) {
                return m;
            }
            for (JsonElement sub : Customer.array(m, "sousQualifications")) {
                if (Customer.text(sub.getAsJsonObject(), "code").equals(code)) {
                    JsonObject merged = m.deepCopy();
                    sub.getAsJsonObject().entrySet().forEach(x -> merged.add(x.getKey(), x.getValue()));
                    return merged;
                }
            }
        }
        throw new Refusal("-1", "Motif de rendez-vous inconnu.");
    }

    static boolean takes(JsonObject advisor, String code) {
        return !advisor.has("motifs") || advisor.getAsJsonArray("motifs").contains(new JsonPrimitive(code == null ? "" : code));
    }

    static boolean offers(JsonObject advisor, String type) {
        return advisor.get("A".equals(type) ? "rdvAgence" : "T".equals(type) ? "rdvTelephone" : "rdvVisio").getAsBoolean();
    }

    static int duree(String text) {
        try {
            return Math.max(15, Integer.parseInt(text));
        } catch (RuntimeException e) {
            return 30;
        }
    }

    /** Free when on a weekday, from the day after tomorrow, at an hour the advisor receives, clear of their meetings. */
    static boolean free(Customer c, JsonObject advisor, LocalDateTime start, int duree) {
        LocalDate day = start.toLocalDate();
        if (day.isBefore(LocalDate.now().plusDays(2)) || day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY
                || start.getMinute() != 0 || java.util.Arrays.stream(HOURS).noneMatch(h -> h == start.getHour())) {
            return false;
        }
        LocalDateTime end = start.plusMinutes(duree);
        if (end.toLocalTime().isAfter(LocalTime.of(start.getHour() < 13 ? 12 : 18, start.getHour() < 13 ? 30 : 0))) {
            return false;
        }
        for (JsonElement e : Customer.array(c.data, "rendezVous")) {
            JsonObject m = e.getAsJsonObject();
            LocalDateTime other = LocalDateTime.parse(Customer.text(m, "debut"));
            if (Customer.text(m, "identifiantAgent").equals(Customer.text(advisor, "identifiant"))
                    && other.isBefore(end) && start.isBefore(other.plusMinutes(m.get("duree").getAsInt()))) {
                return false;
            }
        }
        return true;
    }

    /** The advisor's free slots over the seven days from start, one entry per day that has some. */
    static JsonArray slots(Customer c, JsonObject advisor, LocalDate start, int duree) {
        JsonArray days = new JsonArray();
        for (int d = 0; d < 7; d++) {
            LocalDate day = start.plusDays(d);
            JsonArray times = new JsonArray();
            for (int h : HOURS) {
                if (free(c, advisor, day.atTime(h, 0), duree)) {
                    JsonObject slot = new JsonObject();
                    slot.addProperty("schedule", String.format("%02d:00", h));
                    slot.add("peoLocation", advisor.get("peo"));
                    times.add(slot);
                }
            }
            if (times.size() > 0) {
                JsonObject slot = new JsonObject();
                slot.addProperty("date", day.format(DAY));
                slot.addProperty("libelleDate", day.format(LABEL));
                slot.add("scheduleAndLocations", times);
                days.add(slot);
            }
        }
        return days;
    }

    /** An advisor as the advisors list and the mail box read it. */
    static JsonObject agent(Customer c, JsonObject advisor) {
        JsonObject agency = agency(c, Customer.text(advisor, "peo"));
        JsonObject a = new JsonObject();
        a.add("identifiantFonctionnel", advisor.get("identifiant"));
        a.add("intitule", advisor.get("intitule"));
        a.add("libelleMetier", advisor.get("libelleMetier"));
        a.add("libelleComplet", advisor.get("intitule"));
        a.add("email", advisor.get("email"));
        a.add("telFixe", advisor.get("telFixe"));
        a.add("numeroPEO", advisor.get("peo"));
        a.addProperty("libellePEO", agency == null ? null : Customer.text(agency, "title"));
        a.addProperty("comptePro", false);
        a.addProperty("agentAbsent", false);
        return a;
    }

    static JsonObject meetingAgency(JsonObject agency) {
        JsonObject address = new JsonObject();
        address.add("ligne1AdressePeo", agency.get("title"));
        address.add("ligne4AdressePeo", agency.get("street"));
        address.addProperty("ligne6AdressePeo", Customer.text(agency, "zipCode") + " " + Customer.text(agency, "town"));
        JsonObject a = new JsonObject();
        a.add("numeroPeo", agency.get("bred_agence_peo"));
        a.add("libellePeo", agency.get("title"));
        a.add("adressePeo", address);
        return a;
    }

    /** An advisor as the meeting steps read it. */
    static JsonObject meetingAgent(Customer c, JsonObject advisor) {
        JsonObject a = new JsonObject();
        a.add("identifiant", advisor.get("identifiant"));
        a.add("intitule", advisor.get("intitule"));
        a.add("numeroPeo", advisor.get("peo"));
        a.add("rdvAgence", advisor.get("rdvAgence"));
        a.add("rdvTelephone", advisor.get("rdvTelephone"));
        a.add("rdvVisio", advisor.get("rdvVisio"));
        a.addProperty("portefeuilleVacant", false);
        JsonObject agency = agency(c, Customer.text(advisor, "peo"));
        if (agency != null) {
            a.add("agence", meetingAgency(agency));
            JsonArray agences = new JsonArray();
            agences.add(meetingAgency(agency));
            a.add("agences", agences);
        }
        return a;
    }

    /** A booked meeting as the advisor screen reads it. */
    static JsonObject meeting(Customer c, JsonObject m) {
        LocalDateTime start = LocalDateTime.parse(Customer.text(m, "debut"));
        LocalDateTime end = start.plusMinutes(m.get("duree").getAsInt());
        JsonObject motive = motive(c, Customer.text(m, "meetingQualification"));
        JsonObject qualification = new JsonObject();
        qualification.add("libelle", motive.get("libelle"));
        qualification.add("listDocument", Customer.array(motive.deepCopy(), "documents"));
        JsonObject advisor = advisor(c, Customer.text(m, "identifiantAgent"));
        JsonObject agent = meetingAgent(c, advisor);
        JsonObject place = agency(c, Customer.text(m, "peoLocation"));
        if (place != null) {
            agent.add("agence", meetingAgency(place));
        }
        JsonObject meeting = new JsonObject();
        meeting.add("idRdv", m.get("idRdv"));
        meeting.add("typeRdv", m.get("typeRdv"));
        meeting.add("agent", agent);
        meeting.add("meetingQualification", qualification);
        if (m.has("numeroTelephone")) {
            meeting.add("numeroTelephone", m.get("numeroTelephone"));
        }
        meeting.addProperty("libelleDateRdv", start.toLocalDate().format(LABEL));
        meeting.addProperty("dateDebutRdv", start.toLocalDate().format(DAY));
        meeting.addProperty("heureDebutRdv", start.toLocalTime().toString());
        meeting.addProperty("dateFinRdv", end.toLocalDate().format(DAY));
        meeting.addProperty("heureFinRdv", end.toLocalTime().toString());
        return meeting;
    }
}
