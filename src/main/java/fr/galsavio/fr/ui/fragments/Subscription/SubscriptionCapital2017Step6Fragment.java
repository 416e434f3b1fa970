/*
 * Shows the last screen of the 2017 capital subscription: one button opens the summary PDF, and
 * the other two each pick a menu entry on the main activity through its static reference, then
 * finish the activity that hosts this flow.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

public class SubscriptionCapital2017Step6Fragment extends BREDFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_capital2017_step_6, container, false);

        //Refs
        Button nextStepButton = view.findViewById(R.id.nextStepButton);
        Button synthese = view.findViewById(R.id.Visualiser);
        Button suiviButton = view.findViewById(R.id.suivi);

        synthese.setOnClickListener(clickedView -> {
            // The viewer gets a full URL built from the configured base URL and a fixed path.
            Document.showDocument("Synthèse", Config.getBaseURL()+ "/applications/augmentcapital2017/getPdfCapital/inline", getFragmentManager());
        });

        nextStepButton.setOnClickListener(clickedView -> {
            // The static reference can be null; then no menu entry is selected, but the host
            // activity is still finished.
            MainActivity main = MainActivity.thisRef;
            if (main != null) {
                main.setSelectedItem(MenuItemKey.SUBSCRIPTION);
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });

        // Same as the next button, except that it selects the pending-demand menu entry.
        suiviButton.setOnClickListener(clickedView -> {
            MainActivity main = MainActivity.thisRef;
            if (main != null) {
                main.setSelectedItem(MenuItemKey.PENDING_DEMAND);
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });

        return view;
    }
}
