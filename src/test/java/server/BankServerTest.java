package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The server's rules, over plain HTTP. */
public class BankServerTest {

    private BankServer server;
    private String base;
    private String cookie;
    private int status;

    @Before
    public void start() throws IOException {
        server = new BankServer(Customer.load());
        base = server.start(0) + "/transactionnel/services";
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(String method, String path, String body, boolean nonce) throws IOException {
        String token = nonce ? call("GET", "/rest/User/nonce", null, false).get("content").getAsString() : null;
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (token != null) c.setRequestProperty("x-token-bred", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        String set = c.getHeaderField("Set-Cookie");
        if (set != null) cookie = set.split(";")[0];
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private String code(JsonObject answer) {
        return answer.getAsJsonObject("erreur").get("code").getAsString();
    }

    private JsonObject login() throws IOException {
        return call("POST", "/rest/Authentication/auth", "{\"identifiant\":\"12345678\",\"password\":\"13572468\"}", false);
    }

    private double balance(String numero) throws IOException {
        JsonObject accounts = call("GET", "/rest/Account/accounts", null, false);
        for (com.google.gson.JsonElement a : accounts.getAsJsonArray("content")) {
            if (a.getAsJsonObject().get("numero").getAsString().equals(numero)) {
                return a.getAsJsonObject().getAsJsonArray("postes").get(0).getAsJsonObject().getAsJsonObject("solde").get("valeur").getAsDouble();
            }
        }
        throw new AssertionError(numero);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheCodeTheAppChecksAndOpensNoSession() throws IOException {
        JsonObject answer = call("POST", "/rest/Authentication/auth", "{\"identifiant\":\"12345678\",\"password\":\"24681357\"}", false);
        assertEquals("-1", code(answer));
        assertNull(cookie);
        assertEquals("0", code(login()));
        assertEquals("MARTIN", call("GET", "/rest/User/user", null, false).getAsJsonObject("content").get("nom").getAsString());
    }

    @Test
    public void aCallWithoutSessionGets401() throws IOException {
        JsonObject answer = call("GET", "/applications/allInOne/accounts/P", null, false);
        assertEquals(401, status);
        assertEquals("401", code(answer));
    }

    @Test
    public void aTransferMovesTheMoneyAndAddsAnOperationOnEachSide() throws IOException {
        login();
        double debit = balance("00123456789"), credit = balance("00123456790");
        String transfer = "{\"compteDebite\":\"00123456789\",\"posteDebite\":\"000\",\"montant\":\"100,50\",\"motif\":\"Projet\","
                + "\"iban\":\"\",\"compteCredite\":\"00123456790\",\"posteCredite\":\"021\",\"dateEcheance\":\"\"}";
        call("POST", "/applications/virement/validVirement", transfer, false);
        assertEquals(403, status);
        JsonObject answer = call("POST", "/applications/virement/validVirement", transfer, true);
        assertEquals(answer.toString(), "0", code(answer));
        assertEquals(debit - 100.50, balance("00123456789"), 0.001);
        assertEquals(credit + 100.50, balance("00123456790"), 0.001);
        JsonObject ops = call("POST", "/applications/operations/get", "{\"accounts\":[\"00123456790\"],\"from\":0,\"size\":1}", true);
        assertTrue(ops.toString(), ops.getAsJsonArray("content").get(0).getAsJsonObject().get("libelle").getAsString().endsWith("Projet"));
    }

    @Test
    public void aNewBeneficiaryIsListedAfterwards() throws IOException {
        login();
        String add = "{\"iban\":\"FR76 1333 5000 4008 7654 3211 209\",\"bic\":\"\",\"nom\":\"PETIT LUCAS\",\"plafond\":\"300\",\"typeDemande\":\"A\",\"numCompte\":\"\"}";
        assertEquals("0", code(call("POST", "/applications/beneficiaires/updateBeneficiaire", add, true)));
        String list = call("GET", "/applications/beneficiaires/liste/0", null, false).toString();
        assertTrue(list, list.contains("PETIT LUCAS") && list.contains("FR7613335000400876543211209"));
    }
}
