// The stand-in bank server: the call-back service (a customer leaves a number and an advisor calls back).
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import server.BankServer.Access;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * A form call with the number to call back (callee, 10 to 15 digits once spaces, dots and a leading +
 * are dropped) and the button that asked (codeBouton); the request is queued in rappels. Raw text answer.
 */
class CallBackRoutes {

    static void register(BankServer s) {
        Customer c = s.customer;
        s.on("POST", "/wcbFrontal/services.do", Access.PUBLIC, call -> {
            String callee = call.field("callee") == null ? "" : call.field("callee").replaceAll("[\\s.]", "").replaceFirst("^\\+", "");
            if (!callee.matches("\\d{10,15}")) {
                throw new Refusal(400, "400", "Numéro invalide.");
            }
            JsonObject request = new JsonObject();
            request.addProperty("numero", callee);
            request.addProperty("bouton", call.field("codeBouton"));
            request.addProperty("type", call.field("t"));
            request.addProperty("date", LocalDateTime.now().toString());
            Customer.array(c.data, "rappels").add(request);
            return new Raw("text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
        });
    }
}
