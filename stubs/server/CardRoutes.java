// The stand-in bank server: the customer's cards, what they spent this month against their limits, and their lock.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;

import server.BankServer.Refusal;

class CardRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;
        for (String path : new String[]{"/applications/bredetmoi/cartes", "/applications/paiementsCarte/liste",
                "/applications/paiementsCarte/listeExcludeWizz", "/applications/cartes/liste/{usage}"}) {
            s.on("GET", path, call -> cards(c));
        }

        // carteVerrouillee is the state asked for: Y locks, N unlocks; index is the card's place in the list.
        s.on("POST", "/applications/cartes/demandeVerrouillageCarte/confirmation", call -> {
            card(c, call.field("index")).addProperty("verrouillee", "Y".equals(call.field("carteVerrouillee")));
            return new JsonObject();
        });
    }

    static JsonObject card(Customer c, String index) {
        JsonArray cards = Customer.array(c.data, "cartes");
        try {
            return cards.get(Integer.parseInt(index)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Carte inconnue.");
        }
    }

    /** Each card with its payments ("CB ...") and withdrawals ("RETRAIT ...") booked this month on its account. */
    static JsonArray cards(Customer c) {
        long month = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(c.data, "cartes")) {
            JsonObject card = e.getAsJsonObject();
            JsonObject compte = c.compte(Customer.text(card, "compte"));
            double payments = 0, withdrawals = 0;
            for (JsonObject op : c.operations(c.poste(compte, "000"))) {
                String label = Customer.text(op, "libelle");
                if (op.get("dateOperation").getAsLong() >= month && op.get("montant").getAsDouble() < 0) {
                    if (label.startsWith("CB ")) {
                        payments -= op.get("montant").getAsDouble();
                    } else if (label.startsWith("RETRAIT ")) {
                        withdrawals -= op.get("montant").getAsDouble();
                    }
                }
            }
            String numero = Customer.text(card, "numero");
            String shown = numero.substring(0, 4) + " •••• •••• " + numero.substring(numero.length() - 4);
            JsonObject a = new JsonObject();
            a.addProperty("libelle", Customer.text(card, "type"));
            a.addProperty("type", Customer.text(card, "type"));
            a.addProperty("titulaire", Customer.text(compte, "intitule"));
            a.addProperty("numeroCarteAff", shown);
            a.addProperty("numeroFormat", shown);
            a.addProperty("numCompte", Customer.text(compte, "numero"));
            a.addProperty("numeroCompte", Customer.text(compte, "numero"));
            a.addProperty("montantEncours", Customer.round(payments));
            a.addProperty("montantDisponible", Customer.round(card.get("plafondPaiement").getAsDouble() - payments));
            a.addProperty("retraitEnCours", Customer.round(withdrawals));
            a.addProperty("retraitDisponible", Customer.round(card.get("plafondRetrait").getAsDouble() - withdrawals));
            a.addProperty("carteVerrouillee", card.get("verrouillee").getAsBoolean());
            a.addProperty("activationBoutonVerrouDeverrouCarte", true);
            a.addProperty("activationBoutonOppositionCarte", true);
            list.add(a);
        }
        return list;
    }
}
