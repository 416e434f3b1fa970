/*
 * Exercises the accounts of other banks under the home's + tab. It covers subscribing, adding a
 * bank through its web login, reading its accounts and operations, unfollowing one account, and
 * removing the bank. It also covers updating a connection that failed. tab redraws the whole
 * window after each tab change, so the pager's page is in place before its text is read. flat
 * turns no-break spaces into plain ones so amounts can be written with ordinary spaces in the
 * assertions.
 */
package fr.galsavio.fr.ui.fragments.Budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The accounts of other banks (the home's "+" tab): subscribing, adding a bank, its operations, choosing its accounts, removing it; a broken connection updated. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class AggregatorJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Opens a bank's tab: its page slides in as the screen is drawn (the pager's scroll moves on in its drawing). */
    private static void tab(ScreenDriver d, String bank) {
        d.step("click " + bank);
        d.step("wait");
        // The bitmap matches the decor view's size so the whole window is drawn; it only gives
        // draw a canvas and is never read.
        View screen = d.top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static String flat(ScreenDriver d) {
        // An amount such as 3 150,00 € shown with a narrow no-break separator compares as 3 150,00
        // € with a plain space.
        return JobTest.screen(d).replaceAll("[\u00a0\u202f]", " ");
    }

    @Test
    public void anAddedBanksAccountsAreListedWithTheCustomersUntilRemoved() {
        ScreenDriver d = JobTest.login();
        d.step("click +");
        d.step("wait");
        // Not subscribed yet: the general conditions, then the subscription, then the banks the aggregator knows.
        d.step("click Ajouter un compte");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("CONDITIONS GÉNÉRALES"));
        d.step("click VALIDER");
        d.step("click Valider");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Caisse Mutuelle des Monts"));
        d.step("click Banque du Littoral");
        d.step("wait");
        // Logs in to the bank on the web page it opened, with the given fields.
        d.step("web login=44556677 password=2468");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Établissement ajouté"));
        d.step("click Retour");
        d.step("wait");

        // The bank's tab lists its accounts; an account shows its operations.
        tab(d, "Banque du Littoral");
        // Before unticking, both balances are listed; 3 150,00 € belongs to the account that will
        // be unfollowed.
        assertTrue(flat(d), flat(d).contains("Les données de vos comptes Banque du Littoral sont à jour") && flat(d).contains("3 150,00 €"));
        d.step("click Compte courant");
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("CB PHARMACIE DU PORT") && flat(d).contains("-18,60 €"));
        d.step("back");

        // Unticking an account stops following it.
        d.step("click paramButton");
        d.step("wait");
        // The in clause ticks the box inside that account's row only.
        d.step("click checkBoxAccount in Livret Bleu");
        d.step("click Confirmer");
        d.step("wait");
        // The app goes back to the accounts on the first answer, maybe before the bank has dropped the account:
        // the accounts are shown again once all the answers are in.
        JobTest.select(d, MenuItemKey.ACCOUNTS);
        tab(d, "Banque du Littoral");
        assertTrue(flat(d), flat(d).contains("842,15 €") && !flat(d).contains("3 150,00 €"));

        // Removing the bank drops its tab.
        d.step("click paramButton");
        d.step("wait");
        d.step("click Supprimer");
        // Supprimer asks for confirmation, Retirer gives it and Ok dismisses the result.
        d.step("click Retirer");
        d.step("wait");
        d.step("click Ok");
        d.step("wait");
        // The bank's name must be gone from the whole screen, tab and cards alike.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Banque du Littoral"));
    }

    @Test
    public void aBrokenConnectionIsUpdatedByLoggingInToItsBankAgain() {
        // The access 76543210 follows a bank whose connection failed (its own aggregator in the data).
        ScreenDriver d = JobTest.login("76543210", "31415926", null);
        tab(d, "Caisse Mutuelle des Monts");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Attention ! La connexion à votre banque a échoué."));

        // The card opens the update: the aggregator's page, where the bank is chosen and logged in to again.
        d.step("click Attention ! La connexion à votre banque a échoué.");
        d.step("wait");
        // The web fields choose the bank on the aggregator's page and log in to it.
        d.step("web connector_ids=61 login=paul.martin password=monts1983");
        d.step("wait");
        d.step("click Retour");
        d.step("wait");
        tab(d, "Caisse Mutuelle des Monts");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Les données de vos comptes Caisse Mutuelle des Monts sont à jour"));

        // Its account's operations, back from another screen, are listed once.
        d.step("click Compte de Paul");
        d.step("wait");
        // Leaving for another screen and coming back rebuilds the account's list, where an
        // operation could be listed twice.
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        d.step("click closeButton");
        d.step("back");
        // Exactly one copy of the operation, counted in the raw texts.
        assertEquals(JobTest.screen(d), 1, Collections.frequency(d.texts(), "CB LIBRAIRIE DES MONTS"));
        // Logs out itself, since this class has no @After hook.
        JobTest.logOut(d);
    }
}
