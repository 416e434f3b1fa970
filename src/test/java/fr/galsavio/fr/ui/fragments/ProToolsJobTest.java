package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

/** The company space's tools: intraday operations, account lists, cash orders and their history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class ProToolsJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Logs in and switches to the company space with the space button, as the user does. */
    private static ScreenDriver companySpace() {
        ScreenDriver d = JobTest.login();
        d.step("click spaceTopButton");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        // Its home lists the company's accounts, not the customer's own.
        String home = JobTest.screen(d);
        assertTrue(home, home.contains("Mes comptes d'entreprise") && home.contains("Compte courant - n°009 876543 21") && !home.contains("n°001 234567 89"));
        return d;
    }

    /**
     * Opens the account lists as the user does: not from the drawer but from the company space's second campaign, which
     * the bank offers once the customer has refused the first during her visit.
     */
    private static ScreenDriver accountLists() {
        ScreenDriver d = JobTest.login();
        JobTest.loginAgain(d);
        campaignLists(d);
        return d;
    }

    /** The lists from the company space's second campaign, just after a login on the login screen. */
    private static void campaignLists(ScreenDriver d) {
        JobTest.space(d, "Mes comptes d'entreprise");
        d.step("click closeButton");
        JobTest.space(d, "Mon espace Immobilier");
        JobTest.space(d, "Mes comptes d'entreprise");
        d.step("click Regroupez les comptes de vos entreprises dans vos listes de comptes.");
        d.step("wait");
        if (JobTest.screen(d).contains("Vous n'avez pas encore de liste de comptes personnelle.")) {
            d.step("click OK");
        }
    }

    /** Sets the quantity of the cash order's row showing this packaging with its picker. */
    private static void quantity(ScreenDriver d, String row, int quantity) {
        d.step("click amount in " + row);
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        while (picker.getValue() < quantity) {
            picker.scrollBy(0, -picker.getHeight() / 3);
        }
        d.step("click OK");
    }

    /** Taps the list row showing this text: the history's rows open on their own click, not the list's. */
    private static boolean tapRow(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            while (!(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void intradayShowsTodaysOperations() {
        ScreenDriver d = companySpace();
        JobTest.open(d, "Accéder à mes Intraday");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("ATELIERS DU NORD SARL") && screen.contains("Virements reçus") && screen.contains("4 650,00 EUR"));
        d.step("click Virements reçus");
        d.step("wait");
        screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("VIR CLIENT DUPONT SA") && screen.contains("VIR MAIRIE DE LILLE"));
    }

    @Test
    public void cashOrderIsPlacedListedAndCancelled() {
        ScreenDriver d = companySpace();
        JobTest.open(d, "Gérer mes chéquiers - Espèces", "Espèces - Nouvelle commande");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Agence Lille Grand Place"));
        d.step("click radioButtonCash");
        // Each note has its quantity field: the 50 € note's (which shows depends on the screen's height).
        quantity(d, "x50 €", 3);
        d.step("click orderButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("150,00 €"));
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre commande de fonds a bien été enregistrée."));

        d.step("click Historique");
        d.step("wait");
        tapRow(d.top().getWindow().getDecorView(), "En cours de préparation");
        // The open row details the order: its notes as the catalogue packs them.
        d.step("wait 1");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Détail : 3.0 x 1 billet"));
        d.step("click cancelButton");
        d.step("click Oui");
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Annulée") && screen.contains("150,00 €") && !screen.contains("En cours de préparation"));
    }

    @Test
    public void cashOrderWeighsItsCoinsRefusesTooHeavyAndAsksItsReasonAboveThousandEuros() throws java.io.IOException {
        ScreenDriver d = companySpace();
        JobTest.open(d, "Gérer mes chéquiers - Espèces", "Espèces - Nouvelle commande");
        d.step("click radioButtonMoney");
        d.step("scroll");
        // Two bags of 0,50 € coins weigh more than the 20 kg the form allows (the weight in the device's own format).
        quantity(d, "x1000 €", 2);
        String tooHeavy = "Le poids de la commande excède le poids autorisé de 20kg.Vous devez modifier la composition de la commande.";
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(String.format("%.2f kg", 31.2)) && JobTest.screen(d).contains(tooHeavy));
        d.step("click orderButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Échec de la demande"));
        d.step("click OK");
        // Two bags of 1 € coins instead: 2 500 € (above 1 000 €, a reason is asked) and 18,75 kg.
        quantity(d, "x1000 €", 0);
        quantity(d, "x1250 €", 2);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(String.format("%.2f kg", 18.75)) && !JobTest.screen(d).contains(tooHeavy));
        d.step("click motifCombo/comboButtonAction");
        d.step("click Achat de biens matériels");
        d.step("click orderButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Achat de biens matériels") && JobTest.screen(d).contains("2 500,00 €"));
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre commande de fonds a bien été enregistrée."));
        com.google.gson.JsonArray orders = JobTest.bank("GET", "/applications/commande/fonds/listDossierCommandeFonds").getAsJsonArray("content");
        com.google.gson.JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
        assertTrue(order.toString(), order.get("montant").getAsDouble() == 2500 && order.get("codeMotif").getAsString().equals("ACMAFO"));

        // The order is cancelled again, as the other tests expect no order in preparation.
        d.step("click Historique");
        d.step("wait");
        tapRow(d.top().getWindow().getDecorView(), "En cours de préparation");
        d.step("wait 1");
        d.step("click cancelButton");
        d.step("click Oui");
        d.step("wait");
    }

    @Test
    public void theCompanySpacesCampaignOpensTheAccountListsWhereAListIsCreatedAndDeleted() {
        ScreenDriver d = accountLists();
        d.step("click createListButton");
        d.step("wait");
        d.step("click ATELIERS DU NORD SARL");
        d.step("click Compte n°009 876543 22");
        d.step("click showButton");
        d.step("click saveButton");
        d.step("type listNameEditText Dépôts");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Liste enregistrée") && JobTest.screen(d).contains("Dépôts"));
        d.step("click Fermer");
        d.step("click deleteButton in Dépôts");
        d.step("click Supprimer");
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Votre liste a bien été supprimée.") && screen.contains("Comptes courants") && !screen.contains("Dépôts"));
    }

    @Test
    public void aListHoldingTwoAccountsOfOneCompanyOpensWithBothForItsEdition() {
        ScreenDriver d = accountLists();
        d.step("click createListButton");
        d.step("wait");
        d.step("click ATELIERS DU NORD SARL");
        d.step("click Compte n°009 876543 21");
        d.step("click Compte n°009 876543 22");
        d.step("click showButton");
        d.step("click saveButton");
        d.step("type listNameEditText Atelier");
        d.step("click validButton");
        d.step("wait");
        d.step("click Fermer");
        // At the next visit the list's accounts come from the bank: both are chosen, the company listed once, after
        // another list's edition too.
        JobTest.logOut(d);
        JobTest.keypadLogin(d);
        // The login opens the company space, left for the campaigns.
        JobTest.space(d, "Mon espace Immobilier");
        campaignLists(d);
        d.step("click editButton in Comptes courants");
        d.step("wait");
        d.step("back");
        d.step("click editButton in Atelier");
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("2/2 comptes sélectionnés") && screen.split("sélectionné").length == 2);
        d.step("back");
        d.step("click deleteButton in Atelier");
        d.step("click Supprimer");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre liste a bien été supprimée."));
    }

    @Test
    public void choosingAnAccountListShowsItsAccountsOnTheCompanyHome() {
        ScreenDriver d = accountLists();
        d.step("click Comptes courants");
        // The app reloads the customer a second after the bank took the list.
        d.step("wait");
        d.step("wait");
        String home = JobTest.screen(d);
        assertTrue(home, home.contains("Compte courant - n°009 876543 21") && !home.contains("n°009 876543 22"));
    }

    /** The campaign's account lists asked, then the phone turned before the bank answers: the answer opens nothing on the closed screen. */
    @Test
    public void accountListsAnsweredAfterThePhoneTurnedOpenNothingOnTheClosedScreen() {
        ScreenDriver d = JobTest.login();
        JobTest.loginAgain(d);
        JobTest.space(d, "Mes comptes d'entreprise");
        d.step("click closeButton");
        JobTest.space(d, "Mon espace Immobilier");
        JobTest.space(d, "Mes comptes d'entreprise");
        // A slow network: the bank's answer comes once the phone has turned.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        network.stop();
        try {
            d.step("click Regroupez les comptes de vos entreprises dans vos listes de comptes.");
            d.rotate();
        } finally {
            network.start();
        }
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.on(d, "MainActivity") && JobTest.screen(d).contains("Compte courant - n°009 876543 21"));
    }
}
