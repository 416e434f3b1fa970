/*
 * Drives the help reached from the login screen under Robolectric: the priced numbers to call,
 * their call confirmations, and the call-back request, including one whose answer arrives after a
 * rotation. Each test launches the app with no login and steps through the screens by their
 * labels.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;

import com.android.volley.RequestQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsefullPhoneNumbersJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** The shared card-blocking number for other banks' cards offers the call at its service's price. */
    @Test
    public void theOtherBanksBlockingNumberShowsItsServicePrice() {
        ScreenDriver d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("click helpButton");
        d.step("click Faire opposition");
        d.step("click 01 99 00 56 78");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Service 0,35€ TTC/min + prix appel"));
    }

    /** From the login screen's help: the numbers to call, each priced, and the call-back request. */
    @Test
    public void theHelpOffersNumbersToCallAndACallBack() {
        ScreenDriver d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("click helpButton");
        assertTrue(JobTest.screen(d), JobTest.on(d, "UsefullPhoneNumbersActivity") && JobTest.screen(d).contains("Faire opposition"));

        d.step("click Faire opposition");
        d.step("click 01 99 00 56 78");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Appeler 01 99 00 56 78 ?"));
        d.step("click Annuler");
        // Annuler closes the call dialog and back returns from the section's list to the help
        // menu, ready for the next section.
        d.step("back");
        d.step("click Déclarer un sinistre");
        d.step("click +33 1 99 00 34 57");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Coût d'un appel international."));
        d.step("click Annuler");
        d.step("back");

        d.step("scroll Assistance Mobile");
        d.step("click Assistance Mobile");
        // Only four digits, so the call-back is refused with the ten-digit message.
        d.step("type phoneEditText 06 12");
        d.step("click Être rappelé");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le numéro de téléphone doit comporter 10 chiffres."));
        d.step("click OK");
        // The same number written with spaces holds ten digits and is accepted.
        d.step("type phoneEditText 06 12 34 56 78");
        d.step("click Être rappelé");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande a été prise en compte et un conseiller va prendre bientôt contact avec vous."));
    }

    /** The call-back asked, then the phone turned before the bank answers: the answer opens no dialog on the screen the turn closed. */
    @Test
    public void aCallBackAnsweredAfterThePhoneTurnedOpensNothingOnTheClosedScreen() {
        ScreenDriver d = new ScreenDriver(null);
        d.launch(RuntimeEnvironment.getApplication());
        d.step("click helpButton");
        d.step("scroll Assistance Mobile");
        d.step("click Assistance Mobile");
        d.step("type phoneEditText 06 12 34 56 78");
        // A slow network: the bank's answer comes once the phone has turned.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        network.stop();
        try {
            d.step("click Être rappelé");
            d.rotate();
        } finally {
            // start runs in finally so the queue is restarted even if a step throws; the queue
            // comes from a shared instance, and left stopped it would hold every later request.
            network.start();
        }
        d.step("wait");
        // After the wait the answer has come, yet the recreated screen is still the assistance one
        // and shows no confirmation.
        assertTrue(JobTest.screen(d), JobTest.on(d, "AssistanceActivity") && !JobTest.screen(d).contains("Votre demande a été prise en compte"));
    }
}
