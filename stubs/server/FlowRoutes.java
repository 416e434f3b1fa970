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

        // A new transfer sent in a flow: allowed for the transfer kinds the subscription lists ("C": unit transfer).
        s.on("POST", "/flux/abonnements/getDroitVirement/{pm}/{type}", call -> {
            for (JsonElement e : Customer.array(known(c, call.var("pm")), "virements")) {
                if (call.var("type").equals(KINDS.get(Customer.text(e.getAsJsonObject(), "key")))) {
                    return new JsonObject();
                }
            }
            throw new Refusal("-1", "Vous n'avez pas le droit d'effectuer ce type de virement.");
        });
        s.on("POST", "/flux/virements/getComptesDebiteurs/{pm}", call -> accounts(c, call.var("pm"), null));
        s.on("POST", "/flux/virements/getComptesCrediteurs/{pm}", call -> {
            JsonObject answer = new JsonObject();
            answer.add("listeComptesCInternes", accounts(c, call.var("pm"), call.field("numeroCompteDebiteur")));
            answer.add("listeComptesCExternes", new JsonArray());
            return answer;
        });
        // The form's lists: countries, periodicities, the natures of a transfer.
        s.on("GET", "/flux/virements/getInfosDemandeVirement/{pm}", call -> {
            JsonObject answer = new JsonObject();
            answer.add("listePays", Customer.array(c.data, "pays").deepCopy());
            answer.add("periodicites", Customer.array(c.data, "periodicites").deepCopy());
            answer.add("natures", Customer.array(known(c, call.var("pm")), "natures").deepCopy());
            return answer;
        });
        // Whether the customer may sign this transfer alone: within the signing limit of the subscription.
        s.on("POST", "/flux/nouveauvirements/verifierPouvoirVirementUnitaire/{pm}",
                call -> new com.google.gson.JsonPrimitive(unitTransfer(c, call).get("montant").getAsDouble() <= known(c, call.var("pm")).get("plafondSignature").getAsDouble()));
        // The unit transfer, checked, waits in the signature book for its first signature.
        s.on("POST", "/flux/nouveauvirements/creationVirementUnitaire/{pm}", call -> {
            JsonObject op = unitTransfer(c, call);
            Customer.array(known(c, call.var("pm")), "operations").add(op);
            return new com.google.gson.JsonPrimitive(Customer.text(op, "id"));
        });
    }

    /** The flow transfer kinds by menu key, as the app sends them. */
    static final Map<String, String> KINDS = Map.of("fluxvirementunitaire", "C", "fluxvirementpermanent", "P");

    /** The company's accounts with their postes, but the one named. */
    static JsonArray accounts(Customer c, String idPM, String but) {
        known(c, idPM);
        JsonArray list = new JsonArray();
        for (JsonElement e : ProRoutes.companies(c)) {
            if (Customer.text(e.getAsJsonObject(), "idPM").equals(idPM)) {
                for (JsonElement compte : Customer.array(e.getAsJsonObject(), "comptes")) {
                    if (but == null || !Customer.digits(but).equals(Customer.digits(Customer.text(compte.getAsJsonObject(), "numero")))) {
                        list.add(AccountRoutes.accountWithPostes(c, compte.getAsJsonObject()));
                    }
                }
            }
        }
        return list;
    }

    /** A unit transfer between two of the company's accounts, checked, as a flow operation. */
    static JsonObject unitTransfer(Customer c, BankServer.Call call) {
        JsonObject company = null;
        for (JsonElement e : ProRoutes.companies(c)) {
            if (Customer.text(e.getAsJsonObject(), "idPM").equals(call.var("pm"))) {
                company = e.getAsJsonObject();
            }
        }
        JsonObject debit = company == null ? null : ProRoutes.compte(company, call.field("compteDebite"));
        JsonObject credit = company == null || !call.json().has("compteBred") ? null
                : ProRoutes.compte(company, Customer.text(call.json().getAsJsonObject("compteBred"), "compteCredite"));
        if (debit == null) {
            throw new Refusal("-1", "Compte à débiter inconnu.");
        }
        if (credit == null || credit == debit) {
            throw new Refusal("-1", "Compte à créditer invalide.");
        }
        double montant = TransferRoutes.amount(call.field("montant"));
        if (!(montant > 0)) {
            throw new Refusal("-1", "Le montant doit être supérieur à zéro.");
        }
        java.time.LocalDate date;
        try {
            date = java.time.LocalDate.parse(call.field("dateExecution"), java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Date d'exécution invalide.");
        }
        long jour = date.toEpochDay() - java.time.LocalDate.now().toEpochDay();
        if (jour < 0) {
            throw new Refusal("-1", "La date d'exécution ne peut pas être passée.");
        }
        JsonObject op = new JsonObject();
        op.addProperty("id", c.newId("FX"));
        op.addProperty("modeTransmission", "UNITAIRE");
        op.addProperty("typeOperation", "VIREMENT_SEPA");
        op.addProperty("etat", "SIGNATURE_1");
        op.add("emetteurNom", company.get("raisonSociale"));
        op.addProperty("montant", Customer.round(montant));
        op.addProperty("deviseDebite", "EUR");
        op.addProperty("jour", jour);
        op.addProperty("emetteurDomiciliation", Customer.formate(Customer.text(debit, "numero")));
        op.add("compteDebite", debit.get("numero"));
        op.add("compteCredite", credit.get("numero"));
        op.addProperty("motif", call.field("motif") == null ? "" : call.field("motif"));
        return op;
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
