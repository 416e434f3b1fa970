// The stand-in bank server: connected savings (the children's connected savings books and shared savings pots), on its own root /BeCagnotte.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import server.BankServer.Call;
import server.BankServer.Refusal;

/**
 * The data (customer.json "epargneConnectee"): the service's documents, and the customer's children, each
 * with their own accounts and projects: a connected savings book (type "livret", one of the child's savings
 * postes) or a pot (type "cagnotte": a goal, the gifts received, the invitations sent). Closing a pot moves
 * what it holds to the account with the IBAN given.
 */
class ECRoutes {

    static final String ROOT = "/BeCagnotte/services/applications";

    static void register(BankServer s) {
        Customer c = s.customer;
        JsonObject ec = c.data.has("epargneConnectee") ? c.data.getAsJsonObject("epargneConnectee") : new JsonObject();
        c.data.add("epargneConnectee", ec);
        // Gift dates are given in the file as days before today ("jour") and sent as epoch ms text.
        for (JsonElement child : Customer.array(ec, "enfants")) {
            for (JsonElement p : Customer.array(child.getAsJsonObject(), "projets")) {
                for (String list : new String[]{"transactions", "invitations"}) {
                    for (JsonElement t : Customer.array(p.getAsJsonObject(), list)) {
                        JsonObject o = t.getAsJsonObject();
                        if (o.has("jour")) {
                            o.addProperty("created", String.valueOf(Customer.day(o.remove("jour").getAsInt())));
                        }
                    }
                }
                JsonObject o = p.getAsJsonObject();
                if (o.has("jourFin")) {
                    o.addProperty("dateFin", String.valueOf(Customer.day(o.remove("jourFin").getAsInt())));
                }
            }
        }

        s.on("GET", ROOT + "/config", call -> ec.getAsJsonObject("config").deepCopy());
        s.on("GET", ROOT + "/documents/{name}", call -> {
            for (JsonElement d : Customer.array(ec, "documents")) {
                if (call.var("name").equals(Customer.text(d.getAsJsonObject(), "nom"))) {
                    return Pdf.of(Customer.text(d.getAsJsonObject(), "titre"), Customer.text(d.getAsJsonObject(), "texte"));
                }
            }
            throw new Refusal(404, "-1", "Document introuvable.");
        });

        s.on("GET", ROOT + "/parent/enfants", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(ec, "enfants")) {
                list.add(child(c, e.getAsJsonObject()));
            }
            return list;
        });

        // Connects one of the child's savings postes.
        s.on("POST", ROOT + "/{child}/epargne", call -> {
            JsonObject child = child(ec, call.var("child"));
            JsonObject compte = compte(child, call.field("compte"));
            JsonObject poste = compte == null ? null : c.poste(compte, call.field("poste"));
            if (poste == null || Customer.text(poste, "codeNature").equals("000")) {
                throw new Refusal("-1", "Ce compte ne peut pas être connecté.");
            }
            for (JsonElement p : Customer.array(child, "projets")) {
                if ("livret".equals(Customer.text(p.getAsJsonObject(), "type"))) {
                    throw new Refusal("-2", "Un livret est déjà connecté pour " + Customer.text(child, "prenom") + ".");
                }
            }
            JsonObject livret = new JsonObject();
            livret.addProperty("idCagnotte", "L" + s.newToken().substring(0, 6));
            livret.addProperty("type", "livret");
            livret.add("libelle", poste.get("libelle"));
            livret.add("poste", poste.get("codeNature"));
            livret.addProperty("shortUrl", s.url() + "/p/" + Customer.text(livret, "idCagnotte"));
            Customer.array(child, "projets").add(livret);
            return project(c, child, livret);
        });

        // A new pot (multipart field "request": its name, message, goal and end date yyyyMMddHHmmss).
        s.on("POST", ROOT + "/{child}/cagnotte", call -> {
            JsonObject child = child(ec, call.var("child"));
            String text = call.field("request");
            JsonObject asked = text == null ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            JsonObject pot = new JsonObject();
            pot.addProperty("idCagnotte", "K" + s.newToken().substring(0, 6));
            pot.addProperty("type", "cagnotte");
            pot.addProperty("montant", 0.0);
            pot.add("transactions", new JsonArray());
            pot.add("invitations", new JsonArray());
            pot.addProperty("shortUrl", s.url() + "/p/" + Customer.text(pot, "idCagnotte"));
            update(pot, asked);
            Customer.array(child, "projets").add(pot);
            return project(c, child, pot);
        });

        s.on("GET", ROOT + "/{child}/cagnotte/{id}", call -> {
            JsonObject child = child(ec, call.var("child"));
            JsonObject pot = projet(child, call.var("id"));
            JsonObject bredy = new JsonObject();
            for (String key : new String[]{"idCagnotte", "montant", "goal", "libelle", "message", "photourl"}) {
                if (pot.has(key)) {
                    bredy.add(key, pot.get(key));
                }
            }
            bredy.addProperty("dateFin", pot.has("dateFin") ? Customer.text(pot, "dateFin") : null);
            bredy.addProperty("titulaire", Customer.text(child, "prenom") + " " + Customer.text(child, "nom"));
            bredy.add("idBredy", child.get("id"));
            return bredy;
        });

        s.on("POST", ROOT + "/{child}/cagnotte/{id}/update", call -> {
            update(pot(ec, call), call.json());
            return new JsonObject();
        });

        s.on("GET", ROOT + "/{child}/cagnotte/{id}/invitations", call -> Customer.array(projet(child(ec, call.var("child")), call.var("id")), "invitations").deepCopy());

        // Invitations to give to a pot or a savings book (multipart field "envoiInvitationRequest": {invitations:[{nom, prenom, typeInvitation, destination}], message}).
        s.on("POST", ROOT + "/{child}/cagnotte/{id}/invitations", call -> {
            JsonObject pot = projet(child(ec, call.var("child")), call.var("id"));
            String text = call.field("envoiInvitationRequest");
            JsonArray asked = text == null ? new JsonArray() : Customer.array(JsonParser.parseString(text).getAsJsonObject(), "invitations");
            if (asked.size() == 0) {
                throw new Refusal("-1", "Ajoutez au moins un proche avec son e-mail ou son téléphone.");
            }
            JsonArray sent = new JsonArray();
            for (JsonElement e : asked) {
                JsonObject invitation = new JsonObject();
                JsonObject a = e.getAsJsonObject();
                invitation.add("nom", a.get("nom"));
                invitation.add("prenom", a.get("prenom"));
                invitation.add("destination", a.get("destination"));
                invitation.addProperty("created", String.valueOf(System.currentTimeMillis()));
                Customer.array(pot, "invitations").add(invitation);
                sent.add(invitation);
            }
            return sent;
        });

        // Closes a pot: what it holds goes to the account whose IBAN is given (none needed when it is empty).
        s.on("POST", ROOT + "/{child}/cagnotte/{id}/virement", call -> {
            JsonObject child = child(ec, call.var("child"));
            JsonObject pot = pot(ec, call);
            double montant = pot.get("montant").getAsDouble();
            if (montant > 0) {
                JsonObject compte = byIban(c, child, call.field("iban"));
                if (compte == null) {
                    throw new Refusal("-1", "Choisissez le compte qui recevra les " + montant + " € de la cagnotte.");
                }
                c.book(c.poste(compte, null), "VIR CAGNOTTE " + Customer.text(pot, "libelle").toUpperCase(), montant, "Virements reçus");
            }
            Customer.array(child, "projets").remove(pot);
            return new JsonObject();
        });

        // Disconnects a savings book.
        s.on("DELETE", ROOT + "/{child}/cagnotte/{id}", call -> {
            JsonObject child = child(ec, call.var("child"));
            Customer.array(child, "projets").remove(projet(child, call.var("id")));
            return new JsonObject();
        });
    }

    /** A child as the app reads it: the savings postes of their accounts and their projects. */
    static JsonObject child(Customer c, JsonObject stored) {
        JsonObject child = new JsonObject();
        for (String key : new String[]{"id", "prenom", "nom", "numeroCompte"}) {
            child.add(key, stored.get(key));
        }
        JsonArray postes = new JsonArray();
        for (JsonElement compte : Customer.array(stored, "comptes")) {
            for (JsonElement poste : Customer.array(compte.getAsJsonObject(), "postes")) {
                postes.add(c.poste(compte.getAsJsonObject(), poste.getAsJsonObject(), 0));
            }
        }
        child.add("postesEpargne", postes);
        JsonArray projects = new JsonArray();
        for (JsonElement p : Customer.array(stored, "projets")) {
            projects.add(project(c, stored, p.getAsJsonObject()));
        }
        JsonObject bredy = new JsonObject();
        bredy.add("cagnottes", projects);
        child.add("bredy", bredy);
        return child;
    }

    /** A project; a savings book shows its poste's balance. */
    static JsonObject project(Customer c, JsonObject child, JsonObject stored) {
        JsonObject project = stored.deepCopy();
        project.remove("invitations");
        if ("livret".equals(Customer.text(stored, "type"))) {
            for (JsonElement compte : Customer.array(child, "comptes")) {
                JsonObject poste = c.poste(compte.getAsJsonObject(), Customer.text(stored, "poste"));
                if (poste != null) {
                    project.addProperty("montant", c.solde(poste));
                }
            }
        }
        return project;
    }

    static JsonObject child(JsonObject ec, String id) {
        for (JsonElement e : Customer.array(ec, "enfants")) {
            if (id.equals(Customer.text(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Enfant inconnu.");
    }

    static JsonObject projet(JsonObject child, String id) {
        for (JsonElement e : Customer.array(child, "projets")) {
            if (id.equals(Customer.text(e.getAsJsonObject(), "idCagnotte"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Projet inconnu.");
    }

    static JsonObject pot(JsonObject ec, Call call) {
        JsonObject pot = projet(child(ec, call.var("child")), call.var("id"));
        if (!"cagnotte".equals(Customer.text(pot, "type"))) {
            throw new Refusal("-1", "Ce projet n'est pas une cagnotte.");
        }
        return pot;
    }

    static JsonObject compte(JsonObject child, String numero) {
        for (JsonElement e : Customer.array(child, "comptes")) {
            if (Customer.digits(Customer.text(e.getAsJsonObject(), "numero")).equals(Customer.digits(numero))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The customer's or the child's account with this IBAN. */
    static JsonObject byIban(Customer c, JsonObject child, String iban) {
        JsonArray all = c.comptes().deepCopy();
        for (JsonElement e : all) {
            if (iban != null && Customer.digits(iban).equals(Customer.digits(Customer.text(e.getAsJsonObject(), "iban")))) {
                return c.compte(Customer.text(e.getAsJsonObject(), "numero"));
            }
        }
        for (JsonElement e : Customer.array(child, "comptes")) {
            if (iban != null && Customer.digits(iban).equals(Customer.digits(Customer.text(e.getAsJsonObject(), "iban")))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Sets a pot's name, message, goal and end date from a request; the name and a positive goal are required. */
    static void update(JsonObject pot, JsonObject asked) {
        String libelle = Customer.text(asked, "libelle");
        if (libelle != null && !libelle.trim().isEmpty()) {
            pot.addProperty("libelle", libelle.trim());
        }
        if (!pot.has("libelle")) {
            throw new Refusal("-1", "Donnez un nom à la cagnotte.");
        }
        if (asked.has("message")) {
            pot.add("message", asked.get("message"));
        }
        if (asked.has("goal")) {
            double goal;
            try {
                goal = Double.parseDouble(Customer.text(asked, "goal").replace(" ", "").replace(',', '.'));
            } catch (NumberFormatException e) {
                goal = 0;
            }
            if (goal <= 0) {
                throw new Refusal("-1", "L'objectif de la cagnotte doit être un montant positif.");
            }
            pot.addProperty("goal", goal);
        }
        String fin = Customer.text(asked, "dateFin");
        if (fin != null) {
            try {
                long end = LocalDateTime.parse(fin, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (end < System.currentTimeMillis()) {
                    throw new Refusal("-1", "La date de fin doit être à venir.");
                }
                pot.addProperty("dateFin", String.valueOf(end));
            } catch (DateTimeParseException e) {
                throw new Refusal("-1", "Date de fin invalide.");
            }
        }
    }
}
