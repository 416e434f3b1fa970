package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

/**
 * Signing with the phone's certificate, once the secure access is active on it: a document the bank offers through the
 * login screen's banner, a VAD file waiting for the customer's signature, a pro flow's transfer from its recap. The bank
 * checks each signature with the certificate it issued, and signs nothing for a phone revoked meanwhile. Each test
 * revokes the phone at its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SignJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        // Runs even when a test fails before its revocation; revoking the phone is left to each
        // test.
        JobTest.logOut(d);
    }

    /**
     * Logs out: the login screen now shows the bank's banner for the documents to sign; logging in through the phone
     * from it opens their list.
     */
    private void openTheDocumentsToSign() {
        // The banner shows only on the login screen, so the session is closed first.
        JobTest.logOut(d);
        d.step("click Découvrir l'offre");
        d.step("wait");
        // The password is typed one digit at a time on the on-screen pad.
        for (char digit : JobTest.PASSWORD.toCharArray()) {
            d.click(String.valueOf(digit));
        }
        d.step("click OK");
        d.step("wait");
        d.step("click nextButton");
        d.step("wait");
    }

    @Test
    public void aDocumentTheBannerOffersIsSignedOnceConfirmedAndLeavesTheList() {
        d = JobTest.login();
        // Enrolment comes first: the phone needs its certificate before it can log in with it and
        // sign.
        JobTest.enrolThePhone(d);
        JobTest.logInThroughThePhone(d);
        openTheDocumentsToSign();
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Mandat de prélèvement SEPA\nMandat\n"));
        // Declined, nothing is signed; confirmed, the bank takes the signature and the document leaves the list.
        d.step("click signButton in Mandat de prélèvement SEPA");
        d.step("wait");
        d.step("click Annuler");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Mandat de prélèvement SEPA"));
        d.step("click signButton in Mandat de prélèvement SEPA");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Souhaitez-vous signer ce document ?"));
        d.step("click Oui");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le document est signé."));
        d.step("click OK");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Mandat de prélèvement SEPA"));
        // Each test leaves the phone revoked at its end.
        JobTest.revokeThePhone(d);
    }

    @Test
    public void aVadFileIsSignedWithThePhoneAndLeavesTheFilesToSign() {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        JobTest.logInThroughThePhone(d);
        JobTest.open(d, "Suivre mes demandes / Contrats", "Mes contrats");
        d.step("scroll Assurance habitation");
        d.step("click Assurance habitation");
        d.step("wait");
        d.step("click J'ai lu et j'accepte le document « Contrat d'assurance habitation ».");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("SIGNER MA DEMANDE"));
        d.step("click Signer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le document est signé."));
        d.step("click OK");
        d.step("wait");
        d.step("click endButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Contrats en attente de signature"));
        // With the newline, only a row that reads exactly the contract's name counts.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Assurance habitation\n"));
        JobTest.revokeThePhone(d);
    }

    @Test
    public void aProFlowTransferIsSignedFromItsRecap() {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        JobTest.logInThroughThePhone(d);
        d.step("click Mes comptes personnels");
        // Switching from the personal to the business accounts opens the pro transfers.
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements");
        d.step("click ATELIERS DU NORD SARL");
        d.step("wait");
        d.step("click Virement unitaire");
        d.step("wait");
        d.step("click Compte courant");
        d.step("wait");
        d.step("click radioAccount");
        d.step("wait");
        d.step("click Compte de dépôt");
        d.step("wait");
        d.step("type unitaireMotivation Fournisseur G3");
        d.step("type unitaireAmount 120");
        d.step("click nextButton");
        d.step("wait");
        // The transfer can be signed only from its recap.
        assertTrue(d.top().findViewById(R.id.signButton).isEnabled());
        d.step("click signButton");
        d.step("click SIGNER");
        d.step("wait");
        d.step("click Signer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le virement a bien été signé."));
        d.step("click OK");
        d.step("wait");
        d.step("click Historique");
        d.step("wait");
        d.step("scroll");
        // (?s) lets .* cross line breaks, so the row may sit anywhere in the history; the date is
        // any run of digits and slashes.
        assertTrue(JobTest.screen(d), JobTest.screen(d).matches("(?s).*/ 120,00 EUR - [0-9/]+ - Exécuté.*"));
        d.step("click Mes comptes d'entreprise");
        // Back in the personal space before the revocation.
        d.step("click Mes comptes personnels");
        d.step("wait");
        JobTest.revokeThePhone(d);
    }

    @Test
    public void aPhoneRevokedFromAnotherDeviceCanNoLongerSign() throws IOException {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        JobTest.logInThroughThePhone(d);
        openTheDocumentsToSign();
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Avenant à la convention de compte"));
        // The customer revokes the phone from her computer while the list is open.
        JobTest.revokeThePhoneAtTheBank();
        // The bank no longer logs the phone's certificate in: nothing is offered to sign, the document stays to sign.
        d.step("click signButton in Avenant à la convention de compte");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Souhaitez-vous signer ce document ?"));
        // The phone is already revoked at the bank, so this test ends without revokeThePhone.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Avenant à la convention de compte"));
    }
}
