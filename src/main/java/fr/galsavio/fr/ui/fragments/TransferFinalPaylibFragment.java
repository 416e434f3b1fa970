/*
 * Dialog summing up a transfer sent to a phone contact. newInstance packs account, transfer,
 * contact and status into the arguments, onCreate unpacks them, and onCreateView fills the summary
 * texts from them. The info text depends on the status: "COMPLETE" in any case says the transfer
 * is done, and any other or null status says it waits for the friend's bank details. The button
 * calls the listener's validation only if setListener was called.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.util.Log;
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

public class TransferFinalPaylibFragment extends DialogFragment {

	private CurrentTransfer transfer;
	private PaylibContact paylibContact;
	private String status;

	private finalPaylibDialogListener listener;

	public void setListener(finalPaylibDialogListener listener){
		this.listener = listener;
	}

	/**
	 * Everything is passed through arguments, so the values survive the fragment being re-created.
	 */
	public static TransferFinalPaylibFragment newInstance(PaylibAccount paylibAccount, CurrentTransfer transfer,
			PaylibContact paylibContact, String status) {
		Bundle args = new Bundle();
		args.putSerializable("account", paylibAccount);
		args.putSerializable("currentTransfer", transfer);
		args.putSerializable("contact", paylibContact);
		args.putSerializable("status", status);
		TransferFinalPaylibFragment fragment = new TransferFinalPaylibFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen platform theme with no title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);

		Bundle args = getArguments();
		if(args != null){
			PaylibAccount account = (PaylibAccount) args.get("account");
			transfer = (CurrentTransfer) args.get("currentTransfer");
			paylibContact = (PaylibContact) args.get("contact");
			// status was stored with putSerializable. getString can still read it because the
			// stored value is a String.
			status = args.getString("status");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.view_transfer_final_paylib, container);

		// Texts
		final TextView debitAccountTextView = (TextView) view.findViewById(R.id.debitAccountTextView);
		final TextView  creditAccountTextView = (TextView) view.findViewById(R.id.creditAccountTextView);
		final TextView reasonTextView = (TextView) view.findViewById(R.id.reasonTextView);
		final TextView amountTextView = (TextView) view.findViewById(R.id.amountTextView);
		final TextView infoTextView = (TextView) view.findViewById(R.id.info);
		// Buttons
		Button validButton = (AppCompatButton) view.findViewById(R.id.validButton);
		// Fill in the transfer summary
		if (transfer != null) {
			reasonTextView.setText(transfer.motif);
			amountTextView.setText(transfer.montant);

			// For compteDebite "123" and a user with civilite "M.", prenom "A" and nom "B", the
			// text reads "Compte à vue n°123" and then "M. A B" on a second line. Without a loaded
			// user, only the first line is shown.
			String text = "Compte à vue n°" + transfer.compteDebite;

			final User user = UserManager.getUser();
			if(user != null){
				text += "\n" + user.civilite + " " + user.prenom + " " + user.nom;
			}

			debitAccountTextView.setText(text);

		}

		if(paylibContact != null){
			StringBuilder builder = new StringBuilder();
			// For number "0600000000" and a null name, the text reads "Votre ami au 0600000000"
			// and then "Nouveau" on a second line.
			builder.append("Votre ami au ").append(paylibContact.number).append("\n");
			String name = paylibContact.name;
			if (name == null) {
				name = "Nouveau";
			}
			builder.append(name);
			creditAccountTextView.setText(builder.toString());
			// The info field is made visible only for a contact who is not enrolled; otherwise it
			// keeps the layout's default visibility.
			if(!paylibContact.enrolled){
				infoTextView.setVisibility(View.VISIBLE);
			}
		}
        Log.e("DEBUG", "STAUS : " + status);
        // equalsIgnoreCase also matches "complete". A null status takes the else branch.
        if(status != null && status.equalsIgnoreCase("COMPLETE")){
            infoTextView.setText("Votre virement instantané est réalisé, le compte de votre bénéficiaire est crédité.\n\n" +
                    "Un SMS vient d'être envoyé à votre ami pour l'informer de votre virement.");
        } else {
            infoTextView.setText("Un SMS vient d'être envoyé à votre ami pour qu'il renseigne ses coordonnées bancaires sur le site Paylib entre amis.\n\n" +
                    "Dès réception de ces informations, le virement sera exécuté.");
        }

		validButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.validation();
				}
			}
		});
		return view;
	}

	/**
	 * Callback run when the user confirms with the button.
	 */
	public interface finalPaylibDialogListener {
		void validation ();
	}

}
