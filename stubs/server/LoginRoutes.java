// The stand-in bank server: the calls of the start and of the login (status, login, profile, menus).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import server.BankServer.Access;
import server.BankServer.Call;
import server.BankServer.Refusal;
import server.BankServer.Session;

class LoginRoutes {

    /** Wrong passwords in a row after which the login is refused with -2 until the server restarts. */
    static final int MAX_FAILED_LOGINS = 3;

    static void register(BankServer s) {
        Customer c = s.customer;

        // A notice is shown on the login screen only when the data holds one.
        s.on("GET", "/rest/User/status", Access.PUBLIC, call -> {
            JsonObject notice = c.data.getAsJsonObject("annonce");
            JsonObject status = notice != null ? notice.deepCopy() : new JsonObject();
            status.addProperty("code", notice != null ? "INFO" : "OK");
            return status;
        });

        s.on("POST", "/rest/Authentication/auth", Access.PUBLIC, call -> login(c, call));

        s.on("GET", "/rest/demo/User/user", Access.PUBLIC, call -> {
            Session session = call.session != null && call.session.demo ? call.session : call.openSession(true);
            return user(c, session);
        });

        s.on("GET", "/rest/User/user", call -> user(c, call.session));
        s.on("GET", "/rest/User/keepAlive", call -> new JsonPrimitive(true));
        s.on("GET", "/rest/Authentication/logoff", call -> {
            call.closeSession();
            return new JsonPrimitive(true);
        });
        s.on("GET", "/rest/User/numeroContratIpab", call -> {
            JsonObject o = new JsonObject();
            o.add("numeroContratIpab", c.profile().get("numeroContratIpab"));
            return o;
        });
        s.on("GET", "/rest/User/serverTime", call -> new JsonPrimitive(System.currentTimeMillis()));

        s.on("POST", "/applications/notification/register", call -> {
            JsonObject device = new JsonObject();
            device.addProperty("installationId", call.field("installationId"));
            device.addProperty("activation", !"false".equals(call.field("activation")));
            c.data.add("notification", device);
            P3FRoutes.remind(c);
            return new JsonPrimitive(true);
        });

        s.on("POST", "/applications/SSO/generateTokenLight", call -> {
            String token = s.newToken();
            Customer.array(c.data, "jetonsLight").add(token);
            return new JsonPrimitive(token);
        });

        // The session's login changes its password; a first connection or a provisional password ends with it.
        s.on("POST", "/applications/gestionMotDePasse/modification", call -> {
            JsonObject login = login(c, call.session);
            String ancien = call.field("ancienMotDePasse");
            if (ancien == null || !ancien.equals(Customer.text(login, "motDePasse"))) {
                throw new Refusal("-1", "L'ancien mot de passe est erroné.");
            }
            String nouveau = call.field("nouveauMotDePasse");
            if (nouveau == null || nouveau.length() != 8) {
                throw new Refusal("-5", "Le nouveau mot de passe doit compter 8 chiffres.");
            }
            if (nouveau.equals(ancien)) {
                throw new Refusal("-6", "Le nouveau mot de passe doit être différent de l'ancien.");
            }
            login.addProperty("motDePasse", nouveau);
            JsonObject own = login.getAsJsonObject("profil");
            own.addProperty("motDePasseSynchronise", true);
            own.addProperty("premiereConnexion", false);
            own.addProperty("reattributionMotDePasse", false);
            return new JsonPrimitive(true);
        });

        s.on("POST", "/applications/univers/change", call -> {
            String key = call.field("universKey");
            if (!universes(c).contains(new JsonPrimitive(key == null ? "" : key))) {
                throw new Refusal("-1", "Espace inconnu.");
            }
            call.session.univers = key;
            return new JsonPrimitive(true);
        });

        // The customer's menus (univers, main, prefs) from the data, for the session's space.
        s.on("GET", "/applications/menu/getMenu/{which}", call -> {
            JsonObject menus = c.data.getAsJsonObject("menus");
            String univers = univers(c, call.session);
            // A space may have menus of its own (menus.E.main); the others use the shared ones.
            JsonObject own = menus == null ? null : menus.getAsJsonObject(univers);
            JsonObject menu = own != null && own.has(call.var("which")) ? own.getAsJsonObject(call.var("which"))
                    : menus == null ? null : menus.getAsJsonObject(call.var("which"));
            if (menu == null) {
                throw new Refusal(404, "404", "Menu inconnu.");
            }
            JsonObject answer = menu.deepCopy();
            answer.addProperty("universKey", univers);
            // The space menu lists the customer's other account spaces (the app adds the current one itself)
            // and takes the current space's own title (the profile lists her spaces with their titles).
            if ("univers".equals(call.var("which")) && answer.has("menus")) {
                for (JsonElement u : Customer.array(c.profile(), "otherUnivers")) {
                    if (univers.equals(Customer.text(u.getAsJsonObject(), "universKey"))) {
                        answer.add("title", u.getAsJsonObject().get("title"));
                    }
                }
                answer.getAsJsonArray("menus").asList().removeIf(m -> univers.equals(Customer.text(m.getAsJsonObject(), "universKey")));
            }
            return answer;
        });

        s.on("GET", "/applications/survey/liste", call -> {
            JsonObject survey = new JsonObject();
            survey.add("forms", Customer.array(c.data, "sondages").deepCopy());
            return survey;
        });

        // Contracts waiting for the customer's signature.
        s.on("GET", "/applications/enAttente/compteur", call -> new JsonPrimitive(Customer.array(c.data, "contrats").size()));
        s.on("GET", "/applications/enAttente/contrats", call -> Customer.array(c.data, "contrats").deepCopy());

        // Quick balance: a token bound to one poste, read without a session.
        s.on("POST", "/applications/directe/generate", call -> {
            JsonObject compte = c.compte(call.field("code"));
            if (compte == null) {
                throw new Refusal("-1", "Compte inconnu.");
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", s.newToken());
            token.addProperty("numero", Customer.text(compte, "numero"));
            c.data.add("jetonSolde", token);
            JsonObject answer = new JsonObject();
            answer.add("token", token.get("token"));
            return answer;
        });
        s.on("GET", "/applications/directe/solde/{token}", Access.PUBLIC, call -> {
            JsonObject token = c.data.getAsJsonObject("jetonSolde");
            if (token == null || !call.var("token").equals(Customer.text(token, "token"))) {
                throw new Refusal("-1", "Jeton inconnu.");
            }
            JsonObject poste = c.poste(c.compte(Customer.text(token, "numero")), null);
            JsonObject balance = new JsonObject();
            balance.add("montant", Customer.somme(c.solde(poste), Customer.text(poste, "devise")));
            return balance;
        });
    }

    /** Password login (or light login with a token from generateTokenLight, or a certificate login's one-time token): -1 wrong, -2 blocked. */
    static Object login(Customer c, Call call) {
        String identifier = call.field("identifiant");
        String lightToken = call.field("lightToken"), token = call.field("token");
        if (c.failedLogins >= MAX_FAILED_LOGINS) {
            throw new Refusal("-2", "Accès bloqué après trop de saisies erronées.");
        }
        JsonObject login = loginOf(c, identifier);
        String password = call.field("password");
        boolean good = login != null && (lightToken != null
                ? Customer.array(c.data, "jetonsLight").contains(new JsonPrimitive(lightToken))
                : token != null ? Customer.array(c.data, "jetonsCertificat").remove(new JsonPrimitive(token))
                : password != null && password.equals(Customer.text(login, "motDePasse")));
        if (!good) {
            c.failedLogins++;
            throw new Refusal(c.failedLogins >= MAX_FAILED_LOGINS ? "-2" : "-1", "Identifiant ou mot de passe invalide.");
        }
        c.failedLogins = 0;
        Session session = call.session;
        if (session == null || !"true".equals(call.field("authForValidation"))) {
            session = call.openSession(false);
            String target = call.field("targetUnivers");
            session.univers = target != null && universes(c).contains(new JsonPrimitive(target)) ? target : null;
            session.login = login;
        }
        session.authentificationForte |= token != null;
        JsonObject p = profile(c, login);
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "cleTechnique", "nom", "prenom", "civilite", "bredConnect", "motDePasseSynchronise",
                "premiereConnexion", "mandataire", "tutelle", "numeroContratIpab", "activationPaymentQRCode"}) {
            if (p.has(key)) {
                answer.add(key, p.get(key));
            }
        }
        answer.addProperty("isAuthentLight", lightToken != null);
        return answer;
    }

    /** The profile for the session's space and the others; once a quick-balance token exists, the space carries it. */
    static JsonObject user(Customer c, Session session) {
        JsonObject user = profile(c, login(c, session));
        String univers = univers(c, session);
        user.addProperty("universKey", univers);
        user.addProperty("login", Customer.text(login(c, session), "identifiant"));
        // The other spaces: all the customer's but the session's.
        Customer.array(user, "otherUnivers").asList().removeIf(u -> univers.equals(Customer.text(u.getAsJsonObject(), "universKey")));
        // The mobile phone as the profile shows it: its first and last two digits ("06 ** ** ** 78").
        String mobile = Customer.text(c.data, "mobile");
        if (mobile != null && mobile.length() > 4) {
            user.addProperty("hiddenPhoneNumber", mobile.substring(0, 2) + mobile.substring(2, mobile.length() - 2).replaceAll("\\d", "*") + mobile.substring(mobile.length() - 2));
        }
        user.add("authentificationInfosList", ValidationRoutes.waiting(c));
        JsonObject token = c.data.getAsJsonObject("jetonSolde");
        if (token != null) {
            JsonObject space = new JsonObject();
            space.addProperty("universKey", univers);
            space.add("token", token.get("token"));
            JsonArray menus = new JsonArray();
            menus.add(space);
            user.add("menus", menus);
        }
        return user;
    }

    /** The customer's logins: the data itself (identifiant, motDePasse, profil) and its other accesses ("acces"), each with its own. */
    static List<JsonObject> logins(Customer c) {
        List<JsonObject> logins = new ArrayList<>();
        logins.add(c.data);
        for (JsonElement e : Customer.array(c.data, "acces")) {
            logins.add(e.getAsJsonObject());
        }
        return logins;
    }

    /** The login whose identifier (or customer number) this is, or null. */
    static JsonObject loginOf(Customer c, String identifier) {
        for (JsonObject login : logins(c)) {
            if (identifier != null && (identifier.trim().equals(Customer.text(login, "identifiant"))
                    || identifier.trim().equals(Customer.text(login.getAsJsonObject("profil"), "id")))) {
                return login;
            }
        }
        return null;
    }

    /** The login that opened the session (the customer's own when none is known). */
    static JsonObject login(Customer c, Session session) {
        return session != null && session.login != null ? session.login : c.data;
    }

    /** The profile a login sees: the customer's, with what the login's own profile sets. */
    static JsonObject profile(Customer c, JsonObject login) {
        JsonObject profile = c.profile().deepCopy();
        login.getAsJsonObject("profil").entrySet().forEach(e -> profile.add(e.getKey(), e.getValue().deepCopy()));
        return profile;
    }

    static String univers(Customer c, Session session) {
        return session != null && session.univers != null ? session.univers : Customer.text(c.profile(), "universKey");
    }

    /** The space keys the customer may use: its own and those of otherUnivers. */
    static JsonArray universes(Customer c) {
        JsonArray keys = new JsonArray();
        keys.add(Customer.text(c.profile(), "universKey"));
        for (JsonElement u : Customer.array(c.profile().deepCopy(), "otherUnivers")) {
            keys.add(u.getAsJsonObject().get("universKey"));
        }
        return keys;
    }
}
