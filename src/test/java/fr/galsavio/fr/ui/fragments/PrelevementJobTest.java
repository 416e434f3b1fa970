/*
 * Robolectric tests of the direct-debit screens, each driving the running app through a
 * ScreenDriver and the JobTest helpers. Those helpers start the shared server once, log in, open
 * drawer entries and return the screen as text. Most checks look for strings in that text. The
 * last test goes further: it reads the creditor model behind a list row and then asks the bank
 * directly for the stored status, so it checks the server's state and not only what the screen
 * shows.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.data.models.PrelevCreancier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Direct debits: the debits made under mandates and their contestation, the creditors and their oppositions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class PrelevementJobTest {

    /**
     * Runs once for the class, before any test; each test then logs in again on its own.
     */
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

        // The older debit's detail shows the expired-deadline notice and offers no contest button.
        d.step("click 71,90 €");
        String old = JobTest.screen(d);
        assertTrue(old, old.contains("Le délai de 8 semaines étant dépassé") && !old.contains("Contester l'opération"));

        // The more recent debit can still be contested; after validation, its status on screen
        // reads as contested.
        d.step("click 74,20 €");
        d.step("click Contester l'opération");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Contesté"));

        // The synthesis then lists the refund operation, so contesting produced a credit and not
        // just a status.
        JobTest.open(d, "Synthèse de mes comptes");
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
        d.step("click nextButton");
        d.step("click nextButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Opposé") && JobTest.screen(d).contains("Lever"));

        d.step("click Opposition");
        d.step("wait");
        // The expected start date is the day after the run, formatted dd/MM/yyyy, as the
        // opposition list prints it.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String oppositions = JobTest.screen(d);
        assertTrue(oppositions, oppositions.contains("RESIDENCE DES ARTS") && oppositions.contains("Créancier")
                && oppositions.contains("Opposé à partir du " + new SimpleDateFormat("dd/MM/yyyy").format(tomorrow.getTime())));

        d.step("click Créanciers");
        d.step("wait");
        // Tapping the header button of a creditor that is already opposed lifts the opposition; no
        // confirmation steps come before the check.
        d.step("click oppositionHeaderButton in RESIDENCE DES ARTS");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Opposé"));
        d.step("click Opposition");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Levée le "));
    }

    /** The creditor of this name among the rows of the lists on screen. */
    private static PrelevCreancier creditor(View view, String name) {
        // Adapter items are searched before child views, and the first match found depth-first
        // wins; null is returned when no row holds a creditor of that name.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // The adapter is checked for null on each pass; an empty adapter skips the loop.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof PrelevCreancier && name.equals(((PrelevCreancier) list.getAdapter().getItem(i)).name)) {
                    return (PrelevCreancier) list.getAdapter().getItem(i);
                }
            }
        }
        // For a view that is not a ViewGroup the condition fails at once, so leaf views end the
        // recursion here.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PrelevCreancier found = creditor(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The notice's confirmation for a creditor already opposed lifts its opposition, as it does for a mandate. */
    @Test
    public void confirmingTheNoticeForAnOpposedCreditorLiftsItsOpposition() throws IOException {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Gérer mes prélèvements");
        d.step("click Créanciers");
        d.step("wait");
        d.step("click oppositionHeaderButton in RESIDENCE DES ARTS");
        d.step("click nextButton");
        d.step("click nextButton");
        d.step("wait");
        // Takes the model object behind the row rather than its text, so the status field can be
        // read directly.
        PrelevCreancier opposed = creditor(d.top().getWindow().getDecorView(), "RESIDENCE DES ARTS");
        assertTrue(JobTest.screen(d), opposed != null && !"ACTIVE".equals(opposed.status));

        // Shows the notice dialog directly for the opposed creditor, with both other arguments
        // null; nextButton then confirms it.
        PrelevementDialogAdvertFragment.newInstance(opposed, null, null).show(((FragmentActivity) d.top()).getSupportFragmentManager(), "");
        d.step("wait");
        d.step("click nextButton");
        d.step("wait");
        String status = null;
        // If several entries share the name, the last one wins; a missing name leaves status null
        // and fails the assertEquals below.
        for (JsonElement e : JobTest.bank("GET", "/applications/prelevement/creanciers/00123456789").getAsJsonArray("content")) {
            if (e.getAsJsonObject().get("name").getAsString().equals("RESIDENCE DES ARTS")) {
                status = e.getAsJsonObject().get("status").getAsString();
            }
        }
        assertEquals("ACTIVE", status);
    }
}
