/*
 * Checks the accounts home drawn at a fixed size: the favourite total against its recap, a loan's
 * detail scrolled to its end, the detail screens of a loan and of savings accounts, and the tab
 * bar after a visit to the mailbox. amountAfter turns the driver's visible texts into numbers, so
 * checks compare values and not formatted strings. The steps before each read scroll the wanted
 * row into view, because only visible texts are returned.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The fixed size decides which rows are visible and so which texts the driver returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class AccountsHomeJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** The amount shown on the first line after the last line equal to {@code label}. */
    private static double amountAfter(List<String> lines, String label) {
        // lastIndexOf gives -1 for an absent label, so i starts at 0, the i > 0 test ends the loop
        // at once and the error is thrown; starting after the last match reads the latest copy of
        // a repeated label.
        for (int i = lines.lastIndexOf(label) + 1; i > 0 && i < lines.size(); i++) {
            // Plain, no-break and narrow no-break spaces are all removed, so 12 345,67 € becomes
            // 12345,67€.
            String line = lines.get(i).replaceAll("[\\s\u00a0\u202f]", "");
            // Only whole euros or exactly two decimals before the euro sign match, optionally
            // negative; other lines, such as dates, are skipped.
            if (line.matches("-?[0-9]+(,[0-9]{2})?€")) {
                // 12345,67€ loses its sign and takes a dot, giving 12345.67 for parseDouble.
                return Double.parseDouble(line.replace("€", "").replace(',', '.'));
            }
        }
        // Prints every line, so a failure shows what the screen held.
        throw new AssertionError("no amount after \"" + label + "\" in\n" + String.join("\n", lines));
    }

    @Test
    public void favouriteTotalShowsTheAssetsAndItsRecapSplitsThemBySection() {
        ScreenDriver driver = JobTest.login();
        driver.step("click Modifier");
        // Makes this total the favourite shown on the home, which then shows the Total des avoirs
        // line read next.
        driver.step("click TOTAL DE MES AVOIRS");
        driver.step("wait");
        double total = amountAfter(driver.texts(), "Total des avoirs");
        driver.step("click Total des avoirs");
        driver.step("wait");
        // Each section is scrolled into view before its amount is read, since the recap may not
        // fit on one screen.
        driver.step("scroll Comptes courants");
        double current = amountAfter(driver.texts(), "Comptes courants");
        driver.step("scroll Épargne");
        // The bare scroll moves further so that the amount under the savings heading is among the
        // texts.
        driver.step("scroll");
        // The total must equal current accounts plus savings within 0.001, which absorbs the
        // rounding of adding doubles.
        assertEquals(JobTest.screen(driver), total, current + amountAfter(driver.texts(), "Épargne"), 0.001);
    }

    /** The loan's detail scrolled to its end: a heading drawn in a recycled row shows no value of another row. */
    @Test
    public void loanDetailShowsItsLastRowsOnceScrolled() {
        ScreenDriver driver = JobTest.login();
        driver.step("scroll Prêt - n°00123456795");
        driver.step("click Prêt - n°00123456795");
        driver.step("scroll Date du dernier déblocage :");
        // Past the last label to the end of the list, where the final rows are drawn in recycled
        // views.
        driver.step("scroll");
        List<String> lines = driver.texts();
        // The line after CAPITAL must be its own label, not a value left by the row that used the
        // view before.
        assertEquals(JobTest.screen(driver), "Capital restant dû :", lines.get(lines.indexOf("CAPITAL") + 1));
    }

    @Test
    public void loanRowAndSavingsAccountOpenTheirDetails() {
        ScreenDriver driver = JobTest.login();
        driver.step("scroll Prêt - n°00123456795");
        driver.step("click Prêt - n°00123456795");
        String loan = JobTest.screen(driver);
        assertTrue(loan, loan.contains("PRÊT DOSSIER N° : PR0045127") && loan.contains("240 mois") && loan.contains("1,35%"));
        driver.step("scroll Montant de la prochaine échéance :");
        // Compared as a number, so the spaces and comma of the displayed amount play no part.
        assertEquals(713.52, amountAfter(driver.texts(), "Montant de la prochaine échéance :"), 0.001);
        driver.step("back");
        driver.step("scroll Livret A");
        driver.step("click Livret A");
        driver.step("wait");
        driver.step("click Détails");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("ouvert le"));
        driver.step("scroll Taux de rémunération :");
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("3,00%"));
        driver.step("scroll Montant maximal des dépôts");
        // Spaces are stripped as in amountAfter, since the ceiling is shown with a thousands
        // separator.
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).replaceAll("[\\s\u00a0\u202f]", "").contains("22950,00€"));

        // The housing savings plan's details: its term, its premium, the interest that opens the right to a loan.
        driver.step("click backButton");
        driver.step("wait");
        driver.step("scroll Plan Épargne Logement");
        driver.step("click Plan Épargne Logement");
        driver.step("wait");
        driver.step("click Détails");
        driver.step("wait");
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("arrivant à terme le"));
        driver.step("scroll Intérêts banque ouvrant droit au prêt :");
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("- dont prime :") && JobTest.screen(driver).contains("Virement Mensuelle"));
    }

    @Test
    public void theAccountsBarKeepsItsCardsTabAfterTheMailbox() {
        ScreenDriver driver = JobTest.login();
        // Leaves the accounts through the drawer to the mailbox, then comes back through the bar.
        JobTest.open(driver, "Ecrire / Lire mes messages");
        driver.step("click Accéder à Comptes");
        driver.step("click Accéder à Cartes");
        driver.step("wait");
        // The card number shows only if the cards tab still opens the cards screen.
        assertTrue(JobTest.screen(driver), JobTest.screen(driver).contains("4970 •••• •••• 1234"));
    }
}
