/*
 * Books, checks and cancels advisor meetings through the booking wizard, driven step by step by a
 * ScreenDriver against the server that JobTest starts once for the class. The wizard is opened
 * from the practical info menu, a motive is chosen, then advisor, meeting type, time slot and
 * summary follow, each Next followed by a wait for the server. The server keeps its data across
 * tests, so each test that books ends by cancelling, either through the app or directly through
 * JobTest.bank on the meeting endpoints, so that the next test starts with no meeting booked.
 */
package fr.galsavio.fr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class AdvisorJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void aBookedMeetingIsShownWithTheAdvisorsUntilCancelled() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        // JobTest.on checks the activity on top, so this step confirms that the menu entry opened
        // the wizard.
        assertTrue(JobTest.on(d, "AdvisorMeetingActivity"));
        d.step("click Next");
        // Next with no motive chosen stays on the motive step and shows this message.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous devez sélectionner un motif"));
        d.step("click Épargne et placements");
        d.step("click Next");
        d.step("wait");
        // His one channel (the agency) offers no type of meeting.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("M. THOMAS LEROY") && !JobTest.screen(d).contains("Type de rendez-vous"));
        d.step("click Next");
        d.step("wait");
        d.step("click 10:00");
        d.step("click Next");
        d.step("wait");
        // Every text ending in " à 10:00" is matched and the last one kept; that summary line is
        // the meeting's date as the wizard shows it, and it is compared with the advisors screen
        // later.
        String when = null;
        for (String line : d.texts()) {
            if (line.endsWith(" à 10:00")) {
                when = line;
            }
        }
        assertTrue(JobTest.screen(d), when != null);

        // Booking it; the survey tied to booking asks for an opinion, then the confirmation closes the wizard.
        d.step("click Complete");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande de rendez-vous a bien été enregistrée.")
                && JobTest.screen(d).contains("La prise de rendez-vous en ligne a-t-elle été simple ?"));
        d.step("click Valider");
        d.step("wait");
        // Once its answer is taken, the survey thanks in place of its questions, then closes itself two seconds later.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Merci pour votre participation")
                && !JobTest.screen(d).contains("La prise de rendez-vous en ligne a-t-elle été simple ?"));
        // idleFor moves the main looper's clock forward two seconds and runs what was posted for
        // that time, which is how the survey's delayed close is reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Merci pour votre participation"));
        d.step("click OK");
        JobTest.open(d, "Afficher mes conseillers");
        String advisors = JobTest.screen(d);
        // The advisors screen must show the same date and time line caught in the summary, the
        // chosen motive and the advisor handling it.
        assertTrue(advisors, advisors.contains("Mon prochain rendez-vous") && advisors.contains(when)
                && advisors.contains("Épargne et placements") && advisors.contains("MME SOPHIE MOREAU"));

        // An advisor's card offers a call to their number and a message to them.
        d.step("click MME SOPHIE MOREAU");
        d.step("scroll 01 44 00 47 47");
        // "in" limits the click to the view with that id inside the card whose text follows.
        d.step("click advisorCall in MME SOPHIE MOREAU");
        // The call waits for the user's confirmation, and Annuler closes the prompt without
        // calling.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Appeler 01 44 00 47 47 ?"));
        d.step("click Annuler");
        d.step("click advisorMail in MME SOPHIE MOREAU");
        d.step("wait");
        // The message button opens NewMailActivity with the advisor already filled in.
        assertTrue(JobTest.screen(d), JobTest.on(d, "NewMailActivity") && JobTest.screen(d).contains("MME SOPHIE MOREAU"));
        d.step("click closeButton");

        d.step("click meetingContainer");
        // The meeting's detail lists the documents to bring; cancelling it then removes the
        // next-meeting block.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("- Une pièce d'identité"));
        d.step("click Annuler le rendez-vous");
        d.step("click Oui");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Mon prochain rendez-vous"));
    }

    @Test
    public void aMotiveTwoAdvisorsTakeListsThemAndTheChosenOneIsBooked() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        d.step("click Projet immobilier");
        d.step("click Financer un achat");
        d.step("click Next");
        d.step("wait");
        // This motive is taken by two advisors, so the wizard offers a choice between them instead
        // of going on with one.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("M. THOMAS LEROY") && JobTest.screen(d).contains("MME SOPHIE MOREAU"));
        d.step("click MME SOPHIE MOREAU");
        d.step("wait");
        // Her two channels offer the type of meeting; the safe's location stays out of a meeting that isn't about a safe.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Type de rendez-vous") && !JobTest.screen(d).contains("Localisation du coffre"));
        d.step("click Next");
        d.step("wait");
        d.step("click 15:00");
        d.step("click Next");
        d.step("wait");
        d.step("click Complete");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande de rendez-vous a bien été enregistrée."));
        // The opinion survey, asked until answered, is closed unanswered.
        if (JobTest.screen(d).contains("Votre avis nous intéresse")) {
            d.step("click closeButton");
        }
        d.step("click OK");
        JobTest.open(d, "Afficher mes conseillers");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Mon prochain rendez-vous") && JobTest.screen(d).contains("Financer un achat"));
        d.step("click meetingContainer");
        d.step("click Annuler le rendez-vous");
        d.step("click Oui");
        d.step("wait");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Mon prochain rendez-vous"));
    }

    @Test
    public void theDocumentsToBringShowForAMotiveChosenAfterOneThatNeedsNone() {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        d.step("click Une insatisfaction");
        d.step("type addMessage Frais prélevés deux fois");
        // Next twice, a slot, then Next reaches the summary, where a complaint motive lists no
        // documents.
        for (String step : new String[] {"click Next", "wait", "click Next", "wait", "click 10:00", "click Next", "wait"}) {
            d.step(step);
        }
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Pour ce rendez-vous en agence, pensez à apporter :"));
        // Three Back steps return to the motive page, where another motive is then chosen.
        for (String step : new String[] {"click Back", "wait", "click Back", "wait", "click Back", "wait"}) {
            d.step(step);
        }
        d.step("click Mon compte et son découvert");
        for (String step : new String[] {"click Next", "wait", "click Next", "wait", "click 10:00", "click Next", "wait"}) {
            d.step(step);
        }
        // The summary must now list documents, so the documents block has to follow the later
        // motive rather than stay hidden from the first one.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("- Vos trois derniers relevés de compte"));
    }

    @Test
    public void aMeetingByVideoIsBookedAsOne() throws IOException {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        d.step("click Projet immobilier");
        d.step("click Financer un achat");
        d.step("click Next");
        d.step("wait");
        d.step("click MME SOPHIE MOREAU");
        d.step("wait");
        d.step("click Visio");
        d.step("click Next");
        d.step("wait");
        d.step("click 15:00");
        d.step("click Next");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous avez rendez-vous en visio avec :"));
        d.step("click Complete");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande de rendez-vous a bien été enregistrée."));
        // The booking is read back from the server, and its typeRdv must be V for the video
        // choice.
        JsonObject meeting = JobTest.bank("GET", "/applications/meeting/get").getAsJsonObject("content");
        assertEquals("V", meeting.get("typeRdv").getAsString());
        // Cancelled straight through the server, so no meeting stays booked for the following
        // tests.
        JobTest.bank("GET", "/applications/meeting/cancel/" + meeting.get("idRdv").getAsString());
    }

    @Test
    public void aSafeMeetingAsksWhereTheSafeIsAndIsBookedAtThatAgency() throws IOException {
        ScreenDriver d = JobTest.login();
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        d.step("click Mon coffre-fort");
        d.step("click Accéder à mon coffre-fort");
        d.step("click Next");
        d.step("wait");
        // The departments that hold an agency with safes.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Département coffre") && JobTest.screen(d).contains("75 - Paris"));
        // No agency chosen: Next asks for the safe's department again.
        d.step("click Retour");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Département coffre"));
        d.step("click Next");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Département coffre"));
        d.step("click 75 - Paris");
        d.step("click PARIS - 4 place de la Bastille");
        d.step("click Next");
        d.step("wait");
        // The advisor step names the chosen agency rather than a person.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Un des conseillers de l'agence - PARIS BASTILLE"));
        d.step("click 10:00");
        d.step("click Next");
        d.step("wait");
        d.step("click Complete");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande de rendez-vous a bien été enregistrée."));
        JsonObject meeting = JobTest.bank("GET", "/applications/meeting/get").getAsJsonObject("content");
        // The server must hold the safe motive's label, and the chosen agency on the booked
        // meeting's advisor.
        assertEquals("Accéder à mon coffre-fort", meeting.getAsJsonObject("meetingQualification").get("libelle").getAsString());
        assertEquals("PARIS BASTILLE", meeting.getAsJsonObject("agent").getAsJsonObject("agence").get("libellePeo").getAsString());
        JobTest.bank("GET", "/applications/meeting/cancel/" + meeting.get("idRdv").getAsString());
    }

    @Test
    public void aBookedMeetingBadgesTheQuickMenusMeetingEntry() throws IOException {
        ScreenDriver d = JobTest.login();
        d.step("click fabMenuActions");
        d.step("wait 1");
        // The menu's meeting entry must not yet carry its badge, which also shows that no earlier
        // test left a meeting booked.
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Prendre un rendez-vous\n\uf111"));
        // Clicking the button again closes the menu before the wizard is opened.
        d.step("click fabMenuActions");
        JobTest.open(d, "Retrouver les infos pratiques", "Prendre un rendez-vous");
        d.step("click Épargne et placements");
        d.step("click Next");
        d.step("wait");
        d.step("click Next");
        d.step("wait");
        d.step("click 10:00");
        d.step("click Next");
        d.step("wait");
        d.step("click Complete");
        d.step("wait");
        if (JobTest.screen(d).contains("Votre avis nous intéresse")) {
            d.step("click closeButton");
        }
        d.step("click OK");
        d.step("wait");
        d.step("click fabMenuActions");
        d.step("wait 1");
        // The meeting entry's badge (a dot) follows its title.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Prendre un rendez-vous\n\uf111"));
        // The booked meeting is fetched and cancelled through the server in one line.
        JobTest.bank("GET", "/applications/meeting/cancel/" + JobTest.bank("GET", "/applications/meeting/get").getAsJsonObject("content").get("idRdv").getAsString());
    }
}
