// The stand-in bank server: the chat with an advisor (open a discussion, the advisor joins, messages, close).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import server.BankServer.Refusal;

/**
 * One discussion at a time: a new one waits (PENDING) until the customer's first advisor takes it, which
 * happens when the app next asks for its status (ONLINE); messages are then accepted until it is CLOSED.
 * The chat is offered to a customer whose profile allows it (chat) while they have an advisor.
 */
class ChatRoutes {

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", "/applications/chat/available", call -> new JsonPrimitive(available(c)));

        s.on("GET", "/applications/chat/exist", call -> {
            JsonObject open = open(c);
            return open == null ? new JsonObject() : shown(open);
        });

        s.on("POST", "/applications/chat/createChat", call -> {
            if (!available(c)) {
                throw new Refusal("-1", "Aucun conseiller n'est disponible pour discuter.");
            }
            if (open(c) != null) {
                throw new Refusal("-1", "Une discussion est déjà en cours.");
            }
            JsonObject chat = new JsonObject();
            chat.addProperty("id", c.newId("chat"));
            chat.addProperty("status", "PENDING");
            JsonObject me = new JsonObject();
            me.add("id", c.profile().get("id"));
            me.add("surname", c.profile().get("nom"));
            Customer.array(chat, "participants").add(me);
            Customer.array(chat, "messages");
            Customer.array(c.data, "chats").add(chat);
            return shown(chat);
        });

        // Asking the status of a waiting discussion lets the advisor take it.
        s.on("GET", "/applications/chat/{id}", call -> {
            JsonObject chat = chat(c, call.var("id"));
            JsonObject answer = shown(chat);
            if ("PENDING".equals(Customer.text(chat, "status"))) {
                JsonObject advisor = Customer.array(c.data, "conseillers").get(0).getAsJsonObject();
                JsonObject participant = new JsonObject();
                participant.addProperty("id", Customer.text(advisor, "identifiant") + "-" + Customer.text(advisor, "peo"));
                participant.add("surname", advisor.get("intitule"));
                Customer.array(chat, "participants").add(participant);
                chat.addProperty("status", "ONLINE");
            }
            return answer;
        });

        // Newest first, from index, at most count.
        s.on("GET", "/applications/chat/{id}/messages/{index}/{count}", call -> {
            JsonArray messages = Customer.array(chat(c, call.var("id")), "messages");
            int index = number(call.var("index")), count = number(call.var("count"));
            JsonArray answer = new JsonArray();
            for (int i = messages.size() - 1 - index; i >= 0 && answer.size() < count; i--) {
                answer.add(messages.get(i).deepCopy());
            }
            return answer;
        });

        s.on("POST", "/applications/chat/{id}/context", call -> {
            chat(c, call.var("id")).addProperty("context", call.field("page"));
            return new JsonPrimitive(true);
        });

        s.on("POST", "/applications/chat/{id}/message/send", call -> {
            JsonObject chat = chat(c, call.var("id"));
            String body = call.field("body");
            if (!"ONLINE".equals(Customer.text(chat, "status"))) {
                throw new Refusal("-1", "Aucun conseiller ne participe à cette discussion.");
            }
            if (body == null || body.trim().isEmpty()) {
                throw new Refusal("-1", "Le message est vide.");
            }
            String now = LocalDateTime.now().format(STAMP);
            JsonObject message = new JsonObject();
            message.addProperty("id", c.newId("msg"));
            message.add("chatId", chat.get("id"));
            message.addProperty("body", body.trim());
            message.add("sourceId", c.profile().get("id"));
            message.add("destId", Customer.array(chat, "participants").get(1).getAsJsonObject().get("id"));
            message.addProperty("status", "SENT");
            message.addProperty("created", now);
            message.addProperty("updated", now);
            Customer.array(chat, "messages").add(message);
            return shown(chat);
        });

        s.on("POST", "/applications/chat/{id}/close", call -> {
            chat(c, call.var("id")).addProperty("status", "CLOSED");
            return new JsonPrimitive(true);
        });
    }

    /** The customer may chat (profile flag chat) and has an advisor. */
    static boolean available(Customer c) {
        return c.profile().has("chat") && c.profile().get("chat").getAsBoolean() && Customer.array(c.data, "conseillers").size() > 0;
    }

    static int number(String text) {
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            throw new Refusal("-1", "Paramètre invalide.");
        }
    }

    static JsonObject open(Customer c) {
        for (JsonElement e : Customer.array(c.data, "chats")) {
            if (!"CLOSED".equals(Customer.text(e.getAsJsonObject(), "status"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject chat(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "chats")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Discussion inconnue.");
    }

    /** The discussion as the app reads it: its messages oldest first under messageList. */
    static JsonObject shown(JsonObject chat) {
        JsonObject shown = new JsonObject();
        shown.add("id", chat.get("id"));
        shown.add("status", chat.get("status"));
        shown.add("participants", chat.get("participants").deepCopy());
        shown.add("messageList", chat.get("messages").deepCopy());
        return shown;
    }
}
