/*
 * Drives the app's login flows end to end under Robolectric, against a server that JobTest starts
 * once per class. The flows covered are a full login to the accounts and an account's operations,
 * a wrong password, the quick-balance offer with logout and the eye and keypad relogin, the demo
 * identifier, and sessions the bank ends. Each test gets a ScreenDriver from JobTest or launches
 * the app itself, feeds it text steps and reads its screen text. Amounts are checked against
 * balances fetched at run time and compared after flat removes spacing. Config.MODE_DEMO and
 * SessionManager.mInstance are static and outlive a test, which is why one test clears the session
 * first and the After method resets demo mode.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.utils.Config;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
public class LoginJobTest {

    /**
     * Base of the bank's service URLs, taken from the bank.server.url system property; the logoff
     * calls below append their REST path to it.
     */
    private static final String SERVICES = System.getProperty("bank.server.url") + "/transactionnel/services";

    /** A poste's balance as the bank holds it now, read in the app's session, written as the screens show it ("1523,40€"). */
    private static String balance(String numero) throws IOException {
        // %.2f with Locale.FRANCE writes a comma decimal and no thousands separator, so the result
        // only matches screen text once flat has removed its spaces.
        return String.format(Locale.FRANCE, "%.2f€", JobTest.balance(numero));
    }

    private static String flat(String screen) {
        // Drops ordinary whitespace plus no-break and narrow no-break spaces, which French amount
        // formatting can place between digits and before €, so "1 523,40 €" flattens to "1523,40€"
        // and compares with balance().
        return screen.replaceAll("[\\s\u00a0\u202f]", "");
    }

    @BeforeClass
    public static void startServer() {
        // Runs once before any test in the class; the tests below read balances from that server
        // and send their logoffs to it.
        JobTest.startServer();
    }

    @Test
    public void loginReachesTheHomeWithTheAccountsThenAnAccountsOperations() throws IOException {
        ScreenDriver driver = JobTest.login();
        driver.step("scroll Compte courant - n°001 234567 89");
        String home = JobTest.screen(driver);
        // The expected balance is read from the server at run time rather than fixed, so the check
        // holds whatever other tests moved on this account.
        assertTrue(home, home.contains("Comptes courants") && flat(home).contains(balance("00123456789")));
        // A euro account has no counter-value line.
        assertFalse(home, home.contains("Contre-valeur"));
        driver.step("scroll Livret A");
        home = JobTest.screen(driver);
        assertTrue(home, home.contains("Épargne") && flat(home).contains(balance("00123456790")));
        driver.step("click Livret A");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("Livret A n° 001 234567 90"));
        driver.step("scroll VIR COMPTE COURANT");
        String operations = JobTest.screen(driver);
        assertTrue(operations, operations.contains("VIR COMPTE COURANT") && flat(operations).contains("200,00€"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        // A password other than JobTest.PASSWORD: the app must stay on the login activity and show
        // the invalid-password message.
        ScreenDriver driver = JobTest.loginWith("11111111", null);
        String screen = JobTest.screen(driver);
        assertTrue(screen, JobTest.on(driver, "AuthentificationActivity"));
        assertTrue(screen, screen.contains("Saisie du mot de passe invalide"));
    }

    @Test
    public void quickBalanceOfferThenLogoutShowsTheBalanceAndTheSavedUserLogsInAgain() throws IOException {
        // A fresh start of the app: the quick-balance offer has not been seen in this run.
        SessionManager.mInstance = null;
        ScreenDriver driver = JobTest.loginWith(JobTest.PASSWORD, null);
        assertTrue(JobTest.screen(driver), JobTest.on(driver, "AccountVisualActivity"));
        // validButton accepts the offer, and the account clicked next is the one whose balance the
        // first space's eye shows after logout.
        driver.step("click validButton");
        driver.step("click Compte courant - n°001 234567 89");
        driver.step("wait");
        driver.step("click cancelButton");
        driver.step("wait");
        // Read while the app's session is still open, since balance() reads through it and the
        // logout below ends it.
        String balance = balance("00123456789");
        JobTest.open(driver, "Se déconnecter");
        assertTrue(JobTest.screen(driver), JobTest.on(driver, "AuthentificationActivity") && JobTest.screen(driver).contains("Claire MARTIN"));
        // The eye of the first space shows the chosen account's balance, read with the token, before any login.
        RecyclerView spaces = driver.top().findViewById(R.id.recyclerviewUser);
        // Child 0 is the first saved space's row; it must already be laid out, or getChildAt
        // returns null.
        spaces.getChildAt(0).findViewById(R.id.hideAmountButton).performClick();
        driver.step("wait");
        assertTrue(JobTest.screen(driver), flat(JobTest.screen(driver)).contains(balance));
        // The saved user logs in to that space with the shuffled on-screen keypad.
        spaces.getChildAt(0).findViewById(R.id.connectionButton).performClick();
        driver.step("wait");
        // Digits are clicked by their label, not by position, because the keypad's layout is
        // shuffled.
        for (char digit : JobTest.PASSWORD.toCharArray()) {
            driver.click(String.valueOf(digit));
        }
        // The keypad's field masks the digits typed.
        android.widget.TextView field = driver.top().findViewById(R.id.passwordEditText);
        // The field's own text must equal the typed password, while the text its layout draws must
        // not contain the checked run of digits.
        assertTrue(String.valueOf(field.getLayout().getText()), field.getText().toString().equals(JobTest.PASSWORD) && !field.getLayout().getText().toString().contains("1357"));
        driver.step("click OK");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), JobTest.on(driver, "MainActivity") && JobTest.screen(driver).contains("Mes Comptes"));
    }

    @Test
    public void demoIdentifierOpensTheHomeInDemoMode() {
        ScreenDriver driver = new ScreenDriver(null);
        driver.launch(RuntimeEnvironment.getApplication());
        driver.step("type loginEditText 999999999");
        driver.step("click changeLoginButton");
        driver.step("wait");
        // The offer screen is dismissed only when it shows, so the test reaches the home either
        // way.
        if (JobTest.on(driver, "AccountVisualActivity")) {
            driver.step("click cancelButton");
            driver.step("wait");
        }
        String home = JobTest.screen(driver);
        assertTrue(home, JobTest.on(driver, "MainActivity") && Config.MODE_DEMO && home.contains("Comptes courants"));
    }

    @After
    public void leaveDemoMode() {
        // MODE_DEMO is a static field, so without this reset demo mode would carry into later
        // tests run in the same JVM.
        Config.MODE_DEMO = false;
    }

    @Test
    public void aSessionEndedByTheBankSendsBackToLogin() throws IOException {
        ScreenDriver driver = JobTest.login();
        // The bank ends the session (as after its idle time); this JVM's cookie store carries the app's session cookie.
        HttpURLConnection logoff = (HttpURLConnection) new URL(SERVICES + "/rest/Authentication/logoff").openConnection();
        // Asserting 200 makes sure the session is closed before the app's next call, which must
        // then report it expired.
        assertEquals(200, logoff.getResponseCode());
        logoff.disconnect();
        driver.step("scroll Compte courant - n°001 234567 89");
        driver.step("click Compte courant - n°001 234567 89");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("Votre session a expiré."));
        driver.step("click OK");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), JobTest.on(driver, "AuthentificationActivity"));
    }

    @Test
    public void aCallAnswered401OnTheLoginScreenLeavesTheNextSessionEndSendingBackToLogin() throws IOException {
        ScreenDriver driver = JobTest.login();
        // Round 1 ends a session reached by a normal login; round 2 first provokes a 401 on the
        // login screen, logs in again and ends that new session, which must still send the app
        // back to login.
        for (int end = 1; end <= 2; end++) {
            if (end == 2) {
                // Back on the login screen, a call of the ended session (as one still on its way) is answered 401.
                UserManager.keepSessionAlive(null);
                driver.step("wait");
                // The stray 401 may or may not raise the expired dialog, so it is dismissed only
                // if present.
                if (JobTest.screen(driver).contains("Votre session a expiré.")) {
                    driver.step("click OK");
                }
                // The saved user logs in again with the keypad.
                RecyclerView spaces = driver.top().findViewById(R.id.recyclerviewUser);
                // Same keypad relogin as in the quick-balance test: the first space's button, then
                // the digits by label, then the home.
                spaces.getChildAt(0).findViewById(R.id.connectionButton).performClick();
                driver.step("wait");
                for (char digit : JobTest.PASSWORD.toCharArray()) {
                    driver.click(String.valueOf(digit));
                }
                driver.step("click OK");
                driver.step("wait");
                JobTest.home(driver);
            }
            HttpURLConnection logoff = (HttpURLConnection) new URL(SERVICES + "/rest/Authentication/logoff").openConnection();
            assertEquals(200, logoff.getResponseCode());
            logoff.disconnect();
            driver.step("scroll Compte courant - n°001 234567 89");
            driver.step("click Compte courant - n°001 234567 89");
            driver.step("wait");
            // The round number prefixes the failure message to tell which session end failed.
            assertTrue(end + JobTest.screen(driver), JobTest.screen(driver).contains("Votre session a expiré."));
            driver.step("click OK");
            driver.step("wait");
            assertTrue(end + JobTest.screen(driver), JobTest.on(driver, "AuthentificationActivity"));
        }
    }
}
