/*
 * Robolectric tests that drive the property space of the app through a ScreenDriver, which takes
 * text commands such as "click", "type", "wait" and "back". JobTest.startServer runs once per
 * class, and each test then logs in and opens the space through immoSpace. Every check reads the
 * screen as text through JobTest.screen and looks for substrings in it. The screen text is also
 * the assertion message, so a failed check prints what was on screen.
 */
package fr.galsavio.fr.immo;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The property space: the loan request, the service packs, the moving agenda and the loan's document collection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class ImmoJobTest {

    @BeforeClass
    public static void startServer() {
        // The server starts once, before any test in the class, so every login in the tests below
        // reaches the same running server.
        JobTest.startServer();
    }

    /** Logs in and switches to the property space with the space button, as the user does. */
    private static ScreenDriver immoSpace() {
        ScreenDriver d = JobTest.login();
        d.step("click spaceTopButton");
        d.step("click Mon espace Immobilier");
        d.step("wait");
        String screen = JobTest.screen(d);
        // Both the loan title and the file reference must appear, which proves the switch reached
        // the property space before any test goes on.
        assertTrue(screen, screen.contains("Prêt acquisition résidence principale") && screen.contains("Achat appartement Montreuil - n°DS4471"));
        return d;
    }

    @Test
    public void packsAndServiceDetailsAreShownAndTheMovingAgendaTakesATask() {
        ScreenDriver d = immoSpace();
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Mon agenda de déménagement") && JobTest.screen(d).contains("Box internet"));
        d.step("click Box internet");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Offres fibre et ADSL"));
        d.step("back");
        // The (?s) flag lets .* span line breaks, and the greedy leading .* makes the capture take
        // the last line that starts with digits followed by " tâche(s)", so "...\n3 tâche(s)..."
        // gives 3. If no line matches, replaceAll returns the whole text and parseInt throws
        // NumberFormatException.
        int tasks = Integer.parseInt(JobTest.screen(d).replaceAll("(?s).*\n(\\d+) tâche\\(s\\).*", "$1"));

        d.step("click Mon agenda de déménagement");
        d.step("wait");
        d.step("click paramButton");
        d.step("click addButton");
        d.step("wait");
        d.step("type taskTitle Réserver le monte-meuble");
        d.step("type editTextDescription Appeler la mairie");
        d.step("type date 20/01/2027");
        d.step("click Energie");
        d.step("click bsdValidButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Réserver le monte-meuble"));
        d.step("back");
        d.step("wait");
        // The count read before the task was added must have grown by one, so with 3 the screen
        // must now show "4 tâche(s)".
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains((tasks + 1) + " tâche(s)"));

        // Each "Accéder à" link is followed from the same screen, and each one is checked for its
        // own heading.
        d.step("click Accéder à Préparer");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Diagnostics immobiliers"));
        d.step("click Accéder à Financer");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Simulation de prêt immobilier"));
        d.step("click Accéder à Emménager");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Agenda de déménagement"));
    }

    @Test
    public void aResetMovingAgendaOpensEmpty() {
        ScreenDriver d = immoSpace();
        d.step("click Mon agenda de déménagement");
        d.step("wait");
        d.step("click paramButton");
        d.step("click modifyButton");
        d.step("wait");
        d.step("click Réinitialiser mon agenda");
        d.step("wait");
        d.step("click date");
        d.step("date +40");
        d.step("click OK");
        d.step("click bsdValidButton");
        d.step("wait");
        String screen = JobTest.screen(d);
        // After the reset and a new move date, the planned-date line must show and the task
        // "Résilier ma box internet" must be gone.
        assertTrue(screen, screen.contains("Votre emménagement est planifié pour le") && !screen.contains("Résilier ma box internet"));
    }

    @Test
    public void theLoanFileStaysOnScreenWhenThePhoneIsTurned() {
        ScreenDriver d = immoSpace();
        d.step("click Accéder à mon dossier");
        d.step("wait");
        // After the rotation, the checks need ImmoCollectActivity still on top, still showing the
        // file reference and the loan amount.
        d.rotate();
        d.step("wait");
        String screen = JobTest.screen(d);
        assertTrue(screen, JobTest.on(d, "ImmoCollectActivity") && screen.contains("Achat appartement Montreuil - n°DS4471") && screen.contains("240 000,00 €"));
    }

    @Test
    public void aPayslipIsSentToTheLoanFile() throws IOException {
        ScreenDriver d = immoSpace();
        d.step("click Accéder à mon dossier");
        d.step("wait");
        d.step("click transferButton");
        d.step("wait");
        d.step("click MME MARTIN CLAIRE");
        d.step("wait");
        d.step("click addDocButton in Trois derniers bulletins de salaire");
        d.step("click addDocButton");
        d.step("click fileButton");

        // The user allows the storage access asked for, then picks a file.
        d.step("allow");
        // The file sits in the app's cache directory and is written before the pick step, so the
        // picked path already exists.
        File payslip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bulletin-novembre.pdf");
        // ISO_8859_1 writes one byte for each character of this ASCII text.
        Files.write(payslip.toPath(), "%PDF-1.4 bulletin".getBytes(StandardCharsets.ISO_8859_1));
        d.step("pick " + payslip.getPath());
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("bulletin-novembre.pdf"));

        d.step("click bsdTransferButton");
        d.step("type editText Bulletin novembre");
        d.step("click Valider");
        d.step("wait");
        String screen = JobTest.screen(d);
        // The check mark next to the typed title confirms that the document was sent.
        assertTrue(screen, screen.contains("Bulletin novembre") && screen.contains("✓"));
    }

    @Test
    public void theLoanFileClosedBeforeItsDocumentsComeLeavesTheSpace() {
        ScreenDriver d = immoSpace();
        d.step("click Accéder à mon dossier");
        d.step("wait");
        d.step("click transferButton");
        d.step("wait");
        // Back to the file, which asks for its documents again, and closed at once.
        d.back();
        // The close button is clicked directly on the top activity, with no step command in
        // between, so the file closes before the following "wait" lets its documents arrive.
        d.top().findViewById(fr.galsavio.fr.R.id.closeButton).performClick();
        d.step("wait");
        assertTrue(JobTest.screen(d), !JobTest.on(d, "ImmoCollectActivity") && JobTest.screen(d).contains("Achat appartement Montreuil - n°DS4471"));
    }
}
