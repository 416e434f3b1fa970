package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The company space's contracts (CONTRAT_PM): the contracts each company made over the last year, each read as a document. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class CompanyContractsJobTest {

    /**
     * d is a field so the logout after the test ends the session the test opened.
     */
    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    @Test
    public void theCompanysContractsOfTheYearAreListedNewestFirstAndOneIsRead() {
        d = JobTest.login();
        JobTest.space(d, "Mes comptes d'entreprise");
        JobTest.open(d, "Accéder à mes documents bancaires / Contrats");
        // The company's name is followed by its count of contracts of the year.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("ATELIERS DU NORD SARL\n(2)"));
        d.step("click ATELIERS DU NORD SARL");
        // The convention of 620 days ago is older than the year asked for.
        String screen = JobTest.screen(d);
        // The list is newest first. The found-check is needed because a missing convention gives
        // -1, which would pass the order check on its own.
        assertTrue(screen, screen.indexOf("Convention de compte courant professionnel") < screen.indexOf("Contrat de banque à distance Flux")
                && screen.indexOf("Convention de compte courant professionnel") >= 0 && !screen.contains("Convention de trésorerie"));
        d.step("click Convention de compte courant professionnel");
        d.step("wait");
        // The document viewer opens on it (the bank refuses an unknown document: "Échec de la demande").
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Zoom +") && !JobTest.screen(d).contains("Échec de la demande"));
    }
}
