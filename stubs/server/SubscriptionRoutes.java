// The stand-in bank server: subscriptions (savings accounts from the offer list, home-savings plan, the capital increase, the secure login); a subscription opens the account or records the request.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import server.BankServer.Refusal;

class SubscriptionRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;
        registerPel(s);
        registerCapital(s);

        // The offers' pictures (imgSmall, imgLarge; the app names the PEL's): a plain placeholder of one colour, made from the name.
        s.on("GET", "/transactionnel/img_souscription/{name}", BankServer.Access.PUBLIC, call -> {
            String name = call.var("name");
            boolean jpeg = name.matches(".*\\.jpe?g");
            if (!jpeg && !name.endsWith(".png")) {
                throw new Refusal(404, "404", "Image inconnue.");
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(0x404040 | name.hashCode() & 0xbfbfbf));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(image, jpeg ? "jpg" : "png", out);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return new BankServer.Raw(jpeg ? "image/jpeg" : "image/png", out.toByteArray());
        });

        // The offer list: products the customer does not hold yet, by section.
        s.on("GET", "/applications/souscriptionepargne/listeProduits", call -> {
            JsonArray sections = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "offresEpargne")) {
                JsonObject section = new JsonObject();
                section.add("libelle", e.getAsJsonObject().get("libelle"));
                JsonArray products = new JsonArray();
                for (JsonElement p : Customer.array(e.getAsJsonObject(), "listProduits")) {
                    if (held(c, Customer.text(p.getAsJsonObject(), "codeNature")) == null) {
                        products.add(p.deepCopy());
                    }
                }
                section.add("listProduits", products);
                sections.add(section);
            }
            return sections;
        });

        // Starts a subscription: the product's checks and the accounts it may be opened for.
        s.on("GET", "/applications/souscriptionepargne/listeComptesEligibles/{id}", call -> {
            JsonObject product = product(c, call.var("id"));
            if (held(c, Customer.text(product, "codeNature")) != null) {
                throw new Refusal("-1", "Vous détenez déjà un " + Customer.text(product, "libelle") + ".");
            }
            JsonObject pending = new JsonObject();
            pending.add("produit", product.get("identifiantTechnique"));
            c.data.add("souscriptionEnCours", pending);
            JsonObject eligibility = new JsonObject();
            for (String key : new String[]{"controleMultiDetention", "controleResidence", "controleResidenceFiscale"}) {
                eligibility.addProperty(key, true);
            }
            eligibility.addProperty("presenceMineurs", false);
            JsonArray accounts = new JsonArray();
            for (JsonObject compte : currentAccounts(c)) {
                accounts.add(c.account(compte));
            }
            eligibility.add("listeComptes", accounts);
            return eligibility;
        });

        // The form for the holder's account: the initial deposit's bounds and the accounts it may come from.
        s.on("GET", "/applications/souscriptionepargne/getFormulaire/{compte}", call -> {
            JsonObject pending = pending(c);
            JsonObject product = product(c, Customer.text(pending, "produit"));
            pending.add("compteTitulaire", AccountRoutes.known(c, call.var("compte")).get("numero"));
            JsonObject initial = new JsonObject();
            initial.add("montantMin", product.get("montantMin"));
            initial.add("montantMax", product.get("montantMax"));
            initial.add("taux", product.get("taux"));
            initial.addProperty("tauxPrime", 0);
            JsonArray postes = new JsonArray();
            for (JsonObject compte : currentAccounts(c)) {
                postes.add(debitPoste(compte));
            }
            initial.add("listeCompteDebit", postes);
            JsonObject form = new JsonObject();
            form.add("versementInitialDto", initial);
            return form;
        });

        // Checks the chosen deposit against the product's bounds and the debited account's balance.
        s.on("POST", "/applications/souscriptionepargne/validerFormulaire", call -> {
            JsonObject pending = pending(c);
            JsonObject product = product(c, Customer.text(pending, "produit"));
            double amount = number(call.field("montantInitialChoisi"));
            JsonObject chosen = call.json().getAsJsonObject("compteChoisi");
            JsonObject debit = chosen == null ? null : c.compte(Customer.text(chosen, "numero"));
            if (debit == null) {
                throw new Refusal("-1", "Merci de choisir le compte à débiter.");
            }
            if (amount < product.get("montantMin").getAsDouble() || amount > product.get("montantMax").getAsDouble()) {
                throw new Refusal("-1", "Le versement initial doit être compris entre " + product.get("montantMin").getAsInt()
                        + " € et " + product.get("montantMax").getAsInt() + " €.");
            }
            if (amount > c.solde(c.poste(debit, "000"))) {
                throw new Refusal("-1", "Le solde du compte à débiter est insuffisant pour ce versement.");
            }
            pending.addProperty("montant", amount);
            pending.add("compteDebit", debit.get("numero"));
            return new JsonObject();
        });
        s.on("GET", "/applications/souscriptionepargne/validerRecapitulation", call -> {
            if (!pending(c).has("montant")) {
                throw new Refusal("-1", "Le formulaire de souscription n'est pas validé.");
            }
            pending(c).addProperty("recapitulationValidee", true);
            return new JsonPrimitive("OK");
        });

        // Opens the account: the initial deposit moves from the debited account; the contract is listed.
        s.on("GET", "/applications/souscriptionepargne/validerSouscription", call -> {
            JsonObject pending = pending(c);
            if (!pending.has("recapitulationValidee")) {
                throw new Refusal("-1", "Le récapitulatif de la souscription n'est pas validé.");
            }
            JsonObject product = product(c, Customer.text(pending, "produit"));
            JsonObject holder = c.compte(Customer.text(pending, "compteTitulaire"));
            JsonObject poste = open(c, holder, product);
            double amount = pending.get("montant").getAsDouble();
            String libelle = Customer.text(product, "libelle");
            c.book(c.poste(c.compte(Customer.text(pending, "compteDebit")), "000"), "VIR " + libelle.toUpperCase(), -amount, "Virements émis");
            c.book(poste, "VERSEMENT INITIAL", amount, "Virements reçus");
            contract(c, libelle, Customer.text(product, "identifiantFonctionnel"));
            c.data.remove("souscriptionEnCours");
            c.data.add("derniereSouscription", product.get("libelle"));
            return new JsonPrimitive("OK");
        });

        // The product's documents and the signed contract, as PDFs.
        s.on("GET", "/applications/souscriptionepargne/getDocumentFixe/{type}", call -> Pdf.of(document(call.var("type")),
                Customer.text(product(c, Customer.text(pending(c), "produit")), "libelle")));
        s.on("GET", "/applications/souscriptionepargne/getDocument/{type}", call -> Pdf.of("Conditions particulières",
                Customer.text(product(c, Customer.text(pending(c), "produit")), "libelle")));
        s.on("GET", "/applications/souscriptionepargne/getContrat", call -> {
            if (!c.data.has("derniereSouscription")) {
                throw new Refusal(404, "-1", "Aucun contrat souscrit.");
            }
            return Pdf.of("Conditions particulières", Customer.text(c.data, "derniereSouscription"));
        });

        // Whether the account a deposit comes from is a minor's: its holder is under 18.
        s.on("GET", "/applications/comptes/mineur/{compte}", call -> {
            AccountRoutes.known(c, call.var("compte"));
            LocalDate birth = LocalDate.parse(Customer.text(c.profile(), "dateNaissance"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            return new JsonPrimitive(birth.plusYears(18).isAfter(LocalDate.now()));
        });
    }

    /** The home-savings plan (PEL): one per customer; the opening deposit is moved, the monthly transfer recorded. */
    static void registerPel(BankServer s) {
        Customer c = s.customer;
        s.on("GET", "/applications/souscriptionpel/accueil-info/", call -> {
            JsonObject plan = c.data.getAsJsonObject("offrePEL");
            if (held(c, Customer.text(plan, "codeNature")) != null) {
                throw new Refusal("-1", "Vous détenez déjà un PEL : la loi interdit d'en détenir plus d'un.");
            }
            JsonArray accounts = new JsonArray();
            for (JsonObject compte : currentAccounts(c)) {
                JsonObject a = new JsonObject();
                a.addProperty("label", Customer.formate(Customer.text(compte, "numero")) + " / " + Customer.text(compte, "intitule"));
                a.add("value", compte.get("numero"));
                accounts.add(a);
            }
            JsonObject eligibility = new JsonObject();
            eligibility.add("comptesEligibles", accounts);
            eligibility.addProperty("presenceMineur", false);
            eligibility.addProperty("controleMultiDetention", true);
            return eligibility;
        });
        s.on("GET", "/applications/souscriptionpel/demande-souscription/{compte}", call -> {
            JsonObject plan = c.data.getAsJsonObject("offrePEL");
            JsonObject holder = AccountRoutes.known(c, call.var("compte"));
            JsonObject pending = new JsonObject();
            pending.add("compteTitulaire", holder.get("numero"));
            c.data.add("souscriptionPEL", pending);
            JsonObject form = plan.deepCopy();
            JsonArray postes = new JsonArray();
            for (JsonObject compte : currentAccounts(c)) {
                JsonObject p = new JsonObject();
                p.add("libelle", compte.get("libelle"));
                p.add("nom", compte.get("intitule"));
                p.add("numero", compte.get("numero"));
                p.add("key", compte.get("numero"));
                postes.add(p);
            }
            form.add("postesSelect", postes);
            form.addProperty("compteChoisiLabel", Customer.formate(Customer.text(holder, "numero")));
            return form;
        });
        s.on("POST", "/applications/souscriptionpel/validerFormulaire", call -> {
            JsonObject plan = c.data.getAsJsonObject("offrePEL");
            JsonObject pending = c.data.getAsJsonObject("souscriptionPEL");
            if (pending == null) {
                throw new Refusal("-1", "Aucune souscription en cours.");
            }
            JsonObject debit = AccountRoutes.known(c, call.field("lePosteVir"));
            double opening = number(call.field("montantOuverture"));
            double monthly = number(call.field("montantVirPerm"));
            int years = (int) number(call.field("duree"));
            if (opening < plan.get("versementInitialMin").getAsInt() || opening > plan.get("versementInitialMax").getAsInt()) {
                throw new Refusal("-1", "Le versement à l'ouverture doit être compris entre " + plan.get("versementInitialMin").getAsInt()
                        + " € et " + plan.get("versementInitialMax").getAsInt() + " €.");
            }
            JsonObject periodicity = null;
            for (JsonElement p : Customer.array(plan, "listePeriodicite")) {
                if (p.getAsJsonObject().get("code").getAsString().equals(call.field("periodicite"))) {
                    periodicity = p.getAsJsonObject();
                }
            }
            if (periodicity == null || monthly < periodicity.get("montantMin").getAsDouble()) {
                throw new Refusal("-1", "Les versements programmés doivent être d'au moins "
                        + (periodicity == null ? plan.get("versementMensuelMin").getAsString() : periodicity.get("montantMin").getAsInt()) + " €.");
            }
            if (opening > c.solde(c.poste(debit, "000"))) {
                throw new Refusal("-1", "Le solde du compte à débiter est insuffisant pour ce versement.");
            }
            JsonObject holder = c.compte(Customer.text(pending, "compteTitulaire"));
            String numero = Customer.formate(Customer.text(debit, "numero"));
            JsonObject answer = new JsonObject();
            answer.add("nomTiers", holder.get("intitule"));
            answer.add("libelleCompte", holder.get("libelle"));
            answer.add("intituleCompte", holder.get("intitule"));
            answer.addProperty("montantOuverture", (int) opening + "");
            answer.add("libellePosteDebit", debit.get("libelle"));
            answer.addProperty("numCompteDebit", numero);
            answer.add("intitulePosteDebit", debit.get("intitule"));
            answer.addProperty("duree", years + "");
            answer.addProperty("dateEcheance", java.time.LocalDate.now().plusYears(years).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            answer.addProperty("protection", false);
            answer.add("libellePosteVirPerm", debit.get("libelle"));
            answer.addProperty("compteVirPerm", numero);
            answer.addProperty("montantVirPerm", (int) monthly + "");
            answer.add("periodicite", periodicity.get("libelle"));
            answer.addProperty("dateVir", call.field("dateVir"));
            answer.addProperty("dateDernierVir", answer.get("dateEcheance").getAsString());
            answer.addProperty("compteSupport", numero);
            pending.add("formulaire", answer);
            pending.addProperty("montant", opening);
            pending.add("compteDebit", debit.get("numero"));
            return answer;
        });
        s.on("GET", "/applications/souscriptionpel/confirmerValidation", call -> {
            JsonObject pending = c.data.getAsJsonObject("souscriptionPEL");
            if (pending == null || !pending.has("formulaire")) {
                throw new Refusal("-1", "Le formulaire de souscription n'est pas validé.");
            }
            pending.addProperty("recapitulationValidee", true);
            return new JsonObject();
        });
        s.on("GET", "/applications/souscriptionpel/finaliserValidation", call -> {
            JsonObject pending = c.data.getAsJsonObject("souscriptionPEL");
            if (pending == null || !pending.has("recapitulationValidee")) {
                throw new Refusal("-1", "Le récapitulatif de la souscription n'est pas validé.");
            }
            JsonObject plan = c.data.getAsJsonObject("offrePEL");
            JsonObject poste = open(c, c.compte(Customer.text(pending, "compteTitulaire")), plan);
            double amount = pending.get("montant").getAsDouble();
            c.book(c.poste(c.compte(Customer.text(pending, "compteDebit")), "000"), "VIR PLAN EPARGNE LOGEMENT", -amount, "Virements émis");
            c.book(poste, "VERSEMENT INITIAL", amount, "Virements reçus");
            poste.add("versementProgramme", pending.getAsJsonObject("formulaire"));
            contract(c, Customer.text(plan, "libelle"), "PEL");
            c.data.remove("souscriptionPEL");
            c.data.add("derniereSouscription", plan.get("libelle"));
            return new JsonPrimitive(true);
        });
        s.on("GET", "/applications/documentPdf/getPdfSPel/inline", call -> {
            if (!c.data.has("derniereSouscription")) {
                throw new Refusal(404, "-1", "Aucun contrat souscrit.");
            }
            return Pdf.of("Conditions particulières", Customer.text(c.data, "derniereSouscription"));
        });
        s.on("GET", "/applications/documentPdf/getPdfStatic/{name}/inline", call -> Pdf.of(call.var("name").replace('_', ' ')));
        s.on("GET", "/applications/documentPdf/getPdfStatic/{name}", call -> Pdf.of(call.var("name").replace('_', ' ')));
    }

    /** The capital increase: social shares asked for per account; the confirmed request waits in the pending requests. */
    static void registerCapital(BankServer s) {
        Customer c = s.customer;
        s.on("GET", "/applications/augmentcapital2017/getinfo", call -> capitalInfo(c, s.url() + BankServer.SERVICES, null));
        s.on("POST", "/applications/augmentcapital2017/demandeSouscription", call -> {
            JsonObject offer = c.data.getAsJsonObject("augmentationCapital");
            if (offer.has("demande")) {
                throw new Refusal("-1", "Vous avez déjà une demande de souscription en cours.");
            }
            // The questionnaire answered in full: the EPA form follows (epaDif.flagRealisation).
            JsonObject questionnaire = call.json().has("questionnaire") && call.json().get("questionnaire").isJsonObject() ? call.json().getAsJsonObject("questionnaire") : null;
            if (questionnaire != null && questionnaire.has("q1") && questionnaire.has("q2") && questionnaire.has("q3")) {
                offer.addProperty("questionnaireValide", true);
            }
            double value = offer.get("valeurPart").getAsDouble();
            JsonObject request = new JsonObject();
            JsonArray accounts = new JsonArray();
            int total = 0;
            for (JsonElement e : Customer.array(call.json(), "comptesBeneficiaires")) {
                JsonObject compte = AccountRoutes.known(c, Customer.text(e.getAsJsonObject(), "numero"));
                int parts = e.getAsJsonObject().get("nbPartsSouscrites").getAsInt();
                if (parts < 1 || parts > offer.get("nbDroitPartMax").getAsInt()) {
                    throw new Refusal("-1", "Le nombre de parts doit être compris entre 1 et " + offer.get("nbDroitPartMax").getAsInt() + ".");
                }
                if (parts * value > c.solde(c.poste(compte, "000"))) {
                    throw new Refusal("-1", "Le solde du compte n°" + Customer.formate(Customer.text(compte, "numero")) + " est insuffisant pour ces parts.");
                }
                JsonObject a = c.account(compte);
                a.addProperty("nbPartsSouscrites", parts);
                a.addProperty("montantPartsSouscrites", Customer.round(parts * value));
                accounts.add(a);
                total += parts;
            }
            if (total == 0) {
                throw new Refusal("-1", "Veuillez indiquer un nombre de parts.");
            }
            request.add("comptes", accounts);
            request.addProperty("nbParts", total);
            request.addProperty("montantParts", Customer.round(total * value));
            offer.add("enPreparation", request);
            return capitalInfo(c, s.url() + BankServer.SERVICES, request);
        });
        // The EPA form's answers (all four, or the fourth alone when they are still valid): the form is then valid.
        s.on("POST", "/applications/augmentcapital2017/saveQuestionnaireEPA", call -> {
            JsonObject offer = c.data.getAsJsonObject("augmentationCapital");
            if (!offer.has("questionnaireValide") || !call.json().has("q4") || !offer.has("epa") && !(call.json().has("q1") && call.json().has("q2") && call.json().has("q3"))) {
                throw new Refusal("-1", "Merci de remplir le questionnaire.");
            }
            offer.add("epa", call.json().deepCopy());
            return new JsonObject();
        });
        // TA confirms the prepared request (it joins the pending requests), AB abandons it.
        s.on("POST", "/applications/augmentcapital2017/updateOperation/{choix}", call -> {
            JsonObject offer = c.data.getAsJsonObject("augmentationCapital");
            JsonElement prepared = offer.remove("enPreparation");
            if (prepared == null) {
                throw new Refusal("-1", "Aucune demande de souscription en préparation.");
            }
            if ("TA".equals(call.var("choix"))) {
                JsonObject request = prepared.getAsJsonObject();
                offer.add("demande", request);
                JsonObject detail = new JsonObject();
                detail.addProperty("intitule", Customer.text(c.profile(), "civilite") + " " + Customer.text(c.profile(), "nom") + " " + Customer.text(c.profile(), "prenom"));
                detail.add("nbParts", request.get("nbParts"));
                detail.add("montantParts", request.get("montantParts"));
                detail.add("comptesEligibles", request.get("comptes").deepCopy());
                ServiceRoutes.request(c, "Demande de souscription à l’augmentation de capital", detail);
            }
            return new JsonObject();
        });
        s.on("GET", "/applications/augmentcapital2017/getPdfCapital/inline", call -> {
            JsonObject request = c.data.getAsJsonObject("augmentationCapital").getAsJsonObject("demande");
            if (request == null) {
                throw new Refusal(404, "-1", "Aucune demande de souscription.");
            }
            return Pdf.of("Augmentation de capital : synthèse de votre demande", request.get("nbParts").getAsInt() + " part(s) sociale(s), "
                    + String.format(java.util.Locale.FRANCE, "%.2f", request.get("montantParts").getAsDouble()) + " EUR");
        });
    }

    /** The offer for the customer: accounts that may still subscribe, or those with a request under way. */
    static JsonObject capitalInfo(Customer c, String base, JsonObject prepared) {
        JsonObject offer = c.data.getAsJsonObject("augmentationCapital");
        JsonObject info = new JsonObject();
        for (String key : new String[]{"valeurPart", "dps", "nbDroitPartMax", "libelleDatePrelevement", "libelleDateParticipation"}) {
            info.add(key, offer.get(key));
        }
        info.addProperty("montantPartsMax", Customer.round(offer.get("valeurPart").getAsDouble() * offer.get("nbDroitPartMax").getAsInt()));
        info.addProperty("lienEnSavoirPlusPDF", base + "/applications/documentPdf/getPdfStatic/Augmentation_de_capital");
        info.addProperty("lienNotice", base + "/applications/documentPdf/getPdfStatic/Notice_parts_sociales");
        info.addProperty("lienFicheEpa", base + "/applications/documentPdf/getPdfStatic/Fiche_EPA");
        JsonObject epa = new JsonObject();
        epa.addProperty("flagRealisation", offer.has("questionnaireValide"));
        epa.addProperty("flagValidite", offer.has("epa"));
        info.add("epaDif", epa);
        JsonObject questionnaire = new JsonObject();
        questionnaire.addProperty("valid", offer.has("questionnaireValide"));
        info.add("questionnaire", questionnaire);
        JsonArray accounts = new JsonArray();
        for (JsonObject compte : currentAccounts(c)) {
            JsonObject a = c.account(compte);
            a.addProperty("societaire", false);
            a.addProperty("nbPartsDetenues", 0);
            accounts.add(a);
        }
        info.add("compteSupport", accounts.get(0).deepCopy());
        JsonObject request = offer.getAsJsonObject("demande");
        info.add("comptesEligibles", prepared != null ? prepared.get("comptes").deepCopy() : request != null ? new JsonArray() : accounts);
        info.add("comptesDemandesEnCours", request != null && prepared == null ? request.get("comptes").deepCopy() : new JsonArray());
        if (prepared != null) {
            info.add("nbParts", prepared.get("nbParts"));
            info.add("montantParts", prepared.get("montantParts"));
        }
        return info;
    }

    static String document(String type) {
        return "CG".equals(type) ? "Conditions générales" : "FIPC".equals(type) ? "Fiche d'information" : "Notice d'information";
    }

    static double number(String value) {
        try {
            return Double.parseDouble(value.replace(',', '.'));
        } catch (RuntimeException e) {
            throw new Refusal("-1", "Montant invalide.");
        }
    }

    static JsonObject product(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "offresEpargne")) {
            for (JsonElement p : Customer.array(e.getAsJsonObject(), "listProduits")) {
                if (id != null && id.equals(Customer.text(p.getAsJsonObject(), "identifiantTechnique"))) {
                    return p.getAsJsonObject();
                }
            }
        }
        throw new Refusal("-1", "Produit inconnu.");
    }

    static JsonObject pending(Customer c) {
        JsonObject pending = c.data.getAsJsonObject("souscriptionEnCours");
        if (pending == null) {
            throw new Refusal("-1", "Aucune souscription en cours.");
        }
        return pending;
    }

    /** The customer's poste of this nature, or null. */
    static JsonObject held(Customer c, String codeNature) {
        for (JsonElement e : c.comptes()) {
            for (JsonElement p : Customer.array(e.getAsJsonObject(), "postes")) {
                if (codeNature != null && codeNature.equals(Customer.text(p.getAsJsonObject(), "codeNature"))) {
                    return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static java.util.List<JsonObject> currentAccounts(Customer c) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : c.comptes()) {
            if (c.poste(e.getAsJsonObject(), "000") != null) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static JsonObject debitPoste(JsonObject compte) {
        JsonObject poste = new JsonObject();
        poste.add("numero", compte.get("numero"));
        poste.addProperty("numeroFormate", Customer.formate(Customer.text(compte, "numero")));
        poste.add("intitule", compte.get("intitule"));
        poste.add("libelle", compte.get("libelle"));
        return poste;
    }

    /** A new account of the holder with one poste of the product's nature, empty. */
    static JsonObject open(Customer c, JsonObject holder, JsonObject product) {
        String base = Customer.digits(Customer.text(holder, "numero")).substring(0, 8);
        int n = 1;
        while (c.compte(base + String.format("%03d", n)) != null) {
            n++;
        }
        JsonObject compte = new JsonObject();
        compte.addProperty("numero", base + String.format("%03d", n));
        compte.add("intitule", holder.get("intitule"));
        compte.addProperty("libelle", Customer.text(product, "libelle").toUpperCase());
        JsonObject poste = new JsonObject();
        poste.add("codeNature", product.get("codeNature"));
        poste.add("libelle", product.get("libelle"));
        poste.addProperty("rubrique", "Épargne");
        poste.addProperty("devise", "EUR");
        poste.addProperty("solde", 0);
        if (product.has("plafond")) {
            poste.add("plafond", product.get("plafond"));
        }
        poste.add("operations", new JsonArray());
        JsonArray postes = new JsonArray();
        postes.add(poste);
        compte.add("postes", postes);
        c.comptes().add(compte);
        return poste;
    }

    /** Lists the subscribed product among the customer's contracts (its particular conditions by index). */
    static void contract(Customer c, String objet, String codeType) {
        JsonObject contract = new JsonObject();
        contract.addProperty("objet", objet);
        contract.addProperty("etat", "Souscrit");
        contract.addProperty("codeType", codeType);
        contract.addProperty("souscription", true);
        contract.addProperty("afficheDocs", true);
        contract.addProperty("aSigner", false);
        contract.addProperty("indexType", 4000 + Customer.array(c.data, "contrats").size());
        contract.addProperty("date", System.currentTimeMillis());
        contract.addProperty("contratNoe", false);
        contract.addProperty("contratVAD", false);
        Customer.array(c.data, "contrats").add(contract);
    }
}
