// The stand-in bank server: the one customer it holds, loaded from a data file, kept in memory and changed by the calls.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * The customer's data (stubs/server/customer.json): login, profile, menus, categories, accounts with their
 * postes and operations, beneficiaries. Operation dates are given in the file as days before today
 * ("jour": -3) and held as epoch milliseconds (the day's start).
 */
public class Customer {

    public static final String DEFAULT_FILE = "stubs/server/customer.json";

    final JsonObject data;
    /** The login whose call is being answered (BankServer sets it): an access with accounts of its own ("comptes") sees those. */
    JsonObject login;
    int failedLogins;
    private int nextId = 1;

    public Customer(JsonObject data) {
        this.data = data;
        List<JsonElement> comptes = new ArrayList<>(array(data, "comptes").asList());
        for (JsonElement access : array(data, "acces")) {
            if (access.getAsJsonObject().has("comptes")) {
                comptes.addAll(array(access.getAsJsonObject(), "comptes").asList());
            }
        }
        for (JsonElement compte : comptes) {
            for (JsonElement poste : array(compte.getAsJsonObject(), "postes")) {
                for (JsonElement op : array(poste.getAsJsonObject(), "operations")) {
                    JsonObject o = op.getAsJsonObject();
                    if (o.has("jour")) {
                        o.addProperty("dateOperation", day(o.remove("jour").getAsInt()));
                    }
                    o.addProperty("id", "op" + nextId++);
                }
            }
        }
    }

    /** The data file named by the property bank.server.data, else stubs/server/customer.json. */
    public static Customer load() throws IOException {
        return load(new File(System.getProperty("bank.server.data", DEFAULT_FILE)));
    }

    public static Customer load(File file) throws IOException {
        return new Customer(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    static JsonArray array(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) {
            o.add(name, new JsonArray());
        }
        return o.getAsJsonArray(name);
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Start of the day, n days from today (negative: in the past), in epoch milliseconds. */
    static long day(int n) {
        return LocalDate.now().plusDays(n).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public JsonObject profile() {
        return data.getAsJsonObject("profil");
    }

    /** True when the identifier is the customer's (login or id). */
    boolean isCustomer(String identifier) {
        return identifier != null && (identifier.trim().equals(text(data, "identifiant")) || identifier.trim().equals(text(profile(), "id")));
    }

    boolean passwordMatches(String password) {
        return password != null && password.equals(text(data, "motDePasse"));
    }

    public JsonArray comptes() {
        return array(login != null && login.has("comptes") ? login : data, "comptes");
    }

    static String digits(String numero) {
        return numero == null ? "" : numero.replaceAll("[^0-9A-Za-z]", "");
    }

    /**
     * The account whose number (any of its spellings, spaces ignored) is the given one, or null: one of the
     * customer's own, else one of the companies' she acts for ("entreprises").
     */
    public JsonObject compte(String numero) {
        String wanted = digits(numero);
        List<JsonElement> all = new ArrayList<>(comptes().asList());
        for (JsonElement company : array(data, "entreprises")) {
            all.addAll(array(company.getAsJsonObject(), "comptes").asList());
        }
        for (JsonElement e : all) {
            if (!wanted.isEmpty() && digits(text(e.getAsJsonObject(), "numero")).equals(wanted)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A poste of the account by nature code, or its first poste when the code is null or empty. */
    public JsonObject poste(JsonObject compte, String codeNature) {
        for (JsonElement p : array(compte, "postes")) {
            if (codeNature == null || codeNature.isEmpty() || codeNature.equals(text(p.getAsJsonObject(), "codeNature"))) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    public double solde(JsonObject poste) {
        return poste.get("solde").getAsDouble();
    }

    /** Books an operation on a poste: it is listed first and the balance moves by the amount. */
    public JsonObject book(JsonObject poste, String libelle, double montant, String categorie) {
        JsonObject op = new JsonObject();
        op.addProperty("id", "op" + nextId++);
        op.addProperty("libelle", libelle);
        op.addProperty("montant", montant);
        op.addProperty("dateOperation", day(0));
        op.addProperty("dateValeur", day(0));
        op.addProperty("categorie", categorie);
        op.addProperty("intraday", false);
        array(poste, "operations").asList().add(0, op);
        poste.addProperty("solde", round(solde(poste) + montant));
        return op;
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The postes' operations, newest first (booked ones go in front, so a day's newest comes first). */
    public List<JsonObject> operations(JsonObject poste) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(poste, "operations")) {
            list.add(e.getAsJsonObject());
        }
        list.sort((a, b) -> Long.compare(b.get("dateOperation").getAsLong(), a.get("dateOperation").getAsLong()));
        return list;
    }

    String newId(String prefix) {
        return prefix + nextId++;
    }

    // ------------------------------------------------------------ the app's JSON shapes

    static JsonObject monnaie(String code) {
        JsonObject m = new JsonObject();
        m.addProperty("code", code);
        m.addProperty("symbole", "EUR".equals(code) ? "€" : code);
        m.addProperty("euro", "EUR".equals(code));
        m.addProperty("nbDecimales", 2);
        return m;
    }

    /** A Somme: value, absolute value, sign and currency. */
    static JsonObject somme(double valeur, String devise) {
        JsonObject s = new JsonObject();
        s.addProperty("valeur", valeur);
        s.addProperty("valeurAbsolue", Math.abs(valeur));
        s.addProperty("negatif", valeur < 0);
        s.addProperty("signe", valeur < 0 ? "-" : "+");
        s.add("monnaie", monnaie(devise));
        return s;
    }

    /** "00123456789" → "001 234567 89". */
    static String formate(String numero) {
        String n = digits(numero);
        return n.length() == 11 ? n.substring(0, 3) + " " + n.substring(3, 9) + " " + n.substring(9) : n;
    }

    /** An Account as the app reads it, without its postes. */
    JsonObject account(JsonObject compte) {
        String numero = text(compte, "numero");
        JsonObject a = new JsonObject();
        a.addProperty("numero", numero);
        a.addProperty("numeroSur11", digits(numero));
        a.addProperty("numeroSur9", digits(numero).length() > 9 ? digits(numero).substring(0, 9) : digits(numero));
        a.addProperty("numeroFormate", formate(numero));
        a.addProperty("numeroFormateInsecable", formate(numero).replace(' ', '\u00a0'));
        a.addProperty("numeroFormate2", formate(numero));
        a.addProperty("intitule", text(compte, "intitule"));
        a.addProperty("libelle", text(compte, "libelle"));
        a.addProperty("statut", "A");
        a.addProperty("comptePEA", false);
        a.addProperty("comptePro", false);
        return a;
    }

    /** A Poste as the app reads it; with {@code operations} > 0, its newest operations go along. */
    JsonObject poste(JsonObject compte, JsonObject poste, int operations) {
        String devise = text(poste, "devise");
        String numero = text(compte, "numero");
        JsonObject p = new JsonObject();
        p.addProperty("codeNature", text(poste, "codeNature"));
        p.addProperty("codeSousPoste", "00");
        p.addProperty("libelle", text(poste, "libelle"));
        p.addProperty("libelleCompte", text(compte, "libelle"));
        p.addProperty("numero", numero);
        p.addProperty("numeroCompte", numero);
        p.addProperty("numeroFormate", formate(numero));
        p.addProperty("intitule", text(compte, "intitule"));
        p.addProperty("dateMAJ", System.currentTimeMillis());
        p.addProperty("consultable", true);
        p.addProperty("postePrincipal", "000".equals(text(poste, "codeNature")));
        p.add("solde", somme(solde(poste), devise));
        p.add("monnaie", monnaie(devise));
        if (poste.has("plafond")) {
            p.add("plafond", somme(poste.get("plafond").getAsDouble(), devise));
        }
        if (operations > 0) {
            JsonArray ops = new JsonArray();
            for (JsonObject op : operations(poste)) {
                if (ops.size() == operations) {
                    break;
                }
                ops.add(op.deepCopy());
            }
            p.add("operations", ops);
        }
        return p;
    }
}
