/*
 * Drives the validation screen for a scanned payment QR code, whose raw parameters arrive in the
 * QRCODE_PARAMS intent extra. onCreate picks the validating user from the live session or from the
 * first saved account. The valid button then walks through an optional space choice and one of
 * three sign-in paths. These are the login fragment when no user is known, a biometric prompt that
 * decrypts a stored challenge with a keystore key, or a password typed on a shuffled numeric
 * keypad. The sign-in paths lead to validAction, which opens the first payment step only for users
 * with activationPaymentQRCode. The fields validatorUser, universSelected and biometricFailed
 * carry state between these callbacks.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Univers;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.fragments.Login.BredSecureFromNotificationFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginIdentifierFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginUserInterface;
import fr.galsavio.fr.ui.fragments.QrcodenewStep1Fragment;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.BredSecurity;
import fr.galsavio.fr.utils.SmsParser;
import fr.galsavio.fr.utils.SpaceManager;
import fr.galsavio.fr.utils.biometric.BiometricCallback;
import fr.galsavio.fr.utils.biometric.BiometricManager;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * Much of the screen state lives in view visibility: a visible authentLayout means the password
 * step has been reached, and a visible listSpace means a space must still be picked. Both the
 * valid button and the space-row listener branch on these visibilities, so hiding or showing those
 * views elsewhere changes which step a tap performs.
 */
public class ActionQRCodeValidationActivity extends BREDActivity {

    /**
     * Lists the spaces the validator may sign into. The valid button fills it only when more than
     * one space qualifies; a tap on a row comes back through the logging listener built in
     * onCreate.
     */
    private QRCodeUserSpaceAdapter mAdapter = null;
    private TextView detailsTitleTextView;
    private EditText passwordEditText;
    private LoadingView loadingView;
    private TextView authentTextView;
    private LinearLayout authentLayout;
    private FrameLayout container;
    private RecyclerView listSpace;
    private AppCompatButton validButton;
    private AppCompatButton cancelButton;
    private AppCompatButton changeSpaceButton;
    /**
     * Assigned each time the certificate-installation fragment is shown, so that onActivityResult
     * can hand it a parsed SMS code. It stays null until one of those flows runs, and
     * onActivityResult then only logs.
     */
    private BredSecureFromNotificationFragment bredSecureFromNotificationFragment = null;

    /**
     * Alias of this activity used inside anonymous callbacks and listeners, where a plain this
     * would name the callback object instead of the screen.
     */
    private ActionQRCodeValidationActivity thisRef;
    /**
     * Raw QR-code parameters from the launching intent, passed unchanged to QrcodenewStep1Fragment
     * by validAction; null when the extra is absent.
     */
    private String linkParam = null;
    /**
     * Key of the space picked in the list, forwarded to every UserManager.authenticate call on
     * this screen. Null means no choice yet: the valid button then builds the list, and the
     * change-space button resets it to null to start over.
     */
    private String universSelected = null;

    /**
     * Custom keypad view, assigned only in activatePasswordField. hideCustomKeyboard and
     * showCustomKeyboard use it directly, so they expect that method to have run first;
     * isCustomKeyboardVisible tolerates null.
     */
    private KeyboardView mKeyboardView;

    /**
     * True from onCreate until onDestroy. Network failure callbacks check it so that errors are
     * not pushed to the error manager or shown in dialogs after the screen has gone.
     */
    private boolean isStillActive = false;

    /**
     * Set by the biometric callbacks when the prompt is unsupported, unavailable or cancelled.
     * While it is true, the space-row listener and the valid-button branches that check it skip
     * the prompt and go to password authentication instead of reopening it.
     */
    private boolean biometricFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isStillActive = true;
        thisRef = this;
        biometricFailed = false;

        setContentView(R.layout.activity_qrcode_validator);

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        container = (FrameLayout) this.findViewById(R.id.content_frame);
        ImageView imageTuto = (ImageView) findViewById(R.id.imageTutoHeader);
        validButton = (AppCompatButton) findViewById(R.id.validButton);
        cancelButton = (AppCompatButton) findViewById(R.id.cancelButton);
        changeSpaceButton = (AppCompatButton) findViewById(R.id.changeSpaceButton);
        detailsTitleTextView = (TextView) findViewById(R.id.detailsTitleTextView);
        authentLayout = (LinearLayout) findViewById(R.id.authentLayout);
        passwordEditText = (EditText) findViewById(R.id.authentEditText);
        authentTextView = (TextView) findViewById(R.id.authentTextView);

        listSpace = (RecyclerView) findViewById(R.id.listSpace);
        listSpace.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Tapping a space row records its key, hides the list and then repeats the decision the
        // valid button would make. If the password area is already visible it authenticates at
        // once, otherwise it only reveals the password area and waits for the next tap on the
        // valid button.
        mAdapter = new QRCodeUserSpaceAdapter(this, new QrcodeUserSpaceListener() {
            @Override
            public void logging(String universKey) {

                universSelected = universKey;

                listSpace.setVisibility(View.GONE);
                changeSpaceButton.setVisibility(View.VISIBLE);
                // A visible password area means the user has already been shown the prompt, so
                // this tap proceeds straight to authentication instead of revealing it again.
                if (authentLayout.getVisibility() == View.VISIBLE) {
                    if (validatorUser != null) {
                        // The validator is the live session user: no new sign-in is needed, so the
                        // action is validated with the session user directly.
                        if (validatorUser.equals(UserManager.getUser())) {
                            validAction(UserManager.getUser());
                        } else {
                            if (CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                                // Biometrics is tried only when a certificate is installed,
                                // fingerPrintUsed finds both the saved challenge and token, the
                                // device reports a TEE, and no earlier prompt on this screen
                                // failed or was cancelled.
                                if (fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE() && !biometricFailed) {
                                    initFingerPrint(validatorUser);
                                } else {
                                    validButton.setVisibility(View.VISIBLE);
                                    authenticateUser();
                                }
                            } else {
                                validButton.setVisibility(View.VISIBLE);
                                authenticateUser();
                            }
                        }
                    } else {
                        validButton.setVisibility(View.VISIBLE);
                        authenticateUser();
                    }
                } else {
                    // First arrival at the password step: the area is only revealed with its
                    // title, and authentication waits for the next tap on the valid button.
                    validButton.setVisibility(View.VISIBLE);
                    authentLayout.setVisibility(View.VISIBLE);
                    detailsTitleTextView.setText("Saisissez votre mot de passe BREDConnect");
                    // A validator flagged bredConnect but without an installed certificate is told
                    // that installation is needed; authenticateUser later routes such a user
                    // through authentBeforeBredSecure, which installs it after a password sign-in.
                    if (validatorUser != null && validatorUser.bredConnect && !CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                        authentTextView.setText("Cette opération nécessite l'installation BREDSecure");
                    }
                }
            }

        });

