package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pay in three: the card purchase awaiting a choice is paid in three instalments and no longer waits. The bank pushes
 * it while it waits, so the push's test runs first (by name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class P3FJobTest {

    /**
     * Runs once for the class, before any test logs in.
     */
    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /**
     * Sorted by name, this runs after the push test ("a…" before "p…"), because it takes the
     * purchase out of waiting and the push test needs it still waiting.
     */
    @Test
    public void purchaseIsSplitInThreeThenNoLongerPending() {
        ScreenDriver d = JobTest.login();
        // The home's notice of a purchase awaiting a choice opens this entry.
        JobTest.select(d, MenuItemKey.P3F);
        assertTrue(JobTest.on(d, "P3FActivity"));
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre achat MEUBLES DU FAUBOURG de 459,90€"));

        d.step("click threeTimeButton");
        d.step("wait");
        // A third of 459,90 € is exactly 153,30 €, so the three instalments carry no rounding
        // remainder.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre achat sera débité en 3 fois.") && JobTest.screen(d).contains("153,30 € le "));
        d.step("click OK");
        assertTrue(JobTest.on(d, "MainActivity"));

        // The same entry, opened again after the choice, finds nothing left to choose.
        JobTest.select(d, MenuItemKey.P3F);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Aucune opération trouvé."));
    }

    @Test
    public void aPayInThreePushOpensThePurchasesChoiceOnceTappedAndTheCustomerAuthenticated() {
        ScreenDriver d = JobTest.login();
        JobTest.enrolThePhone(d);
        // The next login offers the notifications: turned on, the bank pushes the purchase awaiting its choice.
        JobTest.logOut(d);
        JobTest.keypadLogin(d);
        d.step("click activationButton");
        d.step("wait");
        // The activation button is gone once the notifications are turned on.
        assertTrue(JobTest.screen(d), !JobTest.screen(d).contains("[#activationButton]"));
        d.step("click nextButton");
        d.step("wait");
        // Back off (the bank's state is shared); the notification stays, tapped once logged out.
        JobTest.switchNotifications(d);
        JobTest.logOut(d);
        d.step("notification MEUBLES DU FAUBOURG");
        // The password field is hidden when the screen opens from the push.
        assertTrue(JobTest.screen(d), JobTest.on(d, "ActionP3FValidationActivity")
                && JobTest.screen(d).contains("Votre achat MEUBLES DU FAUBOURG de 459,90 € est éligible au paiement en 3 fois.")
                && !d.top().findViewById(R.id.authentEditText).isShown());
        d.step("click Informations");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le Paiement en 3 fois est un service optionnel"));
        d.step("click OK");
        // The first tap asks for the password: its field shows and the button becomes "Je valide".
        d.step("click validButton");
        assertTrue(JobTest.screen(d), d.top().findViewById(R.id.authentEditText).isShown() && JobTest.screen(d).contains("Je valide"));
        d.step("type authentEditText " + JobTest.PASSWORD);
        d.step("click validButton");
        d.step("wait");
        // The purchase's choice, which the pay-in-3 screen records (made in the test above).
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("MEUBLES DU FAUBOURG") && d.top().findViewById(R.id.threeTimeButton) != null);
        // Closed without a choice, back to the login screen.
        d.step("click closeButton");
        d.step("wait");
        // Logs back in so the phone enrolled above can be revoked, as the test's last step.
        JobTest.logInThroughThePhone(d);
        JobTest.revokeThePhone(d);
    }
}
