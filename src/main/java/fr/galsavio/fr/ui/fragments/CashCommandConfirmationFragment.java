/*
 * Shows the priced currency order passed in the arguments and sends the confirmation when the user
 * validates it. onCreateView reads the order and fills the text views one by one, leaving a text
 * empty when its source field is missing. It wires cancel to the activity's back handling and
 * validate to confirm. confirm calls AccountManager; on success a mandatory dialog pops the back
 * stack, and on failure an error dialog is shown.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.CashCommandResponse;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

/**
 * Second step of a currency order: the order the server priced (under KEY_COMMAND) is shown, and
 * Confirm validates it. Once confirmed, the user goes back to the currency screen.
 */
public class CashCommandConfirmationFragment extends BREDFragment {

    /**
     * Arguments key under which the caller stores the serializable CashCommandResponse.
     */
    public static final String KEY_COMMAND = "command";

    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_command_confirmation, container, false);
        loadingView = view.findViewById(R.id.loadingView);

        // With no arguments or no order under the key, every text view keeps the text its layout
        // defines.
        CashCommandResponse command = getArguments() != null ? (CashCommandResponse) getArguments().getSerializable(KEY_COMMAND) : null;
        if (command != null) {
            // The currency name is used only in the rate line and is empty when the order has no
            // currency. The amount line uses the currency code instead.
            String currency = command.devise != null ? command.devise.nom : "";
            ((TextView) view.findViewById(R.id.currencyTextView)).setText(command.valeurDevise + " " + (command.devise != null ? command.devise.code : ""));
            ((TextView) view.findViewById(R.id.euroTextView)).setText(command.valeurEuro != null ? SommeNumberFormat.formatMoney(command.valeurEuro) + " €" : "");
            ((TextView) view.findViewById(R.id.rateTextView)).setText(command.coursVente != null ? "1 € = " + command.coursVente + " " + currency : "");
            ((TextView) view.findViewById(R.id.accountTextView)).setText(command.numeroCompte);
            ((TextView) view.findViewById(R.id.agencyTextView)).setText(command.peoDeLivraison != null ? command.peoDeLivraison.libelle + "\n" + command.peoDeLivraison.adresse : "");
            ((TextView) view.findViewById(R.id.dateTextView)).setText(command.dateDispoDebut != null ? "Disponible du " + command.dateDispoDebut + " au " + command.dateDispoFin : "");
        }

        // Cancel goes through the activity's back handling, the same as the system back key.
        view.findViewById(R.id.cancelButton).setOnClickListener(v -> getActivity().onBackPressed());
        view.findViewById(R.id.validButton).setOnClickListener(v -> confirm());
        return view;
    }

    /**
     * confirmationCommandCash receives only the callback, so the order to confirm is not passed
     * from this screen.
     */
    private void confirm() {
        loadingView.setVisibility(View.VISIBLE);
        new AccountManager().confirmationCommandCash(new Callback<CashCommandResponse>() {
            @Override
            public void success(CashCommandResponse result) {
                loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    // The mandatory dialog must be acknowledged. Its button pops one back stack
                    // entry, which returns to the screen that was under this one.
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Confirmation", "Votre commande de devises a bien été prise en compte.", (dialog, which) -> {
                        // The activity is checked again because the button runs later, when the
                        // fragment may already be gone.
                        if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
                    });
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                // Errors are shown in a dialog, not through the activity's error manager, and the
                // user stays on the confirmation screen.
                if (getActivity() != null) AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }
}
