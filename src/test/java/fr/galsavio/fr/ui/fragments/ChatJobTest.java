package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @Test
    public void aMessageSentInTheChatIsListedOnceAnAdvisorTakesIt() {
        ScreenDriver d = JobTest.login();
        // An offer no other test subscribes to: a subscribed product leaves the offer list.
        JobTest.open(d, "Faire une simulation - Souscrire", "Souscription", "Compte sur livret", "Souscrire");
        assertTrue(JobTest.screen(d), JobTest.on(d, "GenericSubscriptionActivity") && JobTest.screen(d).contains("Dialoguer avec un conseiller"));
        d.step("click Nouvelle conversation");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Un conseiller va vous répondre dans quelques instants."));
        // The app asks again every ten seconds whether an advisor has taken the discussion.
        for (int i = 0; i < 30 && !JobTest.screen(d).contains("#messageEditText"); i++) {
            d.settle(1000);
        }
        d.step("type messageEditText Bonjour, quel est le plafond de ce livret ?");
        d.step("click sendMessageButton");
        d.step("wait");
        String chat = JobTest.screen(d);
        assertTrue(chat, chat.contains("Bonjour, quel est le plafond de ce livret ?") && chat.contains("Envoyé le "));
        d.step("click closeCurrentChatButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Nouvelle conversation") && !JobTest.screen(d).contains("Envoyé le "));
    }
}
