// The stand-in bank server: the bank's agencies (the public list the app downloads, and one agency by point of sale).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.BankServer.Access;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * Agencies are held in the shape of the public list (identifier, title, street, zipCode, town, position,
 * bred_agence_* details, modification_date as yyyyMMdd).
 */
class AgencyRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        // Raw list; with dateModif=yyyyMMdd, only the agencies changed since that day.
        s.on("GET", "/getJSONAgencies", Access.PUBLIC, call -> {
            String since = call.query.get("dateModif");
            if (since != null && !since.matches("\\d{8}")) {
                throw new Refusal(400, "400", "Date invalide.");
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "agences")) {
                if (since == null || Customer.text(e.getAsJsonObject(), "modification_date").compareTo(since) >= 0) {
                    list.add(e.deepCopy());
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("agencies", list);
            return Raw.json(answer);
        });

        // One agency in the bank's page form: postcode and town together, address and hours as paragraphs.
        s.on("GET", "/applications/agences/agence/{peo}", call -> {
            JsonObject a = AdvisorRoutes.agency(c, call.var("peo"));
            if (a == null) {
                throw new Refusal("-1", "Agence inconnue.");
            }
            JsonObject agency = new JsonObject();
            agency.addProperty("zipCode", Customer.text(a, "zipCode") + " " + Customer.text(a, "town"));
            agency.addProperty("town", Customer.text(a, "town"));
            agency.add("bredAgenceTelephone", a.get("bred_agence_telephone"));
            agency.add("bredAgenceFax", a.get("bred_agence_fax"));
            agency.addProperty("bredAgenceCoffre", a.get("bred_agence_coffre").getAsBoolean() ? "oui" : "non");
            agency.addProperty("hasExternalCashDispenser", a.get("hasExternalCashDispenser").getAsBoolean() ? "oui" : "non");
            agency.add("bredAgenceAdresse", paragraph(Customer.text(a, "street")));
            agency.add("bredAgenceHorairesOuverture", paragraph(Customer.text(a, "bred_agence_horaires_ouverture") + "\n"));
            return agency;
        });
    }

    /** {"p": {"content": [lines...]}}. */
    static JsonObject paragraph(String text) {
        JsonArray content = new JsonArray();
        for (String line : text.split("\n", -1)) {
            content.add(line);
        }
        JsonObject p = new JsonObject();
        p.add("content", content);
        JsonObject o = new JsonObject();
        o.add("p", p);
        return o;
    }
}
