/*
 * Walks through the transfer beneficiaries list with the default access: adding one, changing its
 * limit, deleting it, and refusing an IBAN that fails its check. add fills the form in a fixed
 * order and waits, leaving the result dialog for the caller to read and dismiss. The new
 * beneficiary's row is reached by scrolling to its limit text. It is then targeted by the last
 * digits of its IBAN.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The beneficiaries list: adding one (listed afterwards), changing its limit, removing it; a wrong IBAN is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class BeneficiaryJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /**
     * Leaves the result dialog open; callers assert on its text, then click OK.
     */
    private static void add(ScreenDriver d, String name, String iban, String limit) {
        d.step("click addBeneficiaryButton");
        d.step("type beneficiaryEditText " + name);
        d.step("type ibanEditText " + iban);
        d.step("type limitEditText " + limit);
        d.step("click validButton");
        d.step("wait");
    }

    @Test
    public void beneficiaryIsAddedListedChangedAndRemoved() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes virements", "Liste de mes bénéficiaires");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("DURAND PAUL") && JobTest.screen(d).contains("SCI LES TILLEULS"));

        // A limit typed as 800 is shown back as the 800,00 pair scrolled to below.
        add(d, "MOREAU LUC", "FR7630006000011234567890189", "800");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire est maintenant ajouté à votre liste."));
        d.step("click OK");
        // The list is reloaded after the add, so the new beneficiary shows without opening it again.
        d.step("scroll 800,00€ / 800,00 €");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("MOREAU LUC"));
        // Reopening the list shows the beneficiary is held by the bank and not just kept by the
        // screen after the add.
        JobTest.open(d, "Liste de mes bénéficiaires");
        d.step("scroll 800,00€ / 800,00 €");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("0189"));

        // The in clause picks the button inside the row holding that IBAN ending, since every row
        // has its own modify button.
        d.step("click modifyButton in 0189");
        d.step("type limitEditText 950");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le plafond de votre bénéficiaire a bien été modifié."));
        d.step("click OK");
        JobTest.open(d, "Liste de mes bénéficiaires");
        // Finding 950,00 on the reloaded list confirms the new limit.
        d.step("scroll 950,00€ / 950,00 €");

        d.step("click deleteButton in 0189");
        d.step("click Supprimer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire n'est plus dans votre liste."));
        d.step("click OK");
        d.step("wait");
        String list = JobTest.screen(d);
        // Both beneficiaries present at the start are kept; only the added one is gone.
        assertTrue(list, list.contains("DURAND PAUL") && list.contains("SCI LES TILLEULS") && !list.contains("MOREAU LUC"));
    }

    @Test
    public void ibanFailingItsCheckIsRefused() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes virements", "Liste de mes bénéficiaires");
        // Differs from the accepted IBAN only in its last digit, which is enough to fail the
        // check.
        add(d, "MOREAU LUC", "FR7630006000011234567890188", "800");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'IBAN saisi n'est pas valide."));
    }
}
