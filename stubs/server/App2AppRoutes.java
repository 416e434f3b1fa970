// The stand-in bank server: app-to-app authorisation, a PSD2 payment confirmed in the app and the OAuth login of another app.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.BankServer.Access;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * A merchant's site sends the customer to the app with a PSD2 payment (its client_id and state): the app shows it,
 * lists the accounts to pay from and confirms it with one of them, which pays it. Another app asks the bank's OAuth
 * client for an authorisation (client_id, state, redirect_uri): the app logs the customer in with the one-time token
 * of its certificate login and is sent on to redirect_uri with a code. The certificate login on the phone is what
 * these calls rest on: an unused token of it lets the accounts be listed, and the payment or the login spends it.
 */
class App2AppRoutes {

    static final String PSD2 = "/applications/virement/psd2/";

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", PSD2 + "{client}/{state}", Access.PUBLIC, call -> {
            JsonObject p = pending(c, call.var("client"), call.var("state"));
            JsonObject operation = new JsonObject();
            operation.addProperty("description", Customer.text(p, "libelle") + " : " + InsuranceRoutes.euros(p.get("montant").getAsDouble()));
            operation.add("successUrlCallback", p.get("successUrlCallback"));
            JsonObject answer = new JsonObject();
            answer.add("initiator", p.get("initiateur"));
            answer.add("operation", operation);
            return answer;
        });

        s.on("GET", PSD2 + "{client}/{state}/ibans", Access.PUBLIC, call -> {
            pending(c, call.var("client"), call.var("state"));
            strongAuthentication(c, false);
            JsonArray ibans = new JsonArray();
            for (JsonElement e : c.comptes()) {
                JsonObject compte = e.getAsJsonObject();
                JsonObject iban = new JsonObject();
                iban.add("iban", compte.get("iban"));
                iban.add("compte", compte.get("numero"));
                iban.add("libelle", compte.get("libelle"));
                iban.addProperty("solde", c.solde(c.poste(compte, null)));
                ibans.add(iban);
            }
            return ibans;
        });

        // Pays the payment from the account with this IBAN (its first poste): the merchant's operation is booked there.
        s.on("POST", PSD2 + "{state}/confirm", Access.PUBLIC, call -> {
            JsonObject p = pending(c, null, call.var("state"));
            JsonObject compte = null;
            for (JsonElement e : c.comptes()) {
                if (Customer.digits(Customer.text(e.getAsJsonObject(), "iban")).equalsIgnoreCase(Customer.digits(call.field("account")))) {
                    compte = e.getAsJsonObject();
                }
            }
            if (compte == null) {
                throw new Refusal("-1", "Compte à débiter inconnu.");
            }
            JsonObject poste = c.poste(compte, null);
            double montant = p.get("montant").getAsDouble();
            TransferRoutes.covered(c, poste, montant);
            strongAuthentication(c, true);
            c.book(poste, "VIR " + Customer.text(p, "initiateur") + " " + Customer.text(p, "libelle"), -montant, "Virements émis");
            p.addProperty("paye", true);
            return new JsonObject();
        });

        // The OAuth client: the authorisation asked for is kept until the login it leads to.
        JsonObject authorization = new JsonObject();
        s.on("GET", "/bred-auth-client/oauth/authorize", Access.PUBLIC, call -> {
            for (String key : new String[]{"client_id", "state", "redirect_uri"}) {
                if (call.query.get(key) == null || call.query.get(key).isEmpty()) {
                    throw new Refusal(400, "400", "Demande d'autorisation incomplète.");
                }
                authorization.addProperty(key, call.query.get(key));
            }
            String page = "<form method=\"post\" action=\"/bred-auth-client/login\"><input name=\"username\"><input name=\"password\" type=\"password\"></form>";
            return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });

        // The customer's id and an unused certificate token; with follow=false the answer is the address it is sent on to.
        s.on("POST", "/bred-auth-client/login", Access.PUBLIC, call -> {
            if (!authorization.has("redirect_uri")) {
                throw new Refusal(400, "400", "Aucune demande d'autorisation en cours.");
            }
            if (!c.isCustomer(call.field("username")) || !Customer.array(c.data, "jetonsCertificat").remove(new JsonPrimitive(String.valueOf(call.field("password"))))) {
                throw new Refusal(403, "-1", "Identifiant ou mot de passe invalide.");
            }
            String redirect = authorization.remove("redirect_uri").getAsString();
            String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + s.newToken()
                    + "&state=" + URLEncoder.encode(authorization.remove("state").getAsString(), StandardCharsets.UTF_8);
            authorization.remove("client_id");
            return new Raw("text/plain; charset=utf-8", to.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The payment still to pay with this state (and client, when given). */
    static JsonObject pending(Customer c, String client, String state) {
        for (JsonElement e : Customer.array(c.data, "paiementsPSD2")) {
            JsonObject p = e.getAsJsonObject();
            if (Customer.text(p, "state").equals(state) && (client == null || Customer.text(p, "clientId").equals(client))) {
                if (p.has("paye")) {
                    throw new Refusal("-1", "Ce paiement a déjà été réglé.");
                }
                return p;
            }
        }
        throw new Refusal("-1", "Paiement inconnu.");
    }

    /** Refuses unless the phone's certificate login has handed out a token nothing used yet; {@code spend}: this call uses it. */
    static void strongAuthentication(Customer c, boolean spend) {
        JsonArray tokens = Customer.array(c.data, "jetonsCertificat");
        if (tokens.isEmpty()) {
            throw new Refusal("-1", "Authentifiez-vous sur votre appareil de confiance.");
        }
        if (spend) {
            tokens.remove(tokens.size() - 1);
        }
    }
}
