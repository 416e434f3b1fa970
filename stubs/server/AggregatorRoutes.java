// The stand-in bank server: the budget aggregator (the customer's accounts in other banks). The other banks are
// the stand-in's own data: a list of banks, each with the customer's login there and the accounts it holds.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.BankServer.Access;
import server.BankServer.Call;
import server.BankServer.Raw;
import server.BankServer.Refusal;
import server.BankServer.Session;

/**
 * Data (customer.json, "agregateur"): abonne (subscribed), banques (id, name, color, identifiant, motDePasse,
 * comptes: id, name, number, type, solde, operations: libelle, montant, jour) and connexions (id, banque, comptes: the account ids aggregated,
 * status: a broken connection's, e.g. wrongpass, until the bank is logged in again). An access ("acces") may have its own.
 * A bank is connected through the aggregator's login page (webauth, opened by the app in a web view with a
 * one-time code from /token, then sent back to redirect_uri with id_connection); its accounts are then listed with
 * the customer's.
 */
class AggregatorRoutes {

    static final String BASE = "/applications/agregator/budget";
    static final DateTimeFormatter SYNC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void register(BankServer s) {
        Customer c = s.customer;
        // One-time codes handed to the web view, each good for one login to the aggregator it was given for.
        Map<String, JsonObject> codes = new HashMap<>();

        s.on("GET", BASE + "/subscription", call -> new JsonPrimitive(agregateur(c, call.session).get("abonne").getAsBoolean()));
        s.on("POST", BASE + "/subscription", call -> {
            agregateur(c, call.session).addProperty("abonne", true);
            return new JsonObject();
        });
        // The general conditions the subscription accepts (the bank's document by its GED nickname).
        s.on("GET", "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG", call ->
                Pdf.of("Conditions générales", "Service de banque à distance et agrégation de comptes"));

        s.on("GET", BASE + "/banks", call -> {
            JsonArray banks = new JsonArray();
            for (JsonElement e : Customer.array(agregateur(c, call.session), "banques")) {
                JsonObject b = e.getAsJsonObject();
                JsonObject bank = new JsonObject();
                for (String key : new String[]{"id", "name", "color"}) {
                    bank.add(key, b.get(key));
                }
                banks.add(bank);
            }
            JsonObject answer = new JsonObject();
            answer.add("banks", banks);
            return answer;
        });

        // The web view's address, its client and a one-time code for this customer.
        s.on("GET", BASE + "/token", call -> {
            if (!agregateur(c, call.session).get("abonne").getAsBoolean()) {
                throw new Refusal("-1", "Vous n'avez pas souscrit au service d'agrégation.");
            }
            String code = s.newToken();
            codes.put(code, agregateur(c, call.session));
            String host = "http://" + call.header("Host");
            JsonObject answer = new JsonObject();
            answer.addProperty("clientId", "galsavio-app");
            answer.addProperty("code", code);
            answer.addProperty("webauthUrl", host + "/agregator/webauth");
            answer.addProperty("redirectUrl", host + "/agregator/RedirectWebAuth");
            return answer;
        });

        // The aggregator's login page: the bank chosen (connector_ids) or a choice of banks, then its login form.
        s.on("GET", "/agregator/webauth", Access.PUBLIC, call -> page(codes.getOrDefault(call.query.get("code"), agregateur(c)), call.query, null));
        s.on("POST", "/agregator/webauth", Access.PUBLIC, call -> {
            Map<String, String> form = new HashMap<>();
            call.json().entrySet().forEach(e -> form.put(e.getKey(), e.getValue().getAsString()));
            JsonObject a = codes.get(form.get("code"));
            if (a == null) {
                return html("Session expirée", "<p>Cette page a expiré. Recommencez depuis l'application.</p>");
            }
            // The choice of a bank leads to its login form.
            if (!form.containsKey("login")) {
                return page(a, form, null);
            }
            JsonObject bank = bank(a, form.get("connector_ids"));
            if (!Customer.text(bank, "identifiant").equals(form.get("login")) || !Customer.text(bank, "motDePasse").equals(form.get("password"))) {
                return page(a, form, "Identifiant ou mot de passe incorrect.");
            }
            codes.remove(form.get("code"));
            JsonObject connexion = connect(c, a, bank);
            String target = form.get("redirect_uri") + "?id_connection=" + Customer.text(connexion, "id");
            return html("Connexion réussie", "<meta http-equiv=\"refresh\" content=\"0;url=" + target + "\">"
                    + "<p><a id=\"redirect\" href=\"" + target + "\">Continuer</a></p>");
        });
        s.on("GET", "/agregator/RedirectWebAuth", Access.PUBLIC, call ->
                html("Connexion réussie", "<p>Vos comptes sont ajoutés. Vous pouvez revenir à l'application.</p>"));

        // A connection's accounts, to choose those to follow (PUT) or drop (DELETE).
        s.on("GET", BASE + "/allAccounts/{id}", call -> {
            JsonObject agregateur = agregateur(c, call.session);
            JsonObject connexion = connexion(agregateur, call.var("id"));
            JsonArray accounts = new JsonArray();
            for (JsonElement e : Customer.array(bank(agregateur, Customer.text(connexion, "banque")), "comptes")) {
                JsonObject a = e.getAsJsonObject();
                JsonObject account = new JsonObject();
                account.add("id", a.get("id"));
                account.add("id_connection", connexion.get("id"));
                account.add("name", a.get("name"));
                account.add("number", a.get("number"));
                account.addProperty("display", true);
                account.addProperty("isSelected", Customer.array(connexion, "comptes").contains(a.get("id")));
                accounts.add(account);
            }
            JsonObject answer = new JsonObject();
            answer.add("accounts", accounts);
            return answer;
        });
        s.on("PUT", BASE + "/connection/{id}/accounts/{account}", call -> {
            JsonObject a = agregateur(c, call.session);
            JsonObject connexion = connexion(a, call.var("id"));
            JsonArray followed = Customer.array(connexion, "comptes");
            JsonPrimitive account = new JsonPrimitive(account(a, connexion, call.var("account")));
            if (!followed.contains(account)) {
                followed.add(account);
            }
            return new JsonObject();
        });
        s.on("DELETE", BASE + "/connection/{id}/accounts/{account}", call -> {
            JsonObject a = agregateur(c, call.session);
            JsonObject connexion = connexion(a, call.var("id"));
            Customer.array(connexion, "comptes").remove(new JsonPrimitive(account(a, connexion, call.var("account"))));
            return new JsonObject();
        });
        // A followed account's operations between startDate and endDate (dd/MM/yyyy), newest first, numRows from startRow.
        s.on("POST", BASE + "/transactions", call -> {
            JsonObject account = followed(agregateur(c, call.session), call.field("accountId"));
            LocalDate from = LocalDate.parse(call.field("startDate"), DAY);
            LocalDate to = LocalDate.parse(call.field("endDate"), DAY);
            List<JsonObject> ops = new ArrayList<>();
            for (JsonElement e : Customer.array(account, "operations")) {
                LocalDate day = LocalDate.now().plusDays(e.getAsJsonObject().get("jour").getAsInt());
                if (!day.isBefore(from) && !day.isAfter(to)) {
                    ops.add(e.getAsJsonObject());
                }
            }
            ops.sort(Comparator.comparingInt(o -> -o.get("jour").getAsInt()));
            int start = Integer.parseInt(call.field("startRow"));
            JsonArray answer = new JsonArray();
            for (JsonObject op : ops.subList(Math.min(start, ops.size()), Math.min(start + Integer.parseInt(call.field("numRows")), ops.size()))) {
                JsonObject t = new JsonObject();
                t.addProperty("dateOperation", Customer.day(op.get("jour").getAsInt()));
                t.add("label", op.get("libelle"));
                t.addProperty("amount", op.get("montant").getAsString());
                answer.add(t);
            }
            return answer;
        });
        s.on("DELETE", BASE + "/connection/{id}", call -> {
            JsonObject a = agregateur(c, call.session);
            Customer.array(a, "connexions").remove(connexion(a, call.var("id")));
            return new JsonObject();
        });
    }

