/*
 * Shows a full-screen dialog with three buttons. One starts GenericSubscriptionActivity with the
 * KEY_BREDCONNECT extra set to true and then closes the dialog, one only closes it, and one opens
 * a help page in a browser. The buttons that start something go through App.getCurrentActivity()
 * and do nothing when it returns null. onCreateDialog removes the title and makes the window fill
 * the screen.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.GenericSubscriptionActivity;
import fr.galsavio.fr.utils.App;

public class SubscriptionBredConnectDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_subscription_bredconnect, container, false);
        // Returning true consumes every touch that reaches the root view, so touches do not pass
        // on.
        view.setOnTouchListener((v, event) -> true);

        Button enable = view.findViewById(R.id.activate);
        Button cancel = view.findViewById(R.id.cancel);
        Button knowMore = view.findViewById(R.id.knowMoreButton);

        enable.setOnClickListener(clickedView -> {
            if (App.getCurrentActivity() != null) {
                if (App.getCurrentActivity() != null) {
                    Intent intent = new Intent(App.getCurrentActivity(), GenericSubscriptionActivity.class);
                    intent.putExtra(GenericSubscriptionActivity.KEY_BREDCONNECT, true);
                    App.getCurrentActivity()
                            .startActivity(intent);
                    // The dialog is dismissed only after the activity has been started.
                    SubscriptionBredConnectDialogFragment.this.dismiss();
                }
            }
        });

        cancel.setOnClickListener(clickedView -> SubscriptionBredConnectDialogFragment.this.dismiss());

        // Opens the link with an ACTION_VIEW intent, and the dialog stays open afterwards.
        knowMore.setOnClickListener(clickedView -> {
            if (App.getCurrentActivity() != null) {
                App.getCurrentActivity()
                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bank.example/particuliers/assistance")));
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is added, which is why it is set
        // here, before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // MATCH_PARENT in both directions, together with the fullscreen flag, makes the dialog
        // cover the whole screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
