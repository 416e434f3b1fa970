// The stand-in bank server: the professional "flux" module: the companies' flow subscriptions, their menu, summary, signature book, history, transfers and standing orders.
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
 * cancelled; "jour": execution day from today; "compteDebite", and "compteCredite" or an outside "crediteur", or a
 * batch's "virements") and its standing orders ("permanents": "debutJour" / "finJour" from today). Its beneficiaries:
 * {@link FlowBeneficiaryRoutes}; the flow forms' countries: "flux"."pays".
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
        s.on("GET", "/flux/virementspermanent/getListeVirements/{pm}", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(known(c, call.var("pm")), "permanents")) {
                list.add(standingOrder(c, company(c, call.var("pm")), e.getAsJsonObject()));
            }
            return list;
        });
        // A new standing order between the company's accounts: confirmVirement checks it, validVirement records it.
        s.on("POST", "/flux/virementspermanent/confirmVirement/{pm}", call -> {
            askedStandingOrder(c, call);
            return new JsonObject();
        });
        s.on("POST", "/flux/virementspermanent/validVirement/{pm}", call -> {
            JsonObject order = askedStandingOrder(c, call);
            JsonArray orders = Customer.array(known(c, call.var("pm")), "permanents");
            int index = 0;
            for (JsonElement e : orders) {
                index = Math.max(index, e.getAsJsonObject().get("index").getAsInt());
            }
            order.addProperty("index", index + 1);
            orders.add(order);
            return new JsonObject();
        });

        // The signature book's detail: a unit transfer (S: SEPA, C: between the company's accounts), or a batch's transfers.
        s.on("POST", "/flux/nouveauvirements/getVirementUnitaire/{pm}/{id}/{kind}", call -> detail(c, call.var("pm"), operation(c, call.var("pm"), call.var("id"), "UNITAIRE")));
        s.on("POST", "/flux/nouveauvirements/getVirementsRemise/{pm}/{id}", call -> batch(operation(c, call.var("pm"), call.var("id"), "REMISE")));
        s.on("POST", "/flux/payersalaries/getRemise/{pm}/{id}", call -> batch(operation(c, call.var("pm"), call.var("id"), "REMISE")));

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
            answer.add("listePays", Customer.array(c.data.getAsJsonObject("flux"), "pays").deepCopy());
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
        FlowBeneficiaryRoutes.register(s);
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
        JsonObject company = company(c, call.var("pm"));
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
        long jour = jour(call.field("dateExecution"), "Date d'exécution invalide.");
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
        op.addProperty("reference", call.field("reference"));
        return op;
    }

    /** Days from today to a dd/MM/yyyy date; unreadable: refused with this message. */
    static long jour(String date, String refusal) {
        try {
            return java.time.LocalDate.parse(date, java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")).toEpochDay() - java.time.LocalDate.now().toEpochDay();
        } catch (RuntimeException e) {
            throw new Refusal("-1", refusal);
        }
    }

    /** The company (of "entreprises") with this idPM, or null. */
    static JsonObject company(Customer c, String idPM) {
        for (JsonElement e : ProRoutes.companies(c)) {
            if (Customer.text(e.getAsJsonObject(), "idPM").equals(idPM)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A flow operation of the company by id, sent in this way ("UNITAIRE", "REMISE"). */
    static JsonObject operation(Customer c, String idPM, String id, String mode) {
        for (JsonElement e : Customer.array(known(c, idPM), "operations")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id) && mode.equals(Customer.text(e.getAsJsonObject(), "modeTransmission"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Opération inconnue.");
    }

    /** A unit transfer as the app's FlowSignatureDetail: to one of the company's accounts or to an outside creditor. */
    static JsonObject detail(Customer c, String idPM, JsonObject op) {
        JsonObject d = new JsonObject();
        d.add("montant", op.get("montant"));
        d.add("deviseDebite", op.get("deviseDebite"));
        d.add("deviseCredite", op.get("deviseDebite"));
        d.add("motif", op.get("motif"));
        d.add("reference", op.get("reference"));
        JsonObject credit = op.has("compteCredite") ? ProRoutes.compte(company(c, idPM), Customer.text(op, "compteCredite")) : null;
        if (credit != null) {
            d.add("compteCrediteurLibelle", c.poste(credit, null).get("libelle"));
            d.addProperty("compteCrediteurNumeroFormate", Customer.formate(Customer.text(credit, "numero")));
        } else {
            d.add("entiteCrediteurExt", op.get("crediteur"));
        }
        return d;
    }

    /** A batch's transfers as the app's FlowRemiseDetail list. */
    static JsonArray batch(JsonObject op) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(op, "virements")) {
            JsonObject v = e.getAsJsonObject();
            JsonObject domiciliation = new JsonObject();
            domiciliation.add("iban", v.get("iban"));
            JsonObject creditor = new JsonObject();
            creditor.add("nomOuRaisonSociale", v.get("nom"));
            creditor.add("domiciliation", domiciliation);
            JsonObject d = new JsonObject();
            d.addProperty("typeBeneficiaire", "SALAIRE".equals(Customer.text(op, "typeOperation")) ? "Salarié" : "Bénéficiaire");
            d.add("entiteCrediteurExt", creditor);
            d.add("montant", v.get("montant"));
            d.add("deviseCredite", op.get("deviseDebite"));
            d.add("motif", v.get("motif"));
            list.add(d);
        }
        return list;
    }

    /** The standing order asked for, checked: the company's accounts, a positive amount, a first date after today, a known periodicity. */
    static JsonObject askedStandingOrder(Customer c, BankServer.Call call) {
        JsonObject company = company(c, call.var("pm"));
        known(c, call.var("pm"));
        JsonObject debit = ProRoutes.compte(company, call.field("compteDebite"));
        JsonObject asked = call.json();
        JsonObject credit = asked.has("compteBred") ? ProRoutes.compte(company, Customer.text(asked.getAsJsonObject("compteBred"), "compteCredite")) : null;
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
        long debut = jour(call.field("dateDebut"), "Date du premier virement invalide."), fin = jour(call.field("dateFin"), "Date du dernier virement invalide.");
        if (debut <= 0 || fin < debut) {
            throw new Refusal("-1", "Le premier virement doit suivre aujourd'hui et précéder le dernier.");
        }
        String periodicite = null;
        String code = asked.has("periodicite") && asked.get("periodicite").isJsonObject() ? Customer.text(asked.getAsJsonObject("periodicite"), "code") : null;
        for (JsonElement e : Customer.array(c.data, "periodicites")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) {
                periodicite = Customer.text(e.getAsJsonObject(), "libelle");
            }
        }
        if (periodicite == null) {
            throw new Refusal("-1", "Périodicité inconnue.");
        }
        JsonObject order = new JsonObject();
        order.add("compteDebite", debit.get("numero"));
        order.add("compteCredite", credit.get("numero"));
        order.addProperty("montant", Customer.round(montant));
        order.addProperty("motif", call.field("motif") == null ? "" : call.field("motif").trim());
        order.addProperty("periodicite", periodicite);
        order.addProperty("debutJour", debut);
        order.addProperty("finJour", fin);
        return order;
    }

    /** The company's flow subscription whose account the call debits (compteDebite), or null when it is no company's account. */
    static JsonObject debitedCompany(Customer c, BankServer.Call call) {
        for (JsonElement e : ProRoutes.companies(c)) {
            if (ProRoutes.compte(e.getAsJsonObject(), call.field("compteDebite")) != null) {
                return known(c, Customer.text(e.getAsJsonObject(), "idPM"));
            }
        }
        return null;
    }

    /** The subscription's standing order on the call's debited account with the call's index. */
    static JsonObject order(JsonObject flux, BankServer.Call call) {
        for (JsonElement e : Customer.array(flux, "permanents")) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("index").getAsString().equals(call.field("index"))
                    && Customer.digits(Customer.text(order, "compteDebite")).equals(Customer.digits(call.field("compteDebite")))) {
                if (order.get("finJour").getAsInt() < 0) {
                    throw new Refusal("-1", "Ce virement permanent est terminé.");
                }
                return order;
            }
        }
        throw new Refusal("-1", "Virement inconnu.");
    }

    /** A change of a company standing order (amount, reason, last date): checked, and applied when {@code apply}. */
    static JsonObject modifyOrder(JsonObject flux, BankServer.Call call, boolean apply) {
        JsonObject order = order(flux, call);
        double montant = TransferRoutes.amount(call.field("montant"));
        if (!(montant > 0)) {
            throw new Refusal("-1", "Le montant doit être supérieur à zéro.");
        }
        long fin = call.field("dateFin") == null ? order.get("finJour").getAsLong() : jour(call.field("dateFin"), "Date du dernier virement invalide.");
        if (fin < Math.max(0, order.get("debutJour").getAsLong())) {
            throw new Refusal("-1", "La date du dernier virement doit suivre celle du premier et aujourd'hui.");
        }
        if (apply) {
            order.addProperty("montant", Customer.round(montant));
            order.addProperty("motif", call.field("motif") == null ? "" : call.field("motif").trim());
            order.addProperty("finJour", fin);
        }
        return new JsonObject();
    }

    /** A standing order of the company as the app's FlowHistoryPermanent (a Transfer of type P). */
    static JsonObject standingOrder(Customer c, JsonObject company, JsonObject order) {
        JsonObject debit = ProRoutes.compte(company, Customer.text(order, "compteDebite"));
        String debitLabel = Customer.text(c.poste(debit, null), "libelle") + " n°" + Customer.formate(Customer.text(debit, "numero"));
        JsonObject debiteur = new JsonObject();
        debiteur.add("numeroCompte", debit.get("numero"));
        debiteur.addProperty("formatAffichage", debitLabel);
        JsonObject credit = order.has("compteCredite") ? ProRoutes.compte(company, Customer.text(order, "compteCredite")) : null;
        JsonObject crediteur = new JsonObject();
        String name;
        if (credit != null) {
            name = Customer.text(c.poste(credit, null), "libelle");
            crediteur.add("numeroCompte", credit.get("numero"));
            crediteur.addProperty("formatAffichage", name + " - " + Customer.formate(Customer.text(credit, "numero")));
        } else {
            name = Customer.text(order.getAsJsonObject("crediteur"), "nomOuRaisonSociale");
            crediteur.addProperty("formatAffichage", name + " - " + Customer.text(order.getAsJsonObject("crediteur").getAsJsonObject("domiciliation"), "iban"));
        }
        crediteur.addProperty("libelle", name);
        boolean running = order.get("finJour").getAsInt() >= 0;
        JsonObject detail = new JsonObject();
        detail.add("debiteur", debiteur);
        detail.add("crediteur", crediteur);
        detail.add("motif", order.get("motif"));
        detail.add("codePeriodeReglement", order.get("periodicite"));
        detail.addProperty("datePremierEcheanceReglement", Customer.day(order.get("debutJour").getAsInt()));
        detail.addProperty("dateDernierEcheanceReglement", Customer.day(order.get("finJour").getAsInt()));
        JsonObject t = new JsonObject();
        t.add("indexType", order.get("index"));
        t.addProperty("codeType", "P");
        t.add("montant", Customer.somme(order.get("montant").getAsDouble(), "EUR"));
        t.add("detail", detail);
        t.addProperty("dateSaisie", Customer.day(order.get("debutJour").getAsInt()));
        t.addProperty("libelleNomBeneficiaire", name);
        t.addProperty("libelleCompteBeneficiaire", debitLabel);
        t.addProperty("libelleEtat", running ? "En cours" : "Terminé");
        t.addProperty("enCours", running);
        t.addProperty("annulable", running);
        t.addProperty("modifiable", running);
        return t;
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
                flow.addProperty("emetteurDomiciliation", Customer.formate(Customer.text(op, "compteDebite")));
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
