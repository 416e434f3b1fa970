// The stand-in bank server: the subscription to the Connect function (logging in and confirming with a device certificate), or back to SMS codes.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import server.BankServer.Call;
import server.BankServer.Refusal;

class ConnectRoutes {

    static final String BASE = "/applications/souscriptionbredconnect/";

    static void register(BankServer s) {
        Customer c = s.customer;
        // The request being made: its type (1 the Connect function, 2 SMS codes), then its validation.
        JsonObject request = new JsonObject();

        s.on("GET", BASE + "accueil-info", call -> {
            request.remove("type");
            request.remove("valide");
            JsonObject answer = new JsonObject();
            answer.addProperty("souscrit", connect(c, call));
            answer.addProperty("numTel", Customer.text(c.data, "mobile"));
            return answer;
        });

        s.on("GET", BASE + "demande-souscription/{type}", call -> {
            String type = call.var("type");
            if (!"1".equals(type) && !"2".equals(type)) {
                throw new Refusal("-1", "Demande inconnue.");
            }
            if ("1".equals(type) == connect(c, call)) {
                throw new Refusal("-1", "1".equals(type) ? "Vous avez déjà souscrit à la fonction Connect." : "Vos opérations sont déjà confirmées par SMS.");
            }
            request.addProperty("type", type);
            request.remove("valide");
            return summary(type);
        });

        s.on("GET", BASE + "valide-souscription/false", call -> {
            if (!request.has("type")) {
                throw new Refusal("-1", "Aucune demande de souscription en cours.");
            }
            request.addProperty("valide", true);
            return summary(request.get("type").getAsString());
        });

        // The request takes effect: the login's profile and the customer's secure access option ("SEC") follow it.
        s.on("GET", BASE + "confirmation-souscription", call -> {
            if (!request.has("valide")) {
                throw new Refusal("-1", "Aucune demande de souscription validée.");
            }
            boolean connect = "1".equals(request.remove("type").getAsString());
            request.remove("valide");
            LoginRoutes.login(c, call.session).getAsJsonObject("profil").addProperty("bredConnect", connect);
            for (JsonElement e : Customer.array(c.data, "options")) {
                JsonObject option = e.getAsJsonObject();
                if ("SEC".equals(Customer.text(option, "id"))) {
                    option.addProperty("souscrit", connect);
                    option.addProperty("souscriptionPossible", !connect);
                    option.addProperty("dateSouscription", connect ? LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : null);
                }
            }
            return summary(connect ? "1" : "2");
        });
    }

    static boolean connect(Customer c, Call call) {
        JsonObject profile = LoginRoutes.profile(c, LoginRoutes.login(c, call.session));
        return profile.has("bredConnect") && profile.get("bredConnect").getAsBoolean();
    }

    static JsonObject summary(String type) {
        JsonObject answer = new JsonObject();
        answer.addProperty("type", type);
        answer.addProperty("libelle", "1".equals(type) ? "Fonction Connect" : "Codes de confirmation par SMS");
        return answer;
    }
}
