/*
 * Robolectric tests of the chat with an advisor, each logging in, starting a new conversation,
 * waiting for the message field and closing the chat: one starts from a subscription step, the
 * other from the quick-action menu. The two private helpers pair up: shown finds a visible text
 * view by its exact text, and tap touches the window at that view's centre.
 */
package fr.galsavio.fr.ui.fragments;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class ChatJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Touches the screen at the middle of the view showing this text; whatever is drawn on top there takes the touch. */
    private static void tap(ScreenDriver d, String text) {
        // Without a visible view holding exactly this text, shown returns null and the next line
        // throws, failing the test.
        View view = shown(d.top().getWindow().getDecorView(), text);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates, e.g. a view at (40, 600) sized 200 by 48 gives
        // x = 140, y = 624.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A press then a release at the same point, both with one down time, make a single tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            // Sent to the decor view rather than to the view found, so the window's own hit
            // testing picks the view on top at that point.
            d.top().getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        d.step("wait");
    }

    private static View shown(View view, String text) {
        // isShown is false if the view or any ancestor is hidden, so hidden copies of the text are
        // skipped; the whole text must match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Depth first, in child order: the first match wins; for a view that is not a group the
        // loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aMessageSentInTheChatIsListedOnceAnAdvisorTakesIt() {
        ScreenDriver d = JobTest.login();
        // An offer no other test subscribes to: a subscribed product leaves the offer list.
        JobTest.open(d, "Faire une simulation - Souscrire", "Souscription", "Compte sur livret", "Souscrire");
        assertTrue(JobTest.screen(d), JobTest.on(d, "GenericSubscriptionActivity") && JobTest.screen(d).contains("Dialoguer avec un conseiller"));
        // A finger's touch: the chat pane is drawn over the subscription's step.
        tap(d, "Nouvelle conversation");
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

    @Test
    public void theQuickActionOpensTheChatWhereAConversationStarts() {
        ScreenDriver d = JobTest.login();
        d.step("click fabMenuActions");
        d.step("wait 1");
        d.step("click Dialoguer avec un conseiller");
        d.step("wait");
        d.step("click Nouvelle conversation");
        d.step("wait");
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Un conseiller va vous répondre dans quelques instants."));
        // Once the advisor has taken it, the discussion is closed.
        for (int i = 0; i < 30 && !JobTest.screen(d).contains("#messageEditText"); i++) {
            d.settle(1000);
        }
        d.step("click closeCurrentChatButton");
        d.step("wait");
        // Logged out here, as the class has no method run after each test.
        JobTest.logOut(d);
    }
}
