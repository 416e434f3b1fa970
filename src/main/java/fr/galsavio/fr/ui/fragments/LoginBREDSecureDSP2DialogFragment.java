/*
 * Shows a blocking dialog that announces a stronger connection step, with a confirm button that
 * dismisses it and an optional bypass button. newInstance stores in the arguments whether the
 * bypass button is wanted, onCreate reads that flag back, and onCreateView wires the buttons.
 * Bypass clicks are forwarded to a listener that the caller sets with setmListener.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.StringFormatter;

public class LoginBREDSecureDSP2DialogFragment extends DialogFragment {

    private boolean isByPassDisplayed = false;

    public static LoginBREDSecureDSP2DialogFragment newInstance(boolean byPassButton) {
        LoginBREDSecureDSP2DialogFragment f = new LoginBREDSecureDSP2DialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("displayByPassButton", byPassButton);
        f.setArguments(args);
        return f;
    }

    /**
     * The listener is not kept in the arguments, so a dialog the system recreates has no listener
     * until setmListener is called again, and bypass clicks are ignored until then.
     */
    BREDSecureDSP2DialogListener mListener;

    public void setmListener(BREDSecureDSP2DialogListener pListener) {
        this.mListener = pListener;
    }

    public LoginBREDSecureDSP2DialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null)
            isByPassDisplayed = args.getBoolean("displayByPassButton");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_bredsecure_dsp2,container, false);
        // Returning true consumes every touch on the root view, so touches do not fall through to
        // views behind it.
        view.setOnTouchListener((v, event) -> true);

        AppCompatTextView descriptionTextView = view.findViewById(R.id.descriptionTextView1);

        TextView msgTextView = view.findViewById(R.id.msg);
        // The resource string is formatted with the given name and rendered as HTML, so markup in
        // it shows as styled text.
        String message = getString(R.string.dsp2_message, "BREDSecure");
        msgTextView.setText(StringFormatter.fromHtml(message));

        descriptionTextView.setText("Votre connexion à BREDConnect se renforce");

        AppCompatButton validButton = view.findViewById(R.id.validButton);
        AppCompatButton byPassButton = view.findViewById(R.id.byPassButton);

        if(isByPassDisplayed) {
            byPassButton.setVisibility(View.VISIBLE);
        }
        else {
            // When the bypass button is not requested it is only disabled; its visibility stays as
            // the layout defines it.
            byPassButton.setEnabled(false);
        }

        byPassButton.setOnClickListener( v -> {
            if(null != this.mListener) {
                this.mListener.byPass();
            }
        });

        validButton.setOnClickListener(v -> this.dismiss());

        return view;
    }

    public interface BREDSecureDSP2DialogListener {
        void byPass();
    }
}
