/*
 * Receives push messages from Firebase Cloud Messaging and turns each data payload either into an
 * in-app action or into a status-bar notification. onMessageReceived passes the "message", "type"
 * and "content" data entries to the static sendNotification. sendNotification builds the
 * notification, then branches on the type: when the signed-in user and the live
 * MainActivity.thisRef fit the payload, it hands the work to the app and returns without posting;
 * otherwise it attaches a PendingIntent to the right screen and posts. Notification ids come from
 * the shared static counter NOTIFY_ID, which checkIfNotificationExist advances past ids still on
 * screen.
 */
package fr.galsavio.fr.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.LaunchingParameters;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.ActionP3FValidationActivity;
import fr.galsavio.fr.ui.activities.ActionValidatorActivity;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import java.util.List;
import java.util.Map;

public class FireBaseInstanceIdService extends FirebaseMessagingService {

    /**
     * Static, so it is shared by every call in the process; it starts at 0 and is incremented
     * before each post, so the first id used is 1 unless that id is already showing.
     */
    private static int NOTIFY_ID = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.e("FirebaseService", "onMessageReceived "+ remoteMessage );
        Log.e("FirebaseService", "remoteMessage.getData : "+remoteMessage.getData());
        // A key absent from the data map arrives as null; a null type matches no branch in
        // sendNotification, so a plain notification with no tap action is posted.
        Map<String,String> data = remoteMessage.getData();

