/*
 * Full-screen dialog that summarises a transfer to a contact: the debit account with the user's
 * name, the contact's number and name, the reason and the amount. onCreate reads the transfer and
 * contact from the arguments set by newInstance, and onCreateView fills the views from them. Both
 * buttons only forward to the listener; the dialog never dismisses itself, so whoever holds the
 * listener must close it.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.data.models.User;

public class TransferValidationPaylibFragment extends DialogFragment {

    private CurrentTransfer transfer;
    private PaylibContact paylibContact;

    /**
     * Set through setListener; while it is null, both buttons do nothing.
     */
    private ConfirmationPaylibDialogListener listener;

    public void setListener(ConfirmationPaylibDialogListener listener)
    {
        this.listener = listener;
    }

    public static TransferValidationPaylibFragment newInstance(PaylibAccount account, CurrentTransfer transfer, PaylibContact paylibContact)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("account", account);
        bundle.putSerializable("currentTransfer", transfer);
        bundle.putSerializable("contact", paylibContact);

        TransferValidationPaylibFragment fragment = new TransferValidationPaylibFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Removes the title bar and uses a full-screen platform theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);

        Bundle bundle = getArguments();
        if (bundle != null) {
            PaylibAccount paylibAccount = (PaylibAccount) bundle.get("account");
            transfer = (CurrentTransfer) bundle.get("currentTransfer");
            paylibContact = (PaylibContact) bundle.get("contact");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.view_transfer_confirmation_paylib, container);

        TextView debitAccountView = view.findViewById(R.id.debitAccountTextView);
        TextView creditAccountView = view.findViewById(R.id.creditAccountTextView);
        TextView reasonView = view.findViewById(R.id.reasonTextView);
        TextView amountView = view.findViewById(R.id.amountTextView);

        TextView info = view.findViewById(R.id.info);

        Button cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
        Button validButton = (AppCompatButton) view.findViewById(R.id.validButton);

        if (transfer != null) {
            reasonView.setText(transfer.motif);
            // The amount is shown exactly as stored in the transfer, with no currency sign or
            // formatting added.
            amountView.setText(transfer.montant);

            String debitAccount = "Compte à vue n°" + transfer.compteDebite;
            // The name line is appended only when UserManager returns a user; otherwise only the
            // account number shows.
            User user = UserManager.getUser();
            if (user != null) {
                debitAccount = debitAccount + "\n" +user.civilite + " " + user.prenom + " " + user.nom;
            }
            debitAccountView.setText(debitAccount);
        }

        if (paylibContact != null) {
            // A contact whose name is null is labelled "Nouveau".
            creditAccountView.setText("Votre ami au " + paylibContact.number + "\n" + ((paylibContact.name == null) ? "Nouveau" : paylibContact.name));
        }

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.confirm();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.cancel();
                }
            }
        });

        return view;
    }

    /**
     * Implemented by whoever opens the dialog; neither callback receives the dialog, so the
     * implementer must keep its own reference to dismiss it.
     */
    public interface ConfirmationPaylibDialogListener {
        void confirm();
        void cancel();
    }
}
