package fr.galsavio.fr.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * After a successful transfer, offers to rate the app, once per session and unless the user
 * already rated or declined.
 */
public class ReviewUtils {

    /**
     * Static, so it is cleared only when the process restarts; "session" means the process's
     * lifetime.
     */
    private static boolean askedThisSession = false;

    public static void startReview(FragmentActivity activity) {
        if (activity == null || askedThisSession) return;
        if (activity.getSharedPreferences(AppRater.PREFS, Context.MODE_PRIVATE).getBoolean("dontshowagain", false)) return;
        // Set before the dialog shows, so a dismissed dialog is not offered again this session.
        askedThisSession = true;
        AppRater.showRateDialog(activity);
    }
}
