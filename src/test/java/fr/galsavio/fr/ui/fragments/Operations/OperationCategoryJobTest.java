/*
 * Robolectric tests that drive the app's screens against the bank server, which is started once
 * for the class, and check the current account's operations. They cover the overdraft row and its
 * meeting dialog, a card operation's merchant and the location switch, and changing the category
 * of one operation or of similar operations. Each test logs in afresh through operations() or
 * JobTest.login. Each reads the screen as a list of text lines in which a label's value is the
 * line that follows it.
 */
package fr.galsavio.fr.ui.fragments.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class OperationCategoryJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /**
     * Scrolls the operation into view, then returns the line right after its label as its
     * category. If the label is missing, indexOf gives -1 and the first line is returned instead
     * of failing. If the label is the last line, get throws.
     */
    private static String categoryOf(ScreenDriver driver, String operation) {
        driver.step("scroll " + operation);
        List<String> lines = driver.texts();
        return lines.get(lines.indexOf(operation) + 1);
    }

    /** Logs in and opens the current account's operations. */
    private static ScreenDriver operations() {
        ScreenDriver driver = JobTest.login();
        driver.step("scroll Compte courant - n°001 234567 89");
        driver.step("click Compte courant - n°001 234567 89");
        driver.step("wait");
        return driver;
    }

    /**
     * Reads content.showGeolocation from the bank's user resource, so the switch is checked
     * against what the bank stored and not only against the screen.
     */
    private static boolean showGeolocationAtTheBank() throws IOException {
        return JobTest.bank("GET", "/rest/User/user").getAsJsonObject("content").get("showGeolocation").getAsBoolean();
    }

    @Test
    public void theOverdraftShowsAboveTheOperationsAndItsDialogOpensAMeetingAboutIt() {
        ScreenDriver driver = operations();
        List<String> lines = driver.texts();
        // Ordinary, no-break and narrow no-break spaces are all stripped, so "500,00 €" with a
        // narrow space before the euro sign still compares equal to "500,00€".
        assertEquals(JobTest.screen(driver), "500,00€", lines.get(lines.indexOf("Découvert autorisé") + 1).replaceAll("[\\s\u00a0\u202f]", ""));
        driver.step("click Découvert autorisé");
        driver.step("click Prendre rendez-vous");
        driver.step("wait");
        // The motive about the account is chosen already: the list of motives stays closed.
        String meeting = JobTest.screen(driver);
        assertTrue(meeting, JobTest.on(driver, "AdvisorMeetingActivity") && meeting.contains("Mon compte et son découvert") && !meeting.contains("Épargne et placements"));
    }

    @Test
    public void aCardOperationShowsItsMerchantWhoseLocationSwitchTellsTheBank() throws IOException {
        ScreenDriver driver = operations();
        driver.step("scroll CB SUPERMARCHE DU CANAL");
        driver.step("click CB SUPERMARCHE DU CANAL");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), driver.texts().contains("Supermarché du Canal / 45 quai de Valmy, 75010 Paris"));
        driver.step("click pointerSwitch in Afficher la localisation des commerçants");
        driver.step("wait");
        // With the switch off, this passes only if the merchant line is gone from the screen and
        // the bank's flag is false.
        assertFalse(JobTest.screen(driver), JobTest.screen(driver).contains("Supermarché du Canal") || showGeolocationAtTheBank());
        driver.step("click pointerSwitch in Afficher la localisation des commerçants");
        driver.step("wait");
        // Switched back on, both the screen and the bank must show the location again.
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("Supermarché du Canal") && showGeolocationAtTheBank());
    }

    @Test
    public void aNewCategoryGoesToTheSimilarOperationsWhenAskedTo() {
        ScreenDriver driver = operations();
        driver.step("scroll NAVIGO ABONNEMENT MENSUEL");
        driver.step("click NAVIGO ABONNEMENT MENSUEL");
        driver.step("wait");
        // The "similar operations" switch is set before the new category is chosen, so that the
        // change is asked for on every matching operation.
        driver.step("click pointerSwitch in Catégoriser de la même façon les opérations similaires");
        driver.step("wait");
        driver.step("click categoSelector");
        driver.step("scroll Carburant");
        driver.step("click Carburant");
        driver.step("wait");
        driver.step("click Fermer");
        // The operations are read again from the bank: both monthly passes have the new category.
        driver.step("click Opérations");
        driver.step("wait");
        driver.step("scroll NAVIGO ABONNEMENT MENSUEL");
        driver.step("scroll");
        List<String> lines = driver.texts();
        // first < last proves that two distinct rows carry the label, and the line after each row
        // is its category. A single row would give first == last and fail.
        int first = lines.indexOf("NAVIGO ABONNEMENT MENSUEL"), last = lines.lastIndexOf("NAVIGO ABONNEMENT MENSUEL");
        assertTrue(JobTest.screen(driver), first < last && lines.get(first + 1).equals("Carburant") && lines.get(last + 1).equals("Carburant"));
    }

    @Test
    public void anOperationsNewCategoryIsKeptByTheBank() {
        ScreenDriver driver = JobTest.login();
        driver.step("scroll Compte courant - n°001 234567 89");
        driver.step("click Compte courant - n°001 234567 89");
        driver.step("wait");
        // The starting category is checked first, so the later "Restaurant" can only come from the
        // change read back from the bank.
        assertEquals("Supermarché", categoryOf(driver, "CB BOULANGERIE DES LILAS"));
        driver.step("click CB BOULANGERIE DES LILAS");
        driver.step("click categoSelector");
        driver.step("scroll Restaurant");
        driver.step("click Restaurant");
        driver.step("wait");
        driver.step("click Fermer");
        // The operations are read again from the bank.
        driver.step("click Opérations");
        driver.step("wait");
        assertEquals("Restaurant", categoryOf(driver, "CB BOULANGERIE DES LILAS"));
    }
}
