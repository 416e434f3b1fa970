/*
 * Checks the e-safe's documents through driven screen steps. Statement PDFs are opened from the
 * list, and the personal space takes a new folder and an uploaded file. The bank's folders refuse
 * changes, an e-bill provider is added after a rejected client number and then deleted, and the
 * documents' action menus are checked. Downloads are verified by reading back, through opened(),
 * the single file the app wrote into a subfolder of its cache, so every test that opens a document
 * expects exactly one file there. Each test logs in on its own and reaches its screens through
 * JobTest.open with menu labels.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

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

/** The e-safe: statements and the bank's documents read and downloaded, the personal space added to, e-bill providers added. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class SafeJobTest {

    /**
     * Runs once before the class's tests, each of which then logs in on its own.
     */
    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** The bytes of the file the app last opened (it keeps one in its cache folder bred_tmp). */
    private static byte[] opened() throws IOException {
        // listFiles returns null when the folder is absent, which the assertion reports as no file
        // opened rather than as a NullPointerException.
        File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bred_tmp").listFiles();
        // Exactly one file is required, so that files[0] is the document just opened and not one
        // left by an earlier opening.
        assertTrue("no file opened", files != null && files.length == 1);
        return Files.readAllBytes(files[0].toPath());
    }

    @Test
    public void statementsAndBankDocumentsAreListedAndDownloaded() throws IOException {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Relevés");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("RELEVÉS DE COMPTE") && screen.contains("Relevé de compte n°10"));
        d.step("click Relevé de compte n°11");
        d.step("wait");
        // ISO-8859-1 maps each byte to one char, so the PDF's binary parts cannot break the text
        // search for its header and balance line.
        String pdf = new String(opened(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("solde en fin de mois 1 412,70 EUR"));

        // Reached from the e-safe entry, the screen lists the bank's own document folders.
        JobTest.open(d, "Accéder à mes relevés de compte - Coffre-fort");
        screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("DOCUMENTS DE LA BANQUE") && screen.contains("Relevés de compte") && screen.contains("Contrats"));
    }

    @Test
    public void personalSpaceTakesANewFolderAndAnUploadedFileButTheBanksDoesNot() throws IOException {
        // The file is written to external storage first, so that the picker opened by
        // addFileButton lists it by name.
        byte[] content = "Attestation employeur 2026".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Environment.getExternalStorageDirectory(), "attestation-employeur.pdf").toPath(), content);
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes relevés de compte - Coffre-fort", "Personnels");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("MES DOCUMENTS") && JobTest.screen(d).contains("Avis d'imposition"));

        d.step("click addFolderButton");
        d.step("type folderNameEditText Impôts 2026");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Impôts 2026"));

        d.step("click addFileButton");
        d.step("click attestation-employeur.pdf");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("attestation-employeur.pdf"));
        d.step("click attestation-employeur.pdf");
        d.step("wait");
        // Opened again after the upload, the bytes must equal those written, so the content
        // survives the round trip through the server unchanged.
        assertArrayEquals(content, opened());

        // Adding a folder inside a bank folder is refused with a message, unlike the same step in
        // the personal space above.
        JobTest.open(d, "Bancaires", "Relevés de compte");
        d.step("click addFolderButton");
        d.step("type folderNameEditText Divers");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Les documents de la banque ne peuvent pas être modifiés."));
    }

    @Test
    public void eBillProviderIsAddedOnceItsLoginMatchesItsRule() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes relevés de compte - Coffre-fort", "E-Factures");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Facture Énergie de Paris"));
        d.step("click facturierButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Électricité"));

        d.step("click addFacturierButton");
        d.step("wait");
        d.step("click facturierCategoryButton");
        d.step("click Téléphonie");
        d.step("click facturierSelectionButton");
        d.step("click Téléphonie du Canal");
        d.step("click nextButton");
        // The provider's rule rejects this client number with a message naming the field; the
        // password stays typed for the retry.
        d.step("type valueEditText in Numéro client = CL-77");
        d.step("type valueEditText in Mot de passe = canal2026");
        d.step("click validButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Le champ « Numéro client » est invalide."));

        d.step("click OK");
        // Only the client number is typed again; the all-digit value passes the rule and the
        // provider joins the list.
        d.step("type valueEditText in Numéro client = 40213377");
        d.step("click validButton");
        d.step("wait");
        d.step("click facturierButton");
        String screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Téléphonie du Canal") && screen.contains("Électricité"));

        // Deleted from its edit screen, which then closes on the updated list.
        d.step("click Téléphonie du Canal");
        d.step("wait");
        d.step("click deleteButton");
        d.step("wait");
        d.step("click facturierButton");
        screen = JobTest.screen(d);
        assertTrue(screen, screen.contains("Électricité") && !screen.contains("Téléphonie du Canal"));
    }

    @Test
    public void aStatementsActionMenuOffersMoveAndDeleteButTheBankKeepsItsStatements() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Relevés");
        // The paramButton on the row of statement n°10 opens that document's action menu.
        d.step("click paramButton in Relevé de compte n°10");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Déplacer le document"));
        d.step("click Supprimer le document");
        d.step("wait");
        String screen = JobTest.screen(d);
        // The refusal shows and the statement is still listed after the delete attempt.
        assertTrue(screen, screen.contains("Les documents de la banque ne peuvent pas être modifiés.") && screen.contains("Relevé de compte n°10"));
    }

    @Test
    public void anEBillsActionMenuOffersMoveAndDelete() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Accéder à mes relevés de compte - Coffre-fort", "E-Factures");
        d.step("click paramButton in Facture Énergie de Paris");
        String screen = JobTest.screen(d);
        // For an e-bill only the menu's two offers are checked; no move or deletion is attempted.
        assertTrue(screen, screen.contains("Déplacer le document") && screen.contains("Supprimer le document"));
    }
}
