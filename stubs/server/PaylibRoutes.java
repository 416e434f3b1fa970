// The stand-in bank server: payment between friends by phone number ("Paylib"): eligibility, terms, enrolment of a current account, payments to enrolled numbers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.BankServer.Refusal;

/**
 * The data (customer.json "paylib"): "eligible" (whether the customer may use the service), "versionCgu" (the
 * terms accepted, absent until then), "numeroCompte" (the enrolled current account, absent when not enrolled).
 * The eligibility status follows: 0 not eligible, 1 eligible, 2 terms accepted, 3 enrolled. "annuaire": the phone numbers
 * enrolled at the service (other people), which may be paid; "paiements": the payments made.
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

        // Paying a friend by phone number: the numbers the service knows ("annuaire": numero, nom) may receive.
        s.on("POST", "/applications/phonePayment/checkContactsEnrollment", call -> {
            JsonArray contacts = new JsonArray();
            JsonElement asked = call.json().get("contacts");
            for (JsonElement e : asked != null && asked.isJsonArray() ? asked.getAsJsonArray() : new JsonArray()) {
                JsonObject known = friend(paylib, Customer.text(e.getAsJsonObject(), "contact"));
                JsonObject contact = new JsonObject();
                contact.addProperty("number", Customer.text(e.getAsJsonObject(), "contact"));
                contact.addProperty("eligible", known != null);
                contact.addProperty("enrolled", known != null);
                if (known != null) {
                    contact.add("name", known.get("nom"));
                }
                contacts.add(contact);
            }
            JsonObject answer = new JsonObject();
            answer.add("contacts", contacts);
            return answer;
        });
        // The payment from the enrolled account, checked; a payment is an action the strong authentication's rules
        // protect (ValidationRoutes). The search of the friend's account carries it out.
        s.on("PUT", "/applications/phonePayment/confirmTransfer", call -> {
            ValidationRoutes.strong(c, call, false);
            payable(c, paylib, call.field("amount"));
            if (!Customer.digits(Customer.text(AccountRoutes.known(c, paylib.get("numeroCompte").getAsString()), "iban"))
                    .equalsIgnoreCase(Customer.digits(call.field("iban")))) {
                throw new Refusal("-1", "Ce compte n'est pas celui inscrit à Paylib entre amis.");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("amount", TransferRoutes.amount(call.field("amount")));
            answer.addProperty("beneficiaryFullname", call.field("beneficiaryFullname"));
            answer.addProperty("label", call.field("label") == null ? "" : call.field("label"));
            answer.addProperty("status", "PENDING");
            return answer;
        });
        s.on("POST", "/applications/phonePayment/searchBeneficiaryIban", call -> {
            ValidationRoutes.strong(c, call, true);
            JsonObject poste = payable(c, paylib, call.field("amount"));
            JsonObject known = friend(paylib, call.field("contact"));
            if (known == null) {
                throw new Refusal("-1", "Ce numéro n'est pas inscrit à Paylib entre amis.");
            }
            double amount = TransferRoutes.amount(call.field("amount"));
            String message = call.field("userMessage") == null ? "" : " " + call.field("userMessage").trim();
            c.book(poste, "PAYLIB " + Customer.text(known, "nom") + message, -amount, "Virements émis");
            JsonObject payment = new JsonObject();
            payment.addProperty("ibanSearchRef", c.newId("PL"));
            payment.add("instructionRef", payment.get("ibanSearchRef"));
            payment.addProperty("status", "COMPLETE");
            payment.addProperty("amount", amount);
            payment.add("beneficiaryFullname", known.get("nom"));
            Customer.array(paylib, "paiements").add(payment);
            return payment;
        });
        s.on("GET", "/applications/phonePayment/getTransactionStatus/{id}", call -> {
            for (JsonElement e : Customer.array(paylib, "paiements")) {
                if (call.var("id").equals(Customer.text(e.getAsJsonObject(), "ibanSearchRef"))) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
            throw new Refusal("-1", "Paiement inconnu.");
        });
    }

    /** The friend the service knows under this number (spaces and +33 aside), or null. */
    static JsonObject friend(JsonObject paylib, String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9+]", "").replaceFirst("^\\+33", "0");
        for (JsonElement e : Customer.array(paylib, "annuaire")) {
            if (Customer.text(e.getAsJsonObject(), "numero").equals(digits)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The enrolled account's current poste, when it can pay this amount. */
    static JsonObject payable(Customer c, JsonObject paylib, String amount) {
        enrolled(paylib);
        JsonObject poste = c.poste(AccountRoutes.known(c, paylib.get("numeroCompte").getAsString()), "000");
        double value = TransferRoutes.amount(amount);
        if (!(value > 0)) {
            throw new Refusal("-1", "Le montant doit être supérieur à zéro.");
        }
        TransferRoutes.covered(c, poste, value);
        return poste;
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
