/*
 * Exercises the secure mailbox through a ScreenDriver against the class's test server: reading and
 * filing a received message, trashing one, sending with an attachment, moving a sent message
 * through new folders, and the unread-message pop-up over the home. Each test starts from a fresh
 * login. moveToNewFolder is shared by the filing steps and copes with the folder picker, which
 * shows only when folders already exist. Sent subjects carry System.nanoTime, so messages left on
 * the server by earlier runs can't satisfy the checks. The pop-up test also reads the server's
 * message list to confirm the read flag.
 */
package fr.galsavio.fr.ui.fragments.Mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// A screen as tall as the other job tests': on the default small one the home's pay-in-three notice (shown until
// P3FJobTest takes up the offer) leaves the mailbox's list no room on screen.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class MailJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /**
     * The message's "move" action up to the new folder's name: with a folder or more (the bank's "Impôts" at least)
     * the folders are offered first (the picker's title does not show: the dialog theme has none).
     */
    private static void moveToNewFolder(ScreenDriver d, String subject) {
        // Opens the action menu of the row that holds the subject, then its move action.
        d.step("click modifyButton in " + subject);
        d.step("click moveFolderButton");
        d.step("wait");
        // The leading newline matches Nouveau dossier only at the start of a line, as the picker's
        // entry. Without a picker, the name field is already showing.
        if (JobTest.screen(d).contains("\nNouveau dossier")) {
            d.step("click Nouveau dossier");
        }
    }

    @Test
    public void aReceivedMessageShowsItsAttachmentAndIsFiledInANewFolder() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Ecrire / Lire mes messages", "Particulier");
        d.step("scroll Relevé annuel de frais");
        d.step("click Relevé annuel de frais");
        d.step("wait");
        // Opening the message shows the line naming its sender and recipient.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("De : M. THOMAS LEROY / A : MME CLAIRE MARTIN"));
        // Scrolling to the attachment's name brings the attachment count into view.
        d.step("scroll releve_frais.txt");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("1 pièce jointe"));
        // Returns to the received list through Reçus and the realm Particulier before filing the
        // message.
        d.step("click Reçus");
        d.step("click Particulier");
        d.step("scroll Relevé annuel de frais");
        moveToNewFolder(d, "Relevé annuel de frais");
        // Validating with the name left empty is refused, and after OK the move has to be started
        // again.
        d.step("click Valider");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous ne pouvez pas créer un dossier avec un nom vide"));
        d.step("click OK");
        moveToNewFolder(d, "Relevé annuel de frais");
        // The second attempt names the folder; the message must then be found in it through
        // Dossiers.
        d.step("type editText Frais bancaires");
        d.step("click Valider");
        d.step("click OK");
        d.step("click Dossiers");
        d.step("click Frais bancaires");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Relevé annuel de frais"));
    }

    @Test
    public void aMessageTrashedFromAnOpenRealmLeavesTheReceivedList() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Ecrire / Lire mes messages", "Particulier");
        d.step("scroll Votre nouvelle carte");
        d.step("click modifyButton in Votre nouvelle carte");
        d.step("click deleteButton");
        // Supprimer confirms the deletion; after OK, the open list no longer shows the message.
        d.step("click Supprimer");
        d.step("wait");
        d.step("click OK");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Votre nouvelle carte"));
        // Reopening the realm reloads the list: the trashed message stays gone while the others
        // remain.
        d.step("click Particulier");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Rendez-vous bilan annuel") && !JobTest.screen(d).contains("Votre nouvelle carte"));
    }

    @Test
    public void aMessageSentWithAnAttachmentIsListedInSentThenInTheTrash() throws Exception {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Ecrire / Lire mes messages", "Nouveau");
        d.step("click sendButton");
        // Sending with nothing filled in is refused before anything goes out.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Merci de choisir un conseiller et de renseigner l'objet et le message."));
        d.step("click OK");
        // nanoTime makes the subject unique to this run, so the Envoyés and Corbeille checks can't
        // match a message from an earlier run.
        String subject = "Justificatif " + System.nanoTime();
        d.step("type subjectEditText " + subject);
        d.step("type messageEditText Bonjour, voici mon justificatif de domicile.");

        // The file chooser hands back a file the app can read.
        Activity compose = d.top();
        // The file is written to the compose activity's cache dir and gets a content URI from the
        // FileProvider registered under the package name plus ".provider".
        File file = new File(compose.getCacheDir(), "justificatif.txt");
        byte[] content = "Quittance de loyer".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        Uri uri = FileProvider.getUriForFile(compose, compose.getPackageName() + ".provider", file);
        // Registers the bytes for the URI on the shadow content resolver, so the app's read of
        // that URI returns the file's content.
        shadowOf(compose.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        d.step("click attachmentButton");
        // receiveResult finds the pending request by the started chooser intent and delivers
        // RESULT_OK with the URI as its data, as a picked file would come back.
        shadowOf(compose).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(uri));
        d.step("scroll justificatif.txt");
        // The attached file's name is scrolled to before sending; the sent copy is then opened to
        // find the attachment again.
        d.step("click sendButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre message a bien été envoyé."));
        d.step("click OK");

        d.step("click Envoyés");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(subject));
        d.step("click " + subject);
        d.step("wait");
        d.step("scroll justificatif.txt");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("1 pièce jointe"));
        // Deleting from Envoyés moves the message into Corbeille, where its subject must show.
        d.step("click Envoyés");
        d.step("click modifyButton in " + subject);
        d.step("click deleteButton");
        d.step("click Supprimer");
        d.step("click OK");
        d.step("click Corbeille");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(subject));
    }

    @Test
    public void aSentMessageIsMovedFromTheSentListToANewFolder() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Ecrire / Lire mes messages", "Nouveau");
        // As in the send test, nanoTime keeps this subject apart from earlier runs' messages.
        String subject = "Changement d'adresse " + System.nanoTime();
        d.step("type subjectEditText " + subject);
        d.step("type messageEditText Je déménage le 1er février.");
        d.step("click sendButton");
        d.step("wait");
        d.step("click OK");
        d.step("click Envoyés");
        d.step("wait");
        // The sent message is filed straight from the Envoyés list into a new folder.
        moveToNewFolder(d, subject);
        d.step("type editText Déménagement");
        d.step("click Valider");
        d.step("wait");
        d.step("click OK");
        d.step("click Dossiers");
        d.step("wait");
        d.step("click Déménagement");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains(subject));

        // Filed on into four more folders: six or more with the bank's, loaded again when the list comes back.
        for (int i = 1; i <= 4; i++) {
            // Each pass moves the message on to a new folder, Dossier 1 to 4, and scrolls to that
            // folder, since the growing list runs past the screen.
            moveToNewFolder(d, subject);
            d.step("type editText Dossier " + i);
            d.step("click Valider");
            d.step("wait");
            d.step("click OK");
            d.step("click Dossiers");
            d.step("wait");
            d.step("scroll Dossier " + i);
            d.step("click Dossier " + i);
            d.step("wait");
        }
        d.step("click Dossiers");
        d.step("wait");
        // Leaving for a new message and coming back reloads the folder list; the last folder
        // created must still be listed.
        d.step("click Nouveau");
        d.step("wait");
        d.step("back");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Dossier 4"));
    }

    /**
     * The bank's unread message flagged for a pop-up ("Rendez-vous bilan annuel") slides over the home after login of the
     * access whose profile turns the pop-up on (76543210): closed, it goes, and comes back at the next login; tapped, it
     * opens the mail (the customer's spaces), where the message is read, and it shows no more.
     */
    @Test
    public void anUnreadMessagesPopUpOverTheHomeClosesOrOpensTheMail() throws IOException {
        ScreenDriver d = JobTest.login("76543210", "31415926", null);
        // Right after login, the pop-up container holds one child, the message.
        ViewGroup popup = d.top().findViewById(R.id.popupContainer);
        assertTrue(JobTest.screen(d), popup.getChildCount() == 1 && JobTest.screen(d).contains("Rendez-vous bilan annuel"));
        d.step("click popupContainer/closeButton");
        // Closing the pop-up removes its child at once.
        assertEquals(0, popup.getChildCount());
        JobTest.open(d, "Se déconnecter");
        // After logging out, the keypad login brings the pop-up back, since the message is still
        // unread.
        JobTest.keypadLogin(d, "31415926");
        // Tapping the pop-up opens the mail; the realm and then the message are opened so that it
        // gets read.
        d.step("click Rendez-vous bilan annuel");
        d.step("wait");
        d.step("click Particulier");
        d.step("wait");
        d.step("click Rendez-vous bilan annuel");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("De : M. THOMAS LEROY / A : MME CLAIRE MARTIN"));
        // Queries the server's message list and requires message m3 to be flagged read ("O") once
        // it has been opened.
        for (JsonElement m : JobTest.bank("POST", "/applications/messagerie/listeMessages").getAsJsonObject("content").getAsJsonArray("liste")) {
            if (m.getAsJsonObject().get("idmsg").getAsString().equals("m3")) {
                assertEquals("O", m.getAsJsonObject().get("lu").getAsString());
            }
        }
        JobTest.open(d, "Se déconnecter");
        JobTest.keypadLogin(d, "31415926");
        // Once the message is read, the next login shows no pop-up.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Rendez-vous bilan annuel"));
    }
}