        // Every message goes through sendNotification, whether or not it also carries a
        // notification part; the check below only logs that part's body.
        FireBaseInstanceIdService.sendNotification( data.get("message") , data.get("type") ,data.get("content"),getApplicationContext());
        if (remoteMessage.getNotification() != null) {
            Log.e("FirebaseService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Called when the messaging token is refreshed; keeps the new token for the application.
     */
    @Override
    public void onNewToken(String notificationToken) {

        super.onNewToken(notificationToken);
        Log.e("FirebaseService", "Refreshed token received");

        // Null or empty tokens are ignored, so a previously stored token stays in
        // App.notificationToken.
        if(notificationToken!=null && !notificationToken.isEmpty()) {
            App.notificationToken = notificationToken;
        }
    }


    /**
     * Picks ic_notification on API 21 and above and ic_launcher below.
     */
    public static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ?  R.mipmap.ic_notification: R.mipmap.ic_launcher;
    }



    /**
     * Builds a notification from messageBody, then routes on typeNotification (matched
     * case-insensitively); some routes return early, and in that case no notification is posted
     * and NOTIFY_ID does not move.
     */
    @SuppressLint("NotificationTrampoline")
    public static void sendNotification(String messageBody  , String typeNotification , String paramsParsed , Context context) {
        String serviceString = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager =   (NotificationManager) context.getSystemService(serviceString);
        // The id of the channel.
        String CHANNEL_ID = "BRED";
        NotificationCompat.Builder notificationBuilder ;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a registered channel; creating the same channel id on
        // every call leaves an existing channel's importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name =   "BRED";
            // The user-visible description of the channel.
            String description =  "BRED";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Register the notification channel.
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder =  new NotificationCompat.Builder(context,mChannel.getId());
            notificationBuilder.setSmallIcon(getNotificationIcon());
            notificationBuilder.setContentTitle("BRED");
            notificationBuilder.setChannelId("BRED");
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.bred_blue));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(messageBody);
            notificationBuilder.setStyle(bigText);
            notificationBuilder.setContentText(messageBody);
        }else{
            // Below API 26 there are no channels, so setChannelId has no effect there; the rest of
            // the setup matches the branch above.
            notificationBuilder =  new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(getNotificationIcon());
            notificationBuilder.setContentTitle("BRED");
            notificationBuilder.setChannelId("BRED");
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.bred_blue));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(messageBody);
            notificationBuilder.setStyle(bigText);
            notificationBuilder.setContentText(messageBody);
        }




        // Types other than the three handled here skip straight to posting, so the notification
        // has no content intent.
        if ("valideOperation".equalsIgnoreCase(typeNotification)) {

            JsonParser parser = new JsonParser();
            JsonObject payload = null;
            // Parsing expects paramsParsed to be a JSON object; anything else leaves payload null.
            payload = parseContent(parser, paramsParsed);

            boolean isP3F = false;

            if(payload!=null){

                if(payload.get("uuid") !=null) {

                    String uuid = payload.get("uuid").getAsString();
                    Log.e("FirebaseService" ,"uuid : "+ uuid  );

                    // A uuid is treated as P3F when it contains "P3F" anywhere, e.g. "X-P3F-9".
                    if(uuid.contains("P3F")){
                        Log.e("FirebaseService"  , "P3F --> DETECTED");
                        isP3F = true;
                    }
                }

            }
            if(isP3F) {
                User mUser = UserManager.getUser();



                String technicalKey = null;
                if(payload!=null && payload.get("cleTechnique") !=null){
                    technicalKey =  payload.get("cleTechnique").getAsString();
                }

                LaunchingParameters params = new LaunchingParameters(technicalKey, MenuItemKey.P3F, paramsParsed );

                boolean isConnected = false;

                // isConnected is true only when both technical keys are non-null and equal
                // ignoring case, e.g. "ab12" and "AB12".
                if (mUser != null && mUser.cleTechnique != null && params.userTechnicalKey != null) {

                    String cleTech = mUser.cleTechnique ;

                    String pushTechnicalKey = params.userTechnicalKey;

                    if(cleTech.equalsIgnoreCase(pushTechnicalKey)){
                        isConnected = true;
                    }
                }

                MainActivity mainActivity =  MainActivity.thisRef  ;
                // Matching user with a live MainActivity: the activity handles the transactions
                // directly and nothing is shown in the status bar.
                if(isConnected && mainActivity != null){
                    mainActivity.getP3FTransactionsFromNotif(params);
                    return;
                }else {
                    Intent intent = new Intent(context, ActionP3FValidationActivity.class);
                    intent.putExtra("PARAMS", paramsParsed );
                    PendingIntent pIntent;
                    // Android 12 and above require a mutability flag. Because request code 0 is
                    // reused for the same activity, an earlier pending intent is replaced:
                    // UPDATE_CURRENT rewrites its extras, CANCEL_CURRENT cancels it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    }

                    notificationBuilder.setContentIntent(pIntent);
                }
            }else {

                User mUser = UserManager.getUser();
                MainActivity mainActivity =  MainActivity.thisRef  ;
                // Any signed-in user with a live MainActivity opens the validator screen at once;
                // FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an activity.
                if(mUser!=null && mainActivity != null) {
                    Intent intent = new Intent(context, ActionValidatorActivity.class);
                    intent.putExtra(ActionValidatorActivity.KEY_PUSH_INFORMATIONS, paramsParsed);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return;
                }else {
                    Intent intent = new Intent(context, ActionValidatorActivity.class);
                    intent.putExtra(ActionValidatorActivity.KEY_PUSH_INFORMATIONS, paramsParsed);
                    PendingIntent pIntent;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    notificationBuilder.setContentIntent(pIntent);

                }
            }

        } else  if ("contratEnAttente".equalsIgnoreCase(typeNotification)) {

            User mUser = UserManager.getUser();
            JsonParser parser = new JsonParser();
            JsonObject payload = null;

            payload = parseContent(parser, paramsParsed);

            String technicalKey = null;
            if(payload!=null && payload.get("cleTechnique")!=null){
                technicalKey =  payload.get("cleTechnique").getAsString();
            }

            // Without a technical key in the payload, nothing is shown at all.
            if(technicalKey==null){
                return;
            }

            MainActivity mainActivity =  MainActivity.thisRef  ;

            if(mUser!=null && mainActivity != null){

                User matchingUser = null;
                List<User> usersFind = UserManager.getSavedAccounts(context);
                // The first saved account whose key equals the payload key, ignoring case, wins.
                for(User u : usersFind) {

                    if(u.cleTechnique.equalsIgnoreCase(technicalKey)){
                        matchingUser = u;
                        break;
                    }
                }

                // The dialog needs both a matching account and a non-empty message; the method
                // returns either way, so a signed-in user never gets a status-bar notification for
                // this type.
                if(matchingUser != null && messageBody!=null && !"".equalsIgnoreCase(messageBody)) {
                    // Dialogs must be created on the UI thread, while this code can run on the
                    // messaging worker thread.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialogBuilder.createSimpleAlertDialog(MainActivity.thisRef, "Contrat à signer",
                                    messageBody, null);
                        }
                    });
                }
                return;

            }else{
                // No signed-in user or no live MainActivity: tapping opens the authentication
                // screen with parameters for the pending-application menu entry.
                LaunchingParameters params= new LaunchingParameters(technicalKey, MenuItemKey.PENDING_APPLICATION, paramsParsed );
                Intent intent = new Intent(context, AuthentificationActivity.class);
                intent.putExtra("launching_parameters", params );
                PendingIntent pIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                notificationBuilder.setContentIntent(pIntent);
            }

        } else if ("p3fValidation".equalsIgnoreCase(typeNotification) || "P3F".equalsIgnoreCase(typeNotification)) {


            // Same key check as the uuid-based P3F case above, but the fallback opens the
            // authentication screen instead of ActionP3FValidationActivity.
            JsonParser parser = new JsonParser();
            JsonObject payload = null;

                payload = parseContent(parser, paramsParsed);


            String technicalKey = null;
            if(payload!=null && payload.get("cleTechnique") !=null){
                technicalKey =  payload.get("cleTechnique").getAsString();
            }

            LaunchingParameters params = new LaunchingParameters(technicalKey, MenuItemKey.P3F, paramsParsed );

            User mUser = UserManager.getUser();

            boolean isConnected = false;

            if (mUser != null && mUser.cleTechnique != null && params.userTechnicalKey != null) {

                String cleTech = mUser.cleTechnique ;

                String pushTechnicalKey = params.userTechnicalKey;

                if(cleTech.equalsIgnoreCase(pushTechnicalKey)){
                    isConnected = true;
                }
            }

            MainActivity mainActivity = MainActivity.thisRef ;
            if(isConnected && mainActivity != null){
                mainActivity.getP3FTransactionsFromNotif(params);
                return;
            }else {
                Intent intent = new Intent(context, AuthentificationActivity.class);
                intent.putExtra("launching_parameters", params );
                PendingIntent pIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                notificationBuilder.setContentIntent(pIntent);
            }
        }


        // Only notifications that reach this point consume an id.
        NOTIFY_ID = NOTIFY_ID+1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkIfNotificationExist(mNotificationManager);
        }
        // Once the counter passes 2147483 it restarts at 1, e.g. 2147484 becomes 1.
        if(NOTIFY_ID>2147483){
            NOTIFY_ID = 1;
        }
        Notification notification = notificationBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFY_ID, notification);
    }

    /**
     * Returns the parsed object, or null for null input, for valid JSON that is not an object
     * (such as "[1]" or "42") and for malformed text, which throws JsonParseException or a
     * subclass.
     */
    private static JsonObject parseContent(JsonParser parser, String content) {
        if (content == null) {
            return null;
        }
        try {
            JsonElement element = parser.parse(content);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * getActiveNotifications lists this app's notifications still showing; each one holding
     * NOTIFY_ID bumps the counter and triggers a rescan. Example: ids 3 and 4 showing and
     * NOTIFY_ID 3 gives 4, then 5.
     */
    private static void checkIfNotificationExist(NotificationManager mNotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications){
                if (notification.getId() == NOTIFY_ID){
                    NOTIFY_ID = NOTIFY_ID+1;
                    checkIfNotificationExist(mNotificationManager);
                }
            }
        }
    }

}
