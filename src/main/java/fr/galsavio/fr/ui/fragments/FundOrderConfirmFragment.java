/*
 * Confirms a fund order. The body text depends on the current user's
 * activationCommFondLivrDomicile flag, and the button sends the user back to the accounts menu
 * entry.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDFragment;

public class FundOrderConfirmFragment extends BREDFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        User user = UserManager.getUser();

        View v = inflater.inflate(R.layout.fragment_fund_order_confirm, container, false);

        Button orderButton = (AppCompatButton) v.findViewById(R.id.orderButton);

        TextView bodyTextView = v.findViewById(R.id.body);

        // A null user falls back to the standard text, the same as a user with the flag off.
        if( user!= null && user.activationCommFondLivrDomicile){
            bodyTextView.setText(getString(R.string.fund_order_confirm_domicile));
        }
        else {
            bodyTextView.setText(getString(R.string.fund_order_confirm));
        }

        // Navigation goes through MainActivity's static reference, so that activity must exist
        // when the button is pressed.
        orderButton.setOnClickListener(click -> MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS));

        return v;
    }
}
