/*
 * Tests on the customer's pending contracts and requests, run against the bank server started once
 * for the class. One signs a loan with the texted code. One opens a signed contract's document and
 * lists the requests. One opens signing without the secure login. Each test keeps its driver in
 * the field d so that the @After step can log out whichever screen the test ended on.
 */
package fr.galsavio.fr.ui.fragments.Pending;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PendingContractJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    @Test
    public void aFileIsSignedWithTheTextedCodeAndLeavesThePendingList() {
        d = JobTest.login();
        JobTest.open(d, "Suivre mes demandes / Contrats", "Mes contrats");
        d.step("scroll Prêt personnel travaux");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Prêt personnel travaux\n") && JobTest.screen(d).contains("À SIGNER"));
        d.step("click Prêt personnel travaux");
        d.step("wait");
        d.step("click endPresentationButton");
        // Both documents are shown, validated and accepted in this order before the SMS step is
        // offered.
        for (String document : new String[]{"Offre de prêt personnel", "Conditions générales de la signature électronique"}) {
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains(document));
            d.step("click validButton");
            d.step("click J'accepte");
            d.step("wait");
        }
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("06 12 34 56 78"));
        d.step("click smsButton");
        d.step("wait");
        // The code the bank texted is read from Phone. The wrong code is chosen to differ from it:
        // if the sent code is 000000, then 111111 is typed.
        String code = Phone.lastCode();
        // A wrong code is refused and the form stays open for another try.
        d.step("type otpEditText " + (code.equals("000000") ? "111111" : "000000"));
        d.step("click otpValidButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le code saisi est incorrect."));
        d.step("click OK");
        d.step("type otpEditText " + code);
        d.step("click otpValidButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le prêt sera décaissé selon les modalités du contrat."));
        d.step("click successEndButton");
        d.step("wait");
        d.step("scroll Livret Développement Durable");
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity") && JobTest.screen(d).contains("Livret Développement Durable"));
        // The loan's absence only counts because another contract, Livret Développement Durable,
        // is still listed, so the list was reloaded and is not empty.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Prêt personnel travaux"));
    }

    @Test
    public void aSignedFileShowsItsDocumentsAndTheRequestsAreListed() throws IOException {
        d = JobTest.login();
        JobTest.open(d, "Suivre mes demandes / Contrats", "Mes contrats");
        d.step("scroll Livret Développement Durable");
        d.step("click Livret Développement Durable");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Conditions générales Épargne"));
        d.step("click Conditions particulières LDDS");
        d.step("wait");
        // The viewer gets the document fetched from the bank (drawing it needs a device).
        File[] shown = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bred_tmp").listFiles();
        String pdf = new String(Files.readAllBytes(shown[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Conditions particuli\u00e8res LDDS)"));
        d.step("back");
        JobTest.open(d, "Suivi de mes demandes");
        String requests = JobTest.screen(d);
        assertTrue(requests, requests.contains("Demandes en cours") && requests.contains("Commande de chéquiers\n") && requests.contains("\nEn cours"));
    }

    @Test
    public void signingNeedsTheSecureLoginOnTheDevice() {
        d = JobTest.login();
        // The SIGN menu entry is selected on a device with no secure login, which should show the
        // subscription prompt instead of the signing screen.
        JobTest.select(d, MenuItemKey.SIGN);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Pour accéder à ce service, souscrivez à la connexion sécurisée."));
    }
}
