/*
 * Robolectric tests that log in through JobTest and drive the insurance screens with ScreenDriver
 * text commands, checking the text that JobTest.screen returns. The field d holds the running
 * test's driver so that the @After hook can log it out, and each test sets it from JobTest.login
 * first. ok presses the keyboard's done action on a field looked up by resource name.
 * shownDocuments walks the fragment tree to report which PDF documents are displayed. The payment
 * test relies on both: one to get amounts and fees computed, the other to follow the documents
 * step as the distribution between supports changes.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.fragments.PDFViewerStaticFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The insurance contracts, the life-insurance contract (holdings, details, compartments) and a free payment on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class InsuranceJobTest {

    /**
     * JUnit builds a new instance for each test, so this is null in logOut if a test fails before
     * it logs in.
     */
    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** Presses the keyboard's "Ok" in a field, as the amount fields wait for. */
    private void ok(String idName) {
        // The id is resolved by name in the fr.galsavio.fr package, using the same names the type
        // steps use.
        TextView field = d.top().findViewById(d.top().getResources().getIdentifier(idName, "id", "fr.galsavio.fr"));
        // IME_ACTION_DONE goes to the field's editor-action handling, the point at which the
        // amount fields react.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        d.step("wait");
    }

    /** The ISINs ending the PDF addresses of the document pages on screen. */
    private String shownDocuments() {
        StringBuilder isins = new StringBuilder();
        // The copied list grows while it is walked: each added fragment's children are appended to
        // it, so nested fragments are reached level by level, and fragments that are not added are
        // skipped along with their children.
        List<Fragment> fragments = new ArrayList<>(((FragmentActivity) d.top()).getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f.isAdded()) {
                fragments.addAll(f.getChildFragmentManager().getFragments());
                if (f instanceof PDFViewerStaticFragment) {
                    String url = f.getArguments().getString(PDFViewerStaticFragment.KEY_DATA);
                    // Only the part after the last slash of the KEY_DATA address is kept, so an
                    // address ending in /FR0010000001 gives FR0010000001; with several viewers,
                    // the ISINs are joined with no separator.
                    isins.append(url.substring(url.lastIndexOf('/') + 1));
                }
            }
        }
        return isins.toString();
    }

    private void openLifeInsurance() {
        JobTest.open(d, "Accéder à Comptes");
        d.step("scroll Galsavio Vie Patrimoine");
        d.step("click Galsavio Vie Patrimoine");
        d.step("wait");
    }

    @Test
    public void theContractsAreListedAndOneOpensTheInsurersSpace() {
        d = JobTest.login();
        JobTest.open(d, "Accéder à mes assurances");
        String s = JobTest.screen(d);
        assertTrue(s, s.contains("Assurance habitation Multirisque") && s.contains("n°MRH-88412") && s.contains("n°GAV-11873"));
        d.step("click Assurance habitation Multirisque");
        d.step("wait");
        // The bank's single sign-on answered with the space's address and a token: the page replaces the list.
        assertEquals(View.VISIBLE, d.top().findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, d.top().findViewById(R.id.container).getVisibility());
    }

    @Test
    public void theLifeInsuranceShowsItsHoldingsDetailsAndSupports() {
        d = JobTest.login();
        openLifeInsurance();
        String s = JobTest.screen(d);
        assertTrue(s, s.contains("Galsavio Vie Patrimoine n°71234567") && s.contains("Fonds en euros") && s.contains("Gestion libre"));
        JobTest.open(d, "Détails");
        // The Détails tab is scrolled to the partial surrender row so that its -1 500,00 € line is
        // on screen when the text is read again.
        d.step("scroll Rachat partiel");
        s = JobTest.screen(d);
        assertTrue(s, s.contains("Total brut versé depuis l'origine") && s.contains("Rachat partiel") && s.contains("-1 500,00 €"));
        JobTest.open(d, "Compartiments");
        s = JobTest.screen(d);
        assertTrue(s, s.contains("Obligations Monde") && s.contains("1 087,32 €"));
        JobTest.open(d, "Catégories");
        s = JobTest.screen(d);
        assertTrue(s, s.contains("RÉPARTITION TOTALE") && s.contains("Gestion libre"));
        JobTest.open(d, "Contrats");
        s = JobTest.screen(d);
        assertTrue(s, s.contains("Galsavio Vie Patrimoine"));
    }

    /**
     * The questionnaire due before a first payment, a payment the account can't cover, a distribution not
     * making 100 %, then a payment shared among two supports: the account pays the gross amount and the
     * contract lists the payment.
     */
    @Test
    public void aFreePaymentIsMadeFromTheCurrentAccount() {
        d = JobTest.login();
        openLifeInsurance();
        d.step("click transferButton");
        d.step("wait");
        // The first payment opens the questionnaire activity; the three answers lead to the Expert
        // profile checked next.
        assertTrue(JobTest.screen(d), JobTest.on(d, "EPAActivity"));
        d.step("click Oui, régulièrement");
        d.step("click Oui, le capital n'est pas garanti");
        d.step("click Plus de 10 %");
        d.step("click Valider");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre profil : Expert"));
        d.step("click Continuer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Versement sur Assurance Vie"));

        // 90000 is more than the Épargne account chosen next can cover, so validation is refused
        // with the insufficient-balance message.
        d.step("type amountEditText 90000");
        ok("amountEditText");
        d.step("click comboButton");
        d.step("click Épargne");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("est insuffisant pour ce versement"));
        d.step("click OK");

        d.step("type amountEditText 500");
        ok("amountEditText");
        String s = JobTest.screen(d);
        // A net 500 becomes 510,00 gross with 10,00 of fees; the same 510,00 is later found
        // debited from the current account as -510,00 €.
        assertTrue(s, s.contains("510,00") && s.contains("10,00"));
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "LifeInsuranceTransferActivity"));
        d.step("click percentDisplay");
        // 60 % on the euro fund alone sums to 60, short of 100, so Next is refused.
        d.step("type editTextSupport in Fonds euros Galsavio = 60");
        ok("editTextSupport");
        d.step("click Next");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre répartition doit être de 100%."));
        d.step("click OK");
        d.step("type editTextSupport in Actions Europe = 40");
        ok("editTextSupport");
        d.step("click Next");
        d.step("wait");
        // The documents step shows the chosen support's document, and the new one's after the distribution changes.
        assertEquals("FR0010000001", shownDocuments());
        d.step("click Back");
        // Setting the old support to 0 before giving 40 to another one keeps the total at 100
        // while the share moves.
        d.step("type editTextSupport in Actions Europe = 0");
        ok("editTextSupport");
        d.step("type editTextSupport in Obligations Monde = 40");
        ok("editTextSupport");
        d.step("click Next");
        d.step("wait");
        assertEquals("LU0000000002", shownDocuments());
        d.step("click Back");
        d.step("type editTextSupport in Obligations Monde = 0");
        ok("editTextSupport");
        d.step("type editTextSupport in Actions Europe = 40");
        ok("editTextSupport");
        d.step("click Next");
        d.step("wait");
        d.step("click Next");
        d.step("wait");
        s = JobTest.screen(d);
        // A net 500 split 60/40 gives 300,00 € on the euro fund and 200,00 € on Actions Europe.
        assertTrue(s, s.contains("Actions Europe") && s.contains("200,00 €") && s.contains("300,00 €"));
        d.step("click Complete");
        d.step("wait");
        d.step("click Confirmer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande de versement a bien été prise en compte"));
        d.step("click OK");
        d.step("wait");

        // The account's operations list it (the home shows only the newest few, which other tests' operations may fill).
        JobTest.open(d, "Accéder à Comptes");
        d.step("scroll Compte courant - n°001 234567 89");
        d.step("click Compte courant - n°001 234567 89");
        d.step("wait");
        d.step("scroll Versement assurance vie 71234567");
        // The scroll brings the payment row into view, and its amount is the gross 510,00, not the
        // net 500.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("-510,00 €"));
        openLifeInsurance();
        JobTest.open(d, "Détails");
        d.step("scroll Enregistré");
        s = JobTest.screen(d);
        // Wrapping the screen text in newlines makes the check match 500,00 € only as a whole
        // line, so a line such as 1 500,00 € doesn't count.
        assertTrue(s, s.contains("Versement libre") && ("\n" + s + "\n").contains("\n500,00 €\n"));
    }

    /** A fee calculation that fails (the net amount emptied, then Ok in the gross amount) leaves no amount to pay. */
    @Test
    public void aFailedFeeCalculationLeavesNoAmountToPay() {
        d = JobTest.login();
        openLifeInsurance();
        d.step("click transferButton");
        d.step("wait");
        // The questionnaire is answered only if it shows, so the test runs whether or not it is
        // due.
        if (JobTest.on(d, "EPAActivity")) {
            d.step("click Oui, régulièrement");
            d.step("click Oui, le capital n'est pas garanti");
            d.step("click Plus de 10 %");
            d.step("click Valider");
            d.step("wait");
            d.step("click Continuer");
            d.step("wait");
        }
        d.step("type amountEditText 500");
        ok("amountEditText");
        // After the amount is emptied, the done action in libelleEditText brings up Montant
        // invalide.
        d.step("type amountEditText ");
        ok("libelleEditText");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Montant invalide."));
        d.step("click OK");
        d.step("click comboButton");
        d.step("click Épargne");
        d.step("click validButton");
        d.step("wait");
        // Validation then finds no net amount, so no figure from the failed calculation is kept
        // for payment.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Merci de renseigner un montant net investi."));
    }
}
