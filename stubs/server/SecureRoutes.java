// The stand-in bank server: the mobile certificate service (its SDC certificate, the device's enrolment, certificate login, e-codes).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import server.BankServer.Access;
import server.BankServer.Call;
import server.BankServer.Handler;
import server.BankServer.Raw;
import server.BankServer.Refusal;

/**
 * At start the server makes its SDC key pair and self-signed certificate. Its key is larger than the devices'
 * (3072 bits against 2048), as the certificate login wraps its AES key in raw RSA with the device's private key,
 * then with the SDC public key. Enrolment (prepare) checks the SMS code the server texted, or the password, and
 * issues the device a key and a certificate signed by the SDC key, in a PKCS12 locked with that code; the phone
 * then shows among the trusted devices, and revoking it ends the secure access. The certificate login (auth)
 * checks the password and hands out a one-time token for the login (form calls, raw JSON answers). The e-codes that
 * the phone makes from its certificate are checked here too.
 */
class SecureRoutes {

    static final SecureRandom RANDOM = new SecureRandom();
    static final String SECURE = "/rest/Authentication/auth/certificatmobile/", SDC_PATH = "/rest/Authentication/auth/secure/public";
    static final KeyPair SDC_KEYS = keyPair(3072);
    static final String SDC_NAME = "Service des certificats mobiles";
    static final X509Certificate SDC_CERTIFICATE = certificate(SDC_NAME, SDC_NAME, SDC_KEYS.getPublic(), BigInteger.ONE);
    /** The SDC certificate's version: an app holding an older one ("0.0" when it has none) is sent to fetch it. */
    static final String VRS = String.valueOf(SDC_CERTIFICATE.getNotBefore().getTime() / 1000);
    /** E-codes are made for 10-second slots; those of the last five minutes are accepted. */
    static final int ECODE_SLOTS = 30;
    /** The app's code (code_appli), which also begins its e-codes. */
    static final String APP = "2";

    /** A form call's work; a secret that doesn't decrypt gets the app's code -3. */
    interface SecureHandler {
        Object answer(Call call) throws GeneralSecurityException, IOException;
    }

