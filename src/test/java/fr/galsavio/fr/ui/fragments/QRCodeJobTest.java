/*
 * Drives the app's screens with the ScreenDriver's text steps to check two QR code payment flows
 * against the test server. The first test fills the payment request form and checks that a zero
 * amount is refused. It then checks that the sheet shows the formatted amount and reason, and that
 * the dialog's QR image holds a drawable. The second opens a request's link, logs in afresh on the
 * screen it lands on and pays once, checking that the balance fell by the amount. It then opens
 * the same link again and checks that the bank refuses a second payment.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * A payment request by QR code to the customer's current account, from the new transfer's type list; paying someone
 * else's request from the link its QR code holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class QRCodeJobTest {

    /**
     * Runs once before any test of the class, ahead of each test's own JobTest.login.
     */
    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void paymentRequestIsMadeByTheServerAndShownAsQRCode() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Demander un paiment par QRCode");
        d.step("wait");
        String form = JobTest.screen(d);
        // The form must offer the current account as the one to credit before any amount is typed;
        // the message argument prints the whole screen text when the check fails.
        assertTrue(form, form.contains("Compte à créditer") && form.contains("Compte courant") && form.contains("Générer le QRCode"));

        // A zero amount is refused with a dialog, which OK closes so the same field can be typed
        // again.
        d.step("type bredCompoundEditText in Montant (€) = 0");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le montant doit être supérieur à zéro."));
        d.step("click OK");

        d.step("type bredCompoundEditText in Montant (€) = 12.5");
        d.step("type bredCompoundEditText in Motif (facultatif) = Diner J2");
        d.step("click validButton");
        d.step("wait");
        String sheet = JobTest.screen(d);
        // The typed 12.5 comes back with a comma decimal and two places, as 12,50 €, next to the
        // reason.
        assertTrue(sheet, sheet.contains("12,50 €") && sheet.contains("Diner J2"));
        // Checks that the latest dialog's QR image view got a drawable, so the code was rendered
        // and not only its text.
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgQRCode)).getDrawable());
        d.step("click closeButton");
    }

    /**
     * The link of the data's request from another holder, opened as the phone's camera does: the customer logs in on the
     * scan's screen, installs BREDSecure with the texted code and pays the request once; the phone's BREDSecure is revoked
     * at the end, as later tests expect.
     */
    @Test
    public void scannedRequestIsPaidOnceFromItsLink() throws IOException {
        ScreenDriver d = JobTest.login();
        // Balance read before the payment; the later checks compare against it with a tolerance of
        // 0.001 to absorb double rounding.
        double before = JobTest.balance("00123456789");
        d.step("link https://www.bank.example/qrcode/demande1");
        d.step("wait");
        // Logged in without BREDSecure, the scan's screen opens on its password request.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Merci de saisir votre mot de passe."));
        d.step("click OK");
        d.step("click validButton");
        d.step("wait");
        // After the password request, the login is typed again and the texted code is entered,
        // which sets up the phone's secure access that the second scan relies on.
        JobTest.typeLogin(d, JobTest.LOGIN, JobTest.PASSWORD);
        d.step("type codeEditText @sms");
        d.step("click validButton");
        d.step("wait");
        String request = JobTest.screen(d);
        // The request's holder, its amount 36,50 € and its reason must all show before it is paid.
        assertTrue(request, request.contains("M. LUCAS BERNARD") && request.contains("36,50 €") && request.contains("Cours de piano"));
        d.step("click validButton");
        d.step("wait");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre virement a bien été enregistré."));
        // The 36,50 € on screen is 36.5 here: a balance of 100.0 before must read 63.5 after.
        assertEquals(before - 36.5, JobTest.balance("00123456789"), 0.001);
        d.step("click endButton");
        d.step("wait");
        d.step("back");
        d.step("wait");

        // Scanned again, with BREDSecure on the phone: the bank refuses to pay the request twice.
        d.step("link https://www.bank.example/qrcode/demande1");
        d.step("wait");
        d.step("click validButton");
        d.step("click Mes comptes personnels");
        // With the secure access installed, the account space is chosen and only the password is
        // typed, instead of the full login.
        d.step("type authentEditText " + JobTest.PASSWORD);
        d.step("click validButton");
        d.step("wait");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Cette demande de paiement a déjà été réglée."));
        // The refused second payment leaves the balance at before minus 36.5, not minus 73.
        assertEquals(before - 36.5, JobTest.balance("00123456789"), 0.001);
        d.step("click OK");
        // Tried again after the refusal: the same request goes to the bank, which refuses it again.
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Cette demande de paiement a déjà été réglée."));
        d.step("click OK");
        JobTest.revokeThePhoneAtTheBank();
    }
}
