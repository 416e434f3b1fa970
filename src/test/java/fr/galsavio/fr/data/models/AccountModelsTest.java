/*
 * Parses two answers shaped like the bank server's, a list of accounts and an object holding
 * operations, and checks what Gson builds from them. The content helper first checks that the
 * error envelope's code is zero, then hands back the content value. Each test turns that value
 * back into JSON text with toString and gives it to Gson with a TypeToken, so the generic element
 * type survives erasure.
 */
package fr.galsavio.fr.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Operation.OperationsResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Reads answers of the stand-in server's shape the way AccountManager does: the envelope's content
 * (as BREDVolleyApiClient hands it on), then Gson. AccountManager's two Gson calls are repeated here,
 * without its network client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountModelsTest {

    /**
     * Fails the test unless erreur.code reads as zero. Android's org.json getString also turns a
     * number into text, so both the quoted "0" of the first answer and the bare 0 of the second
     * pass. The content comes back as a JSONArray or a JSONObject, whichever the answer holds.
     */
    private static Object content(String answer) throws Exception {
        JSONObject envelope = new JSONObject(answer);
        assertEquals(0, Integer.parseInt(envelope.getJSONObject("erreur").getString("code")));
        return envelope.get("content");
    }

    @Test
    public void accountsAnswerGivesAccountsWithTheirPostes() throws Exception {
        Object content = content("{\"erreur\":{\"code\":\"0\",\"libelle\":\"\"},\"content\":[{\"numero\":\"00123456789\","
                + "\"numeroSur11\":\"00123456789\",\"numeroFormate\":\"001 234 567 89\",\"intitule\":\"MME MARTIN CLAIRE\","
                + "\"libelle\":\"COMPTE CHEQUES\",\"comptePEA\":false,\"postes\":[{\"codeNature\":\"270\",\"libelle\":\"Livret\","
                + "\"solde\":{\"valeur\":800.0}},{\"codeNature\":\"000\",\"libelle\":\"Compte courant\","
                + "\"solde\":{\"valeur\":1523.4,\"monnaie\":{\"code\":\"EUR\",\"symbole\":\"€\"}},\"monnaie\":{\"code\":\"EUR\",\"symbole\":\"€\"}}]}]}");

        List<Account> accounts = new Gson().fromJson(content.toString(), new TypeToken<List<Account>>() {
        }.getType());

        // The answer lists one account with two postes: a Livret with code 270 and a current
        // account with code 000.
        Account account = accounts.get(0);
        assertEquals("00123456789", account.numeroSur11);
        assertEquals(2, account.postes.size());
        // The lookup by code nature must pick the second poste, not the first, so the balance is
        // 1523.4; a delta of 0 means the values must be exactly equal.
        assertEquals(1523.4, account.getPoste("000").solde.valeur, 0);
        assertEquals("€", account.getPoste("000").monnaie.symbole);
        // No poste has code 999, so the test expects null rather than an exception.
        assertNull(account.getPoste("999"));
    }

    @Test
    public void operationsAnswerWrappedInAnObjectGivesItsOperations() throws Exception {
        Object content = content("{\"erreur\":{\"code\":0},\"content\":{\"operations\":[{\"id\":\"op1\","
                + "\"libelle\":\"CB SUPERMARCHE DU CANAL\",\"montant\":-42.5,\"dateOperation\":1700000000000,"
                + "\"categorie\":\"Alimentation\",\"intraday\":false,\"details\":[\"REF 123\"]}]}}");
        // Here content is an object, not an array, so Gson maps it to the OperationsResponse
        // wrapper and the list comes from its operations field.
        assertTrue(content instanceof JSONObject);

        OperationsResponse response = new Gson().fromJson(content.toString(), new TypeToken<OperationsResponse>() {
        }.getType());

        Operation operation = response.operations.get(0);
        assertEquals("op1", operation.id);
        assertEquals(-42.5, operation.montant, 0);
        // The value is larger than an int can hold, so the field must stay a long for the number
        // to survive exactly.
        assertEquals(1700000000000L, operation.dateOperation);
        assertEquals("REF 123", operation.details.get(0));
    }
}
