// The stand-in bank server: the secure mail box (received and sent messages, folders, trash, attachments, new messages).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import server.BankServer.Call;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * Messages are held in the app's shape: sens "R" (received) or "E" (sent), date_message, lu "O"/"N",
 * popup "O"/"N" (an unread "O" one slides over the home), dossier (folder name) and date_corbeille (in the trash
 * since). Their dates are given in the data as
 * days before today ("jour": -3). Attachments are kept with the message (piecesJointes: titre, contentType,
 * contenu as text or base64).
 */
class MailRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;
        for (JsonElement e : Customer.array(c.data, "messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.has("jour")) {
                m.addProperty("date_message", LocalDate.now().plusDays(m.remove("jour").getAsInt()).toString());
            }
        }

        // Received messages not yet read and not in the trash.
        s.on("POST", "/applications/messagerie/compteurNewMessages", call -> {
            int count = 0;
            for (JsonObject m : messages(c)) {
                if ("R".equals(Customer.text(m, "sens")) && "N".equals(Customer.text(m, "lu")) && !m.has("date_corbeille")) {
                    count++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("nbNewMsg", count);
            return answer;
        });

        // The whole box, newest first, and the folder names.
        s.on("POST", "/applications/messagerie/listeMessages", call -> {
            JsonArray liste = new JsonArray();
            for (JsonObject m : messages(c)) {
                liste.add(shown(c, m));
            }
            JsonObject answer = new JsonObject();
            answer.add("liste", liste);
            answer.add("folders", Customer.array(c.data, "dossiers").deepCopy());
            return answer;
        });

        // Reading a message marks it read.
        s.on("GET", "/applications/messagerie/detailMessages/{id}", call -> {
            JsonObject m = message(c, call.var("id"));
            m.addProperty("lu", "O");
            JsonObject detail = shown(c, m);
            detail.addProperty("contentAEnregistrer", "<html><head></head><body><p>"
                    + Customer.text(m, "corpsContenu").replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br/>") + "</p></body></html>");
            JsonArray answer = new JsonArray();
            answer.add(detail);
            return answer;
        });

        // Whom the customer may write to, and about which account.
        s.on("GET", "/applications/messagerie/nouveauMessage", call -> {
            JsonArray agents = new JsonArray();
            for (JsonElement a : Customer.array(c.data, "conseillers")) {
                agents.add(AdvisorRoutes.agent(c, a.getAsJsonObject()));
            }
            JsonArray comptes = new JsonArray();
            for (JsonElement compte : c.comptes()) {
                comptes.add(c.account(compte.getAsJsonObject()));
            }
            JsonObject answer = new JsonObject();
            answer.add("mesAgents", agents);
            answer.add("mesComptes", comptes);
            return answer;
        });

        s.on("POST", "/applications/messagerie/envoiMessage", call -> {
            send(c, call.json(), null);
            return new JsonObject();
        });

        // Multipart: the fields as a JSON part "message", the file as part "file".
        s.on("POST", "/applications/messagerie/envoiMessagePJ", call -> {
            JsonObject body = call.json();
            JsonElement message = body.get("message");
            if (message == null) {
                throw new Refusal("-1", "Message absent.");
            }
            String json = message.isJsonObject()
                    ? new String(Base64.getDecoder().decode(Customer.text(message.getAsJsonObject(), "base64")), StandardCharsets.UTF_8)
                    : message.getAsString();
            JsonObject fields = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            JsonObject file = body.has("file") && body.get("file").isJsonObject() ? body.getAsJsonObject("file") : null;
            send(c, fields, file);
            return new JsonObject();
        });

        s.on("POST", "/applications/messagerie/envoiCorbeille", call -> {
            for (JsonObject m : listed(c, call)) {
                m.addProperty("date_corbeille", LocalDate.now().toString());
            }
            return new JsonObject();
        });

        s.on("POST", "/applications/messagerie/envoiDossier", call -> {
            String folder = call.field("libelleDossier");
            if (folder == null || folder.trim().isEmpty()) {
                throw new Refusal("-1", "Merci de nommer le dossier.");
            }
            JsonArray folders = Customer.array(c.data, "dossiers");
            if (!folders.contains(new JsonPrimitive(folder.trim()))) {
                folders.add(folder.trim());
            }
            for (JsonObject m : listed(c, call)) {
                m.addProperty("dossier", folder.trim());
                m.remove("date_corbeille");
            }
            return new JsonObject();
        });

        // Only a message in the trash is deleted for good.
        s.on("POST", "/applications/messagerie/supprimer", call -> {
            List<JsonObject> doomed = listed(c, call);
            for (JsonObject m : doomed) {
                if (!m.has("date_corbeille")) {
                    throw new Refusal("-1", "Seul un message de la corbeille peut être supprimé.");
                }
            }
            for (JsonObject m : doomed) {
                Customer.array(c.data, "messages").remove(m);
            }
            return new JsonObject();
        });

        s.on("GET", "/applications/messagerie/piecesjointes/{id}", call -> {
            JsonArray answer = new JsonArray();
            JsonArray files = Customer.array(message(c, call.var("id")), "piecesJointes");
            for (int i = 0; i < files.size(); i++) {
                JsonObject f = files.get(i).getAsJsonObject();
                JsonObject a = new JsonObject();
                a.addProperty("id", String.valueOf(i + 1));
                a.add("titre", f.get("titre"));
                a.add("contentType", f.get("contentType"));
                answer.add(a);
            }
            return answer;
        });

        s.on("GET", "/applications/messagerie/piecesjointes/{id}/{file}", call -> {
            JsonArray files = Customer.array(message(c, call.var("id")), "piecesJointes");
            int index;
            try {
                index = Integer.parseInt(call.var("file")) - 1;
            } catch (NumberFormatException e) {
                index = -1;
            }
            if (index < 0 || index >= files.size()) {
                throw new Refusal(404, "404", "Pièce jointe inconnue.");
            }
            JsonObject f = files.get(index).getAsJsonObject();
            byte[] bytes = f.has("base64") ? Base64.getDecoder().decode(Customer.text(f, "base64"))
                    : Customer.text(f, "contenu").getBytes(StandardCharsets.UTF_8);
            return new Raw(Customer.text(f, "contentType"), bytes);
        });
    }

    /** The messages, newest first (the last filed first within a day). */
    static List<JsonObject> messages(Customer c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : Customer.array(c.data, "messages")) {
            list.add(0, e.getAsJsonObject());
        }
        list.sort((a, b) -> Customer.text(b, "date_message").compareTo(Customer.text(a, "date_message")));
        return list;
    }

    static JsonObject message(Customer c, String id) {
        for (JsonObject m : messages(c)) {
            if (m.get("idmsg").getAsString().equals(id)) {
                return m;
            }
        }
        throw new Refusal(404, "404", "Message inconnu.");
    }

    /** The messages named by listeIdMsg. */
    static List<JsonObject> listed(Customer c, Call call) {
        JsonElement ids = call.json().get("listeIdMsg");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw new Refusal("-1", "Aucun message choisi.");
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : ids.getAsJsonArray()) {
            list.add(message(c, id.getAsString()));
        }
        return list;
    }

    /** A message as the app reads it: who wrote to whom, and what it may do with it (answer, attachments). */
    static JsonObject shown(Customer c, JsonObject m) {
        JsonObject shown = m.deepCopy();
        shown.remove("piecesJointes");
        boolean received = "R".equals(Customer.text(m, "sens"));
        JsonObject advisor = AdvisorRoutes.advisor(c, Customer.text(m, "idtiers"));
        String customer = Customer.text(c.profile(), "civilite") + " " + Customer.text(c.profile(), "prenom") + " " + Customer.text(c.profile(), "nom");
        String agent = advisor == null ? "Votre conseiller" : Customer.text(advisor, "intitule");
        shown.addProperty("idmail", Customer.text(m, "idmsg"));
        shown.addProperty("emetteur", received ? agent : customer);
        shown.addProperty("destinataire", received ? customer : agent);
        shown.addProperty("mailRecu", received);
        shown.addProperty("mailEnvoye", !received);
        shown.addProperty("mailSecurise", true);
        shown.addProperty("mailReponseEchue", false);
        shown.addProperty("piece_jointe", Customer.array(m.deepCopy(), "piecesJointes").size() > 0 ? "O" : "N");
        shown.addProperty("univers", Customer.text(c.profile(), "universKey"));
        return shown;
    }

    /** Files a message from the customer to one of their advisors; subject and text are required. */
    static void send(Customer c, JsonObject fields, JsonObject file) {
        String objet = Customer.text(fields, "objet");
        String content = Customer.text(fields, "content");
        if (objet == null || objet.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            throw new Refusal("-1", "Merci de renseigner l'objet et le message.");
        }
        if (AdvisorRoutes.advisor(c, Customer.text(fields, "idAgent")) == null) {
            throw new Refusal("-1", "Ce conseiller ne peut pas recevoir de message.");
        }
        JsonObject m = new JsonObject();
        m.addProperty("idmsg", c.newId("m"));
        m.addProperty("sens", "E");
        m.addProperty("idtiers", Customer.text(fields, "idAgent"));
        m.addProperty("compte", Customer.text(fields, "compte"));
        m.addProperty("objet", objet.trim());
        m.addProperty("corpsContenu", content.trim());
        m.addProperty("lu", "O");
        m.addProperty("popup", "N");
        m.addProperty("date_message", Instant.now().atZone(ZoneId.systemDefault()).toLocalDate().toString());
        String index = Customer.text(fields, "index");
        if (index != null && !index.isEmpty()) {
            m.addProperty("msg_parent", index);
        }
        if (file != null) {
            JsonObject pj = new JsonObject();
            pj.add("titre", file.get("fileName"));
            pj.add("contentType", file.get("type"));
            pj.add("base64", file.get("base64"));
            Customer.array(m, "piecesJointes").add(pj);
        }
        Customer.array(c.data, "messages").add(m);
    }
}
