// The stand-in bank server: marketing (the CRM's sessions, offers and events, the offers' banners) and the customer surveys.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import server.BankServer.Access;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * CRM calls answer raw JSON. Offers (offresCrm) are placed on a location code (emplacement), may be meant for some
 * spaces only (univers: the caller's space, from her session) and carry their banner; an offer the customer refused
 * (event clic_RefuserOffre) is no longer offered during that visit (her session). Every event and tag
 * is logged in evenementsCrm. Surveys (sondages) are forms tied to an app call (event); an answered form is
 * no longer asked.
 */
class CRMRoutes {

    static final String CRM = "/srvccrminteract/services/restEndpoint";

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", CRM + "/startSession/{application}/{mode}/{key}", Access.PUBLIC, call -> {
            if (!c.isCustomer(call.var("key"))) {
                throw new Refusal(404, "404", "Client inconnu.");
            }
            log(c, "startSession", call.var("application"));
            JsonObject answer = new JsonObject();
            answer.addProperty("sessionId", s.newToken());
            return Raw.json(answer);
        });

        s.on("GET", CRM + "/getOffer/{emplacement}", Access.PUBLIC, call -> {
            JsonObject answer = new JsonObject();
            for (JsonElement e : Customer.array(c.data, "offresCrm")) {
                JsonObject offer = e.getAsJsonObject();
                if (call.var("emplacement").equals(Customer.text(offer, "emplacement")) && !refused(offer, call)
                        && (!offer.has("univers") || offer.getAsJsonArray("univers").contains(new JsonPrimitive(LoginRoutes.univers(c, call.session))))
                        && SignRoutes.offered(c, offer)) {
                    JsonObject shown = new JsonObject();
                    for (String key : new String[]{"codeOffre", "codeTraitement", "referenceBanniere", "path"}) {
                        if (offer.has(key)) {
                            shown.add(key, offer.get(key));
                        }
                    }
                    shown.addProperty("codeStatus", "ACTIF");
                    answer.add("offerInteract", shown);
                    break;
                }
            }
            return Raw.json(answer);
        });

        s.on("GET", CRM + "/postEvent/{event}/{traitement}/{offre}", Access.PUBLIC, call -> {
            JsonObject offer = offer(c, call.var("offre"));
            if (offer == null) {
                throw new Refusal(404, "404", "Offre inconnue.");
            }
            if ("clic_RefuserOffre".equals(call.var("event"))) {
                Customer.array(offer, "refusee").add(visit(call));
            }
            log(c, call.var("event"), call.var("offre"));
            return Raw.json(new JsonObject());
        });

        for (String tag : new String[]{"postEventTag", "postPageTag"}) {
            s.on("GET", CRM + "/" + tag + "/{code}/{univers}", Access.PUBLIC, call -> {
                log(c, tag, call.var("code"));
                return Raw.json(new JsonObject());
            });
        }

        s.on("GET", CRM + "/updateContactTracking/{id}", Access.PUBLIC, call -> {
            log(c, "updateContactTracking", call.var("id"));
            return Raw.json(new JsonObject());
        });

        // The banners of the offers asked for by code.
        s.on("POST", "/applications/bannieremobile/annoncesMobile", call -> {
            JsonElement codes = call.json().get("codes");
            JsonArray banners = new JsonArray();
            if (codes != null && codes.isJsonArray()) {
                for (JsonElement code : codes.getAsJsonArray()) {
                    JsonObject offer = offer(c, code.getAsString());
                    if (offer != null && offer.has("banniere")) {
                        JsonObject banner = offer.getAsJsonObject("banniere").deepCopy();
                        banner.add("code_offre", offer.get("codeOffre"));
                        String ref = Customer.text(offer, "referenceBanniere");
                        banner.addProperty("source", s.url() + "/rc2/" + Customer.text(offer, "emplacement").toLowerCase()
                                + "/interstitielle/" + ref + "/" + ref + ".html");
                        banners.add(banner);
                    }
                }
            }
            return banners;
        });

        // The banner's page: its message, for the offer whose banner reference it names.
        s.on("GET", "/rc2/{emplacement}/interstitielle/{ref}/{file}", Access.PUBLIC, call -> {
            for (JsonElement e : Customer.array(c.data, "offresCrm")) {
                JsonObject offer = e.getAsJsonObject();
                if (call.var("ref").equals(Customer.text(offer, "referenceBanniere")) && offer.has("banniere")) {
                    String message = Customer.text(offer.getAsJsonObject("banniere"), "message");
                    String html = "<html><body><p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
                    return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            }
            throw new Refusal(404, "404", "Bannière inconnue.");
        });

        s.on("GET", "/applications/survey/form/{id}", call -> form(c, call.var("id")).deepCopy());

        // Answers to the form's own questions; the form is then no longer asked.
        s.on("POST", "/applications/survey/answer", call -> {
            JsonObject form = form(c, call.field("formId"));
            JsonElement answers = call.json().get("answers");
            if (answers == null || !answers.isJsonArray() || answers.getAsJsonArray().size() == 0) {
                throw new Refusal("-1", "Aucune réponse.");
            }
            for (JsonElement a : answers.getAsJsonArray()) {
                String question = Customer.text(a.getAsJsonObject(), "question_id");
                boolean known = false;
                for (JsonElement q : Customer.array(form, "questions")) {
                    known |= Customer.text(q.getAsJsonObject(), "id").equals(question);
                }
                if (!known) {
                    throw new Refusal("-1", "Question inconnue.");
                }
            }
            JsonObject record = new JsonObject();
            record.add("formId", form.get("id"));
            record.add("answers", answers);
            Customer.array(c.data, "reponsesSondages").add(record);
            Customer.array(c.data, "sondages").remove(form);
            return new JsonPrimitive(true);
        });
    }

    /** The visit a CRM call belongs to: the caller's bank session, or none. */
    static String visit(BankServer.Call call) {
        return call.session == null ? "" : call.session.id;
    }

    static boolean refused(JsonObject offer, BankServer.Call call) {
        return offer.has("refusee") && offer.getAsJsonArray("refusee").contains(new JsonPrimitive(visit(call)));
    }

    static JsonObject offer(Customer c, String code) {
        for (JsonElement e : Customer.array(c.data, "offresCrm")) {
            if (Customer.text(e.getAsJsonObject(), "codeOffre").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject form(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "sondages")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Questionnaire inconnu.");
    }

    static void log(Customer c, String event, String subject) {
        JsonObject entry = new JsonObject();
        entry.addProperty("evenement", event);
        entry.addProperty("objet", subject);
        entry.addProperty("date", LocalDateTime.now().toString());
        Customer.array(c.data, "evenementsCrm").add(entry);
    }
}
