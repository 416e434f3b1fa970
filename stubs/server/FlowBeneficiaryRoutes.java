// The stand-in bank server: the beneficiaries of a company's flows, each with its bank domiciliations and what they may pay.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.BankServer.Refusal;

/**
 * The data (customer.json "flux", per subscription): "beneficiaires" with their address ("pays": a code of "flux"."pays")
 * and "domiciliations" (an IBAN, or a BBAN and its BIC), each with its usages as the app sends them (libelleUsage /
 * libelleSousUsage hold the codes of "usagesIban" or "usagesBban") and, for TRESORERIE, the company's accounts
 * ("postes", by their nine-digit number).
 */
class FlowBeneficiaryRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("POST", "/flux/beneficiaires/liste/{pm}", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(FlowRoutes.known(c, call.var("pm")), "beneficiaires")) {
                JsonObject item = new JsonObject();
                item.add("id", e.getAsJsonObject().get("id"));
                item.add("nomOuRaisonSociale", e.getAsJsonObject().get("nomOuRaisonSociale"));
                item.add("domiciliations", domiciliations(e.getAsJsonObject()));
                list.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("beneficiaires", list);
            return answer;
        });
        s.on("POST", "/flux/beneficiaires/beneficiaire/{pm}/{id}", call -> {
            JsonObject b = beneficiary(c, call.var("pm"), call.var("id"));
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "nomOuRaisonSociale", "adresse1", "adresse2", "codePostal", "ville"}) {
                item.add(key, b.get(key));
            }
            item.addProperty("libellePaysBeneficiaire", country(c, Customer.text(b, "pays")));
            item.add("domiciliations", domiciliations(b));
            return item;
        });
        // The usages a domiciliation may have: with an IBAN (national "true") or with a BBAN.
        s.on("POST", "/flux/beneficiaires/getUsages/{pm}/{national}",
                call -> Customer.array(FlowRoutes.known(c, call.var("pm")), "true".equals(call.var("national")) ? "usagesIban" : "usagesBban").deepCopy());

        // A new beneficiary: a name, a known country, and its first domiciliation.
        s.on("POST", "/flux/beneficiaires/creerBeneficiaire/{pm}", call -> {
            JsonObject flux = FlowRoutes.known(c, call.var("pm"));
            JsonObject adresse = call.json().has("adresse") && call.json().get("adresse").isJsonObject() ? call.json().getAsJsonObject("adresse") : new JsonObject();
            JsonObject b = new JsonObject();
            b.addProperty("id", c.newId("FB"));
            b.addProperty("nomOuRaisonSociale", name(call.field("nomOuRaisonSociale")));
            for (String key : new String[]{"adresse1", "adresse2", "codePostal", "ville", "telephone", "courriel"}) {
                b.add(key, adresse.get(key));
            }
            b.addProperty("pays", knownCountry(c, Customer.text(adresse, "pays")));
            Customer.array(b, "domiciliations").add(domiciliation(c, call.var("pm"), call.json()));
            Customer.array(flux, "beneficiaires").add(b);
            return new JsonObject();
        });
        s.on("POST", "/flux/beneficiaires/updateBeneficiaire/{pm}", call -> {
            JsonObject b = beneficiary(c, call.var("pm"), call.field("id"));
            b.addProperty("nomOuRaisonSociale", name(call.field("nomOuRaisonSociale")));
            if (call.field("pays") != null) {
                b.addProperty("pays", knownCountry(c, call.field("pays")));
            }
            for (String key : new String[]{"adresse1", "adresse2", "codePostal", "ville", "telephone"}) {
                b.addProperty(key, call.field(key));
            }
            b.addProperty("courriel", call.field("mail"));
            return new JsonObject();
        });
        s.on("POST", "/flux/beneficiaires/deleteBeneficiaire/{pm}/{id}", call -> {
            Customer.array(FlowRoutes.known(c, call.var("pm")), "beneficiaires").remove(beneficiary(c, call.var("pm"), call.var("id")));
            return new JsonObject();
        });

        s.on("POST", "/flux/beneficiaires/creerDomiciliation/{pm}/{id}", call -> {
            Customer.array(beneficiary(c, call.var("pm"), call.var("id")), "domiciliations").add(domiciliation(c, call.var("pm"), call.json()));
            return new JsonObject();
        });
        // A domiciliation's usages and accounts change; its IBAN or BBAN stays.
        s.on("POST", "/flux/beneficiaires/updateDomiciliation/{pm}/{id}", call -> {
            JsonObject asked = call.json().has("domiciliation") && call.json().get("domiciliation").isJsonObject() ? call.json().getAsJsonObject("domiciliation") : new JsonObject();
            usages(c, call.var("pm"), domiciliation(beneficiary(c, call.var("pm"), call.var("id")), Customer.text(asked, "id")), asked);
            return new JsonObject();
        });
        s.on("POST", "/flux/beneficiaires/deleteDomiciliation/{pm}/{id}/{dom}", call -> {
            JsonObject b = beneficiary(c, call.var("pm"), call.var("id"));
            Customer.array(b, "domiciliations").remove(domiciliation(b, call.var("dom")));
            return new JsonObject();
        });
    }

    static JsonObject beneficiary(Customer c, String idPM, String id) {
        for (JsonElement e : Customer.array(FlowRoutes.known(c, idPM), "beneficiaires")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Bénéficiaire inconnu.");
    }

    static JsonObject domiciliation(JsonObject beneficiary, String id) {
        for (JsonElement e : Customer.array(beneficiary, "domiciliations")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Domiciliation inconnue.");
    }

    /** The beneficiary's domiciliations as the app reads them ({"domiciliations": [...]}). */
    static JsonObject domiciliations(JsonObject beneficiary) {
        JsonObject d = new JsonObject();
        d.add("domiciliations", Customer.array(beneficiary, "domiciliations").deepCopy());
        return d;
    }

    static String name(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new Refusal("-1", "Le nom ou la raison sociale du bénéficiaire est obligatoire.");
        }
        return name.trim();
    }

    /** The country's name by its ISO code, or null. */
    static String country(Customer c, String code) {
        for (JsonElement e : Customer.array(c.data.getAsJsonObject("flux"), "pays")) {
            if (Customer.text(e.getAsJsonObject(), "codeISO").equals(code)) {
                return Customer.text(e.getAsJsonObject(), "libellePays");
            }
        }
        return null;
    }

    static String knownCountry(Customer c, String code) {
        if (country(c, code) == null) {
            throw new Refusal("-1", "Le pays du bénéficiaire est obligatoire.");
        }
        return code;
    }

    /** A new domiciliation, checked: a valid IBAN, or a BBAN with a BIC of 8 or 11 characters; and its usages. */
    static JsonObject domiciliation(Customer c, String idPM, JsonObject asked) {
        JsonObject d = new JsonObject();
        d.addProperty("id", c.newId("FD"));
        if ("IBAN".equals(Customer.text(asked, "typeDomiciliation"))) {
            String iban = Customer.digits(Customer.text(asked, "iban")).toUpperCase();
            if (!TransferRoutes.validIban(iban)) {
                throw new Refusal("-1", "L'IBAN saisi n'est pas valide.");
            }
            d.addProperty("typeDomiciliation", "IBAN");
            d.addProperty("iban", iban);
        } else {
            String bban = Customer.digits(Customer.text(asked, "bban")), bic = Customer.digits(Customer.text(asked, "bic")).toUpperCase();
            if (bban.isEmpty() || !bic.matches("[A-Z0-9]{8}([A-Z0-9]{3})?")) {
                throw new Refusal("-1", "Le BBAN et un BIC de 8 ou 11 caractères sont obligatoires.");
            }
            d.addProperty("typeDomiciliation", "BBAN");
            d.addProperty("bban", bban);
            d.addProperty("bic", bic);
        }
        usages(c, idPM, d, asked);
        return d;
    }

    /** Sets the usages asked for (among those offered for the domiciliation's kind) and the company's accounts named for TRESORERIE. */
    static void usages(Customer c, String idPM, JsonObject d, JsonObject asked) {
        JsonObject flux = FlowRoutes.known(c, idPM);
        JsonArray offered = Customer.array(flux, "IBAN".equals(Customer.text(d, "typeDomiciliation")) ? "usagesIban" : "usagesBban");
        for (JsonElement e : Customer.array(asked, "usages")) {
            JsonObject usage = offer(offered, Customer.text(e.getAsJsonObject(), "libelleUsage"));
            for (JsonElement sous : Customer.array(e.getAsJsonObject(), "sousUsages")) {
                offer(Customer.array(usage, "sousUsages"), Customer.text(sous.getAsJsonObject(), "libelleSousUsage"));
            }
        }
        for (JsonElement e : Customer.array(asked, "postes")) {
            String numero = Customer.text(e.getAsJsonObject(), "numero");
            boolean own = false;
            for (JsonElement compte : Customer.array(FlowRoutes.company(c, idPM), "comptes")) {
                own |= numero != null && Customer.digits(Customer.text(compte.getAsJsonObject(), "numero")).startsWith(numero);
            }
            if (!own) {
                throw new Refusal("-1", "Compte de l'entreprise inconnu : " + numero + ".");
            }
        }
        d.add("usages", Customer.array(asked, "usages").deepCopy());
        d.add("postes", Customer.array(asked, "postes").deepCopy());
    }

    /** The usage (or sub-usage) with this code among those offered and enabled. */
    static JsonObject offer(JsonArray offered, String code) {
        for (JsonElement e : offered) {
            if (Customer.text(e.getAsJsonObject(), "code").equals(code) && e.getAsJsonObject().get("enable").getAsBoolean()) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Usage inconnu : " + code + ".");
    }
}
