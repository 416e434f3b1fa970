// The stand-in bank server: accounts, the accounts tree of the home screen, operations and their categories, the authorised overdraft.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.BankServer.Call;
import server.BankServer.Refusal;
import server.BankServer.Session;

class AccountRoutes {

    /** Newest operations sent with each poste of the accounts tree. */
    static final int TREE_OPERATIONS = 10;

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", "/applications/operations/categories", call -> {
            JsonObject categories = c.data.getAsJsonObject("categories");
            return categories == null ? new JsonObject() : categories.deepCopy();
        });

        s.on("GET", "/applications/allInOne/accounts/{univers}", call -> allInOne(c, call.var("univers"), call.session));

        // The customer's accounts, each with its postes and its principal poste (000), which the app reads as the
        // account's own (its currency and balance on the budget's pages): an account of savings postes only has an
        // empty one, in the currency of its postes.
        s.on("GET", "/rest/Account/accounts", call -> {
            JsonArray accounts = new JsonArray();
            for (JsonElement e : c.comptes()) {
                JsonObject compte = e.getAsJsonObject();
                JsonObject account = accountWithPostes(c, compte);
                if (c.poste(compte, "000") == null) {
                    JsonObject principal = new JsonObject();
                    principal.addProperty("codeNature", "000");
                    principal.add("libelle", compte.get("libelle"));
                    principal.add("devise", c.poste(compte, null).get("devise"));
                    principal.addProperty("solde", 0.0);
                    account.getAsJsonArray("postes").add(c.poste(compte, principal, 0));
                }
                accounts.add(account);
            }
            return accounts;
        });

        s.on("GET", "/rest/Account/account/{numero}/iban", call -> {
            JsonObject compte = known(c, call.var("numero"));
            JsonObject iban = new JsonObject();
            String n = Customer.digits(Customer.text(compte, "iban"));
            iban.addProperty("iban", n);
            iban.add("bic", compte.get("bic"));
            iban.addProperty("intitule", Customer.text(compte, "intitule"));
            iban.addProperty("codeBanque", n.substring(4, 9));
            iban.addProperty("codeGuichet", n.substring(9, 14));
            iban.addProperty("cleRib", n.substring(n.length() - 2));
            iban.add("libelleBanque", c.data.get("banque"));
            return iban;
        });

        // The account's authorised overdraft: its current poste's "decouvert" (none: inactive).
        s.on("GET", "/rest/Account/autorisationDecouvert/{numero}", call -> {
            JsonObject poste = c.poste(known(c, call.var("numero")), "000");
            double decouvert = poste != null && poste.has("decouvert") ? poste.get("decouvert").getAsDouble() : 0;
            JsonObject answer = new JsonObject();
            answer.addProperty("isActive", decouvert > 0);
            answer.addProperty("amountAuthorized", decouvert);
            return answer;
        });
        // The overdraft's conditions, which its dialog opens (the bank's document by its GED nickname).
        s.on("GET", "/applications/documentPdf/getPdfGEDSurnom/BRE_CLAC_CG", call ->
                Pdf.of("Conditions générales", "Autorisation de découvert du compte courant"));

        // One account's operations by date span, category and page (from, size), newest first.
        s.on("POST", "/applications/operations/get", call -> {
            JsonArray accounts = call.json().has("accounts") ? call.json().getAsJsonArray("accounts") : new JsonArray();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement numero : accounts) {
                JsonObject compte = known(c, numero.getAsString());
                for (JsonElement poste : Customer.array(compte, "postes")) {
                    found.addAll(filter(c, call, poste.getAsJsonObject()));
                }
            }
            return page(call, found);
        });

        // Search in one poste: dates, category, label text, amount bounds.
        s.on("POST", "/applications/operations/getSearch", call -> {
            JsonObject compte = known(c, call.field("account"));
            JsonObject poste = c.poste(compte, call.field("poste"));
            if (poste == null) {
                throw new Refusal("-1", "Poste inconnu.");
            }
            String text = call.field(call.json().has("libelle") ? "libelle" : "search");
            String min = call.field("montantMin");
            String max = call.field("montantMax");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject op : filter(c, call, poste)) {
                double amount = Math.abs(op.get("montant").getAsDouble());
                if ((text == null || text.isEmpty() || Customer.text(op, "libelle").toLowerCase().contains(text.toLowerCase()))
                        && (min == null || min.isEmpty() || amount >= Double.parseDouble(min))
                        && (max == null || max.isEmpty() || amount <= Double.parseDouble(max))) {
                    found.add(op);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("operations", page(call, found));
            return answer;
        });

        s.on("POST", "/applications/operations/saveCommentaire", call -> {
            operation(c, call.field("id")).addProperty("commentaire", call.field("commentaire"));
            return new JsonObject();
        });

        // Pointing: each operation given gets its "checked" flag.
        s.on("POST", "/applications/operations/checked", call -> {
            JsonArray ops = call.json().has("operations") ? call.json().getAsJsonArray("operations") : new JsonArray();
            for (JsonElement e : ops) {
                JsonObject o = e.getAsJsonObject();
                operation(c, o.get("id").getAsString()).addProperty("checked", o.has("checked") && o.get("checked").getAsBoolean());
            }
            return new JsonObject();
        });

        // A savings poste's details: rate and ceiling from the data, interest of the year so far on the balance,
        // interest paid over the last year from its operations; for a plan, its term, premium and standing order.
        s.on("GET", "/applications/epargnes/epargne/{numero}/{nature}/{devise}", call -> {
            JsonObject compte = known(c, call.var("numero"));
            JsonObject poste = c.poste(compte, call.var("nature"));
            if (poste == null || !poste.has("taux")) {
                throw new Refusal("-1", "Pas de détails pour ce poste.");
            }
            String devise = Customer.text(poste, "devise");
            double taux = poste.get("taux").getAsDouble();
            LocalDate today = LocalDate.now();
            double interets = Customer.round(c.solde(poste) * taux / 100 * (today.getDayOfYear() - 1) / today.lengthOfYear());
            double paid = 0;
            for (JsonObject op : c.operations(poste)) {
                if (Customer.text(op, "libelle").startsWith("INTERETS") && op.get("dateOperation").getAsLong() >= Customer.day(-365)) {
                    paid += op.get("montant").getAsDouble();
                }
            }
            JsonObject d = new JsonObject();
            d.addProperty("libellePoste", Customer.text(poste, "libelle"));
            d.addProperty("numeroDossier", Customer.text(compte, "numero"));
            d.addProperty("titulairePoste", Customer.text(compte, "intitule"));
            d.addProperty("dateOuverture", Customer.day(poste.has("ouvertureJour") ? poste.get("ouvertureJour").getAsInt() : 0));
            d.addProperty("tauxRemuneration", String.format(java.util.Locale.FRANCE, "%.2f", taux));
            d.add("interetsN", Customer.somme(interets, devise));
            d.add("interetsN1", Customer.somme(Customer.round(paid), devise));
            d.add("plafond", Customer.somme(poste.has("plafond") ? poste.get("plafond").getAsDouble() : 0, devise));
            // A plan (PEL, CEL): its term, the State's premium on the year's interest at its rate in the data (none
            // when it gives none), the interest earned so far that opens the right to a loan, its standing order.
            if (poste.has("echeanceJour")) {
                d.addProperty("dateEcheance", Customer.day(poste.get("echeanceJour").getAsInt()));
            }
            double prime = poste.has("tauxPrime") ? Customer.round(interets * poste.get("tauxPrime").getAsDouble() / 100) : 0;
            d.add("primeN", Customer.somme(prime, devise));
            double earned = 0;
            for (JsonObject op : c.operations(poste)) {
                if (Customer.text(op, "libelle").startsWith("INTERETS")) {
                    earned += op.get("montant").getAsDouble();
                }
            }
            d.add("montantIntPEL", Customer.somme(Customer.round(earned + interets), devise));
            if (poste.has("versementAuto")) {
                d.add("periodicite", poste.getAsJsonObject("versementAuto").get("periodicite"));
                d.add("montantVirAuto", Customer.somme(poste.getAsJsonObject("versementAuto").get("montant").getAsDouble(), devise));
            }
            return d;
        });

        // Operations' category. A call without one sets the operations' "keep" (categorise the similar ones alike) and
        // leaves their category; a category goes to the similar operations too when the call or the operation keeps.
        s.on("POST", "/applications/operations/category", call -> {
            boolean keep = Boolean.parseBoolean(call.field("keep"));
            for (JsonElement id : call.json().getAsJsonArray("ids")) {
                JsonObject op = operation(c, id.getAsString());
                if (call.field("categorie") == null) {
                    op.addProperty("keep", keep);
                    continue;
                }
                for (JsonObject o : keep || op.has("keep") && op.get("keep").getAsBoolean() ? similar(c, op) : List.of(op)) {
                    o.addProperty("categorie", call.field("categorie"));
                    o.addProperty("sousCategorie", call.field("sousCategorie"));
                }
            }
            return new JsonObject();
        });
    }

    static JsonObject known(Customer c, String numero) {
        JsonObject compte = c.compte(numero);
        if (compte == null) {
            throw new Refusal("-1", "Compte inconnu.");
        }
        return compte;
    }

    static JsonObject operation(Customer c, String id) {
        for (JsonElement compte : c.comptes()) {
            for (JsonElement poste : Customer.array(compte.getAsJsonObject(), "postes")) {
                for (JsonElement op : Customer.array(poste.getAsJsonObject(), "operations")) {
                    if (op.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return op.getAsJsonObject();
                    }
                }
            }
        }
        throw new Refusal("-1", "Opération inconnue.");
    }

    /** The operation and the customer's others alike: the same merchant (libelleEnrichi), else label, the same way. */
    static List<JsonObject> similar(Customer c, JsonObject op) {
        String key = op.has("libelleEnrichi") ? Customer.text(op, "libelleEnrichi") : Customer.text(op, "libelle");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement compte : c.comptes()) {
            for (JsonElement poste : Customer.array(compte.getAsJsonObject(), "postes")) {
                for (JsonObject o : c.operations(poste.getAsJsonObject())) {
                    String k = o.has("libelleEnrichi") ? Customer.text(o, "libelleEnrichi") : Customer.text(o, "libelle");
                    if (key.equals(k) && o.get("montant").getAsDouble() < 0 == op.get("montant").getAsDouble() < 0) {
                        list.add(o);
                    }
                }
            }
        }
        return list;
    }

    /** The poste's operations inside the call's fromDate/toDate (inclusive days) and categorie. */
    static List<JsonObject> filter(Customer c, Call call, JsonObject poste) {
        long from = date(call.field("fromDate"), false);
        long to = date(call.field("toDate"), true);
        String categorie = call.field("categorie");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject op : c.operations(poste)) {
            long d = op.get("dateOperation").getAsLong();
            if (d >= from && d <= to && (categorie == null || categorie.isEmpty() || categorie.equals(Customer.text(op, "categorie")))) {
                list.add(op);
            }
        }
        return list;
    }

    /** A date given as yyyy-MM-dd, dd/MM/yyyy, dd-MM-yyyy or epoch ms; missing means no bound. */
    static long date(String value, boolean end) {
        if (value == null || value.isEmpty()) {
            return end ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        if (value.matches("\\d{9,}")) {
            return Long.parseLong(value);
        }
        LocalDate day;
        try {
            String d = value.length() >= 10 ? value.substring(0, 10) : value;
            day = d.matches("\\d{4}-.*") ? LocalDate.parse(d) : LocalDate.parse(d.replace('-', '/'), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Date invalide : " + value);
        }
        return (end ? day.plusDays(1) : day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - (end ? 1 : 0);
    }

    static JsonArray page(Call call, List<JsonObject> ops) {
        int from = call.field("from") == null ? 0 : Integer.parseInt(call.field("from"));
        int size = call.field("size") == null ? Integer.MAX_VALUE : Integer.parseInt(call.field("size"));
        JsonArray page = new JsonArray();
        for (int i = from; i < ops.size() && page.size() < size; i++) {
            page.add(ops.get(i).deepCopy());
        }
        return page;
    }

    /**
     * A loan as the app reads it (Loan), from its capital, yearly rate, length in months and start: the monthly
     * instalment of a constant-instalment loan, the capital still due after the months gone by, the next and last dates.
     */
    static JsonObject loan(JsonObject p) {
        String devise = Customer.text(p, "devise");
        double capital = p.get("capital").getAsDouble();
        double rate = p.get("taux").getAsDouble() / 100 / 12;
        int months = p.get("dureeMois").getAsInt();
        LocalDate start = LocalDate.now().plusDays(p.get("debutJour").getAsInt());
        int gone = (int) Math.min(months, java.time.temporal.ChronoUnit.MONTHS.between(start, LocalDate.now()));
        double instalment = capital * rate / (1 - Math.pow(1 + rate, -months));
        double due = capital * Math.pow(1 + rate, gone) - instalment * (Math.pow(1 + rate, gone) - 1) / rate;
        JsonObject loan = new JsonObject();
        loan.add("numeroDossier", p.get("numeroDossier"));
        loan.add("comptePrets", p.get("comptePrets"));
        loan.add("intitule", p.get("intitule"));
        loan.addProperty("capitalInitial", capital);
        loan.add("montantInitial", Customer.somme(capital, devise));
        loan.add("montantCapitalDu", Customer.somme(Customer.round(due), devise));
        loan.add("montantCapitalAmorti", Customer.somme(Customer.round(capital - due), devise));
        loan.add("montantProchaineEcheance", Customer.somme(Customer.round(instalment), devise));
        loan.addProperty("tauxNominal", p.get("taux").getAsDouble());
        loan.addProperty("dureePret", months);
        loan.addProperty("periodicite", "MENSUELLE");
        loan.addProperty("decaisse", true);
        loan.addProperty("dateDernierDeblocage", start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        loan.addProperty("dateProchaineEcheance", start.plusMonths(gone + 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        loan.addProperty("dateFinPret", start.plusMonths(months).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return loan;
    }

    static JsonObject accountWithPostes(Customer c, JsonObject compte) {
        JsonObject account = c.account(compte);
        JsonArray postes = new JsonArray();
        for (JsonElement p : Customer.array(compte, "postes")) {
            postes.add(c.poste(compte, p.getAsJsonObject(), 0));
        }
        account.add("postes", postes);
        return account;
    }

    /**
     * The home's accounts tree (MyAccounts) of a space: one bank; in the company space (E) one holder per company
     * the customer acts for with its accounts, elsewhere the customer with her accounts, loans, life insurance and the
     * other banks she added.
     * Each holder's postes are grouped by their "rubrique", each with its balance and newest operations; totals are
     * the sums of the balances in euros.
     */
    static JsonObject allInOne(Customer c, String univers, Session session) {
        JsonArray owners = new JsonArray();
        if ("E".equalsIgnoreCase(univers)) {
            for (JsonElement e : ProRoutes.companies(c)) {
                JsonArray comptes = ProRoutes.chosen(c, session, e.getAsJsonObject());
                if (comptes.size() > 0) {
                    owners.add(owner(c, Customer.text(e.getAsJsonObject(), "raisonSociale"), comptes));
                }
            }
        } else {
            JsonObject owner = owner(c, Customer.text(c.profile(), "civilite") + " " + Customer.text(c.profile(), "nom") + " "
                    + Customer.text(c.profile(), "prenom"), c.comptes());
            JsonArray elementList = owner.getAsJsonArray("elements");
            JsonArray loans = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "prets")) {
                JsonObject loan = loan(e.getAsJsonObject());
                JsonObject item = new JsonObject();
                item.addProperty("type", "PRET");
                item.addProperty("libelle", Customer.text(loan, "intitule"));
                item.addProperty("global", -loan.getAsJsonObject("montantCapitalDu").get("valeur").getAsDouble());
                item.addProperty("inGlobalBalance", false);
                item.add("raw", loan);
                loans.add(item);
            }
            if (loans.size() > 0) {
                JsonObject el = new JsonObject();
                el.addProperty("type", "PRET");
                el.addProperty("libelle", "Crédits");
                el.addProperty("inGlobalBalance", false);
                el.add("items", loans);
                elementList.add(el);
            }
            InsuranceRoutes.addTo(c, elementList);
            owners.add(owner);
        }
        double total = 0;
        for (JsonElement owner : owners) {
            total = Customer.round(total + owner.getAsJsonObject().get("global").getAsDouble());
        }
        JsonObject bank = new JsonObject();
        bank.addProperty("id", "1");
        bank.addProperty("bred", true);
        bank.addProperty("bredPM", false);
        bank.addProperty("linxoBank", false);
        bank.addProperty("bibank", false);
        bank.add("bankName", c.data.get("banque"));
        bank.addProperty("global", total);
        bank.add("ownerItems", owners);
        JsonArray banks = new JsonArray();
        banks.add(bank);
        if (!"E".equalsIgnoreCase(univers)) {
            banks.addAll(AggregatorRoutes.banks(c, session));
        }
        JsonObject tree = new JsonObject();
        tree.addProperty("global", total);
        tree.add("banques", banks);
        return tree;
    }

    /** A holder of the tree (TITULAIRE): these accounts' postes grouped by their "rubrique". */
    static JsonObject owner(Customer c, String intitule, JsonArray comptes) {
        Map<String, JsonObject> elements = new LinkedHashMap<>();
        double total = 0;
        for (JsonElement e : comptes) {
            JsonObject compte = e.getAsJsonObject();
            for (JsonElement pe : Customer.array(compte, "postes")) {
                JsonObject poste = pe.getAsJsonObject();
                String rubrique = poste.has("rubrique") ? Customer.text(poste, "rubrique") : "Comptes";
                JsonObject element = elements.computeIfAbsent(rubrique, r -> {
                    JsonObject el = new JsonObject();
                    el.addProperty("type", "000".equals(Customer.text(poste, "codeNature")) ? "COMPTE" : "EPARGNE");
                    el.addProperty("libelle", r);
                    el.addProperty("global", 0.0);
                    el.addProperty("inGlobalBalance", true);
                    el.add("items", new JsonArray());
                    return el;
                });
                double solde = c.solde(poste);
                JsonObject raw = new JsonObject();
                raw.add("compte", accountWithPostes(c, compte));
                raw.add("poste", c.poste(compte, poste, TREE_OPERATIONS));
                JsonObject item = new JsonObject();
                item.addProperty("type", "POSTE");
                item.addProperty("libelle", Customer.text(poste, "libelle"));
                item.addProperty("solde", solde);
                item.addProperty("soldeEnEuros", solde);
                item.addProperty("soldeEnDevise", solde);
                item.addProperty("global", solde);
                item.addProperty("inGlobalBalance", true);
                item.addProperty("numeroCompte", Customer.text(compte, "numero"));
                item.addProperty("intitule", Customer.text(compte, "intitule"));
                item.addProperty("titulaire", Customer.text(compte, "intitule"));
                item.add("operations", raw.getAsJsonObject("poste").get("operations"));
                item.add("raw", raw);
                element.getAsJsonArray("items").add(item);
                element.addProperty("global", Customer.round(element.get("global").getAsDouble() + solde));
                total = Customer.round(total + solde);
            }
        }
        JsonObject owner = new JsonObject();
        owner.addProperty("type", "TITULAIRE");
        owner.addProperty("intitule", intitule);
        owner.addProperty("global", total);
        JsonArray elementList = new JsonArray();
        elements.values().forEach(elementList::add);
        owner.add("elements", elementList);
        return owner;
    }
}
