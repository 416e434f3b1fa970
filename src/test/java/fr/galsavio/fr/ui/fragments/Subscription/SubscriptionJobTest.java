package fr.galsavio.fr.ui.fragments.Subscription;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.R;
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SubscriptionJobTest {

    private ScreenDriver d;

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    @After
    public void logOut() {
        JobTest.logOut(d);
    }

    /** Clicks a view of the step on top: the steps are stacked, each with the same buttons. */
    private void onTopStep(String idName) {
        List<Fragment> steps = ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments();
        View view = steps.get(steps.size() - 1).getView().findViewById(d.top().getResources().getIdentifier(idName, "id", "fr.galsavio.fr"));
        view.performClick();
        d.step("wait");
    }

    private void openOffer(String offer) {
        d = JobTest.login();
        JobTest.open(d, "Faire une simulation - Souscrire", "Souscription");
        // The offers' pictures come once their rows show, on the picture loader's threads (no wait of the driver sees
        // them: the first test of a JVM waits longest); the list lays out anew under them (back at its top here), so
        // the offer is scrolled to until it is still on screen once the looper has run, then clicked at once.
        for (int i = 0; i < 10; i++) {
            d.step("scroll " + offer);
            d.step("wait 1");
            if (JobTest.screen(d).contains(offer)) {
                break;
            }
        }
        d.step("click " + offer);
        // The unfolded offer's picture comes the same way: its button is scrolled to until it stays on screen.
        for (int i = 0; i < 10 && !JobTest.screen(d).contains("[#subscriptionButton]"); i++) {
            d.step("scroll Souscrire");
            d.step("wait 1");
        }
        d.step("click subscriptionButton");
        d.step("wait");
    }

    @Test
    public void aSavingsAccountOpensWithItsDepositAndLeavesTheOffers() {
        openOffer("Livret Développement Durable et Solidaire");
        d.step("click multiDetentionCheckBox");
        d.step("click residenceCheckBox");
        d.step("click residenceFiscaleCheckBox");
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Montant compris entre 15 € et 12000 €"));
        onTopStep("nextStepButton");
        onTopStep("nextStepButton");
        onTopStep("generalCheckBox");
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande a bien été enregistrée"));
        onTopStep("finishButton");
        assertFalse(JobTest.screen(d), JobTest.screen(d).contains("Livret Développement Durable et Solidaire"));
        JobTest.open(d, "Accéder à Comptes");
        d.step("scroll Livret Développement Durable et Solidaire");
        String home = JobTest.screen(d).replaceAll("[\\s\u00a0\u202f]", "");
        assertTrue(home, home.matches(".*LivretDéveloppementDurableetSolidaire[^€]*15,00€.*"));
    }

    @Test
    public void aHomeSavingsPlanOpensOnceOnly() {
        openOffer("Plan Epargne Logement");
        d.step("click multiDetentionCheckBox");
        d.step("click residenceCheckBox");
        d.step("click residenceFiscaleCheckBox");
        onTopStep("nextStepButton");
        d.step("click Mensuelle");
        // The first deposit's date, in the automatic deposit's form.
        d.top().findViewById(d.top().getResources().getIdentifier("automaticDepositView", "id", "fr.galsavio.fr"))
                .findViewById(d.top().getResources().getIdentifier("startingDate", "id", "fr.galsavio.fr"))
                .findViewById(d.top().getResources().getIdentifier("comboButtonAction", "id", "fr.galsavio.fr")).performClick();
        d.step("wait 1");
        d.step("click OK");
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande de souscription au PEL a bien été enregistrée."));
        // The monthly deposit left as it came is the plan's monthly minimum, not the initial deposit's.
        String recap = JobTest.screen(d).replaceAll("[\\s\u00a0\u202f]", "");
        assertTrue(recap, recap.contains("Montant45€Périodicité"));
        onTopStep("nextStepButton");
        onTopStep("generalCheckBox");
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre demande a bien été enregistrée"));
        onTopStep("finishButton");
        // The law allows one plan: a second subscription is refused (the list shows the plan still open).
        d.step("scroll Plan Epargne Logement");
        d.step("click subscriptionButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous détenez déjà un PEL"));
        d.step("back");
    }

    @Test
    public void aSharesRequestWaitsInTheRequestsAndCannotBeRepeated() {
        openOffer("Devenez sociétaire");
        onTopStep("nextStepButton");
        d.step("click q1RadioButton1");
        d.step("click q2RadioButton1");
        d.step("click q3RadioButton1");
        onTopStep("nextStepButton");
        // The answered questionnaire brings the EPA form; the last step says it was answered.
        for (String answer : new String[]{"q1RadioButton1", "q2RadioButton1", "q3RadioButton1", "q4RadioButton1"}) {
            onTopStep(answer);
        }
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("750,00€"));
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous avez répondu au questionnaire."));
        onTopStep("conditionCheckBox");
        onTopStep("nextStepButton");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Votre souscription est enregistrée"));
        onTopStep("nextStepButton");
        // The drawer shows where it was left (its subscription entry): back to its top for the requests.
        ((android.widget.AbsListView) d.top().findViewById(d.top().getResources().getIdentifier("listviewMenu", "id", "fr.galsavio.fr"))).setSelection(0);
        JobTest.open(d, "Suivre mes demandes / Contrats", "Suivi de mes demandes");
        d.step("scroll Demande de souscription à l’augmentation de capital");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Demande de souscription à l’augmentation de capital"));
        JobTest.open(d, "Souscription");
        d.step("scroll Devenez sociétaire");
        d.step("click Devenez sociétaire");
        d.step("click subscriptionButton");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Vous avez déjà souscrit des parts sociales pendant cette période."));
        d.step("click OK");
    }

    // The answers the stand-in never gives, or that would spend its one shares offer: a bank answering each call alike.

    private static String standIn;

    /** Sends the app's service calls to a bank answering each with this content (the nonce's with a text), until {@link #backToTheStandIn}. */
    private static HttpServer answering(String content) throws IOException {
        HttpServer bank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bank.createContext("/", call -> {
            byte[] body = ("{\"erreur\":{\"code\":\"0\",\"libelle\":\"\"},\"content\":"
                    + (call.getRequestURI().getPath().endsWith("/nonce") ? "\"nonce\"" : content) + "}").getBytes(StandardCharsets.UTF_8);
            call.getResponseHeaders().set("Content-Type", "application/json");
            call.sendResponseHeaders(200, body.length);
            call.getResponseBody().write(body);
            call.close();
        });
        bank.start();
        standIn = fr.galsavio.fr.utils.Config.BRED_PROD_SERVICES_BASE_URL;
        fr.galsavio.fr.utils.Config.BRED_PROD_SERVICES_BASE_URL = "http://127.0.0.1:" + bank.getAddress().getPort() + "/transactionnel/services";
        return bank;
    }

    private static void backToTheStandIn(HttpServer bank) {
        fr.galsavio.fr.utils.Config.BRED_PROD_SERVICES_BASE_URL = standIn;
        bank.stop(0);
    }

    /** The step on top of the subscription's steps. */
    private Fragment topStep() {
        List<Fragment> steps = ((FragmentActivity) d.top()).getSupportFragmentManager().getFragments();
        return steps.get(steps.size() - 1);
    }

    @Test
    public void aDocumentInjectionAnsweredWithoutItsIdentifierFails() throws IOException {
        d = JobTest.login();
        List<Object> outcome = new ArrayList<>();
        HttpServer bank = answering("{}");
        try {
            new SubscriptionManager().injectDocumentVADNew("D1", "DOC1", "CLE1", new Callback<String>() {
                @Override
                public void success(String uid) {
                    outcome.add(uid);
                }

                @Override
                public void failure(BREDError error) {
                    outcome.add(error);
                }
            });
            d.step("wait");
        } finally {
            backToTheStandIn(bank);
        }
        assertTrue(outcome.toString(), outcome.size() == 1 && outcome.get(0) instanceof BREDError);
    }

    /** An offer of shares as the bank gives it to a customer who has none yet: one eligible account, the questionnaire answered. */
    private static final String SHARES = "{\"valeurPart\":37.5,\"dps\":10,\"nbDroitPartMax\":200,\"montantPartsMax\":7500,"
            + "\"libelleDatePrelevement\":\"15/07\",\"libelleDateParticipation\":\"31/12\",\"nbParts\":20,\"montantParts\":750,"
            + "\"epaDif\":{\"flagRealisation\":false,\"flagValidite\":false},\"questionnaire\":{\"valid\":true},"
            + "\"compteSupport\":{\"numero\":\"00123456789\",\"numeroFormate\":\"001 234 567 89\",\"intitule\":\"MME MARTIN CLAIRE\",\"societaire\":false,\"nbPartsDetenues\":0},"
            + "\"comptesEligibles\":[{\"numero\":\"00123456789\",\"numeroFormate\":\"001 234 567 89\",\"intitule\":\"MME MARTIN CLAIRE\",\"nbPartsDetenues\":0}],"
            + "\"comptesDemandesEnCours\":[]}";

    /**
     * Logs in and opens the shares' steps as the offer's button does, on a bank answering each call with that offer:
     * the stand-in's one offer stays as it is, whichever test took it.
     */
    private HttpServer openShares() throws IOException {
        d = JobTest.login();
        HttpServer bank = answering(SHARES);
        d.top().startActivity(new android.content.Intent(d.top(), fr.galsavio.fr.ui.activities.GenericSubscriptionActivity.class)
                .putExtra(fr.galsavio.fr.ui.activities.GenericSubscriptionActivity.KEY_EPARGNE_CAPITAL_2017, true));
        d.step("wait");
        return bank;
    }

    @Test
    public void theSharesStepOpensEmptyWhenTheOfferIsNoLongerHeld() throws IOException, ReflectiveOperationException {
        HttpServer bank = openShares();
        try {
            // The app's process ended while the first step showed: the first step keeps its offer (its arguments), the
            // manager holds none, as in a new process.
            java.lang.reflect.Field held = SubscriptionManager.class.getDeclaredField("currentSubscriptionCapital");
            held.setAccessible(true);
            held.set(null, null);
            onTopStep("nextStepButton");
            assertTrue(String.valueOf(topStep()), topStep() instanceof SubscriptionCapital2017Step2Fragment);
            // Nothing to send from the empty form.
            onTopStep("nextStepButton");
            assertTrue(String.valueOf(topStep()), topStep() instanceof SubscriptionCapital2017Step2Fragment);
        } finally {
            backToTheStandIn(bank);
        }
    }

    @Test
    public void leavingTheSharesWhileTheyAreSentKeepsTheSteps() throws IOException {
        HttpServer bank = openShares();
        try {
            onTopStep("nextStepButton");
            // Back is pressed before the shares' answer comes.
            topStep().getView().findViewById(R.id.nextStepButton).performClick();
            d.step("back");
            d.step("wait");
            assertTrue(String.valueOf(topStep()), topStep() instanceof SubscriptionCapital2017Step1Fragment);
        } finally {
            backToTheStandIn(bank);
        }
    }

    @Test
    public void leavingTheConfirmationWhileItIsSentKeepsTheSteps() throws IOException {
        HttpServer bank = openShares();
        try {
            onTopStep("nextStepButton");
            onTopStep("nextStepButton");
            onTopStep("nextStepButton");
            onTopStep("conditionCheckBox");
            // Back is pressed before the confirmation's answer comes.
            topStep().getView().findViewById(R.id.nextStepButton).performClick();
            d.step("back");
            d.step("wait");
            assertTrue(String.valueOf(topStep()), topStep() instanceof SubscriptionCapital2017Step4Fragment);
        } finally {
            backToTheStandIn(bank);
        }
    }

    // A subscription's screen re-created by the system.

    @Test
    public void theConnectSubscriptionKeepsItsTickedBoxesWhenThePhoneIsTurned() {
        openOffer("Connexion par certificat");
        d.step("click generalCheckBox");
        d.step("click authorizeCheckBox");
        d.rotate();
        d.step("wait");
        android.widget.CheckBox general = topStep().getView().findViewById(d.top().getResources().getIdentifier("generalCheckBox", "id", "fr.galsavio.fr"));
        assertTrue(String.valueOf(topStep()), general.isChecked());
    }

    @Test
    public void theSharesOfferThatComesWhileTheAppIsPutAwayShowsOnItsReturn() throws IOException {
        d = JobTest.login();
        HttpServer bank = answering(SHARES);
        try {
            // The shares are opened and the app is put away at once, before their offer comes.
            org.robolectric.android.controller.ActivityController<fr.galsavio.fr.ui.activities.GenericSubscriptionActivity> shares = org.robolectric.Robolectric.buildActivity(
                    fr.galsavio.fr.ui.activities.GenericSubscriptionActivity.class, new android.content.Intent(d.top(), fr.galsavio.fr.ui.activities.GenericSubscriptionActivity.class)
                            .putExtra(fr.galsavio.fr.ui.activities.GenericSubscriptionActivity.KEY_EPARGNE_CAPITAL_2017, true));
            shares.create().start().resume().pause().saveInstanceState(new android.os.Bundle()).stop();
            d.step("wait");
            shares.restart().resume();
            List<Fragment> steps = shares.get().getSupportFragmentManager().getFragments();
            assertTrue(steps.toString(), steps.get(steps.size() - 1) instanceof SubscriptionCapital2017Step1Fragment);
            shares.pause().stop().destroy();
        } finally {
            backToTheStandIn(bank);
        }
    }

    @Test
    public void theConfirmationStepOpensWhenTheOfferIsNoLongerHeld() throws IOException, ReflectiveOperationException {
        HttpServer bank = openShares();
        try {
            onTopStep("nextStepButton");
            onTopStep("nextStepButton");
            assertTrue(String.valueOf(topStep()), topStep() instanceof SubscriptionCapital2017Step4Fragment);
            // The app's process ended while the summary showed: the manager holds no offer, as in a new process.
            java.lang.reflect.Field held = SubscriptionManager.class.getDeclaredField("currentSubscriptionCapital");
            held.setAccessible(true);
            held.set(null, null);
            onTopStep("nextStepButton");
            assertTrue(String.valueOf(topStep()), topStep() instanceof SubscriptionCapital2017Step5Fragment);
        } finally {
            backToTheStandIn(bank);
        }
    }
}
