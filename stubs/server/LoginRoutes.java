// The stand-in bank server: the calls of the start and of the login (status, login, profile, menus).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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
            Session session = call.session != null ? call.session : call.openSession(true);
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
            return new JsonPrimitive(true);
        });

        s.on("POST", "/applications/SSO/generateTokenLight", call -> {
            String token = s.newToken();
            Customer.array(c.data, "jetonsLight").add(token);
            return new JsonPrimitive(token);
        });

        s.on("POST", "/applications/gestionMotDePasse/modification", call -> {
            if (!c.passwordMatches(call.field("ancienMotDePasse"))) {
                throw new Refusal("-1", "L'ancien mot de passe est erroné.");
            }
            String nouveau = call.field("nouveauMotDePasse");
            if (nouveau == null || nouveau.length() != 8) {
                throw new Refusal("-5", "Le nouveau mot de passe doit compter 8 chiffres.");
            }
            c.data.addProperty("motDePasse", nouveau);
            c.profile().addProperty("motDePasseSynchronise", true);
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
            // The space menu lists the customer's other account spaces (the app adds the current one itself).
            if ("univers".equals(call.var("which")) && answer.has("menus")) {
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
        boolean good = c.isCustomer(identifier) && (lightToken != null
                ? Customer.array(c.data, "jetonsLight").contains(new JsonPrimitive(lightToken))
                : token != null ? Customer.array(c.data, "jetonsCertificat").remove(new JsonPrimitive(token))
                : c.passwordMatches(call.field("password")));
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
        }
        session.authentificationForte |= token != null;
        JsonObject p = c.profile();
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"id", "cleTechnique", "nom", "prenom", "civilite", "bredConnect", "motDePasseSynchronise",
                "premiereConnexion", "mandataire", "tutelle", "numeroContratIpab"}) {
            if (p.has(key)) {
                answer.add(key, p.get(key));
            }
        }
        answer.addProperty("isAuthentLight", lightToken != null);
        return answer;
    }

    /** The profile for the session's space; once a quick-balance token exists, the space carries it. */
    static JsonObject user(Customer c, Session session) {
        JsonObject user = c.profile().deepCopy();
        String univers = univers(c, session);
        user.addProperty("universKey", univers);
        user.addProperty("login", Customer.text(c.data, "identifiant"));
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
