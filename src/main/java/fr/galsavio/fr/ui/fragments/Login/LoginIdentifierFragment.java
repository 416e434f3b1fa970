/*
 * Runs the first login screen, where the user types an identifier. The identifier is checked for
 * emptiness and passed to requestConnection, which either calls the demo hook of the
 * LoginUserInterface or adds a LoginPasswordFragment to the container mIdLayoutContainer. The
 * forgotten-identifier button adds a RetrieveIdFragment to the same container. When that succeeds,
 * a RetrieveIdDialogFragment offers to log in with the recovered identifier or to start password
 * recovery through a SafetyNet reCAPTCHA check, a confirmation dialog and
 * UserManager.recupMotDePasse. Handlers use mContext and mIdLayoutContainer, which onCreateView
 * fills, so they only work after the view exists.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.HelpActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.fragments.RetrieveIdDialogFragment;
import fr.galsavio.fr.ui.fragments.RetrieveIdFragment;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginIdentifierFragment extends BREDFragment
{
    /**
     * Set by the constructors that take the activity, else from the host activity when the view
     * is created.
     */
    private BREDActivity            mContext;

    /**
     * A single-row list that shows the logo bubble image through a TutoAdapter; it does not react
     * to the login flow.
     */
    private             ListView            listviewLogo;
    private             TutoAdapter         adapterLogo;
    private AppCompatEditText loginEditText;
    /**
     * Receives the demo-login call and is handed on to each LoginPasswordFragment; while it is
     * null the demo identifier does nothing.
     */
    private LoginUserInterface      mInterface;
    /**
     * Id of the container that the password and retrieve-id fragments are added to. It defaults to
     * R.id.relative_content and is restored from saved state under the key idLayoutContainer.
     */
    private int             mIdLayoutContainer      = R.id.relative_content;

    /**
     * The no-argument constructor is the one the framework uses to recreate the fragment; mContext
     * is then filled in onCreateView and the container id from the saved state.
     */
    public LoginIdentifierFragment()
    {
        super();
    }

    public LoginIdentifierFragment(BREDActivity context)
    {
        super();
        this.mContext   =   context;
    }

    public LoginIdentifierFragment(BREDActivity context, int idLayoutContainer)
    {
        super();
        this.mContext   =   context;
        this.mIdLayoutContainer     =   idLayoutContainer;
    }

    /**
     * True only when UserManager returns a non-null, non-empty list. It reads through
     * getActivity(), so it gives a useful answer only while the fragment is attached; onCreateView
     * calls it twice.
     */
    public boolean hasUsers()
    {
        ArrayList<User> accounts = UserManager.getSavedAccounts(getActivity());
        return accounts != null && !accounts.isEmpty();
    }


    /**
     * Returns this so the call can be chained, e.g. new
     * LoginIdentifierFragment(activity).setInterface(listener).
     */
    public LoginIdentifierFragment setInterface(LoginUserInterface userInterface)
    {
        this.mInterface     =   userInterface;
        return this;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreateView reads, so a recreated fragment keeps adding
        // its children to the original container rather than the default one.
        outState.putInt("idLayoutContainer", mIdLayoutContainer);
    }

    //=================================================================================
    //  MARK: - Override
    //=================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view   =   inflater.inflate(R.layout.fragment_login_identifier, container, false);

        // Restored before any listener below captures mIdLayoutContainer; the current value is the
        // fallback when the key is missing.
        if (savedInstanceState != null)
        {
            mIdLayoutContainer = savedInstanceState.getInt("idLayoutContainer", mIdLayoutContainer);
        }
        // The cast requires the host to be a BREDActivity; otherwise getActivity() would fail here
        // with a ClassCastException.
        if (mContext == null)
        {
            mContext = (BREDActivity) getActivity();
        }

        if(!hasUsers())
        {
            // Without saved accounts, the back key is consumed
            view.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the ACTION_DOWN of the back key is reported as handled; the matching up
                    // event and every other key fall through to normal handling.
                    return event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        loginEditText            =   view.findViewById(R.id.loginEditText);

        listviewLogo           =   (ListView)view.findViewById(R.id.listviewLogo);
        adapterLogo     =   new TutoAdapter(mContext, true);
        listviewLogo.setAdapter(adapterLogo);

        // The adapter is given just one drawable, so the list shows the logo bubble and nothing
        // else.
        adapterLogo.setData(R.drawable.img_bulle_logobred);

        AppCompatButton cancelButton = view.findViewById(R.id.cancelButton);
        // With no saved accounts, cancel is made INVISIBLE, which still keeps its layout space.
        // Otherwise it calls the activity's onBackPressed, guarded against a null mContext.
        if(!hasUsers())
        {
            cancelButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            cancelButton.setOnClickListener((v) ->
            {
                if(mContext != null)
                {
                    mContext.onBackPressed();
                }
            });
        }

        // The first branch catches key events carrying IME_ACTION_GO or the Enter key code; the
        // second catches the remaining calls whose action id is in the list. Both branches return
        // false, so the event stays unconsumed and the editor's default handling for that action
        // still runs.
        loginEditText.setOnEditorActionListener((v, actionId, event) ->
        {
            // Identify if user didn't choose any option in the keyboard (like a physical press on Enter)
            if (event != null && (actionId == EditorInfo.IME_ACTION_GO
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                String login    =   loginEditText.getText().toString();
                // The empty-string test rejects only an empty field; a login made only of spaces
                // is passed on as it is.
                if("".equalsIgnoreCase(login))
                {
                    AlertDialogBuilder.createSimpleAlertDialog(mContext, "Identifiant vide", "Veuillez saisir un identifiant.", null);
                }
                else
                {
                    requestConnection(login);
                }
                return false;
            }

            if (actionId == EditorInfo.IME_MASK_ACTION || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)
            {
                String login    =   loginEditText.getText().toString();
                if("".equalsIgnoreCase(login))
                {
                    AlertDialogBuilder.createSimpleAlertDialog(mContext, "Identifiant vide", "Veuillez saisir un identifiant.", null);
                }
                else
                {
                    requestConnection(login);
                }
            }
            return false;
        });

        // Same check as the keyboard path: empty text shows the alert, and any other text,
        // whitespace included, goes to requestConnection.
        view.findViewById(R.id.changeLoginButton).setOnClickListener((v) ->
        {
            String login    =   loginEditText.getText().toString();
            if("".equalsIgnoreCase(login))
            {
                AlertDialogBuilder.createSimpleAlertDialog(mContext, "Identifiant vide", "Veuillez saisir un identifiant.", null);
            }
            else
            {
                requestConnection(login);
            }
        });

        view.findViewById(R.id.idForgottenButton).setOnClickListener((v) ->
        {
            retreiveId();
        });

        return view;
    }

    //=================================================================================
    //  MARK: - Retreive   ID
    //=================================================================================
    private void retreiveId()
    {
        Log.e("RETRIEVE_ID", "loginidentifierFrag --> retreiveId()");
        RetrieveIdFragment fragment = new RetrieveIdFragment();
        fragment.setRetrieveIdDialogListener(new RetrieveIdFragment.RetrieveIdDialogListener()
        {
            @Override
            public void onSuccess(HashMap<String, Object> params)
            {
                // The map from RetrieveIdFragment must hold the identifier as a String under
                // identifier. The same map is later extended and sent for the password request.
                String identifier = (String) params.get("identifier");
                Log.e("RETRIEVE_ID", "identifier : " + identifier);
                RetrieveIdDialogFragment retrieveIdDialogFragment = RetrieveIdDialogFragment.newInstance(identifier);
                retrieveIdDialogFragment.setRetrieveIdDialogListener(new RetrieveIdDialogFragment.RetrieveIdDialogListener()
                {
                    // Flags the request with doubleParcours and closes the dialog, then asks
                    // SafetyNet for a reCAPTCHA token. The token result decides which dialog
                    // follows.
                    @Override
                    public void retrievePassword()
                    {
                        if (params != null)
                        {
                            params.put("doubleParcours", true);
                            retrieveIdDialogFragment.dismiss();
                            // Each password request builds and connects its own client, with only
                            // the SafetyNet API added.
                            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext);
                            builder.addApi(SafetyNet.API);
                            GoogleApiClient client = builder.build();
                            client.connect();
                            SafetyNet.SafetyNetApi.verifyWithRecaptcha(client, "RECAPTCHA_SITE_KEY_PLACEHOLDER").setResultCallback((SafetyNetApi.RecaptchaTokenResult result) ->
                            {
                                Status status = result.getStatus();
                                // Only a successful status with a non-empty token opens the
                                // confirmation dialog. A successful status with an empty token
                                // shows nothing. Any other status shows an error on the current
                                // activity, if there is one.
                                if ((status != null) && status.isSuccess())
                                {
                                    if (!result.getTokenResult().isEmpty())
                                    {
                                        String tokenResult = result.getTokenResult();

                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                                        alertDialog.setMessage(mContext.getResources().getString(R.string.retrieve_password_resume));
                                        alertDialog.setTitle("Récupération de votre mot de passe");
                                        // Not cancelable, so the dialog closes only through one of
                                        // its three buttons.
                                        alertDialog.setCancelable(false);

                                        // Sends a screen name through App and opens HelpActivity;
                                        // the identifier dialog is left as it is.
                                        alertDialog.setNeutralButton("Joindre un conseiller", (di, i) ->
                                        {
                                            App.getSharedInstance().sendScreenName("Conseiller Screen");
                                            mContext.startActivity(new Intent(mContext, HelpActivity.class));
                                        });

                                        // Confirm stores the token under captchaResponse and sends
                                        // the whole map, which holds identifier, doubleParcours
                                        // and captchaResponse. Success and failure both only
                                        // dismiss the identifier dialog; no result message is
                                        // shown here.
                                        alertDialog.setPositiveButton("Confirmer", (di, i) ->
                                        {
                                            params.put("captchaResponse", tokenResult);
                                            new UserManager().recupMotDePasse(params, new Callback<Object>()
                                            {
                                                @Override
                                                public void success(Object response)
                                                {
                                                    retrieveIdDialogFragment.dismiss();
                                                }

                                                @Override
                                                public void failure(BREDError error)
                                                {
                                                    retrieveIdDialogFragment.dismiss();
                                                }
                                            });
                                        });

                                        alertDialog.setNegativeButton("Annuler", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                retrieveIdDialogFragment.dismiss();
                                            }
                                        });

                                        alertDialog.show();
                                    }
                                }
                                else
                                {
                                    if (App.getCurrentActivity() != null)
                                    {
                                        AlertDialogBuilder.createSimpleAlertDialog(App.getCurrentActivity(), "Échec de la demande", "Une erreur est survenue durant la connexion avec le service reCAPTCHA.", null);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Reached when RetrieveIdFragment passed a null map: the recovered
                            // identifier could not be read, so only an error is shown.
                            AlertDialogBuilder.createSimpleAlertDialog(App.getCurrentActivity(), "Échec de la demande", "Une erreur est survenue. Les informations n'ont pas pu être envoyé.", null);
                        }
                    }

                    @Override
                    public void backToMenu()
                    {
                        // Continues the normal login with the recovered identifier, so the
                        // demo-identifier rule in requestConnection applies here as well.
                        retrieveIdDialogFragment.dismiss();
                        requestConnection(identifier);
                    }
                });
                // The dialog is shown only when an activity with a fragment manager is available;
                // otherwise its listener is never reached.
                if (mContext != null && mContext.getSupportFragmentManager() != null)
                {
                    retrieveIdDialogFragment.show(mContext.getSupportFragmentManager(), "");
                }
            }

            @Override
            public void onFailure(String errorMessage)
            {
                if (mContext != null)
                {
                    // The errorMessage argument is not used; the user always sees the same fixed
                    // text.
                    AlertDialogBuilder.createSimpleAlertDialog(mContext, "Échec de la demande", "Vous ne pouvez récupérer votre identifiant pour le moment", null);
                }
            }
        });
        FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction();
        transaction.add(mIdLayoutContainer, fragment);
        // Because the entry is on the back stack, back removes the RetrieveIdFragment and returns
        // to this screen.
        transaction.addToBackStack("Retreive ID");
        transaction.commit();
    }

    //=================================================================================
    //  MARK: - Utils
    //=================================================================================
    private void requestConnection(String identifier)
    {
        // The exact identifier 999999999 calls setLoggingDemo and opens no password screen; since
        // it has only digits, the case-insensitive match behaves like plain equality.
        if(identifier != null && identifier.equalsIgnoreCase("999999999"))
        {
            if(mInterface != null)
            {
                mInterface.setLoggingDemo();
            }
        }
        else
        {
            // The password fragment is added on top of this one rather than replacing it, and goes
            // on the back stack so back returns here. mInterface is passed along so the next step
            // reports to the same listener.
            FragmentTransaction transactionPassword = mContext.getSupportFragmentManager().beginTransaction();
            transactionPassword.addToBackStack("frag_logging");
            LoginPasswordFragment passwordFragment  =   LoginPasswordFragment.newInstance(identifier, mIdLayoutContainer);
            passwordFragment.setInterface(mInterface);
            transactionPassword.add(mIdLayoutContainer, passwordFragment);
            transactionPassword.commit();
        }
    }
}
