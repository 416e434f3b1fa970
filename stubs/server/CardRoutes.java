// The stand-in bank server: the customer's cards (list, limits and their use, lock, opposition, PIN, travel,
// geo-blocking, currencies, merchant check) and the requests they leave in "Suivi de mes demandes".
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import server.BankServer.Refusal;

/**
 * A card is addressed by its place ("index") in the list of the customer's cards, the same in every list the
 * app asks for. Its payments ("CB ...") and withdrawals ("RETRAIT ...") are the operations of its account's
 * main poste; an operation with a "carte" field (last four digits) belongs to that card, one without to the
 * account's first card. Limits run over rolling periods: 30 days for payments, 7 for withdrawals. A card of the
 * customer's minor child ("mineur", its holder's own "titulaire") is listed to the logins whose profile shows the
 * children's cards (activationCartesMineurs) only; it comes last in the data, so the others keep their place for all.
 */
class CardRoutes {

    static final int PAYMENT_DAYS = 30, WITHDRAWAL_DAYS = 7;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final SecureRandom RANDOM = new SecureRandom();

    static void register(BankServer s) {
        Customer c = s.customer;
        for (String path : new String[]{"/applications/bredetmoi/cartes", "/applications/paiementsCarte/liste",
                "/applications/paiementsCarte/listeExcludeWizz", "/applications/cartes/liste/{usage}"}) {
            s.on("GET", path, call -> cards(c, call.session));
        }

        // carteVerrouillee tells the card's state as the app shows it: N (unlocked) asks to lock, Y to unlock.
        s.on("POST", "/applications/cartes/demandeVerrouillageCarte/confirmation", call -> {
            JsonObject card = card(c, call.field("index"));
            boolean lock = "N".equals(call.field("carteVerrouillee"));
            card.addProperty("verrouillee", lock);
            demande(c, card, lock ? "Verrouillage temporaire carte bancaire" : "Déverrouillage carte bancaire", new JsonObject());
            return new JsonObject();
        });

        // Limits: what is used and available day by day, the amounts the card may have, the change.
        s.on("GET", "/applications/cartes/{index}/consulterListeEncoursPlafondRetraitPaiement", call -> limits(c, card(c, call.var("index"))));
        s.on("POST", "/applications/cartes/plafondCarte/initialisation", call -> new JsonObject());
        s.on("POST", "/applications/cartes/{index}/consulterListePlafondsAutorises", call -> {
            JsonObject allowed = card(c, call.var("index")).getAsJsonObject("plafondsAutorises");
            JsonObject answer = new JsonObject();
            JsonArray paiement = new JsonArray();
            for (JsonElement amount : allowed.getAsJsonArray("paiement")) {
                paiement.add(allowedLimit(amount.getAsDouble(), amount.getAsDouble()));
            }
            JsonArray retrait = new JsonArray();
            for (JsonElement pair : allowed.getAsJsonArray("retrait")) {
                retrait.add(allowedLimit(pair.getAsJsonArray().get(0).getAsDouble(), pair.getAsJsonArray().get(1).getAsDouble()));
            }
            answer.add("plafondsPaiementAutorise", paiement);
            answer.add("plafondsRetraitAutorise", retrait);
            return answer;
        });
        // Changing one limit only: the bank offers to change the other one too.
        s.on("GET", "/applications/cartes/plafondCarte/demande/{index}/{type}", call -> {
            card(c, call.var("index"));
            JsonObject answer = new JsonObject();
            answer.addProperty("demandeAutreModif", !call.var("type").isEmpty());
            return answer;
        });
        s.on("POST", "/applications/cartes/plafondCarte/confirmation", call -> changeLimits(c, call));

        // Opposition: the card is blocked for good and a new card with a new number replaces it.
        s.on("POST", "/applications/cartes/demandeOppositionCarte/verifierEligibiliteOpposition", call ->
                new JsonPrimitive(createdToday(card(c, call.field("index"))) ? "NON_ELIGIBLE_JOUR_J" : "ELIGIBLE"));
        s.on("POST", "/applications/cartes/demandeOppositionCarte/consulterMotifOpposition", call -> {
            card(c, call.field("index"));
            JsonArray motifs = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "motifsOpposition")) {
                JsonObject m = e.getAsJsonObject().deepCopy();
                m.addProperty("flagAffichage", true);
                motifs.add(m);
            }
            return motifs;
        });
        s.on("POST", "/applications/cartes/demandeOppositionCarte/confirmation", call -> oppose(c, call.field("index"), call.field("indexMotif")));

        // Forgotten PIN: a reminder is posted to the account's address, one request at a time.
        s.on("POST", "/applications/gestionAdressesCompte/consulterAdresseCourrierDUnCompte", call -> {
            JsonObject compte = AccountRoutes.known(c, call.field("numeroDeCompte"));
            JsonObject p = c.profile();
            JsonObject lines = new JsonObject();
            lines.addProperty("adresseLigne4", Customer.text(compte, "intitule"));
            lines.addProperty("adresseLigne5", Customer.text(p, "adresse"));
            lines.addProperty("adresseLigne6", Customer.text(p, "codePostal") + " " + Customer.text(p, "ville"));
            JsonObject answer = new JsonObject();
            answer.add("adresseLigne", lines);
            return answer;
        });
        s.on("POST", "/applications/cartes/demandeCodeConfidentiel/confirmation", call -> {
            JsonObject card = card(c, call.field("index"));
            if (card.has("codeDemandeLe") && card.get("codeDemandeLe").getAsLong() > Customer.day(-WITHDRAWAL_DAYS)) {
                throw new Refusal("40033", "Une demande de code confidentiel est déjà en cours pour cette carte : le courrier vous parviendra sous 7 jours.");
            }
            card.addProperty("codeDemandeLe", Customer.day(0));
            demande(c, card, "Confirmation de code confidentiel", new JsonObject());
            return new JsonObject();
        });

        // The PIN shown on screen: an ISO 9564 format 2 block, triple-DES encrypted under a fresh transport key.
        s.on("POST", "/applications/cartes/smartPin", call -> {
            String pin = Customer.text(card(c, call.field("index")), "pin");
            StringBuilder block = new StringBuilder("2").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
            while (block.length() < 16) {
                block.append('F');
            }
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            JsonObject answer = new JsonObject();
            answer.addProperty("pinBlock", hex(tripleDes(key, unhex(block.toString()))));
            answer.addProperty("ktk", hex(key));
            return answer;
        });

        // Travel: the countries, one declaration at a time per card, a confirmation in the mail box.
        s.on("GET", "/applications/paiementsCarte/voyage/pays", call -> Customer.array(c.data, "pays").deepCopy());
        s.on("POST", "/applications/paiementsCarte/voyage/{index}/declare/eligibility", call -> {
            for (JsonElement v : Customer.array(card(c, call.var("index")), "voyages")) {
                LocalDate end = LocalDate.parse(Customer.text(v.getAsJsonObject(), "dateFin"), DAY);
                if (!end.isBefore(LocalDate.now())) {
                    throw new Refusal("100201", "Un voyage est déjà déclaré pour cette carte du " + Customer.text(v.getAsJsonObject(), "dateDebut")
                            + " au " + Customer.text(v.getAsJsonObject(), "dateFin") + ".");
                }
            }
            return new JsonObject();
        });
        s.on("POST", "/applications/paiementsCarte/voyage/{index}/declare", call -> declareTravel(c, call));

        // Geo-blocking: the regions where payments are refused and the remote payments switch (3 blocked, 0 allowed).
        s.on("GET", "/applications/paiementsCarte/zonesGeographiques", call -> Customer.array(c.data, "zonesGeographiques").deepCopy());
        s.on("GET", "/applications/paiementsCarte/options/{index}", call -> {
            JsonObject card = card(c, call.var("index"));
            JsonObject options = new JsonObject();
            options.addProperty("flagOptionInhibition", card.get("paiementDistanceBloque").getAsBoolean() ? "3" : "0");
            options.add("zonesBloquees", Customer.array(card, "zonesBloquees").deepCopy());
            return options;
        });
        s.on("POST", "/applications/paiementsCarte/modification/{index}", call -> {
            JsonObject card = card(c, call.var("index"));
            JsonArray zones = new JsonArray();
            for (JsonElement z : call.json().has("zonesBloquees") ? call.json().getAsJsonArray("zonesBloquees") : new JsonArray()) {
                if (!region(c, z.getAsString())) {
                    throw new Refusal("-1", "Zone géographique inconnue : " + z.getAsString());
                }
                zones.add(z.getAsString());
            }
            card.add("zonesBloquees", zones);
            card.addProperty("paiementDistanceBloque", "3".equals(call.field("flagOptionInhibition")));
            JsonObject detail = new JsonObject();
            detail.add("zonesGeoblocking", zones.deepCopy());
            demande(c, card, "Paramétrage carte - Paiements à distance et opérations à l’étranger", detail);
            return new JsonPrimitive(true);
        });

        // Multi-currency cards: each currency switched on or off.
        s.on("GET", "/applications/cartes/{index}/devises", call -> devises(card(c, call.var("index"))));
        s.on("POST", "/applications/cartes/{index}/devises/statut", call -> {
            JsonObject card = card(c, call.var("index"));
            devises(card);
            for (JsonElement e : call.json().getAsJsonArray("devises")) {
                JsonObject asked = e.getAsJsonObject();
                devise(card, Customer.text(asked, "code")).addProperty("active", asked.get("active").getAsBoolean());
                demande(c, card, (asked.get("active").getAsBoolean() ? "Activation devise " : "Désactivation devise ") + Customer.text(asked, "code"), new JsonObject());
            }
            JsonArray answer = devises(card);
            for (JsonElement e : answer) {
                e.getAsJsonObject().addProperty("status", true);
            }
            return answer;
        });

        // Merchant check: the customer names a card payment (amount, day, name on the statement).
        s.on("POST", "/applications/cartes/operationCarte/initialisation", call -> new JsonObject());
        s.on("POST", "/applications/cartes/operationCarte/demande", call -> {
            payment(c, call);
            return new JsonObject();
        });
        s.on("POST", "/applications/cartes/operationCarte/confirmation", call -> {
            JsonObject op = payment(c, call);
            JsonObject detail = new JsonObject();
            detail.addProperty("leMontant", call.field("leMontant"));
            detail.addProperty("nomCommercant", call.field("nomCommercant"));
            detail.addProperty("laDate", call.field("laDate"));
            detail.addProperty("leLibelle", Customer.text(op, "libelle"));
            return new JsonPrimitive(Customer.text(demande(c, card(c, call.field("laCarte")), "Renseignement sur une opération carte", detail), "id"));
        });
    }

    static JsonObject card(Customer c, String index) {
        JsonArray cards = Customer.array(c.data, "cartes");
        try {
            return cards.get(Integer.parseInt(index)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Carte inconnue.");
        }
    }

    static String shown(JsonObject card) {
        String numero = Customer.text(card, "numero");
        return numero.substring(0, 4) + " •••• •••• " + numero.substring(numero.length() - 4);
    }

    static boolean createdToday(JsonObject card) {
        return card.has("creeLe") && card.get("creeLe").getAsLong() >= Customer.day(0);
    }

    /** What the card spent ("CB ") or withdrew ("RETRAIT ") over the days from..to (days from today, inclusive). */
    static double spent(Customer c, JsonObject card, String prefix, int from, int to) {
        JsonObject compte = c.compte(Customer.text(card, "compte"));
        String last4 = Customer.text(card, "numero").substring(12);
        boolean first = card == firstCard(c, Customer.text(card, "compte"));
        double sum = 0;
        for (JsonObject op : c.operations(c.poste(compte, "000"))) {
            long d = op.get("dateOperation").getAsLong();
            boolean mine = op.has("carte") ? last4.equals(Customer.text(op, "carte")) : first;
            if (mine && Customer.text(op, "libelle").startsWith(prefix) && op.get("montant").getAsDouble() < 0
                    && d >= Customer.day(from) && d < Customer.day(to + 1)) {
                sum -= op.get("montant").getAsDouble();
            }
        }
        return Customer.round(sum);
    }

    static JsonObject firstCard(Customer c, String compte) {
        for (JsonElement e : Customer.array(c.data, "cartes")) {
            if (Customer.digits(compte).equals(Customer.digits(Customer.text(e.getAsJsonObject(), "compte")))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Each card the session's login sees with what it used of its limits over their rolling periods. */
    static JsonArray cards(Customer c, BankServer.Session session) {
        JsonElement minors = LoginRoutes.profile(c, LoginRoutes.login(c, session)).get("activationCartesMineurs");
        JsonArray list = new JsonArray();
        for (JsonElement e : Customer.array(c.data, "cartes")) {
            JsonObject card = e.getAsJsonObject();
            boolean mineur = card.has("mineur") && card.get("mineur").getAsBoolean();
            if (mineur && (minors == null || !minors.getAsBoolean())) {
                continue;
            }
            JsonObject compte = c.compte(Customer.text(card, "compte"));
            double payments = spent(c, card, "CB ", 1 - PAYMENT_DAYS, 0);
            double withdrawals = spent(c, card, "RETRAIT ", 1 - WITHDRAWAL_DAYS, 0);
            JsonObject a = new JsonObject();
            a.addProperty("libelle", Customer.text(card, "type"));
            a.addProperty("type", Customer.text(card, "type"));
            a.addProperty("titulaire", card.has("titulaire") ? Customer.text(card, "titulaire") : Customer.text(compte, "intitule"));
            a.addProperty("carteMineur", mineur);
            a.addProperty("numeroCarteAff", shown(card));
            a.addProperty("numeroFormat", shown(card));
            a.addProperty("numCompte", Customer.text(compte, "numero"));
            a.addProperty("numeroCompte", Customer.text(compte, "numero"));
            a.addProperty("montantEncours", payments);
            a.addProperty("montantDisponible", Customer.round(card.get("plafondPaiement").getAsDouble() - payments));
            a.addProperty("retraitEnCours", withdrawals);
            a.addProperty("retraitDisponible", Customer.round(card.get("plafondRetrait").getAsDouble() - withdrawals));
            a.add("plafondPaiement", limit(card.get("plafondPaiement").getAsDouble(), PAYMENT_DAYS));
            a.addProperty("carteVerrouillee", card.get("verrouillee").getAsBoolean());
            a.addProperty("carteCreeJourJ", createdToday(card));
            for (String button : new String[]{"activationBoutonVerrouDeverrouCarte", "activationBoutonOppositionCarte", "activationBoutonGererPlafond",
                    "activationBoutonDemandeCodeConfidentiel", "activationBoutonGererPaiement", "activationVoyageCB", "activationBoutonVerifierCommercant",
                    "activationSmartPin", "activationPaiementGlissantInfo", "activationRetraitGlissantInfo"}) {
                a.addProperty(button, true);
            }
            a.addProperty("activationMultiDevises", card.has("devises"));
            boolean p3f = false;
            for (JsonElement purchase : Customer.array(c.data, "p3f")) {
                p3f |= Customer.text(card, "numero").equals(Customer.text(purchase.getAsJsonObject(), "carte"));
            }
            a.addProperty("activationP3F", p3f);
            list.add(a);
        }
        return list;
    }

    static JsonObject limit(double amount, int days) {
        JsonObject l = new JsonObject();
        l.addProperty("montantPlafond", amount);
        l.addProperty("periodeGlissante", days);
        return l;
    }

    static JsonObject allowedLimit(double internal, double international) {
        JsonObject l = new JsonObject();
        l.addProperty("montantInterneGroupe", internal);
        l.addProperty("montantInternational", international);
        return l;
    }

    static JsonObject withdrawalLimits(JsonObject card) {
        double global = card.get("plafondRetrait").getAsDouble();
        JsonObject w = new JsonObject();
        w.addProperty("montantPlafond", global);
        w.add("plafondRetraitGlobal", limit(global, WITHDRAWAL_DAYS));
        w.add("plafondRetraitNational", limit(global, WITHDRAWAL_DAYS));
        w.add("plafondRetraitInterneGroupe", limit(global, WITHDRAWAL_DAYS));
        w.add("plafondRetraitInternational", limit(card.get("plafondRetraitInternational").getAsDouble(), WITHDRAWAL_DAYS));
        return w;
    }

    /**
     * The limits and, for each coming day of their period, what the card will have used and have left then
     * (the payments of the period ending that day that are already booked).
     */
    static JsonObject limits(Customer c, JsonObject card) {
        double payment = card.get("plafondPaiement").getAsDouble();
        double withdrawal = card.get("plafondRetrait").getAsDouble();
        double international = card.get("plafondRetraitInternational").getAsDouble();
        JsonArray payments = new JsonArray();
        for (int d = 0; d < PAYMENT_DAYS; d++) {
            double used = spent(c, card, "CB ", d + 1 - PAYMENT_DAYS, 0);
            JsonObject day = new JsonObject();
            day.addProperty("dateCalendrier", Customer.day(d));
            day.addProperty("montantEncours", used);
            day.addProperty("montantDisponible", Customer.round(Math.max(0, payment - used)));
            payments.add(day);
        }
        JsonArray withdrawals = new JsonArray();
        for (int d = 0; d < WITHDRAWAL_DAYS; d++) {
            double used = spent(c, card, "RETRAIT ", d + 1 - WITHDRAWAL_DAYS, 0);
            double left = Customer.round(Math.max(0, withdrawal - used));
            JsonObject day = new JsonObject();
            day.addProperty("dateCalendrier", Customer.day(d));
            day.addProperty("montantEncours", used);
            day.addProperty("montantDisponible", left);
            day.addProperty("montantNationalDisponible", left);
            day.addProperty("montantInternationalEncours", 0.0);
            day.addProperty("montantInternationalDisponible", Math.min(international, left));
            withdrawals.add(day);
        }
        JsonObject encours = new JsonObject();
        encours.add("encoursPaiement", payments);
        encours.add("encoursRetrait", withdrawals);
        JsonObject answer = new JsonObject();
        answer.add("plafondPaiement", limit(payment, PAYMENT_DAYS));
        answer.add("listePlafondRetraitDTO", withdrawalLimits(card));
        answer.add("listeEncours", encours);
        answer.add("montantEncours", payments.get(0).getAsJsonObject().get("montantEncours"));
        answer.add("montantDisponible", payments.get(0).getAsJsonObject().get("montantDisponible"));
        answer.addProperty("activationBoutonModificationPlafondPaiement", true);
        answer.addProperty("activationBoutonModificationPlafondRetrait", true);
        return answer;
    }

    /** Sets the limits asked for, each one of the amounts the card may have. */
    static JsonObject changeLimits(Customer c, BankServer.Call call) {
        JsonObject card = card(c, call.field("laCarte"));
        JsonObject allowed = card.getAsJsonObject("plafondsAutorises");
        String payment = call.field("lePlafond"), withdrawal = call.field("lePlafondRetrait");
        if (payment == null && withdrawal == null) {
            throw new Refusal("-1", "Aucun plafond à modifier.");
        }
        JsonArray pair = null;
        if (withdrawal != null) {
            for (JsonElement p : allowed.getAsJsonArray("retrait")) {
                if (p.getAsJsonArray().get(0).getAsDouble() == Double.parseDouble(withdrawal)) {
                    pair = p.getAsJsonArray();
                }
            }
            if (pair == null) {
                throw new Refusal("-1", "Ce plafond de retrait n'est pas autorisé pour cette carte.");
            }
        }
        if (payment != null && !allowed.getAsJsonArray("paiement").contains(new JsonPrimitive(Double.parseDouble(payment)))
                && !allowed.getAsJsonArray("paiement").contains(new JsonPrimitive((int) Double.parseDouble(payment)))) {
            throw new Refusal("-1", "Ce plafond de paiement n'est pas autorisé pour cette carte.");
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("leLibelle", Customer.text(card, "type") + " " + shown(card));
        if (payment != null) {
            detail.addProperty("lePlafond", card.get("plafondPaiement").getAsString());
            detail.addProperty("nouveauPlafond", payment);
            card.addProperty("plafondPaiement", Double.parseDouble(payment));
        }
        if (pair != null) {
            card.addProperty("plafondRetrait", pair.get(0).getAsDouble());
            card.addProperty("plafondRetraitInternational", pair.get(1).getAsDouble());
            detail.add("listePlafondRetrait", withdrawalLimits(card));
        }
        demande(c, card, payment != null && pair != null ? "Modification plafond de paiement et de retrait"
                : payment != null ? "Modification plafond de paiement" : "Modification plafond de retrait", detail);
        return new JsonObject();
    }

    /** Blocks the card for good; a new card (new number, new PIN, same limits) takes its place, made today. */
    static JsonPrimitive oppose(Customer c, String index, String motif) {
        JsonObject card = card(c, index);
        String libelle = null;
        for (JsonElement m : Customer.array(c.data, "motifsOpposition")) {
            if (m.getAsJsonObject().get("code").getAsString().equals(motif)) {
                libelle = Customer.text(m.getAsJsonObject(), "libelle");
            }
        }
        if (libelle == null) {
            throw new Refusal("-1", "Motif d'opposition inconnu.");
        }
        JsonObject detail = new JsonObject();
        detail.addProperty("motifOpposition", libelle);
        detail.addProperty("reattributionCarteSuiteOpposition", true);
        demande(c, card, "Opposition carte bancaire", detail);
        JsonObject replacement = card.deepCopy();
        String numero = Customer.text(card, "numero");
        replacement.addProperty("numero", numero.substring(0, 6) + String.format("%010d", Math.floorMod(RANDOM.nextLong(), 10_000_000_000L)));
        replacement.addProperty("pin", String.format("%04d", RANDOM.nextInt(10_000)));
        replacement.addProperty("verrouillee", false);
        replacement.addProperty("creeLe", Customer.day(0));
        replacement.add("voyages", new JsonArray());
        Customer.array(c.data, "cartes").set(Integer.parseInt(index), replacement);
        return new JsonPrimitive("REATTRIBUTION_NOUVEAU_CODE");
    }

    static JsonObject declareTravel(Customer c, BankServer.Call call) {
        JsonObject card = card(c, call.var("index"));
        LocalDate start, end;
        try {
            start = LocalDate.parse(call.field("dateDebut"), DAY);
            end = LocalDate.parse(call.field("dateFin"), DAY);
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Dates de voyage invalides.");
        }
        if (end.isBefore(start) || start.isBefore(LocalDate.now())) {
            throw new Refusal("-1", "Les dates du voyage ne sont pas valides.");
        }
        JsonArray codes = call.json().has("list") ? call.json().getAsJsonArray("list") : new JsonArray();
        StringBuilder names = new StringBuilder();
        for (JsonElement code : codes) {
            String name = null;
            for (JsonElement p : Customer.array(c.data, "pays")) {
                if (code.getAsString().equals(Customer.text(p.getAsJsonObject(), "codeINSEE"))) {
                    name = Customer.text(p.getAsJsonObject(), "libellePays");
                }
            }
            if (name == null) {
                throw new Refusal("-1", "Pays inconnu : " + code.getAsString());
            }
            names.append(names.length() == 0 ? "" : ", ").append(name);
        }
        if (codes.size() == 0) {
            throw new Refusal("-1", "Aucune destination.");
        }
        JsonObject voyage = new JsonObject();
        voyage.addProperty("dateDebut", call.field("dateDebut"));
        voyage.addProperty("dateFin", call.field("dateFin"));
        voyage.add("pays", codes.deepCopy());
        Customer.array(card, "voyages").add(voyage);
        JsonObject mail = new JsonObject();
        mail.addProperty("idmsg", c.newId("m"));
        mail.addProperty("sens", "R");
        JsonArray advisors = Customer.array(c.data, "conseillers");
        if (advisors.size() > 0) {
            mail.add("idtiers", advisors.get(0).getAsJsonObject().get("identifiant"));
        }
        mail.addProperty("compte", Customer.text(card, "compte"));
        mail.addProperty("objet", "Déclaration de voyage");
        mail.addProperty("corpsContenu", "Bonjour, nous avons bien reçu la déclaration de voyage de votre carte " + shown(card) + " du "
                + call.field("dateDebut") + " au " + call.field("dateFin") + " (" + names + ").");
        mail.addProperty("lu", "N");
        mail.addProperty("popup", "N");
        mail.addProperty("date_message", LocalDate.now().toString());
        Customer.array(c.data, "messages").add(mail);
        return new JsonObject();
    }

    static boolean region(Customer c, String code) {
        for (JsonElement z : Customer.array(c.data, "zonesGeographiques")) {
            if (code.equalsIgnoreCase(Customer.text(z.getAsJsonObject(), "code"))) {
                return true;
            }
        }
        return false;
    }

    static JsonArray devises(JsonObject card) {
        if (!card.has("devises")) {
            throw new Refusal("-1", "Cette carte n'est pas une carte multidevises.");
        }
        return card.getAsJsonArray("devises").deepCopy();
    }

    static JsonObject devise(JsonObject card, String code) {
        for (JsonElement d : card.getAsJsonArray("devises")) {
            if (d.getAsJsonObject().get("code").getAsString().equals(code)) {
                return d.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Devise inconnue : " + code);
    }

    /** The card payment the customer names: its amount, its day (dd/MM/yyyy), on the card's account. */
    static JsonObject payment(Customer c, BankServer.Call call) {
        JsonObject card = card(c, call.field("laCarte"));
        double amount;
        LocalDate day;
        try {
            amount = Double.parseDouble(call.field("leMontant").replace(',', '.').replaceAll("[^0-9.]", ""));
            day = LocalDate.parse(call.field("laDate"), DAY);
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Montant ou date invalide.");
        }
        long start = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (JsonObject op : c.operations(c.poste(c.compte(Customer.text(card, "compte")), "000"))) {
            if (Customer.text(op, "libelle").startsWith("CB ") && Math.abs(op.get("montant").getAsDouble() + amount) < 0.005
                    && op.get("dateOperation").getAsLong() == start) {
                return op;
            }
        }
        throw new Refusal("-1", "Aucun paiement de " + call.field("leMontant") + " € le " + call.field("laDate") + " n'a été trouvé sur cette carte.");
    }

    /** A request listed in "Suivi de mes demandes", done at once. */
    static JsonObject demande(Customer c, JsonObject card, String objet, JsonObject detail) {
        JsonObject p = c.profile();
        detail.addProperty("libelleCarte", Customer.text(card, "type"));
        detail.addProperty("numeroCarte", shown(card));
        detail.addProperty("civilite", Customer.text(p, "civilite"));
        detail.addProperty("nom", Customer.text(p, "nom"));
        detail.addProperty("prenom", Customer.text(p, "prenom"));
        JsonObject d = new JsonObject();
        d.addProperty("id", c.newId("d"));
        d.addProperty("objet", objet);
        d.addProperty("etat", "Traitée");
        d.addProperty("date", System.currentTimeMillis());
        d.add("detail", detail);
        Customer.array(c.data, "demandes").add(d);
        return d;
    }

    static byte[] tripleDes(byte[] key16, byte[] block) {
        try {
            byte[] key = new byte[24];
            System.arraycopy(key16, 0, key, 0, 16);
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(block);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