    static void register(BankServer s) {
        Customer c = s.customer;

        s.on("POST", SECURE + "checkconfig", Access.PUBLIC, call -> {
            JsonObject answer = new JsonObject();
            boolean known = APP.equals(call.field("code_appli")) && call.field("code_version") != null;
            boolean older = version(call.field("vrs_parametre")) < version(VRS);
            answer.addProperty("RESULT", !known ? "-1" : older ? "0" : "1");
            if (known && older) {
                answer.addProperty("URL_CERT_SDC", s.url() + BankServer.SERVICES + SDC_PATH);
                answer.addProperty("VRS_PARAMETRE", VRS);
            }
            return Raw.json(answer);
        });
        s.on("GET", SDC_PATH, Access.PUBLIC, call -> new Raw("application/pkix-cert", encoded(SDC_CERTIFICATE)));

        // Enrolment: crypt_cle_sym is the AES key in raw RSA under the SDC key, crypt_infos the AES-encrypted form
        // otpSms=…|mdpTemp=…&idTiers=…&numContrat=…&uid=…&nom=…
        s.on("POST", SECURE + "prepare", Access.PUBLIC, form(call -> {
            SecretKeySpec key = aesKey(rsa(call.field("crypt_cle_sym"), (RSAPrivateKey) SDC_KEYS.getPrivate()));
            Map<String, String> infos = infos(key, call.field("crypt_infos"));
            if (!contract(c, infos.get("numContrat"))) {
                return result("-3", null, "Contrat inconnu.");
            }
            String otp = infos.get("otpSms"), secret = otp != null ? otp : infos.get("mdpTemp");
            if (otp != null ? !StrongAuthRoutes.smsCodeMatches(c, otp) : !c.passwordMatches(secret)) {
                return result("-1", null, "Le code saisi est incorrect.");
            }
            KeyPair device = keyPair(2048);
            X509Certificate issued = certificate(Customer.text(c.profile(), "prenom") + " " + Customer.text(c.profile(), "nom"), SDC_NAME,
                    device.getPublic(), new BigInteger(63, RANDOM));
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            p12.setKeyEntry("key", device.getPrivate(), secret.toCharArray(), new Certificate[]{issued});
            p12.setCertificateEntry("client", issued);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p12.store(out, secret.toCharArray());
            enrol(c, issued, infos.get("uid"));
            // The file goes after its length (4 bytes, big-endian).
            byte[] file = out.toByteArray();
            return result("0", aes(key, Cipher.ENCRYPT_MODE, ByteBuffer.allocate(file.length + 4).putInt(file.length).put(file).array()), null);
        }));

        // Certificate login: the AES key in raw RSA under the device's private key, then the SDC key; crypt_infos
        // mdp=…|pin=…&numContrat=…&uid=…&nom=…. -1 wrong password, -2 blocked (as the login), -4 certificate unknown.
        s.on("POST", SECURE + "auth", Access.PUBLIC, form(call -> {
            X509Certificate issued = issued(c);
            if (issued == null || !Arrays.equals(issued.getEncoded(), decode(call.field("cert")))) {
                return result("-4", null, "Certificat inconnu ou révoqué.");
            }
            RSAPublicKey device = (RSAPublicKey) issued.getPublicKey();
            BigInteger wrapped = new BigInteger(1, rsa(call.field("crypt_cle_sym"), (RSAPrivateKey) SDC_KEYS.getPrivate()));
            SecretKeySpec key = aesKey(fixed(wrapped.modPow(device.getPublicExponent(), device.getModulus()), 32));
            Map<String, String> infos = infos(key, call.field("crypt_infos"));
            String secret = infos.containsKey("mdp") ? infos.get("mdp") : infos.get("pin");
            if (!contract(c, infos.get("numContrat"))) {
                return result("-3", null, "Contrat inconnu.");
            }
            if (c.failedLogins >= LoginRoutes.MAX_FAILED_LOGINS) {
                return result("-2", null, "Accès bloqué après trop de saisies erronées.");
            }
            // The password is that of the login the certificate login names by its technical key (idTiers), the customer's by default.
            JsonObject login = c.data;
            for (JsonObject l : LoginRoutes.logins(c)) {
                if (Customer.text(l.getAsJsonObject("profil"), "cleTechnique").equals(infos.get("idTiers"))) {
                    login = l;
                }
            }
            if (secret == null || !secret.equals(Customer.text(login, "motDePasse")) && !secret.equals(Customer.text(c.data, "defiBiometrique"))) {
                c.failedLogins++;
                return result(c.failedLogins >= LoginRoutes.MAX_FAILED_LOGINS ? "-2" : "-1", null, "Mot de passe invalide.");
            }
            String token = s.newToken();
            Customer.array(c.data, "jetonsCertificat").add(token);
            SettingsRoutes.device(c, "deviceId", Customer.text(c.data.getAsJsonObject("certificatMobile"), "appareil"))
                    .addProperty("deviceName", call.field("deviceName"));
            return result("0", aes(key, Cipher.ENCRYPT_MODE, ("token=" + token).getBytes(StandardCharsets.UTF_8)), null);
        }));

        // Biometric login's enrolment: the device's AES key under the SDC key (PKCS#1), signed with the issued
        // certificate's key; the password and the phone's own public key under that AES key. The answer's challenge,
        // encrypted with the phone's key, stands for the password at the certificate login; the token is a light one.
        s.on("POST", "/applications/SSO/generateTokenAccess", call -> {
            X509Certificate issued = issued(c);
            if (issued == null) {
                throw new Refusal("-4", "Aucun appareil n'a l'accès sécurisé.");
            }
            try {
                Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                unwrap.init(Cipher.DECRYPT_MODE, SDC_KEYS.getPrivate());
                byte[] aesKey = unwrap.doFinal(decode(call.field("sharedSecret")));
                SecretKeySpec key = aesKey(aesKey);
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(issued.getPublicKey());
                signature.update(aesKey);
                if (!Arrays.equals(issued.getEncoded(), aes(key, call.field("devicePublicKey"))) || !signature.verify(decode(call.field("signature")))
                        || !c.passwordMatches(new String(aes(key, call.field("password")), StandardCharsets.UTF_8))) {
                    throw new Refusal("-1", "Authentification refusée.");
                }
                PublicKey phone = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(aes(key, call.field("securePublicKey"))));
                byte[] challenge = new byte[32];
                RANDOM.nextBytes(challenge);
                c.data.addProperty("defiBiometrique", String.format("%064x", new BigInteger(1, challenge)));
                Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                wrap.init(Cipher.ENCRYPT_MODE, phone);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", s.newToken());
                answer.addProperty("challenge", Base64.getEncoder().encodeToString(wrap.doFinal(challenge)));
                Customer.array(c.data, "jetonsLight").add(answer.get("token"));
                return answer;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new Refusal("-1", "Authentification refusée.");
            }
        });