    /** The aggregator of the session's login: an access's own ("agregateur" in its "acces" entry), else the customer's. */
    static JsonObject agregateur(Customer c, Session session) {
        JsonObject login = LoginRoutes.login(c, session);
        return login.has("agregateur") ? login.getAsJsonObject("agregateur") : agregateur(c);
    }

    static JsonObject agregateur(Customer c) {
        if (!c.data.has("agregateur")) {
            JsonObject a = new JsonObject();
            a.addProperty("abonne", false);
            c.data.add("agregateur", a);
        }
        return c.data.getAsJsonObject("agregateur");
    }

    static JsonObject bank(JsonObject a, String id) {
        for (JsonElement e : Customer.array(a, "banques")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Établissement inconnu.");
    }

    static JsonObject connexion(JsonObject a, String id) {
        for (JsonElement e : Customer.array(a, "connexions")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Connexion inconnue.");
    }

    /** The account with this id that a connection follows. */
    static JsonObject followed(JsonObject agregateur, String id) {
        for (JsonElement e : Customer.array(agregateur, "connexions")) {
            if (Customer.array(e.getAsJsonObject(), "comptes").contains(new JsonPrimitive(id))) {
                for (JsonElement a : Customer.array(bank(agregateur, Customer.text(e.getAsJsonObject(), "banque")), "comptes")) {
                    if (id.equals(Customer.text(a.getAsJsonObject(), "id"))) {
                        return a.getAsJsonObject();
                    }
                }
            }
        }
        throw new Refusal("-1", "Compte inconnu.");
    }

    static String account(JsonObject agregateur, JsonObject connexion, String id) {
        for (JsonElement a : Customer.array(bank(agregateur, Customer.text(connexion, "banque")), "comptes")) {
            if (Customer.text(a.getAsJsonObject(), "id").equals(id)) {
                return id;
            }
        }
        throw new Refusal("-1", "Compte inconnu.");
    }

    /** The bank's connection (made once, kept on a new login, which clears its status), following all its accounts. */
    static JsonObject connect(Customer c, JsonObject agregateur, JsonObject bank) {
        JsonObject connexion = null;
        for (JsonElement e : Customer.array(agregateur, "connexions")) {
            if (Customer.text(e.getAsJsonObject(), "banque").equals(Customer.text(bank, "id"))) {
                connexion = e.getAsJsonObject();
            }
        }
        if (connexion == null) {
            connexion = new JsonObject();
            connexion.addProperty("id", c.newId("cx"));
            connexion.add("banque", bank.get("id"));
            JsonArray comptes = new JsonArray();
            for (JsonElement a : Customer.array(bank, "comptes")) {
                comptes.add(a.getAsJsonObject().get("id"));
            }
            connexion.add("comptes", comptes);
            Customer.array(agregateur, "connexions").add(connexion);
        }
        connexion.remove("status");
        connexion.addProperty("synchro", LocalDateTime.now().format(SYNC));
        return connexion;
    }

    /**
     * The connected banks as banks of the accounts tree (MyAccounts.banques): one holder, one element, the
     * followed accounts as AGREGATEUR items; for the home screen's list beside the customer's own bank.
     */
    static JsonArray banks(Customer c, Session session) {
        JsonArray banks = new JsonArray();
        for (JsonElement e : Customer.array(agregateur(c, session), "connexions")) {
            JsonObject connexion = e.getAsJsonObject();
            JsonObject bank = bank(agregateur(c, session), Customer.text(connexion, "banque"));
            JsonArray items = new JsonArray();
            double total = 0;
            for (JsonElement a : Customer.array(bank, "comptes")) {
                JsonObject account = a.getAsJsonObject();
                if (!Customer.array(connexion, "comptes").contains(account.get("id"))) {
                    continue;
                }
                double solde = account.get("solde").getAsDouble();
                total = Customer.round(total + solde);
                JsonObject raw = new JsonObject();
                raw.add("id", account.get("id"));
                raw.add("libellePoste", account.get("name"));
                raw.add("libelleCompte", account.get("name"));
                raw.add("numeroCompte", account.get("number"));
                raw.add("type", account.get("type"));
                raw.addProperty("solde", solde);
                raw.addProperty("dateSolde", Customer.day(0));
                raw.addProperty("devisePoste", "€");
                raw.add("bankName", bank.get("name"));
                JsonObject item = new JsonObject();
                item.addProperty("type", "AGREGATEUR");
                item.add("libelle", account.get("name"));
                item.addProperty("solde", solde);
                item.addProperty("soldeEnEuros", solde);
                item.addProperty("global", solde);
                item.addProperty("inGlobalBalance", true);
                item.add("raw", raw);
                items.add(item);
            }
            JsonObject element = new JsonObject();
            element.addProperty("type", "AGREGATEUR");
            element.add("libelle", bank.get("name"));
            element.addProperty("global", total);
            element.addProperty("inGlobalBalance", true);
            element.add("items", items);
            JsonArray elements = new JsonArray();
            elements.add(element);
            JsonObject owner = new JsonObject();
            owner.addProperty("type", "TITULAIRE");
            owner.addProperty("intitule", Customer.text(c.profile(), "civilite") + " " + Customer.text(c.profile(), "nom") + " " + Customer.text(c.profile(), "prenom"));
            owner.addProperty("global", total);
            owner.add("elements", elements);
            JsonArray owners = new JsonArray();
            owners.add(owner);
            JsonObject b = new JsonObject();
            b.add("id", connexion.get("id"));
            b.add("fid", connexion.get("id"));
            b.add("bankId", bank.get("id"));
            b.add("bankName", bank.get("name"));
            b.addProperty("bred", false);
            b.addProperty("bredPM", false);
            b.addProperty("linxoBank", false);
            b.addProperty("bibank", true);
            b.add("lastSuccess", connexion.get("synchro"));
            b.add("status", connexion.get("status"));
            b.addProperty("global", total);
            b.add("ownerItems", owners);
            banks.add(b);
        }
        return banks;
    }

    /** The login page of a bank (connector_ids), or the choice of a bank; either form posts back here. */
    static Raw page(JsonObject a, Map<String, String> query, String error) {
        String connector = query.get("connector_ids");
        boolean choice = connector == null || connector.isEmpty();
        String title = choice ? "Agrégation de comptes" : Customer.text(bank(a, connector), "name");
        StringBuilder body = new StringBuilder("<h1>").append(escape(choice ? "Choisissez votre établissement" : title)).append("</h1>");
        if (error != null) {
            body.append("<p class=\"error\">").append(escape(error)).append("</p>");
        }
        body.append("<form method=\"post\" action=\"/agregator/webauth\">");
        for (String hidden : choice ? new String[]{"client_id", "code", "redirect_uri"} : new String[]{"client_id", "code", "redirect_uri", "connector_ids"}) {
            body.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"").append(escape(query.getOrDefault(hidden, ""))).append("\">");
        }
        if (choice) {
            for (JsonElement e : Customer.array(a, "banques")) {
                JsonObject b = e.getAsJsonObject();
                body.append("<label><input type=\"radio\" name=\"connector_ids\" value=\"").append(escape(Customer.text(b, "id"))).append("\"> ")
                        .append(escape(Customer.text(b, "name"))).append("</label>");
            }
            return html(title, body.append("<button type=\"submit\">Continuer</button></form>").toString());
        }
        body.append("<label>Identifiant <input name=\"login\"></label><label>Mot de passe <input name=\"password\" type=\"password\"></label>")
                .append("<button type=\"submit\">Se connecter</button></form>");
        return html(title, body.toString());
    }

    static Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>" + body + "</body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
