package fr.galsavio.fr.ui.fragments.Subscription;

import static org.junit.Assert.assertTrue;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The subscription to the Connect function ("Connexion par certificat") from the offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ConnectSubscriptionJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** From the offers, opens the Connect function's subscription and sends it with both boxes ticked. */
    private void subscribe() {
        d.step("scroll Connexion par certificat");
        // The title is clicked only when its button is not shown yet; after one subscription the
        // offer is already unfolded.
        if (!JobTest.screen(d).contains("[#subscriptionButton]")) {
            d.step("click Connexion par certificat"); // the offer unfolds (it stays so after a subscription)
        }
        d.step("click subscriptionButton");
        d.step("wait");
        d.step("click nextStepButton");
        // The refusal is checked on each call, before both boxes are ticked.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Merci de cocher l'autorisation et la prise de connaissance des conditions générales"));
        d.step("click OK");
        d.step("click generalCheckBox");
        d.step("click authorizeCheckBox");
        d.step("click nextStepButton");
        d.step("wait");
    }

    @Test
    public void theSubscriptionIsRecordedOnceAndShowsInTheAccessSettings() {
        d = JobTest.login();
        // The finally undoes the subscription even when an assertion fails, so the server is left
        // on SMS codes.
        try {
            JobTest.open(d, "Faire une simulation - Souscrire", "Souscription");
            subscribe();
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande est enregistrée."));
            d.step("click OK");
            d.step("wait");

            // A second request is refused, and the secure access option shows subscribed.
            subscribe();
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous avez déjà souscrit à la fonction Connect."));
            d.step("click OK");
            d.step("back");
            d.step("wait");
            JobTest.open(d, "Voir mon profil", "Gérer mes accès");
            assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Accès sécurisé\nSouscrit le "));
        } finally {
            // Back to SMS codes, as the secure login's screen asks it, in the session of the login.
            Callback<Boolean> next = new Callback<Boolean>() {
                // Results are ignored: the driver's wait after each call is what lets it finish.
                @Override
                public void success(Boolean result) {
                }

                @Override
                public void failure(BREDError error) {
                }
            };
            SubscriptionManager manager = new SubscriptionManager();
            // The calls run in this order, each after the previous one was waited for: init, SMS
            // request, validation, confirmation.
            for (Runnable call : new Runnable[]{() -> manager.initBREDConnectSubscription(next), () -> manager.askSMSSubscription(next),
                    () -> manager.validBREDConnectSubscription(next), () -> manager.confirmBREDConnectSubscription(next)}) {
                call.run();
                d.step("wait");
            }
        }
    }
}
