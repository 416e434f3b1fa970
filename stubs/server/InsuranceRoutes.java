// The stand-in bank server: insurance contracts and life insurance (holdings by compartment and support, statements, operations, free payments moving money from a current account).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import server.BankServer.Call;
import server.BankServer.Refusal;

class InsuranceRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("GET", "/applications/contratsAssurance/liste", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "assurances")) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                a.addProperty("dateAdhesion", Customer.day(a.remove("jourAdhesion").getAsInt()));
                list.add(a);
            }
            JsonObject answer = new JsonObject();
            answer.add("assuranceContrat", list);
            return answer;
        });
        s.on("GET", "/applications/SSO/espaceAssurance", call -> ServiceRoutes.handOff(s, c, "espaceAssurance"));

        s.on("GET", "/applications/avoirsPrepar/getAvoirs", call -> {
            JsonArray list = new JsonArray();
            list.add(lifeInsurance(c));
            return list;
        });

        s.on("GET", "/prepar/api/contrats/{n}/details", call -> {
            JsonObject contract = contract(c, call.var("n"));
            double total = value(contract);
            JsonArray compartments = new JsonArray();
            for (JsonElement e : Customer.array(contract, "compartiments")) {
                JsonObject k = e.getAsJsonObject();
                JsonObject out = compartment(k);
                out.addProperty("taux", percent(value(k) / total));
                out.addProperty("montant", value(k));
                JsonArray held = new JsonArray();
                for (JsonElement p : Customer.array(k, "supports")) {
                    JsonObject support = p.getAsJsonObject().deepCopy();
                    support.add("couleur", k.get("couleur"));
                    support.addProperty("taux", percent(p.getAsJsonObject().get("montant").getAsDouble() / total));
                    support.remove("montant");
                    held.add(support);
                }
                out.add("garantiesDetenues", held);
                compartments.add(out);
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("montantContrat", euros(total));
            detail.addProperty("plusMoinsValue", euros(total - contract.get("totalVerse").getAsDouble() + contract.get("totalRachat").getAsDouble()));
            detail.add("compartiments", compartments);
            return wrap("contrat", detail);
        });
        s.on("GET", "/prepar/api/contrats/{n}/infos", call -> {
            JsonObject infos = new JsonObject();
            infos.addProperty("dateEffet", Customer.day(contract(c, call.var("n")).get("jourEffet").getAsInt()));
            return wrap("contrat", wrap("infosContrat", infos));
        });
        // The statement: totals paid and withdrawn, and each compartment's supports with their units and values.
        s.on("GET", "/prepar/api/contrats/{n}/releves", call -> {
            JsonObject contract = contract(c, call.var("n"));
            double total = value(contract);
            JsonObject releve = new JsonObject();
            JsonObject client = new JsonObject();
            client.add("clientID", c.data.getAsJsonObject("assuranceVie").get("titulaire"));
            releve.add("infosClient", client);
            JsonObject general = new JsonObject();
            general.addProperty("montantCumulCotisVerseesOrigine", euros(contract.get("totalVerse").getAsDouble()));
            general.addProperty("montantCumulRachatOrigine", euros(contract.get("totalRachat").getAsDouble()));
            releve.add("infoGenerales", general);
            releve.add("infosReleve", new JsonObject());
            releve.add("infosGestionLibre", new JsonObject());
            JsonArray compartments = new JsonArray();
            JsonArray free = new JsonArray();
            for (JsonElement e : Customer.array(contract, "compartiments")) {
                JsonObject k = e.getAsJsonObject();
                JsonObject out = compartment(k);
                out.addProperty("pourcentage", percent(value(k) / total));
                out.addProperty("montantNet", number(value(k)));
                JsonArray supports = new JsonArray();
                for (JsonElement p : Customer.array(k, "supports")) {
                    JsonObject held = p.getAsJsonObject();
                    double amount = held.get("montant").getAsDouble();
                    JsonObject support = new JsonObject();
                    support.add("codeSupport", held.get("codeSupport"));
                    support.addProperty("montantNet", number(amount));
                    support.addProperty("pourcentage", percent(amount / total));
                    if (held.has("coursUC")) {
                        support.addProperty("coursUC", number(held.get("coursUC").getAsDouble()));
                        support.addProperty("nombreUC", String.format(Locale.FRANCE, "%.4f", amount / held.get("coursUC").getAsDouble()));
                    }
                    supports.add(support);
                    if ("GL".equals(Customer.text(k, "type"))) {
                        JsonObject line = new JsonObject();
                        line.add("codeSupport", held.get("codeSupport"));
                        line.addProperty("value", number(amount));
                        line.addProperty("valuePourc", percent(amount / value(k)));
                        free.add(line);
                    }
                }
                out.add("listeSupports", supports);
                compartments.add(out);
            }
            releve.add("compartiments", compartments);
            releve.add("listeSupportsGestionLibre", free);
            return wrap("releve", releve);
        });
        // Acts the contract allows: 310 is the free payment.
        s.on("GET", "/prepar/api/contrats/{n}/actes", call -> {
            contract(c, call.var("n"));
            JsonObject act = new JsonObject();
            act.addProperty("code", "310");
            act.addProperty("autorise", "YES");
            act.add("erreurs", new JsonArray());
            JsonArray acts = new JsonArray();
            acts.add(act);
            return wrap("actes", acts);
        });
        s.on("GET", "/prepar/api/contrats/{n}/operations", call -> {
            long from = AccountRoutes.date(call.query.get("dateDebut"), false);
            long to = AccountRoutes.date(call.query.get("dateFin"), true);
            JsonArray ops = new JsonArray();
            for (JsonElement e : Customer.array(contract(c, call.var("n")), "operations")) {
                JsonObject op = e.getAsJsonObject();
                long date = Customer.day(op.get("jour").getAsInt());
                if (date >= from && date <= to) {
                    JsonObject out = new JsonObject();
                    out.addProperty("dateOp", date);
                    out.add("natureOp", op.get("natureOp"));
                    out.add("statutOp", op.get("statutOp"));
                    out.addProperty("montantOp", op.get("montantOp").getAsString());
                    ops.add(out);
                }
            }
            return wrap("listeOperations", ops);
        });
        // A support's key information document, for the supports of the contract.
        s.on("GET", "/prepar/api/pdf/supports/{n}/{isin}", call -> {
            for (JsonElement e : Customer.array(contract(c, call.var("n")), "compartiments")) {
                for (JsonElement p : Customer.array(e.getAsJsonObject(), "supports")) {
                    if (call.var("isin").equals(Customer.text(p.getAsJsonObject(), "codeIsin"))) {
                        return Pdf.of("Document d'informations clés", Customer.text(p.getAsJsonObject(), "libelleSupport"), call.var("isin"));
                    }
                }
            }
            throw new Refusal(404, "-1", "Document introuvable.");
        });
        // No scheduled payment on the contract: its programme and history are empty.
        s.on("GET", "/prepar/api/versements/programmes/{n}/infos", call -> {
            contract(c, call.var("n"));
            return new JsonObject();
        });
        s.on("GET", "/prepar/api/versements/programmes/{n}/historique", call -> {
            contract(c, call.var("n"));
            return new JsonObject();
        });

        registerPayment(s);
        registerQuestionnaire(s);
    }

    /** Free payments: the form's choices, the fees, the checks, then the payment and its state. */
    static void registerPayment(BankServer s) {
        Customer c = s.customer;
        JsonObject rules = c.data.getAsJsonObject("assuranceVie");

        s.on("GET", "/prepar/api/versements/libres/{n}/infos", call -> {
            JsonObject contract = contract(c, call.var("n"));
            JsonArray ribs = new JsonArray();
            for (JsonObject compte : SubscriptionRoutes.currentAccounts(c)) {
                JsonObject rib = new JsonObject();
                rib.add("iban", compte.get("iban"));
                rib.add("bic", compte.get("bic"));
                rib.add("nomBanque", c.data.get("banque"));
                rib.add("titulaire", compte.get("intitule"));
                ribs.add(rib);
            }
            JsonArray origins = Customer.array(rules, "originesFonds").deepCopy();
            JsonObject minimum = new JsonObject();
            minimum.add("valeurMin", rules.get("versementMin"));
            JsonObject amount = new JsonObject();
            amount.add("montantNet", minimum);
            JsonArray possible = new JsonArray();
            for (JsonElement e : Customer.array(contract, "compartiments")) {
                JsonObject k = e.getAsJsonObject();
                JsonObject choice = new JsonObject();
                choice.add("code", k.get("code"));
                JsonArray supports = new JsonArray();
                for (JsonElement p : Customer.array(k, "supports")) {
                    JsonObject support = new JsonObject();
                    support.add("code", p.getAsJsonObject().get("codeSupport"));
                    supports.add(support);
                }
                choice.add("listeChoixSupports", supports);
                possible.add(choice);
            }
            JsonObject answer = new JsonObject();
            answer.add("ribs", wrap("ribs", wrap("listeChoixRib", ribs)));
            answer.add("origineFonds", wrap("origineDesFonds", wrap("listeChoixOrigine", origins)));
            answer.add("montant", amount);
            answer.add("repartPossible", wrap("infosSaisieCompartiment", wrap("compartiments", possible)));
            return answer;
        });

        // Fees are a rate of the net amount invested.
        s.on("POST", "/prepar/api/versements/libres/{n}/frais", call -> {
            contract(c, call.var("n"));
            double net = SubscriptionRoutes.number(Customer.text(call.json().getAsJsonObject("montant"), "montantNet"));
            double fees = Customer.round(net * rules.get("tauxFrais").getAsDouble() / 100);
            JsonObject amount = new JsonObject();
            amount.addProperty("montantNet", net);
            amount.addProperty("montantFrais", fees);
            amount.addProperty("montantBrut", Customer.round(net + fees));
            return wrap("versementLibre", wrap("montant", amount));
        });

        s.on("POST", "/prepar/api/versements/libres/{n}/controle", call -> {
            contract(c, call.var("n"));
            JsonArray errors = errors(c, rules, call);
            JsonObject answer = new JsonObject();
            answer.add("erreurs", errors);
            JsonObject meta = new JsonObject();
            meta.addProperty("etat", errors.size() == 0 ? "CONTROLE" : "REFUSE");
            JsonObject versement = wrap("meta", meta);
            // The distribution as checked, each compartment with its label and colour.
            JsonObject repartition = call.json().getAsJsonObject("repartition");
            if (repartition != null) {
                JsonArray compartments = new JsonArray();
                for (JsonElement e : Customer.array(repartition, "compartiments")) {
                    JsonObject chosen = e.getAsJsonObject();
                    JsonObject out = compartment(held(contract(c, call.var("n")), Customer.text(chosen, "codeCompartiment")));
                    out.addProperty("taux", chosen.get("taux").getAsString());
                    compartments.add(out);
                }
                versement.add("repartition", wrap("compartiments", compartments));
            }
            answer.add("versementLibre", versement);
            return answer;
        });

        // The payment: the gross amount leaves the current account, the net one is shared among the supports.
        s.on("POST", "/prepar/api/versements/libres/{n}", call -> {
            JsonObject contract = contract(c, call.var("n"));
            JsonArray errors = errors(c, rules, call);
            JsonObject answer = new JsonObject();
            if (errors.size() > 0) {
                answer.add("erreurs", errors);
                return answer;
            }
            JsonObject amount = call.json().getAsJsonObject("montant");
            double net = amount.get("montantNet").getAsDouble();
            double gross = amount.get("montantBrut").getAsDouble();
            JsonObject compte = account(c, call);
            c.book(c.poste(compte, "000"), "VERSEMENT ASSURANCE VIE " + contract.get("numero").getAsString(), -gross, "Virements émis");
            for (JsonElement e : Customer.array(call.json().getAsJsonObject("repartition"), "compartiments")) {
                JsonObject chosen = e.getAsJsonObject();
                JsonObject k = held(contract, Customer.text(chosen, "codeCompartiment"));
                double share = net * chosen.get("taux").getAsDouble() / 100;
                JsonArray supports = Customer.array(chosen, "garantiesDetenues");
                for (JsonElement p : Customer.array(k, "supports")) {
                    JsonObject support = p.getAsJsonObject();
                    double rate = supports.size() == 0 ? 100 : 0;
                    for (JsonElement sp : supports) {
                        if (Customer.text(support, "codeSupport").equals(Customer.text(sp.getAsJsonObject(), "codeSupport"))) {
                            rate = sp.getAsJsonObject().get("taux").getAsDouble();
                        }
                    }
                    support.addProperty("montant", Customer.round(support.get("montant").getAsDouble() + share * rate / 100));
                    if (supports.size() == 0) {
                        break;
                    }
                }
            }
            contract.addProperty("totalVerse", Customer.round(contract.get("totalVerse").getAsDouble() + gross));
            String id = c.newId("VL");
            JsonObject op = new JsonObject();
            op.addProperty("jour", 0);
            op.addProperty("natureOp", "Versement libre");
            op.addProperty("statutOp", "Enregistré");
            op.addProperty("montantOp", net);
            op.addProperty("numIncr", id);
            Customer.array(contract, "operations").asList().add(0, op);
            JsonObject meta = new JsonObject();
            meta.addProperty("etat", "ENREGISTRE");
            meta.addProperty("numIncr", id);
            answer.add("versementLibre", wrap("meta", meta));
            return answer;
        });
        s.on("GET", "/prepar/api/versements/libres/{n}/versement/{id}", call -> {
            for (JsonElement e : Customer.array(contract(c, call.var("n")), "operations")) {
                if (call.var("id").equals(Customer.text(e.getAsJsonObject(), "numIncr"))) {
                    JsonObject meta = new JsonObject();
                    meta.addProperty("etat", "ENREGISTRE");
                    meta.addProperty("numIncr", call.var("id"));
                    return wrap("versementLibre", wrap("meta", meta));
                }
            }
            throw new Refusal("-1", "Versement inconnu.");
        });
    }

    /** The investor questionnaire (EPA/MIF): due until answered; the answers give the investor's profile. */
    static void registerQuestionnaire(BankServer s) {
        Customer c = s.customer;
        JsonObject questionnaire = c.data.getAsJsonObject("questionnaireEPA");
        s.on("GET", "/rest/User/epa", call -> new JsonPrimitive(!questionnaire.has("rang")));
        s.on("GET", "/applications/mif/getFormulaire", call -> {
            JsonObject form = new JsonObject();
            JsonObject type = new JsonObject();
            type.addProperty("libelle", "EPA");
            type.addProperty("rang", 1);
            form.add("typeFormulaire", type);
            JsonArray questions = new JsonArray();
            for (JsonElement e : Customer.array(questionnaire, "questions")) {
                JsonObject q = e.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.add("code", q.get("code"));
                out.add("valeur", q.get("texte"));
                JsonArray answers = new JsonArray();
                for (JsonElement a : Customer.array(q, "reponses")) {
                    JsonObject answer = new JsonObject();
                    answer.add("code", a.getAsJsonObject().get("code"));
                    answer.add("valeur", a.getAsJsonObject().get("texte"));
                    answers.add(answer);
                }
                out.add("reponseQuestionFormulaire", answers);
                questions.add(out);
            }
            form.add("questionFormulaire", questions);
            return form;
        });
        // Each answer scores points; the total picks the profile (STD beginner ... EX1 active expert).
        s.on("POST", "/applications/mif/envoiFormulaire", call -> {
            int score = 0;
            int answered = 0;
            for (JsonElement e : Customer.array(call.json(), "questionFormulaire")) {
                JsonObject q = e.getAsJsonObject();
                for (JsonElement a : Customer.array(q, "reponseQuestionFormulaire")) {
                    score += points(questionnaire, Customer.text(q, "code"), Customer.text(a.getAsJsonObject(), "code"));
                    answered++;
                }
            }
            // Declining to answer is allowed and gives the beginner's profile; a partial answer is not.
            if (answered > 0 && answered < Customer.array(questionnaire, "questions").size()) {
                throw new Refusal("-1", "Merci de répondre à l'ensemble des questions.");
            }
            String[] ranks = {"STD", "DE0", "DE1", "EX0", "EX1"};
            String rank = ranks[Math.min(ranks.length - 1, score / 2)];
            questionnaire.addProperty("rang", rank);
            return new JsonPrimitive(rank);
        });
    }

    static int points(JsonObject questionnaire, String question, String answer) {
        for (JsonElement e : Customer.array(questionnaire, "questions")) {
            if (Customer.text(e.getAsJsonObject(), "code").equals(question)) {
                for (JsonElement a : Customer.array(e.getAsJsonObject(), "reponses")) {
                    if (Customer.text(a.getAsJsonObject(), "code").equals(answer)) {
                        return a.getAsJsonObject().get("points").getAsInt();
                    }
                }
            }
        }
        throw new Refusal("-1", "Réponse inconnue.");
    }

    /** The payment's faults: amount under the minimum, funds' origin missing, balance too low, distribution not 100 %. */
    static JsonArray errors(Customer c, JsonObject rules, Call call) {
        JsonArray errors = new JsonArray();
        JsonObject amount = call.json().getAsJsonObject("montant");
        double net = amount == null || !amount.has("montantNet") ? 0 : amount.get("montantNet").getAsDouble();
        double gross = amount == null || !amount.has("montantBrut") ? 0 : amount.get("montantBrut").getAsDouble();
        if (net < rules.get("versementMin").getAsDouble()) {
            errors.add(error("Le montant minimum d'un versement libre est de " + rules.get("versementMin").getAsInt() + " €."));
        }
        JsonObject origin = call.json().getAsJsonObject("origineFonds");
        if (origin == null || !origin.has("codeOrigine")) {
            errors.add(error("Merci de préciser l'origine des fonds du versement."));
        }
        JsonObject compte = account(c, call);
        if (compte == null) {
            errors.add(error("Le compte à débiter est inconnu."));
        } else if (gross > c.solde(c.poste(compte, "000"))) {
            errors.add(error("Le solde du compte n°" + Customer.formate(Customer.text(compte, "numero")) + " est insuffisant pour ce versement."));
        }
        JsonObject repartition = call.json().getAsJsonObject("repartition");
        if (repartition != null) {
            double total = 0;
            for (JsonElement e : Customer.array(repartition, "compartiments")) {
                total += e.getAsJsonObject().get("taux").getAsDouble();
            }
            if (Math.abs(total - 100) > 0.001) {
                errors.add(error("La répartition du versement doit totaliser 100 %."));
            }
        }
        return errors;
    }

    static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("type", "ERREUR");
        e.addProperty("message", message);
        return e;
    }

    /** The current account whose IBAN the payment's settlement names. */
    static JsonObject account(Customer c, Call call) {
        JsonObject settlement = call.json().getAsJsonObject("reglement");
        String iban = settlement == null ? null : Customer.text(settlement.getAsJsonObject("compte"), "iban");
        for (JsonElement e : c.comptes()) {
            if (iban != null && Customer.digits(iban).equalsIgnoreCase(Customer.digits(Customer.text(e.getAsJsonObject(), "iban")))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The home's life-insurance element (Assurance vie) for the accounts tree. */
    static void addTo(Customer c, JsonArray elements) {
        if (!c.data.has("assuranceVie")) {
            return;
        }
        JsonObject insurance = lifeInsurance(c);
        JsonObject item = new JsonObject();
        item.addProperty("type", "ASSURANCEVIE");
        item.addProperty("libelle", "Assurance vie");
        item.add("solde", insurance.getAsJsonObject("avoirs").get("valeur"));
        item.addProperty("inGlobalBalance", false);
        item.add("raw", insurance);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject element = new JsonObject();
        element.addProperty("type", "ASSURANCEVIE");
        element.addProperty("libelle", "Assurance vie");
        element.add("global", insurance.getAsJsonObject("avoirs").get("valeur"));
        element.addProperty("inGlobalBalance", false);
        element.add("items", items);
        elements.add(element);
    }

    /** The customer's life insurance: its contracts valued from their supports, and its split by compartment. */
    static JsonObject lifeInsurance(Customer c) {
        JsonObject data = c.data.getAsJsonObject("assuranceVie");
        JsonArray contracts = new JsonArray();
        JsonArray chart = new JsonArray();
        double total = 0;
        for (JsonElement e : Customer.array(data, "contrats")) {
            JsonObject contract = e.getAsJsonObject();
            JsonArray allocations = new JsonArray();
            for (JsonElement k : Customer.array(contract, "compartiments")) {
                JsonObject allocation = new JsonObject();
                allocation.add("libelle", k.getAsJsonObject().get("libelle"));
                allocation.addProperty("montant", value(k.getAsJsonObject()));
                allocations.add(allocation);
                JsonObject slice = null;
                for (JsonElement existing : chart) {
                    if (Customer.text(existing.getAsJsonObject(), "key").equals(Customer.text(k.getAsJsonObject(), "libelle"))) {
                        slice = existing.getAsJsonObject();
                    }
                }
                if (slice == null) {
                    slice = new JsonObject();
                    slice.add("key", k.getAsJsonObject().get("libelle"));
                    slice.add("color", k.getAsJsonObject().get("couleur"));
                    slice.addProperty("sum", 0.0);
                    chart.add(slice);
                }
                slice.addProperty("sum", Customer.round(slice.get("sum").getAsDouble() + value(k.getAsJsonObject())));
            }
            JsonObject out = new JsonObject();
            out.add("numero", contract.get("numero"));
            out.add("libelleProduit", contract.get("libelleProduit"));
            out.addProperty("valorisation", value(contract));
            out.add("cptRattachement", contract.get("cptRattachement"));
            out.add("allocations", allocations);
            contracts.add(out);
            total += value(contract);
        }
        JsonObject avoirs = new JsonObject();
        avoirs.addProperty("valeur", Customer.round(total));
        avoirs.addProperty("dateValeur", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        avoirs.add("contrats", contracts);
        JsonObject insurance = new JsonObject();
        insurance.add("titulaire", data.get("titulaire"));
        insurance.add("avoirs", avoirs);
        insurance.add("avoirsChart", chart);
        return insurance;
    }

    static JsonObject contract(Customer c, String numero) {
        for (JsonElement e : Customer.array(c.data.getAsJsonObject("assuranceVie"), "contrats")) {
            if (e.getAsJsonObject().get("numero").getAsString().equals(numero)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Contrat d'assurance vie inconnu.");
    }

    static JsonObject held(JsonObject contract, String code) {
        for (JsonElement e : Customer.array(contract, "compartiments")) {
            if (Customer.text(e.getAsJsonObject(), "code").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Compartiment inconnu : " + code);
    }

    /** A compartment's or contract's value: the sum of its supports. */
    static double value(JsonObject o) {
        double sum = 0;
        if (o.has("supports")) {
            for (JsonElement p : Customer.array(o, "supports")) {
                sum += p.getAsJsonObject().get("montant").getAsDouble();
            }
        } else {
            for (JsonElement k : Customer.array(o, "compartiments")) {
                sum += value(k.getAsJsonObject());
            }
        }
        return Customer.round(sum);
    }

    static JsonObject compartment(JsonObject k) {
        JsonObject out = new JsonObject();
        out.add("codeCompartiment", k.get("code"));
        out.add("libelleCompartiment", k.get("libelle"));
        out.add("typeCompartiment", k.get("type"));
        out.add("couleur", k.get("couleur"));
        return out;
    }

    static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    static String euros(double amount) {
        return String.format(Locale.FRANCE, "%,.2f €", amount).replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    /** An amount as the statement's lines give it, the app adding the currency. */
    static String number(double amount) {
        return euros(amount).replace(" €", "");
    }

    static String percent(double ratio) {
        return String.format(Locale.FRANCE, "%.2f %%", ratio * 100);
    }
}
