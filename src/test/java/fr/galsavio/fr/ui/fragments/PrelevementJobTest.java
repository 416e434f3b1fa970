package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Direct debits: the debits made under mandates and their contestation, the creditors and their oppositions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class PrelevementJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void recentDebitIsContestedAndPaidBackWhileAnOldOneCannotBe() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Gérer mes prélèvements");
        String list = JobTest.screen(d);
        assertTrue(list, list.contains("PRÉLÈVEMENTS - OPÉRATIONS") && list.contains("RESIDENCE DES ARTS") && list.contains("890,00 €"));
        // Tapping the account opens the sheet of accounts: the Livret A has no debits; then back to the current account.
        d.step("click MME MARTIN CLAIRE n°001 234567 89");
        d.step("click MME MARTIN CLAIRE n°001 234567 90");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Aucune opérations") && !JobTest.screen(d).contains("RESIDENCE DES ARTS"));
        d.step("click MME MARTIN CLAIRE n°001 234567 90");
        d.step("click MME MARTIN CLAIRE n°001 234567 89");
        d.step("wait");

        // This debit is past the 8-week limit, so no contest action is offered.
        d.step("click 71,90 €");
        String old = JobTest.screen(d);
        assertTrue(old, old.contains("Le délai de 8 semaines étant dépassé") && !old.contains("Contester l'opération"));

        // A recent debit: contesting it and confirming marks it "Contesté".
        d.step("click 74,20 €");
        d.step("click Contester l'opération");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Contesté"));

        JobTest.open(d, "Synthèse de mes comptes");
        // The refund shows as an operation in the accounts' synthesis.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Remb prlv energie de paris"));
    }

    @Test
    public void creditorIsOpposedListedAndLifted() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Gérer mes prélèvements");
        d.step("click Créanciers");
        d.step("wait");
        d.step("click oppositionHeaderButton in RESIDENCE DES ARTS");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Opposer un créancier"));
        // Two steps through the opposition form, the second sending it.
        d.step("click nextButton");
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Opposé") && JobTest.screen(d).contains("Lever"));

        d.step("click Opposition");
        d.step("wait");
        // The opposition starts the next day by the device clock. DAY_OF_YEAR rolls the year, so a
        // run on 31/12 expects 01/01 of the next year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String oppositions = JobTest.screen(d);
        assertTrue(oppositions, oppositions.contains("RESIDENCE DES ARTS") && oppositions.contains("Créancier")
                && oppositions.contains("Opposé à partir du " + new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime())));

        d.step("click Créanciers");
        d.step("wait");
        // On an opposed creditor the same header button lifts the opposition.
        d.step("click oppositionHeaderButton in RESIDENCE DES ARTS");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Opposé"));
        d.step("click Opposition");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Levée le "));
    }
}
