// The stand-in bank server: the home-buying space ("M"): partner services, mortgage requests, their document collection and the moving agenda.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;

import server.BankServer.Call;
import server.BankServer.Refusal;

/**
 * The space's data (customer.json "immo"): the service packs by step of the project, the services with their
 * texts, offers and form, the customer's mortgage requests and loan files (with the documents the bank asks
 * for), and the moving agenda. Dates are given in the file as days from today ("jour") and held in epoch ms.
 */
class ImmoRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;
        JsonObject immo = c.data.has("immo") ? c.data.getAsJsonObject("immo") : new JsonObject();
        c.data.add("immo", immo);
        days(immo);

        s.on("GET", "/applications/partners/users/{user}/packs", call -> Customer.array(immo, "packs").deepCopy());

        // The named services' texts for the screens (titles, buttons, footers), asked as servicesCodes=A&servicesCodes=B.
        s.on("GET", "/applications/partners/users/{user}/servicesFields", call -> {
            JsonArray list = new JsonArray();
            String query = call.exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("servicesCodes=")) {
                    JsonObject service = service(immo, pair.substring("servicesCodes=".length()));
                    JsonObject fields = new JsonObject();
                    fields.add("serviceCode", service.get("serviceCode"));
                    fields.add("fields", Customer.array(service, "champs").deepCopy());
                    list.add(fields);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("services", list);
            return answer;
        });

        // The services as the customer sees them: subscribed or not, with their offers.
        s.on("GET", "/applications/partners/companies/{user}/services", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(immo, "services")) {
                JsonObject service = e.getAsJsonObject().deepCopy();
                service.remove("champs");
                service.remove("descriptions");
                service.remove("mentions");
                service.addProperty("subscribed", Customer.array(service, "subscriptions").size() > 0);
                list.add(service);
            }
            return list;
        });

        s.on("GET", "/applications/partners/companies/{user}/partners", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(immo, "services")) {
                JsonObject service = e.getAsJsonObject();
                if (service.has("mentions")) {
                    JsonObject legal = service.getAsJsonObject("mentions").deepCopy();
                    legal.add("serviceCode", service.get("serviceCode"));
                    list.add(legal);
                }
            }
            return list;
        });

        s.on("GET", "/applications/partners/users/{user}/services/{code}/descriptions",
                call -> Customer.array(service(immo, call.var("code")), "descriptions").deepCopy());
        s.on("GET", "/applications/partners/services/{code}/offers", call -> Customer.array(service(immo, call.var("code")), "offers").deepCopy());

        // What the subscription tells of itself: since when it runs.
        s.on("GET", "/applications/partners/users/{user}/services/{code}/subscriptions/{uuid}/indicators", call -> {
            JsonObject subscription = subscription(service(immo, call.var("code")), call.var("uuid"));
            JsonObject indicator = new JsonObject();
            indicator.add("name", service(immo, call.var("code")).get("label"));
            indicator.addProperty("label", "Souscrit le " + subscription.get("subscriptionDate").getAsString());
            indicator.add("updateDate", subscription.get("subscriptionDate"));
            indicator.addProperty("active", true);
            return indicator;
        });

        // The subscription form: the customer's identity and the service's fields.
        s.on("GET", "/applications/partners/users/{user}/companies/{company}/services/{code}/formInfos", call -> {
            JsonObject form = new JsonObject();
            JsonObject user = new JsonObject();
            user.add("firstname", c.profile().get("prenom"));
            user.add("lastname", c.profile().get("nom"));
            form.add("user", user);
            form.add("fields", Customer.array(service(immo, call.var("code")), "formulaire").deepCopy());
            return form;
        });

        // Subscribes to the offer: the service is then listed among the running ones.
        s.on("POST", "/applications/partners/accounts", call -> {
            String offerCode = call.field("offerCode");
            JsonObject service = null;
            for (JsonElement e : Customer.array(immo, "services")) {
                for (JsonElement o : Customer.array(e.getAsJsonObject(), "offers")) {
                    if (Customer.text(o.getAsJsonObject(), "offerCode").equals(offerCode)) {
                        service = e.getAsJsonObject();
                    }
                }
            }
            if (service == null) {
                throw new Refusal("-1", "Offre inconnue.");
            }
            for (JsonElement f : Customer.array(call.json(), "fields")) {
                JsonObject field = f.getAsJsonObject();
                if (field.has("required") && field.get("required").getAsBoolean() && Customer.text(field, "value") == null
                        && !field.has("valueSelected")) {
                    throw new Refusal("-2", "Le champ « " + Customer.text(field, "label") + " » est obligatoire.");
                }
            }
            JsonObject subscription = new JsonObject();
            subscription.addProperty("subscriptionUuid", s.newToken());
            subscription.addProperty("status", "ACTIVE");
            subscription.addProperty("serviceStatus", "ACTIVE");
            subscription.addProperty("subscriptionDate", LocalDate.now().toString());
            Customer.array(service, "subscriptions").add(subscription);
            JsonObject answer = new JsonObject();
            answer.add("subscriptionUUID", subscription.get("subscriptionUuid"));
            answer.addProperty("subscriptionDate", System.currentTimeMillis());
            answer.add("firstName", c.profile().get("prenom"));
            answer.add("lastName", c.profile().get("nom"));
            answer.add("serviceURL", service.get("serviceLink"));
            return answer;
        });

        // Mortgage requests and the loan files whose documents the customer sends.
        s.on("GET", "/applications/mortgage/onload", call -> new JsonPrimitive(Customer.array(immo, "prets").size() > 0));
        s.on("GET", "/applications/mortgage/mortgages/onload", call -> Customer.array(immo, "prets").deepCopy());
        s.on("GET", "/applications/mortgage/collect/list", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(immo, "dossiers")) {
                JsonObject dossier = e.getAsJsonObject().deepCopy();
                dossier.remove("documents");
                dossier.addProperty("completed", complete(e.getAsJsonObject()));
                list.add(dossier);
            }
            return list;
        });
        s.on("GET", "/applications/mortgage/collect/documents/{numero}", call -> {
            JsonArray documents = Customer.array(dossier(immo, call.var("numero")), "documents").deepCopy();
            for (JsonElement doc : documents) {
                doc.getAsJsonObject().addProperty("completed", complete(doc.getAsJsonObject()));
            }
            return documents;
        });
        s.on("GET", "/applications/mortgage/collect/contact", call -> immo.getAsJsonObject("contact").deepCopy());

        // Multipart: the files ("file") and a JSON part ("message") naming the loan file, the piece asked and the family.
        s.on("POST", "/applications/mortgage/collect/document", call -> {
            JsonObject message = json(call.json().get("message"));
            JsonElement files = call.json().get("file");
            if (message == null || files == null) {
                throw new Refusal("-1", "Aucun document reçu.");
            }
            JsonObject piece = piece(dossier(immo, Customer.text(message, "numeroPapillon")), Customer.text(message, "idPieceReference"));
            for (JsonElement f : files.isJsonArray() ? files.getAsJsonArray() : single(files)) {
                JsonObject doc = new JsonObject();
                doc.addProperty("idPieceReference", Customer.text(message, "idPieceReference"));
                doc.add("clientLibelle", message.get("nomClient"));
                doc.addProperty("referenceDocument", "GED" + s.newToken().substring(0, 8));
                doc.add("libelle", f.getAsJsonObject().get("fileName"));
                doc.addProperty("dateCreation", LocalDate.now().toString());
                doc.addProperty("flagSuppression", true);
                doc.addProperty("taille", Base64.getDecoder().decode(Customer.text(f.getAsJsonObject(), "base64")).length);
                Customer.array(piece, "documentsClient").add(doc);
            }
            return new JsonObject();
        });
        s.on("PUT", "/applications/mortgage/collect/dossier/{numero}/document/delete", call -> {
            for (JsonElement d : Customer.array(dossier(immo, call.var("numero")), "documents")) {
                for (JsonElement sub : Customer.array(d.getAsJsonObject(), "subSections")) {
                    for (JsonElement p : Customer.array(sub.getAsJsonObject(), "documents")) {
                        Customer.array(p.getAsJsonObject(), "documentsClient").asList()
                                .removeIf(doc -> call.field("referenceDocument").equals(Customer.text(doc.getAsJsonObject(), "referenceDocument")));
                    }
                }
            }
            return new JsonObject();
        });
        s.on("POST", "/applications/mortgage/collect/document/facultatif", call -> {
            JsonObject piece = piece(dossier(immo, call.field("numeroPapillon")), call.field("idPieceReference"));
            piece.addProperty("facultatifValue", "FACULTATIF".equals(call.field("statut")));
            return new JsonObject();
        });

        // The moving agenda.
        s.on("GET", "/applications/agendaImmo", call -> new JsonPrimitive(immo.has("agenda")));
        s.on("GET", "/applications/agendaImmo/agenda", call -> agenda(immo).deepCopy());
        s.on("POST", "/applications/agendaImmo/agenda", call -> {
            JsonObject agenda = new JsonObject();
            agenda.addProperty("agendaId", "AG" + s.newToken().substring(0, 6));
            agenda.addProperty("movingDate", date(call.field("movingDate")));
            agenda.add("idThematicList", Customer.array(call.json(), "idThematicList").deepCopy());
            agenda.add("eventList", new JsonArray());
            immo.add("agenda", agenda);
            return new JsonObject();
        });
        s.on("DELETE", "/applications/agendaImmo/{agenda}", call -> {
            agenda(immo, call.var("agenda"));
            immo.remove("agenda");
            return new JsonPrimitive(true);
        });
        s.on("POST", "/applications/agendaImmo/{agenda}/date", call -> {
            agenda(immo, call.var("agenda")).addProperty("movingDate", date(call.field("date")));
            return new JsonObject();
        });
        s.on("POST", "/applications/agendaImmo/{agenda}/thematic/event", call -> {
            JsonArray ids = Customer.array(agenda(immo, call.var("agenda")), "idThematicList");
            for (JsonElement id : call.body == null || !call.body.isJsonArray() ? new JsonArray() : call.body.getAsJsonArray()) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            return new JsonObject();
        });
        s.on("POST", "/applications/agendaImmo/{agenda}/event", call -> {
            JsonObject agenda = agenda(immo, call.var("agenda"));
            String name = call.field("name");
            if (name == null || name.trim().isEmpty()) {
                throw new Refusal("-1", "Le titre de l'évènement est obligatoire.");
            }
            JsonObject event = new JsonObject();
            event.add("agendaId", agenda.get("agendaId"));
            event.addProperty("eventId", "EV" + s.newToken().substring(0, 6));
            event.addProperty("name", name.trim());
            event.add("description", call.json().get("description"));
            event.addProperty("date", date(call.field("date")));
            JsonElement thematic = call.json().get("thematic");
            event.add("thematic", thematic != null && thematic.isJsonObject() ? thematic : thematic(immo, "13"));
            event.addProperty("status", "TODO");
            event.addProperty("customEvent", true);
            event.addProperty("alert", false);
            Customer.array(agenda, "eventList").add(event);
            return new JsonObject();
        });
        for (String what : new String[]{"date", "description", "alert", "status"}) {
            s.on("POST", "/applications/agendaImmo/{agenda}/event/{event}/" + what, call -> {
                JsonObject event = event(immo, call);
                if (what.equals("date")) {
                    event.addProperty("date", date(call.field("date")));
                } else if (what.equals("alert")) {
                    event.addProperty("alert", Boolean.parseBoolean(call.field("alert")));
                } else {
                    event.addProperty(what, call.field(what));
                }
                return new JsonObject();
            });
        }
        s.on("DELETE", "/applications/agendaImmo/{agenda}/event/{event}", call -> {
            JsonObject event = event(immo, call);
            Customer.array(agenda(immo), "eventList").remove(event);
            return new JsonObject();
        });
        s.on("GET", "/applications/agendaImmo/thematics", call -> Customer.array(immo, "thematiques").deepCopy());
        s.on("GET", "/applications/agendaImmo/alert", call -> immo.has("alerte") ? immo.get("alerte").deepCopy() : new JsonObject());
        s.on("POST", "/applications/agendaImmo/alert/settings/create", call -> {
            JsonObject alert = new JsonObject();
            alert.addProperty("type", call.field("type"));
            alert.addProperty("emailAddress1", call.field("email1"));
            alert.addProperty("emailAddress2", call.field("email2"));
            immo.add("alerte", alert);
            return new JsonObject();
        });
    }

    /** Turns the file's day offsets ("jour", "jourFinReflexion"...) into epoch ms under the name without "jour". */
    static void days(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(ImmoRoutes::days);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String key : o.keySet().toArray(new String[0])) {
                if (key.startsWith("jour") && o.get(key).isJsonPrimitive()) {
                    String name = key.equals("jour") ? "date" : Character.toLowerCase(key.charAt(4)) + key.substring(5);
                    o.addProperty(name, Customer.day(o.remove(key).getAsInt()));
                } else {
                    days(o.get(key));
                }
            }
        }
    }

    /** "2024-05-17T00:00:00.000Z" or "2024-05-17": the day's start in epoch ms. */
    static long date(String text) {
        if (text == null || text.length() < 10) {
            throw new Refusal("-1", "La date est obligatoire.");
        }
        try {
            return LocalDate.parse(text.substring(0, 10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (java.time.format.DateTimeParseException e) {
            throw new Refusal("-1", "Date invalide.");
        }
    }

    static JsonObject service(JsonObject immo, String code) {
        for (JsonElement e : Customer.array(immo, "services")) {
            if (Customer.text(e.getAsJsonObject(), "serviceCode").equalsIgnoreCase(code)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Service inconnu.");
    }

    static JsonObject subscription(JsonObject service, String uuid) {
        for (JsonElement e : Customer.array(service, "subscriptions")) {
            if (uuid.equals(Customer.text(e.getAsJsonObject(), "subscriptionUuid"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Souscription inconnue.");
    }

    static JsonObject dossier(JsonObject immo, String numero) {
        for (JsonElement e : Customer.array(immo, "dossiers")) {
            if (Customer.text(e.getAsJsonObject(), "numero").equals(numero)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Dossier inconnu.");
    }

    /** The piece asked for in a loan file, by its reference. */
    static JsonObject piece(JsonObject dossier, String reference) {
        for (JsonElement d : Customer.array(dossier, "documents")) {
            for (JsonElement sub : Customer.array(d.getAsJsonObject(), "subSections")) {
                for (JsonElement p : Customer.array(sub.getAsJsonObject(), "documents")) {
                    if (Customer.text(p.getAsJsonObject(), "identifiantPieceReference").equals(reference)) {
                        return p.getAsJsonObject();
                    }
                }
            }
        }
        throw new Refusal("-1", "Pièce inconnue.");
    }

    /** Complete once every piece that is not optional has at least one document. */
    static boolean complete(JsonObject node) {
        for (String list : new String[]{"documents", "subSections"}) {
            for (JsonElement e : Customer.array(node, list)) {
                JsonObject child = e.getAsJsonObject();
                if (child.has("identifiantPieceReference")) {
                    boolean optional = child.has("facultatifValue") && child.get("facultatifValue").getAsBoolean();
                    if (!optional && Customer.array(child, "documentsClient").size() == 0) {
                        return false;
                    }
                } else if (!complete(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    static JsonObject agenda(JsonObject immo) {
        if (!immo.has("agenda")) {
            throw new Refusal(404, "-1", "Aucun agenda.");
        }
        return immo.getAsJsonObject("agenda");
    }

    static JsonObject agenda(JsonObject immo, String id) {
        JsonObject agenda = agenda(immo);
        if (!id.equals(Customer.text(agenda, "agendaId"))) {
            throw new Refusal(404, "-1", "Agenda inconnu.");
        }
        return agenda;
    }

    static JsonObject event(JsonObject immo, Call call) {
        for (JsonElement e : Customer.array(agenda(immo, call.var("agenda")), "eventList")) {
            if (call.var("event").equals(Customer.text(e.getAsJsonObject(), "eventId"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Évènement inconnu.");
    }

    static JsonElement thematic(JsonObject immo, String id) {
        for (JsonElement e : Customer.array(immo, "thematiques")) {
            if (id.equals(Customer.text(e.getAsJsonObject(), "idThematic"))) {
                return e.deepCopy();
            }
        }
        return null;
    }

    /** A multipart JSON part (sent as a file) or a JSON text field, as an object. */
    static JsonObject json(JsonElement part) {
        if (part == null) {
            return null;
        }
        String text = part.isJsonObject()
                ? new String(Base64.getDecoder().decode(Customer.text(part.getAsJsonObject(), "base64")), StandardCharsets.UTF_8)
                : part.getAsString();
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
