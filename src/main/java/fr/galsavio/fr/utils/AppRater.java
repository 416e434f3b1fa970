/*
 * Counts launches and keeps the first launch time in private preferences, and shows the rating
 * dialog once both thresholds are reached. The dialog's three buttons write back to the same
 * preferences, which app_launched reads on the next start. "dontshowagain" stops all further
 * counting. Resetting "launch_count" restarts the launch count while the first launch time stays,
 * so the DAYS condition is already met on the next round.
 */
package fr.galsavio.fr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app in the store once it has been opened LAUNCHES times over DAYS
 * days. "Plus tard" asks again at a later launch, "Non merci" never again.
 */
public class AppRater {

    static final int DAYS = 3;
    static final int LAUNCHES = 7;
    static final String PREFS = "apprater";

    public static void app_launched(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) return;
        long launches = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no launch was recorded yet, so this launch becomes the start of the
        // DAYS period; later launches keep that value.
        if (firstLaunch == 0) firstLaunch = System.currentTimeMillis();
        prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).apply();
        // With DAYS = 3 the period is 3 × 86,400,000 = 259,200,000 ms, computed as a long through
        // 24L.
        if (launches >= LAUNCHES && System.currentTimeMillis() >= firstLaunch + DAYS * 24L * 60 * 60 * 1000) {
            showRateDialog(activity);
        }
    }

    static void showRateDialog(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlertDialogBuilder.genericRegularDialog(activity, "Vous aimez l'application ?", "Prenez un instant pour la noter. Merci pour votre soutien !",
                "Noter l'application", (dialog, which) -> {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (Exception e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                },
                "Plus tard", (dialog, which) -> prefs.edit().putLong("launch_count", 0).apply(),
                "Non merci", (dialog, which) -> prefs.edit().putBoolean("dontshowagain", true).apply(),
                null, true).show();
    }
}
