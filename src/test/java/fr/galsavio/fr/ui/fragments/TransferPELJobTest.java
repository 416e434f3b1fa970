package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** Additional payment into the housing savings plan (PEL) from the current account: its details, its rules, a payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class TransferPELJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Opens the PEL payment from the current account; returns its screen. */
    private static String openPEL(ScreenDriver d) {
        d.step("click Virement Ponctuel");
        d.step("click Compte courant");
        d.step("wait");
        // The current account's list may not show the plan's row at first, so it is scrolled into
        // view before the click.
        d.step("scroll Plan Épargne Logement");
        d.step("click Plan Épargne Logement");
        d.step("wait");
        return JobTest.screen(d);
    }

    /** The amount shown on the first line after {@code label}, in euros. */
    private static double amountAfter(String screen, String label) {
        // Non-breaking spaces become plain ones, so a line can match a label typed with plain
        // spaces.
        List<String> lines = List.of(screen.replace('\u00a0', ' ').split("\n"));
        assertTrue(label + " not shown:\n" + screen, lines.contains(label));
        // Only the first line equal to the label counts, and a label on the last line throws.
        // Digits, comma and minus are kept and the comma is read as a point: "1 234,56 €" gives
        // 1234.56.
        return Double.parseDouble(lines.get(lines.indexOf(label) + 1).replaceAll("[^0-9,-]", "").replace(',', '.'));
    }

    @Test
    public void paymentIntoThePlanIsCheckedThenMovesMoney() {
        ScreenDriver d = JobTest.login();
        // While a card purchase awaits the pay-in-3 choice (until P3FJobTest settles it), its banner shows over the top
        // of the screens for 10 s after login, pushing the debit account's row out of view: the user lets it go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        String before = openPEL(d);
        // Before any input, the screen states the 45 € minimum and a monthly frequency.
        assertTrue(before, before.contains("Le montant doit être compris entre 45 €") && before.contains("Mensuelle"));

        // Below the plan's minimum: the bank refuses.
        d.step("type amountEditText 20");
        // 20 € is under the 45 € minimum, so validating shows the range message, which OK
        // dismisses.
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le montant doit être compris entre 45 €"));
        d.step("click OK");

        // The summary asks for the payment's terms to be accepted.
        d.step("type amountEditText 60");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Plan Épargne Logement - Compte en Euros N°00123456790"));
        // Confirming without the conditions ticked is refused. Ticking them lets the second OK go
        // through.
        d.step("click OK");
        String refused = JobTest.screen(d);
        assertTrue(refused, refused.contains("Vous devez accepter les conditions du versement complémentaire."));
        d.step("click conditionCheckBox");
        d.step("click OK");
        d.step("wait");
        d.step("click Retour");
        d.step("wait");

        String after = openPEL(d);
        // The current account lost exactly the 60 € and the plan gained them. The 0.001 delta
        // absorbs double rounding.
        assertEquals(amountAfter(before, "n° 001 234567 89") - 60, amountAfter(after, "n° 001 234567 89"), 0.001);
        assertEquals(amountAfter(before, "n° 00123456790") + 60, amountAfter(after, "n° 00123456790"), 0.001);
    }
}
