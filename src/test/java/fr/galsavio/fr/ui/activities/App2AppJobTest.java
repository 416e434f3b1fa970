/*
 * Drives the app through a link into its app-to-app screen and checks two outcomes. The first is a
 * payment request that debits the chosen account. The second is a login request whose code and
 * state come back to the calling app through the App2AppObservable singleton. Each test logs in,
 * then authorize enrols the phone, logs out and follows the link, so the link always lands while a
 * phone is enrolled and no session is open. The driver in d is shared by the test and the @After
 * hook. Each test ends by logging in through the phone and revoking it, so the next test enrols
 * afresh.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.utils.App2AppObservable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Observer;

/**
 * Links from another app or a merchant's site to the bank's authorize URL: the customer, whose phone holds the secure
 * access, confirms with the password through the phone's certificate, then pays a PSD2 payment from one of her accounts,
 * or is logged in for the other app, which gets its code back. Each test revokes the phone at its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h740dp-xhdpi")
public class App2AppJobTest {

    /**
     * Every link is this prefix followed by a test's own query, which starts with an ampersand so
     * it extends the parameter already present.
     */
    private static final String AUTHORIZE = "https://oauthclient.mybank.example/bred-auth-client/oauth/authorize?response_type=code";

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, before any test logs in.
        JobTest.startServer();
    }

    @After
    public void logOut() {
        // Runs after every test, even one stopped by a failed assertion, so its session is still
        // closed.
        JobTest.logOut(d);
    }

    /**
     * Once logged in: with the secure access on the phone and the app back on its login screen, the link opens the
     * app-to-app screen, where the password goes through the phone's certificate.
     */
    private void authorize(String query) {
        JobTest.enrolThePhone(d);
        // Logging out after enrolment leaves the phone enrolled but no session open, the state in
        // which the link is expected to open App2AppActivity.
        JobTest.logOut(d);
        d.step("link " + AUTHORIZE + query);
        // The screen text is the assertion message, so a failure prints what was shown instead.
        assertTrue(JobTest.screen(d), JobTest.on(d, "App2AppActivity") && JobTest.screen(d).contains("CLAIRE MARTIN"));
        d.step("type authentEditText " + JobTest.PASSWORD);
        d.step("click validButton");
        // Lets the password check finish before the caller asserts on the next screen.
        d.step("wait");
    }

    @Test
    public void aMerchantsPSD2PaymentIsPaidFromTheChosenAccount() throws IOException {
        d = JobTest.login();
        // Read before paying so the debit can be checked as a difference: a balance of 100.00 must
        // read 64.10 afterwards.
        double before = JobTest.balance("00123456789");
        // The order number carried in state is the one the next screen must show in its summary.
        authorize("&client_id=librairie-du-canal&state=cmd-4471&scope=authentication_strong_validation");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("LIBRAIRIE DU CANAL / Commande n° 4471 : 35,90 €"));
        d.step("click psd2validButton");
        d.step("wait");
        d.step("click COMPTE CHEQUES n°00123456789");
        d.step("click psd2IbanValidationButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le virement a été tratié avec succès !"));
        d.step("click OK");
        d.step("wait");
        JobTest.logInThroughThePhone(d);
        // Compared within 0.001 because the amounts are doubles and 35.90 has no exact binary
        // form.
        assertEquals(before - 35.90, JobTest.balance("00123456789"), 0.001);
        JobTest.revokeThePhone(d);
    }

    @Test
    public void anotherAppsOAuthLoginSendsItsCodeBack() {
        // A one-element array, since the lambda may only write into an effectively final variable;
        // it stays null if nothing is published.
        Uri[] sent = new Uri[1];
        Observer opened = (o, uri) -> sent[0] = (Uri) uri;
        // Registered before login so that no published URI is missed.
        App2AppObservable.getInstance().addObserver(opened);
        d = JobTest.login();
        authorize("&client_id=budget-malin&state=x7q2&scope=accounts&redirect_uri=https%3A%2F%2Fwww.budget-malin.example%2Fretour");
        // Removed before the assertions, so a failure cannot leave this observer on the shared
        // singleton for later tests.
        App2AppObservable.getInstance().deleteObserver(opened);
        assertTrue(JobTest.screen(d), JobTest.on(d, "AuthentificationActivity") && sent[0] != null);
        // Clearing the query keeps only the redirect target, which must equal the decoded
        // redirect_uri whatever parameters were appended.
        assertEquals("https://www.budget-malin.example/retour", sent[0].buildUpon().clearQuery().build().toString());
        assertEquals("x7q2", sent[0].getQueryParameter("state"));
        // The code must be present and non-empty; the whole URI is the failure message.
        assertTrue(sent[0].toString(), sent[0].getQueryParameter("code").length() > 0);
        JobTest.logInThroughThePhone(d);
        JobTest.revokeThePhone(d);
    }

    /** A mistyped password is refused on the screen, which stays for the right one. */
    @Test
    public void aMistypedPasswordCanBeTypedAgain() {
        d = JobTest.login();
        // Same preparation as authorize, written out here because authorize types the right
        // password at once.
        JobTest.enrolThePhone(d);
        JobTest.logOut(d);
        d.step("link " + AUTHORIZE + "&client_id=budget-malin&state=x7q2&scope=accounts&redirect_uri=https%3A%2F%2Fwww.budget-malin.example%2Fretour");
        // A password other than JobTest.PASSWORD, so that it is refused.
        d.step("type authentEditText 13572460");
        d.step("click validButton");
        d.step("wait");
        // The refusal must be the password error and not the missing-certificate one, showing the
        // enrolled certificate is still in use.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Saisie du mot de passe invalide.") && !JobTest.screen(d).contains("Aucun certificat"));
        d.step("click OK");
        // Typed into the same field once the dialog is dismissed, which proves the screen survived
        // the refusal.
        d.step("type authentEditText " + JobTest.PASSWORD);
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "AuthentificationActivity"));
        JobTest.logInThroughThePhone(d);
        JobTest.revokeThePhone(d);
    }
}
