// The stand-in bank server: the forgotten identifier and password, asked before login with the holder's identity and a reCAPTCHA token.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import server.BankServer.Access;
import server.BankServer.Call;
import server.BankServer.Refusal;

class RetrieveRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BankServer s) {
        Customer c = s.customer;
        Set<String> usedTokens = new HashSet<>();

        // The places of birth the form offers: the departments, and the countries (France first).
        s.on("GET", "/rest/User/departementsPays", Access.PUBLIC, call -> {
            JsonObject answer = new JsonObject();
            answer.add("listeDepartements", ranked(Customer.array(c.data, "departements")));
            answer.add("listePays", ranked(Customer.array(c.data, "paysNaissance")));
            return answer;
        });

        s.on("POST", "/rest/User/recupIdentifiant", Access.PUBLIC,
                call -> new JsonPrimitive(Customer.text(holder(c, call, usedTokens), "identifiant")));

        // A provisional password is texted to the holder's mobile; it replaces the password and must be changed at
        // the next login. Coming from a retrieved identifier, the identifier must be the one of that identity.
        s.on("POST", "/rest/User/recupMotDePasse", Access.PUBLIC, call -> {
            JsonObject login = holder(c, call, usedTokens);
            String identifier = call.field("identifier");
            if (identifier != null && LoginRoutes.loginOf(c, identifier) != login) {
                throw new Refusal("-1", "Les informations saisies ne permettent pas de vous identifier.");
            }
            String password = String.format("%06d", RANDOM.nextInt(1_000_000));
            login.addProperty("motDePasse", password);
            login.getAsJsonObject("profil").addProperty("reattributionMotDePasse", true);
            login.getAsJsonObject("profil").addProperty("motDePasseSynchronise", false);
            Phone.send("Votre mot de passe provisoire : " + password + ". Vous le changerez à votre prochaine connexion.");
            return new JsonPrimitive(true);
        });
    }

    static JsonArray ranked(JsonArray list) {
        JsonArray answer = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("rang", answer.size() + 1);
            answer.add(o);
        }
        return answer;
    }

    /**
     * The login whose holder the form names: a reCAPTCHA token not used before (a web-safe Base64 string, as the
     * service hands them out), then name, first name, one of the accounts, birth date and place, all matching.
     */
    static JsonObject holder(Customer c, Call call, Set<String> usedTokens) {
        String token = call.field("captchaResponse");
        if (token == null || !token.matches("[A-Za-z0-9_-]{20,}") || !usedTokens.add(token)) {
            throw new Refusal("-1", "La vérification de sécurité a échoué. Veuillez réessayer.");
        }
        String type = call.field("typeRecherche");
        String key = "D".equals(type) ? "departementNaissance" : "paysNaissance";
        JsonElement place = call.json().get(key);
        if (!"D".equals(type) && !"P".equals(type) || place == null || !place.isJsonObject()) {
            throw new Refusal("-1", "Veuillez indiquer votre lieu de naissance.");
        }
        for (JsonObject login : LoginRoutes.logins(c)) {
            JsonObject p = LoginRoutes.profile(c, login);
            if (same(call.field("nom"), p, "nom") && same(call.field("prenom"), p, "prenom")
                    && c.compte(call.field("numeroCompte")) != null && same(call.field("dateNaissance"), p, "dateNaissance")
                    && same(Customer.text(place.getAsJsonObject(), "code"), p, key)) {
                return login;
            }
        }
        throw new Refusal("-1", "Les informations saisies ne permettent pas de vous identifier.");
    }

    static boolean same(String given, JsonObject profile, String key) {
        String known = Customer.text(profile, key);
        return given != null && known != null && given.trim().equalsIgnoreCase(known);
    }
}
