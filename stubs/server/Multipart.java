// The stand-in bank server: reads the app's multipart uploads (file parts and their text fields) into one JSON object.
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The app sends its uploads as multipart bodies whose header does not always name the boundary, so the
 * boundary is read from the body's first line. A part without a file name becomes a text field; a file part
 * becomes an object {fileName, type, base64}, several under one name a list of them.
 */
final class Multipart {

    private Multipart() {
    }

    static boolean is(byte[] raw) {
        String head = new String(raw, 0, Math.min(raw.length, 400), StandardCharsets.ISO_8859_1);
        return head.startsWith("--") && head.contains("Content-Disposition: form-data");
    }

    static JsonObject parse(byte[] raw) {
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split.
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, body.indexOf("\r\n"));
        JsonObject fields = new JsonObject();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = value(headers, "name");
            String fileName = value(headers, "filename");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName == null) {
                fields.addProperty(name, new String(bytes, StandardCharsets.UTF_8));
            } else {
                JsonObject file = new JsonObject();
                file.addProperty("fileName", fileName);
                int type = headers.indexOf("Content-Type:");
                file.addProperty("type", type < 0 ? "application/octet-stream" : headers.substring(type + 13).trim().split("[\r\n;]")[0]);
                file.addProperty("base64", Base64.getEncoder().encodeToString(bytes));
                // Several files under one name (the app's "file" parts) become a list.
                if (fields.has(name)) {
                    com.google.gson.JsonArray list = fields.get(name).isJsonArray() ? fields.getAsJsonArray(name) : new com.google.gson.JsonArray();
                    if (!fields.get(name).isJsonArray()) {
                        list.add(fields.get(name));
                    }
                    list.add(file);
                    fields.add(name, list);
                } else {
                    fields.add(name, file);
                }
            }
        }
        return fields;
    }

    private static String value(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }
}
