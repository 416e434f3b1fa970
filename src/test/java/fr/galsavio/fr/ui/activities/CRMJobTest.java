package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The bank's marketing offers: the login screen's banner (fetched for the saved customer, kept at the next login,
 * shown at the one after) and the campaign popup of a space's home, which the customer may refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class CRMJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Logs in, out, and in again as the saved customer: the login screen has then opened the CRM session. */
    private static ScreenDriver loginAsSavedCustomer() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Se déconnecter");
        // The saved users list's first card is the customer's space. Its connection button opens
        // the keypad.
        RecyclerView spaces = d.top().findViewById(R.id.recyclerviewUser);
        spaces.getChildAt(0).findViewById(R.id.connectionButton).performClick();
        d.step("wait");
        typePassword(d);
        return d;
    }

    /**
     * Clicks each password digit on the on-screen keypad, in order, then OK.
     */
    private static void typePassword(ScreenDriver d) {
        for (char digit : JobTest.PASSWORD.toCharArray()) {
            d.click(String.valueOf(digit));
        }
        d.step("click OK");
        d.step("wait");
    }

    /**
     * Reads a URL straight from the bank server, outside the app, as UTF-8.
     */
    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theLoginScreensOfferShowsItsBannerAndLeadsToItsScreenAfterLogin() {
        ScreenDriver d = loginAsSavedCustomer();
        // This logout follows the login that kept the banner, so this login screen is the one that
        // shows it.
        JobTest.open(d, "Se déconnecter");
        WebView banner = d.top().findViewById(R.id.webviewBanner);
        // Only the end of the loaded URL is matched, so the server's host doesn't matter.
        assertTrue(JobTest.screen(d), banner != null && shadowOf(banner).getLastLoadedUrl()
                .endsWith("/rc2/ip_bred_mobl_accueil_crm/interstitielle/rdv_conseil/rdv_conseil.html"));

        // The offer's button logs in and opens what the offer is about: booking a meeting.
        d.step("click Découvrir l'offre");
        d.step("wait");
        typePassword(d);
        assertTrue(JobTest.screen(d), JobTest.on(d, "AdvisorMeetingActivity") && JobTest.screen(d).contains("Prendre rendez-vous"));
    }

    @Test
    public void aSpacesCampaignShowsOnItsHomeUntilTheCustomerRefusesIt() throws IOException {
        ScreenDriver d = loginAsSavedCustomer();
        String offer = "Financez l'équipement de votre entreprise : parlez-en à votre conseiller.";
        // The campaign belongs to the business space, so the first space's home doesn't show it.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains(offer));
        d.step("click spaceTopButton");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(offer));

        // Closing it refuses the offer: the bank offers it no more.
        d.step("click closeButton");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains(offer));
        // After the refusal, the bank's offer endpoint for that space no longer returns the
        // offer's code.
        assertFalse(read(System.getProperty("bank.server.url") + "/srvccrminteract/services/restEndpoint/getOffer/IP_BRED_MOBL_ENTR_PRNC")
                .contains("PRET_PRO"));
    }
}
