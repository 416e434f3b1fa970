/*
 * Runs one onboarding step that turns on fingerprint login, either as a plain token enrolment or
 * as a secure enrolment backed by an installed user certificate. onCreateView builds the screen,
 * and the activation button calls validation. validation may first embed a password screen
 * (light-authentication mode); otherwise it branches on isBioSecure to getBiometricSecure or
 * getBiometric. Both paths store a token through BiometricUtils and the current User through
 * UserManager, then swap the main panel for the success panel; on failure they call deleteToken
 * and re-enable the button. Moving on goes through mInterface when the host set it, otherwise
 * byPass replaces the content frame itself.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BredSecure;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LoginSettingInterface;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.util.HashMap;

public class LoginBiometricFragment extends BREDFragment {

    /**
     * Host callback for moving the onboarding forward or skipping; when null, byPass falls back to
     * its own fragment transaction on R.id.content_frame.
     */
    private LoginSettingInterface mInterface;

    private ListView listviewLogo;
    /**
     * Shows the step's single illustration; its drawable is switched from the plain fingerprint
     * bubble to the "ok" bubble when either enrolment path succeeds.
     */
    TutoAdapter adapterLogo;
    private AppCompatTextView mainMessage;
    AppCompatButton activationButton;
    FrameLayout authentContainer, mainContainer;
    LinearLayout successContainer;
    /**
     * Progress indicator sized from AuthentificationActivity.indexNumber; it is moved to
     * indexTarget with false when the view is built and with true on success.
     */
    IndexPathBredSecure stepper;
    LoadingView loadingView;
    View dotImgSuccess, dotImg;

    /**
     * Read from the "AuthentLight" argument in onCreate. While true, validation asks for
     * credentials first; the embedded password screen clears it in nextStep so the next validation
     * call goes on to enrolment.
     */
    private boolean isAuthentLight = false;

    public void setInterface(LoginSettingInterface mInterface) {
        this.mInterface = mInterface;
    }

    /**
     * @return Vrai si l'utilisateur a déjà activé l'authentification sécurisé biométrique, faux sinon
     */
    public boolean isBioSecure() {

        // Gives true only when a user is stored, their certificate is installed on this device and
        // user.bredConnect is set; a missing user or certificate gives false.
        User user = UserManager.getUser();

        if (user != null) {
            boolean certificateInstalled = CertificatManager.isUserCertificateInstalled(this.getActivity(), user);
            if (!certificateInstalled) {
                return false;
            }
            if (certificateInstalled && user.bredConnect) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created without newInstance; isAuthentLight then
        // keeps its default of false.
        Bundle args = getArguments();
        if (args != null) {
            isAuthentLight = args.getBoolean("AuthentLight", false);
        }
    }

    /**
     * Puts the flag in the arguments Bundle under "AuthentLight", so onCreate can read it back,
     * including after the fragment is recreated.
     */
    public static LoginBiometricFragment newInstance(boolean isAuthentLight) {
        Bundle b = new Bundle();
        b.putBoolean("AuthentLight", isAuthentLight);

        LoginBiometricFragment newFragment = new LoginBiometricFragment();
        newFragment.setArguments(b);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_biometric, container, false);

        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        authentContainer = (FrameLayout) view.findViewById(R.id.authentContainer);
        listviewLogo = (ListView) view.findViewById(R.id.listviewLogo);
        // The adapter starts on the plain fingerprint image; the success callbacks replace it
        // through setData.
        adapterLogo = new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);
        adapterLogo.setData(R.drawable.img_bulle_fingerprint);
        mainContainer = (FrameLayout) view.findViewById(R.id.mainContainer);
        successContainer = (LinearLayout) view.findViewById(R.id.successContainer);
        mainMessage = (AppCompatTextView) view.findViewById(R.id.mainMessage);
        dotImgSuccess = view.findViewById(R.id.dotImgSuccess);
        dotImg = view.findViewById(R.id.dotImg);
        stepper = (IndexPathBredSecure) view.findViewById(R.id.stepper);
        // Both values are read from static fields of AuthentificationActivity at the moment the
        // view is created.
        stepper.setTotalIndex(AuthentificationActivity.indexNumber);
        stepper.indexTarget(AuthentificationActivity.indexTarget, false);

        activationButton = (AppCompatButton) view.findViewById(R.id.activationButton);
        // Disabling the button on click prevents a second request chain while one is running;
        // every failure callback, the catch block and the no-user case re-enable it.
        activationButton.setOnClickListener(v -> {
            activationButton.setEnabled(false);
            validation();
        });

        activationButton.setEnabled(true);
        final String appName = "BRED";
        // The wording depends on isBioSecure: with a certificate-backed setup the message also
        // mentions validating secured operations, and the label names the secure option.
        if (!isBioSecure()) {
            mainMessage.setText("Avec l'empreinte biométrique, je peux ouvrir mon appli " + appName + ".");
            activationButton.setText("Activer l'empreinte biométrique");
        } else {
            mainMessage.setText("Avec l'empreinte biométrique, je peux ouvrir mon appli " + appName + " et valider mes opérations sécurisées");
            activationButton.setText("Activer l'empreinte biométrique sécurisée");
        }

        Button byPassButton = (AppCompatButton) view.findViewById(R.id.byPassButton);
        User user = UserManager.getUser();
        // The skip button is only wired when the stored user has laterActivationTouchID; otherwise
        // it is made INVISIBLE, which keeps its layout space.
        if (user != null && user.laterActivationTouchID) {
            byPassButton.setOnClickListener(v -> {
                // Passer à l'étape suivante
                if (mInterface != null) {
                    // With a host callback, skipping also clears any stored light token, after the
                    // host has been told to skip.
                    mInterface.skipStep();
                    deleteToken();

                } else {
                    // Passer à l'étape suivante
                    byPass();
                }

            });
        } else {
            byPassButton.setVisibility(View.INVISIBLE);
        }

        AppCompatButton nextButton = (AppCompatButton) view.findViewById(R.id.nextButton);
        // Moves forward without touching stored tokens or user state, preferring the host callback
        // and otherwise using byPass.
        nextButton.setOnClickListener(v -> {
            if (mInterface != null) {

                mInterface.nextStep();

            } else {
                // Passer à l'étape suivante
                byPass();
            }

        });

        return view;
    }

    /**
     * Efface le Token enregistré sur le téléphone
     */
    final void deleteToken() {
        // Removes the token from both places it is kept: the saved User (lightToken and
        // isAuthentLight) and BiometricUtils storage keyed by cleTechnique. Every failure callback
        // calls it, so a half-finished enrolment leaves no stored token; with no stored user it
        // does nothing.
        User user = UserManager.getUser();
        if (user != null) {
            user.lightToken = null;
            user.isAuthentLight = false;
            UserManager.saveCurrentUser(getActivity(), user);
            BiometricUtils.deleteSavedToken(user.cleTechnique, getActivity());
        }

    }

    /**
     * Confirmation de l'action.
     */
    private void validation() {

        // Si on est en authentifie léger ==> écran pour demander le secret
        if (isAuthentLight) {
            // Light-authentication path: the container is shown and a LoginAuthentFragment is
            // placed in it. Its second argument is !isAuthentLight, which is false on this path.
            authentContainer.setVisibility(View.VISIBLE);
            User user = UserManager.getUser();
            boolean isSkip = false;
            // isSkip mirrors the skip-button rule from onCreateView, so the embedded screen offers
            // skipping under the same condition.
            if (user != null && user.laterActivationTouchID) {
                isSkip = true;
            }
            LoginAuthentFragment loginAuthentFragment = LoginAuthentFragment.newInstance(isSkip, !isAuthentLight, "Nouveau !");
            loginAuthentFragment.setInterface(new LoginSettingInterface() {
                @Override
                public void nextStep() {
                    // Clearing the flag before calling validation again is what stops it from
                    // reopening this screen; the second call goes on to getBiometricSecure or
                    // getBiometric.
                    isAuthentLight = false;
                    User user = UserManager.getUser();
                    user.displayFingerPrint = true;
                    UserManager.saveCurrentUser(getActivity(), user);
                    validation();
                }

                @Override
                public void skipStep() {
                    // Skipping from the embedded screen takes the same route as this fragment's
                    // own byPass.
                    LoginBiometricFragment.this.byPass();
                }
            });
            FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragTransaction.replace(R.id.authentContainer, loginAuthentFragment);
            fragTransaction.commit();

        } else {
            // A device with an installed certificate and bredConnect gets the certificate-backed
            // enrolment; any other case gets the plain token request.
            if (isBioSecure()) {
                // Si on module la sécurité l'utilisateur doit connaitre son mot de passe.

                getBiometricSecure();
            } else {

                getBiometric();
            }
        }
    }

    /**
     * Méthode utilisé quand on demande une authentification sécurisé
     *
     */
    private void getBiometricSecure() {
        // Without a stored user, the else branch at the end shows a generic error dialog and
        // re-enables the button.
        User user = UserManager.getUser();
        if (user != null) {
            // With no password in the session, a password screen is embedded first; its nextStep
            // sets authentLightAlreadyAsk and calls validation again, which reaches the request
            // chain only if the session password is non-null by then.
            if (SessionManager.newInstance().getPassword() == null) {
                boolean isSkip = false;
                User currentUser = UserManager.getUser();
                if (currentUser != null && currentUser.laterActivationTouchID) {
                    isSkip = true;
                }

                LoginAuthentFragment loginAuthentFragment = LoginAuthentFragment.newInstance(isSkip, !isAuthentLight, "Nouveau !");
                loginAuthentFragment.setInterface(new LoginSettingInterface() {
                    @Override
                    public void nextStep() {
                        isAuthentLight = false;
                        User user = UserManager.getUser();
                        user.authentLightAlreadyAsk = true;
                        UserManager.saveCurrentUser(getActivity(), user);
                        validation();
                    }

                    @Override
                    public void skipStep() {
                        LoginBiometricFragment.this.byPass();
                    }
                });
                FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragTransaction.replace(R.id.authentContainer, loginAuthentFragment);
                fragTransaction.commit();
            } else {

                // The loader stays visible for the whole chain of three requests and is hidden by
                // whichever callback ends it.
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                try {
                    // Three asynchronous calls, each started from the previous success: a
                    // certificate auth token from the session password, cleTechnique,
                    // numeroContratIpab, nom and oldUser; then authenticateSimple with that token;
                    // then generateIMEI and getTokenAccess, which returns a token and a challenge.
                    // A failure at any stage ends the chain.
                    CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab,
                            user.nom, user.oldUser, getActivity(), new Callback<String>() {
                                @Override
                                public void success(final String token) {
                                    UserManager.authenticateSimple(user, user.id, SessionManager.newInstance().getPassword(), token, getActivity(), new Callback<User>() {
                                        @Override
                                        public void success(User object) {
                                            CertificatManager.generateIMEI(getActivity());
                                            CertificatManager.getTokenAccess(user.cleTechnique, SessionManager.newInstance().getPassword(), getActivity(), new Callback<BredSecure>() {
                                                @Override
                                                public void success(BredSecure bredsecure) {

                                                    // All three requests succeeded: the embedded
                                                    // password area and the loader are hidden before the
                                                    // stored state is updated.
                                                    authentContainer.setVisibility(View.GONE);

                                                    if (loadingView != null) {
                                                        loadingView.setVisibility(View.GONE);
                                                    }
                                                    User currentUser = UserManager.getUser();
                                                    Log.e("BIOMETRIC_FRAG", "SAVE CHALLENGE ");
                                                    Log.e("BIOMETRIC_FRAG", "usr.cleTechnique :  " + user.cleTechnique);
                                                    Log.e("BIOMETRIC_FRAG", "CHALLENGE : " + (bredsecure.challenge != null));
                                                    // Token and challenge are both stored under
                                                    // cleTechnique. The user record then gets the token,
                                                    // both light flags cleared and the secure result
                                                    // attached, which marks the account as using secure
                                                    // mode.
                                                    BiometricUtils.saveToken(user.cleTechnique,
                                                            bredsecure.token, getActivity());
                                                    CertifUtils.saveSecureCertif(bredsecure.challenge,
                                                            user.cleTechnique, "challenge", getActivity());
                                                    // The user is loaded again here; if none is stored,
                                                    // token and challenge are still written but the user
                                                    // record is not updated.
                                                    if (currentUser != null) {
                                                        currentUser.lightToken = bredsecure.token;
                                                        currentUser.isAuthentLight = false;
                                                        currentUser.isAuthentLightConnection = false;
                                                        currentUser.bredsecure = bredsecure;
                                                        currentUser.displayFingerPrint = true;
                                                        UserManager.saveCurrentUser(getActivity(), currentUser);
                                                    }

                                                    // Same success swap as in getBiometric: main panel
                                                    // hidden, success panel and success dot shown,
                                                    // normal dot hidden.
                                                    if (mainContainer != null) {
                                                        mainContainer.setVisibility(View.GONE);
                                                    }

                                                    if (dotImgSuccess != null) {
                                                        dotImgSuccess.setVisibility(View.VISIBLE);
                                                    }

                                                    if (dotImg != null) {
                                                        dotImg.setVisibility(View.GONE);
                                                    }

                                                    // Indicateur de progression
                                                    stepper.indexTarget(AuthentificationActivity.indexTarget, true);

                                                    if (successContainer != null) {
                                                        successContainer.setVisibility(View.VISIBLE);
                                                    }

                                                    if (adapterLogo != null) {
                                                        adapterLogo.setData(R.drawable.img_bulle_fingerprint_ok);
                                                    }

                                                    // Stats
                                                    App.statSignup("install_biometric_secure", true);
                                                }

                                                // Failure of the third request: stored tokens are
                                                // cleared, the button re-enabled, a failed stat
                                                // recorded and the loader hidden; the error goes to
                                                // the host activity's error manager only while the
                                                // fragment is still attached.
                                                public void failure(BREDError error) {
                                                    deleteToken();
                                                    activationButton.setEnabled(true);
                                                    // Stats
                                                    App.statSignup("install_biometric_secure", false);

                                                    if (loadingView != null) {
                                                        loadingView.setVisibility(View.GONE);
                                                    }
                                                    if (getActivity() != null) {
                                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                    }
                                                }
                                            });
                                        }

                                        // Failure of authenticateSimple, handled exactly like the
                                        // later failures so the user can retry from the same
                                        // button.
                                        public void failure(BREDError error) {
                                            deleteToken();
                                            activationButton.setEnabled(true);
                                            // Stats
                                            App.statSignup("install_biometric_secure", false);

                                            if (loadingView != null) {
                                                loadingView.setVisibility(View.GONE);
                                            }
                                            if (getActivity() != null) {
                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                            }
                                        }
                                    });
                                }

                                // Failure of the first request, before any token was stored;
                                // deleteToken still runs so earlier leftovers are cleared too.
                                public void failure(BREDError error) {
                                    deleteToken();
                                    activationButton.setEnabled(true);
                                    // Stats
                                    App.statSignup("install_biometric_secure", false);

                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                    if (getActivity() != null) {
                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                    }
                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                }
                            });
                } catch (Exception e1) {
                    // A synchronous exception while starting the chain is reported through a
                    // generic dialog instead of the error manager, and no stat is recorded.
                    activationButton.setEnabled(true);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur lors de l'authentification. Merci de réessayer plus tard.", 0), getActivity());
                    e1.printStackTrace();
                }

            }
        } else {
            // No stored user: nothing is requested; the button comes back and a generic error
            // dialog is shown.
            activationButton.setEnabled(true);
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur lors de l'authentification. Merci de réessayer plus tard.", 0), getActivity());
        }
    }

    /**
     * Méthode utilisé quand on ne demande PAS une authentification sécurisé
     *
     */
    private void getBiometric() {
        // Plain enrolment: one request for an access token that identifies the device, with no
        // certificate or password involved.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // generateIMEI fills the static CertificatManager.imei, which the next lines read, so it
        // has to run before the parameters are built.
        CertificatManager.generateIMEI(getActivity());
        HashMap<String, Object> params = new HashMap<>();
        // The request body has two entries, deviceUuid from that identifier and deviceName from
        // Build.MODEL.
        params.put("deviceUuid", CertificatManager.imei);
        params.put("deviceName", Build.MODEL);
        UserManager.getTokenAccess(params, new Callback<String>() {
            @Override
            public void success(String tokenAccess) {

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                if (authentContainer != null) {
                    authentContainer.setVisibility(View.GONE);
                }
                App.statSignup("install_biometric", true);
                Log.e("DEBUG", "getbiometric token : " + (tokenAccess != null));

                // On success the user gets the token with isAuthentLight set to true, the opposite
                // of the secure path. The token and the user record are saved only when the token
                // is non-null, yet the success screen is shown either way.
                User user = UserManager.getUser();
                if (user != null) {
                    Log.e("DEBUG", "getbiometric USER PAS  NULL");
                    user.lightToken = tokenAccess;
                    user.isAuthentLight = true;
                    user.displayFingerPrint = true;
                    Log.e("DEBUG", "getbiometric token : " + (tokenAccess != null));
                    if (tokenAccess != null) {
                        Log.e("DEBUG", "getbiometric token : SAVE TOKEN : " + user.cleTechnique);
                        BiometricUtils.saveToken(user.cleTechnique, tokenAccess, getActivity());
                        UserManager.saveCurrentUser(getActivity(), user);
                    }
                } else {
                    Log.e("DEBUG", "getbiometric USER NULL");
                }


                // The success swap runs whether or not a user or token was found above.
                if (mainContainer != null) {
                    mainContainer.setVisibility(View.GONE);
                }

                if (successContainer != null) {
                    successContainer.setVisibility(View.VISIBLE);
                }

                if (adapterLogo != null) {
                    adapterLogo.setData(R.drawable.img_bulle_fingerprint_ok);
                }

                if (dotImgSuccess != null) {
                    dotImgSuccess.setVisibility(View.VISIBLE);
                }

                if (dotImg != null) {
                    dotImg.setVisibility(View.GONE);
                }

                // Indicateur de progression
                stepper.indexTarget(AuthentificationActivity.indexTarget, true);
            }

            @Override
            public void failure(BREDError error) {
                // Failure: the button comes back, any stored token is cleared, a failed stat is
                // recorded and the error goes to the host's error manager while the fragment is
                // attached.
                activationButton.setEnabled(true);
                deleteToken();
                App.statSignup("install_biometric", false);


                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Passe à l'étape suivante du processus d'authentification
     */
    private void byPass() {
        // The host callback is preferred. Without one, LoginNotificationFragment replaces
        // R.id.content_frame and the transaction is added to the back stack so Back returns to
        // this step; an exception thrown by replace or commit is caught and ignored.
        if (mInterface != null) {
            mInterface.nextStep();
        } else {
            FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragTransaction.addToBackStack("Seconde étape d'un nouvel utilisateur");
            try {
                fragTransaction.replace(R.id.content_frame, new LoginNotificationFragment(), null).commit();
            } catch (Exception e) {
            }
        }

    }

}
