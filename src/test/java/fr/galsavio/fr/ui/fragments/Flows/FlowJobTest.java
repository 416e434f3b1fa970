/*
 * Robolectric tests that drive the company's flow screens through a ScreenDriver: they log in with
 * JobTest, send text commands (click, type, scroll, wait, back) to d.step, and assert on the text
 * JobTest.screen returns. companyFlows is the shared starting point, so every test begins with a
 * fresh login and lands on the chosen company's flow home. standingOrderToTheDepositAccount builds
 * on it to reach a form with both accounts already chosen. Lists are read through the top
 * activity's ListView, so counts and row positions can be checked. The last test stops the Volley
 * request queue so that a server answer arrives after the user has left the screen.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;

import com.android.volley.RequestQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The pro flow module, in the company space: the company's flow subscription, its summary, signature book and history, a new transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class FlowJobTest {

    /**
     * Called once for the whole class, before any test runs, because every test logs in through
     * JobTest.login.
     */
    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /**
     * One session visits the flow home, the summary, the signature book and the history in turn;
     * the cancel step in the signature book is checked against the row count taken on arrival.
     */
    @Test
    public void companyFlowsAreSummedSignedOrCancelled() {
        ScreenDriver d = companyFlows();
        String home = JobTest.screen(d);
        assertTrue(home, home.contains("Virement unitaire") && home.contains("Bénéficiaires") && home.contains("Demander un paiement par QRCode"));

        d.step("click Synthèse");
        d.step("wait");
        String summary = JobTest.screen(d);
        assertTrue(summary, summary.contains("Virements unitaires") && summary.contains("Virement sepa") && summary.contains("Salaire")
                && summary.contains("Prelevement sepa"));

        d.step("click Parapheur");
        d.step("wait");
        ListView book = d.top().findViewById(R.id.listView);
        // toSign records the number of batches in the signature book before anything changes, so
        // that the cancellation can later be checked as exactly one row fewer.
        int toSign = book.getCount();
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("642,50 EUR") && JobTest.screen(d).contains("En attente de 1re signature"));
        // A batch's detail names the sending account and lists its transfers.
        for (int i = 0; i < toSign; i++) {
            // Each row whose text starts with SALAIRE gets an item click; the assertion after the
            // wait expects the salary batch's detail, with its sending account and a payee.
            if (String.valueOf(book.getItemAtPosition(i)).startsWith("SALAIRE")) {
                book.performItemClick(null, i, 0);
            }
        }
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Compte n°009 876543 21") && JobTest.screen(d).contains("LEFEBVRE JULIEN"));
        d.step("back");
        d.step("wait");
        // The list is looked up again after back, because the screen now shown may hold a new
        // ListView rather than the one read earlier.
        book = d.top().findViewById(R.id.listView);
        // The long-click is sent straight to the list's listener for the first row, position 0,
        // and Oui confirms the cancellation; the count must then drop from toSign to toSign - 1,
        // for example from 3 to 2.
        book.getOnItemLongClickListener().onItemLongClick(book, book.getChildAt(0), 0, 0);
        d.step("click Oui");
        d.step("wait");
        assertEquals(toSign - 1, ((ListView) d.top().findViewById(R.id.listView)).getCount());

        d.step("click Historique");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Annulé") && JobTest.screen(d).contains("Exécuté"));
    }

    /** A unit transfer between the company's accounts: its check refuses a zero amount, then it is saved to the signature book. */
    @Test
    public void unitTransferIsCheckedThenWaitsInTheSignatureBook() {
        ScreenDriver d = companyFlows();
        d.step("click Virement unitaire");
        d.step("wait");
        d.step("click Compte courant");
        d.step("wait");
        d.step("click radioAccount");
        d.step("wait");
        d.step("click Compte de dépôt");
        d.step("wait");
        d.step("type unitaireMotivation Provision");
        // A zero amount is typed first so that the next step is refused; the assertion checks that
        // the recap still names both accounts alongside the error.
        d.step("type unitaireAmount 0");
        d.step("click nextButton");
        d.step("wait");
        // Non-breaking spaces are turned into plain ones, because the account numbers are matched
        // with ordinary spaces.
        String recap = JobTest.screen(d).replace('\u00a0', ' ');
        assertTrue(recap, recap.contains("Compte courant n°009 876543 21") && recap.contains("Compte de dépôt n°009 876543 22")
                && recap.contains("Le montant doit être supérieur à zéro."));
        d.step("click OK");
        // OK closes the error and back returns to the form, where only the amount is typed again
        // before continuing.
        d.step("back");

        // The amount is typed with a dot, 250.75, and is looked for in the signature book in its
        // displayed form, 250,75 EUR.
        d.step("type unitaireAmount 250.75");
        d.step("click nextButton");
        d.step("wait");
        d.step("click registerButton");
        d.step("click VALIDER");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le virement est bien enregistré dans l'espace parapheur."));
        d.step("click Aller au parapheur");
        d.step("wait");
        String book = JobTest.screen(d);
        assertTrue(book, book.contains("250,75 EUR"));
    }

    /** Logs in and opens the company's flows (company space, transfers, ATELIERS DU NORD SARL). */
    private static ScreenDriver companyFlows() {
        // These two clicks move from the personal accounts to the company accounts before the
        // transfer space is opened and the company is picked.
        ScreenDriver d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements");
        d.step("click ATELIERS DU NORD SARL");
        d.step("wait");
        return d;
    }

    /** Opens the company's standing order form, from the current account to the deposit account. */
    private static ScreenDriver standingOrderToTheDepositAccount() {
        // The form is reached in the same order as for a unit transfer: the debit account, then
        // the radioAccount toggle, then the credit account.
        ScreenDriver d = companyFlows();
        d.step("click Virement permanent");
        d.step("wait");
        d.step("click Compte courant");
        d.step("wait");
        d.step("click radioAccount");
        d.step("wait");
        d.step("click Compte de dépôt");
        d.step("wait");
        return d;
    }

    /** Picks the date {@code days} from today in the date field's picker. */
    private static void pickDate(ScreenDriver d, int id, int days) {
        // The date field's own combo button opens the picker, and the dialog is then found through
        // the fragment tag datePicker; the casts fail if no DialogFragment with that tag is
        // showing.
        d.top().findViewById(id).findViewById(R.id.comboButtonAction).performClick();
        d.step("wait 1");
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) ((FragmentActivity) d.top()).getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        Calendar day = Calendar.getInstance();
        // DAY_OF_YEAR carries over month and year ends, so days = 200 always lands 200 calendar
        // days after today.
        day.add(Calendar.DAY_OF_YEAR, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the choice; updateDate on its own only moves the picker's
        // wheels.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.step("wait 1");
    }

    /** A standing order between the company's accounts: a first date today is refused, a later one is recorded and listed in the history, where it is deleted. */
    @Test
    public void standingOrderIsCheckedListedThenDeleted() {
        ScreenDriver d = standingOrderToTheDepositAccount();
        // The cents come from nanoTime so that each run looks for its own amount; for example
        // cents 7 types 75.07 and later searches for 75,07 €.
        int cents = 1 + (int) (System.nanoTime() % 98);
        // %02d pads the cents to two digits, so the typed value and the displayed amount agree.
        String amount = String.format("75,%02d €", cents);
        d.step(String.format("type permanentMontant 75.%02d", cents));
        d.step("type permanentMotif LOYER BUREAU");
        d.top().findViewById(R.id.permanentPeriodicite).findViewById(R.id.comboButtonAction).performClick();
        d.step("wait 1");
        d.step("click Mensuelle");
        d.step("click nextButton");
        // No date has been picked yet, so the form refuses the order with the first-date rule.
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le premier virement doit suivre aujourd'hui et précéder le dernier."));
        d.step("click OK");

        // A start 3 days ahead and an end 200 days ahead satisfy the rule that the first transfer
        // follows today and precedes the last.
        pickDate(d, R.id.permanentDateStart, 3);
        pickDate(d, R.id.permanentDateEnd, 200);
        d.step("click nextButton");
        d.step("wait");
        d.step("click registerButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le virement permanent est bien enregistré dans l'espace historique."));
        d.step("click OK");
        d.step("wait");
        d.step("click Historique");
        d.step("wait");
        d.step("click permanentButton");
        d.step("wait");
        ListView list = d.top().findViewById(R.id.listView);
        // row keeps the last position whose item text holds the account line followed by the
        // amount; it stays at -1 when nothing matches, which fails the assertion.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            row = String.valueOf(list.getItemAtPosition(i)).contains("Compte de dépôt - Compte courant n°009 876543 21\n" + amount) ? i : row;
        }
        assertTrue(JobTest.screen(d), row >= 0);
        // The long-click goes straight to the listener, with a null view at the row found, and Oui
        // confirms the deletion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        d.step("click Oui");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains(amount));
    }

    /** A standing order's recap names the company account it credits. */
    @Test
    public void standingOrderRecapNamesTheCreditedAccount() {
        ScreenDriver d = standingOrderToTheDepositAccount();
        d.step("type permanentMontant 40");
        d.top().findViewById(R.id.permanentPeriodicite).findViewById(R.id.comboButtonAction).performClick();
        d.step("wait 1");
        d.step("click Mensuelle");
        pickDate(d, R.id.permanentDateStart, 3);
        pickDate(d, R.id.permanentDateEnd, 200);
        d.step("click nextButton");
        d.step("wait");
        // Non-breaking spaces are replaced here too, so that the credited account's number can be
        // matched with plain spaces.
        String recap = JobTest.screen(d).replace('\u00a0', ' ');
        assertTrue(recap, recap.contains("Compte de dépôt n°009 876543 22"));
    }

    /** Back on the credited account's screen returns to the debited account's screen. */
    @Test
    public void backOnTheCreditScreenShowsTheDebitScreen() {
        ScreenDriver d = companyFlows();
        d.step("click Virement permanent");
        d.step("wait");
        d.step("click Compte courant");
        d.step("wait");
        d.step("back");
        d.step("wait");
        String screen = JobTest.screen(d).replace('\u00a0', ' ');
        // After back, the deposit account's number is still on screen, but the credit-account
        // prompt is not.
        assertTrue(screen, screen.contains("009 876543 22") && !screen.contains("Compte à créditer"));
    }

    /** A change of a standing order checked by the bank once its screen was left: the closed screen asks nothing. */
    @Test
    public void standingOrderChangeCheckedAfterItsScreenWasLeftAsksNothing() {
        ScreenDriver d = companyFlows();
        d.step("click Historique");
        d.step("wait");
        d.step("click permanentButton");
        d.step("wait");
        ((ListView) d.top().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Compte débité"));
        // A slow network: the bank's answer comes once the user has pressed back.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        // Stopping the queue holds back the validation request until after back; finally restarts
        // the queue even if a step throws, so later tests get a running queue.
        network.stop();
        try {
            d.step("click validButton");
            d.step("back");
        } finally {
            network.start();
        }
        // Only now can the held answer arrive, and it reaches a screen that has already been
        // closed; no confirmation prompt may then appear.
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Je confirme les modifications apportées au virement permanent."));
    }
}
