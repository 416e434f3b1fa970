/*
 * Drives a 1 234,xx € transfer to DURAND PAUL, due in five days, to the SMS confirmation screen.
 * There it enters a wrong code, then the one the test server's Phone last sent, and finally
 * deletes the scheduled transfer from the list of those to come. The cents change from run to run,
 * so lineOf finds a row with this run's amount. The driver is a field, so that the @After hook
 * logs out the session the test opened.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import server.Phone;

/** A transfer above the bank's threshold (seuilVirementSms) is confirmed with a code texted to the customer (HTTP 449). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class ElevateSmsJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** The screen's line showing this amount, whatever spaces it is written with. */
    private String lineOf(String amount) {
        for (String line : JobTest.screen(d).split("\n")) {
            // Plain, non-breaking and narrow non-breaking spaces are all removed before comparing,
            // so "1 234,42 €" written with any of them equals "1234,42€".
            if (line.replaceAll("[\\s\u00a0\u202f]", "").equals(amount)) {
                // The trimmed screen text is returned, since later steps click and search by the
                // line as shown.
                return line.trim();
            }
        }
        throw new AssertionError("no " + amount + " in\n" + JobTest.screen(d));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneCarriesTheTransferOut() {
        d = JobTest.login();
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Virement Ponctuel");
        d.step("click Compte courant");
        d.step("wait");
        d.step("click DURAND PAUL");
        d.step("wait");
        // The remainder of nanoTime by 98 plus one sets the cents. For example, a remainder of 41
        // gives 42, so the screen amount is "1234,42€" and the typed value is "1234.42".
        int cents = 1 + (int) (System.nanoTime() % 98);
        String amount = String.format("1234,%02d€", cents);
        d.step(String.format("type amountEditText/bredCompoundEditText 1234.%02d", cents));
        // Due in five days: listed to come, and cancelled at the end.
        d.step("click btn_starting_date/comboButtonAction");
        d.step("date +5");
        d.step("click OK");
        d.step("click validButton");
        d.step("wait");
        d.step("click VALIDER");
        d.step("wait");
        // The amount is above the bank's threshold, so validation stops on the SMS code screen.
        assertTrue(JobTest.screen(d), JobTest.on(d, "ElevateSMSSBIDActivity")
                && JobTest.screen(d).contains("Pour valider votre virement à DURAND PAUL, saisissez le code reçu par SMS."));

        String code = Phone.lastCode();
        // The wrong code always differs from the sent one: "000000", or "111111" when "000000" is
        // the code sent.
        d.step("type codeEditText " + (code.equals("000000") ? "111111" : "000000"));
        d.step("click sendButton");
        d.step("wait");
        // A refused code keeps the customer on the same screen, so the right code can be entered
        // next.
        assertTrue(JobTest.screen(d), JobTest.on(d, "ElevateSMSSBIDActivity") && JobTest.screen(d).contains("Le code saisi est incorrect."));
        d.step("click OK");
        d.step("type codeEditText " + code);
        d.step("click sendButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity") && JobTest.screen(d).contains("Virement effectué"));
        d.step("click OK");
        // A "Plus tard" prompt may follow the confirmation, and it is dismissed only when shown.
        if (JobTest.screen(d).contains("Plus tard")) {
            d.step("click Plus tard");
        }

        d.step("click À venir / Modifier");
        d.step("wait");
        String line = lineOf(amount);
        d.step("click " + line);
        // The delete button is found within the row matched by the amount, so only this transfer
        // is deleted.
        d.step("click deleteButton in " + line);
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La suppression de votre virement a bien été prise en compte"));
        d.step("click OK");
        // Spaces are removed here as well, so the amount is absent whatever spacing the list uses.
        assertFalse(JobTest.screen(d), JobTest.screen(d).replaceAll("[\\s\u00a0\u202f]", "").contains(amount));
    }
}
