// The stand-in bank server: the professional tools: intraday operations of the customer's companies, saved account lists, cash orders.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import server.BankServer.Refusal;

/**
 * The data (customer.json "entreprises" and "commandeFonds"): the companies the customer acts for, with
 * their accounts and their intraday operations ("jour": days from today: 0 today, below past, above
 * value-dated), the customer's account lists (the one a session chose is what its company home shows), and the cash
 * order form (with the coins' weights), delivery agencies, reasons and orders.
 */
class ProRoutes {

    /** Working days before a cash order can be delivered, and how many delivery days are offered. */
    static final int DELIVERY_DELAY = 2, DELIVERY_DAYS = 5;

    static void register(BankServer s) {
        Customer c = s.customer;

        // Per company and poste, the intraday operations of the period summed by type.
        s.on("GET", "/applications/intradaysPM/poste/cumul/{periode}", call -> {
            JsonArray entities = new JsonArray();
            for (JsonElement e : companies(c)) {
                JsonObject company = e.getAsJsonObject();
                JsonArray byPoste = new JsonArray();
                for (JsonElement ce : Customer.array(company, "comptes")) {
                    JsonObject compte = ce.getAsJsonObject();
                    for (JsonElement pe : Customer.array(compte, "postes")) {
                        JsonObject poste = pe.getAsJsonObject();
                        Map<Integer, JsonObject> cumuls = new LinkedHashMap<>();
                        double total = 0;
                        for (JsonObject op : intradays(company, compte, poste, call.var("periode"))) {
                            JsonObject cumul = cumuls.computeIfAbsent(op.get("code").getAsInt(), code -> {
                                JsonObject n = new JsonObject();
                                n.addProperty("codeLibelleComptable", code);
                                n.add("libelleTypeOperation", op.get("libelleType"));
                                n.addProperty("nombreOperationCumule", 0);
                                n.addProperty("montantOperationCumule", 0.0);
                                n.add("codeDevise", poste.get("devise"));
                                n.addProperty("dateMaj", System.currentTimeMillis());
                                return n;
                            });
                            cumul.addProperty("nombreOperationCumule", cumul.get("nombreOperationCumule").getAsInt() + 1);
                            cumul.addProperty("montantOperationCumule", Customer.round(cumul.get("montantOperationCumule").getAsDouble() + op.get("montant").getAsDouble()));
                            total = Customer.round(total + op.get("montant").getAsDouble());
                        }
                        if (!cumuls.isEmpty()) {
                            JsonObject account = new JsonObject();
                            account.add("identPoste", c.poste(compte, poste, 0));
                            JsonArray list = new JsonArray();
                            cumuls.values().forEach(list::add);
                            account.add("intradaysCumules", list);
                            account.addProperty("montantTotalOperations", total);
                            byPoste.add(account);
                        }
                    }
                }
                JsonObject entity = new JsonObject();
                entity.add("idPM", company.get("idPM"));
                entity.add("raisonSociale", company.get("raisonSociale"));
                entity.add("cumulParPoste", byPoste);
                entities.add(entity);
            }
            return entities;
        });

        // One type's operations of the period for the poste sent, a page (from 1) of "plage" at a time.
        s.on("POST", "/applications/intradaysPM/poste/detail/{periode}/{code}", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : companies(c)) {
                JsonObject company = e.getAsJsonObject();
                JsonObject compte = compte(company, call.field("numero"));
                JsonObject poste = compte == null ? null : c.poste(compte, call.field("codeNature"));
                if (poste == null) {
                    continue;
                }
                for (JsonObject op : intradays(company, compte, poste, call.var("periode"))) {
                    if (call.var("code").equals(Customer.text(op, "code"))) {
                        JsonObject intraday = new JsonObject();
                        intraday.add("codeTypeOperation", op.get("code"));
                        intraday.add("info1", op.get("info1"));
                        intraday.add("info2", op.get("info2"));
                        intraday.add("montant", op.get("montant"));
                        intraday.add("devise", poste.get("devise"));
                        intraday.addProperty("dateMaj", Customer.day(op.get("jour").getAsInt()));
                        intraday.add("details", Customer.array(op, "details").deepCopy());
                        list.add(intraday);
                    }
                }
            }
            int size = Math.max(1, parse(call.query.get("plage"), 20));
            int from = Math.max(0, parse(call.query.get("page"), 1) - 1) * size;
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(list.size(), from + size); i++) {
                page.add(list.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.add("intradays", page);
            return answer;
        });

