/*
 * Covers what the phone's secure access guards, with five Robolectric tests. Each test logs in,
 * enrols the phone through JobTest and ends by revoking it. In between, add() creates
 * beneficiaries, beneficiaries() checks what the bank holds using the app's session, and remove()
 * deletes what was added, returning the server's shared state to where it started. The typed
 * limits choose the path: 1500 and 2000 are above the bank's 1 000 € limit and wait for the phone,
 * while 800 and 400 are not. The @After hook logs out through d, which each test assigns first.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;

/**
 * What the secure access on the phone guards: an operation the bank holds for the phone's validation (offered at the
 * app's start, or pushed once the notifications are on), the password asked again when a protected
 * action needs a new strong authentication (406), a beneficiary kept for good from a transfer, and a Paylib payment.
 * Each test activates the secure access and revokes the phone at its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w360dp-h740dp-xhdpi")
public class StrongAuthenticationJobTest {

    /**
     * remove() finds rows by the last four IBAN characters, "0189" and "4143"'s ending "0143",
     * which differ, so each removal hits only its own beneficiary.
     */
    private static final String MOREAU = "FR7630006000011234567890189", BLANC = "FR7630004000031234567890143";

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /**
     * Fills the add form from the beneficiaries list. Whether the beneficiary was added, held for
     * the phone or asked a password for is left to the caller to check.
     */
    private void add(String name, String iban, String limit) {
        d.step("click addBeneficiaryButton");
        d.step("type beneficiaryEditText " + name);
        d.step("type ibanEditText " + iban);
        d.step("type limitEditText " + limit);
        d.step("click validButton");
        d.step("wait");
    }

    /** Deletes the beneficiary whose IBAN ends so from the list, as the customer does. */
    private void remove(String iban) {
        JobTest.open(d, "Liste de mes bénéficiaires");
        // For example, MOREAU's IBAN gives "0189". Scrolling to it brings the row into view before
        // its delete button is clicked.
        String end = iban.substring(iban.length() - 4);
        d.step("scroll " + end);
        d.step("click deleteButton in " + end);
        // "Supprimer" confirms the deletion, and OK dismisses the bank's answer.
        d.step("click Supprimer");
        d.step("wait");
        d.step("click OK");
        d.step("wait");
    }

    /** The beneficiaries as the bank lists them now, read in the app's session. */
    private static String beneficiaries() throws IOException {
        // The answer is turned into text, so callers only test whether an IBAN appears in it.
        return JobTest.bank("GET", "/applications/beneficiaires/liste/1").toString();
    }

    @Test
    public void anOperationHeldForThePhoneIsOfferedAtTheNextStartThenValidatedOrCancelled() throws IOException {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        JobTest.logInThroughThePhone(d);
        JobTest.open(d, "Accéder à mes virements", "Liste de mes bénéficiaires");
        // Above the bank's limit (1 000 €), a new beneficiary waits for the phone's validation.
        add("MOREAU LUC", MOREAU, "1500");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("validez l'ajout de ce bénéficiaire sur votre appareil de confiance"));
        d.step("click OK");
        // BLANC's 2000 € limit is above the limit too, so it also waits, and its message is just
        // dismissed.
        add("BLANC ANNE", BLANC, "2000");
        d.step("click OK");
        // A held beneficiary is not on the bank's list until the phone validates it.
        assertFalse(beneficiaries(), beneficiaries().contains(MOREAU));
        // The next start offers each operation in turn.
        JobTest.logInThroughThePhone(d);
        // The customer being logged in, no password is asked.
        assertTrue(JobTest.screen(d), JobTest.on(d, "ActionValidatorActivity")
                && JobTest.screen(d).contains("Ajout du bénéficiaire MOREAU LUC avec un plafond de 1500 €")
                && !d.top().findViewById(R.id.authentEditText).isShown());
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre opération a bien été validée."));
        d.step("click OK");
        d.step("wait");
        // After the first validation, the next held operation is offered in turn.
        assertTrue(JobTest.screen(d), JobTest.on(d, "ActionValidatorActivity")
                && JobTest.screen(d).contains("Ajout du bénéficiaire BLANC ANNE avec un plafond de 2000 €"));
        // Cancelling BLANC leaves only MOREAU added, as the next assertion checks.
        d.step("click cancelButton");
        d.step("wait");
        String list = beneficiaries();
        assertTrue(list, list.contains(MOREAU) && !list.contains(BLANC));
        d.step("click spaceTopButton");
        d.step("click Mes comptes personnels");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements", "Liste de mes bénéficiaires");
        remove(MOREAU);
        JobTest.revokeThePhone(d);
    }

    @Test
    public void withTheNotificationsOnTheBankPushesTheOperationAndTheAppOpensItsValidation() throws IOException {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        JobTest.logInThroughThePhone(d);
        // With notifications on, the add leads straight to ActionValidatorActivity rather than a
        // message to validate later.
        JobTest.switchNotifications(d);
        JobTest.open(d, "Accéder à mes virements", "Liste de mes bénéficiaires");
        add("MOREAU LUC", MOREAU, "1500");
        assertTrue(JobTest.screen(d), JobTest.on(d, "ActionValidatorActivity")
                && JobTest.screen(d).contains("Ajout du bénéficiaire MOREAU LUC avec un plafond de 1500 €"));
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre opération a bien été validée."));
        d.step("click OK");
        d.step("wait");
        d.step("click OK");
        assertTrue(beneficiaries(), beneficiaries().contains(MOREAU));
        remove(MOREAU);
        // Notifications are switched back off before revoking, as the bank's state is shared with
        // the other tests.
        JobTest.switchNotifications(d);
        JobTest.revokeThePhone(d);
    }

    @Test
    public void aSecondProtectedActionAsksForThePasswordAgainThroughThePhone() throws IOException {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        // Without logInThroughThePhone here, the enrolment's login covers only the first protected
        // add.
        JobTest.open(d, "Accéder à mes virements", "Liste de mes bénéficiaires");
        // The login through the certificate covers one protected action.
        add("MOREAU LUC", MOREAU, "800");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire est maintenant ajouté à votre liste."));
        d.step("click OK");
        JobTest.open(d, "Liste de mes bénéficiaires");
        add("BLANC ANNE", BLANC, "400");
        // The second add asks for strong authentication, and nothing is added until the password
        // is given.
        assertTrue(JobTest.screen(d), JobTest.on(d, "AuthentStrongActivity"));
        assertFalse(beneficiaries(), beneficiaries().contains(BLANC));
        d.step("type codeEditText " + JobTest.PASSWORD);
        d.step("click sendButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity"));
        d.step("click OK");
        // The add is repeated after the password, and it now goes through.
        add("BLANC ANNE", BLANC, "400");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire est maintenant ajouté à votre liste."));
        d.step("click OK");
        assertTrue(beneficiaries(), beneficiaries().contains(BLANC));
        // Both beneficiaries are removed, so reruns find a list without them.
        remove(BLANC);
        remove(MOREAU);
        JobTest.revokeThePhone(d);
    }

    @Test
    public void aBeneficiaryTypedForATransferIsKeptForGood() throws IOException {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Virement Ponctuel");
        d.step("click Compte courant");
        d.step("wait 1");
        d.step("click VIREMENT VERS UN AUTRE COMPTE");
        d.step("type beneficiaryEditText MOREAU LUC");
        d.step("type ibanEditText " + MOREAU);
        d.step("click validButton");
        d.step("wait");
        // A beneficiary typed for a transfer leads to an offer to keep it in the list.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Souhaitez-vous ajouter définitivement ce bénéficiaire dans votre liste ?"));
        d.step("click Ajouter");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire est maintenant dans votre liste."));
        d.step("click OK");
        assertTrue(beneficiaries(), beneficiaries().contains(MOREAU));
        JobTest.open(d, "Liste de mes bénéficiaires");
        remove(MOREAU);
        JobTest.revokeThePhone(d);
    }

    @Test
    public void aPaylibPaymentToANumberTheServiceKnowsIsCarriedOut() throws IOException {
        d = JobTest.login();
        JobTest.enrolThePhone(d);
        // Subscribes to Paylib entre amis: its steps accept the terms, pick the current account
        // and skip the last step.
        JobTest.openMyAccess(d);
        d.step("scroll Paylib entre amis");
        d.step("click buttonCell in Paylib entre amis");
        d.step("wait");
        d.step("click validButton");
        d.step("click acceptButton");
        d.step("click Accepter");
        d.step("wait");
        d.step("click acceptButton");
        d.step("wait");
        d.step("click Compte à vue - n° 00123456789");
        d.step("wait");
        d.step("click byPassButton");
        d.step("back");
        d.step("wait");
        // The bank's balance before the payment, read after subscribing.
        double before = JobTest.balance("00123456789");
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Virement Paylib");
        d.step("wait");
        // A number the test's Paylib service knows, which resolves to Julie MARTIN.
        d.step("type phoneNumberCustom 06 98 76 54 32");
        d.step("click newNumber");
        d.step("wait");
        d.step("scroll Julie MARTIN");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Julie MARTIN"));
        ((TextView) d.top().findViewById(R.id.amountEditText).findViewById(R.id.bredCompoundEditText)).setText("25");
        ((TextView) d.top().findViewById(R.id.libelleEditText).findViewById(R.id.bredCompoundEditText)).setText("Cinéma");
        d.step("click validButton");
        d.step("wait");
        d.step("click validButton");
        d.step("wait");
        // The app asks for the payment's state three seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre virement instantané est réalisé"));
        // The account loses exactly the 25 €: for example, 1000.00 becomes 975.00.
        assertEquals(before - 25, JobTest.balance("00123456789"), 0.001);
        d.step("click validButton");
        d.step("wait");
        JobTest.openMyAccess(d);
        d.step("scroll Paylib entre amis");
        d.step("click buttonCell in Paylib entre amis");
        d.step("wait");
        // Unsubscribing returns Paylib to its state before the test, so the next run subscribes
        // again.
        d.step("click unsubscribeButton");
        d.step("click Oui");
        d.step("wait");
        d.step("back");
        d.step("wait");
        JobTest.revokeThePhone(d);
    }
}
