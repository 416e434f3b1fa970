// The stand-in bank server: the settings' calls (options and their cancellation, budget categorisation, merchants' location, trusted devices, login nickname, e-mail, contact consents).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import server.BankServer.Refusal;

class SettingsRoutes {

    static final String EMAIL = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", "/applications/options", call -> {
            JsonObject answer = new JsonObject();
            answer.add("options", Customer.array(c.data, "options").deepCopy());
            return answer;
        });

        // e-Relevés: the cancellation is asked, then made; the option then waits for its closure.
        s.on("POST", "/applications/releve/resiliation/demande", call -> {
            cancellable(c, "REL").addProperty("resiliationDemandee", true);
            return new JsonPrimitive(true);
        });
        s.on("POST", "/applications/releve/resiliation", call -> {
            JsonObject option = cancellable(c, "REL");
            if (option.remove("resiliationDemandee") == null) {
                throw new Refusal("-1", "Aucune demande de résiliation des e-Relevés n'est en cours.");
            }
            close(option);
            return new JsonPrimitive(true);
        });
        s.on("POST", "/applications/coffre/resiliation", call -> {
            close(cancellable(c, "ECOFFRE"));
            return new JsonPrimitive(true);
        });

        // Budget categorisation: 0 off, 1 simple, 2 detailed.
        s.on("GET", "/applications/categorisation", call -> {
            JsonObject catego = new JsonObject();
            catego.add("state", c.data.get("categorisation"));
            return catego;
        });
        s.on("POST", "/applications/categorisation", call -> {
            String state = call.field("state");
            if (!"0".equals(state) && !"1".equals(state) && !"2".equals(state)) {
                throw new Refusal("-1", "Mode de catégorisation inconnu.");
            }
            c.data.addProperty("categorisation", Integer.parseInt(state));
            return new JsonObject();
        });

        // The merchants' location on card operations' details: the customer's choice, kept in her profile.
        s.on("POST", "/applications/geolocalisation", call -> {
            c.profile().addProperty("showGeolocation", Boolean.parseBoolean(call.field("activation")));
            return c.profile().get("showGeolocation");
        });

        // Trusted devices: dates held as days from today ("expire", "connexions"), status from the expiry.
        s.on("GET", "/applications/trustedDevices", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "appareils")) {
                JsonObject d = e.getAsJsonObject().deepCopy();
                int expire = d.remove("expire").getAsInt();
                d.addProperty("expirationDate", Customer.day(expire));
                d.addProperty("status", expire >= 0 ? "ACTIVE" : "EXPIRED");
                JsonArray connexions = new JsonArray();
                for (JsonElement day : d.remove("connexions").getAsJsonArray()) {
                    connexions.add(Customer.day(day.getAsInt()));
                }
                d.add("connexions", connexions);
                list.add(d);
            }
            return list;
        });
        s.on("POST", "/applications/trustedDevices/{id}/revoke", call -> {
            Customer.array(c.data, "appareils").remove(device(c, "deviceId", call.var("id")));
            SecureRoutes.revoked(c, call.var("id"));
            return new JsonPrimitive(true);
        });
        s.on("POST", "/applications/trustedDevices/{id}/renewvalidity", call -> {
            device(c, "uuid", call.var("id")).addProperty("expire", 180);
            return new JsonPrimitive(true);
        });

        // The nickname becomes the session's login identifier (the customer number still logs in); the login's own
        // number gives the nickname up, any other number is refused, and so is another login's identifier.
        s.on("POST", "/applications/gestionIdentifiant/modification", call -> {
            JsonObject login = LoginRoutes.login(c, call.session);
            String nickname = call.field("identifiant");
            if (nickname == null || nickname.length() < 8 || nickname.length() > 31) {
                throw new Refusal("-1", "Le pseudonyme doit compter de 8 à 31 caractères.");
            }
            if (nickname.matches("\\d+") && !nickname.equals(Customer.text(login.getAsJsonObject("profil"), "id"))) {
                throw new Refusal("-2", "Le pseudonyme doit contenir au moins une lettre.");
            }
            JsonObject holder = LoginRoutes.loginOf(c, nickname);
            if (holder != null && holder != login) {
                throw new Refusal("-3", "Ce pseudonyme est déjà utilisé.");
            }
            login.addProperty("identifiant", nickname);
            return new JsonPrimitive(true);
        });

        s.on("POST", "/applications/gestionEmail/modificationAdresseMail", call -> {
            String perso = call.field("emailPart"), pro = call.field("emailPro");
            if (perso == null && pro == null) {
                throw new Refusal("-1", "Vous devez renseigner un email.");
            }
            for (String mail : new String[]{perso, pro}) {
                if (mail != null && !mail.matches(EMAIL)) {
                    throw new Refusal("-2", "Le format de l'email est erroné.");
                }
            }
            if (perso != null) {
                c.profile().addProperty("emailPerso", perso);
            }
            if (pro != null) {
                c.profile().addProperty("emailPro", pro);
            }
            JsonObject answer = new JsonObject();
            answer.add("emailPerso", c.profile().get("emailPerso"));
            answer.add("emailPro", c.profile().get("emailPro"));
            return answer;
        });

        // Contact consents: each key the customer has, set on or off.
        s.on("GET", "/applications/preferences/coordonnees", call -> c.data.getAsJsonObject("preferencesContact").deepCopy());
        s.on("POST", "/applications/preferences/modification", call -> {
            JsonObject preferences = c.data.getAsJsonObject("preferencesContact");
            for (Map.Entry<String, JsonElement> e : call.json().entrySet()) {
                if (!preferences.has(e.getKey()) || !e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isBoolean()) {
                    throw new Refusal("-1", "Préférence inconnue : " + e.getKey());
                }
            }
            call.json().entrySet().forEach(e -> preferences.add(e.getKey(), e.getValue()));
            return new JsonPrimitive(true);
        });
    }

    /** A subscribed option that may be cancelled and is not closing yet. */
    static JsonObject cancellable(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "options")) {
            JsonObject o = e.getAsJsonObject();
            if (id.equals(Customer.text(o, "id"))) {
                if (!o.get("souscrit").getAsBoolean() || o.has("instanceCloture") && o.get("instanceCloture").getAsBoolean()
                        || !o.get("resiliationPossible").getAsBoolean()) {
                    throw new Refusal("-1", "Cette option ne peut pas être résiliée.");
                }
                return o;
            }
        }
        throw new Refusal("-1", "Option inconnue.");
    }

    static void close(JsonObject option) {
        option.addProperty("instanceCloture", true);
        option.addProperty("resiliationPossible", false);
    }

    static JsonObject device(Customer c, String key, String id) {
        for (JsonElement e : Customer.array(c.data, "appareils")) {
            if (id.equals(Customer.text(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Appareil inconnu.");
    }
}
