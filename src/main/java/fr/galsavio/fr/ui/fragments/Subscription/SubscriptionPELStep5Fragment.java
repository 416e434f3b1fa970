/*
 * Shows the final PEL subscription screen after validation. One button opens the particular
 * conditions PDF, and an extra note appears when the current user has the safebox option. Two
 * buttons close the subscription activity, and one of them first switches the main screen's menu
 * to pending applications.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

public class SubscriptionPELStep5Fragment extends BREDFragment {



    public SubscriptionPELStep5Fragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_subscription_step_5, container, false);

        Button seeButton = (AppCompatButton)rootView.findViewById(R.id.seeButton);
        seeButton.setOnClickListener(view -> Document.showDocument(
                "CONDITIONS PARTICULIÈRES",
                Config.getBaseURL() + "/applications/documentPdf/getPdfSPel/inline"
                , getFragmentManager()));

        // The section stays hidden unless a user is loaded and its optionCoffre flag is set; its
        // own button is then hidden, so only the note is shown.
        if (UserManager.getUser() != null && UserManager.getUser().optionCoffre) {
            LinearLayout safeboxLayout = rootView.findViewById(R.id.safeboxLayout);
            safeboxLayout.setVisibility(View.VISIBLE);

            Button button = (AppCompatButton)rootView.findViewById(R.id.safeboxButton);
            button.setVisibility(View.GONE);
            TextView safeboxTextView = rootView.findViewById(R.id.safeboxTextView);
            safeboxTextView.setText("Une fois votre contrat validé, vous le retrouverez dans la rubrique Mes Contrats de votre espace Mes Documents Bancaires de votre Secur e-Coffre.");
        }

        Button pendingDemandButton = (AppCompatButton)rootView.findViewById(R.id.pendingDemandButton);
        pendingDemandButton.setOnClickListener(view -> {
            if( getActivity() != null ){
                // The selection goes through the static MainActivity reference before finish, so
                // the main screen already shows pending applications when this activity closes.
                MainActivity.thisRef.setSelectedItem(MenuItemKey.PENDING_APPLICATION);
                getActivity().finish();
            }
        });

        Button finishButton = (AppCompatButton)rootView.findViewById(R.id.finishButton);
        // Plain close; the activity check ignores taps that arrive after the fragment has been
        // detached.
        finishButton.setOnClickListener(view -> {
            if( getActivity() != null ) {
                getActivity().finish();
            }
        });

        return rootView;
    }
}
