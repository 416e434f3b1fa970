/*
 * Asks the current user to re-enter a password to confirm identity before moving on. onCreate
 * reads the factory arguments, which control the skip button and the description text used in
 * onCreateView. validation checks that the field is not empty and authenticates the current user
 * through UserManager. On success it stores the password in the session, clears
 * isAuthentLightConnection and calls nextStep on LoginSettingInterface; failures go to the host
 * activity's error manager. validButton is disabled while a request is pending, and the keyboard
 * action honours that state.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.RetrievePasswordActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LoginSettingInterface;

public class LoginAuthentFragment extends BREDFragment {
    private AppCompatButton validButton;
    private AppCompatButton byPassButton;
    private EditText codeEditText;
    private LoadingView loadingView;
    private ListView listviewLogo;
    private TutoAdapter adapterLogo;
    /**
     * Stays false when the fragment has no arguments, so the skip button is hidden by default.
     */
    private boolean displaySkipButton = false;
    /**
     * Optional replacement for the description text; null or empty keeps the layout's text.
     */
    private String textToDisplay;
    private LoginSettingInterface mInterface;

    /**
     * Instanciate the fragment
     *
     * @param displaySkipButton
     */
    public static LoginAuthentFragment newInstance(boolean displaySkipButton) {
        // Sets only displaySkipButton, so textToDisplay reads back as null and the default
        // description is kept.
        Bundle args = new Bundle();
        LoginAuthentFragment fragment = new LoginAuthentFragment();
        args.putBoolean("displaySkipButton", displaySkipButton);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Instanciate the fragment
     *
     * @param displaySkipButton
     */
    public static LoginAuthentFragment newInstance(boolean displaySkipButton, boolean displayIndex, String textToDisplay) {
        // Stores all three values, but onCreate assigns displayIndex only to a local variable.
        Bundle args = new Bundle();
        LoginAuthentFragment fragment = new LoginAuthentFragment();
        args.putBoolean("displaySkipButton", displaySkipButton);
        args.putBoolean("displayIndex", displayIndex);
        args.putString("textToDisplay", textToDisplay);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives nextStep after a successful check and skipStep from the skip button; if it is null
     * both are ignored.
     */
    public void setInterface(LoginSettingInterface loginInterface) {
        mInterface = loginInterface;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreate runs before onCreateView, which depends on displaySkipButton
        // and textToDisplay.
        if (getArguments() != null) {
            displaySkipButton = getArguments().getBoolean("displaySkipButton");
            boolean displayIndex = getArguments().getBoolean("displayIndex");
            textToDisplay = getArguments().getString("textToDisplay");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login_authent, container, false);

        listviewLogo = (ListView) rootView.findViewById(R.id.listviewLogo);
        AppCompatButton forgetPasswordButton = (AppCompatButton) rootView.findViewById(R.id.passwordHintButton);
        RelativeLayout indexLayout = (RelativeLayout) rootView.findViewById(R.id.indexContainer);
        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        validButton = (AppCompatButton) rootView.findViewById(R.id.validButton);
        byPassButton = (AppCompatButton) rootView.findViewById(R.id.byPassButton);
        codeEditText = (EditText) rootView.findViewById(R.id.codeEditText);

        if (textToDisplay != null && !textToDisplay.isEmpty()) {
            AppCompatTextView textDescription = (AppCompatTextView) rootView.findViewById(R.id.descriptionTextView1);
            textDescription.setText(textToDisplay);
        }

        /* ---------------------- */
        /* Listener Button Events */
        /* ---------------------- */

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RetrievePasswordActivity.class);
                getActivity().startActivity(intent);
            }
        });


        // The adapter is given a single drawable resource to display in the list.
        adapterLogo = new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);
        adapterLogo.setData(R.drawable.img_bulle_password);

        // Re-enabled on every view creation, so a view recreated mid-request starts with the
        // button usable.
        validButton.setEnabled(true);
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validation();
            }
        });
        // The keyboard path checks validButton.isEnabled, so pressing DONE cannot resend while a
        // request is pending.
        codeEditText.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == 255 || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)
                    && validButton.isEnabled()) {
                validation();
            }
            return false;
        });
        codeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The skip button only appears and gets a listener when the arguments ask for it;
        // otherwise it is removed from layout.
        if (displaySkipButton) {
            byPassButton.setVisibility(View.VISIBLE);
            byPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterface != null)
                        mInterface.skipStep();
                }
            });
        } else {
            byPassButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Allow to test the identity
     */
    private void validation() {
        // An empty field shows a local error with code 0 and makes no network call.
        if (codeEditText != null
                && codeEditText.getText() != null
                && !codeEditText.getText().toString().isEmpty()) {
            final String password = codeEditText.getText().toString();
            User user = UserManager.getUser();
            // With no current user nothing happens: no spinner, no request and no message.
            if (user != null) {
                if (loadingView != null)
                    loadingView.setVisibility(View.VISIBLE);
                // Stays disabled after success because the flow moves to the next step; only
                // failure re-enables it.
                validButton.setEnabled(false);
                UserManager.authenticate(user, user.id, password, null, getActivity(), false, new Callback<User>() {
                    @Override
                    public void success(User user) {
                        // The password is kept in the session only after the server accepts it.
                        SessionManager.newInstance().setPassword(password);
                        User currentUser = UserManager.getUser();
                        if (currentUser != null)
                            currentUser.isAuthentLightConnection = false;
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        if (mInterface != null) {
                            mInterface.nextStep();
                        }

                    }

                    @Override
                    public void failure(BREDError error) {
                        // Re-enabled so the user can correct the password and retry.
                        validButton.setEnabled(true);
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }
        } else {
            BREDError bredError = new BREDError("Échec de la demande",
                    "Le mot de passe doit être renseigné.",
                    0);
            AlertDialogBuilder.errorDialog(bredError, getActivity());
        }
    }

}
