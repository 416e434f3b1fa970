// The stand-in bank server: the e-safe (folders, files, uploads, e-bill providers) and the statements of mandated entities.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.Iterator;

import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * The safe's data (customer.json "coffre"): folders (id, name, parent, partnerRef; the bank's own have
 * negative ids and are read-only), files (id, name, folder, and either a text the server prints as a PDF
 * or uploaded bytes), the e-bill providers and the customer's bill collectors; and the statements of the
 * companies the customer acts for (customer.json "entreprises", each with its "releves").
 */
class SafeRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        // The box with its folder tree, each folder with its files.
        s.on("POST", "/applications/pub/account/login", call -> {
            JsonObject box = new JsonObject();
            box.add("folders", children(c, null));
            JsonArray boxes = new JsonArray();
            boxes.add(box);
            JsonObject account = new JsonObject();
            account.add("boxes", boxes);
            JsonObject answer = new JsonObject();
            answer.add("account", account);
            return answer;
        });

        s.on("GET", "/applications/usr/folder/get-files/{id}", call -> {
            JsonObject answer = new JsonObject();
            answer.add("files", files(c, folder(c, call.var("id")).get("id").getAsInt()));
            return answer;
        });

        s.on("GET", "/applications/usr/file/get/{id}", call -> download(file(c, call.var("id"))));

        s.on("POST", "/applications/cli/folder/create", call -> {
            JsonObject asked = call.json().getAsJsonObject("folder");
            String name = asked == null ? null : Customer.text(asked, "name");
            if (name == null || name.trim().isEmpty()) {
                throw new Refusal("-1", "Le nom du dossier est obligatoire.");
            }
            JsonObject parent = writable(folder(c, Customer.text(asked, "folderId")));
            JsonObject created = new JsonObject();
            created.addProperty("id", nextId(folders(c)));
            created.addProperty("name", name.trim());
            created.add("parent", parent.get("id"));
            folders(c).add(created);
            JsonObject answer = new JsonObject();
            answer.add("folder", tree(c, created));
            return answer;
        });

        // Deletes files and folders (a folder with what it holds).
        s.on("POST", "/applications/srv/usr/delete", call -> {
            for (JsonElement id : Customer.array(call.json(), "fileIds")) {
                JsonObject file = file(c, id.getAsString());
                writable(folder(c, Customer.text(file, "dossier")));
                files(c).remove(file);
            }
            for (JsonElement id : Customer.array(call.json(), "folderIds")) {
                removeFolder(c, writable(folder(c, id.getAsString())));
            }
            return new JsonObject();
        });

        s.on("POST", "/applications/srv/usr/move", call -> {
            JsonObject target = writable(folder(c, call.field("folderId")));
            for (JsonElement id : Customer.array(call.json(), "fileIds")) {
                JsonObject file = file(c, id.getAsString());
                writable(folder(c, Customer.text(file, "dossier")));
                file.add("dossier", target.get("id"));
            }
            return new JsonObject();
        });

        // Multipart upload: "file" is the folder id, "fileName" the name, "streamFile" the bytes.
        s.on("POST", "/applications/srv/usr/file/create", call -> {
            JsonObject target = writable(folder(c, call.field("file")));
            JsonObject stream = call.json().getAsJsonObject("streamFile");
            if (stream == null) {
                throw new Refusal("-1", "Aucun fichier reçu.");
            }
            JsonObject file = new JsonObject();
            file.addProperty("id", nextId(files(c)));
            String name = call.field("fileName");
            file.addProperty("name", name != null ? name : Customer.text(stream, "fileName"));
            file.add("dossier", target.get("id"));
            file.add("type", stream.get("type"));
            file.add("base64", stream.get("base64"));
            files(c).add(file);
            return new JsonObject();
        });

        // E-bill providers, and the customer's collectors fetching their bills into a folder of the safe.
        s.on("GET", "/applications/srv/usr/provider/list", call -> values(safe(c, "fournisseurs")));
        s.on("GET", "/applications/srv/usr/retriever/list", call -> values(safe(c, "collecteurs")));
        s.on("POST", "/applications/srv/usr/retriever/create", call -> {
            JsonObject retriever = retriever(c, call.json());
            retriever.addProperty("id", "r" + nextId(safe(c, "collecteurs")));
            retriever.addProperty("active", true);
            safe(c, "collecteurs").add(retriever);
            JsonObject answer = new JsonObject();
            answer.add("retriever", retriever);
            return answer;
        });
        s.on("POST", "/applications/srv/usr/retriever/update", call -> {
            JsonObject old = collector(c, call.field("id"));
            JsonObject retriever = retriever(c, call.json());
            retriever.add("id", old.get("id"));
            JsonArray list = safe(c, "collecteurs");
            list.set(indexOf(list, old), retriever);
            return new JsonObject();
        });
        s.on("POST", "/applications/srv/usr/retriever/delete", call -> {
            safe(c, "collecteurs").remove(collector(c, call.field("id")));
            return new JsonObject();
        });

        // Statements of the entities the customer is mandated for.
        s.on("GET", "/applications/releves/comptes/mandates", call -> {
            JsonArray pms = new JsonArray();
            for (JsonElement e : ProRoutes.companies(c)) {
                JsonObject pm = ProRoutes.corporation(c, e.getAsJsonObject());
                pm.add("souscriptionReleveElectroniqueEffectuee", e.getAsJsonObject().get("souscriptionReleveElectroniqueEffectuee"));
                pms.add(pm);
            }
            JsonObject answer = new JsonObject();
            answer.add("pmsComptes", pms);
            return answer;
        });
        s.on("POST", "/applications/releves/liste", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : Customer.array(mandat(c, call.field("idPM"), call.field("numeroCompte")), "releves")) {
                JsonObject releve = e.getAsJsonObject();
                if (Customer.digits(Customer.text(releve, "numeroCompte")).equals(Customer.digits(call.field("numeroCompte")))) {
                    JsonObject file = new JsonObject();
                    file.add("id", releve.get("id"));
                    file.add("name", releve.get("name"));
                    list.add(file);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("files", list);
            return answer;
        });
        s.on("GET", "/applications/releves/releve/{id}", call -> {
            for (JsonElement pm : ProRoutes.companies(c)) {
                for (JsonElement e : Customer.array(pm.getAsJsonObject(), "releves")) {
                    if (call.var("id").equals(Customer.text(e.getAsJsonObject(), "id"))) {
                        return download(e.getAsJsonObject());
                    }
                }
            }
            throw new Refusal(404, "-1", "Relevé introuvable.");
        });
        s.on("GET", "/applications/souscriptionReleve/comptes/mandatesEligibles", call -> {
            JsonArray pms = new JsonArray();
            for (JsonElement e : ProRoutes.companies(c)) {
                JsonObject pm = new JsonObject();
                pm.add("idPM", e.getAsJsonObject().get("idPM"));
                pm.add("raisonSociale", e.getAsJsonObject().get("raisonSociale"));
                pm.add("souscriptionReleveElectroniqueEffectuee", e.getAsJsonObject().get("souscriptionReleveElectroniqueEffectuee"));
                pms.add(pm);
            }
            return pms;
        });
        s.on("POST", "/applications/souscriptionReleve/souscrire/pm", call -> {
            for (JsonElement id : Customer.array(call.json(), "idsPM")) {
                mandat(c, id.getAsString(), null).addProperty("souscriptionReleveElectroniqueEffectuee", true);
            }
            return new JsonObject();
        });
    }

    static JsonArray safe(Customer c, String name) {
        if (!c.data.has("coffre")) {
            c.data.add("coffre", new JsonObject());
        }
        return Customer.array(c.data.getAsJsonObject("coffre"), name);
    }

    static JsonArray folders(Customer c) {
        return safe(c, "dossiers");
    }

    static JsonArray files(Customer c) {
        return safe(c, "fichiers");
    }

    static JsonObject folder(Customer c, String id) {
        for (JsonElement e : folders(c)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Dossier introuvable.");
    }

    static JsonObject file(Customer c, String id) {
        for (JsonElement e : files(c)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Document introuvable.");
    }

    /** The bank's folders (negative ids) can be read, not changed. */
    static JsonObject writable(JsonObject folder) {
        if (folder.get("id").getAsInt() < 0) {
            throw new Refusal("-2", "Les documents de la banque ne peuvent pas être modifiés.");
        }
        return folder;
    }

    static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) {
            String id = Customer.text(e.getAsJsonObject(), "id").replaceAll("[^0-9]", "");
            max = Math.max(max, id.isEmpty() ? 0 : Integer.parseInt(id));
        }
        return max + 1;
    }

    static int indexOf(JsonArray list, JsonElement e) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == e) {
                return i;
            }
        }
        return -1;
    }

    /** The folders under a parent (null: the roots), as trees. */
    static JsonObject children(Customer c, JsonElement parent) {
        JsonArray list = new JsonArray();
        for (JsonElement e : folders(c)) {
            JsonElement p = e.getAsJsonObject().get("parent");
            if (parent == null ? p == null : parent.equals(p)) {
                list.add(tree(c, e.getAsJsonObject()));
            }
        }
        JsonObject holder = new JsonObject();
        holder.add("folders", list);
        return holder;
    }

    static JsonObject tree(Customer c, JsonObject folder) {
        JsonObject t = new JsonObject();
        t.add("id", folder.get("id"));
        t.add("name", folder.get("name"));
        if (folder.has("partnerRef")) {
            t.add("partnerRef", folder.get("partnerRef"));
        }
        t.add("folders", children(c, folder.get("id")).get("folders"));
        t.add("files", files(c, folder.get("id").getAsInt()));
        return t;
    }

    static JsonArray files(Customer c, int folderId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : files(c)) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("dossier").getAsInt() == folderId) {
                JsonObject file = new JsonObject();
                file.add("id", f.get("id"));
                file.add("name", f.get("name"));
                list.add(file);
            }
        }
        return list;
    }

    static void removeFolder(Customer c, JsonObject folder) {
        for (Iterator<JsonElement> it = files(c).iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("dossier").equals(folder.get("id"))) {
                it.remove();
            }
        }
        for (JsonElement sub : folders(c).deepCopy()) {
            if (folder.get("id").equals(sub.getAsJsonObject().get("parent"))) {
                removeFolder(c, folder(c, sub.getAsJsonObject().get("id").getAsString()));
            }
        }
        folders(c).remove(folder);
    }

    static JsonObject values(JsonArray list) {
        JsonObject answer = new JsonObject();
        answer.add("values", list.deepCopy());
        return answer;
    }

    static JsonObject collector(Customer c, String id) {
        for (JsonElement e : safe(c, "collecteurs")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "-1", "Fournisseur introuvable.");
    }

    /** A collector from the request: a known provider, each of its inputs filled as the provider's rule asks, a folder of the safe. */
    static JsonObject retriever(Customer c, JsonObject asked) {
        JsonObject provider = null;
        for (JsonElement e : safe(c, "fournisseurs")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(Customer.text(asked, "providerId"))) {
                provider = e.getAsJsonObject();
            }
        }
        if (provider == null) {
            throw new Refusal("-1", "Fournisseur inconnu.");
        }
        for (JsonElement e : Customer.array(provider.getAsJsonObject("inputs"), "input")) {
            JsonObject input = e.getAsJsonObject();
            String value = Customer.text(asked, Customer.text(input, "tag"));
            if (value == null || !value.matches(Customer.text(input, "regex"))) {
                throw new Refusal("-3", "Le champ « " + Customer.text(input, "label") + " » est invalide.");
            }
        }
        writable(folder(c, Customer.text(asked, "customId")));
        JsonObject retriever = asked.deepCopy();
        retriever.remove("pass");
        retriever.add("providerName", provider.get("name"));
        return retriever;
    }

    static JsonObject mandat(Customer c, String idPM, String numero) {
        for (JsonElement e : ProRoutes.companies(c)) {
            JsonObject pm = e.getAsJsonObject();
            if (Customer.text(pm, "idPM").equals(idPM)) {
                if (numero == null) {
                    return pm;
                }
                for (JsonElement compte : Customer.array(pm, "comptes")) {
                    if (Customer.digits(Customer.text(compte.getAsJsonObject(), "numero")).equals(Customer.digits(numero))) {
                        return pm;
                    }
                }
            }
        }
        throw new Refusal("-1", "Compte non mandaté.");
    }

    /** A file's bytes: the uploaded ones, else its text printed as a one-page PDF. */
    static Raw download(JsonObject file) {
        if (file.has("base64")) {
            return new Raw(Customer.text(file, "type"), Base64.getDecoder().decode(Customer.text(file, "base64")));
        }
        return Pdf.of(Customer.text(file, "name"), file.has("texte") ? Customer.text(file, "texte") : "");
    }
}
