// The stand-in bank server: the everyday services' calls (cheque books, foreign cash, balance alerts, tutorials) and the hand-offs to partner sites.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import server.BankServer.Refusal;

class ServiceRoutes {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    static void register(BankServer s) {
        Customer c = s.customer;

        // The RIB as a PDF, attached when the IBAN is shared.
        s.on("GET", "/rest/Account/account/{numero}/iban/pdf", call -> {
            JsonObject compte = AccountRoutes.known(c, call.var("numero"));
            String iban = Customer.digits(Customer.text(compte, "iban"));
            return Pdf.of("Relevé d'identité bancaire", "Titulaire : " + Customer.text(compte, "intitule"),
                    "Compte : " + Customer.formate(Customer.text(compte, "numero")), "IBAN : " + iban.replaceAll("(.{4})(?!$)", "$1 "),
                    "BIC : " + Customer.text(compte, "bic"));
        });

        // Cheque books: the types the account may order; an order is listed with the pending requests.
        s.on("POST", "/applications/commande/chequier/typesChequiersEligibles/{numero}", call -> eligibleCheckBooks(c, call.var("numero")));
        s.on("POST", "/applications/commande/chequier/demande", call -> {
            String numero = Customer.text(AccountRoutes.known(c, call.field("compte")), "numero");
            String type = call.field("type");
            if (!eligibleCheckBooks(c, numero).contains(new JsonPrimitive(type == null ? "" : type))) {
                throw new Refusal("-1", "Ce chéquier ne peut pas être commandé sur ce compte.");
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("numeroCompte", numero);
            detail.addProperty("nombre", call.field("nombre"));
            detail.addProperty("type", Customer.text(c.data.getAsJsonObject("typesChequiers"), type));
            return request(c, "Commande de chéquiers", detail);
        });

        // Foreign cash: the rates of the day; an order is priced, then confirmed and listed with the pending requests.
        s.on("GET", "/applications/commande/devise/liste", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "devises")) {
                JsonObject d = e.getAsJsonObject().deepCopy();
                d.addProperty("libelle", Customer.text(d, "nom"));
                d.addProperty("nbDeciamles", 2);
                d.addProperty("dateMajCours", LocalDate.now().format(DAY));
                list.add(d);
            }
            return list;
        });
        s.on("POST", "/applications/commande/devise/demande", call -> {
            JsonObject compte = bySur9(c, call.field("compte"));
            JsonObject devise = devise(c, call.field("codeDevise"));
            double euros = Customer.round(TransferRoutes.amount(call.field("montant")));
            double max = c.data.get("commandeDeviseMax").getAsDouble();
            if (!(euros > 0) || euros > max) {
                throw new Refusal("-1", "Le montant de la commande doit être compris entre 0 et " + (int) max + " €.");
            }
            JsonObject poste = c.poste(compte, "000");
            if (poste == null || c.solde(poste) < euros) {
                throw new Refusal("-2", "Le solde du compte ne permet pas cette commande.");
            }
            boolean sell = "1".equals(call.field("sens"));
            double rate = Double.parseDouble(Customer.text(devise, sell ? "coursVenteBillet" : "coursAchatBillet"));
            JsonObject order = new JsonObject();
            order.addProperty("statut", "A_CONFIRMER");
            order.addProperty("type", sell ? "VENTE" : "ACHAT");
            order.addProperty("numeroCompte", Customer.text(compte, "numero"));
            order.addProperty("libelleTiers", Customer.text(compte, "intitule"));
            order.addProperty("valeurEuro", euros);
            order.addProperty("valeurDevise", Math.round(euros * rate));
            order.addProperty("coursVente", rate);
            JsonObject currency = devise.deepCopy();
            order.add("devise", currency);
            order.addProperty("dateDispoDebut", LocalDate.now().plusDays(3).format(DAY));
            order.addProperty("dateDispoFin", LocalDate.now().plusDays(17).format(DAY));
            JsonObject agence = AdvisorRoutes.agency(c, Customer.text(Customer.array(c.data, "conseillers").get(0).getAsJsonObject(), "peo"));
            JsonObject delivery = new JsonObject();
            delivery.addProperty("libelle", "Agence " + Customer.text(agence, "title"));
            delivery.addProperty("adresse", Customer.text(agence, "street") + " " + Customer.text(agence, "zipCode") + " " + Customer.text(agence, "town"));
            order.add("peoDeLivraison", delivery);
            order.addProperty("session", call.session.id);
            c.data.add("commandeDevise", order);
            JsonObject answer = order.deepCopy();
            answer.remove("session");
            return answer;
        });
        s.on("POST", "/applications/commande/devise/confirmation", call -> {
            JsonObject order = c.data.getAsJsonObject("commandeDevise");
            if (order == null || !call.session.id.equals(Customer.text(order, "session"))) {
                throw new Refusal("-1", "Aucune commande de devises à confirmer.");
            }
            c.data.remove("commandeDevise");
            order.remove("session");
            JsonObject poste = c.poste(c.compte(Customer.text(order, "numeroCompte")), "000");
            double euros = order.get("valeurEuro").getAsDouble();
            if (c.solde(poste) < euros) {
                throw new Refusal("-2", "Le solde du compte ne permet pas cette commande.");
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("numeroCompte", Customer.text(order, "numeroCompte"));
            detail.addProperty("leMontant", order.get("valeurDevise").getAsLong() + " " + Customer.text(order.getAsJsonObject("devise"), "code"));
            request(c, "Commande de devises", detail);
            order.addProperty("statut", "CONFIRMEE");
            return order;
        });

        // Balance alerts, one per current account: thresholds, e-mails, daily or monthly.
        s.on("GET", "/rest/Account/accounts/comptesAVue", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : c.comptes()) {
                if (c.poste(e.getAsJsonObject(), "000") != null) {
                    list.add(c.account(e.getAsJsonObject()));
                }
            }
            return list;
        });
        s.on("GET", "/applications/alerteSolde/getAlerte/{numero}", call -> alert(c, call.var("numero")));
        s.on("POST", "/applications/alerteSolde/modificationAlerte", call -> {
            JsonObject alert = alert(c, call.field("compte"));
            boolean active = "oui".equals(call.field("activite"));
            String mini = call.field("seuilMini"), maxi = call.field("seuilMaxi");
            Double low = threshold(mini), high = threshold(maxi);
            if (active && low == null && high == null) {
                throw new Refusal("-1", "Veuillez renseigner au moins un seuil.");
            }
            if (low != null && high != null && low >= high) {
                throw new Refusal("-2", "Le seuil minimum doit être inférieur au seuil maximum.");
            }
            alert.addProperty("activite", active ? "oui" : "non");
            alert.addProperty("seuilMini", mini == null ? "" : mini.trim());
            alert.addProperty("seuilMaxi", maxi == null ? "" : maxi.trim());
            alert.addProperty("email1Select", "oui".equals(call.field("email1Select")) ? "oui" : "non");
            alert.addProperty("email2Select", "oui".equals(call.field("email2Select")) ? "oui" : "non");
            alert.addProperty("periodicite", "M".equals(call.field("periodicite")) ? "M" : "J");
            alert.remove("email1");
            alert.remove("email2");
            JsonArray alerts = Customer.array(c.data, "alertesSolde");
            alerts.remove(stored(c, Customer.text(alert, "compte")));
            alerts.add(alert);
            return alert;
        });

        s.on("GET", "/applications/tutorial", call -> Customer.array(c.data, "tutoriels").deepCopy());

        // Hand-offs: the partner site's address and a one-time token for it. The exchange wants the MIF questionnaire.
        s.on("GET", "/applications/SSO/linebourse", call -> {
            if (!c.data.get("questionnaireMIF").getAsBoolean()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("mif", true);
                return answer;
            }
            return handOff(s, c, "linebourse");
        });
        s.on("GET", "/applications/SSO/assuauto", call -> handOff(s, c, "assuauto"));
        s.on("GET", "/applications/SSO/assumrpro", call -> handOff(s, c, "assumrpro"));
        s.on("GET", "/applications/SSO/getMoneypitchURL", call -> {
            JsonObject answer = handOff(s, c, "moneypitch");
            answer.addProperty("url", Customer.text(answer, "url") + "?token=" + Customer.text(answer, "token"));
            return answer;
        });
    }

    static JsonArray eligibleCheckBooks(Customer c, String numero) {
        JsonElement types = c.data.getAsJsonObject("chequiersEligibles").get(Customer.text(AccountRoutes.known(c, numero), "numero"));
        return types == null ? new JsonArray() : types.getAsJsonArray().deepCopy();
    }

    /** Adds a request to the pending ones (GET /applications/enAttente/demandes), dated today. */
    static JsonObject request(Customer c, String objet, JsonObject detail) {
        JsonObject d = new JsonObject();
        d.addProperty("objet", objet);
        d.addProperty("etat", "En cours");
        d.addProperty("jour", 0);
        d.add("detail", detail);
        Customer.array(c.data, "demandes").add(d);
        return detail;
    }

    /** The account whose number starts with these 9 digits. */
    static JsonObject bySur9(Customer c, String sur9) {
        for (JsonElement e : c.comptes()) {
            String numero = Customer.digits(Customer.text(e.getAsJsonObject(), "numero"));
            if (sur9 != null && sur9.length() == 9 && numero.startsWith(sur9)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Compte inconnu.");
    }

    static JsonObject devise(Customer c, String code) {
        for (JsonElement e : Customer.array(c.data, "devises")) {
            if (Customer.text(e.getAsJsonObject(), "code").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Devise inconnue.");
    }

    static JsonObject stored(Customer c, String numero) {
        for (JsonElement e : Customer.array(c.data, "alertesSolde")) {
            if (Customer.text(e.getAsJsonObject(), "compte").equals(numero)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The account's alert, or an inactive one; the e-mails are the customer's current ones. */
    static JsonObject alert(Customer c, String numero) {
        JsonObject compte = AccountRoutes.known(c, numero);
        if (c.poste(compte, "000") == null) {
            throw new Refusal("-1", "Les alertes ne concernent que les comptes à vue.");
        }
        JsonObject alert = stored(c, Customer.text(compte, "numero"));
        if (alert == null) {
            alert = new JsonObject();
            alert.addProperty("compte", Customer.text(compte, "numero"));
            alert.addProperty("activite", "non");
            alert.addProperty("seuilMini", "");
            alert.addProperty("seuilMaxi", "");
            alert.addProperty("periodicite", "J");
            alert.addProperty("email1Select", "non");
            alert.addProperty("email2Select", "non");
        }
        alert = alert.deepCopy();
        alert.addProperty("email1", Customer.text(c.profile(), "emailPerso"));
        alert.addProperty("email2", Customer.text(c.profile(), "emailPro"));
        return alert;
    }

    /** A threshold in euros, null when blank. */
    static Double threshold(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new Refusal("-3", "Seuil invalide : " + text);
        }
    }

    static JsonObject handOff(BankServer s, Customer c, String service) {
        JsonObject answer = new JsonObject();
        answer.addProperty("url", Customer.text(c.data.getAsJsonObject("sso"), service));
        answer.addProperty("token", s.newToken());
        JsonObject issued = answer.deepCopy();
        issued.addProperty("service", service);
        Customer.array(c.data, "jetonsSSO").add(issued);
        return answer;
    }
}
