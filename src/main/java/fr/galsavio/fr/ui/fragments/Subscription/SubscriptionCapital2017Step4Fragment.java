/*
 * Shows the subscription summary: the user's name from UserManager, the total shares and amount
 * from the current subscription, and one row per eligible account with the withdrawal date and the
 * amount subscribed. The next button adds step 5 on the back stack, and the previous button hands
 * the back press to the activity.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.List;

/**
 * Fourth step of the 2017 capital subscription: summary of the subscribed shares
 */
public class SubscriptionCapital2017Step4Fragment extends BREDFragment {

    /**
     * Read in onCreateView; when it is null, the share count, amount and account rows are left
     * empty.
     */
    private SubscriptionCapitalInfo subscriptionCapitalInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        subscriptionCapitalInfo = SubscriptionManager.getCurrentSubscriptionCapital();

        View view = inflater.inflate(R.layout.fragment_subscription_capital2017_step_4, container, false);
        AppCompatButton nextStepButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);
        AppCompatButton previousStepButton = (AppCompatButton) view.findViewById(R.id.previousStepButton);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView partNumber = (TextView) view.findViewById(R.id.partNumber);
        TextView amount = (TextView) view.findViewById(R.id.amount);
        LinearLayout eligibleAccounts = (LinearLayout) view.findViewById(R.id.eligibleAccounts);

        User user = UserManager.getUser();

        // Without a logged-in user, the name view keeps its layout text.
        if (user != null) {

            name.setText(user.prenom + " " + user.nom);
        }

        if (subscriptionCapitalInfo != null) {
            // Appending "" turns the int into text; TextView.setText(int) would instead treat the
            // number as a string resource id.
            partNumber.setText(subscriptionCapitalInfo.nbParts + "");
            // The formatted amount gets "€" appended after it.
            amount.setText(SommeNumberFormat.formatMoney(subscriptionCapitalInfo.montantParts) + "€");
            List<Account> list = subscriptionCapitalInfo.comptesEligibles;
            if (list != null) {
                // Rows appear in the list's current order. Each row is inflated without being
                // attached and then added explicitly.
                for (Account compte : list) {

                    View itemView = inflater.inflate(R.layout.fragment_subscription_capital2017_item_display, eligibleAccounts, false);
                    TextView accountTitle = (TextView) itemView.findViewById(R.id.title);
                    accountTitle.setText("Cpt n°" + compte.numeroFormate + " - " + compte.intitule.trim());
                    TextView date = (TextView) itemView.findViewById(R.id.date);
                    date.setText("Prélevé le " + subscriptionCapitalInfo.libelleDatePrelevement);
                    TextView shareValue = (TextView) itemView.findViewById(R.id.shareValue);
                    shareValue.setText(SommeNumberFormat.formatMoney(compte.montantPartsSouscrites) + "€");
                    eligibleAccounts.addView(itemView);
                }
            }
        }


        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextStep();
            }
        });
        previousStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The steps are added with addToBackStack, so back pops this step and shows the
                // one beneath it.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
        return view;
    }


    /**
     * Goes to the fifth step
     */
    private void showNextStep() {

        Fragment fragment = new SubscriptionCapital2017Step5Fragment();
        // This goes through the activity's support fragment manager, so getActivity() must be
        // non-null when next is pressed.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("Cinquième étape d'une augmentation capital");
        transaction.add(R.id.fragment, fragment);
        transaction.commit();
    }


}
