// The stand-in bank server: the one-time codes of strong authentication, texted to the customer's phone and checked.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;

import server.BankServer.Call;
import server.BankServer.Refusal;

class StrongAuthRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BankServer s) {
        Customer c = s.customer;

        // A new six-digit code goes to the customer's mobile; it replaces the one sent before.
        s.on("POST", "/applications/authenticationstrong/sms/send", call -> {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            c.data.addProperty("codeSms", code);
            // A login whose secure access is activated by link (activationLinkOTP) gets the link that carries the code.
            JsonElement byLink = LoginRoutes.profile(c, LoginRoutes.login(c, call.session)).get("activationLinkOTP");
            // By WhatsApp (whatsApp true, offered by the profile's activationWhatsApp) to the same phone.
            Phone.send(("true".equals(call.field("whatsApp")) ? "WhatsApp : " : "") + (call.field("context") == null && byLink != null && byLink.getAsBoolean()
                    ? "Activez votre accès sécurisé : https://www.bank.example/bredsecure?code=" + code
                    : "Votre code de sécurité : " + code + ". Ne le communiquez à personne."));
            return new JsonPrimitive(true);
        });

        // A right code for the context of a call refused with 449 lets the session's next call of that context through.
        s.on("POST", "/applications/authenticationstrong/sms/check", call -> {
            if (!smsCodeMatches(c, call.field("otp"))) {
                throw new Refusal("-1", "Le code saisi est incorrect.");
            }
            if (call.session.elevationAsked != null && call.session.elevationAsked.equals(call.field("context"))) {
                call.session.elevationGranted = call.session.elevationAsked;
                call.session.elevationAsked = null;
            }
            return new JsonPrimitive(true);
        });
    }

    /**
     * Lets a protected call of this context through once an SMS code was checked for it (once: the grant is used
     * up), else refuses it with 449 and the means to confirm it: an SMS code texted to the customer's mobile.
     */
    static void requireSms(Customer c, Call call, String context, String contextAppli, String message) {
        if (context.equals(call.session.elevationGranted)) {
            call.session.elevationGranted = null;
            return;
        }
        call.session.elevationAsked = context;
        String mobile = Customer.text(c.data, "mobile");
        JsonObject liste = new JsonObject();
        liste.addProperty("sms", true);
        liste.addProperty("numTel", mobile.substring(0, 2) + " •• •• •• " + mobile.substring(mobile.length() - 2));
        liste.addProperty("message", message);
        JsonObject authent = new JsonObject();
        authent.add("liste", liste);
        authent.addProperty("context", context);
        authent.addProperty("contextAppli", contextAppli);
        throw new Refusal(449, "449", "Cette opération doit être confirmée par un code reçu par SMS.", authent);
    }

    /** True when the code is the last one texted to the customer; a matching code is used up. */
    static boolean smsCodeMatches(Customer c, String code) {
        String sent = Customer.text(c.data, "codeSms");
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        c.data.remove("codeSms");
        return true;
    }
}
