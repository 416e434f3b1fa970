package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void loginReachesTheHomeWithTheAccountsThenAnAccountsOperations() {
        ScreenDriver driver = JobTest.login();
        String home = JobTest.screen(driver);
        assertTrue(home, home.contains("Compte courant - n°001 234567 89")
                && home.replaceAll("[\\s\u00a0\u202f]", "").contains("1523,40€"));
        driver.step("scroll Livret A");
        home = JobTest.screen(driver);
        assertTrue(home, home.contains("Épargne") && home.replaceAll("[\\s\u00a0\u202f]", "").contains("8200,00€"));
        driver.step("scroll Compte courant - n°001 234567 89");
        driver.step("click Compte courant - n°001 234567 89");
        driver.step("wait");
        String operations = JobTest.screen(driver);
        assertTrue(operations, operations.contains("Compte courant n° 001 234567 89")
                && operations.contains("PRLV ENERGIE DE PARIS") && operations.contains("VIR SALAIRE ATELIERS DU NORD"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        ScreenDriver driver = JobTest.loginWith("11111111", null);
        String screen = JobTest.screen(driver);
        assertTrue(screen, JobTest.on(driver, "AuthentificationActivity"));
        assertTrue(screen, screen.contains("Saisie du mot de passe invalide"));
    }
}
