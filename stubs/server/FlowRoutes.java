// The stand-in bank server: the professional "flux" module: the companies' flow subscriptions, their menu and their summary.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import server.BankServer.Refusal;

/**
 * The data (customer.json "flux"): per company ("idPM" of "entreprises") the flow contract, the flow menu
 * entries the subscription grants, and the operations sent in flows with their state (A_VALIDER: to finalise,
 * SIGNATURE_1 / SIGNATURE_2: waiting for the first / second signature, REJETE: refused, EXECUTE: done, ANNULE:
 * cancelled; "jour": execution day from today) and its standing orders ("permanents").
 */
class FlowRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        // The companies the customer acts for, with whether they subscribe to flows.
        s.on("GET", "/flux/abonnements/getAll", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : ProRoutes.companies(c)) {
                JsonObject company = e.getAsJsonObject();
                JsonObject flux = subscription(c, Customer.text(company, "idPM"));
                JsonObject item = new JsonObject();
                item.add("idPM", company.get("idPM"));
                item.add("raisonSociale", company.get("raisonSociale"));
                item.addProperty("souscriptionFlux", flux != null);
                item.addProperty("numeroContrat", flux == null ? "" : Customer.text(flux, "numeroContrat"));
                item.addProperty("nbComptes", Customer.array(company, "comptes").size());
                item.addProperty("nbTotalComptes", Customer.array(company, "comptes").size());
                list.add(item);
            }
            return list;
        });

        // The flow menu of a subscribing company: its transfer kinds under "virementsflux", then the summary,
        // the signature book and the history.
        s.on("GET", "/applications/menu/getMenu/flux/{pm}", call -> {
            JsonObject flux = known(c, call.var("pm"));
            JsonObject transfers = entry("virementsflux", "Virements", "virements");
            transfers.add("menus", Customer.array(flux, "virements").deepCopy());
            JsonArray entries = new JsonArray();
            entries.add(transfers);
            entries.add(entry("fluxsynthese", "Synthèse", "synthese"));
            entries.add(entry("fluxparapheur", "Parapheur", "parapheur"));
            entries.add(entry("fluxhistorique", "Historique", "historique"));
            JsonObject root = entry("flux", "Flux", "flux");
            root.add("menus", entries);
            JsonObject menu = new JsonObject();
            JsonArray menus = new JsonArray();
            menus.add(root);
            menu.add("menus", menus);
            return menu;
        });

        // The operations sent in flows, counted per way of sending and type, by state.
        s.on("POST", "/flux/synthese/synthese/{pm}", call -> {
            Map<String, JsonObject> lines = new LinkedHashMap<>();
            for (JsonElement e : Customer.array(known(c, call.var("pm")), "operations")) {
                JsonObject op = e.getAsJsonObject();
                String mode = Customer.text(op, "modeTransmission"), type = Customer.text(op, "typeOperation");
                JsonObject line = lines.computeIfAbsent(mode + "/" + type, k -> {
                    JsonObject l = new JsonObject();
                    l.addProperty("modeTransmission", mode);
                    l.addProperty("typeOperation", type);
                    for (String state : STATES.values()) {
                        l.addProperty(state, "0");
                    }
                    return l;
                });
                String state = STATES.get(Customer.text(op, "etat"));
                if (state != null) {
                    line.addProperty(state, String.valueOf(line.get(state).getAsInt() + 1));
                }
            }
            JsonArray operations = new JsonArray();
            lines.values().forEach(operations::add);
            JsonObject answer = new JsonObject();
            answer.add("operations", operations);
            return answer;
        });

        // The signature book: the operations waiting for a signature; the history: all of them.
        s.on("POST", "/flux/parapheur/listeFlux/{pm}", call -> flows(c, call.var("pm"), true));
        s.on("POST", "/flux/historique/listeFlux/{pm}", call -> flows(c, call.var("pm"), false));
        s.on("GET", "/flux/virementspermanent/getListeVirements/{pm}", call -> Customer.array(known(c, call.var("pm")), "permanents").deepCopy());

        // Cancelling a unit transfer or a batch not signed yet: it stays in the history as cancelled.
        s.on("POST", "/flux/nouveauvirements/annulationVirementUnitaire/{pm}/{id}/{kind}", call -> cancel(c, call.var("pm"), call.var("id")));
        s.on("POST", "/flux/nouveauvirements/annulationRemise/{pm}/{id}", call -> cancel(c, call.var("pm"), call.var("id")));
        s.on("POST", "/flux/payersalaries/annulerRemise/{pm}/{id}", call -> cancel(c, call.var("pm"), call.var("id")));
    }

    /** The company's flow operations as the app's FlowSignature; {@code toSign}: only those waiting for a signature. */
    static JsonArray flows(Customer c, String idPM, boolean toSign) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(known(c, idPM), "operations")) {
            JsonObject op = e.getAsJsonObject();
            String etat = Customer.text(op, "etat");
            if (!toSign || etat.startsWith("SIGNATURE_")) {
                JsonObject flow = op.deepCopy();
                flow.addProperty("idPM", idPM);
                flow.addProperty("statut", LABELS.get(etat));
                flow.addProperty("dateExecution", java.time.LocalDate.now().plusDays(op.get("jour").getAsInt()).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                list.add(flow);
            }
        }
        return list;
    }

    static com.google.gson.JsonPrimitive cancel(Customer c, String idPM, String id) {
        for (JsonElement e : Customer.array(known(c, idPM), "operations")) {
            JsonObject op = e.getAsJsonObject();
            if (Customer.text(op, "id").equals(id)) {
                if (!Customer.text(op, "etat").startsWith("SIGNATURE_") && !"A_VALIDER".equals(Customer.text(op, "etat"))) {
                    throw new Refusal("-1", "Cette opération ne peut plus être annulée.");
                }
                op.addProperty("etat", "ANNULE");
                return new com.google.gson.JsonPrimitive(true);
            }
        }
        throw new Refusal("-1", "Opération inconnue.");
    }

    /** An operation's state and the summary column counting it. */
    static final Map<String, String> STATES = Map.of("A_VALIDER", "enAttenteDeValidation", "SIGNATURE_1", "enAttentePremiereSignature",
            "SIGNATURE_2", "enAttenteDeuxiemeSignature", "REJETE", "rejete");

    static final Map<String, String> LABELS = Map.of("A_VALIDER", "À finaliser", "SIGNATURE_1", "En attente de 1re signature",
            "SIGNATURE_2", "En attente de 2e signature", "REJETE", "Rejeté", "ANNULE", "Annulé", "EXECUTE", "Exécuté");

    static JsonObject subscription(Customer c, String idPM) {
        for (JsonElement e : Customer.array(c.data.getAsJsonObject("flux"), "abonnements")) {
            if (Customer.text(e.getAsJsonObject(), "idPM").equals(idPM)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject known(Customer c, String idPM) {
        JsonObject flux = subscription(c, idPM);
        if (flux == null) {
            throw new Refusal("-1", "Cette entreprise n'a pas souscrit au service Flux.");
        }
        return flux;
    }

    static JsonObject entry(String key, String title, String link) {
        JsonObject e = new JsonObject();
        e.addProperty("key", key);
        e.addProperty("title", title);
        e.addProperty("link", link);
        return e;
    }
}
