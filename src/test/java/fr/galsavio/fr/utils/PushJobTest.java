/*
 * Feeds push messages to the app's messaging service directly and checks what each one does. While
 * a user is logged in, a push acts inside the app: a validation opens the validator screen with
 * the raw content, and a pending contract shows a dialog. After logging off, each push posts a
 * notification. Tapping it would open authentication with launch parameters taken from the push's
 * type and content.
 */
package fr.galsavio.fr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.data.models.LaunchingParameters;
import fr.galsavio.fr.ui.activities.ActionValidatorActivity;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** Hands the push service a message as the messaging service delivers it. */
    private static void push(String type, String message, String content) {
        // The action string is the one the messaging library uses to deliver messages, and the
        // type, message and content extras carry the push's fields.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        intent.putExtra("content", content);
        // The service is created and sent one start command with flags 0 and start id 1, much as
        // the system would start it.
        Robolectric.buildService(FireBaseInstanceIdService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps every notification posted since the test began, so sizes and
        // differences can be compared between pushes.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushesActInTheAppWhileLoggedInAndBecomeNotificationsOnceLoggedOff() {
        ScreenDriver d = JobTest.login();
        String operation = "{\"uuid\":\"VIR-2024-0042\",\"cleTechnique\":\"K7Q2M9\"}";
        // A validation push received while logged in opens the validator screen at once instead of
        // posting a notification.
        push("valideOperation", "Validez votre virement", operation);
        d.settle(3000);
        assertTrue(JobTest.on(d, "ActionValidatorActivity"));
        // The content reaches the validator exactly as sent, as a string extra.
        assertEquals(operation, d.top().getIntent().getStringExtra(ActionValidatorActivity.KEY_PUSH_INFORMATIONS));
        d.step("click cancelButton");

        push("contratEnAttente", "Un contrat attend votre signature.", "{\"cleTechnique\":\"K7Q2M9\"}");
        d.settle(3000);
        // A pending-contract push received while logged in is shown as a dialog that carries the
        // push's message.
        assertTrue(JobTest.screen(d), JobTest.screen(d).contains("Contrat à signer") && JobTest.screen(d).contains("Un contrat attend votre signature."));
        d.step("click OK");

        d.step("click Accéder à Menu");
        d.step("click disconnectButton");
        int before = notifications().size();
        push("contratEnAttente", "Un contrat attend votre signature.", "{}");
        // The content has no cleTechnique value, so no notification is posted.
        assertEquals("a push naming no customer is dropped", before, notifications().size());
        // Each push posts its own notification; the app gives them one tap slot (request code 0), which the
        // latest push takes over, so each tap is read as its push posts it.
        String[][] pushes = {{"contratEnAttente", "Un contrat attend votre signature."}, {"p3fValidation", "Payez en 3 fois"}};
        MenuItemKey[] targets = {MenuItemKey.PENDING_APPLICATION, MenuItemKey.P3F};
        for (int i = 0; i < 2; i++) {
            List<Notification> earlier = notifications();
            push(pushes[i][0], pushes[i][1], "{\"cleTechnique\":\"K7Q2M9\",\"dossier\":\"P3F-1\"}");
            List<Notification> posted = new ArrayList<>(notifications());
            // Removing the earlier notifications leaves only the one this push posted.
            posted.removeAll(earlier);
            assertEquals(1, posted.size());
            // The saved intent shows where a tap leads without firing the pending intent.
            Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
            assertEquals(AuthentificationActivity.class.getName(), tap.getComponent().getClassName());
            LaunchingParameters params = (LaunchingParameters) tap.getSerializableExtra("launching_parameters");
            assertEquals(targets[i], params.menuItemKey);
            // The menu key comes from the push type and the user key from the content's
            // cleTechnique value.
            assertEquals("K7Q2M9", params.userTechnicalKey);
        }
        // A validation push that carries no content is still shown.
        int shown = notifications().size();
        push("valideOperation", "Validez votre virement", null);
        // A null content still yields exactly one new notification.
        assertEquals(shown + 1, notifications().size());
    }
}
