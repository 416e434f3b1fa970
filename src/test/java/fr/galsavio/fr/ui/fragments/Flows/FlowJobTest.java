package fr.galsavio.fr.ui.fragments.Flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pro flow module, in the company space: the company's flow subscription, its summary, signature book and history, a new transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class FlowJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void companyFlowsAreSummedSignedOrCancelled() {
        ScreenDriver d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements");
        d.step("click ATELIERS DU NORD SARL");
        d.step("wait");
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
        int toSign = book.getCount();
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("642,50 EUR") && JobTest.screen(d).contains("En attente de 1re signature"));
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
        ScreenDriver d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements");
        d.step("click ATELIERS DU NORD SARL");
        d.step("wait");
        d.step("click Virement unitaire");
        d.step("wait");
        d.step("click Compte courant");
        d.step("wait");
        d.step("click radioAccount");
        d.step("wait");
        d.step("click Compte de dépôt");
        d.step("wait");
        d.step("type unitaireMotivation Provision");
        d.step("type unitaireAmount 0");
        d.step("click nextButton");
        d.step("wait");
        String recap = JobTest.screen(d).replace('\u00a0', ' ');
        assertTrue(recap, recap.contains("Compte courant n°009 876543 21") && recap.contains("Compte de dépôt n°009 876543 22")
                && recap.contains("Le montant doit être supérieur à zéro."));
        d.step("click OK");
        d.step("back");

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
}
