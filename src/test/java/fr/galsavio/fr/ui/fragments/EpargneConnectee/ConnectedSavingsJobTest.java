package fr.galsavio.fr.ui.fragments.EpargneConnectee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Connected savings: a child's savings book connected, shared and disconnected; a pot consulted, listed in Rapid'Épargne, closed and created. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class ConnectedSavingsJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Where the account with this number stands in the bank's list (the app's account choices follow this order). */
    private static int position(String numero) throws IOException {
        JsonArray accounts = JobTest.accounts();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getAsJsonObject().get("numero").getAsString().equals(numero)) {
                return i;
            }
        }
        throw new AssertionError("no account " + numero);
    }

    @Test
    public void potIsEditedListedInRapidEpargneClosedToTheParentsAccountAndANewOneCreated() throws IOException {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Découvrir les autres services", "Epargne connectée");
        d.step("click cagnotteButton");
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Un vélo pour Noël") && screen.contains("85,00 €") && screen.contains("Paul DURAND"));

        d.step("click editButton");
        d.step("type amount 320");
        d.step("click saveButton");
        d.step("wait");
        d.step("click cagnotteButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("320,00 €"));

        JobTest.open(d, "Accéder à mes virements", "Rapid' Epargne");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("LÉA - Un vélo pour Noël / 85,00 € / 320,00 €"));
        d.step("click LÉA - Un vélo pour Noël\n85,00 € / 320,00 €");
        d.step("wait");

        // Closing sends what the pot holds to the account chosen; the list's first row, shown chosen, is taken as it is.
        double before = JobTest.balance("00123456790");
        d.step("click disconnectButton");
        d.step("wait");
        d.step("click closeButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous êtes sur le point de clôturer la cagnotte de LÉA"));
        d.step("click Annuler");
        // The choices show the holder's name alone, which all her accounts share (an account another test opened too):
        // the Livret A is taken at its place in the list.
        d.step("click comboButtonAction");
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        int livretA = position("00123456790");
        choices.performItemClick(choices.getChildAt(livretA - choices.getFirstVisiblePosition()), livretA, choices.getItemIdAtPosition(livretA));
        d.step("wait 3");
        d.step("click closeButton");
        d.step("click Désactiver");
        d.step("wait");
        assertEquals(before + 85, JobTest.balance("00123456790"), 0.001);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Créer une cagnotte"));

        // A new pot needs a positive goal.
        d.step("click cagnotteButton");
        d.step("wait");
        d.step("type title Voyage scolaire");
        d.step("type goal 0");
        // An end date more than a year ahead is refused before anything is sent.
        d.step("type endingDate " + LocalDate.now().plusYears(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        d.step("click saveButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La date ne peut pas dépasser 1 an"));
        d.step("back");
        d.step("type endingDate " + LocalDate.now().plusMonths(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        d.step("click saveButton");
        d.step("click Accepter");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'objectif de la cagnotte doit être un montant positif."));
        d.step("click OK");
        d.step("type goal 450");
        d.step("click saveButton");
        d.step("click Accepter");
        d.step("wait");
        screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Voyage scolaire") && screen.contains("0,00 €") && screen.contains("450,00 €"));
    }

    @Test
    public void savingsBookIsConnectedSharedAndDisconnected() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Découvrir les autres services", "Epargne connectée");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("LÉA MARTIN") && screen.contains("Connecter un Livret"));
        d.step("click livretInformationButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le livret connecté"));
        d.step("back");

        d.step("click livretButton");
        d.step("wait");
        d.step("click connectButton");
        d.step("click Accepter");
        d.step("wait");
        screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Livret Jeune") && screen.contains("350,00 €") && screen.contains("Déconnecter"));

        // A guest needs a well-formed e-mail; the invitation sent is then listed.
        d.step("click shareButton");
        d.step("click addPerson");
        d.step("type name DURAND");
        d.step("type firstName Jeanne");
        d.step("type mail jeanne.durand@");
        d.step("click confirmButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le format de l'email est erroné"));
        d.step("back");
        d.step("type mail jeanne.durand@example.org");
        d.step("click confirmButton");
        d.step("click send");
        d.step("wait");
        d.step("click invitButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("jeanne.durand@example.org"));

        d.step("click disconnectButton");
        d.step("click Désactiver");
        d.step("wait");
        screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Connecter un Livret") && !screen.contains("350,00 €"));
    }

    /** The connected livret's screen follows the connecting one, which leaves the back stack: back shows the home alone. */
    @Test
    public void backFromANewlyConnectedLivretShowsTheHomeAlone() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Découvrir les autres services", "Epargne connectée");
        d.step("click livretButton");
        d.step("wait");
        d.step("click connectButton");
        d.step("click Accepter");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Déconnecter"));
        d.step("back");
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Livret Connecté") && !screen.contains("Déconnecter"));
        d.step("click livretButton");
        d.step("wait");
        d.step("click disconnectButton");
        d.step("click Désactiver");
        d.step("wait");
    }

    /** Leaving the connecting screen before the bank answers: the home stays, and the livret is connected there. */
    @Test
    public void aLivretConnectedAfterItsScreenWasLeftLeavesTheHomeShown() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Découvrir les autres services", "Epargne connectée");
        d.step("click livretButton");
        d.step("wait");
        d.step("click connectButton");
        // A slow network: the bank's answer comes once the screen was left.
        RequestQueue network = BREDVolleyApiClient.getInstance().getRequestQueue();
        network.stop();
        try {
            d.step("click Accepter");
            d.top().onBackPressed();
        } finally {
            network.start();
        }
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("LÉA MARTIN"));
        JobTest.open(d, "Epargne connectée");
        d.step("click livretButton");
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Livret Jeune") && screen.contains("350,00 €") && screen.contains("Déconnecter"));
        d.step("click disconnectButton");
        d.step("click Désactiver");
        d.step("wait");
    }
}
