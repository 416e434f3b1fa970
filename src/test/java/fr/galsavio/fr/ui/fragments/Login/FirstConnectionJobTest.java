package fr.galsavio.fr.ui.fragments.Login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * First connection: the bank's second login in the data (87654321, with the password it sent) chooses its identifier
 * and its password before reaching its accounts. Only this test uses that login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class FirstConnectionJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    private void login(String identifier, String password) {
        // A fresh driver and launch, so the identifier and password typed here are the only ones
        // used.
        d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("type loginEditText " + identifier);
        d.step("click changeLoginButton");
        d.step("type passwordEditText " + password);
        d.step("click validButton");
        d.step("wait");
    }

    private void home() {
        // The first screen after login may be this one; its cancel leads to the home.
        if (JobTest.on(d, "AccountVisualActivity")) {
            d.step("click cancelButton");
            d.step("wait");
        }
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity"));
    }

    @Test
    public void aFirstConnectionChoosesItsIdentifierAndPasswordWhichThenLogIn() {
        login("87654321", "40962817");
        // The bank's rule on the identifier: 8 to 31 characters.
        d.step("type loginEditText 1234");
        d.step("click changeLoginButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le pseudonyme doit compter de 8 à 31 caractères."));
        d.step("click OK");
        d.step("type loginEditText thomas.martin");
        d.step("click changeLoginButton");
        d.step("wait");

        // The password: the confirmation must match (the app's check), the bank wants a new one.
        d.step("type newPasswordEditText 40962817");
        d.step("type newPasswordEditTextConfirm 40962817");
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le nouveau mot de passe doit être différent de l'ancien."));
        d.step("click OK");
        d.step("type newPasswordEditText 24681357");
        // Differs in its last digit; the app refuses it without a round trip, hence no wait before
        // the check.
        d.step("type newPasswordEditTextConfirm 24681359");
        d.step("click nextButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Les mots de passes ne sont pas identique"));
        d.step("click OK");
        d.step("type newPasswordEditTextConfirm 24681357");
        d.step("click nextButton");
        d.step("wait");
        // Taken: the form gives way to the success and its button that leads on.
        String done = JobTest.screen(d);
        assertTrue(done, !done.contains("[#newPasswordEditText]") && done.contains("[#validButton]"));
        d.step("click validButton");
        d.step("wait");
        home();
        JobTest.logOut(d);

        // On a device that never saw this login, the chosen identifier and password log in, with no first-connection
        // screens any more.
        Application app = RuntimeEnvironment.getApplication();
        // Every preferences file is emptied, so the next launch knows nothing of the login.
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            // The file name without ".xml" is the preferences name; commit writes before the next
            // launch reads.
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        login("thomas.martin", "24681357");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("[#newPasswordEditText]"));
        home();
    }
}
