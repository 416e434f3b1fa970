package fr.galsavio.fr.ui.fragments.Flows;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The beneficiaries of the company's flows: one added with its IBAN and usage (a wrong IBAN refused), then its account removed and itself deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class FlowBeneficiaryJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** Logs in and opens the company's flow beneficiaries from the company space. */
    private ScreenDriver beneficiaries() {
        d = JobTest.login();
        d.step("click Mes comptes personnels");
        d.step("click Mes comptes d'entreprise");
        d.step("wait");
        JobTest.open(d, "Accéder à mes virements");
        d.step("click ATELIERS DU NORD SARL");
        d.step("wait");
        d.step("click Bénéficiaires");
        d.step("wait");
        return d;
    }

    @Test
    public void addedBeneficiaryIsListedThenItsAccountRemovedAndItDeleted() {
        beneficiaries();
        String name = "MENUISERIE " + System.nanoTime() % 100000;
        d.step("click addBeneficiaryButton");
        d.step("wait");
        d.step("type raisonSociale " + name);
        d.step("type adresse 3 rue des Ateliers");
        d.step("type ville ROUBAIX");
        d.step("type codePostal 59100");
        d.step("click comboButtonAction");
        d.step("click France");
        d.step("click nextButton");
        d.step("type iban FR1916106000012345678901235");
        d.step("click nextStepButton");
        d.step("click Paiement des fournisseurs");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("L'IBAN saisi n'est pas valide."));
        d.step("click OK");

        d.step("type iban FR1916106000012345678901234");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre bénéficiaire a été ajouté à votre liste"));
        d.step("click OK");
        d.step("wait");
        String list = JobTest.screen(d);
        // Its account is listed with the usage chosen for it.
        assertTrue(list, list.contains(name) && list.contains("FR1916106000012345678901234\nFOURNISSEURS\n"));

        // Its bank account is removed from its row.
        d.step("click modifyInfo in FR1916106000012345678901234");
        d.step("wait");
        d.step("click Supprimer la domiciliation");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("La domiciliation a été supprimé avec succès"));
        d.step("click OK");
        d.step("wait");
        list = JobTest.screen(d);
        assertTrue(list, list.contains(name) && !list.contains("FR1916106000012345678901234"));

        // The beneficiary itself is deleted from its own screen.
        d.step("click modifyButton in " + name);
        d.step("wait");
        d.step("click Supprimer le bénéficiaire");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le beneficiaire a été supprimé avec succès"));
        d.step("click OK");
        d.step("wait");
        assertTrue(JobTest.screen(d), !JobTest.screen(d).contains(name));
    }

    @Test
    public void leavingTheListWhileABeneficiaryOpensStaysOffItsScreen() {
        beneficiaries();
        // The first row's modify button, then back before the beneficiary's details come.
        d.top().findViewById(R.id.modifyButton).performClick();
        d.step("back");
        d.step("wait");
        assertTrue(JobTest.screen(d), !JobTest.screen(d).contains("Supprimer le bénéficiaire"));
    }
}