        listSpace.setAdapter(mAdapter);

        // Returns to space selection: hides the password area and this button, clears the chosen
        // key and makes the valid button INVISIBLE, which keeps its layout space, until a row is
        // tapped again.
        changeSpaceButton.setOnClickListener(v -> {
            authentLayout.setVisibility(View.GONE);
            changeSpaceButton.setVisibility(View.GONE);
            detailsTitleTextView.setText("Veuillez sélectionner l'espace dans lequel vous souhaitez vous connecter.");
            universSelected = null;
            validButton.setVisibility(View.INVISIBLE);
            listSpace.setVisibility(View.VISIBLE);
        });

        // The stepper shows four steps with the first one marked as current for this screen.
        IndexPathBredSecure pathBredSecure = (IndexPathBredSecure) findViewById(R.id.stepper);
        pathBredSecure.setTotalIndex(4);
        pathBredSecure.indexTarget(0, false);
        // Read once at creation; a null value is passed on as is to the first payment step.
        linkParam = getIntent().getStringExtra("QRCODE_PARAMS");

        if (linkParam != null)
            Uri.parse(linkParam);

        detailsTitleTextView.setText(Html.fromHtml("Vous avez <B>scanné une demande de paiement.</B>\n\nConnectez-vous pour voir le détail de l'opération."));

