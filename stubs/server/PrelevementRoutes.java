// The stand-in bank server: direct debits (the creditors' mandates on the customer's accounts, the debits they made,
// oppositions and contestations).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import server.BankServer.Call;
import server.BankServer.Refusal;

class PrelevementRoutes {

    /** A debit can be contested for eight weeks. */
    static final int CONTESTATION_DAYS = 56;

    static void register(BankServer s) {
        Customer c = s.customer;

        // The accounts some mandate debits.
        s.on("GET", "/applications/prelevement/accounts", call -> {
            JsonArray accounts = new JsonArray();
            for (JsonElement e : c.comptes()) {
                if (!mandates(c, Customer.text(e.getAsJsonObject(), "numero")).isEmpty()) {
                    accounts.add(c.account(e.getAsJsonObject()));
                }
            }
            return accounts;
        });

        // The account's operations made under a mandate, newest first.
        s.on("GET", "/applications/prelevement/operations/{numero}", call -> {
            JsonObject compte = AccountRoutes.known(c, call.var("numero"));
            JsonArray list = new JsonArray();
            for (JsonElement p : Customer.array(compte, "postes")) {
                for (JsonObject op : c.operations(p.getAsJsonObject())) {
                    JsonObject mandate = op.has("mandat") ? mandate(c, Customer.text(compte, "numero"), Customer.text(op, "mandat")) : null;
                    if (mandate == null) {
                        continue;
                    }
                    boolean contested = op.has("contestee");
                    JsonObject o = new JsonObject();
                    o.addProperty("status", contested ? "CONTESTED" : "EXECUTED");
                    o.addProperty("operationDate", op.get("dateOperation").getAsLong());
                    o.addProperty("operationName", Customer.text(mandate, "creditorName"));
                    mandate.addProperty("amount", -op.get("montant").getAsDouble());
                    o.add("moneyOrder", mandate);
                    JsonArray details = new JsonArray();
                    details.add("ICS : " + Customer.text(mandate, "creditorId"));
                    o.add("operationDetails", details);
                    o.add("details", details.deepCopy());
                    o.addProperty("contestationPossible", !contested && op.get("dateOperation").getAsLong() >= Customer.day(-CONTESTATION_DAYS));
                    list.add(o);
                }
            }
            return list;
        });

        // The account's creditors with their mandates, each with its opposition if one is in force.
        s.on("GET", "/applications/prelevement/creanciers/{numero}", call -> {
            String numero = Customer.text(AccountRoutes.known(c, call.var("numero")), "numero");
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(prelevements(c), "creanciers")) {
                JsonObject creditor = e.getAsJsonObject();
                JsonArray orders = new JsonArray();
                for (JsonObject mandate : mandates(c, numero)) {
                    if (Customer.text(creditor, "id").equals(Customer.text(mandate, "creditorId"))) {
                        orders.add(mandate);
                    }
                }
                if (orders.size() == 0) {
                    continue;
                }
                JsonObject opposition = opposition(c, numero, Customer.text(creditor, "id"), null);
                JsonObject o = new JsonObject();
                o.add("id", creditor.get("id"));
                o.add("name", creditor.get("name"));
                o.addProperty("status", opposition == null ? "ACTIVE" : "OPPOSED");
                if (opposition != null) {
                    o.add("oppositionId", opposition.get("id"));
                }
                o.add("moneyOrders", orders);
                list.add(o);
            }
            return list;
        });

