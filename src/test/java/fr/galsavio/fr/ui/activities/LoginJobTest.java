package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import server.BankServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @BeforeClass
    public static void startServer() throws IOException {
        BankServer.startForApp();
    }

    private static ScreenDriver login(String password) {
        ScreenDriver driver = new ScreenDriver(null);
        driver.launch(RuntimeEnvironment.getApplication());
        driver.step("type loginEditText 12345678");
        driver.step("click changeLoginButton");
        driver.step("type passwordEditText " + password);
        driver.step("click validButton");
        driver.step("wait");
        return driver;
    }

    private static boolean on(ScreenDriver driver, String activity) {
        return driver.top() != null && driver.top().getClass().getSimpleName().equals(activity);
    }

    private static String screen(ScreenDriver driver) {
        return String.join("\n", driver.texts());
    }

    @Test
    public void loginReachesTheHomeWithTheAccountsThenAnAccountsOperations() {
        ScreenDriver driver = login("13572468");
        if (on(driver, "AccountVisualActivity")) {
            driver.step("click cancelButton");
        }
        String home = screen(driver);
        assertTrue(home, on(driver, "MainActivity"));
        assertTrue(home, home.contains("Compte courant") && home.contains("Livret A"));
        assertTrue(home, home.replaceAll("[\\s\u00a0\u202f]", "").matches("(?s).*1523[,.]40.*"));
        driver.step("click Compte courant");
        driver.step("wait");
        String operations = screen(driver);
        assertTrue(operations, operations.contains("CB STATION DU PERIPHERIQUE"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        ScreenDriver driver = login("11111111");
        String screen = screen(driver);
        assertTrue(screen, on(driver, "AuthentificationActivity"));
        assertTrue(screen, screen.contains("Saisie du mot de passe invalide"));
    }
}