        // Valid button handler. With no known validator it opens the login fragment. Otherwise, on
        // the first tap it gathers the candidate spaces, and on later taps it follows the same
        // authenticate-or-reveal logic as the space-row listener.
        validButton.setOnClickListener(v -> {
            if (validatorUser != null) {

                // No space chosen yet: the candidate list is the validator's main space plus every
                // other space that has a key and is not a service space.
                if (universSelected == null) {
                    ArrayList<Univers> spaces = new ArrayList<>();

                    // The main space is built from the validator's own key with a title from
                    // SpaceManager, and SpaceManager.getItem is called on it before it is listed,
                    // as bind also does for each row.
                    Univers main = new Univers();
                    main.universKey = validatorUser.universKey;
                    main.title = SpaceManager.getTitleFromUnivers(main.universKey);
                    SpaceManager.getItem(main);
                    spaces.add(main);

                    // on ajoute les autres univers si besoin
                    for (Univers univers : validatorUser.otherUnivers) {
                        if (univers.universKey != null) {
                            if (SpaceManager.isNotServiceSpace(univers.universKey)) {
                                spaces.add(univers);
                            }
                        }
                    }

                    // Example: the main space plus two qualifying other spaces gives three
                    // entries, so the list appears and this button hides. With only the main space
                    // the flow goes on without a choice, and universSelected stays null for
                    // authentication.
                    if (spaces.size() > 1) {
                        detailsTitleTextView.setText("Veuillez sélectionner l'espace dans lequel vous souhaitez vous connecter.");
                        validButton.setVisibility(View.INVISIBLE);
                        mAdapter.setData(spaces);
                        listSpace.setVisibility(View.VISIBLE);
                    } else {
                        if (authentLayout.getVisibility() == View.VISIBLE) {
                            if (validatorUser != null) {
                                if (validatorUser.equals(UserManager.getUser())) {
                                    validAction(UserManager.getUser());
                                } else {
                                    if (CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                                        if (fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE() && !biometricFailed) {
                                            initFingerPrint(validatorUser);
                                        } else {
                                            authenticateUser();
                                        }
                                    } else {
                                        authenticateUser();
                                    }
                                }
                            } else {
                                authenticateUser();
                            }
                        } else {
                            // Reveals the password step and, if a certificate is installed and
                            // biometrics qualifies, opens the prompt at once; this check does not
                            // consult biometricFailed, unlike the branches that run when the area
                            // is already visible.
                            authentLayout.setVisibility(View.VISIBLE);
                            detailsTitleTextView.setText("Saisissez votre mot de passe BREDConnect");
                            if (validatorUser != null && validatorUser.bredConnect && !CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                                authentTextView.setText("Cette opération nécessite l'installation BREDSecure");
                            }

                            if (CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                                if (fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE()) {
                                    initFingerPrint(validatorUser);
                                }
                            }
                        }

                    }
                } else {
                    // A space is already chosen: the same decision as in the single-space case
                    // above, applied with the chosen key.
                    if (authentLayout.getVisibility() == View.VISIBLE) {
                        if (validatorUser != null) {
                            if (validatorUser.equals(UserManager.getUser())) {
                                validAction(UserManager.getUser());
                            } else {
                                if (CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                                    if (fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE() && !biometricFailed) {
                                        initFingerPrint(validatorUser);
                                    } else {
                                        authenticateUser();
                                    }
                                } else {
                                    authenticateUser();
                                }
                            }
                        } else {
                            authenticateUser();
                        }
                    } else {
                        authentLayout.setVisibility(View.VISIBLE);
                        detailsTitleTextView.setText("Saisissez votre mot de passe BREDConnect");
                        if (validatorUser != null && validatorUser.bredConnect && !CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                            authentTextView.setText("Cette opération nécessite l'installation BREDSecure");
                        }

                        if (CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
                            if (fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE()) {
                                initFingerPrint(validatorUser);
                            }
                        }
                    }

                }
            } else {
                // No validator known: the full login fragment is placed in content_frame. Its
                // setLogging callback starts the spinner and calls authenticate with the typed
                // identifier and password, while the other interface methods do nothing on this
                // screen.
                LoginIdentifierFragment fragment = new LoginIdentifierFragment(ActionQRCodeValidationActivity.this, R.id.content_frame);
                fragment.setInterface(new LoginUserInterface() {
                    @Override
                    public void setUserSelected(User user) {
                    }

                    @Override
                    public void setLogging(String login, String password) {

                        if (loadingView != null)
                            loadingView.start();

                        authenticate(login, password);
                    }

                    @Override
                    public void setLoggingDemo() {
                    }

                    @Override
                    public void addUser() {
                    }

                    @Override
                    public void reload() {
                    }
                });

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, fragment);
                // Commit the transaction
                fragmentTransaction.commit();

                container.setVisibility(View.VISIBLE);
            }
        });
        cancelButton.setOnClickListener(v -> finish());

        // Chooses the validator. Without a session the first saved account is used, and with none
        // validatorUser stays null, so the valid button will open the login fragment.
        User user = UserManager.getUser();

        if (user == null) {
            // on est pas connecté on regarde si on a un user en persistance
            List<User> savedAccounts = UserManager.getSavedAccounts(this);

            if (savedAccounts != null && !savedAccounts.isEmpty()) {
                validatorUser = savedAccounts.get(0);
            }

        } else {
            // Session user with an installed certificate and usable biometrics: adopted as
            // validator and prompted at once. With a certificate but no biometrics it is adopted
            // and left for the password step.
            if (CertificatManager.isUserCertificateInstalled(thisRef, user) && fingerPrintUsed(user) && BredSecurity.isDeviceHasTEE()) {
                validatorUser = user;

                initFingerPrint(validatorUser);
            } else {
                // No certificate: validatorUser is not set here, and authenticateUser runs during
                // creation; with the field still empty it shows the enter-password dialog.
                if (!CertificatManager.isUserCertificateInstalled(thisRef, user)) {
                    authenticateUser();
                } else {
                    validatorUser = user;
                }
            }
        }

        // Shows the validator's trimmed first and last name, so prenom and nom are expected to be
        // non-null on any user chosen above.
        if (validatorUser != null) {
            TextView userNameTextView = (TextView) findViewById(R.id.userNameTextView);
            userNameTextView.setText(validatorUser.prenom.trim() + " " + validatorUser.nom.trim());
        }
    }


    /**
     * User whose credentials sign the operation. It is set in onCreate or after a login in
     * retrieveUser, and read by every authentication path and by the button handlers.
     */
    private User validatorUser = null;

    /**
     * Login path used from the login fragment: signs in with the typed identifier and password for
     * the chosen space, then hands the result to retrieveUser to load the full profile.
     */
    private void authenticate(String _login, String _password) {

        Log.e("AUTHENT", "login : " + _login);

        Log.e("QRCODE", "Authent 1");

        // No existing user and no certificate token are passed here, unlike the calls made for a
        // known validator elsewhere in this class.
        UserManager.authenticate(null, _login, _password, null, this, universSelected, false, new Callback<User>() {

            @Override
            public void success(User result) {
                // The certificate installed next logs in with the session's password, as after the app's own login.
                SessionManager.newInstance().setPassword(_password);
                retrieveUser(result);
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.stop();

                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });
    }

    /**
     * Reloads the user after login, copies the login result's light-auth, bredsecure and
     * fingerprint flags onto it along with the token saved for its cleTechnique, then adopts it as
     * validator and checks its QR payment permission.
     */
    private void retrieveUser(User _currentUser) {

        UserManager.retrieveUser(true, new Callback<User>() {
            @Override
            public void success(User cachedUser) {
                // Only a non-null reloaded user continues the flow; the flags are copied only when
                // the login result is also non-null.
                if (cachedUser != null) {
                    if (_currentUser != null) {

                        String tokenLight = BiometricUtils.getSavedToken(_currentUser.cleTechnique, thisRef);

                        // on met à jour le cachedUser avec les dernière feature
                        cachedUser.isAuthentLight = _currentUser.isAuthentLight;
                        cachedUser.bredsecure = _currentUser.bredsecure;
                        cachedUser.lightToken = tokenLight;
                        cachedUser.displayFingerPrint = _currentUser.displayFingerPrint;
                    }

                    if (loadingView != null)
                        loadingView.stop();

                    // Adopted as validator and stored through UserManager.saveCurrentUser before
                    // the permission check, so the later sign-in calls act on this account.
                    validatorUser = cachedUser;
                    UserManager.saveCurrentUser(thisRef, validatorUser);

                    // Removes the login fragment's views from the frame before checkActivation
                    // places the next fragment there.
                    container.removeAllViews();

                    checkActivation(validatorUser);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.close();

                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });
    }

    /**
     * Users allowed to pay by QR code get the certificate-installation fragment, whose success
     * callback validates the action; failure of the installation does nothing. Other users get a
     * mandatory alert whose button closes the screen.
     */
    private void checkActivation(final User _user) {

        if (_user != null && _user.activationPaymentQRCode) {

            // Stored in the field so onActivityResult can pass it an SMS code during installation.
            bredSecureFromNotificationFragment = BredSecureFromNotificationFragment.newInstance(true);
            bredSecureFromNotificationFragment.setBredSecureInterface(new BredSecureFromNotificationFragment.BredSecureInterface() {
                @Override
                public void installationCertificationFailed() {
                }

                @Override
                public void installationCertificationOk() {
                    validAction(_user);
                }
            });

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.content_frame, bredSecureFromNotificationFragment);
            // Commit the transaction
            fragmentTransaction.commit();

            container.setVisibility(View.VISIBLE);
        } else {

            AlertDialogBuilder.createSimpleMandatoryAlertDialog(this,
                    "Echec de la demande",
                    "Vous n'avez pas la permission d'utiliser cette fonctionnalité.",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    // Function to know if the device supports Fingerprint and user has already saved one
    private boolean fingerPrintUsed(final User _user) {
        // biometric only for SDK >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && _user != null) {

            // Stays true until a non-empty light token is found for the user's cleTechnique.
            boolean isEmpty = true;

            // Reads the encrypted challenge saved for this user; the method returns true only on
            // API 23 or later when both this challenge and the light token are non-empty. Example:
            // a challenge present but an empty token returns false, even on a device with a
            // fingerprint sensor.
            String savedCertif = CertifUtils.getSavedSecureCertif(_user.cleTechnique, "challenge", thisRef);

            if (savedCertif != null && !savedCertif.isEmpty()) {

                String tokenLight = BiometricUtils.getSavedToken(_user.cleTechnique, thisRef);

                if (tokenLight != null && !tokenLight.isEmpty()) {
                    isEmpty = false;
                }

                if (!isEmpty || hasFingerprint(this)) {
                    if (!isEmpty && !savedCertif.isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opens the biometric prompt for the given user; every caller passes validatorUser. Below API
     * 23 it returns at once without prompting, and the return value is always true. Success
     * decrypts the stored challenge in checkTokenLight, while unavailability or cancellation falls
     * back to the password keypad and sets biometricFailed.
     */
    public boolean initFingerPrint(final User _selectedUser) {

        // biometric only for SDK >= 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // The prompt subtitle names the user being authenticated, so that user must not be null.
        String subtitle = _selectedUser.prenom + " " + _selectedUser.nom;

        BiometricManager.BiometricBuilder biometricBuilder = new BiometricManager.BiometricBuilder(this)
                .setTitle("Authentification")
                .setSubtitle(subtitle)
                .setDescription("Merci d'utiliser le capteur biométrique afin de vérifier votre identité")
                .setNegativeButtonText("Annuler");

        BiometricManager biometricManager = biometricBuilder.build();
        biometricManager.authenticate(new BiometricCallback() {
            @Override
            public void onSdkVersionNotSupported() {
                Toast.makeText(thisRef, "Version Android non compatible.", Toast.LENGTH_LONG).show();

                // on active le clavier et le bouton bredSecure
                activatePasswordField();
                // Marking the failure keeps the next valid-button tap on the password path instead
                // of reopening a prompt that cannot work.
                biometricFailed = true;
            }

            @Override
            public void onBiometricAuthenticationNotSupported() {
                Toast.makeText(thisRef, "Système d'authentification biométrique non fonctionnel.", Toast.LENGTH_LONG).show();

                // on active le clavier et le bouton bredSecure
                activatePasswordField();
                biometricFailed = true;
            }

            @Override
            public void onBiometricAuthenticationNotAvailable() {
                Toast.makeText(thisRef, "Aucun enregistrement d'authentification biométrique trouvé.", Toast.LENGTH_LONG).show();

                // on active le clavier et le bouton bredSecure
                activatePasswordField();
                biometricFailed = true;
            }

            // Permission, internal errors, single failed reads, help messages and errors are all
            // ignored here, leaving the prompt in control and biometricFailed unchanged.
            @Override
            public void onBiometricAuthenticationPermissionNotGranted() {
            }

            @Override
            public void onBiometricAuthenticationInternalError(String error) {
            }

            @Override
            public void onAuthenticationFailed() {
            }

            @Override
            public void onAuthenticationCancelled() {
                // on active le clavier et le bouton bredSecure
                activatePasswordField();
                biometricFailed = true;
            }

            @Override
            public void onAuthenticationSuccessful() {
                if (_selectedUser != null)
                    checkTokenLight(_selectedUser);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
            }
        });

        return true;
    }

    // region bredsecure

    @TargetApi(Build.VERSION_CODES.M)
    public void checkTokenLight(final User _user) {

        // Biometric path: the saved challenge is decrypted with the keystore private key stored
        // under SymKey_ followed by cleTechnique, then hex-encoded into a signature. The signature
        // is exchanged for a certificate auth token, and both are used to authenticate the
        // validator.
        String cipherTextString = CertifUtils.getSavedSecureCertif(_user.cleTechnique, "challenge", ActionQRCodeValidationActivity.this);

        // No saved challenge: an error dialog is shown and the method stops before touching the
        // keystore.
        if (cipherTextString == null) {
            AlertDialogBuilder.createSimpleAlertDialog(this,
                    "Échec de la demande",
                    "Erreur lors de l'authentification par empreinte, pas de token d'authentification trouvé.",
                    null
            );

            return;
        }

        // biometric only for SDK >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);

            String savedCertif = cipherTextString;

            if (savedCertif != null && !savedCertif.isEmpty()) {

                try {
                    String alias = "SymKey_" + _user.cleTechnique;
                    KeyStore keyStore;
                    // AndroidKeyStore must be loaded, with a null parameter, before its entries
                    // can be read.
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    // The cast expects the alias to hold a private key entry; when the entry is
                    // missing, getEntry returns null and the resulting exception lands in the
                    // catch below with a generic error.
                    PrivateKey key = ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getPrivateKey();

                    // RSA with PKCS#1 v1.5 padding; the decryption only succeeds if the stored
                    // challenge was encrypted with the matching public key and padding.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

                    cipher.init(Cipher.DECRYPT_MODE, key);

                    // The stored challenge is Base64 text; decoding yields the raw cipher block
                    // that doFinal decrypts.
                    byte[] cipherData = Base64.decode(cipherTextString);
                    byte[] vals = cipher.doFinal(cipherData);

                    StringBuilder sb = new StringBuilder();

                    // Lowercase hex with two characters per byte: byte -1 becomes 0xFF & -1 = 255,
                    // written ff, and byte 10 gives a, padded to 0a. Example: the bytes 0x01,
                    // 0xAB, 0xFF produce 01abff.
                    for (byte data : vals) {
                        String hex = Integer.toHexString(0xFF & data);
                        if (hex.length() == 1) {
                            // could use a for loop, but we're only dealing with a single byte
                            sb.append('0');
                        }
                        sb.append(hex);
                    }

                    // This hex string is both the input to the token request and the credential
                    // passed to authenticate in place of a password.
                    final String signature = sb.toString();

                    CertificatManager.getCertifAuthToken(signature, _user.cleTechnique, _user.numeroContratIpab, _user.nom, _user.oldUser, getBaseContext(), new Callback<String>() {
                        @Override
                        public void success(String status) {
                            String authToken = status;

                            App.setAuthentType(2);
                            _user.displayFingerPrint = true;

                            Log.e("QRCODE", "Authent 2");

                            // Authenticates validatorUser rather than the _user argument; they are
                            // the same object because initFingerPrint is always called with
                            // validatorUser. The signature stands where a password would go,
                            // together with the token just received.
                            UserManager.authenticate(
                                    validatorUser,
                                    validatorUser.id,
                                    signature,
                                    authToken,
                                    thisRef,
                                    universSelected, false, new Callback<User>() {
                                        @Override
                                        public void success(User status) {
                                            App.statLogin("BiometricSecure", true);
                                            App.statLogin("BiometricSecureNotif", true);

                                            // validAction runs before the spinner hides and either
                                            // opens the first payment step or shows the permission
                                            // dialog.
                                            validAction(status);

                                            if (loadingView != null)
                                                loadingView.setVisibility(View.GONE);

                                            container.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void failure(BREDError error) {
                                            App.statLogin("BiometricSecure", false);
                                            App.statLogin("BiometricSecureNotif", false);

                                            // Errors are reported only while the screen lives; a
                                            // null error falls back to a dialog whose button
                                            // closes the whole task through dismissDialogListener.
                                            if (isStillActive && getErrorManager() != null) {
                                                if (error != null) {
                                                    getErrorManager().addErrorMessage(error);
                                                } else {
                                                    AlertDialogBuilder.createSimpleAlertDialog(
                                                            ActionQRCodeValidationActivity.this,
                                                            "Échec de la demande",
                                                            "L'authentification a échoué.",
                                                            dismissDialogListener
                                                    );

                                                }

                                            }

                                            // The password field is cleared so any next attempt
                                            // starts from empty.
                                            if (passwordEditText != null)
                                                passwordEditText.setText("");

                                            if (loadingView != null)
                                                loadingView.setVisibility(View.GONE);
                                        }

                                    });
                        }

                        @Override
                        public void failure(BREDError error) {

                            // A failed token request reports the error and hides the spinner but
                            // does not fall back to a password sign-in, unlike authenticateUser.
                            if (loadingView != null)
                                loadingView.close();

                            if (isStillActive && getErrorManager() != null) {
                                if (error != null) {
                                    getErrorManager().addErrorMessage(error);
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    // Keystore, cipher or decoding errors all end here with the same generic error
                    // dialog.
                    e.printStackTrace();

                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);

                    AlertDialogBuilder.createSimpleAlertDialog(this,
                            "Échec de la demande",
                            "Erreur lors de l'authentification par empreinte, informations erronées",
                            null
                    );
                }
            } else {
                AlertDialogBuilder.createSimpleAlertDialog(this,
                        "Échec de la demande",
                        "Erreur lors de l'authentification par empreinte, informations erronées",
                        null
                );

                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }
        } else {

            // Reached only below API 23, where this method cannot use the keystore path.
            AlertDialogBuilder.createSimpleAlertDialog(this,
                    "Échec de la demande",
                    "Utilisation du biométrique n'est pas possible pour cette version d'Android.",
                    null
            );
        }
    }

    /**
     * True on API 23 or later when a fingerprint sensor is detected; isHardwareDetected does not
     * check whether any fingerprint is enrolled.
     */
    public static boolean hasFingerprint(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            FingerprintManagerCompat fpm = FingerprintManagerCompat.from(context);

            if (fpm != null && fpm.isHardwareDetected())
                return true;

            return false;
        }
    }

    /**
     * Password path for a validator without an installed certificate: signs in with the typed
     * password alone, stores it in the session, then shows the certificate-installation fragment,
     * whose success validates the action.
     */
    private void authentBeforeBredSecure() {

        if (passwordEditText == null && validatorUser == null) {
            showUserNotRegisterAnymoreMessage();
            return;
        }

        String password = passwordEditText.getText().toString();

        // An empty or too short field shows the "enter your password" message.
        if (password.length() < 6) {
            AlertDialogBuilder.createSimpleAlertDialog(this,
                    "Échec de la demande",
                    "Merci de saisir votre mot de passe.",
                    null);
        } else {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);

            final String _password = password;
            // The token argument is null because this path runs only when authenticateUser found
            // no installed certificate for the validator.
            UserManager.authenticate(
                    validatorUser,
                    validatorUser.id,
                    _password,
                    null,
                    thisRef,
                    universSelected, false, new Callback<User>() {
                        @Override
                        public void success(final User user) {
                            // Stored before the certificate fragment opens, as in authenticate.
                            SessionManager.newInstance().setPassword(_password);

                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }

                            // Kept in the field so onActivityResult can deliver an SMS code to the
                            // installation flow.
                            bredSecureFromNotificationFragment = BredSecureFromNotificationFragment.newInstance(true);
                            bredSecureFromNotificationFragment.setBredSecureInterface(new BredSecureFromNotificationFragment.BredSecureInterface() {
                                @Override
                                public void installationCertificationFailed() {
                                }

                                @Override
                                public void installationCertificationOk() {
                                    validAction(user);
                                }

                            });

                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            fragmentTransaction.replace(R.id.content_frame, bredSecureFromNotificationFragment);
                            // Commit the transaction
                            fragmentTransaction.commit();

                            container.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void failure(BREDError error) {

                            if (isStillActive && getErrorManager() != null) {
                                if (error != null) {
                                    getErrorManager().addErrorMessage(error);
                                } else {
                                    AlertDialogBuilder.createSimpleAlertDialog(
                                            ActionQRCodeValidationActivity.this,
                                            "Échec de la demande",
                                            "L'authentification a échoué.",
                                            dismissDialogListener
                                    );

                                }

                            }

                            if (passwordEditText != null)
                                passwordEditText.setText("");

                            if (loadingView != null)
                                loadingView.setVisibility(View.GONE);
                        }

                    });
        }
    }

    // endregion


    @Override
    public void onBackPressed() {
        // Back first closes the custom keypad; only a press with the keypad hidden leaves the
        // screen.
        if (isCustomKeyboardVisible())
            hideCustomKeyboard();
        else {
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("QRCODE", "----> ACtionQrcodeActivity : onDestroy");

        // Cleared so that pending network callbacks stop reporting errors once the screen is
        // destroyed.
        isStillActive = false;
    }


    /**
     * Switches to password entry on the in-app keypad. It stops the system keyboard opening on
     * focus (API 21 and up), shows the custom keypad on focus or click and hides it on focus loss,
     * submits through authenticateUser on editor actions, and installs a freshly shuffled keypad
     * on each call.
     */
    private void activatePasswordField() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            passwordEditText.setShowSoftInputOnFocus(false);
        }

        authentLayout.setVisibility(View.VISIBLE);

        passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideCustomKeyboard();
            } else {
                showCustomKeyboard(passwordEditText);
            }
        });

        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            // An event-carrying Go action or Enter key submits; the second test covers editor
            // actions delivered without a key event.
            if (event != null && (actionId == EditorInfo.IME_ACTION_GO || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                hideCustomKeyboard();
                authenticateUser();
                return false;
            }

            if (actionId == EditorInfo.IME_MASK_ACTION
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                hideCustomKeyboard();
                authenticateUser();
            }
            return false;
        });

        passwordEditText.setOnClickListener(v -> showCustomKeyboard(v));

        // A new random digit layout is built every time the password field is activated.
        final Keyboard keyboard = generateRandomKeyboard();

        mKeyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        mKeyboardView.setKeyboard(keyboard);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    /**
     * Used by authenticateUser when there is no password field and the validator has no installed
     * certificate.
     */
    private void showNeedCertificateMessage() {
        AlertDialogBuilder.createSimpleAlertDialog(
                this,
                "Impossible de valider l'opération",
                getString(R.string.certificate_missing),
                dismissDialogListener
        );
    }

    private void showUserNotRegisterAnymoreMessage() {
        AlertDialogBuilder.createSimpleAlertDialog(
                this,
                "Impossible de valider l'opération",
                getString(R.string.certificate_deleted_user),
                dismissDialogListener
        );
    }

    /**
     * Password path for a validator with an installed certificate. It requires at least six
     * characters, requests a certificate auth token with the password, and authenticates with
     * both. If the token request fails it still authenticates with the password alone. Validators
     * without a certificate are sent to authentBeforeBredSecure instead.
     */
    private void authenticateUser() {
        if (passwordEditText == null) {
            if (validatorUser == null) {
                showUserNotRegisterAnymoreMessage();
                return;
            }

            if (!CertificatManager.isUserCertificateInstalled(this, validatorUser)) {
                showNeedCertificateMessage();
                return;
            }
        } else if (validatorUser != null) {
            if (!CertificatManager.isUserCertificateInstalled(this, validatorUser)) {
                authentBeforeBredSecure();
                return;
            }
        }

        // Example: an empty field gives length 0 and a five-digit entry gives length 5; both show
        // the enter-password dialog and stop before any request.
        String _password = passwordEditText != null ? passwordEditText.getText().toString() : "";

        if (passwordEditText == null || _password.length() < 6) {
            AlertDialogBuilder.createSimpleAlertDialog(this,
                    "Échec de la demande",
                    "Merci de saisir votre mot de passe.",
                    null);
            return;
        }

        try {

            if (loadingView != null) {
                loadingView.start();
            }

            final String password = _password;

            // The password doubles as the secret for the certificate token request, alongside the
            // validator's technical key, contract number and name.
            CertificatManager.getCertifAuthToken(password,
                    validatorUser.cleTechnique,
                    validatorUser.numeroContratIpab,
                    validatorUser.nom,
                    validatorUser.oldUser,
                    getBaseContext(),
                    new Callback<String>() {
                        @Override
                        public void success(String status) {

                            String authToken = status;

                            Log.e("QRCODE", "Authent 4");

                            UserManager.authenticate(
                                    validatorUser,
                                    validatorUser.id,
                                    password,
                                    authToken,
                                    thisRef,
                                    universSelected, false, new Callback<User>() {
                                        @Override
                                        public void success(User status) {

                                            App.statLogin("Password", true);
                                            App.statLogin("Password_notif", true);
                                            loadingView.close();

                                            // A null result skips validation, though the spinner
                                            // is still closed.
                                            if (status != null)
                                                validAction(status);
                                        }

                                        @Override
                                        public void failure(BREDError error) {

                                            App.statLogin("Password", false);
                                            App.statLogin("Password_notif", false);

                                            if (isStillActive && getErrorManager() != null) {
                                                if (error != null) {
                                                    getErrorManager().addErrorMessage(error);
                                                } else {
                                                    AlertDialogBuilder.createSimpleAlertDialog(
                                                            ActionQRCodeValidationActivity.this,
                                                            "Échec de la demande",
                                                            "L'authentification a échoué.",
                                                            dismissDialogListener
                                                    );

                                                }

                                            }

                                            if (passwordEditText != null)
                                                passwordEditText.setText("");

                                            loadingView.close();
                                        }

                                    });
                        }

                        @Override
                        public void failure(BREDError error) {

                            // Token failure falls back to a password-only sign-in with the same
                            // space and the same statistics labels as the token path.
                            Log.e("QRCODE", "Authent 5");
                            UserManager.authenticate(
                                    validatorUser,
                                    validatorUser.id,
                                    password,
                                    null,
                                    thisRef,
                                    universSelected, false, new Callback<User>() {
                                        @Override
                                        public void success(User status) {

                                            App.statLogin("Password", true);
                                            App.statLogin("Password_notif", true);
                                            loadingView.close();

                                            if (status != null)
                                                validAction(status);
                                        }

                                        @Override
                                        public void failure(BREDError error) {

                                            App.statLogin("Password", false);
                                            App.statLogin("Password_notif", false);

                                            if (isStillActive && getErrorManager() != null) {
                                                if (error != null) {
                                                    getErrorManager().addErrorMessage(error);
                                                } else {
                                                    AlertDialogBuilder.createSimpleAlertDialog(
                                                            ActionQRCodeValidationActivity.this,
                                                            "Échec de la demande",
                                                            "L'authentification a échoué.",
                                                            dismissDialogListener
                                                    );

                                                }

                                            }

                                            if (passwordEditText != null)
                                                passwordEditText.setText("");

                                            loadingView.close();
                                        }

                                    });
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Adapter for the space list: a single view type, rows bound from Univers items, and each row
     * tap forwarded as its universKey to the listener.
     */
    public class QRCodeUserSpaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public BREDActivity mContext;
        /**
         * setData copies the caller's list into this one, so later changes to that list do not
         * alter the rows until setData is called again.
         */
        private ArrayList<Univers> mData = new ArrayList<>();
        private QrcodeUserSpaceListener mListener;

        public QRCodeUserSpaceAdapter(BREDActivity context, QrcodeUserSpaceListener listener) {
            mListener = listener;
            mContext = context;
        }

        public void setData(ArrayList<Univers> data) {
            // Null input leaves the current rows unchanged; an empty list clears them.
            if (data != null) {
                mData.clear();
                mData.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only one row layout is used, so every position reports view type 0.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.space_item_adapter, parent, false);
            return new ViewHolderQRCodeUserSpace(itemView, mContext);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // Every holder comes from onCreateViewHolder, which only creates
            // ViewHolderQRCodeUserSpace, so the cast holds for all positions.
            ViewHolderQRCodeUserSpace vh = (ViewHolderQRCodeUserSpace) viewHolder;
            vh.bind(mData.get(position), mListener);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as item ids.
            return position;
        }

        public class ViewHolderQRCodeUserSpace extends RecyclerView.ViewHolder {

            public View mView;
            public AppCompatTextView mTitle;
            private BredAppCompatTextViewV5ProRegular mIcon;
            private AppCompatTextView mSubtitle;
            private LinearLayout mButtonCell;

            public ViewHolderQRCodeUserSpace(View view, FragmentActivity activity) {
                super(view);
                mTitle = (AppCompatTextView) view.findViewById(R.id.title);
                mIcon = (BredAppCompatTextViewV5ProRegular) view.findViewById(R.id.icon);
                mSubtitle = (AppCompatTextView) view.findViewById(R.id.subtitle);
                mButtonCell = view.findViewById(R.id.buttonCell);

                mView = view;
            }

            /**
             * Fills title, icon glyph, optional subtitle, accessibility description and icon tint
             * from the item, then wires the row tap; a row whose universKey is null ignores taps.
             */
            public void bind(Univers item, QrcodeUserSpaceListener listener) {

                Log.e("QRCODE", "QRCodeUserSpaceAdapter token " + "[title][" + item.title + "][universKey][" + item.universKey + "]");


                if (item != null) {
                    // SpaceManager.getItem is called on the item before its display fields are
                    // read.
                    SpaceManager.getItem(item);
                }

                if (item != null) {

                    if (mButtonCell != null)
                        mButtonCell.setContentDescription(SpaceManager.getTitle(item.title) + " " + item.subtitle);

                    // Concatenating with an empty string turns a null title or picto into the text
                    // null instead of throwing.
                    if (mTitle != null)
                        mTitle.setText("" + item.title);

                    if (mIcon != null)
                        mIcon.setText("" + item.picto);

                    if (mSubtitle != null) {
                        if (item.subtitle != null)
                            mSubtitle.setText("" + item.subtitle);
                    }

                    // API 21 and up tint the view directly, older versions go through ViewCompat;
                    // Color.parseColor expects a #RRGGBB or #AARRGGBB string or a named color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (item.color != null) {
                            ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(item.color));
                            mIcon.setBackgroundTintList(colorState);
                        }
                    } else {
                        if (item.color != null) {
                            ColorStateList colorState = ColorStateList.valueOf(Color.parseColor(item.color));
                            ViewCompat.setBackgroundTintList(mIcon, colorState);
                        }
                    }

                    mView.setOnClickListener(v -> {

                        if (listener != null && item.universKey != null)
                            listener.logging(item.universKey);
                    });
                }
            }
        }
    }

    /**
     * Receives the universKey of a tapped space row; the activity's implementation stores it and
     * moves on to authentication.
     */
    public interface QrcodeUserSpaceListener {
        void logging(String universKey);
    }

    /**
     * Keypad listener that edits whichever EditText has focus at its cursor; with no focused text
     * field, every key is ignored.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {

            View focusCurrent = ActionQRCodeValidationActivity.this.getWindow().getCurrentFocus();
            if (focusCurrent == null || !(focusCurrent instanceof EditText))
                return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Insertion and deletion use the selection start as the cursor; a selected range is
            // not replaced.
            int start = edittext.getSelectionStart();

            // validation
            if (primaryCode == -3) {
                hideCustomKeyboard();
                authenticateUser();
            }

            // delete
            else if (primaryCode == -5) {
                // Removes the character before the cursor, and nothing happens at position 0.
                // Example: text 1234 with the cursor at 4 becomes 123.
                if (editable != null && start > 0) editable.delete(start - 1, start);
            }

            // insert character
            else {
                // Key codes are character codes, so the code 0x37 inserts the digit 7 at the
                // cursor.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    };

    /**
     * Final gate for every sign-in path: users with activationPaymentQRCode get
     * QrcodenewStep1Fragment built from linkParam in relative_content, and others see a mandatory
     * alert whose button closes the screen.
     */
    private void validAction(final User _user) {

        if (_user != null && _user.activationPaymentQRCode) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // go to step 1
            fragmentTransaction.replace(R.id.relative_content, QrcodenewStep1Fragment.newInstance(linkParam));
            fragmentTransaction.commit();
        } else {
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(this,
                    "Echec de la demande",
                    "Vous n'avez pas la permission d'utiliser cette fonctionnalité.",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    /**
     * Uses mKeyboardView without a null test, so activatePasswordField must have run before this
     * is called.
     */
    private void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Shows the keypad and, for a given view, pins the scroll area above it, scrolls toward the
     * view and hides the system keyboard.
     */
    private void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);

        if (v != null) {
            ScrollView scroll = (ScrollView) this.findViewById(R.id.scroll_content);
            // New RelativeLayout parameters replace the scroll view's own, so its parent is
            // expected to be a RelativeLayout; the ABOVE rule keeps the field clear of the keypad.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ABOVE, mKeyboardView.getId());
            scroll.setLayoutParams(lp);
            scroll.scrollTo(0, v.getBaseline());

            ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            // The system keyboard is hidden twice and the window is set to keep it hidden, so only
            // the custom keypad takes input.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean isCustomKeyboardVisible() {
        return (mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE);
    }

    /**
     * Loads the numeric layout and relabels its digit keys, those with codes 0x30 to 0x39, using a
     * shuffled order of 0 to 9, so key positions change each time while each key still types the
     * digit it shows.
     */
    private Keyboard generateRandomKeyboard() {
        Keyboard keyboard;

        keyboard = new Keyboard(this, R.xml.random_numeric_keyboard);


        ArrayList<Keyboard.Key> keyList = new ArrayList<>();
        List<Keyboard.Key> keysKeyboard = keyboard.getKeys();
        for (Keyboard.Key key : keysKeyboard) {
            if (key.codes[0] >= 0x30 && key.codes[0] <= 0x39)
                keyList.add(key);
        }

        // Ten values, consumed in the layout order of the digit keys found above.
        int[] randomValues = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        ShuffleArray(randomValues);

        for (int i = 0; i < keyList.size(); i++) {
            Keyboard.Key key = keyList.get(i);
            int value = randomValues[i];
            key.label = "" + value;
            // Each code is set to the character code of the new label: 0 becomes 0x30 and 7
            // becomes 0x37, matching what onKey inserts.
            switch (value) {
                case 0:
                    key.codes = new int[]{0x30};
                    break;
                case 1:
                    key.codes = new int[]{0x31};
                    break;
                case 2:
                    key.codes = new int[]{0x32};
                    break;
                case 3:
                    key.codes = new int[]{0x33};
                    break;
                case 4:
                    key.codes = new int[]{0x34};
                    break;
                case 5:
                    key.codes = new int[]{0x35};
                    break;
                case 6:
                    key.codes = new int[]{0x36};
                    break;
                case 7:
                    key.codes = new int[]{0x37};
                    break;
                case 8:
                    key.codes = new int[]{0x38};
                    break;
                case 9:
                    key.codes = new int[]{0x39};
                    break;
            }
        }

        return keyboard;
    }

    /**
     * Fisher-Yates shuffle using SecureRandom: each step swaps position i with a random index from
     * 0 to i, so every order is equally likely. Example: with i = 9 and index 3, the values at 3
     * and 9 swap, and position 9 is then fixed.
     */
    private void ShuffleArray(int[] ar) {
        Random rnd = new SecureRandom();

        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            int value = ar[index];
            ar[index] = ar[i];
            ar[i] = value;
        }
    }

    // region Validity

    private DialogInterface.OnClickListener dismissDialogListener = (dialog, id) -> {
        // Closes the whole task: finishAffinity on API 16 to 20 and finishAndRemoveTask from API
        // 21; below API 16 only the dialog closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            finishAffinity();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("DEBUG", "[VALIDITY]onActivityResult VALIDITY");
        Log.e("DEBUG", "[VALIDITY]onActivityResult resultCode : " + resultCode);
        Log.e("DEBUG", "[VALIDITY]onActivityResult requestCode : " + requestCode);

        // Extras are logged by key name only, not by value.
        if (data != null) {
            Bundle bd = data.getExtras();

            if (bd != null) {
                for (String key : bd.keySet()) {
                    Log.e("DEBUG", "[VALIDITY BUNDLE] " + key);
                }
            }

        }

        // Only request code 2 with RESULT_OK and data is handled: SmsParser reads the Play
        // services SMS message extra, and the parsed code goes to the certificate fragment if one
        // is shown.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            String parsedSMS = SmsParser.parseSMS(data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"));

            if (bredSecureFromNotificationFragment != null && parsedSMS != null) {
                bredSecureFromNotificationFragment.setSMS(parsedSMS);
            } else {
                Log.e("DEBUG", "[VALIDITY] bredSecureFromNotificationFragment == null OU ParseSMS == NULL");
            }
        }
    }

    // endregion

}
