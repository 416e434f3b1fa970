package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pay in three: the card purchase awaiting a choice is paid in three instalments and no longer waits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class P3FJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void purchaseIsSplitInThreeThenNoLongerPending() {
        ScreenDriver d = JobTest.login();
        // The home's notice of a purchase awaiting a choice opens this entry.
        JobTest.select(d, MenuItemKey.P3F);
        assertTrue(JobTest.on(d, "P3FActivity"));
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre achat MEUBLES DU FAUBOURG de 459,90€"));

        d.step("click threeTimeButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre achat sera débité en 3 fois.") && JobTest.screen(d).contains("153,30 € le "));
        d.step("click OK");
        assertTrue(JobTest.on(d, "MainActivity"));

        JobTest.select(d, MenuItemKey.P3F);
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Aucune opération trouvé."));
    }
}
