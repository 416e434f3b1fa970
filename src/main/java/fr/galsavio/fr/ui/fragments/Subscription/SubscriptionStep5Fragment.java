/*
 * Shows the last screen of a savings subscription: a button to view the generated contract, one
 * link chosen by the user's safe-box option, and a finish button. Each link selects a section on
 * the main activity through its static thisRef and then finishes the current activity.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

/**
 * Savings subscription step 5: subscription done
 */

public class SubscriptionStep5Fragment extends BREDFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subscription_step_5, container, false);

        Button seeButton = root.findViewById(R.id.seeButton);
        seeButton.setOnClickListener(v -> {
            // The contract URL is built on each click, from the base URL plus getContrat.
            String urlDocument = Config.getBaseURL() + "/applications/souscriptionepargne/";
            Document.showDocument("CONDITIONS PARTICULIÈRES", urlDocument + "getContrat", getFragmentManager());
        });

        // A null user is handled like one without optionCoffre: the pending-application link stays
        // visible and the safe-box layout keeps the visibility set in the layout file.
        if (UserManager.getUser() != null && UserManager.getUser().optionCoffre) {
            LinearLayout pendingDemandLayout = root.findViewById(R.id.pendingDemandLayout);
            LinearLayout safeboxLayout = root.findViewById(R.id.safeboxLayout);
            pendingDemandLayout.setVisibility(View.GONE);
            safeboxLayout.setVisibility(View.VISIBLE);

            Button safeboxButton = root.findViewById(R.id.safeboxButton);
            safeboxButton.setOnClickListener(v -> {
                if (getActivity() != null) {
                    // Relies on MainActivity.thisRef being set; the section is chosen before this
                    // activity finishes.
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_BANK);
                    getActivity().finish();
                }
            });
        } else {
            Button pendingDemandButton = root.findViewById(R.id.pendingDemandButton);
            pendingDemandButton.setOnClickListener(v -> {
                if (getActivity() != null) {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.PENDING_APPLICATION);
                    getActivity().finish();
                }
            });
        }

        Button finishButton = root.findViewById(R.id.finishButton);
        finishButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        return root;
    }
}
