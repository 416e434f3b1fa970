/*
 * Shows the card-blocking home screen. Two card buttons each open a call prompt through
 * PhoneCallManager, with a number taken from string resources and a message giving the call cost.
 * A detail button replaces the activity's R.id.fragment container with OppositionDetailFragment.
 * bankCardClickListener tells the two card buttons apart by comparing the clicked view with the
 * stored fields, so those fields must be set before any click.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.PhoneCallManager;

public class OppositionHomeFragment extends BREDFragment
{
    /**
     * Kept only so bankCardClickListener can tell the two card buttons apart by identity.
     */
    private AppCompatButton   mOurBankCBView;
    private AppCompatButton   mOtherBankCBView;

    /**
     * on cree et affiche la vue
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // on cree et ajoute la vue
        View view = inflater.inflate(R.layout.fragment_opposition_home_2, container, false);

        mOurBankCBView = view.findViewById(R.id.ourCardButton);
        mOtherBankCBView = view.findViewById(R.id.otherBankCardButton);


        mOurBankCBView.setOnClickListener(bankCardClickListener);
        mOtherBankCBView.setOnClickListener(bankCardClickListener);


        // These lookups return the same two card buttons as the fields, plus textView2. Each cast
        // needs the layout view to be an AppCompatButton, or it throws ClassCastException.
        Button callButton, detailCircul, detailCB, callCircul;

        callButton = (AppCompatButton) view.findViewById(R.id.ourCardButton);
        detailCircul = (AppCompatButton) view.findViewById(R.id.textView2);
        detailCB = (AppCompatButton) view.findViewById(R.id.ourCardButton);
        callCircul = (AppCompatButton) view.findViewById(R.id.otherBankCardButton);

        // affichage du detail
        callButton.setOnClickListener(bankCardClickListener);
        // The detail button opens the detail page instead of dialling a number.
        detailCircul.setOnClickListener(requestCallDetailListener);

        // demande d'appel
        detailCB.setOnClickListener(bankCardClickListener);
        // Last listener set on both card buttons, so clicks dial the configured blocking numbers.
        callCircul.setOnClickListener(bankCardClickListener);

        return view;
    }


    /**
     * ecouteur du bouton de demande d'appel
     */
    View.OnClickListener requestCallListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String phoneNumber = "";
            if (v instanceof AppCompatButton)
            {
                phoneNumber = ((Button) v).getText().toString();

                PhoneCallManager phoneCallManager = new PhoneCallManager(getActivity());
                phoneCallManager.askForPhoneCall(phoneNumber, "Coût d\'une communication locale.", phoneNumber);
            }
        }
    };
    /**
     * ecouteur du bouton de detail : affiche la page de detail d'opposition
     */
    View.OnClickListener requestCallDetailListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            OppositionDetailFragment fragment = new OppositionDetailFragment();
            // getActivity() must be non-null here, which holds while the fragment's view can
            // receive clicks.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The host activity's layout must contain a container with id R.id.fragment.
            fragmentTransaction.replace(R.id.fragment, fragment);

            // With the back stack entry, Back returns to this screen instead of leaving the
            // activity.
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        }
    };

    private View.OnClickListener bankCardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String uiNumber = "";
            String internationalNumber = "";
            String message = "";

            // Comparison is by reference: only the two stored buttons match, and any other view
            // leaves the numbers empty.
            if (v == mOurBankCBView)
            {
                uiNumber = getString(R.string.opposition_cb_bred_phone_number);

                // Builds the international form by replacing the first "0" in the string. Example:
                // "0A BB" becomes "+33A BB".
                internationalNumber = getString(R.string.opposition_cb_bred_phone_number).replaceFirst("0", "+33");

                message = "Coût d\'un appel local, selon votre opérateur";
            }
            else if (v == mOtherBankCBView)
            {
                uiNumber = getString(R.string.opposition_cb_other_bank_phone_number);

                internationalNumber = getString(R.string.opposition_cb_other_bank_phone_number).replaceFirst("0", "+33");

                message = "Service 0,35€ TTC/min + prix appel";
            }

            // Skips the prompt when no card button matched, since uiNumber is then still empty.
            if (!"".equalsIgnoreCase(uiNumber))
            {
                PhoneCallManager phoneCallManager = new PhoneCallManager(getActivity());
                phoneCallManager.askForPhoneCall(uiNumber, message, internationalNumber);
            }
        }

    };
}
