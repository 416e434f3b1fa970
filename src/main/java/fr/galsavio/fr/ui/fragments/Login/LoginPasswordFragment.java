/*
 * Second step of the login flow: shows a password field for an identifier received through the
 * fragment arguments, and passes the identifier and password to a LoginUserInterface listener. The
 * Valid button and the keyboard's editor action run the same check. An empty password opens an
 * alert; otherwise the listener's setLogging is called, or only a log line is written when no
 * listener was set. The Forgot button stacks a RetrievePasswordFragment over the container whose
 * id also comes from the arguments, and Cancel hands control to the activity's back handling.
 * Build the fragment through newInstance so that onCreate finds the identifier and the container
 * id.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.fragments.RetrievePasswordFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

public class LoginPasswordFragment extends BREDFragment {

    /**
     * Receiver of the login request. It is a plain field set through setInterface and is not
     * stored in the arguments, so a fragment without it only logs on submit.
     */
    private LoginUserInterface mInterface;
    /**
     * Account identifier read from the arguments in onCreate. It stays null when the fragment was
     * built without arguments, and is then passed as null to setLogging.
     */
    private String mIdentifier = null;
    private EditText passwordEditText;
    private AppCompatButton forgotButton;
    private AppCompatButton validButton;
    private TutoAdapter adapterLogo;
    private ListView listviewLogo;

    /**
     * Returns this so it can be chained after the factory, e.g. newInstance(id,
     * containerId).setInterface(listener).
     */
    public LoginPasswordFragment setInterface(LoginUserInterface listener) {
        this.mInterface = listener;
        return this;
    }

    /**
     * Container that receives the retrieve-password fragment; onCreate replaces this default
     * whenever arguments are present.
     */
    private int mIdLayoutContainer = R.id.relative_content;

    /**
     * Both values go into the arguments Bundle, so onCreate reads them back, including when the
     * system recreates the fragment from its saved arguments.
     */
    public static LoginPasswordFragment newInstance(String identifiantutilisateur,
                                                    int idContainerLayout
    ) {
        Bundle args = new Bundle();
        Log.e("DEBUG_LOG", "LoginPasswordFragment ID  ---> " + identifiantutilisateur);
        args.putString("identifier", identifiantutilisateur);
        args.putInt("layoutContainerId", idContainerLayout);
        LoginPasswordFragment frag = new LoginPasswordFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mIdentifier = args.getString("identifier");
            mIdLayoutContainer = args.getInt("layoutContainerId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_password, container, false);

        passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
        LoadingView loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        validButton = (AppCompatButton) view.findViewById(R.id.validButton);
        forgotButton = (AppCompatButton) view.findViewById(R.id.forgotButton);
        // Submit path for the button; the editor-action listener set further down repeats the same
        // empty check and setLogging call.
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                debug();
                String password = passwordEditText.getText().toString();
                // Comparing against the empty literal is a plain emptiness test, so
                // whitespace-only input is not rejected and is sent as the password.
                if ("".equalsIgnoreCase(password)) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Mot de passe vide", "Veuillez saisir votre mot de passe.", null);
                } else {
                    if (mInterface != null) {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface setLogging");
                        Log.e("DEBUG_LOG", "IDENTIFIER  ---> " + mIdentifier);
                        mInterface.setLogging(mIdentifier, password);
                    } else {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface KO");
                    }
                }
            }
        });

        passwordEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == 255 || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                debug();
                String password = passwordEditText.getText().toString();
                if ("".equalsIgnoreCase(password)) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Mot de passe vide", "Veuillez saisir votre mot de passe.", null);
                } else {
                    if (mInterface != null) {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface setLogging");
                        Log.e("DEBUG_LOG", "IDENTIFIER  ---> " + mIdentifier);
                        mInterface.setLogging(mIdentifier, password);
                    } else {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface KO");
                    }
                }
            }
            return false;
        });

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_content);
        listviewLogo = view.findViewById(R.id.listviewLogo);
        adapterLogo = new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);
        adapterLogo.setData(R.drawable.img_bulle_password);


        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
        // Guarded because getActivity() returns null once the fragment is detached, for example if
        // the click arrives during removal.
        cancelButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }

        });


        // Opens the retrieve-password screen on top of this one.
        forgotButton.setOnClickListener(v -> retreivePassword());

        // Replaces the editor action listener set above
        passwordEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Checked first: a hardware Enter key or the Go action submits here. keyEvent is null for
            // most soft-keyboard actions, so those fall through to the check below.
            if (keyEvent != null && (actionId == EditorInfo.IME_ACTION_GO || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                debug();
                String password = passwordEditText.getText().toString();
                if ("".equalsIgnoreCase(password)) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Mot de passe vide", "Veuillez saisir votre mot de passe.", null);
                } else {
                    if (mInterface != null) {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface setLogging");
                        mInterface.setLogging(mIdentifier, password);
                    } else {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface KO");
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // for it can still run after the submit.
                return false;
            }
            // Soft-keyboard actions without a key event submit here. The Next action is not listed, so it
            // does nothing in this listener.
            if (actionId == 255 || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                debug();
                String password = passwordEditText.getText().toString();
                if ("".equalsIgnoreCase(password)) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Mot de passe vide", "Veuillez saisir votre mot de passe.", null);
                } else {
                    if (mInterface != null) {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface setLogging");
                        mInterface.setLogging(mIdentifier, password);
                    } else {
                        Log.e("DEBUG_LOG", "PASSWORD ---> interface KO");
                    }
                }
            }
            // Any other action also returns false and is left to the system's default handling.
            return false;
        });


        return view;
    }

    private void debug() {
    }

    /**
     * Uses add rather than replace, so this fragment stays underneath the new one. The back-stack
     * entry lets Back remove the retrieve-password screen and show this one again. getActivity()
     * must be non-null, so this runs only while the fragment is attached.
     */
    private void retreivePassword() {
        RetrievePasswordFragment retrievePassword = new RetrievePasswordFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(this.mIdLayoutContainer, retrievePassword);
        transaction.addToBackStack("Retreive Password");
        transaction.commit();
    }
}
