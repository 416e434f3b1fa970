/*
 * Robolectric tests that drive the transfer screens through ScreenDriver steps after
 * JobTest.startServer has run once for the class, then check the screen's text, toasts and account
 * balances. Most tests log in, walk to the amount form with newTransfer, fill it with field and
 * pickDate, and go through the summary and confirmation with send, comparing balances read before
 * and after. Transfers to come and standing orders are then opened from the list, changed and
 * deleted. Two tests instead build the summary fragment from JSON parsed by Gson and put it in
 * content_frame themselves; the last one also holds the Volley queue so the answer comes after
 * back is pressed.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;

import com.android.volley.RequestQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** New transfer (one-off, standing order), its refusals, and the transfers done / to come with their changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class TransferJobTest {

    /**
     * Runs once before all the class's tests, so the tests compare balances with values read just
     * before acting instead of with fixed amounts.
     */
    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Logs in and opens a new transfer of this type from this account to that one, up to the amount form. */
    private static ScreenDriver newTransfer(String type, String debit, String credit) {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        // The type, debit account and credit account are chosen in this order, and each account
        // click is followed by a wait so the next step acts on the screen that click leads to.
        d.step("click " + type);
        d.step("click " + debit);
        d.step("wait");
        d.step("click " + credit);
        d.step("wait");
        return d;
    }

    /** Types into one of the form's fields (each wraps its own text field). */
    private static void field(ScreenDriver d, int id, String text) {
        ((TextView) d.top().findViewById(id).findViewById(R.id.bredCompoundEditText)).setText(text);
    }

    /** Picks the date {@code days} from today in the date field's picker. */
    private static void pickDate(ScreenDriver d, int id, int days) {
        Activity a = d.top();
        // The picker is opened through the field's own comboButtonAction, and the dialog fragment
        // it shows is then found by its "datePicker" tag.
        a.findViewById(id).findViewById(R.id.comboButtonAction).performClick();
        d.step("wait 1");
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // Today plus days: with days = 5 the picker is set five calendar days ahead, and
        // Calendar.add rolls over month and year ends. Calendar's zero-based month is what
        // updateDate takes, so it is passed unchanged.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The date is only applied once the positive button is clicked; updateDate alone just
        // moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.step("wait 1");
    }

    /** Sends the form, then confirms in the summary; returns the summary's texts. */
    private static String send(ScreenDriver d) {
        d.step("click validButton");
        d.step("wait");
        // The summary is read before VALIDER, since the confirmation screen replaces it and the
        // callers check its texts.
        String summary = JobTest.screen(d);
        d.step("click VALIDER");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Virement effectué"));
        d.step("click OK");
        // A "Plus tard" prompt may follow the confirmation; it is dismissed when shown so the
        // caller goes on from the screen behind it.
        if (JobTest.screen(d).contains("Plus tard")) {
            d.step("click Plus tard");
        }
        return summary;
    }

    /** The amount shown on the line after {@code label}, in euros. */
    private static double amountAfter(String screen, String label) {
        // No-break spaces become plain spaces before the screen is split, so labels containing
        // them match exactly; lines.indexOf needs the whole line to equal label.
        List<String> lines = List.of(screen.replace('\u00a0', ' ').split("\n"));
        String amount = lines.get(lines.indexOf(label) + 1);
        // Everything but digits, commas and minus signs is dropped, then the decimal comma becomes
        // a dot: "1 234,56 €" gives "1234,56", then 1234.56.
        return Double.parseDouble(amount.replaceAll("[^0-9,-]", "").replace(',', '.'));
    }

    @Test
    public void oneOffTransferMovesMoneyAndIsListedAsDone() {
        ScreenDriver d = newTransfer("Virement Ponctuel", "Compte courant", "Livret A");
        // The balance shown beside the credit account's number, read from the form before sending.
        double before = amountAfter(JobTest.screen(d), "n° 001 234567 90");
        // The motif ends with a number from the clock, so the account line checked at the end can
        // be told apart from earlier runs.
        String motif = "J2 epargne " + System.nanoTime() % 100000;
        field(d, R.id.amountEditText, "12.34");
        field(d, R.id.libelleEditText, motif);
        String summary = send(d);
        assertTrue(summary, summary.contains("12,34 €") && summary.contains(motif) && summary.contains("Ponctuel"));

        // The credit account grows by exactly the amount; the 0.001 delta absorbs double rounding
        // of 12.34.
        assertEquals(before + 12.34, amountAfter(JobTest.screen(d), "n° 001 234567 90"), 0.001);
        d.step("click Historique");
        d.step("wait");
        String history = JobTest.screen(d);
        assertTrue(history, history.contains("Virements effectués") && history.contains("12,34 €"));

        JobTest.open(d, "Synthèse de mes comptes");
        d.step("scroll Livret A");
        d.step("click Livret A");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("VIR MME MARTIN CLAIRE " + motif));
    }

    @Test
    public void refusedTransfersShowTheServersReason() {
        ScreenDriver d = newTransfer("Virement Ponctuel", "Compte courant", "DURAND PAUL");
        field(d, R.id.amountEditText, "1600");
        d.step("click validButton");
        d.step("wait");
        // 1600 is over this beneficiary's ceiling, so the refusal comes back as the server's
        // message.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le montant dépasse le plafond de ce bénéficiaire."));
        d.step("click OK");

        d.step("click DURAND PAUL");
        d.step("click Livret A");
        d.step("wait");
        field(d, R.id.amountEditText, "99999");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le solde du compte à débiter est insuffisant."));
        // A refused transfer never reaches the summary screen.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("CONFIRMATION"));
    }

    @Test
    public void instantTransferMovesTheMoneyAtOnceAndChargesItsFee() throws IOException {
        ScreenDriver d = newTransfer("Virement Ponctuel", "Compte courant", "DURAND PAUL");
        CheckBox instant = d.top().findViewById(R.id.ipCheckbox);
        // The instant checkbox must be usable and show its 1,00€ fee before it is ticked.
        assertTrue(instant.getText().toString(), instant.isEnabled() && instant.getText().toString().contains("Tarif : 1,00€"));
        double before = JobTest.balance("00123456789");
        d.step("click ipCheckbox");
        field(d, R.id.amountEditText, "20");
        d.step("click validButton");
        d.step("wait");
        String summary = JobTest.screen(d);
        assertTrue(summary, summary.contains("Instantané") && summary.contains("1,00 €"));
        d.step("click VALIDER");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre virement instantané est réalisé"));
        d.step("click OK");
        // The debit account loses the 20 sent plus the 1,00 fee at once: before - 20 - 1.
        assertEquals(before - 20 - 1, JobTest.balance("00123456789"), 0.001);
    }

    @Test
    public void donationFromAnLddsGoesToACharityOnceItsConditionsAreAccepted() throws IOException {
        // The access 55667788 turns the donation on and holds an LDDS of its own.
        ScreenDriver d = JobTest.login("55667788", "97531864", null);
        JobTest.open(d, "Accéder à mes virements", "Nouveau virement");
        d.step("click Virement Ponctuel");
        d.step("click Livret Développement Durable");
        d.step("wait");
        // The LDDS's balance, read before the donation, to check at the end that it loses the 25
        // given.
        double before = JobTest.balance("00123456812");
        d.step("scroll DONATION");
        d.step("click DONATION");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Grâce à votre LDDS, vous avec la possibilité de faire un don"));
        d.step("click Valider");
        String charities = JobTest.screen(d);
        assertTrue(charities, charities.contains("DON ASSOCIATION") && charities.contains("RECYCLERIE DU CANAL") && !charities.contains("DURAND PAUL"));
        d.step("click EPICERIE SOLIDAIRE DES LILAS");
        d.step("wait");
        field(d, R.id.amountEditText, "25");
        d.step("click validButton");
        d.step("wait");
        // Validating without the conditions ticked only shows a toast and opens no summary.
        assertEquals("Vous devez accepter les conditions de la donation.", ShadowToast.getTextOfLatestToast());
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("CONFIRMATION"));
        d.step("click checkBoxDonation");
        String summary = send(d);
        assertTrue(summary, summary.contains("EPICERIE SOLIDAIRE DES LILAS") && summary.contains("25,00 €"));
        assertEquals(before - 25, JobTest.balance("00123456812"), 0.001);
    }

    @Test
    public void transferToComeIsListedChangedAndCancelled() {
        ScreenDriver d = newTransfer("Virement Ponctuel", "Compte courant", "Livret A");
        double before = amountAfter(JobTest.screen(d), "n° 001 234567 90");
        // The cents fall between 1 and 98 from the clock, so each run lists its own amount: a
        // remainder of 6 gives cents 7, typed "40.07" and shown as "40,07 €".
        int cents = 1 + (int) (System.nanoTime() % 98);
        String amount = String.format("40,%02d €", cents);
        field(d, R.id.amountEditText, String.format("40.%02d", cents));
        // A date five days ahead makes this a transfer to come, not one made today.
        pickDate(d, R.id.btn_starting_date, 5);
        send(d);
        // Until its date, the credit account's balance stays what it was.
        assertEquals("a transfer to come moves no money yet", before, amountAfter(JobTest.screen(d), "n° 001 234567 90"), 0.001);

        d.step("click À venir / Modifier");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Virements à venir") && JobTest.screen(d).contains(amount));
        d.step("click " + amount);
        // The modify button is the one in the row showing this amount.
        d.step("click modifyButton in " + amount);
        d.step(String.format("type montant 55.%02d", cents));
        d.step("click modifyButton");
        d.step("wait");
        d.step("click Valider");
        // The list reloads two seconds after the change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        d.step("wait");
        String changed = String.format("55,%02d €", cents);
        // The list shows the changed amount and no longer the old one.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(changed) && !JobTest.screen(d).contains(amount));

        d.step("click deleteButton in " + changed);
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La suppression de votre virement a bien été prise en compte"));
        d.step("click OK");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains(changed));
    }

    @Test
    public void standingOrderWithAnEndTakesANewAmountWithADecimalComma() {
        ScreenDriver d = newTransfer("Virement Permanent", "Compte courant", "Livret A");
        int cents = 1 + (int) (System.nanoTime() % 98);
        String amount = String.format("26,%02d €", cents);
        field(d, R.id.amountEditText, String.format("26.%02d", cents));
        // An end date 90 days ahead makes this standing order one with an end; the open-ended case
        // is the next test.
        pickDate(d, R.id.btn_ending_date, 90);
        send(d);

        d.step("click À venir / Modifier");
        d.step("wait");
        d.step("click " + amount);
        d.step("click modifyButton in " + amount);
        // The new amount is typed with a decimal comma, unlike the dot used in the form above.
        d.step(String.format("type montant 31,%02d", cents));
        d.step("click modifyButton");
        d.step("wait");
        d.step("click Valider");
        d.step("wait");
        // Same two-second reload of the list as after the change of a transfer to come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        d.step("wait");
        String changed = String.format("31,%02d €", cents);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(changed) && !JobTest.screen(d).contains(amount));
        d.step("click deleteButton in " + changed);
        d.step("wait");
        d.step("click OK");
    }

    @Test
    public void standingOrderIsListedWithItsPeriodicityAndOpenEndedOnesStayUnchanged() {
        ScreenDriver d = newTransfer("Virement Permanent", "Compte courant", "SCI LES TILLEULS");
        int cents = 1 + (int) (System.nanoTime() % 98);
        String amount = String.format("25,%02d €", cents);
        field(d, R.id.amountEditText, String.format("25.%02d", cents));
        String summary = send(d);
        assertTrue(summary, summary.contains("Permanent") && summary.contains("Mensuelle") && summary.contains(amount));

        d.step("click À venir / Modifier");
        d.step("wait");
        String list = JobTest.screen(d);
        assertTrue(list, list.contains("Virements permanents") && list.contains(amount));
        d.step("click " + amount);
        d.step("click modifyButton in " + amount);
        // Changing this standing order is refused with the bank's message, but it can still be
        // deleted.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le virement ne peut être modifier car il a été créé par votre conseiller"));
        d.step("click OK");
        d.step("click deleteButton in " + amount);
        d.step("wait");
        d.step("click OK");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains(amount));
    }

    /**
     * The summary screen of an instant transfer due today that does not come from a QR code (the QR code flow puts its
     * own notice there) shows the instant payment notice.
     */
    @Test
    public void instantTransferDueTodayShowsTheInstantNoticeOutsideTheQrCodeFlow() {
        ScreenDriver d = JobTest.login();
        // The confirmation is built from JSON: an instant payment with a 1,00 fee, due now, since
        // dateEcheance is the current time in milliseconds.
        TransferConfirmation confirmation = new com.google.gson.Gson().fromJson("{\"entiteDebiteur\":{\"libelle\":\"Compte courant\","
                + "\"formatAffichage\":\"n° 001 234567 89\"},\"entiteCrediteur\":{\"libelle\":\"DURAND PAUL\"},"
                + "\"montant\":{\"valeur\":30,\"monnaie\":{\"symbole\":\"€\"}},\"instantPayment\":true,\"ipTarif\":1,"
                + "\"dateEcheance\":" + System.currentTimeMillis() + "}", TransferConfirmation.class);
        // A new, empty CurrentTransfer stands for a transfer that did not come from a QR code.
        NewTransferValidationFragment summary = NewTransferValidationFragment.newInstance(new CurrentTransfer(), confirmation);
        ((FragmentActivity) d.top()).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, summary).commit();
        d.step("wait");
        // Both the "Instantané" text and the instant payment notice view must be shown.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Instantané") && summary.getView().findViewById(R.id.instantPaymentText).isShown());
    }

    /** The validation answered once the summary was left: the transfer is made, the closed summary shows nothing. */
    @Test
    public void transferValidatedAfterItsSummaryWasLeftIsMade() throws IOException {
        ScreenDriver d = JobTest.login();
        CurrentTransfer transfer = new CurrentTransfer();
        transfer.compteDebite = "00123456789";
        transfer.compteCredite = "00123456790";
        transfer.montant = "3";
        TransferConfirmation confirmation = new com.google.gson.Gson().fromJson("{\"entiteDebiteur\":{\"libelle\":\"Compte courant\"},"
                + "\"entiteCrediteur\":{\"libelle\":\"Livret A\"},\"montant\":{\"valeur\":3,\"monnaie\":{\"symbole\":\"€\"}},"
                + "\"dateEcheance\":" + System.currentTimeMillis() + "}", TransferConfirmation.class);
        ((FragmentActivity) d.top()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, NewTransferValidationFragment.newInstance(transfer, confirmation)).addToBackStack(null).commit();
        d.step("wait");
        double before = JobTest.balance("00123456789");
        // A slow network: the bank's answer comes once the user has pressed back.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        network.stop();
        try {
            d.step("click validButton");
            d.step("back");
        } finally {
            // The queue is restarted in finally so it runs again even if a step throws.
            network.start();
        }
        d.step("wait");
        // The debit account loses the 3 once the held answer comes, though the summary is closed.
        assertEquals(before - 3, JobTest.balance("00123456789"), 0.001);
    }
}