        // A code typed elsewhere (web site, phone call) from the e-code screen; with an operation's uuid, the phone's
        // validation of that operation (ValidationRoutes).
        s.on("POST", "/applications/authenticationstrong/easy/otp/check", call -> {
            if (call.field("uuid") != null) {
                return ValidationRoutes.validate(c, call);
            }
            if (!ecodeMatches(c, call.field("otp"))) {
                throw new Refusal("-1", "Le code saisi est incorrect ou expiré.");
            }
            return new JsonPrimitive(true);
        });
    }

    /** Whether the number is the customer's contract, as the profile gives it or as the app keeps it (with its "B0001" prefix). */
    static boolean contract(Customer c, String number) {
        String own = Customer.text(c.profile(), "numeroContratIpab");
        return own.equals(number) || ("B0001" + own).equals(number);
    }

    /** The certificate issued to the customer's phone, or null (none, or revoked). */
    static X509Certificate issued(Customer c) {
        JsonObject enrolment = c.data.getAsJsonObject("certificatMobile");
        try {
            return enrolment == null ? null : (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(decode(Customer.text(enrolment, "certificat"))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone holds the certificate: it is listed among the trusted devices, the profile has the certificate login and the secure access option (SEC) is subscribed. */
    static void enrol(Customer c, X509Certificate issued, String uid) {
        JsonObject old = c.data.getAsJsonObject("certificatMobile");
        if (old != null) {
            Customer.array(c.data, "appareils").remove(SettingsRoutes.device(c, "deviceId", Customer.text(old, "appareil")));
        }
        JsonObject enrolment = new JsonObject();
        enrolment.addProperty("certificat", Base64.getEncoder().encodeToString(encoded(issued)));
        enrolment.addProperty("uid", uid);
        enrolment.addProperty("appareil", "MOB-" + issued.getSerialNumber().toString(16).toUpperCase());
        c.data.add("certificatMobile", enrolment);
        JsonObject device = new JsonObject();
        device.add("deviceId", enrolment.get("appareil"));
        device.addProperty("uuid", uid);
        device.addProperty("deviceName", "Mobile");
        device.addProperty("plateforme", "Android");
        device.addProperty("browser", "Application mobile");
        device.addProperty("certificateInstallationDate", System.currentTimeMillis());
        device.addProperty("expire", 700);
        device.add("connexions", new JsonArray());
        Customer.array(c.data, "appareils").add(device);
        subscribed(c, true);
    }

    /** A revoked device that held the certificate takes the secure access with it. */
    static void revoked(Customer c, String deviceId) {
        JsonObject enrolment = c.data.getAsJsonObject("certificatMobile");
        if (enrolment != null && deviceId.equals(Customer.text(enrolment, "appareil"))) {
            c.data.remove("certificatMobile");
            c.data.remove("defiBiometrique");
            c.data.remove("validationsEnAttente");
            subscribed(c, false);
        }
    }

    static void subscribed(Customer c, boolean on) {
        c.profile().addProperty("bredConnect", on);
        for (JsonElement e : Customer.array(c.data, "options")) {
            JsonObject o = e.getAsJsonObject();
            if ("SEC".equals(Customer.text(o, "id"))) {
                o.addProperty("souscrit", on);
                o.addProperty("dateSouscription", on ? new SimpleDateFormat("dd/MM/yyyy").format(new Date()) : null);
            }
        }
    }

    /** True when the code is one the enrolled phone made in the last five minutes: the app's code and the first six hex digits of
     *  MD5(slot + "0000" + customer id + certificate serial + device id), the app's generateCrypt. */
    static boolean ecodeMatches(Customer c, String otp) {
        X509Certificate issued = issued(c);
        if (issued == null || otp == null) {
            return false;
        }
        String uid = Customer.text(c.data.getAsJsonObject("certificatMobile"), "uid");
        long slot = System.currentTimeMillis() / 10000L;
        try {
            for (long t = slot; t > slot - ECODE_SLOTS; t--) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest((t + "0000" + Customer.text(c.profile(), "id") + issued.getSerialNumber() + uid)
                        .getBytes(StandardCharsets.UTF_8));
                if (otp.equalsIgnoreCase(APP + String.format("%032x", new BigInteger(1, md5)).substring(0, 6))) {
                    return true;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    static Handler form(SecureHandler handler) {
        return call -> {
            try {
                return handler.answer(call);
            } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
                return result("-3", null, "Les informations reçues ne peuvent être lues.");
            }
        };
    }

    static Raw result(String code, byte[] encrypted, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("codeRetour", code);
        if (encrypted != null) {
            answer.addProperty("result", Base64.getEncoder().encodeToString(encrypted));
        }
        if (message != null) {
            answer.addProperty("messageErreur", message);
        }
        return Raw.json(answer);
    }

    static double version(String v) {
        try {
            return v == null ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
    }

    /** Raw RSA (no padding) with the private key: the value as big-endian bytes. */
    static byte[] rsa(String base64, RSAPrivateKey key) {
        return new BigInteger(1, decode(base64)).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
    }

    /** The AES-256 key that raw RSA gave back, its leading zero bytes restored. */
    static SecretKeySpec aesKey(byte[] value) {
        return new SecretKeySpec(fixed(new BigInteger(1, value), 32), "AES");
    }

    static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray(), out = new byte[length];
        int n = Math.min(length, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    static byte[] aes(SecretKeySpec key, int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    static byte[] aes(SecretKeySpec key, String base64) throws GeneralSecurityException {
        return aes(key, Cipher.DECRYPT_MODE, decode(base64));
    }

    static Map<String, String> infos(SecretKeySpec key, String base64) throws GeneralSecurityException {
        Map<String, String> infos = new HashMap<>();
        for (String pair : new String(aes(key, base64), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            infos.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return infos;
    }

    static KeyPair keyPair(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] encoded(Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An X.509 v3 certificate (no extensions) for the key, signed SHA256withRSA by the SDC key, valid two years from now. */
    static X509Certificate certificate(String subject, String issuer, PublicKey key, BigInteger serial) {
        byte[] algorithm = der(0x30, new byte[]{6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 0x0B}, new byte[]{5, 0});
        long now = System.currentTimeMillis();
        byte[] tbs = der(0x30, der(0xA0, der(2, new byte[]{2})), der(2, serial.toByteArray()), algorithm, name(issuer),
                der(0x30, time(now), time(now + 730L * 24 * 3600 * 1000)), name(subject), key.getEncoded());
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(SDC_KEYS.getPrivate());
            signature.update(tbs);
            byte[] signed = signature.sign(), bits = new byte[signed.length + 1];
            System.arraycopy(signed, 0, bits, 1, signed.length);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, der(3, bits))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name of one common name (CN, 2.5.4.3) in UTF8String. */
    static byte[] name(String cn) {
        return der(0x30, der(0x31, der(0x30, new byte[]{6, 3, 0x55, 4, 3}, der(0x0C, cn.getBytes(StandardCharsets.UTF_8)))));
    }

    static byte[] time(long millis) {
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, utc.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** A DER element: tag, length, then the parts one after the other. */
    static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            content.write(p, 0, p.length);
        }
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 128) {
            out.write(n);
        } else {
            int bytes = n < 256 ? 1 : n < 65536 ? 2 : 3;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(n >> (8 * i));
            }
        }
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }
}
