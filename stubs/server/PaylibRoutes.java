// The stand-in bank server: payment between friends by phone number ("Paylib"): eligibility, terms, enrolment of a current account.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.BankServer.Refusal;

/**
 * The data (customer.json "paylib"): "eligible" (whether the customer may use the service), "versionCgu" (the
 * terms accepted, absent until then), "numeroCompte" (the enrolled current account, absent when not enrolled).
 * The eligibility status follows: 0 not eligible, 1 eligible, 2 terms accepted, 3 enrolled.
 */
class PaylibRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;
        JsonObject paylib = c.data.has("paylib") ? c.data.getAsJsonObject("paylib") : new JsonObject();
        c.data.add("paylib", paylib);

        s.on("GET", "/applications/phonePayment/eligibility/check", call -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("statut", status(paylib));
            return answer;
        });

        s.on("GET", "/applications/gestionTelephone/numeros", call -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("numeroMobile", Customer.text(c.data, "mobile"));
            return answer;
        });

        s.on("POST", "/applications/phonePayment/saveCgu", call -> {
            eligible(paylib);
            if (call.field("versionCgu") == null) {
                throw new Refusal("-1", "Version des conditions générales manquante.");
            }
            paylib.addProperty("versionCgu", call.field("versionCgu"));
            return new JsonObject();
        });

        // The customer's accounts that may receive and send: those with a current (000) poste.
        s.on("GET", "/applications/phonePayment/clients/comptesEligiblesPhonePayment", call -> {
            eligible(paylib);
            JsonArray list = new JsonArray();
            for (JsonElement e : c.comptes()) {
                JsonObject compte = e.getAsJsonObject();
                if (c.poste(compte, "000") != null) {
                    JsonObject item = new JsonObject();
                    item.add("numero", compte.get("numero"));
                    item.add("nom", compte.get("intitule"));
                    list.add(item);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("statut", status(paylib));
            answer.add("listeComptes", list);
            return answer;
        });

        // Enrols an eligible account, known by its number and IBAN, once the terms are accepted.
        s.on("POST", "/applications/phonePayment/enrollPhonePaymentUser", call -> {
            int status = status(paylib);
            if (status == 1) {
                throw new Refusal("-1", "Les conditions générales doivent être acceptées.");
            }
            if (status == 3) {
                throw new Refusal("-1", "Vous êtes déjà inscrit au service Paylib entre amis.");
            }
            JsonObject compte = AccountRoutes.known(c, call.field("numeroCompte"));
            if (c.poste(compte, "000") == null
                    || !Customer.digits(Customer.text(compte, "iban")).equalsIgnoreCase(Customer.digits(call.field("iban")))) {
                throw new Refusal("-1", "Ce compte ne peut pas être utilisé avec Paylib entre amis.");
            }
            paylib.add("numeroCompte", compte.get("numero"));
            return new JsonObject();
        });

        s.on("GET", "/applications/phonePayment/getPhonePaymentUserInfo/{id}", call -> {
            enrolled(paylib);
            JsonObject answer = new JsonObject();
            answer.add("numeroCompte", paylib.get("numeroCompte"));
            answer.addProperty("telephoneNumber", Customer.text(c.data, "mobile"));
            return answer;
        });

        s.on("POST", "/applications/phonePayment/unenrollPhonePaymentUser", call -> {
            enrolled(paylib);
            paylib.remove("numeroCompte");
            return new JsonObject();
        });
    }

    static int status(JsonObject paylib) {
        if (!paylib.has("eligible") || !paylib.get("eligible").getAsBoolean()) {
            return 0;
        }
        return paylib.has("numeroCompte") ? 3 : paylib.has("versionCgu") ? 2 : 1;
    }

    static void eligible(JsonObject paylib) {
        if (status(paylib) == 0) {
            throw new Refusal("-1", "Vous n'êtes pas éligible au service Paylib entre amis.");
        }
    }

    static void enrolled(JsonObject paylib) {
        if (status(paylib) != 3) {
            throw new Refusal("-1", "Vous n'êtes pas inscrit au service Paylib entre amis.");
        }
    }
}