        s.on("GET", "/applications/prelevement/oppositions/{numero}", call -> {
            String numero = Customer.text(AccountRoutes.known(c, call.var("numero")), "numero");
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(prelevements(c), "oppositions")) {
                JsonObject op = e.getAsJsonObject();
                if (!numero.equals(Customer.text(op, "compte"))) {
                    continue;
                }
                JsonObject period = new JsonObject();
                period.add("debut", op.get("debut"));
                period.add("fin", op.get("fin"));
                JsonObject o = new JsonObject();
                o.addProperty("name", creditorName(c, Customer.text(op, "creditorId"))
                        + (op.has("reference") ? " - " + Customer.text(op, "reference") : ""));
                o.addProperty("type", op.has("reference") ? "MONEYORDER" : "CREDITOR");
                o.add("status", op.get("status"));
                o.add("date", op.get("date"));
                if (op.has("levee")) {
                    o.add("removeOppositionDate", op.get("levee"));
                }
                o.add("period", period);
                o.add("moneyOrder", period.deepCopy());
                list.add(o);
            }
            return list;
        });

        // An opposition to a creditor (no mandate reference) or to one of its mandates, from a date to come,
        // for at most the given end.
        s.on("POST", "/applications/prelevement/opposition/creation", call -> {
            String numero = Customer.text(AccountRoutes.known(c, call.field("accountNumber")), "numero");
            String creditorId = call.field("creditorId");
            String reference = call.field("moneyOrderReference");
            boolean known = false;
            for (JsonObject mandate : mandates(c, numero)) {
                known |= Customer.text(mandate, "creditorId").equals(creditorId)
                        && (reference == null || reference.equals(Customer.text(mandate, "moneyOrderReference")));
            }
            if (!known) {
                throw new Refusal("-1", "Mandat ou créancier inconnu sur ce compte.");
            }
            if (opposition(c, numero, creditorId, reference) != null) {
                throw new Refusal("-1", "Une opposition est déjà en place.");
            }
            JsonObject period = call.json().has("period") && call.json().get("period").isJsonObject() ? call.json().getAsJsonObject("period") : new JsonObject();
            long debut = AccountRoutes.date(Customer.text(period, "debut"), false);
            long fin = period.has("fin") ? AccountRoutes.date(Customer.text(period, "fin"), false) : 0;
            if (debut < Customer.day(0) || (fin != 0 && fin < debut)) {
                throw new Refusal("-1", "La période d'opposition n'est pas valide.");
            }
            JsonObject op = new JsonObject();
            op.addProperty("id", c.newId("opp"));
            op.addProperty("compte", numero);
            op.addProperty("creditorId", creditorId);
            if (reference != null) {
                op.addProperty("reference", reference);
            }
            op.addProperty("debut", debut);
            op.addProperty("fin", fin);
            op.addProperty("date", System.currentTimeMillis());
            op.addProperty("status", "ACTIVE");
            Customer.array(prelevements(c), "oppositions").add(op);
            return new JsonPrimitive(true);
        });

        s.on("GET", "/applications/prelevement/opposition/cancel/{id}", call -> {
            for (JsonElement e : Customer.array(prelevements(c), "oppositions")) {
                JsonObject op = e.getAsJsonObject();
                if (Customer.text(op, "id").equals(call.var("id")) && "ACTIVE".equals(Customer.text(op, "status"))) {
                    op.addProperty("status", "LIFTED");
                    op.addProperty("levee", System.currentTimeMillis());
                    return new JsonPrimitive(true);
                }
            }
            throw new Refusal("-1", "Opposition inconnue ou déjà levée.");
        });

        // Contesting a debit of the last eight weeks: it is paid back to the account.
        s.on("POST", "/applications/prelevement/contestation/creation", call -> {
            JsonObject compte = AccountRoutes.known(c, call.field("accountNumber"));
            String reference = call.field("moneyOrderReference");
            for (JsonElement p : Customer.array(compte, "postes")) {
                for (JsonObject op : c.operations(p.getAsJsonObject())) {
                    if (reference != null && reference.equals(Customer.text(op, "mandat"))
                            && op.get("dateOperation").getAsString().equals(call.field("operationDate"))) {
                        if (op.has("contestee") || op.get("dateOperation").getAsLong() < Customer.day(-CONTESTATION_DAYS)) {
                            throw new Refusal("-1", "Ce prélèvement ne peut plus être contesté.");
                        }
                        op.addProperty("contestee", true);
                        c.book(p.getAsJsonObject(), "REMB " + Customer.text(op, "libelle"), -op.get("montant").getAsDouble(), Customer.text(op, "categorie"));
                        return new JsonPrimitive(true);
                    }
                }
            }
            throw new Refusal("-1", "Prélèvement inconnu.");
        });
    }

    static JsonObject prelevements(Customer c) {
        return c.data.getAsJsonObject("prelevements");
    }

    static String creditorName(Customer c, String id) {
        for (JsonElement e : Customer.array(prelevements(c), "creanciers")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return Customer.text(e.getAsJsonObject(), "name");
            }
        }
        return id;
    }

    /** The mandates debiting the account, as the app's PrelevementMoneyOrder, with their last debit. */
    static java.util.List<JsonObject> mandates(Customer c, String numero) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : Customer.array(prelevements(c), "creanciers")) {
            JsonObject creditor = e.getAsJsonObject();
            for (JsonElement m : Customer.array(creditor, "mandats")) {
                JsonObject mandat = m.getAsJsonObject();
                if (!Customer.digits(numero).equals(Customer.digits(Customer.text(mandat, "compte")))) {
                    continue;
                }
                String reference = Customer.text(mandat, "reference");
                JsonObject opposition = opposition(c, numero, Customer.text(creditor, "id"), reference);
                JsonObject o = new JsonObject();
                o.add("creditorName", creditor.get("name"));
                o.add("creditorId", creditor.get("id"));
                o.addProperty("moneyOrderReference", reference);
                o.addProperty("accountNumber", Customer.text(mandat, "compte"));
                o.addProperty("status", opposition == null ? "ACTIVE" : "OPPOSED");
                if (opposition != null) {
                    o.add("oppositionId", opposition.get("id"));
                    o.add("debut", opposition.get("debut"));
                    o.add("fin", opposition.get("fin"));
                }
                JsonObject compte = c.compte(numero);
                for (JsonElement p : Customer.array(compte, "postes")) {
                    for (JsonObject op : c.operations(p.getAsJsonObject())) {
                        if (reference.equals(Customer.text(op, "mandat")) && !o.has("lastOperationDate")) {
                            o.add("lastOperationDate", op.get("dateOperation"));
                            o.addProperty("amount", -op.get("montant").getAsDouble());
                        }
                    }
                }
                list.add(o);
            }
        }
        return list;
    }

    /** The opposition in force on the account for the creditor ({@code reference} null) or for one mandate, or null. */
    static JsonObject opposition(Customer c, String numero, String creditorId, String reference) {
        for (JsonElement e : Customer.array(prelevements(c), "oppositions")) {
            JsonObject op = e.getAsJsonObject();
            if ("ACTIVE".equals(Customer.text(op, "status")) && Customer.digits(numero).equals(Customer.digits(Customer.text(op, "compte")))
                    && creditorId.equals(Customer.text(op, "creditorId"))
                    && (reference == null ? !op.has("reference") : reference.equals(Customer.text(op, "reference")))) {
                return op;
            }
        }
        return null;
    }

    static JsonObject mandate(Customer c, String numero, String reference) {
        for (JsonObject m : mandates(c, numero)) {
            if (reference.equals(Customer.text(m, "moneyOrderReference"))) {
                return m;
            }
        }
        return null;
    }
}
