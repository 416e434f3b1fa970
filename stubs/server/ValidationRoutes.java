// The stand-in bank server: strong authentication of sensitive operations (held until the trusted phone validates them, the push that offers them, the elevation of a session opened without the phone's certificate).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.UUID;

import server.BankServer.Call;
import server.BankServer.Refusal;

/**
 * The bank's rules are in the data ("authentificationForte"). A transfer to a beneficiary above "seuilVirementSms" is
 * confirmed by a code texted to the customer (449, StrongAuthRoutes), whether the phone holds the certificate or not.
 * The others apply once the customer's phone holds the certificate (SecureRoutes). From then on, each action they
 * protect needs a strong authentication of its own: the login through the certificate counts for one, and the next
 * one gets 406, which the app answers by asking for the password again through the certificate (elevation). An operation above their limits
 * ("plafondBeneficiaireSansValidation": a new beneficiary's limit) waits in "validationsEnAttente": the profile
 * lists it for the app's start, and the phone gets a push when its notifications are on. The code that the phone
 * makes from its certificate (otp/check with the operation's uuid) carries it out; cancelling drops it.
 */
class ValidationRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("POST", "/applications/authenticationstrong/cancel", call -> {
            Customer.array(c.data, "validationsEnAttente").remove(operation(c, call.field("uuid")));
            return new JsonPrimitive(true);
        });
    }

    /**
     * An action the rules protect needs its own strong authentication once the customer's phone holds the certificate:
     * the session's login through the certificate, or the password typed again through it (the app's elevation), else
     * 406. {@code use}: the action is carried out now and uses that authentication up.
     */
    static void strong(Customer c, Call call, boolean use) {
        if (SecureRoutes.issued(c) != null && !call.session.authentificationForte) {
            throw new Refusal(406, "406", "Cette opération demande une nouvelle authentification avec votre accès sécurisé.");
        }
        call.session.authentificationForte &= !use;
    }

    /** A new beneficiary whose limit is above the rules' waits for the trusted phone; the app shows the bank's notice (3200). */
    static void holdBeneficiary(Customer c, String iban, String bic, String nom, double plafond) {
        if (SecureRoutes.issued(c) == null || plafond <= rules(c).get("plafondBeneficiaireSansValidation").getAsDouble()) {
            return;
        }
        JsonObject beneficiary = new JsonObject();
        beneficiary.addProperty("iban", iban);
        beneficiary.addProperty("bic", bic);
        beneficiary.addProperty("nom", nom);
        beneficiary.addProperty("plafond", plafond);
        hold(c, "AJOUT_BENEFICIAIRE", "Ajout du bénéficiaire " + nom + " avec un plafond de " + Math.round(plafond) + " €", beneficiary);
        throw new Refusal("3200", "Pour votre sécurité, validez l'ajout de ce bénéficiaire sur votre appareil de confiance : il rejoindra votre liste une fois validé.");
    }

    /** Keeps the operation waiting and, when the phone's notifications are on, pushes it to the phone. */
    static void hold(Customer c, String context, String description, JsonObject payload) {
        JsonObject op = new JsonObject();
        long now = System.currentTimeMillis();
        op.addProperty("id", UUID.randomUUID().toString());
        op.addProperty("authStrongContext", context);
        op.addProperty("context", description);
        op.addProperty("typeAuthentification", "MOBILE");
        op.addProperty("payload", payload.toString());
        op.addProperty("status", "EN_ATTENTE");
        op.addProperty("created", now);
        op.addProperty("updated", now);
        Customer.array(c.data, "validationsEnAttente").add(op);
        JsonObject content = new JsonObject();
        content.add("uuid", op.get("id"));
        content.addProperty("context", context);
        push(c, content, description);
    }

    /** When the phone's notifications are on, pushes it an operation to validate: its content, the customer's technical key and what it is. */
    static void push(Customer c, JsonObject content, String description) {
        JsonObject notification = c.data.getAsJsonObject("notification");
        if (notification != null && notification.get("activation").getAsBoolean()) {
            content.add("cleTechnique", c.profile().get("cleTechnique"));
            content.addProperty("description", description);
            Phone.push("valideOperation", description, content.toString());
        }
    }

    /** The operations waiting for the trusted phone, as the profile lists them. */
    static JsonArray waiting(Customer c) {
        return SecureRoutes.issued(c) == null ? new JsonArray() : Customer.array(c.data, "validationsEnAttente").deepCopy();
    }

    /** The phone's code for the operation (as the e-code, from its certificate) carries it out. */
    static JsonPrimitive validate(Customer c, Call call) {
        JsonObject op = operation(c, call.field("uuid"));
        if (!SecureRoutes.ecodeMatches(c, call.field("otp"))) {
            throw new Refusal("-1", "Le code de validation est incorrect ou expiré.");
        }
        JsonObject payload = JsonParser.parseString(Customer.text(op, "payload")).getAsJsonObject();
        if ("AJOUT_BENEFICIAIRE".equals(Customer.text(op, "authStrongContext"))) {
            JsonArray list = Customer.array(c.data, "beneficiaires");
            for (JsonElement e : list) {
                if (Customer.text(e.getAsJsonObject(), "iban").equalsIgnoreCase(Customer.text(payload, "iban"))) {
                    throw new Refusal("-1", "Ce bénéficiaire existe déjà.");
                }
            }
            if (list.size() >= c.data.get("limiteBeneficiaires").getAsInt()) {
                throw new Refusal("-1", "Le nombre maximum de bénéficiaires est atteint.");
            }
            payload.addProperty("id", c.newId("b"));
            list.add(payload);
        }
        Customer.array(c.data, "validationsEnAttente").remove(op);
        return new JsonPrimitive(true);
    }

    static JsonObject operation(Customer c, String uuid) {
        for (JsonElement e : Customer.array(c.data, "validationsEnAttente")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(uuid)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Cette opération n'attend plus de validation.");
    }

    static JsonObject rules(Customer c) {
        return c.data.getAsJsonObject("authentificationForte");
    }
}
