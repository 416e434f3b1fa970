/*
 * Robolectric tests of the drawer's everyday services and the stock exchange entry, each logging
 * in and driving screens through ScreenDriver and JobTest. The webView and loaded helpers find the
 * first WebView in the top window and read, through its Robolectric shadow, the last URL it was
 * asked to load. Besides screen text, the tests check the clipboard, the PDF written to the cache
 * directory, the bank's stored alert, and the web view's clients when they are called directly.
 * Two tests stop the shared Volley queue around a rotation, so that the bank's answer reaches a
 * recreated activity. Two others set MainActivity's private crmParams by reflection before
 * selecting the simulators.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import com.android.volley.RequestQueue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The everyday services of the drawer (RIB, cheque books, foreign cash, alerts, eCode, simulators...) and the stock exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class ServicesJobTest {

    /**
     * Starts the shared server once for the class, before any test.
     */
    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** The first web view of the screen. */
    private static WebView webView(View view) {
        // The view itself is checked before its children, so an outer WebView is found before any
        // nested one.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String loaded(ScreenDriver d) {
        // Reports only loadUrl calls; HTML loaded as data is read with getLastLoadDataWithBaseURL
        // instead.
        return Shadows.shadowOf(webView(d.top().getWindow().getDecorView())).getLastLoadedUrl();
    }

    @Test
    public void ribIsShownCopiedAndSentWithItsPdf() throws Exception {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Éditer un RIB / IBAN");
        String rib = JobTest.screen(d);
        assertTrue(rib, rib.contains("FR76 1254 8029 9800 1234 5678 907") && rib.contains("GALSFRPPXXX"));
        d.step("click copyButton in FR76 1254 8029 9800 1234 5678 907");
        ClipboardManager clipboard = (ClipboardManager) d.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied IBAN has no spaces, unlike the grouped form on screen; String.valueOf turns
        // the clip's CharSequence into a String.
        String copied = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(copied, copied.contains("IBAN : FR7612548029980012345678907"));
        d.step("click mailButton in FR76 1254 8029 9800 1234 5678 907");
        d.step("wait");
        // The mail carries the RIB as the server's PDF.
        String pdf = new String(Files.readAllBytes(new File(d.top().getCacheDir(), "Document.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("FR76 1254 8029 9800 1234 5678 907"));
    }

    @Test
    public void chequeBookOrderNeedsAChoiceThenIsListedWithTheRequests() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Gérer mes chéquiers - Devises", "Chéquiers");
        d.step("click commandButton");
        // Ordering with no cheque book checked brings up this error.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous devez séléctionner au moins un chéquier."));
        d.step("click OK");
        d.step("click checkboxCheckBook in 40 chèques double talon");
        d.step("click commandButton");
        d.step("wait");
        d.step("click OK");
        JobTest.open(d, "Suivre mes demandes / Contrats", "Suivi de mes demandes");
        String requests = JobTest.screen(d);
        // The request row's texts are joined by newlines: title, today's date as dd/MM/yyyy, then
        // status.
        assertTrue(requests, requests.contains("Commande de chéquiers\n" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "\nEn cours"));
    }

    @Test
    public void foreignCashOrderIsPricedThenConfirmed() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Gérer mes chéquiers - Devises", "Devises");
        // 5000 is above the 3000 € ceiling that the message states, so the order is refused.
        d.step("type euroEditText 5000");
        d.step("click commandButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le montant de la commande doit être compris entre 0 et 3000 €."));
        d.step("click OK");
        d.step("type euroEditText 100");
        d.step("click commandButton");
        d.step("wait");
        String order = JobTest.screen(d);
        // 100 € at 1.0712 is 107.12 dollars, which the order shows as 107 USD.
        assertTrue(order, order.contains("107 USD") && order.contains("1 € = 1.0712 Dollar américain") && order.contains("Agence PARIS BASTILLE"));
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre commande de devises a bien été prise en compte."));
        d.step("click OK");
        JobTest.open(d, "Suivre mes demandes / Contrats", "Suivi de mes demandes");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Commande de devises"));
    }

    @Test
    public void balanceAlertRefusesCrossedThresholdsThenIsSavedAndShownAgain() throws IOException {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Découvrir les autres services", "Alertes sur solde");
        d.step("click activationCheckbox");
        // A minimum of 900 above a maximum of 500 is refused; raising the maximum to 3000 then
        // makes the same minimum valid.
        d.step("type minLimitEditText 900");
        d.step("type maxLimitEditText 500");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le seuil minimum doit être inférieur au seuil maximum."));
        d.step("click OK");
        d.step("type maxLimitEditText 3000");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vos modifications ont bien été prises en compte."));
        d.step("click OK");

        // Leaving and reopening the screen makes the fields show what was saved, not what was left
        // in the form.
        d.step("click Accéder à Comptes");
        JobTest.open(d, "Alertes sur solde");
        String alert = JobTest.screen(d);
        // Edit fields appear in the screen text tagged with their id in brackets.
        assertTrue(alert, alert.contains("[#minLimitEditText] 900") && alert.contains("[#maxLimitEditText] 3000"));
        assertTrue(((CheckBox) d.top().findViewById(R.id.activationCheckbox)).isChecked());
        // The pro e-mail's row, its checkbox with it, shows only when the customer has one (PreferenceJobTest gives her one).
        boolean pro = JobTest.bank("GET", "/applications/alerteSolde/getAlerte/00123456789").getAsJsonObject("content").get("email2").isJsonPrimitive();
        assertTrue(alert, alert.contains("E-mail : claire.martin@example.org"));
        assertEquals(alert, pro, d.top().findViewById(R.id.proEmailCheckbox).isShown());
    }

    @Test
    public void eCodeStaysBehindTheSecureAccess() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Découvrir les autres services", "Générer un eCode");
        // Without the secure connection, the eCode service offers the subscription prompt;
        // cancelling leaves no generated-code field.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Pour accéder à ce service, souscrivez à la connexion sécurisée."));
        d.step("click Annuler");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("generatedEcodeEditText"));
    }

    @Test
    public void partnerSitesAreOpenedWithATokenOfTheServer() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Faire une simulation - Souscrire", "Simulateurs / Devis");
        d.step("scroll Devis Assurance Auto");
        d.step("click Devis Assurance Auto");
        d.step("wait");
        // The server's token is appended as 32 lowercase hex characters after the fixed query
        // parameters.
        assertTrue(loaded(d), loaded(d).matches("https://assurance\\.galsavio\\.example/auto/devis\\?canal=mobile&SJRToken=[0-9a-f]{32}"));

        JobTest.open(d, "Moneypitch");
        assertTrue(loaded(d), loaded(d).matches("https://budget\\.galsavio\\.example/moneypitch\\?token=[0-9a-f]{32}"));

        // The stock exchange opens on its own screen once the server gave the address and a token.
        JobTest.open(d, "Accéder à la Bourse");
        assertTrue(JobTest.on(d, "BourseActivity"));
        d.step("back");
        assertTrue(JobTest.on(d, "MainActivity"));
    }

    /** A link of the Moneypitch page to its own site opens in its web view; one to another site opens in the browser, away from the page's bridge. */
    @Test
    public void moneypitchKeepsItsOwnLinksAndOpensOthersInTheBrowser() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Moneypitch");
        WebView view = webView(d.top().getWindow().getDecorView());
        // Calls the client's shouldOverrideUrlLoading directly, as the web view would for a tapped
        // link.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://budget.galsavio.example/moneypitch/comptes");
        assertEquals("https://budget.galsavio.example/moneypitch/comptes", loaded(d));
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/offre");
        // The link to another site leaves the last loaded URL unchanged; it goes instead as the
        // data of the next started activity.
        assertEquals("https://budget.galsavio.example/moneypitch/comptes", loaded(d));
        assertEquals("https://www.example.org/offre", String.valueOf(Shadows.shadowOf(d.top()).getNextStartedActivity().getData()));
    }

    /** The third login's profile lists the pro insurance simulator after the car quote; chosen, its page opens with a token of the server. */
    @Test
    public void proInsuranceSimulatorOfTheThirdLoginOpensWithATokenOfTheServer() {
        // The third login passes null as its third argument; its profile is the one listing the
        // pro simulator.
        ScreenDriver d = JobTest.login("76543210", "31415926", null);
        JobTest.open(d, "Faire une simulation - Souscrire", "Simulateurs / Devis");
        d.step("scroll Simulateur Multirisque Pro");
        d.step("click Simulateur Multirisque Pro");
        d.step("wait");
        assertTrue(loaded(d), loaded(d).matches("https://assurance\\.galsavio\\.example/pro/devis\\?canal=mobile&SJRToken=[0-9a-f]{32}"));
    }

    @Test
    public void practicalInformationTutorialsAndLegalNotice() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Consulter mes tutoriels");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Comment éditer mon RIB ?"));
        d.step("click Comment éditer mon RIB ?");
        assertTrue(JobTest.on(d, "TutoYoutubeActivity"));
        // The player's fullscreen button: its view shows over the screen, and goes when fullscreen ends.
        WebView player = webView(d.top().getWindow().getDecorView());
        // A plain View is handed to onShowCustomView with an empty callback; it is attached while
        // shown and detached once onHideCustomView runs.
        View fullscreen = new View(d.top());
        Shadows.shadowOf(player).getWebChromeClient().onShowCustomView(fullscreen, () -> { });
        assertTrue(fullscreen.isAttachedToWindow());
        Shadows.shadowOf(player).getWebChromeClient().onHideCustomView();
        assertFalse(fullscreen.isAttachedToWindow());
        d.step("back");

        JobTest.open(d, "Retrouver les infos pratiques", "Mentions légales");
        // The notice is loaded as HTML data, so its accented title is checked in entity form.
        String notice = Shadows.shadowOf(webView(d.top().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(notice, notice.contains("<h2>Mentions l&eacute;gales</h2>"));

        JobTest.open(d, "Déposer une plainte / réclamation");
        // The complaint entry opens its own web view activity, which back then closes.
        assertEquals("WebViewActivity", d.top().getClass().getSimpleName());
        d.step("back");
    }

    /**
     * A CRM link to the simulators naming one ("produit", here the car quote listed after the first ten rows) opens it
     * on arrival, with a token of the server.
     */
    @Test
    public void crmLinkNamingTheCarQuoteOpensItWithATokenOfTheServer() throws ReflectiveOperationException {
        ScreenDriver d = JobTest.login();
        // Setting the private crmParams before the menu selection lets MainActivity read the
        // product on arrival at the simulators and open the car quote.
        java.lang.reflect.Field crmParams = MainActivity.class.getDeclaredField("crmParams");
        crmParams.setAccessible(true);
        crmParams.set(d.top(), com.google.gson.JsonParser.parseString("{\"produit\":\"devis_assur_auto\"}"));
        JobTest.select(d, MenuItemKey.SIMULATORS);
        assertTrue(loaded(d), loaded(d).matches("https://assurance\\.galsavio\\.example/auto/devis\\?canal=mobile&SJRToken=[0-9a-f]{32}"));
    }

    /** The car quote chosen, then the phone turned before the bank hands its address: the answer opens nothing from the list the turn closed. */
    @Test
    public void aCarQuoteAnsweredAfterThePhoneTurnedOpensNothing() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Faire une simulation - Souscrire", "Simulateurs / Devis");
        d.step("scroll Devis Assurance Auto");
        // A slow network: the bank's answer comes once the phone has turned.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        // The queue is the client's shared instance. It is restarted in finally so that the wait
        // below, and later tests, still get answers even if the click or the rotation throws.
        network.stop();
        try {
            d.step("click Devis Assurance Auto");
            // Rotating recreates the activity while the quote's request is still held in the
            // stopped queue.
            d.rotate();
        } finally {
            network.start();
        }
        d.step("wait");
        // Once the held answer arrives, the app is still on MainActivity and no web view was
        // opened.
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity") && webView(d.top().getWindow().getDecorView()) == null);
    }

    /** Back from the simulator a CRM link opened shows the simulators, not the simulator again. */
    @Test
    public void backFromTheCarQuoteACrmLinkOpenedShowsTheSimulators() throws ReflectiveOperationException {
        ScreenDriver d = JobTest.login();
        java.lang.reflect.Field crmParams = MainActivity.class.getDeclaredField("crmParams");
        crmParams.setAccessible(true);
        crmParams.set(d.top(), com.google.gson.JsonParser.parseString("{\"produit\":\"devis_assur_auto\"}"));
        JobTest.select(d, MenuItemKey.SIMULATORS);
        // Going back from the simulator opened by the CRM parameters must not open it again.
        d.step("back");
        d.step("wait");
        assertTrue(JobTest.screen(d), webView(d.top().getWindow().getDecorView()) == null && JobTest.screen(d).contains("Simulateurs"));
    }
}
