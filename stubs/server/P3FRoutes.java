// The stand-in bank server: card purchases eligible to payment in three instalments, and the customer's choice for each.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.Locale;

import server.BankServer.Refusal;

class P3FRoutes {

    /** Days the customer has to choose after the purchase. */
    static final int RESPONSE_DAYS = 7;

    static void register(BankServer s) {
        Customer c = s.customer;

        // All the customer's purchases awaiting a choice, or those of one card (its place in the cards list).
        s.on("GET", "/applications/cartes/p3f/pendingTransactionsByTiers", call -> pending(c, null));
        s.on("GET", "/applications/cartes/p3f/pendingTransactions/{index}", call -> {
            JsonArray cards = Customer.array(c.data, "cartes");
            int index = Integer.parseInt(call.var("index"));
            if (index < 0 || index >= cards.size()) {
                throw new Refusal("-1", "Carte inconnue.");
            }
            return pending(c, Customer.text(cards.get(index).getAsJsonObject(), "numero"));
        });

        s.on("GET", "/applications/cartes/p3f/file/{dossier}", call -> transaction(purchase(c, call.var("dossier"))));

        // O: in three instalments, B: in one; the purchase then leaves the pending ones.
        s.on("GET", "/applications/cartes/p3f/manageCustomerResponse/{dossier}/{decision}", call -> {
            JsonObject p = purchase(c, call.var("dossier"));
            if (p.has("decision")) {
                throw new Refusal("-1", "Votre choix pour cet achat a déjà été enregistré.");
            }
            if (LocalDate.now().isAfter(deadline(p))) {
                throw new Refusal("-1", "Le délai de réponse pour cet achat est dépassé.");
            }
            String decision = call.var("decision");
            if (!"O".equals(decision) && !"B".equals(decision)) {
                throw new Refusal("-1", "Choix inconnu.");
            }
            p.addProperty("decision", decision);
            return new JsonPrimitive(true);
        });
    }

    static JsonObject pending(Customer c, String card) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(c.data, "p3f")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.has("decision") && !LocalDate.now().isAfter(deadline(p)) && (card == null || card.equals(Customer.text(p, "carte")))) {
                list.add(transaction(p));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("transactions", list);
        return answer;
    }

    /**
     * When the phone registers with its pushes on, a reminder for each purchase awaiting its choice, with or without the
     * certificate (the app's validation screen installs it when missing); a tap opens the choice.
     */
    static void remind(Customer c) {
        for (JsonElement e : pending(c, null).getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            String description = String.format(Locale.FRANCE, "Votre achat %s de %.2f € est éligible au paiement en 3 fois.",
                    Customer.text(t, "merchantName"), t.get("totalAmount").getAsDouble());
            JsonObject content = new JsonObject();
            content.addProperty("uuid", "P3F-" + Customer.text(t, "p3fFileNumber") + "-" + System.currentTimeMillis());
            ValidationRoutes.push(c, content, description);
        }
    }

    static JsonObject purchase(Customer c, String dossier) {
        for (JsonElement e : Customer.array(c.data, "p3f")) {
            if (Customer.text(e.getAsJsonObject(), "dossier").equals(dossier)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Achat inconnu.");
    }

    static LocalDate purchaseDate(JsonObject p) {
        return LocalDate.now().plusDays(p.get("jour").getAsInt());
    }

    static LocalDate deadline(JsonObject p) {
        return purchaseDate(p).plusDays(RESPONSE_DAYS);
    }

    /** As the app's CardP3FPendingTransaction: three monthly instalments, the first carrying the cents left over. */
    static JsonObject transaction(JsonObject p) {
        long cents = Math.round(p.get("montant").getAsDouble() * 100);
        JsonArray payments = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("monthlyPaymentAmount", (cents / 3 + (i == 0 ? cents % 3 : 0)) / 100.0);
            m.addProperty("monthlyPaymentDebitDate", purchaseDate(p).plusMonths(i + 1).toString());
            payments.add(m);
        }
        JsonObject t = new JsonObject();
        t.add("p3fFileNumber", p.get("dossier"));
        t.add("merchantName", p.get("marchand"));
        t.add("totalAmount", p.get("montant"));
        t.addProperty("purchaseDate", purchaseDate(p).toString());
        t.addProperty("responseDeadline", deadline(p).toString());
        t.add("monthlyPayments", payments);
        return t;
    }
}
