// The stand-in bank server: the document-signing service (documents to sign with the phone's certificate) and the documents that VAD files and pro flows put into it.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import server.BankServer.Access;
import server.BankServer.Call;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * The signing service's documents are in "documentsASigner": those of the data (cle_ipatb, numero_document,
 * type_document, "jour": created that many days from today) and those that a VAD file or a flow put in to be signed
 * on their way (uid "IPAB*id*F", with where they come from). Each call carries the one-time token of the
 * certificate login (SecureRoutes) and the customer's contract number. To sign, the phone gets the SHA-256
 * DigestInfo of the document's PDF and sends it back encrypted with its private key (PKCS#1 v1.5); the service checks
 * it with the key of the certificate it issued. A signed document leaves the list and, when it came from a VAD file
 * or a flow, signs that document or those operations.
 */
class SignRoutes {

    static final String DOCS = "/Docs/Mobile/";
    /** DER prefix of a SHA-256 DigestInfo, before the 32 bytes of the hash. */
    static final byte[] SHA256_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    static void register(BankServer s) {
        Customer c = s.customer;
        Map<String, String> transactions = new HashMap<>();
        Map<String, JsonObject> previews = new HashMap<>();

        // The documents waiting for the customer's signature, as an object keyed "0", "1"...
        s.on("GET", DOCS + "liste-docs/numeroContrat/{n}/limit/{limit}/index/{index}/typeDemande/{type}/token/{token}", Access.PUBLIC, call -> {
            String refused = refused(c, call);
            if (refused != null) {
                return Raw.json(answer("-1", refused));
            }
            JsonObject answer = answer("0", null);
            int i = 0;
            for (JsonElement e : Customer.array(c.data, "documentsASigner")) {
                JsonObject doc = e.getAsJsonObject();
                if (!doc.has("signe") && doc.has("jour") && i < Integer.parseInt(call.var("limit"))) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"cle_ipatb", "numero_document", "type_document"}) {
                        item.add(key, doc.get(key));
                    }
                    item.addProperty("datecreation", java.time.LocalDate.now().plusDays(doc.get("jour").getAsInt())
                            .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                    answer.add(String.valueOf(i++), item);
                }
            }
            return Raw.json(answer);
        });

        s.on("GET", DOCS + "detail-doc/numeroContrat/{n}/cleIpab/{doc}/token/{token}", Access.PUBLIC, call -> {
            String refused = refused(c, call);
            if (refused != null) {
                return Raw.json(answer("-1", refused));
            }
            JsonObject answer = answer("0", null);
            answer.addProperty("fluxPdf", Base64.getEncoder().encodeToString(pdf(document(c, call.var("doc")))));
            return Raw.json(answer);
        });

        // What the phone signs: the DigestInfo of the document's PDF, for the certificate the service issued.
        s.on("POST", DOCS + "get-string-to-sign/numeroContrat/{n}/token/{token}/idDoc/{doc}", Access.PUBLIC, call -> {
            String refused = refused(c, call);
            if (refused != null) {
                return Raw.json(answer("-1", refused));
            }
            JsonObject doc = document(c, call.var("doc"));
            if (doc.has("signe")) {
                return Raw.json(answer("-3", "Ce document est déjà signé."));
            }
            String transaction = s.newToken();
            transactions.put(transaction, call.var("doc"));
            byte[] hash = digest(pdf(doc));
            byte[] info = Arrays.copyOf(SHA256_INFO, SHA256_INFO.length + hash.length);
            System.arraycopy(hash, 0, info, SHA256_INFO.length, hash.length);
            JsonObject answer = answer("0", null);
            answer.addProperty("stringEncodedToSign", Base64.getEncoder().encodeToString(info));
            answer.addProperty("idTransaction", transaction);
            answer.addProperty("nouveauJeton", token(s, c));
            return Raw.json(answer);
        });

        s.on("POST", DOCS + "send-signature/numeroContrat/{n}/token/{token}/idDoc/{doc}", Access.PUBLIC, call -> {
            String refused = refused(c, call);
            if (refused != null) {
                return Raw.json(answer("-1", refused));
            }
            if (!call.var("doc").equals(transactions.get(call.field("idTransaction")))) {
                return Raw.json(answer("-4", "Transaction de signature inconnue."));
            }
            JsonObject doc = document(c, call.var("doc"));
            try {
                Signature rsa = Signature.getInstance("SHA256withRSA");
                rsa.initVerify(SecureRoutes.issued(c).getPublicKey());
                rsa.update(pdf(doc));
                if (!rsa.verify(SecureRoutes.decode(call.field("signature")))) {
                    return Raw.json(answer("-2", "La signature ne correspond pas au document."));
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return Raw.json(answer("-2", "La signature ne correspond pas au document."));
            }
            transactions.remove(call.field("idTransaction"));
            doc.addProperty("signe", true);
            if (doc.has("dossierVAD")) {
                ContractRoutes.document(ContractRoutes.dossier(c, Customer.text(doc, "dossierVAD")), Customer.text(doc, "documentVAD"))
                        .addProperty("estSigne", true);
            }
            for (JsonElement id : Customer.array(doc, "flux")) {
                for (JsonElement op : Customer.array(FlowRoutes.known(c, Customer.text(doc, "pm")), "operations")) {
                    if (id.getAsString().equals(Customer.text(op.getAsJsonObject(), "id"))) {
                        op.getAsJsonObject().addProperty("etat", "EXECUTE");
                    }
                }
            }
            return Raw.json(answer("0", null));
        });

        // A VAD file's document put into the service, to be shown and signed there; then the file's signature, once
        // every document to sign is signed.
        s.on("POST", "/applications/vad/processus/{id}/injection/{doc}/{cle}", call -> {
            JsonObject dossier = ContractRoutes.signable(ContractRoutes.dossier(c, call.var("id")));
            JsonObject document = ContractRoutes.document(dossier, call.var("doc"));
            if (!call.var("cle").equals(Customer.text(document, "cleDoc"))) {
                throw new Refusal("-1", "Document inconnu.");
            }
            JsonObject doc = put(c, Customer.text(document, "libelle"), Customer.text(dossier, "objet"));
            doc.add("dossierVAD", dossier.get("idDossier"));
            doc.add("documentVAD", document.get("idDocument"));
            JsonObject answer = new JsonObject();
            answer.add("uid", doc.get("uid"));
            return answer;
        });
        s.on("POST", "/applications/vad/processus/{id}/signature/{doc}", call -> {
            JsonObject dossier = ContractRoutes.signable(ContractRoutes.dossier(c, call.var("id")));
            if (!ContractRoutes.document(dossier, call.var("doc")).has("estSigne")) {
                throw new Refusal("-1", "Ce document n'est pas encore signé.");
            }
            for (JsonElement d : Customer.array(dossier, "documents")) {
                if (toSign(d.getAsJsonObject())) {
                    return new JsonObject();
                }
            }
            dossier.addProperty("etatDossier", "SIGNE");
            dossier.addProperty("etatDossierLibelle", "Signé");
            dossier.addProperty("etat", "Signé");
            dossier.addProperty("aSigner", false);
            return new JsonObject();
        });
        // The next step: the file with the documents it still has to sign (none: the signing is over).
        s.on("GET", "/applications/vad/processus/{id}/suivant", call -> {
            JsonObject next = ContractRoutes.dated(ContractRoutes.dossier(c, call.var("id")));
            JsonArray toSign = new JsonArray();
            for (JsonElement d : Customer.array(next, "documents")) {
                if (toSign(d.getAsJsonObject())) {
                    toSign.add(d);
                }
            }
            next.add("documents", toSign);
            return next;
        });

        // A flow's operations waiting for a signature: the order's PDF to read, then put into the service to be signed.
        s.on("POST", "/flux/parapheur/signerFlux/apercudoc/{pm}", call -> {
            JsonObject flux = FlowRoutes.known(c, call.var("pm"));
            JsonObject preview = new JsonObject();
            JsonArray ids = new JsonArray(), lines = new JsonArray();
            lines.add("Ordre de virement");
            JsonElement documents = call.json().get("documents");
            for (JsonElement d : documents != null && documents.isJsonArray() ? documents.getAsJsonArray() : new JsonArray()) {
                JsonObject op = null;
                for (JsonElement e : Customer.array(flux, "operations")) {
                    if (Customer.text(e.getAsJsonObject(), "id").equals(Customer.text(d.getAsJsonObject(), "id"))) {
                        op = e.getAsJsonObject();
                    }
                }
                if (op == null || !Customer.text(op, "etat").startsWith("SIGNATURE_")) {
                    throw new Refusal("-1", "Cette opération n'attend pas de signature.");
                }
                ids.add(op.get("id"));
                lines.add(Customer.text(op, "emetteurNom") + " : " + Customer.text(op, "montant") + " " + Customer.text(op, "deviseDebite")
                        + " du compte " + Customer.text(op, "compteDebite") + " au compte " + Customer.text(op, "compteCredite"));
            }
            if (ids.size() == 0) {
                throw new Refusal("-1", "Aucune opération à signer.");
            }
            preview.add("flux", ids);
            preview.add("lignes", lines);
            preview.addProperty("pm", call.var("pm"));
            String id = s.newToken();
            previews.put(id, preview);
            JsonObject answer = new JsonObject();
            answer.addProperty("idSignatureProcess", id);
            answer.addProperty("pdfBase64", Base64.getEncoder().encodeToString(Pdf.of(lines(preview)).bytes));
            return answer;
        });
        s.on("POST", "/flux/parapheur/injection/{pm}/{process}", call -> {
            JsonObject preview = previews.remove(call.var("process"));
            if (preview == null || !call.var("pm").equals(Customer.text(preview, "pm"))) {
                throw new Refusal("-1", "Document de signature inconnu.");
            }
            JsonObject doc = put(c, lines(preview));
            doc.add("flux", preview.get("flux"));
            doc.add("pm", preview.get("pm"));
            JsonObject answer = new JsonObject();
            answer.add("uid", doc.get("uid"));
            return answer;
        });
    }

    /** Whether a CRM offer is for the customer now: one aimed at documents to sign needs the phone's certificate and such a document. */
    static boolean offered(Customer c, JsonObject offer) {
        if (!"documentsASigner".equals(Customer.text(offer, "cible"))) {
            return true;
        }
        for (JsonElement e : Customer.array(c.data, "documentsASigner")) {
            if (!e.getAsJsonObject().has("signe") && e.getAsJsonObject().has("jour")) {
                return SecureRoutes.issued(c) != null;
            }
        }
        return false;
    }

    /** Whether a VAD file's document still waits for the customer's signature. */
    static boolean toSign(JsonObject document) {
        return document.has("aSigner") && document.get("aSigner").getAsBoolean() && !document.has("estSigne");
    }

    /** Why the call is refused (another contract, a token that isn't a live one of the certificate login, a certificate not issued here), or null. */
    static String refused(Customer c, Call call) {
        X509Certificate issued = SecureRoutes.issued(c);
        if (!SecureRoutes.contract(c, call.var("n"))) {
            return "Contrat inconnu.";
        }
        if (!Customer.array(c.data, "jetonsCertificat").remove(new JsonPrimitive(call.var("token")))) {
            return "Votre session de signature a expiré.";
        }
        if (call.field("certificat") != null && (issued == null || !Arrays.equals(SecureRoutes.encoded(issued), SecureRoutes.decode(call.field("certificat"))))) {
            return "Certificat inconnu ou révoqué.";
        }
        return null;
    }

    /** A new one-time token for the next call. */
    static String token(BankServer s, Customer c) {
        String token = s.newToken();
        Customer.array(c.data, "jetonsCertificat").add(token);
        return token;
    }

    static JsonObject document(Customer c, String key) {
        for (JsonElement e : Customer.array(c.data, "documentsASigner")) {
            if (key.equals(Customer.text(e.getAsJsonObject(), "cle_ipatb"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Document inconnu.");
    }

    /** A document put into the service on its way, under a new uid. */
    static JsonObject put(Customer c, String... lines) {
        String uid = c.newId("");
        JsonObject doc = new JsonObject();
        doc.addProperty("uid", uid);
        doc.addProperty("cle_ipatb", "IPAB*" + uid + "*F");
        doc.addProperty("numero_document", lines[0]);
        JsonArray text = new JsonArray();
        for (String line : lines) {
            text.add(line);
        }
        doc.add("lignes", text);
        Customer.array(c.data, "documentsASigner").add(doc);
        return doc;
    }

    static String[] lines(JsonObject doc) {
        JsonArray lines = doc.has("lignes") ? doc.getAsJsonArray("lignes") : new JsonArray();
        if (!doc.has("lignes")) {
            lines.add(doc.get("numero_document"));
            lines.add(doc.get("type_document"));
        }
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = lines.get(i).getAsString();
        }
        return out;
    }

    static byte[] pdf(JsonObject doc) {
        return Pdf.of(lines(doc)).bytes;
    }

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's raw answer: its code (0: done) and, when refused, why. */
    static JsonObject answer(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("codeRetour", code);
        if (message != null) {
            answer.addProperty("messageErreur", message);
        }
        return answer;
    }
}
