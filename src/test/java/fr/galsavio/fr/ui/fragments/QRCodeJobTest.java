package fr.galsavio.fr.ui.fragments;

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

/** A payment request by QR code to the customer's current account, from the new transfer's type list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class QRCodeJobTest {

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
        assertTrue(form, form.contains("Compte à créditer") && form.contains("Compte courant") && form.contains("Générer le QRCode"));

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
        assertTrue(sheet, sheet.contains("12,50 €") && sheet.contains("Diner J2"));
        assertNotNull(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgQRCode)).getDrawable());
        d.step("click closeButton");
    }
}
