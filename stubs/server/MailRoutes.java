// The stand-in bank server: the secure mail box (for now its counter of new messages, shown as a badge at start).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class MailRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;

        // Received messages not yet read and not in the trash.
        s.on("POST", "/applications/messagerie/compteurNewMessages", call -> {
            int count = 0;
            for (JsonElement e : Customer.array(c.data, "messages")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("mailRecu").getAsBoolean() && "N".equals(Customer.text(m, "lu")) && !m.has("dateCorbeille")) {
                    count++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("nbNewMsg", count);
            return answer;
        });
    }
}
