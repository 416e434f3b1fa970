package fr.galsavio.fr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for ACTION_CLOSE_SYSTEM_DIALOGS: tells the listener when the home or recent apps
 * button sends the app to the background.
 */
public class HardwareButtonBroadcastReceiver extends BroadcastReceiver {

    public interface OnHardwareButtonListener {
        void onHardwareButton(String reason);
    }

    private final OnHardwareButtonListener listener;

    public HardwareButtonBroadcastReceiver(OnHardwareButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system sets this extra to give the reason the dialogs are closing.
        String reason = intent.getStringExtra("reason");
        // Only the home and recent apps reasons are passed on; other reasons and other actions are
        // ignored.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) && ("homekey".equals(reason) || "recentapps".equals(reason))) {
            listener.onHardwareButton(reason);
        }
    }
}
