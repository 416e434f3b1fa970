// The stand-in bank server: the one-time codes of strong authentication, texted to the customer's phone and checked.
package server;

import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;

import server.BankServer.Refusal;

class StrongAuthRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BankServer s) {
        Customer c = s.customer;

        // A new six-digit code goes to the customer's mobile; it replaces the one sent before.
        s.on("POST", "/applications/authenticationstrong/sms/send", call -> {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            c.data.addProperty("codeSms", code);
            Phone.send("Votre code de sécurité : " + code + ". Ne le communiquez à personne.");
            return new JsonPrimitive(true);
        });

        s.on("POST", "/applications/authenticationstrong/sms/check", call -> {
            if (!smsCodeMatches(c, call.field("otp"))) {
                throw new Refusal("-1", "Le code saisi est incorrect.");
            }
            return new JsonPrimitive(true);
        });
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
