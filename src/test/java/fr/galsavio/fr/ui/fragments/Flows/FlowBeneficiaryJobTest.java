package fr.galsavio.fr.ui.fragments.Flows;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The beneficiaries of the company's flows: one added with its IBAN (a wrong IBAN refused), then its account removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class FlowBeneficiaryJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** Restores the bank's list: deletes the beneficiary of this name through the bank's calls, in the app's session. */
    private static void deleteBeneficiary(String name) throws IOException {
        for (JsonElement b : post("/flux/beneficiaires/liste/PM1").getAsJsonObject().getAsJsonArray("beneficiaires")) {
            if (name.equals(b.getAsJsonObject().get("nomOuRaisonSociale").getAsString())) {
                post("/flux/beneficiaires/deleteBeneficiaire/PM1/" + b.getAsJsonObject().get("id").getAsString());
            }
        }
    }

    /** A write of the bank's (empty body, with a nonce as the app sends it); its answer's content. */
    private static JsonElement post(String path) throws IOException {
        String services = System.getProperty("bank.server.url") + "/transactionnel/services";
        String nonce;
        try (InputStreamReader in = new InputStreamReader(new URL(services + "/rest/User/nonce").openStream(), StandardCharsets.UTF_8)) {
            nonce = JsonParser.parseReader(in).getAsJsonObject().get("content").getAsString();
        }
        HttpURLConnection post = (HttpURLConnection) new URL(services + path).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("x-token-bred", nonce);
        try (InputStreamReader in = new InputStreamReader(post.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().get("content");
        }
    }

    /** Logs in and opens the company's flow beneficiaries from the company space. */
    private ScreenDriver beneficiaries() {
        d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements");
        d.step("click ATELIERS DU NORD SARL");
        d.step("wait");
        d.step("click Bénéficiaires");
        d.step("wait");
        return d;
    }

    @Test
    public void addedBeneficiaryIsListedThenItsAccountRemoved() throws IOException {
        beneficiaries();
        String name = "MENUISERIE " + System.nanoTime() % 100000;
        d.step("click addBeneficiaryButton");
        d.step("wait");
        d.step("type raisonSociale " + name);
        d.step("type adresse 3 rue des Ateliers");
        d.step("type ville ROUBAIX");
        d.step("type codePostal 59100");
        d.step("click comboButtonAction");
        d.step("click France");
        d.step("click nextButton");
        d.step("type iban FR1916106000012345678901235");
        d.step("click nextStepButton");
        d.step("click Paiement des fournisseurs");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'IBAN saisi n'est pas valide."));
        d.step("click OK");

        d.step("type iban FR1916106000012345678901234");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire a été ajouté à votre liste"));
        d.step("click OK");
        d.step("wait");
        String list = JobTest.screen(d);
        assertTrue(list, list.contains(name) && list.contains("FR1916106000012345678901234"));

        // Its bank account is removed from its row (the beneficiary's own delete button shows on no screen).
        d.step("click modifyInfo in FR1916106000012345678901234");
        d.step("wait");
        d.step("click Supprimer la domiciliation");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La domiciliation a été supprimé avec succès"));
        d.step("click OK");
        d.step("wait");
        list = JobTest.screen(d);
        assertTrue(list, list.contains(name) && !list.contains("FR1916106000012345678901234"));
        deleteBeneficiary(name);
    }
}
