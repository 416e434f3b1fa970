/*
 * Runs the forgotten-identifier and forgotten-password flows from a fresh launch of the app,
 * filling the identity form through one shared helper. The first test provokes the
 * missing-birth-place and unknown-identity refusals, then gets the identifier with the right
 * department and logs in with it. The second has a provisional password texted, logs in with it
 * and sets the usual password back. Both finish on the home through a helper that first declines
 * the quick-balance offer, and the after-test hook logs the driver out.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.Phone;

/** Forgotten identifier and forgotten password, asked from the login screens with the holder's identity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class RetrieveJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** Fills the form as the customer, with this birth date and (when given) birth department, and sends it. */
    private void send(String birthDate, String department) {
        d.step("type nameEditText MARTIN");
        d.step("type firstNameEditText CLAIRE");
        d.step("type accountNumberEditText 00123456789");
        d.step("click birthDate/comboButtonAction");
        d.step("date " + birthDate);
        d.step("click OK");
        // A null department leaves the combo untouched, which the identifier test uses to get the
        // birth-place refusal.
        if (department != null) {
            d.step("click birthDepartment/comboButtonAction");
            d.step("click " + department);
        }
        d.step("click sendButton");
        d.step("wait");
    }

    /** Declines the quick-balance offer if it opens over the home, and checks the home is reached. */
    private void home() {
        if (JobTest.on(d, "AccountVisualActivity")) {
            d.step("click cancelButton");
            d.step("wait");
        }
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity"));
    }

    @Test
    public void theIdentifierIsGivenToItsHolderAndTheLoginGoesOnWithIt() {
        // A driver with no session, launched on the application, starts on the login screen
        // instead of logging in.
        d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("click idForgottenButton");
        d.step("wait");
        // The bank checks the birth place and the identity it is given.
        send("1985-04-12", null);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Veuillez indiquer votre lieu de naissance."));
        d.step("click OK");
        d.step("click birthDepartment/comboButtonAction");
        // Rhône does not match the holder's identity, so the bank refuses it; Paris, used next and
        // in the password test, is the department accepted.
        d.step("click 69 Rhône");
        d.step("click sendButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Les informations saisies ne permettent pas de vous identifier."));
        d.step("click OK");

        d.step("click birthDepartment/comboButtonAction");
        d.step("click 75 Paris");
        d.step("click sendButton");
        d.step("wait");
        // Padding the screen text with a newline lets the identifier match as a whole line even
        // when it is the text's last line.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Retour au menu") && (JobTest.screen(d) + "\n").contains("\n" + JobTest.LOGIN + "\n"));
        d.step("click menuButton");
        d.step("type passwordEditText " + JobTest.PASSWORD);
        d.step("click validButton");
        d.step("wait");
        home();
    }

    @Test
    public void aProvisionalPasswordIsTextedAndChangedAtTheNextLogin() {
        d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("type loginEditText " + JobTest.LOGIN);
        d.step("click changeLoginButton");
        d.step("click forgotButton");
        d.step("wait");
        send("1985-04-12", "75 Paris");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous allez recevoir votre nouveau mot de passe."));
        d.step("click Confirmer");
        d.step("wait");
        // The texted code is read from the test server's phone, not from the screen.
        String provisional = Phone.lastCode();
        // The login screen is back and the identity form is closed.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("[#forgotButton]") && !JobTest.screen(d).contains("[#nameEditText]"));

        // The texted password logs in and must be replaced: the customer's own password is set back.
        d.step("type passwordEditText " + provisional);
        d.step("click validButton");
        d.step("wait");
        // Setting the usual password back keeps the other tests' logins working.
        d.step("type newPasswordEditText " + JobTest.PASSWORD);
        d.step("type newPasswordEditTextConfirm " + JobTest.PASSWORD);
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), !JobTest.screen(d).contains("Échec de la demande") && !JobTest.screen(d).contains("[#newPasswordEditText]"));
        d.step("click validButton");
        d.step("wait");
        home();
    }
}
