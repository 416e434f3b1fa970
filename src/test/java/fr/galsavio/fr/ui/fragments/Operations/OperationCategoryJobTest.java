package fr.galsavio.fr.ui.fragments.Operations;

import static org.junit.Assert.assertEquals;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class OperationCategoryJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    private static String categoryOf(ScreenDriver driver, String operation) {
        driver.step("scroll " + operation);
        List<String> lines = driver.texts();
        return lines.get(lines.indexOf(operation) + 1);
    }

    @Test
    public void anOperationsNewCategoryIsKeptByTheBank() {
        ScreenDriver driver = JobTest.login();
        driver.step("scroll Compte courant - n°001 234567 89");
        driver.step("click Compte courant - n°001 234567 89");
        driver.step("wait");
        assertEquals("Supermarché", categoryOf(driver, "CB BOULANGERIE DES LILAS"));
        driver.step("click CB BOULANGERIE DES LILAS");
        driver.step("click categoSelector");
        driver.step("scroll Restaurant");
        driver.step("click Restaurant");
        driver.step("wait");
        driver.step("click Fermer");
        // The operations are read again from the bank.
        driver.step("click Opérations");
        driver.step("wait");
        assertEquals("Restaurant", categoryOf(driver, "CB BOULANGERIE DES LILAS"));
    }
}
