package fr.galsavio.fr.ui.fragments.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.HomeFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fingerprint login with the phone's certificate: once the secure access is active on a phone with a fingerprint
 * reader, the next login offers the secure fingerprint, whose activation keeps a key pair in the phone's keystore and
 * the bank's challenge for it; the login screen's fingerprint then logs in through the certificate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h740dp-xhdpi")
public class FingerprintLoginJobTest {

    /**
     * The start of the rendered prompt line, up to the separator that follows the holder's name.
     */
    private static final String PROMPT = "fingerprint prompt: Authentification / CLAIRE MARTIN / ";

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** Starts the app again and chooses the personal space, which opens the fingerprint prompt over the login screen. */
    private void launchIntoThePersonalSpace() {
        d.step("launch");
        d.step("click connectionButton in Mes comptes personnels");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(PROMPT));
    }

    @Test
    public void theSecureFingerprintOfferedAtTheNextLoginThenLogsInThroughTheCertificate() {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        // Gives the phone a fingerprint reader, without which the secure fingerprint is not
        // offered.
        d.step("reader");
        JobTest.logOut(d);
        JobTest.keypadLogin(d);
        // This step passes the notifications offer that comes first after a certificate login.
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Activer l'empreinte biométrique sécurisée"));
        d.step("click activationButton");
        d.step("wait");
        // The offer's disappearance shows that the activation went through.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Activer l'empreinte biométrique sécurisée"));
        d.step("click nextButton");
        d.step("wait");

        // The prompt's cancel leaves the password field.
        launchIntoThePersonalSpace();
        d.step("fingerprint cancel");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("[#passwordEditText] (Mot de passe)") && !JobTest.screen(d).contains(PROMPT));

        // A wrong finger leaves the login screen as it was; the enrolled one logs in (notifications left for later).
        launchIntoThePersonalSpace();
        // The whole screen is captured so the wrong finger can be shown to change nothing.
        String before = JobTest.screen(d);
        d.step("fingerprint wrong");
        assertEquals(before, JobTest.screen(d));
        d.step("fingerprint");
        // The notifications offer comes again after the fingerprint login.
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity") && ((MainActivity) d.top()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof HomeFragment && JobTest.screen(d).contains("Compte courant - n°001 234567 89"));
        // Revoked so that the later tests start from a phone without the certificate.
        JobTest.revokeThePhone(d);
    }
}
