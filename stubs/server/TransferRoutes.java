// The stand-in bank server: transfers between the customer's accounts or to a beneficiary, and the beneficiaries list.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import server.BankServer.Call;
import server.BankServer.Refusal;

class TransferRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("POST", "/applications/virement/getComptesDebiteurs", call -> debitAccounts(c));
        s.on("POST", "/applications/virement/getComptesDebiteurs/{pm}", call -> debitAccounts(c));

        // Every account but the debited one, and the beneficiaries; a donation (typeVirement D) goes to the charities only.
        s.on("POST", "/applications/virement/getComptesCrediteurs", call -> {
            String debited = Customer.digits(call.field("numeroCompteDebiteur"));
            JsonArray internes = new JsonArray();
            if ("D".equals(call.field("typeVirement"))) {
                JsonObject answer = new JsonObject();
                answer.add("listeComptesCInternes", internes);
                answer.add("listeComptesCExternes", beneficiaries(c, "associations"));
                return answer;
            }
            for (JsonElement e : c.comptes()) {
                if (!Customer.digits(Customer.text(e.getAsJsonObject(), "numero")).equals(debited)) {
                    internes.add(transferable(c, e.getAsJsonObject()));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("comptes", internes);
            answer.add("listeComptesCInternes", internes.deepCopy());
            answer.add("listeComptesCExternes", beneficiaries(c, "beneficiaires"));
            return answer;
        });

        s.on("POST", "/applications/virement/confirmVirement", call -> confirmation(c, Transfer.of(c, call)));

        // Carries out a transfer due today: the debited poste and, for an internal one, the credited poste get an
        // operation. One due later is kept as to come. Either way it is listed with the customer's transfers.
        s.on("POST", "/applications/virement/validVirement", call -> {
            Transfer t = Transfer.of(c, call);
            // A transfer to a beneficiary above the data's threshold is confirmed by an SMS code first (449).
            if (t.creditIban != null && t.amount > ValidationRoutes.rules(c).get("seuilVirementSms").getAsDouble()) {
                StrongAuthRoutes.requireSms(c, call, "VIR", "virement", "Pour valider votre virement à " + t.creditName + ", saisissez le code reçu par SMS.");
            }
            boolean later = t.date > Customer.day(0);
            if (!later) {
                String label = t.motif.isEmpty() ? "" : " " + t.motif;
                c.book(t.debitPoste, "VIR " + t.creditName + label, -t.amount, "Virements émis").addProperty("instantPayment", t.instant);
                if (t.creditPoste != null) {
                    c.book(t.creditPoste, "VIR " + Customer.text(t.debit, "intitule") + label, t.amount, "Virements reçus");
                }
                // An instant transfer is charged the fee the bank announced for it.
                if (t.instant && instantFee(c) > 0) {
                    c.book(t.debitPoste, "FRAIS VIREMENT INSTANTANE", -instantFee(c), "Virements émis");
                }
            }
            if (t.request != null) {
                t.request.addProperty("payee", true);
            }
            JsonObject record = record(c, t, "C", later);
            record.getAsJsonObject("detail").addProperty("dateEcheance", Math.max(t.date, Customer.day(0)));
            record.addProperty("idInstantPayment", c.newId("ip"));
            JsonObject answer = new JsonObject();
            answer.addProperty("instantPayment", t.instant);
            answer.addProperty("etat", later ? "A_VENIR" : "EXECUTE");
            answer.add("idInstantPayment", record.get("idInstantPayment"));
            answer.addProperty("reachable", true);
            return answer;
        });

        // Instant transfers: whether the beneficiary's bank takes them (its bank code, the IBAN's five characters after
        // the check digits, among the data's reachable banks; the customer's own accounts always), the fee, and the
        // state of a validated transfer (OK once carried out, EC while to come).
        s.on("POST", "/applications/virement/instantPayment/reachable", call -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("reachable", "true".equals(call.field("compteInterne")) || reachable(c, call.field("iban")));
            answer.addProperty("tarif", instantFee(c));
            return answer;
        });
        s.on("POST", "/applications/virement/instantPayment/tarif", call -> {
            AccountRoutes.known(c, call.field("numeroCompte"));
            JsonObject answer = new JsonObject();
            answer.addProperty("tarif", instantFee(c));
            return answer;
        });
        s.on("GET", "/applications/virement/instantPayment/status/{id}", call -> {
            for (JsonElement e : Customer.array(c.data, "virements")) {
                if (call.var("id").equals(Customer.text(e.getAsJsonObject(), "idInstantPayment"))) {
                    return new JsonPrimitive(e.getAsJsonObject().get("enCours").getAsBoolean() ? "EC" : "OK");
                }
            }
            throw new Refusal("-1", "Virement inconnu.");
        });

        // Additional payment into a housing savings plan (PEL): its details, the check of the amount (between its
        // minimum and what the ceiling of deposits still allows, from a poste with enough money), then the payment
        // the check let through (validPEL carries nothing: the bank holds the checked payment).
        JsonObject pelPayment = new JsonObject();
        s.on("GET", "/applications/virementPEL/listeComptesPEL", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : c.comptes()) {
                JsonObject pel = c.poste(e.getAsJsonObject(), PEL);
                if (pel != null) {
                    list.add(pelDetail(c, e.getAsJsonObject(), pel));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("mesPel", list);
            return answer;
        });
        s.on("GET", "/applications/virementPEL/detailPEL/{numero}", call -> {
            JsonObject pel = pel(c, call.var("numero"));
            pelPayment.addProperty("pel", call.var("numero"));
            return pelDetail(c, AccountRoutes.known(c, call.var("numero")), pel);
        });
        s.on("GET", "/applications/virementPEL/detailContratAutoPEL/{numero}",
                call -> pelDetail(c, AccountRoutes.known(c, call.var("numero")), pel(c, call.var("numero"))));
        s.on("POST", "/applications/virementPEL/confirmPEL", call -> {
            pelPayment.remove("montant");
            if (!pelPayment.has("pel")) {
                throw new Refusal("-1", "Plan épargne logement inconnu.");
            }
            JsonObject pel = pel(c, pelPayment.get("pel").getAsString());
            JsonObject debit = c.poste(AccountRoutes.known(c, call.field("compteDebite")), call.field("posteDebite"));
            double amount = Customer.round(amount(call.field("montant")));
            if (debit == null || debit == pel) {
                throw new Refusal("-1", "Compte à débiter inconnu.");
            }
            if (!(amount >= pel.get("versementMin").getAsDouble()) || amount > pelRoom(pel)) {
                throw new Refusal("-1", "Le montant doit être compris entre " + pel.get("versementMin").getAsInt() + " € et " + (int) pelRoom(pel) + " €.");
            }
            covered(c, debit, amount);
            pelPayment.addProperty("compte", call.field("compteDebite"));
            pelPayment.addProperty("poste", call.field("posteDebite"));
            pelPayment.addProperty("montant", amount);
            JsonObject answer = new JsonObject();
            answer.add("montant", Customer.somme(amount, "EUR"));
            return answer;
        });
        s.on("GET", "/applications/virementPEL/validPEL/", call -> {
            if (!pelPayment.has("montant")) {
                throw new Refusal("-1", "Aucun versement à valider.");
            }
            double amount = pelPayment.remove("montant").getAsDouble();
            JsonObject compte = AccountRoutes.known(c, pelPayment.get("compte").getAsString());
            JsonObject pel = pel(c, pelPayment.get("pel").getAsString());
            c.book(c.poste(compte, pelPayment.get("poste").getAsString()), "VIR " + Customer.text(pel, "libelle"), -amount, "Virements émis");
            c.book(pel, "VIR " + Customer.text(compte, "intitule"), amount, "Virements reçus");
            pel.addProperty("dejaVerse", Customer.round(pel.get("dejaVerse").getAsDouble() + amount));
            return new JsonObject();
        });

        s.on("GET", "/applications/virementpermanent/periodicites", call -> Customer.array(c.data, "periodicites").deepCopy());

        // A standing order: checked as a transfer, from its first date to its last (31/12/9999: none) at a periodicity.
        s.on("POST", "/applications/virementpermanent/confirmVirement", call -> {
            Transfer t = Transfer.ofPermanent(c, call);
            JsonObject answer = confirmation(c, t);
            answer.remove("dateEffet");
            answer.remove("dateEcheance");
            answer.addProperty("dateDebut", t.date);
            answer.addProperty("dateFin", t.end);
            return answer;
        });

        s.on("POST", "/applications/virementpermanent/validVirement", call -> {
            Transfer t = Transfer.ofPermanent(c, call);
            JsonObject detail = record(c, t, "P", true).getAsJsonObject("detail");
            detail.addProperty("codePeriodeReglement", t.periodicity);
            detail.addProperty("dateEcheance", t.date);
            detail.addProperty("datePremierEcheanceReglement", t.date);
            detail.addProperty("dateDernierEcheanceReglement", t.end);
            return new JsonObject();
        });

        // The customer's transfers: done ones, those to come and the standing orders.
        s.on("GET", "/applications/enAttente/virements", call -> Customer.array(c.data, "virements").deepCopy());

        s.on("POST", "/applications/virement/supprimeVirement", call -> {
            Customer.array(c.data, "virements").remove(toCome(c, call, "C"));
            return new JsonObject();
        });
        s.on("POST", "/applications/virementpermanent/supprimeVirement", call -> {
            // A company's standing order (pro flows' history) goes from its flow subscription.
            JsonObject flux = FlowRoutes.debitedCompany(c, call);
            if (flux != null) {
                Customer.array(flux, "permanents").remove(FlowRoutes.order(flux, call));
                return new JsonObject();
            }
            Customer.array(c.data, "virements").remove(toCome(c, call, "P"));
            return new JsonObject();
        });

        // Changes of a transfer to come (amount, reason, date) or of a standing order (amount, reason, last date):
        // confirmModif checks them, validModif applies them.
        s.on("POST", "/applications/virement/confirmModifVirement", call -> modify(c, call, "C", false));
        s.on("POST", "/applications/virement/validModifVirement", call -> modify(c, call, "C", true));
        s.on("POST", "/applications/virementpermanent/confirmModifVirement",
                call -> FlowRoutes.debitedCompany(c, call) != null ? FlowRoutes.modifyOrder(FlowRoutes.debitedCompany(c, call), call, false) : modify(c, call, "P", false));
        s.on("POST", "/applications/virementpermanent/validModifVirement",
                call -> FlowRoutes.debitedCompany(c, call) != null ? FlowRoutes.modifyOrder(FlowRoutes.debitedCompany(c, call), call, true) : modify(c, call, "P", true));

        // A payment request by QR code to one of the customer's accounts: the code carries a link to its details.
        s.on("POST", "/applications/virement/qrcode/create", call -> {
            JsonObject compte = AccountRoutes.known(c, call.field("compte"));
            double montant = amount(call.field("montant"));
            if (!(montant > 0)) {
                throw new Refusal("-1", "Le montant doit être supérieur à zéro.");
            }
            JsonObject qr = new JsonObject();
            qr.addProperty("id", c.newId("qr"));
            qr.addProperty("link", "https://www.bank.example/qrcode/" + Customer.text(qr, "id"));
            qr.addProperty("montant", String.valueOf(montant));
            qr.addProperty("motif", call.field("motif") == null ? "" : call.field("motif"));
            qr.addProperty("nom", Customer.text(compte, "intitule"));
            qr.add("iban", compte.get("iban"));
            Customer.array(c.data, "qrcodes").add(qr);
            return qr;
        });

        s.on("GET", "/applications/virement/qrcode/details/{id}", call -> request(c, call.var("id")));

        s.on("GET", "/applications/beneficiaires/liste/{page}", call -> {
            JsonObject answer = new JsonObject();
            answer.add("listeBeneficiaires", beneficiaries(c, "beneficiaires"));
            answer.add("plafondMax", Customer.somme(c.data.get("plafondBeneficiaireMax").getAsDouble(), "EUR"));
            answer.add("limiteBeneficiaires", c.data.get("limiteBeneficiaires"));
            return answer;
        });

        // typeDemande A adds, M changes the limit, S removes; the beneficiary is known by its IBAN.
        s.on("POST", "/applications/beneficiaires/updateBeneficiaire", call -> {
            String iban = Customer.digits(call.field("iban")).toUpperCase();
            JsonArray list = Customer.array(c.data, "beneficiaires");
            JsonObject found = null;
            for (JsonElement e : list) {
                if (Customer.digits(Customer.text(e.getAsJsonObject(), "iban")).equalsIgnoreCase(iban)) {
                    found = e.getAsJsonObject();
                }
            }
            String type = call.field("typeDemande");
            String nom = call.field("nom");
            double plafond = amount(call.field("plafond"));
            if ("S".equals(type) || "M".equals(type)) {
                if (found == null) {
                    throw new Refusal("-1", "Bénéficiaire inconnu.");
                }
                if ("S".equals(type)) {
                    list.remove(found);
                    return new JsonObject();
                }
            } else if (!"A".equals(type)) {
                throw new Refusal("-1", "Demande inconnue.");
            } else if (found != null) {
                throw new Refusal("-1", "Ce bénéficiaire existe déjà.");
            } else if (!validIban(iban)) {
                throw new Refusal("-1", "L'IBAN saisi n'est pas valide.");
            } else if (list.size() >= c.data.get("limiteBeneficiaires").getAsInt()) {
                throw new Refusal("-1", "Le nombre maximum de bénéficiaires est atteint.");
            } else if (nom == null || nom.trim().isEmpty() || Double.isNaN(plafond)) {
                throw new Refusal("-1", "Le nom et le plafond du bénéficiaire sont obligatoires.");
            }
            if (plafond > c.data.get("plafondBeneficiaireMax").getAsDouble()) {
                throw new Refusal("-1", "Le plafond demandé dépasse le plafond autorisé.");
            }
            if ("A".equals(type)) {
                // The rules of strong authentication protect a new beneficiary (ValidationRoutes).
                ValidationRoutes.holdBeneficiary(c, iban, call.field("bic"), nom.trim(), plafond);
                ValidationRoutes.strong(c, call, true);
            }
            if (found == null) {
                found = new JsonObject();
                found.addProperty("id", c.newId("b"));
                found.addProperty("iban", iban);
                found.addProperty("bic", call.field("bic"));
                list.add(found);
            }
            if (nom != null && !nom.trim().isEmpty()) {
                found.addProperty("nom", nom.trim());
            }
            if (!Double.isNaN(plafond)) {
                found.addProperty("plafond", plafond);
            }
            return new JsonObject();
        });
    }

    /** Lists the transfer with the customer's transfers, as the app's Transfer; {@code toCome}: not carried out yet. */
    static JsonObject record(Customer c, Transfer t, String type, boolean toCome) {
        JsonObject confirmation = confirmation(c, t);
        JsonObject detail = new JsonObject();
        detail.add("debiteur", confirmation.get("entiteDebiteur"));
        detail.add("crediteur", confirmation.get("entiteCrediteur"));
        detail.addProperty("codeFamille", t.credit != null ? "VIRCPTE" : "VIRLIST");
        detail.addProperty("motif", t.motif);
        detail.addProperty("dateSaisie", System.currentTimeMillis());
        JsonObject record = new JsonObject();
        record.addProperty("indexType", Long.parseLong(c.newId("")));
        record.addProperty("codeType", type);
        record.add("montant", confirmation.get("montant"));
        record.addProperty("dateSaisie", System.currentTimeMillis());
        record.addProperty("libelleNomBeneficiaire", t.creditName);
        record.addProperty("libelleEtat", toCome ? "À venir" : "Exécuté");
        record.addProperty("enCours", toCome);
        record.addProperty("annulable", toCome);
        record.addProperty("modifiable", toCome);
        record.addProperty("posteDebite", Customer.text(t.debitPoste, "codeNature"));
        record.add("detail", detail);
        Customer.array(c.data, "virements").add(record);
        return record;
    }

    /** The transfer to come of this type named by the call's index and, when given, its debited account. */
    static JsonObject toCome(Customer c, Call call, String type) {
        String account = call.field("compteDebite");
        for (JsonElement e : Customer.array(c.data, "virements")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("indexType").getAsString().equals(call.field("index")) && type.equals(Customer.text(v, "codeType"))
                    && (account == null || Customer.digits(account).equals(Customer.digits(Customer.text(v.getAsJsonObject("detail").getAsJsonObject("debiteur"), "numeroCompte"))))) {
                if (!v.get("enCours").getAsBoolean()) {
                    throw new Refusal("-1", "Ce virement a déjà été exécuté.");
                }
                return v;
            }
        }
        throw new Refusal("-1", "Virement inconnu.");
    }

    /** The payment request by QR code with this id. */
    static JsonObject request(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "qrcodes")) {
            if (Customer.text(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "QR code inconnu.");
    }

    /** Refuses a debit that the poste's balance and overdraft don't cover. */
    static void covered(Customer c, JsonObject poste, double amount) {
        double decouvert = poste.has("decouvert") ? poste.get("decouvert").getAsDouble() : 0;
        if (amount > c.solde(poste) + decouvert) {
            throw new Refusal("-1", "Le solde du compte à débiter est insuffisant.");
        }
    }

    static JsonObject modify(Customer c, Call call, String type, boolean apply) {
        JsonObject v = toCome(c, call, type);
        JsonObject detail = v.getAsJsonObject("detail");
        double amount = amount(call.field("montant"));
        if (!(amount > 0)) {
            throw new Refusal("-1", "Le montant doit être supérieur à zéro.");
        }
        JsonObject poste = c.poste(AccountRoutes.known(c, Customer.text(detail.getAsJsonObject("debiteur"), "numeroCompte")), Customer.text(v, "posteDebite"));
        covered(c, poste, amount);
        long date = AccountRoutes.date(call.field("P".equals(type) ? "dateFin" : "dateEcheance"), false);
        if ("C".equals(type) ? date <= Customer.day(0) : date < detail.get("datePremierEcheanceReglement").getAsLong()) {
            throw new Refusal("-1", "C".equals(type) ? "La date d'exécution doit être postérieure à aujourd'hui." : "La date du dernier virement doit suivre celle du premier.");
        }
        if (apply) {
            v.add("montant", Customer.somme(amount, v.getAsJsonObject("montant").getAsJsonObject("monnaie").get("code").getAsString()));
            detail.addProperty("motif", call.field("motif") == null ? "" : call.field("motif"));
            detail.addProperty("P".equals(type) ? "dateDernierEcheanceReglement" : "dateEcheance", date);
        }
        return new JsonObject();
    }

    /** The two sides of a transfer asked for, checked: known accounts, positive amount, enough money, the beneficiary's limit. */
    static class Transfer {
        JsonObject debit;
        JsonObject debitPoste;
        JsonObject creditPoste;
        JsonObject credit;
        String creditName;
        String creditIban;
        double amount;
        boolean instant;
        long date;
        String motif;
        long end;
        String periodicity;
        /** The payment request (QR code) the transfer pays, or null. */
        JsonObject request;

        /** A standing order: a transfer from its first date to its last, at one of the periodicities. */
        static Transfer ofPermanent(Customer c, Call call) {
            Transfer t = of(c, call);
            t.date = AccountRoutes.date(call.field("dateDebut"), false);
            t.end = AccountRoutes.date(call.field("dateFin"), false);
            if (t.date <= Customer.day(0) || t.end < t.date) {
                throw new Refusal("-1", "Le premier virement doit suivre aujourd'hui et précéder le dernier.");
            }
            for (JsonElement e : Customer.array(c.data, "periodicites")) {
                if (e.getAsJsonObject().get("code").getAsString().equals(call.field("periodicite"))) {
                    t.periodicity = Customer.text(e.getAsJsonObject(), "libelle");
                }
            }
            if (t.periodicity == null) {
                throw new Refusal("-1", "Périodicité inconnue.");
            }
            return t;
        }

        static Transfer of(Customer c, Call call) {
            Transfer t = new Transfer();
            t.debit = AccountRoutes.known(c, call.field("compteDebite"));
            t.debitPoste = c.poste(t.debit, call.field("posteDebite"));
            t.amount = amount(call.field("montant"));
            t.instant = "true".equals(call.field("instantPayment"));
            t.motif = call.field("motif") == null ? "" : call.field("motif").trim();
            // An instant transfer goes at once, whatever date the form held before it was chosen.
            t.date = t.instant ? Customer.day(0) : AccountRoutes.date(call.field("dateEcheance"), false);
            if (t.debitPoste == null) {
                throw new Refusal("-1", "Compte à débiter inconnu.");
            }
            if (!(t.amount > 0)) {
                throw new Refusal("-1", "Le montant doit être supérieur à zéro.");
            }
            String iban = Customer.digits(call.field("iban"));
            if (iban.isEmpty()) {
                t.credit = AccountRoutes.known(c, call.field("compteCredite"));
                t.creditPoste = c.poste(t.credit, call.field("posteCredite"));
                if (t.creditPoste == null || t.creditPoste == t.debitPoste) {
                    throw new Refusal("-1", "Compte à créditer invalide.");
                }
                t.creditName = Customer.text(t.creditPoste, "libelle");
            } else if ("true".equals(call.field("qrcode"))) {
                // A scanned payment request pays the IBAN it names, once.
                t.request = request(c, call.field("qrcodeId"));
                if (t.request.has("payee")) {
                    throw new Refusal("-1", "Cette demande de paiement a déjà été réglée.");
                }
                t.creditName = Customer.text(t.request, "nom");
                t.creditIban = Customer.text(t.request, "iban");
            } else {
                // A donation goes to one of the charities, another transfer to one of the beneficiaries.
                JsonObject beneficiary = null;
                for (JsonElement e : Customer.array(c.data, "true".equals(call.field("association")) ? "associations" : "beneficiaires")) {
                    if (Customer.digits(Customer.text(e.getAsJsonObject(), "iban")).equalsIgnoreCase(iban)) {
                        beneficiary = e.getAsJsonObject();
                    }
                }
                if (beneficiary == null) {
                    throw new Refusal("-1", "Bénéficiaire inconnu.");
                }
                if (t.amount > beneficiary.get("plafond").getAsDouble()) {
                    throw new Refusal("-1", "Le montant dépasse le plafond de ce bénéficiaire.");
                }
                t.creditName = Customer.text(beneficiary, "nom");
                t.creditIban = Customer.text(beneficiary, "iban");
            }
            if (t.instant && t.creditIban != null && !reachable(c, t.creditIban)) {
                throw new Refusal("-1", "La banque bénéficiaire ne propose pas le virement instantané.");
            }
            covered(c, t.debitPoste, t.amount);
            return t;
        }
    }

    static JsonObject confirmation(Customer c, Transfer t) {
        JsonObject debit = new JsonObject();
        debit.addProperty("numeroCompte", Customer.text(t.debit, "numero"));
        debit.addProperty("libelle", Customer.text(t.debitPoste, "libelle"));
        debit.addProperty("formatAffichage", Customer.text(t.debitPoste, "libelle") + " - " + Customer.formate(Customer.text(t.debit, "numero")));
        debit.addProperty("description", "n° " + Customer.formate(Customer.text(t.debit, "numero")));
        JsonObject credit = new JsonObject();
        credit.addProperty("libelle", t.creditName);
        if (t.credit != null) {
            credit.addProperty("numeroCompte", Customer.text(t.credit, "numero"));
            credit.addProperty("formatAffichage", t.creditName + " - " + Customer.formate(Customer.text(t.credit, "numero")));
            credit.addProperty("description", "n° " + Customer.formate(Customer.text(t.credit, "numero")));
        } else {
            credit.addProperty("iban", t.creditIban);
            credit.addProperty("iban4", t.creditIban.substring(t.creditIban.length() - 4));
            credit.addProperty("formatAffichage", t.creditName + " - " + t.creditIban);
        }
        JsonObject answer = new JsonObject();
        answer.add("entiteDebiteur", debit);
        answer.add("entiteCrediteur", credit);
        answer.add("montant", Customer.somme(t.amount, Customer.text(t.debitPoste, "devise")));
        answer.addProperty("motif", t.motif);
        answer.addProperty("dateEffet", Math.max(t.date, Customer.day(0)));
        answer.addProperty("dateEcheance", Math.max(t.date, Customer.day(0)));
        answer.addProperty("instantPayment", t.instant);
        return answer;
    }

    static JsonArray debitAccounts(Customer c) {
        JsonArray accounts = new JsonArray();
        for (JsonElement e : c.comptes()) {
            accounts.add(transferable(c, e.getAsJsonObject()));
        }
        return accounts;
    }

    /** The account with its postes but its housing savings plans (PEL, 080): those are paid in by their own transfer. */
    static JsonObject transferable(Customer c, JsonObject compte) {
        JsonObject account = AccountRoutes.accountWithPostes(c, compte);
        JsonArray postes = account.getAsJsonArray("postes");
        for (int i = postes.size() - 1; i >= 0; i--) {
            if (PEL.equals(Customer.text(postes.get(i).getAsJsonObject(), "codeNature"))) {
                postes.remove(i);
            }
        }
        return account;
    }

    static final String PEL = "080";

    /** The account's housing savings plan, known by the account number. */
    static JsonObject pel(Customer c, String numero) {
        JsonObject poste = c.poste(AccountRoutes.known(c, numero), PEL);
        if (poste == null) {
            throw new Refusal("-1", "Plan épargne logement inconnu.");
        }
        return poste;
    }

    /** What may still be paid in: up to the ceiling of deposits (the interest does not count). */
    static double pelRoom(JsonObject pel) {
        return Customer.round(pel.get("plafond").getAsDouble() - pel.get("dejaVerse").getAsDouble());
    }

    /** A PEL as the app reads it (Poste and PEL models): the poste, its limits and its contract. */
    static JsonObject pelDetail(Customer c, JsonObject compte, JsonObject pel) {
        JsonObject p = c.poste(compte, pel, 0);
        p.addProperty("numeroPoste", PEL);
        p.add("libellePoste", pel.get("libelle"));
        p.add("titulairePoste", compte.get("intitule"));
        p.add("libelleTitulaire", compte.get("intitule"));
        p.add("virementMin", Customer.somme(pel.get("versementMin").getAsDouble(), "EUR"));
        p.add("virementMax", Customer.somme(pelRoom(pel), "EUR"));
        p.add("dejaVerse", Customer.somme(pel.get("dejaVerse").getAsDouble(), "EUR"));
        p.addProperty("dateOuverture", Customer.day(pel.get("ouvertureJour").getAsInt()));
        p.addProperty("dateEcheancePEL", Customer.day(pel.get("echeanceJour").getAsInt()));
        List<JsonObject> ops = c.operations(pel);
        p.addProperty("derniereOperation", ops.isEmpty() ? Customer.day(pel.get("ouvertureJour").getAsInt()) : ops.get(0).get("dateOperation").getAsLong());
        JsonObject auto = pel.getAsJsonObject("versementAuto");
        p.add("montantVirAuto", Customer.somme(auto.get("montant").getAsDouble(), "EUR"));
        p.add("montantOperation", p.get("montantVirAuto"));
        p.add("libellePeriodicite", auto.get("periodicite"));
        JsonObject periodicite = new JsonObject();
        periodicite.add("codePeriodicite", auto.get("code"));
        periodicite.add("libellePeriodicite", auto.get("periodicite"));
        p.add("periodiciteOperation", periodicite);
        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.LocalDate next = today.withDayOfMonth(auto.get("jour").getAsInt());
        next = next.isAfter(today) ? next : next.plusMonths(1);
        p.addProperty("dateProchainVirement", Customer.day((int) (next.toEpochDay() - today.toEpochDay())));
        p.add("dateProchainTraitement", p.get("dateProchainVirement"));
        return p;
    }

    /** The fee of an instant transfer (virementInstantane in the data). */
    static double instantFee(Customer c) {
        return c.data.getAsJsonObject("virementInstantane").get("tarif").getAsDouble();
    }

    /** Whether the bank of this IBAN takes instant transfers: its bank code among the data's reachable banks. */
    static boolean reachable(Customer c, String iban) {
        String code = Customer.digits(iban).toUpperCase();
        return code.length() > 9 && Customer.array(c.data.getAsJsonObject("virementInstantane"), "banquesJoignables").contains(new JsonPrimitive(code.substring(4, 9)));
    }

    /** The beneficiaries (or the charities a donation goes to, "associations") as the app's ExternalAccount. */
    static JsonArray beneficiaries(Customer c, String kind) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(c.data, kind)) {
            JsonObject b = e.getAsJsonObject();
            String iban = Customer.text(b, "iban");
            JsonObject a = new JsonObject();
            a.add("id", b.get("id"));
            a.add("idBeneficiaire", b.get("id"));
            a.add("iban", b.get("iban"));
            a.addProperty("iban4", iban.substring(iban.length() - 4));
            a.add("bic", b.get("bic"));
            a.add("libelle", b.get("nom"));
            a.add("nomOuRaisonSociale", b.get("nom"));
            a.addProperty("externe", true);
            a.addProperty("interne", false);
            a.add("virementMax", Customer.somme(b.get("plafond").getAsDouble(), "EUR"));
            a.add("plafondMensuel", Customer.somme(b.get("plafond").getAsDouble(), "EUR"));
            a.add("monnaie", Customer.monnaie("EUR"));
            list.add(a);
        }
        return list;
    }

    /** "1 250,50" or "1250.5" → 1250.5; anything unreadable is NaN. */
    static double amount(String text) {
        try {
            return Double.parseDouble(text.replace("\u00a0", "").replace(" ", "").replace(',', '.'));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** ISO 13616 check: the IBAN moved by four characters, letters as numbers, modulo 97 is 1. */
    static boolean validIban(String iban) {
        if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{10,30}")) {
            return false;
        }
        String moved = iban.substring(4) + iban.substring(0, 4);
        int mod = 0;
        for (char ch : moved.toCharArray()) {
            int v = Character.isDigit(ch) ? ch - '0' : ch - 'A' + 10;
            mod = (v > 9 ? mod * 100 + v : mod * 10 + v) % 97;
        }
        return mod == 1;
    }
}
