/*
 * Drives the card-management screens under Robolectric against the server JobTest starts: limits,
 * the PIN, lock and unlock, opposition, a forgotten PIN, trip declaration, regions, currencies,
 * the merchant check and the children's cards. All tests but the children's one log in through
 * cards(), then step by label and check the screen text. Several confirm a change by reopening its
 * screen, so the values shown come back from the bank rather than from the screen just left.
 * Helpers scroll to and open an action, normalize the spaces in amounts, and set dates in the
 * picker.
 */
package fr.galsavio.fr.ui.fragments.Card;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.activities.ElevateSMSSBIDActivity;
import fr.galsavio.fr.utils.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

/** The card screens, from the drawer's "Gérer mes cartes bancaires": each action and what it changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class CardJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    private static ScreenDriver cards() {
        // Logs in with the default access and opens the card screens from the drawer.
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Gérer mes cartes bancaires");
        return d;
    }

    /** Scrolls the card's actions to the entry and opens it. */
    private static void action(ScreenDriver d, String entry) {
        d.step("scroll " + entry);
        d.step("click " + entry);
        // Lets the screen the entry opens finish loading before the caller reads it.
        d.step("wait");
    }

    private static String flat(ScreenDriver d) {
        // Unlike the flat in LoginJobTest, spaces are kept and only no-break ones become ordinary,
        // so grouped amounts such as "3 000,00 €" can be matched as written.
        return JobTest.screen(d).replaceAll("[\u00a0\u202f]", " ");
    }

    /** Turns the date picker that the field opened to this day, then confirms it. */
    private static void pickDay(ScreenDriver d, String field, LocalDate day) {
        // The field's label reads ": Non choisi" only while no date is set, so each field can be
        // picked once per screen.
        d.step("click " + field + " : Non choisi");
        // The picker is found by its fragment tag; updateDate takes a zero-based month, hence
        // getMonthValue() - 1, so month 3 is passed as 2.
        DialogFragment picker = (DialogFragment) ((FragmentActivity) d.top()).getSupportFragmentManager().findFragmentByTag("datePicker");
        ((DatePickerDialog) picker.getDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // OK confirms the picker and writes the date into the field.
        d.step("click OK");
    }

    @Test
    public void theCardShowsItsHolderAndWhatIsLeftOfItsLimitsAndItsPinNeedsTheSecureLogin() {
        ScreenDriver d = cards();
        String s = flat(d);
        // The two "/ …" amounts are the card's limits as its page shows them.
        assertTrue(s, s.contains("MME MARTIN CLAIRE") && s.contains("4970 •••• •••• 1234") && s.contains("/ 3 000,00 €") && s.contains("/ 500,00 €"));
        d.step("click Voir mon code confidentiel");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Pour afficher le code de votre carte, activez la connexion sécurisée sur cet appareil."));
    }

    @Test
    public void aRaisedPaymentLimitIsTheCardsLimitAfterwards() {
        ScreenDriver d = cards();
        d.step("click Gérer mes plafonds");
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("Mon plafond de paiement : 3 000 €") && flat(d).contains("Plafond sur 30 jours glissants"));
        d.step("click comboButtonAction");
        // Picks the 4 500 € entry in the list the combo button opens.
        d.step("click 4500 €");
        d.step("click validButton");
        // Only the payment limit changes: the bank asks whether the withdrawal one should too.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Souhaitez-vous également modifier votre plafond de retrait ?"));
        d.step("click Non");
        assertTrue(flat(d), flat(d).contains("Nouveau plafond") && flat(d).contains("4 500 €"));
        d.step("click validButton");
        // Retour leaves the limits flow for the card page, whose payment limit must now read 4
        // 500.
        d.step("click Retour");
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("/ 4 500,00 €"));
        d.step("click Gérer mes plafonds");
        d.step("wait");
        // Reopening reads the limit from the bank again, which shows the change was stored and not
        // only displayed.
        assertTrue(flat(d), flat(d).contains("Mon plafond de paiement : 4 500 €"));
    }

    /** The recap, shown again from the back stack, still sends the change once the strong authentication allows it. */
    @Test
    public void aLimitRecapBackFromTheBackStackSendsTheChangeOnceStronglyAuthenticated() {
        ScreenDriver d = cards();
        d.step("click Gérer mes plafonds");
        d.step("wait");
        d.step("click comboButtonAction");
        d.step("click 3000 €");
        d.step("click validButton");
        d.step("click Non");
        FragmentManager fm = ((FragmentActivity) d.top()).getSupportFragmentManager();
        // The last CardLimitRecapFragment found is kept; if none is attached, recap stays null and
        // recap.getId() throws.
        Fragment recap = null;
        for (Fragment f : fm.getFragments()) {
            recap = f instanceof CardLimitRecapFragment ? f : recap;
        }
        // Replacing the recap with an empty fragment on the back stack tears down its view; back
        // then pops the transaction and rebuilds it, the case this test covers.
        fm.beginTransaction().replace(recap.getId(), new Fragment()).addToBackStack(null).commit();
        d.step("wait 1");
        d.step("back");
        // Sends the app's result broadcast with the strong-authentication extra, which the rebuilt
        // recap must still receive to send the limit change.
        App.getBroadcastManager().sendBroadcast(new Intent(App.BROADCAST_RESULT).putExtra(ElevateSMSSBIDActivity.BROADCAST_ELEVATESMSSBID, ""));
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vos modifications ont bien été prises en compte."));
    }

    @Test
    public void aLockedCardRefusesItsActionsUntilUnlocked() {
        ScreenDriver d = cards();
        d.step("scroll Verrouiller temporairement");
        d.step("click Verrouiller temporairement");
        // Two validations and the Oui confirmation lock the card.
        d.step("click validButton");
        d.step("click validButton");
        d.step("click Oui");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre carte est verrouillée"));
        // Back on the card page, the lock action is replaced by the unlock one.
        d.step("click backButton");
        d.step("wait");
        d.step("scroll Déverrouiller ma carte");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Déverrouiller ma carte"));
        // A locked card gets the locked-card message here, not the secure-login one the first test
        // sees.
        d.step("click Voir mon code confidentiel");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'opération n'est pas disponible car la carte est temporairement verrouillée."));
        d.step("click OK");
        d.step("click Déverrouiller ma carte");
        d.step("click validButton");
        d.step("click Oui");
        d.step("click backButton");
        d.step("wait");
        d.step("scroll Verrouiller temporairement");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Verrouiller temporairement") && !JobTest.screen(d).contains("Déverrouiller ma carte"));
    }

    /** The user leaves the lock and unlock screens right after confirming: the bank's answers come after, and each takes effect. */
    @Test
    public void aLockOrUnlockConfirmedBeforeLeavingTakesEffect() {
        ScreenDriver d = cards();
        d.step("scroll Verrouiller temporairement");
        d.step("click Verrouiller temporairement");
        d.step("click validButton");
        d.step("click validButton");
        // d.click and onBackPressed leave the lock screen at once, with no wait step between, so
        // the bank's answer comes only after the screen is gone.
        d.click("Oui");
        d.top().onBackPressed();
        d.step("wait");
        // The card screens are reopened from the drawer because back left them, and the reopened
        // page shows the state the bank holds.
        JobTest.open(d, "Gérer mes cartes bancaires");
        d.step("scroll Déverrouiller ma carte");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Déverrouiller ma carte"));
        d.step("click Déverrouiller ma carte");
        d.step("click validButton");
        d.click("Oui");
        d.top().onBackPressed();
        d.step("wait");
        JobTest.open(d, "Gérer mes cartes bancaires");
        d.step("scroll Verrouiller temporairement");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Verrouiller temporairement") && !JobTest.screen(d).contains("Déverrouiller ma carte"));
    }

    @Test
    public void anOpposedCardIsReplacedByANewCardStillBeingMade() {
        // Page 1 of the carousel is the second card, the one opposed here.
        ScreenDriver d = cards();
        ((ViewPager) d.top().findViewById(R.id.viewPagerTop)).setCurrentItem(1);
        d.step("wait 1");
        action(d, "Faire opposition");
        d.step("click Vol");
        d.step("click validButton");
        // The first confirmation finds the network down: the recap stays, and validated again it opposes the same card.
        String bank = fr.galsavio.fr.utils.Config.BRED_PROD_SERVICES_BASE_URL;
        // Port 1 on the loopback address refuses connections, so the confirmation below fails on
        // the network.
        fr.galsavio.fr.utils.Config.BRED_PROD_SERVICES_BASE_URL = "http://127.0.0.1:1/transactionnel/services";
        try {
            d.step("click validButton");
            d.step("click validButton");
            d.step("wait");
        } finally {
            // Restored in finally so the retry and later tests reach the bank even if a step
            // throws.
            fr.galsavio.fr.utils.Config.BRED_PROD_SERVICES_BASE_URL = bank;
        }
        d.step("click OK");
        d.step("click validButton");
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre carte est en opposition."));
        d.step("click backButton");
        d.step("wait");
        ((ViewPager) d.top().findViewById(R.id.viewPagerTop)).setCurrentItem(1);
        d.step("wait 1");
        // The opposed card's number is gone from page 1; the card there now is its replacement,
        // still being made, which refuses opposition.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("4970 •••• •••• 9876"));
        action(d, "Faire opposition");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'opération n'est pas disponible car la carte est en cours de création."));
    }

    @Test
    public void aForgottenPinIsPostedToTheAccountsAddressOnceAtATime() {
        ScreenDriver d = cards();
        action(d, "Code confidentiel oublié");
        // The request is sent to the account's postal address, shown before confirming.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("MME MARTIN CLAIRE / 12 rue des Lilas / 75011 PARIS"));
        d.step("click validButton");
        d.step("click Oui");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande a bien été prise en compte."));
        d.step("click Retour");
        action(d, "Code confidentiel oublié");
        d.step("click validButton");
        d.step("click Oui");
        // A second request for the same card is refused while the first is pending.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Une demande de code confidentiel est déjà en cours pour cette carte"));
    }

    @Test
    public void aDeclaredTripIsKnownToTheBankForTheNextDeclaration() {
        ScreenDriver d = cards();
        action(d, "Déclarer un voyage");
        LocalDate today = LocalDate.now();
        pickDay(d, "Date de départ", today);
        // A ten-day trip from today; with no destination yet, validation stops on the
        // missing-destination message.
        pickDay(d, "Date de retour", today.plusDays(10));
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous devez renseigner au moins une destination."));
        d.step("click OK");
        d.step("click Ajouter un pays");
        d.step("click Destination");
        d.step("click Espagne");
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("- Espagne"));
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La Banque Exemple vous confirme la réception de votre demande."));
        d.step("click OK");
        d.step("wait");
        action(d, "Déclarer un voyage");
        // Builds the return day as dd/MM/yyyy with zero-padded day and month, the form the
        // declared-trip message shows.
        String day = String.format("%02d/%02d/%d", today.plusDays(10).getDayOfMonth(), today.plusDays(10).getMonthValue(), today.plusDays(10).getYear());
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Un voyage est déjà déclaré pour cette carte") && JobTest.screen(d).contains(day));
    }

    @Test
    public void aRegionBlockedAbroadStaysBlocked() {
        ScreenDriver d = cards();
        action(d, "Paramétrer ma carte");
        d.step("click switchRegion in Océanie");
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("- Asie / - Océanie"));
        d.step("click validButton");
        d.step("click OK");
        d.step("wait");
        // Opened again, the switches are the bank's: going on unchanged lists the same regions.
        action(d, "Paramétrer ma carte");
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("- Asie / - Océanie"));
    }

    @Test
    public void aCurrencySwitchedOnIsOnTheCardAfterwards() {
        ScreenDriver d = cards();
        action(d, "Gérer ma carte multidevise");
        // Only the US dollar switch is turned, so the pound sterling in the confirmation was
        // already on the card.
        d.step("click switchButton in Dollar américain");
        d.step("click validButton");
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre carte multidevises est désormais activée pour les devises suivantes :")
                && JobTest.screen(d).contains("Dollar américain") && JobTest.screen(d).contains("Livre sterling"));
        d.step("click finishButton");
        d.step("wait");
        action(d, "Gérer ma carte multidevise");
        d.step("click validButton");
        // Reopened, the dollar stays on and the Swiss franc, never switched, is absent.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Dollar américain") && !JobTest.screen(d).contains("Franc suisse"));
    }

    @Test
    public void aMerchantCheckNeedsAPaymentOfTheCardOnThatDay() {
        ScreenDriver d = cards();
        action(d, "Vérifiez le commerçant");
        d.step("type operationAmountEditText 43,50");
        d.step("type sellerEditText SUPERMARCHE DU CANAL");
        // The operation date is yesterday; with 43,50 no payment of the card matches that day.
        pickDay(d, "Date de l'opération", LocalDate.now().minusDays(1));
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Aucun paiement de 43,50 € le"));
        d.step("click OK");
        // 42,50 on the same day and merchant matches a payment, so the bank's match is shown for
        // confirmation.
        d.step("type operationAmountEditText 42,50");
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("SUPERMARCHE DU CANAL") && JobTest.screen(d).contains("42,50 €"));
        d.step("click Valider");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande a bien été prise en compte."));
    }

    /**
     * The access 11223344 shows the children's cards: the card screen has the switch from its first opening, and built
     * again (back from the limits, where validating with no limit chosen is refused) still has it; it turns the carousel
     * to the child's card.
     */
    @Test
    public void theChildrensCardsSwitchShowsTheChildsCard() {
        // Logs in with another access, whose cards include a child's, instead of going through
        // cards().
        ScreenDriver d = JobTest.login("11223344", "24680135", null);
        JobTest.open(d, "Gérer mes cartes bancaires");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Cartes mineurs"));
        d.step("click Gérer mes plafonds");
        d.step("wait");
        // Validating with no limit chosen is refused; back then rebuilds the card screen, which
        // must still offer Cartes mineurs.
        d.step("click validButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Veuillez sélectionner votre plafond de paiement."));
        d.step("click OK");
        d.step("back");
        d.step("wait");
        d.step("click Cartes mineurs");
        d.step("wait");
        // The carousel turns to the child's card (its page shows once drawn); its actions show its own limits.
        assertTrue(flat(d), flat(d).contains("/ 300,00 €") && flat(d).contains("/ 100,00 €"));
        d.step("click Gérer mes plafonds");
        d.step("wait");
        // The limits screen names the child's card and its 300 € payment limit, not the parent's.
        assertTrue(flat(d), flat(d).contains("MLLE MARTIN LEA") && flat(d).contains("4970 •••• •••• 7777") && flat(d).contains("Mon plafond de paiement : 300 €"));
    }
}
