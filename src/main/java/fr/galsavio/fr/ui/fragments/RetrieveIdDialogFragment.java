/*
 * Shows a dialog with a retrieved identifier and two buttons that tell a listener either to go
 * back to the menu or to continue to password retrieval. The identifier travels in the fragment
 * arguments set by newInstance.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

public class RetrieveIdDialogFragment extends DialogFragment {
    private RetrieveIdDialogListener listener;
    private AppCompatButton menuButton, passwordButton;
    private TextView tvIdentifier;

    /**
     * Keeping the identifier in the arguments rather than in a field preserves it when the
     * fragment is recreated.
     */
    public static RetrieveIdDialogFragment newInstance(String identifier) {
        Bundle args = new Bundle();
        args.putString("identifier", identifier);
        RetrieveIdDialogFragment fragment = new RetrieveIdDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retrieve_id, container);
        menuButton = view.findViewById(R.id.menuButton);
        passwordButton = view.findViewById(R.id.passwordButton);
        tvIdentifier = view.findViewById(R.id.identifier);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String identifier = bundle.getString("identifier");
            // A missing bundle or identifier leaves the layout's default text in place.
            if (identifier != null) {
                tvIdentifier.setText(identifier);
            }
        }

        // Both buttons only notify the listener. With no listener set they do nothing, and
        // dismissing the dialog is up to the listener.
        menuButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.backToMenu();
            }
        });

        passwordButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.retrievePassword();
            }
        });

        // Touches outside the dialog do not close it, so the two buttons remain the way forward.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    public interface RetrieveIdDialogListener {
        void retrievePassword();

        void backToMenu();
    }

    public void setRetrieveIdDialogListener(RetrieveIdDialogListener listener) {
        this.listener = listener;
    }

}
