// The stand-in bank server: contracts and requests waiting for the customer (VAD files to read and sign by SMS code, contracts, requests), the companies' contracts, and their PDF documents.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import server.BankServer.Refusal;

class ContractRoutes {

    static final SecureRandom RANDOM = new SecureRandom();

    static void register(BankServer s) {
        Customer c = s.customer;

        // VAD files not yet signed, newest first as the app sorts them; a file's summary is the file itself.
        s.on("GET", "/applications/enAttente/vad", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "dossiersVAD")) {
                if (!"SIGNE".equals(Customer.text(e.getAsJsonObject(), "etatDossier"))) {
                    list.add(dated(e.getAsJsonObject()));
                }
            }
            return list;
        });
        s.on("GET", "/applications/enAttente/vad/{id}", call -> {
            JsonArray list = new JsonArray();
            list.add(dated(dossier(c, call.var("id"))));
            return list;
        });
        s.on("GET", "/applications/enAttente/demandes", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(c.data, "demandes")) {
                list.add(dated(e.getAsJsonObject()));
            }
            return list;
        });

        // A file to sign: its documents, each accepted once read.
        s.on("GET", "/applications/contratVAD/folder/{id}", call -> {
            JsonObject d = dossier(c, call.var("id"));
            JsonObject folder = new JsonObject();
            for (String key : new String[]{"objet", "libelle", "typeProduit", "etatDossier", "suiviEtapeTiers"}) {
                if (d.has(key)) {
                    folder.add(key, d.get(key));
                }
            }
            folder.add("documents", Customer.array(d, "documents").deepCopy());
            return folder;
        });
        s.on("GET", "/applications/contratVAD/receipt/document/{id}/{doc}", call -> {
            document(dossier(c, call.var("id")), call.var("doc")).addProperty("estAccepte", true);
            return new JsonPrimitive(true);
        });
        s.on("GET", "/applications/contratVAD/folder/{id}/mobile", call -> {
            JsonObject d = dossier(c, call.var("id"));
            JsonObject phone = new JsonObject();
            phone.add("mobile", c.data.get("mobile"));
            JsonArray channels = new JsonArray();
            channels.add("SMS");
            phone.add("channels", channels);
            phone.add("folderStatus", d.get("etatDossier"));
            return phone;
        });

        // Sends a one-time code to the customer's mobile once every document of the file is accepted.
        s.on("GET", "/applications/contratVAD/sign/{id}/channel/{channel}", call -> {
            JsonObject d = signable(dossier(c, call.var("id")));
            for (JsonElement doc : Customer.array(d, "documents")) {
                if (!doc.getAsJsonObject().has("estAccepte") || !doc.getAsJsonObject().get("estAccepte").getAsBoolean()) {
                    throw new Refusal("-1", "Tous les documents doivent être acceptés avant la signature.");
                }
            }
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            d.addProperty("codeSignature", code);
            Phone.send("Votre code de signature pour « " + Customer.text(d, "objet") + " » : " + code);
            return new JsonPrimitive(true);
        });
        // The code signs the file: it leaves the pending list.
        s.on("GET", "/applications/contratVAD/sign/{id}/otp/{otp}", call -> {
            JsonObject d = signable(dossier(c, call.var("id")));
            JsonObject answer = new JsonObject();
            if (!d.has("codeSignature") || !call.var("otp").equals(Customer.text(d, "codeSignature"))) {
                answer.addProperty("code", "OTP_INVALID");
                answer.addProperty("message", "Le code saisi est incorrect.");
                return answer;
            }
            d.remove("codeSignature");
            d.addProperty("etatDossier", "SIGNE");
            d.addProperty("etat", "Signé");
            d.addProperty("aSigner", false);
            for (JsonElement doc : Customer.array(d, "documents")) {
                doc.getAsJsonObject().addProperty("estSigne", true);
            }
            answer.addProperty("code", "SIGNE");
            answer.addProperty("message", "Votre contrat est signé.");
            return answer;
        });

        // Documents as PDFs: a VAD document by its GED reference or its id, a contract's documents by their identifier.
        s.on("GET", "/applications/documentPdf/getPdfGEDSurnom/{ref}", call -> {
            for (JsonElement e : ProRoutes.companies(c)) {
                for (JsonElement contract : Customer.array(e.getAsJsonObject(), "contrats")) {
                    if (call.var("ref").equals(Customer.text(contract.getAsJsonObject(), "idBRED"))) {
                        return Pdf.of(Customer.text(e.getAsJsonObject(), "raisonSociale"), Customer.text(contract.getAsJsonObject(), "name"));
                    }
                }
            }
            return pdf(c, "referenceGed", call.var("ref"));
        });
        s.on("GET", "/applications/documentPdf/getPdfGEDSurnomMethod/{id}/download", call -> pdf(c, "idDocument", call.var("id")));
        s.on("GET", "/applications/contrats/getPdfContrat/{id}/download", call -> {
            for (JsonElement e : Customer.array(c.data, "contrats")) {
                for (JsonElement doc : Customer.array(e.getAsJsonObject(), "listeDocuments")) {
                    if (call.var("id").equals(Customer.text(doc.getAsJsonObject(), "identifiant"))) {
                        return Pdf.of(Customer.text(e.getAsJsonObject(), "objet"), Customer.text(doc.getAsJsonObject(), "libelleType"));
                    }
                }
            }
            throw new Refusal(404, "-1", "Document introuvable.");
        });
        // A company's contracts (its "contrats", "jour": days from today) made between two days given as yyyyMMdd, newest
        // first; each is read as a document by its idBRED.
        s.on("GET", "/applications/contrats/getListeContratsPm/{pm}/{from}/{to}", call -> {
            JsonObject company = null;
            for (JsonElement e : ProRoutes.companies(c)) {
                if (call.var("pm").equals(Customer.text(e.getAsJsonObject(), "idPM"))) {
                    company = e.getAsJsonObject();
                }
            }
            if (company == null) {
                throw new Refusal("-1", "Entreprise inconnue.");
            }
            LocalDate from, to;
            try {
                from = LocalDate.parse(call.var("from"), DateTimeFormatter.BASIC_ISO_DATE);
                to = LocalDate.parse(call.var("to"), DateTimeFormatter.BASIC_ISO_DATE);
            } catch (RuntimeException e) {
                throw new Refusal("-1", "Période invalide.");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : Customer.array(company, "contrats")) {
                LocalDate made = LocalDate.now().plusDays(e.getAsJsonObject().get("jour").getAsInt());
                if (!made.isBefore(from) && !made.isAfter(to)) {
                    found.add(e.getAsJsonObject());
                }
            }
            found.sort((a, b) -> Integer.compare(b.get("jour").getAsInt(), a.get("jour").getAsInt()));
            JsonArray list = new JsonArray();
            for (JsonObject contract : found) {
                JsonObject pm = new JsonObject();
                pm.add("idBRED", contract.get("idBRED"));
                pm.add("name", contract.get("name"));
                pm.addProperty("container", "CONTRATS");
                pm.addProperty("creation", LocalDate.now().plusDays(contract.get("jour").getAsInt()).atTime(9, 30)
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
                list.add(pm);
            }
            return list;
        });
        s.on("GET", "/applications/contrats/getPdfCP/{index}/download", call -> conditions(c, call.var("index")));
        s.on("GET", "/applications/contrats/getPdfCPNoe/{index}/inline", call -> conditions(c, call.var("index")));
    }

    /** A copy with its date in epoch ms ("jour": days from today in the data). */
    static JsonObject dated(JsonObject o) {
        JsonObject copy = o.deepCopy();
        if (copy.has("jour")) {
            copy.addProperty("date", Customer.day(copy.remove("jour").getAsInt()));
        }
        return copy;
    }

    static JsonObject dossier(Customer c, String id) {
        for (JsonElement e : Customer.array(c.data, "dossiersVAD")) {
            if (id.equals(Customer.text(e.getAsJsonObject(), "idDossier"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Dossier inconnu.");
    }

    static JsonObject signable(JsonObject d) {
        if (!d.get("aSigner").getAsBoolean()) {
            throw new Refusal("-1", "Ce dossier est déjà signé.");
        }
        return d;
    }

    static JsonObject document(JsonObject dossier, String id) {
        for (JsonElement doc : Customer.array(dossier, "documents")) {
            if (id.equals(Customer.text(doc.getAsJsonObject(), "idDocument"))) {
                return doc.getAsJsonObject();
            }
        }
        throw new Refusal("-1", "Document inconnu.");
    }

    static Object pdf(Customer c, String key, String value) {
        for (JsonElement e : Customer.array(c.data, "dossiersVAD")) {
            for (JsonElement doc : Customer.array(e.getAsJsonObject(), "documents")) {
                if (value.equals(Customer.text(doc.getAsJsonObject(), key))) {
                    return Pdf.of(Customer.text(e.getAsJsonObject(), "objet"), Customer.text(doc.getAsJsonObject(), "libelle"));
                }
            }
        }
        throw new Refusal(404, "-1", "Document introuvable.");
    }

    static Object conditions(Customer c, String index) {
        for (JsonElement e : Customer.array(c.data, "contrats")) {
            if (index.equals(Customer.text(e.getAsJsonObject(), "indexType"))) {
                return Pdf.of("Conditions particulières", Customer.text(e.getAsJsonObject(), "objet"));
            }
        }
        throw new Refusal(404, "-1", "Document introuvable.");
    }
}