        // The customer's lists of company accounts (the universe in the path is the space asking).
        s.on("GET", "/applications/listes/{univers}/pm", call -> {
            JsonArray corporations = new JsonArray();
            for (JsonElement e : companies(c)) {
                corporations.add(corporation(c, e.getAsJsonObject()));
            }
            return corporations;
        });
        s.on("GET", "/applications/listes/{univers}", call -> {
            JsonArray lists = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "listesComptes")) {
                JsonObject stored = e.getAsJsonObject();
                JsonObject list = new JsonObject();
                list.add("id", stored.get("id"));
                list.add("libelle", stored.get("libelle"));
                list.addProperty("defaultList", stored.has("defaultFor") && stored.get("defaultFor").getAsBoolean());
                list.addProperty("taille", Customer.array(stored, "comptes").size());
                lists.add(list);
            }
            return lists;
        });
        // The list whose accounts the company space's home shows during the visit.
        s.on("POST", "/applications/listes/selection", call -> {
            call.session.liste = Customer.text(list(c, String.valueOf(call.field("id"))), "id");
            return new JsonPrimitive(true);
        });
        s.on("GET", "/applications/listes/{univers}/{id}", call -> saved(c, list(c, call.var("id"))));
        s.on("POST", "/applications/listes/{univers}/create", call -> {
            JsonObject list = new JsonObject();
            list.addProperty("id", "LST" + SafeRoutes.nextId(Customer.array(c.data, "listesComptes")));
            fill(c, list, call.json());
            Customer.array(c.data, "listesComptes").add(list);
            return saved(c, list);
        });
        s.on("POST", "/applications/listes/{univers}/{id}/replace", call -> {
            JsonObject list = list(c, call.var("id"));
            fill(c, list, call.json());
            return saved(c, list);
        });
        s.on("POST", "/applications/listes/{univers}/{id}/set", call -> {
            setDefault(c, list(c, call.var("id")), "true".equals(call.field("defaultFor")));
            return new JsonObject();
        });
        s.on("POST", "/applications/listes/{univers}/{id}/delete", call -> {
            Customer.array(c.data, "listesComptes").remove(list(c, call.var("id")));
            return new JsonObject();
        });

        // Cash orders: the form, the accounts that may order, where and when they can be delivered.
        JsonObject fonds = c.data.has("commandeFonds") ? c.data.getAsJsonObject("commandeFonds") : new JsonObject();
        c.data.add("commandeFonds", fonds);
        // Past orders' dates are given in the file as days from today.
        for (JsonElement e : Customer.array(fonds, "commandes")) {
            JsonObject order = e.getAsJsonObject();
            if (order.has("jour")) {
                order.addProperty("dateCreation", Customer.day(order.remove("jour").getAsInt()));
                order.addProperty("dateLivraisonSouhaitee", Customer.day(order.remove("jourLivraison").getAsInt()));
            }
        }
        s.on("GET", "/applications/commande/fonds/getFormulaire", call -> fonds.getAsJsonObject("formulaire").deepCopy());
        s.on("GET", "/applications/commande/fonds/getMotifsCommande", call -> Customer.array(fonds, "motifs").deepCopy());
        s.on("GET", "/applications/commande/fonds/getComptesEligibles", call -> {
            JsonArray accounts = new JsonArray();
            for (JsonElement e : companies(c)) {
                for (JsonElement ce : Customer.array(e.getAsJsonObject(), "comptes")) {
                    JsonObject account = c.account(ce.getAsJsonObject());
                    account.add("peoGestion", ce.getAsJsonObject().get("peoGestion"));
                    accounts.add(account);
                }
            }
            return accounts;
        });
        s.on("GET", "/applications/commande/fonds/getCentresPaiement/{peo}", call -> {
            JsonArray centres = new JsonArray();
            for (JsonElement e : Customer.array(fonds, "centres")) {
                if (Customer.array(e.getAsJsonObject(), "servent").contains(new com.google.gson.JsonPrimitive(call.var("peo")))) {
                    JsonObject agency = e.getAsJsonObject().deepCopy();
                    agency.remove("servent");
                    centres.add(agency);
                }
            }
            return centres;
        });
        s.on("GET", "/applications/commande/fonds/getDatesLivraisonPossibles/{peo}", call -> {
            JsonArray dates = new JsonArray();
            for (LocalDate d : deliveryDays()) {
                dates.add(String.valueOf(ms(d)));
            }
            return dates;
        });
        s.on("POST", "/applications/commande/fonds/creerDossierCommande", call -> order(c, fonds, call.json()));
        s.on("GET", "/applications/commande/fonds/listDossierCommandeFonds", call -> Customer.array(fonds, "commandes").deepCopy());
        s.on("POST", "/applications/commande/fonds/annulerCommande", call -> {
            for (JsonElement e : Customer.array(fonds, "commandes")) {
                JsonObject order = e.getAsJsonObject();
                if (Customer.text(order, "numeroDossier").equals(call.field("numeroDossier"))) {
                    if (!"EN_COURS".equals(Customer.text(order, "etat"))) {
                        throw new Refusal("-2", "Cette commande ne peut plus être annulée.");
                    }
                    order.addProperty("etat", "CANCELLED");
                    order.addProperty("libelleEtat", "Annulée");
                    return new JsonObject();
                }
            }
            throw new Refusal(404, "-1", "Commande inconnue.");
        });
    }

    /** Checks an order against the form's limits (amount, coins' weight), the account and the delivery day, then files it with its reason. */
    static JsonObject order(Customer c, JsonObject fonds, JsonObject asked) {
        JsonObject form = fonds.getAsJsonObject("formulaire");
        JsonObject compte = null;
        for (JsonElement e : companies(c)) {
            compte = compte == null ? compte(e.getAsJsonObject(), Customer.text(asked, "numeroCompte")) : compte;
        }
        if (compte == null) {
            throw new Refusal("-1", "Ce compte ne permet pas de commander des espèces.");
        }
        double total = 0, weight = 0;
        JsonArray lines = Customer.array(asked, "fondCommandeList");
        for (JsonElement l : lines) {
            JsonObject line = l.getAsJsonObject();
            JsonObject money = money(form, Customer.text(line, "typeDeFond"), Customer.text(line, "valeurDeFond"));
            if (money == null || line.get("nombre").getAsInt() <= 0
                    || line.get("montant").getAsDouble() != line.get("nombre").getAsInt() * money.get("conditionnement").getAsDouble()) {
                throw new Refusal("-1", "La composition de la commande est invalide.");
            }
            // The order's line says its packaging as the catalogue does.
            line.add("conditionnementDetail", money.get("conditionnementDetail"));
            total += line.get("montant").getAsDouble();
            // The coins weigh their packaging's weight ("poid", kg) each.
            weight += money.has("poid") ? line.get("nombre").getAsInt() * money.get("poid").getAsDouble() : 0;
        }
        if (total <= 0 || total != asked.get("montant").getAsDouble()) {
            throw new Refusal("-1", "Le montant de la commande ne correspond pas à sa composition.");
        }
        if (total > form.get("maxMontantCommande").getAsDouble()) {
            throw new Refusal("-3", "Vous ne pouvez pas commander plus de " + form.get("maxMontantCommande").getAsInt() + " €.");
        }
        if (weight > form.get("maxPoidCommande").getAsDouble()) {
            throw new Refusal("-5", "Le poids de la commande excède le poids autorisé de " + form.get("maxPoidCommande").getAsInt()
                    + "kg.Vous devez modifier la composition de la commande.");
        }
        String date = Customer.text(asked, "dateLivraison");
        LocalDate day = date == null ? null : LocalDate.parse(date.substring(0, 10));
        if (day == null || !deliveryDays().contains(day)) {
            throw new Refusal("-4", "La date de livraison n'est pas disponible.");
        }
        JsonObject order = new JsonObject();
        String numero = "CF" + (1000 + Customer.array(fonds, "commandes").size() + 1);
        order.addProperty("numeroDossier", numero);
        order.addProperty("referenceCommande", numero);
        order.addProperty("etat", "EN_COURS");
        order.addProperty("libelleEtat", "En cours de préparation");
        order.add("numeroCompte", compte.get("numero"));
        order.add("libelleCompte", compte.get("libelle"));
        order.addProperty("montant", total);
        order.addProperty("dateCreation", System.currentTimeMillis());
        order.addProperty("dateLivraisonSouhaitee", ms(day));
        order.add("centrePaiement", asked.get("centrePaiement"));
        order.add("peoLivraison", asked.get("peoLivraison"));
        if (asked.has("codeMotif")) {
            order.add("codeMotif", asked.get("codeMotif"));
        }
        order.add("fondCommandeList", lines.deepCopy());
        Customer.array(fonds, "commandes").add(order);
        return order;
    }

    static JsonObject money(JsonObject form, String type, String value) {
        for (JsonElement e : Customer.array(form, "fondCommandeList")) {
            JsonObject m = e.getAsJsonObject();
            if (Customer.text(m, "typeDeFond").equalsIgnoreCase(type) && Customer.text(m, "valeurDeFond").equals(value)) {
                return m;
            }
        }
        return null;
    }

    /** The working days on which an order placed today can be delivered. */
    static java.util.List<LocalDate> deliveryDays() {
        java.util.List<LocalDate> days = new java.util.ArrayList<>();
        LocalDate d = LocalDate.now();
        int skipped = 0;
        while (days.size() < DELIVERY_DAYS) {
            d = d.plusDays(1);
            if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) {
                continue;
            }
            if (skipped++ >= DELIVERY_DELAY - 1) {
                days.add(d);
            }
        }
        return days;
    }

    static JsonArray companies(Customer c) {
        return Customer.array(c.data, "entreprises");
    }

    static JsonObject compte(JsonObject company, String numero) {
        for (JsonElement e : Customer.array(company, "comptes")) {
            if (!Customer.digits(numero).isEmpty() && Customer.digits(Customer.text(e.getAsJsonObject(), "numero")).equals(Customer.digits(numero))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The company's intraday operations on this poste for the period: "jour" today, "passe" before, "futur" after. */
    static java.util.List<JsonObject> intradays(JsonObject company, JsonObject compte, JsonObject poste, String periode) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : Customer.array(company, "intradays")) {
            JsonObject op = e.getAsJsonObject();
            int jour = op.get("jour").getAsInt();
            boolean inPeriod = "jour".equals(periode) ? jour == 0 : "passe".equals(periode) ? jour < 0 : "futur".equals(periode) && jour > 0;
            if (inPeriod && Customer.digits(Customer.text(op, "compte")).equals(Customer.digits(Customer.text(compte, "numero")))
                    && Customer.text(op, "poste").equals(Customer.text(poste, "codeNature"))) {
                list.add(op);
            }
        }
        return list;
    }

    /** The company's accounts in the list the session chose (all of them when it chose none, or a list since deleted). */
    static JsonArray chosen(Customer c, BankServer.Session session, JsonObject company) {
        for (JsonElement e : Customer.array(c.data, "listesComptes")) {
            if (session != null && Customer.text(e.getAsJsonObject(), "id").equals(session.liste)) {
                JsonArray kept = new JsonArray();
                for (JsonElement n : Customer.array(e.getAsJsonObject(), "comptes")) {
                    JsonObject compte = compte(company, n.getAsString());
                    if (compte != null) {
                        kept.add(compte);
                    }
                }
                return kept;
            }
        }
        return Customer.array(company, "comptes");
    }

    static JsonObject corporation(Customer c, JsonObject company) {
        JsonObject corporation = new JsonObject();
        corporation.add("idPM", company.get("idPM"));
        corporation.add("raisonSociale", company.get("raisonSociale"));
        JsonArray comptes = new JsonArray();
        for (JsonElement ce : Customer.array(company, "comptes")) {
            comptes.add(c.account(ce.getAsJsonObject()));
        }
        corporation.add("comptes", comptes);
        return corporation;
    }

    static JsonObject list(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "listesComptes")) {
            if (id.equals(Customer.text(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Liste inconnue.");
    }

    /** Sets a list's name, accounts (each a company account) and default flag from a request. */
    static void fill(Customer c, JsonObject list, JsonObject asked) {
        String libelle = Customer.text(asked, "libelle");
        if (libelle == null || libelle.trim().isEmpty()) {
            throw new Refusal("-1", "Donnez un nom à la liste.");
        }
        JsonArray comptes = new JsonArray();
        for (JsonElement n : Customer.array(asked, "comptes")) {
            boolean known = false;
            for (JsonElement e : companies(c)) {
                known |= compte(e.getAsJsonObject(), n.getAsString()) != null;
            }
            if (!known) {
                throw new Refusal("-1", "Le compte " + n.getAsString() + " ne fait pas partie de vos comptes.");
            }
            comptes.add(n);
        }
        if (comptes.size() == 0) {
            throw new Refusal("-1", "Choisissez au moins un compte.");
        }
        list.addProperty("libelle", libelle.trim());
        list.add("comptes", comptes);
        setDefault(c, list, "true".equals(Customer.text(asked, "defaultFor")));
    }

    /** Only one list is the default one. */
    static void setDefault(Customer c, JsonObject list, boolean on) {
        if (on) {
            for (JsonElement e : Customer.array(c.data, "listesComptes")) {
                e.getAsJsonObject().addProperty("defaultFor", false);
            }
        }
        list.addProperty("defaultFor", on);
    }

    static JsonObject saved(Customer c, JsonObject list) {
        JsonObject saved = new JsonObject();
        saved.add("id", list.get("id"));
        saved.add("libelle", list.get("libelle"));
        JsonArray comptes = new JsonArray();
        for (JsonElement n : Customer.array(list, "comptes")) {
            for (JsonElement e : companies(c)) {
                JsonObject compte = compte(e.getAsJsonObject(), n.getAsString());
                if (compte != null) {
                    JsonObject account = new JsonObject();
                    account.add("numeroCompte", compte.get("numero"));
                    account.add("idPM", e.getAsJsonObject().get("idPM"));
                    account.add("libelle", compte.get("libelle"));
                    comptes.add(account);
                }
            }
        }
        saved.addProperty("taille", comptes.size());
        saved.add("comptes", comptes);
        return saved;
    }

    static int parse(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static long ms(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
