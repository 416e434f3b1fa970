// The stand-in bank server: the retirement space ("V"): saved retirement situations, the saving needed for a target pension, saved saving plans.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import server.BankServer.Refusal;

/**
 * The space's data (customer.json "retraite"): the customer's situations, each with its retirement
 * scenarios (departure age, estimated pension) and the saving plans saved for them. The birth date is the
 * profile's; departure dates follow from it. The calculations assume the pension is drawn until
 * {@link #LIFE_EXPECTANCY} and the saving earns no interest.
 */
class RetirementRoutes {

    static final int LIFE_EXPECTANCY = 86;

    static void register(BankServer s) {
        Customer c = s.customer;
        JsonObject retraite = c.data.has("retraite") ? c.data.getAsJsonObject("retraite") : new JsonObject();
        c.data.add("retraite", retraite);

        s.on("GET", "/applications/retraite/situations", call -> situations(c, retraite, null));
        s.on("GET", "/applications/retraite/situations/last", call -> {
            JsonArray list = situations(c, retraite, "true".equals(call.query.get("isRis")));
            return list.size() == 0 ? new JsonObject() : list.get(list.size() - 1);
        });

        // A simulation made in the simulator page: a new situation, or one more scenario of a saved one.
        s.on("POST", "/applications/retraite/situations", call -> {
            JsonObject situation = new JsonObject();
            situation.addProperty("id", "S" + s.newToken().substring(0, 6));
            situation.addProperty("label", "Simulation du " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            situation.addProperty("simulatorRis", "true".equals(call.field("simulatorRis")));
            situation.addProperty("jourCreation", 0);
            JsonArray retirements = new JsonArray();
            for (JsonElement r : Customer.array(call.json(), "retirements")) {
                retirements.add(retirement(s, situation, r.getAsJsonObject()));
            }
            situation.add("retirements", retirements);
            Customer.array(retraite, "situations").add(situation);
            return situation(c, situation);
        });
        s.on("POST", "/applications/retraite/situations/{id}/retirements", call -> {
            JsonObject situation = find(Customer.array(retraite, "situations"), call.var("id"), "Situation inconnue.");
            Customer.array(situation, "retirements").add(retirement(s, situation, call.json()));
            return situation(c, situation);
        });

        // The monthly saving that tops the estimated pension up to the target, and the reverse.
        s.on("POST", "/applications/retraite/calculs-financiers/saving-desired-pension", call -> {
            double actual = number(call.field("actualPension"), "la pension estimée");
            double target = number(call.field("objectifPension"), "le revenu souhaité");
            if (target <= actual) {
                throw new Refusal("-1", "Le revenu souhaité doit dépasser votre pension estimée (" + (int) actual + " €).");
            }
            Plan plan = new Plan(call.field("dateNaissance"), call.field("dateDepart"));
            double capital = Customer.round((target - actual) * plan.pensionMonths);
            return saving(call.field("civilite"), actual, target, capital, Customer.round(capital / plan.savingMonths), plan);
        });
        s.on("POST", "/applications/retraite/calculs-financiers/pension-desired-saving", call -> {
            double actual = number(call.field("actualPension"), "la pension estimée");
            double epargne = number(call.field("epargne"), "l'épargne mensuelle");
            if (epargne <= 0) {
                throw new Refusal("-1", "Le montant de votre épargne doit être positif.");
            }
            Plan plan = new Plan(call.field("dateNaissance"), call.field("dateDepart"));
            double capital = Customer.round(epargne * plan.savingMonths);
            return saving(call.field("civilite"), actual, Customer.round(actual + capital / plan.pensionMonths), capital, epargne, plan);
        });

        s.on("POST", "/applications/retraite/retirements/{id}/savings", call -> {
            JsonObject retirement = null;
            for (JsonElement situation : Customer.array(retraite, "situations")) {
                for (JsonElement r : Customer.array(situation.getAsJsonObject(), "retirements")) {
                    if (call.var("id").equals(Customer.text(r.getAsJsonObject(), "id"))) {
                        retirement = r.getAsJsonObject();
                    }
                }
            }
            if (retirement == null) {
                throw new Refusal(404, "-1", "Simulation inconnue.");
            }
            JsonObject saving = new JsonObject();
            saving.addProperty("id", "E" + s.newToken().substring(0, 6));
            saving.addProperty("objectifPension", number(call.field("objectifPension"), "le revenu souhaité"));
            saving.addProperty("epargne", number(call.field("epargne"), "l'épargne mensuelle"));
            saving.addProperty("dateDebut", millis(call.field("dateDebut")));
            saving.addProperty("dateFin", millis(call.field("dateFin")));
            saving.addProperty("favorite", "true".equals(call.field("favorite")));
            Customer.array(retirement, "savings").add(saving);
            return saving;
        });
    }

    /** Savings months from today to departure, pension months from departure to the life expectancy. */
    static class Plan {
        final LocalDate birth, start = LocalDate.now(), departure;
        final long savingMonths, pensionMonths;

        Plan(String birth, String departure) {
            this.birth = day(birth);
            this.departure = day(departure);
            savingMonths = ChronoUnit.MONTHS.between(start, this.departure);
            pensionMonths = ChronoUnit.MONTHS.between(this.departure, this.birth.plusYears(LIFE_EXPECTANCY));
            if (savingMonths <= 0 || pensionMonths <= 0) {
                throw new Refusal("-2", "La date de départ en retraite ne permet pas ce calcul.");
            }
        }
    }

    static JsonObject saving(String civilite, double actual, double target, double capital, double epargne, Plan plan) {
        JsonObject saving = new JsonObject();
        saving.addProperty("civilite", civilite);
        saving.addProperty("actualPension", actual);
        saving.addProperty("objectifPension", target);
        saving.addProperty("capitalConstitutif", capital);
        saving.addProperty("epargne", epargne);
        saving.addProperty("dateNaissance", ms(plan.birth));
        saving.addProperty("dateDebut", ms(plan.start));
        saving.addProperty("dateDepart", ms(plan.departure));
        saving.addProperty("dateFin", ms(plan.departure));
        return saving;
    }

    /** The customer's situations (of one simulator when isRis is given), as the app reads them. */
    static JsonArray situations(Customer c, JsonObject retraite, Boolean isRis) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(retraite, "situations")) {
            JsonObject situation = e.getAsJsonObject();
            if (isRis == null || isRis == (situation.has("simulatorRis") && situation.get("simulatorRis").getAsBoolean())) {
                list.add(situation(c, situation));
            }
        }
        return list;
    }

    /** A situation with the profile's identity, and each scenario's departure date from the departure age. */
    static JsonObject situation(Customer c, JsonObject stored) {
        JsonObject situation = stored.deepCopy();
        LocalDate birth = LocalDate.parse(Customer.text(c.profile(), "dateNaissance"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        situation.add("identifiantTiers", c.profile().get("id"));
        situation.addProperty("civilite", "M".equals(Customer.text(c.profile(), "civilite")) ? "Homme" : "Femme");
        situation.addProperty("dateNaissance", ms(birth));
        situation.addProperty("dateCreation", Customer.day(situation.has("jourCreation") ? situation.remove("jourCreation").getAsInt() : 0));
        for (JsonElement r : Customer.array(situation, "retirements")) {
            JsonObject retirement = r.getAsJsonObject();
            JsonObject infos = retirement.getAsJsonObject("infosDepart");
            if (infos != null) {
                LocalDate departure = birth.plusYears(infos.get("ageAn").getAsInt()).plusMonths(infos.get("ageMois").getAsInt());
                retirement.addProperty("dateDepart", ms(departure));
            }
            retirement.addProperty("dateCreation", situation.get("dateCreation").getAsLong());
        }
        return situation;
    }

    static JsonObject retirement(BankServer s, JsonObject situation, JsonObject asked) {
        JsonObject retirement = new JsonObject();
        retirement.addProperty("id", "R" + s.newToken().substring(0, 6));
        retirement.add("situationId", situation.get("id"));
        retirement.add("simulationOpxEncode", asked.get("simulationOpxEncode"));
        retirement.addProperty("favorite", false);
        retirement.add("savings", new JsonArray());
        return retirement;
    }

    static JsonObject find(JsonArray list, String id, String unknown) {
        for (JsonElement e : list) {
            if (id.equals(Customer.text(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", unknown);
    }

    static double number(String text, String what) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Merci de renseigner " + what + ".");
        }
    }

    static LocalDate day(String iso) {
        if (iso == null || iso.length() < 10) {
            throw new Refusal("-1", "Date manquante.");
        }
        return LocalDate.parse(iso.substring(0, 10));
    }

    static long millis(String iso) {
        return ms(day(iso));
    }

    static long ms(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
