/*
 * Runs the screen opened from a push notification that asks the user to approve or reject a
 * pending action identified by a uuid. onCreate parses the notification JSON in
 * filterPushNotification, matches its technical key against the session user or the saved
 * accounts, and then offers either a biometric prompt or a password typed on a scrambled on-screen
 * digit pad. Each path ends in UserManager.authenticateSimple, after which the isForValidation
 * flag picks validAction (time, checksum, SSOManager.validAction) or cancelAction. The
 * "DEVICEVALIDATION" context changes the layout to a WebView message and turns a cancel into a
 * confirmed block followed by a new-password fragment. isStillActive stops asynchronous callbacks
 * from raising dialogs once the activity is destroyed.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.SSOManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.fragments.Login.BredSecureFromNotificationFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginNewPasswordFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.BredSecurity;
import fr.galsavio.fr.utils.LoginSettingInterface;
import fr.galsavio.fr.utils.SmsParser;
import fr.galsavio.fr.utils.StringFormatter;
import fr.galsavio.fr.utils.biometric.BiometricCallback;
import fr.galsavio.fr.utils.biometric.BiometricManager;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the notification state in fields shared by the click listeners, the biometric and
 * password paths and the server callbacks, so the order in which they are set in onCreate matters.
 */
public class ActionValidatorActivity extends BREDActivity
{

    /**
     * Intent extra holding the raw JSON payload. Without it, userTechnicalKey stays null,
     * equalsIgnoreCase(null) is false for every user, validatorUser stays null and onCreate ends
     * on the not-registered message.
     */
    public static String KEY_PUSH_INFORMATIONS = "pushInformations";

    /**
     * Action identifier from the payload, sent with every cancel or validation call;
     * validActionWithDate sends nothing while it is null.
     */
    private String uuid;
    /**
     * Technical key from the payload with any "DEVICEVALIDATION-" prefix removed, compared
     * case-insensitively with each user's cleTechnique.
     */
    private String userTechnicalKey;
    /**
     * Set true in onCreate and false in onDestroy; server callbacks check it before adding error
     * messages or opening dialogs.
     */
    private boolean isStillActive;
    private EditText passwordEditText;
    /**
     * Assigned only in activatePasswordField; hideCustomKeyboard and showCustomKeyboard use it
     * without a null check, so they need that method to have run first.
     */
    private KeyboardView mKeyboardView;
    private LoadingView loadingView;
    /**
     * Same object as this, kept so anonymous listeners and callbacks can pass the activity where
     * this would mean the inner class.
     */
    private ActionValidatorActivity thisRef;
    private FrameLayout webviewContainer;
    /**
     * Account whose technical key matches the payload; null means no session or saved account
     * matched.
     */
    private User validatorUser = null;
    private FrameLayout container;
    /**
     * Starts as "TEL" and keeps that value only when the payload fails to parse; after a parse it
     * holds the "context" or "authStrongContext" value, possibly empty.
     */
    private String mContextNotification = "TEL";

    private AppCompatButton validButton;
    private AppCompatButton cancelButton;
    private ImageView imageTutoHeader;
    /**
     * Chooses what runs after a successful authentication: the valid button sets it true, the
     * confirmed block sets it false, so success callbacks call validAction or cancelAction.
     */
    private boolean isForValidation = true;

    /**
     * Confirmation text for blocking, built only in the DEVICEVALIDATION branch of
     * filterPushNotification.
     */
    private String mTextDialogCancel;

    /**
     * Set when the biometric prompt reports it cannot be used or was cancelled, so later button
     * presses go to the password path instead of reopening the prompt.
     */
    private boolean biometricFailed = false;
    /**
     * Kept in a field so onActivityResult can hand an SMS one-time code to the fragment shown by
     * authentBeforeBredSecure.
     */
    private BredSecureFromNotificationFragment bredSecureFromNotificationFragment = null;

    /**
     * Views are looked up first because filterPushNotification edits the buttons, header image and
     * WebView container; the payload is parsed next because the user matching below needs
     * userTechnicalKey.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isStillActive = true;
        thisRef = this;
        biometricFailed = false;
        setContentView(R.layout.activity_action_validator);

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        container = (FrameLayout) findViewById(R.id.content_frame);
        imageTutoHeader = (ImageView) findViewById(R.id.imageTutoHeader);

        validButton = (AppCompatButton) findViewById(R.id.validButton);
        cancelButton = (AppCompatButton) findViewById(R.id.cancelButton);

        webviewContainer = (FrameLayout) findViewById(R.id.webviewContainer);

        // Calling getStringExtra twice reads the same extra; when it is absent, the default
        // layout, button texts and null uuid are kept.
        if(getIntent().getStringExtra(KEY_PUSH_INFORMATIONS) != null){
            filterPushNotification(getIntent().getStringExtra(KEY_PUSH_INFORMATIONS));
        }

        // When the matched user already owns the session, validAction runs with no new check;
        // otherwise biometrics are used if a certificate, a saved token and challenge, and a TEE
        // are present and biometrics have not failed, else authenticateUser.
        validButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                isForValidation = true;
                if(validatorUser != null){
                    if(validatorUser.equals(UserManager.getUser())){
                        validAction();
                    }else{
                        if(CertificatManager.isUserCertificateInstalled(thisRef, validatorUser) && fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE() && !biometricFailed){
                            initFingerPrint(validatorUser);
                        }else{
                            authenticateUser();
                        }
                    }
                }else{
                    authenticateUser();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the DEVICEVALIDATION context a cancel is a block: it needs a confirmation
                // dialog and then the same authentication choice as the valid button, with
                // isForValidation false so success leads to cancelAction.
                if(mContextNotification != null && mContextNotification.equalsIgnoreCase("DEVICEVALIDATION")){
                    isForValidation = false;
                    AlertDialogBuilder.notificationDialog(thisRef, mTextDialogCancel, "Confirmation du blocage", "Je confirme le blocage", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(validatorUser != null){
                                if(validatorUser.equals(UserManager.getUser())){
                                    cancelAction();
                                }else{
                                    if(CertificatManager.isUserCertificateInstalled(thisRef, validatorUser) && fingerPrintUsed(validatorUser) && BredSecurity.isDeviceHasTEE() && !biometricFailed){
                                        initFingerPrint(validatorUser);
                                    }else{
                                        authenticateUser();
                                    }
                                }
                            }else{
                                authenticateUser();
                            }
                        }
                    });

                }else{
                    // Any other context sends the cancel with no callback and closes the screen at
                    // once, with no authentication and no result handling.
                    SSOManager ssoManager = new SSOManager();
                    ssoManager.cancelAction(uuid, mContextNotification, null);
                    finish();
                }
            }
        });

        //récupérer l'utilisateur correspondant à la clé technique
        User currentUser =  UserManager.getUser();
        // The session user matches. With certificate, saved credentials and TEE it only becomes
        // validatorUser and the prompt waits for a button press. Without a certificate,
        // authenticateUser runs while validatorUser is still null and no password field exists, so
        // its first branch shows the not-registered message.
        if(currentUser != null && currentUser.cleTechnique.equalsIgnoreCase(userTechnicalKey)) {
            if (CertificatManager.isUserCertificateInstalled(this, currentUser) && fingerPrintUsed(currentUser) && BredSecurity.isDeviceHasTEE()) {
                validatorUser = currentUser;
            } else {
                if(!CertificatManager.isUserCertificateInstalled(this, currentUser)) {
                    authenticateUser();
                }else{
                    validatorUser = currentUser;
                }
            }
        }else {
            // Otherwise the saved accounts are scanned and the first case-insensitive key match is
            // kept.
            ArrayList<User> userArrayList = UserManager.getSavedAccounts(this);
            for (User user : userArrayList) {
                if (user.cleTechnique.equalsIgnoreCase(userTechnicalKey)) {
                    validatorUser = user;
                    break;
                }
            }

            // fingerPrintUsed returns false for a null user, so saveToken is false when nothing
            // matched.
            boolean saveToken = fingerPrintUsed(validatorUser);
            boolean isCertifInstalled = CertificatManager.isUserCertificateInstalled(this, validatorUser);

            if (validatorUser == null){
                showUserNotRegisterAnymoreMessage();
            } else if(isCertifInstalled && saveToken && BredSecurity.isDeviceHasTEE()) {
                initFingerPrint(validatorUser);
                activatePasswordField();
            } else {
                activatePasswordField();
            }
        }
        // Names are trimmed separately and joined with one space, e.g. " Ann " and "Lee " become
        // "Ann Lee".
        if(validatorUser != null)
            ((TextView)this.findViewById(R.id.userNameTextView)).setText(validatorUser.prenom.trim()+" "+validatorUser.nom.trim());
    }

    /**
     * Unlike the plain cancel in the click listener, this waits for the server: success leads to
     * cancelActionDialog, failure shows an error dialog and keeps the screen open.
     */
    private void cancelAction() {
        SSOManager ssoManager = new SSOManager();
        ssoManager.cancelAction(uuid, mContextNotification, new Callback<Boolean>() {
            public void success(Boolean result) {
                cancelActionDialog();
            }

            public void failure(BREDError error) {
                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });
    }

    /**
     * Returns true only on API 23 or later with a non-null user that has both a non-empty saved
     * "challenge" certificate and a non-empty saved biometric token; all other cases return false.
     */
    private boolean fingerPrintUsed(User clientMobileUser) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (clientMobileUser != null) {
                boolean certifSaved = false;
                String savedCertif = CertifUtils.getSavedSecureCertif(clientMobileUser.cleTechnique, "challenge", thisRef);
                if (savedCertif != null && !savedCertif.isEmpty()) {
                    certifSaved = true;
                }

                boolean savedToken = false;
                String token = BiometricUtils.getSavedToken(clientMobileUser.cleTechnique, thisRef);
                if(token != null && !token.isEmpty()){
                    savedToken = true;
                }

                if(!savedToken && !hasFingerprint(this)) {
                    return false;
                }

                if(!savedToken || !certifSaved){
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a prompt subtitled with the user's name. The three "not usable" callbacks show a
     * toast, then like a cancel they reveal the password field and set biometricFailed; success
     * goes to checkTokenLight. Returns true in every case, including below API 23 where no prompt
     * is shown.
     */
    public boolean initFingerPrint(final User clientMobileUser) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String text = clientMobileUser.prenom+" "+clientMobileUser.nom;

            BiometricManager.BiometricBuilder builder = new BiometricManager.BiometricBuilder(this);
            builder.setTitle("Authentification");
            builder.setSubtitle(text);
            builder.setDescription("Merci d'utiliser le capteur biométrique afin de vérifier votre identité");
            builder.setNegativeButtonText("Annuler");
            BiometricManager mBiometricManager = builder.build();

            // The callbacks are asynchronous; the method returns before the user touches the
            // sensor.
            mBiometricManager.authenticate(new BiometricCallback() {
                @Override
                public void onSdkVersionNotSupported() {
                    Toast.makeText(thisRef, "Version Android non compatible.", Toast.LENGTH_LONG).show();
                    activatePasswordField();
                    biometricFailed = true;
                }

                @Override
                public void onBiometricAuthenticationNotSupported() {
                    Toast.makeText(thisRef, "Système d'authentification biométrique non fonctionnel.", Toast.LENGTH_LONG).show();
                    activatePasswordField();
                    biometricFailed = true;
                }

                @Override
                public void onBiometricAuthenticationNotAvailable() {
                    Toast.makeText(thisRef, "Aucun enregistrement d'authentification biométrique trouvé.", Toast.LENGTH_LONG).show();
                    activatePasswordField();
                    biometricFailed = true;
                }

                @Override
                public void onBiometricAuthenticationInternalError(String error) {

                }

                @Override
                public void onAuthenticationFailed() {

                }

                // Cancelling shows no toast but switches to the password path the same way as the
                // unsupported cases.
                @Override
                public void onAuthenticationCancelled() {
                    activatePasswordField();
                    biometricFailed = true;
                }

                // At the shown call sites clientMobileUser is always validatorUser, so the later
                // authenticateSimple call passes that same user's id.
                @Override
                public void onAuthenticationSuccessful() {
                    if(clientMobileUser != null){
                        checkTokenLight(clientMobileUser);
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                }

                @Override
                public void onBiometricAuthenticationPermissionNotGranted() {

                }
            });
        }
        return true;
    }

    /**
     * Uses the saved challenge as the credential: it is decrypted with the user's key from the
     * Android keystore, hex-encoded, exchanged for a certificate token and then used in place of a
     * password for the session login, after which the chosen action runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkTokenLight(final User clientMobileUser) {

        String challenge = CertifUtils.getSavedSecureCertif(clientMobileUser.cleTechnique, "challenge", this);
        // A missing challenge stops here, before the loading view is shown, so nothing needs
        // hiding.
        if(challenge == null){
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Erreur lors de l'authentification par empreinte, pas de token d'authentification trouvé.", null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(loadingView != null)
                loadingView.setVisibility(View.VISIBLE);

            // An empty challenge gets the "wrong information" dialog in the else branch below.
            if (challenge != null && !challenge.isEmpty()){
                try {
                    // The key alias is "SymKey_" plus the technical key, e.g. "SymKey_ABC" for key
                    // "ABC"; the entry is read as an RSA private key.
                    String alias = "SymKey_" + clientMobileUser.cleTechnique;
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    // A missing alias or an entry of another type fails in the cast or in
                    // getPrivateKey, and the catch below shows the error dialog and hides the
                    // loading view.
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
                    PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] dataBytes = cipher.doFinal(Base64.decode(challenge));

                    // Each byte is masked with 0xFF so it reads as 0 to 255 and is written as two
                    // lowercase hex digits: byte -1 becomes "ff", byte 10 becomes "a" padded to
                    // "0a". The string is twice as long as the byte array.
                    StringBuilder sb = new StringBuilder();
                    for (byte b : dataBytes) {
                        String hex = Integer.toHexString(0xFF & b);
                        if (hex.length() == 1){
                            sb.append('0');
                        }
                        sb.append(hex);
                    }

                    final String hexString = sb.toString();

                    // The hex string stands in for the password here and again in
                    // authenticateSimple below; it is final so both callbacks can use it.
                    CertificatManager.getCertifAuthToken(hexString, clientMobileUser.cleTechnique, clientMobileUser.numeroContratIpab, clientMobileUser.nom, clientMobileUser.oldUser, getBaseContext(), new Callback<String>() {
                        public void success(String result) {
                            App.setAuthentType(2);
                            // Set before the session login so the user object passed to
                            // authenticateSimple carries the flag.
                            clientMobileUser.displayFingerPrint = true;

                            UserManager.authenticateSimple(clientMobileUser, validatorUser.id, hexString, result, thisRef, new Callback<User>() {
                                @Override
                                public void success(User result) {
                                    App.statLogin("BiometricSecure", true);
                                    App.statLogin("BiometricSecureNotif", true);
                                    // The action is started before the loading view is hidden;
                                    // validAction restarts the same loading view for its own
                                    // calls.
                                    if(isForValidation)
                                        validAction();
                                    else
                                        cancelAction();

                                    if(loadingView != null)
                                        loadingView.setVisibility(View.GONE);

                                    container.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void failure(BREDError error) {
                                    App.statLogin("BiometricSecure", false);
                                    App.statLogin("BiometricSecureNotif", false);
                                    // A null error gets a generic dialog whose OK closes the task
                                    // through dismissDialogListener; a non-null one goes to the
                                    // error manager.
                                    if(isStillActive && getErrorManager() != null) {
                                        if (error != null) {
                                            getErrorManager().addErrorMessage(error);
                                        } else {
                                            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                        }
                                    }

                                    if (passwordEditText != null)
                                        passwordEditText.setText("");
                                    if(loadingView != null)
                                        loadingView.setVisibility(View.GONE);

                                }
                            });
                        }

                        // On token failure the loading view is closed; a null error shows nothing
                        // and the screen stays as it is.
                        public void failure(BREDError error) {
                            if(loadingView != null)
                                loadingView.close();
                            if(isStillActive && getErrorManager() != null && error != null)
                                getErrorManager().addErrorMessage(error);

                        }
                    });
                } catch (Exception e) {
                    // Any keystore, cipher or decoding exception ends here with a generic error
                    // dialog.
                    e.printStackTrace();
                    if(loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Erreur lors de l'authentification par empreinte, informations erronées", null);
                }
            }else{
                AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Erreur lors de l'authentification par empreinte, informations erronées", null);
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);

            }
        }else{
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Utilisation du biométrique n'est pas possible pour cette version d'Android.", null);
        }
    }

    /**
     * True only on API 23 or later when fingerprint hardware is detected; enrolled fingerprints
     * are not checked.
     */
    public static boolean hasFingerprint(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(ctx);

            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()){
                return true;
            }
        }
        return false;
    }


    /**
     * Used when a password field exists but the user has no installed certificate. The password
     * logs the user in, then a certificate installation fragment is shown; once it reports success
     * the pending valid or cancel action runs.
     */
    private void authentBeforeBredSecure() {
        if((passwordEditText != null || validatorUser != null)) {
            final String password = passwordEditText.getText().toString();
            // Passwords shorter than six characters are refused locally: "12345" shows the
            // enter-password dialog, "123456" goes to the server.
            if (password.length() >= 6) {

                if(loadingView != null)
                    loadingView.setVisibility(View.VISIBLE);

                try {
                    CertificatManager.getCertifAuthToken(password, validatorUser.cleTechnique, validatorUser.numeroContratIpab, validatorUser.nom, validatorUser.oldUser, getBaseContext(), new Callback<String>() {
                        public void success(final String token) {
                            // Logs the user id at error level.
                            Log.e("ActionValidator", "authentBeforeBredSecure validatorUser.id : " + validatorUser.id);
                            UserManager.authenticateSimple(validatorUser, validatorUser.id, password, token, thisRef, new Callback<User>() {
                                @Override
                                public void success(User result) {

                                    if(loadingView != null)
                                        loadingView.setVisibility(View.GONE);

                                    // Stored in the field so an SMS code received in
                                    // onActivityResult can reach this fragment.
                                    bredSecureFromNotificationFragment = BredSecureFromNotificationFragment.newInstance(true);
                                    bredSecureFromNotificationFragment.setBredSecureInterface(new BredSecureFromNotificationFragment.BredSecureInterface() {
                                        @Override
                                        public void installationCertificationOk() {
                                            if(isForValidation)
                                                validAction();
                                            else
                                                cancelAction();
                                        }

                                        // A failed installation leaves the fragment on screen with
                                        // no further step.
                                        @Override
                                        public void installationCertificationFailed() {

                                        }
                                    });

                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    // The fragment replaces whatever is in content_frame, and the
                                    // container is made visible below so it can be seen.
                                    ft.replace(R.id.content_frame, bredSecureFromNotificationFragment);
                                    ft.commit();

                                    container.setVisibility(View.VISIBLE);


                                }

                                @Override
                                public void failure(BREDError error) {
                                    if(isStillActive && getErrorManager() != null) {
                                        if (error != null) {
                                            getErrorManager().addErrorMessage(error);
                                        } else {
                                            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                        }
                                    }

                                    if (passwordEditText != null)
                                        passwordEditText.setText("");
                                    if(loadingView != null)
                                        loadingView.setVisibility(View.GONE);

                                }
                            });
                        }

                        // Unlike authenticateUser, a token failure here does not retry the login
                        // without a token; it only reports the error.
                        public void failure(BREDError error) {
                            if(loadingView != null)
                                loadingView.setVisibility(View.GONE);
                            if(isStillActive && getErrorManager() != null) {
                                if (error != null) {
                                    getErrorManager().addErrorMessage(error);
                                } else {
                                    AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "L'authentification a échoué.", null);
                                }
                            }
                        }

                    });
                } catch (Exception e) {
                }
            } else {
                String message = "Merci de saisir votre mot de passe.";
                AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", message, null);
            }
        }else{
            showUserNotRegisterAnymoreMessage();
        }
    }


    /**
     * Closes the whole task: finishAffinity on API 16 to 20, finishAndRemoveTask on 21 and later;
     * below 16 the click does nothing.
     */
    private DialogInterface.OnClickListener dismissDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAffinity();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                finishAndRemoveTask();
        }
    };

    /**
     * Back first hides the custom keypad if it is visible; only a press with the keypad hidden
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (isCustomKeyboardVisible())
            hideCustomKeyboard();
        else
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later server callbacks see false and skip their dialogs and error messages.
        isStillActive = false;
    }

    /**
     * Shows the password area and wires it to the scrambled keypad. It may run again after a
     * biometric fallback; each call re-registers the listeners and builds a new keypad with a
     * fresh digit order.
     */
    private void activatePasswordField() {
        LinearLayout authentLayout = (LinearLayout) findViewById(R.id.authentLayout);
        passwordEditText = (EditText) findViewById(R.id.authentEditText);
        // setShowSoftInputOnFocus exists from API 21; on older versions showCustomKeyboard hides
        // the system keyboard instead.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            passwordEditText.setShowSoftInputOnFocus(false);
        }

        authentLayout.setVisibility(View.VISIBLE);

        // Focus alone toggles the keypad, so leaving the field hides it and entering it shows it.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideCustomKeyboard();
                } else
                    showCustomKeyboard(passwordEditText);
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Either the GO action or a hardware Enter
                // key submits the password. The handler returns false in every case, so the event
                // is also passed on.
                if ((event != null && (actionId == EditorInfo.IME_ACTION_GO)) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideCustomKeyboard();
                    authenticateUser();
                } else if ((actionId == EditorInfo.IME_MASK_ACTION) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
                    hideCustomKeyboard();
                    authenticateUser();
                }
                return handled;
            }
        });

        passwordEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });

        // A new shuffle is drawn on every call, so digit positions differ between screens.
        Keyboard keyboard = generateRandomKeyboard();

        mKeyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        mKeyboardView.setKeyboard(keyboard);
        // Key previews are turned off so a pressed digit is not shown enlarged above the pad.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    /**
     * The OK button closes the task through dismissDialogListener.
     */
    private void showNeedCertificateMessage() {
        AlertDialogBuilder.createSimpleAlertDialog(this, "Impossible de valider l'opération", getString(R.string.certificate_missing), dismissDialogListener);
    }

    /**
     * Also closes the task on OK, so the user cannot continue without a matching account.
     */
    private void showUserNotRegisterAnymoreMessage() {
        AlertDialogBuilder.createSimpleAlertDialog(this, "Impossible de valider l'opération", getString(R.string.certificate_deleted_user), dismissDialogListener);
    }

    /**
     * Reads uuid, context, technical key and description from the JSON, then sets the screen for
     * either the DEVICEVALIDATION layout or the default layout. If parsing fails the exception is
     * swallowed, textNotification stays null and mContextNotification keeps "TEL".
     */
    private void filterPushNotification(String informations){
        String username = "";
        String bankname = "";
        String textNotification = null;

        TextView detailsTitle = (TextView) findViewById(R.id.detailsTitleTextView);
        JSONObject content = null;

        try {
            content = new JSONObject(informations);
            // optString returns "" for a missing key, so after a successful parse these fields are
            // empty strings rather than null.
            uuid = content.optString("uuid");
            mContextNotification = content.optString("context");

            // When "context" is empty the value of "authStrongContext" is used instead, and it
            // becomes "" if that key is missing too.
            if(mContextNotification == null || mContextNotification.isEmpty()){
                String authStrongContext = content.optString("authStrongContext");
                if(authStrongContext != null)
                    mContextNotification = authStrongContext;
            }

            userTechnicalKey = content.optString("cleTechnique");

            // Every occurrence of the prefix is removed: "DEVICEVALIDATION-ABC" becomes "ABC".
            if(userTechnicalKey != null && userTechnicalKey.contains("DEVICEVALIDATION-"))
                userTechnicalKey = userTechnicalKey.replace("DEVICEVALIDATION-", "");

            if(userTechnicalKey == null)
                userTechnicalKey = "";

            textNotification = content.optString("description");

            // Removes each space followed by a period, e.g. "Operation ready ." becomes "Operation
            // ready".
            textNotification = textNotification.replaceAll(" \\.", "");

        } catch (JSONException e) {

        }

        // This branch needs textNotification to be non-null, which holds only when the JSON was
        // parsed.
        if(mContextNotification != null && mContextNotification.equalsIgnoreCase("DEVICEVALIDATION")){
            WebView webView = new WebView(thisRef);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);
            webView.setBackgroundColor(Color.WHITE);


            if(detailsTitle != null)
                detailsTitle.setVisibility(View.GONE);

            webView.setVisibility(View.VISIBLE);
            webviewContainer.setVisibility(View.VISIBLE);

            // After both fixed sentences are removed, the rest is split on " : ". For " X : Y"
            // username is " X" and bankname is "Y"; without the separator both stay empty, and
            // parts after the second are ignored.
            textNotification = textNotification.replace("Alerte de sécurité ! Il y a eu une nouvelle connexion à votre compte depuis", "");
            textNotification = textNotification.replace(". Au moindre doute, bloquez immédiatement cet appareil.", "");

            String[] textSplit = textNotification.split(" : ");
            if(textSplit.length > 1) {
                username = textSplit[0];
                bankname = textSplit[1];
            }

            // The same two values fill both the block confirmation text and the HTML shown in the
            // WebView.
            mTextDialogCancel = getString(R.string.notification_text_device_alertdialog, username, bankname);

            webviewContainer.addView(webView);
            // A null base URL loads the resource string as standalone HTML.
            webView.loadDataWithBaseURL(null, getString(R.string.notification_text_device, username, bankname), "text/html", "UTF-8", null);

            if(detailsTitle != null)
                detailsTitle.setText(StringFormatter.fromHtml(textNotification));

            if(validButton != null)
                validButton.setText("J’AUTORISE LA CONNEXION");

            if(cancelButton != null)
                cancelButton.setText("JE BLOQUE LA CONNEXION");

            if(imageTutoHeader != null)
                imageTutoHeader.setImageResource(R.drawable.img_bulle_alert);

        }else{
            // Default layout: the WebView container is hidden and the description is shown as
            // plain text in the title view.
            if(webviewContainer != null)
                webviewContainer.setVisibility(View.GONE);

            if(imageTutoHeader != null)
                imageTutoHeader.setImageResource(R.drawable.img_bulle_security_check);

            if(detailsTitle != null)
                detailsTitle.setText(textNotification);
            if(detailsTitle != null)
                detailsTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the password path. With no password field: no user shows the not-registered message,
     * no certificate shows the need-certificate message, and a user with a certificate reaches the
     * empty-password dialog. With a field, a user without a certificate goes to
     * authentBeforeBredSecure.
     */
    private void authenticateUser() {
        if(passwordEditText == null) {
            if(validatorUser == null) {
                showUserNotRegisterAnymoreMessage();
                return;
            }else if(!CertificatManager.isUserCertificateInstalled(this, validatorUser)){
                showNeedCertificateMessage();
                return;
            }
        }
        else {
            if(validatorUser != null && !CertificatManager.isUserCertificateInstalled(this, validatorUser)){
                authentBeforeBredSecure();
                return;
            }
        }

        // With no field the password is "", so the length check below fails and the enter-password
        // dialog is shown.
        final String password = passwordEditText != null ? passwordEditText.getText().toString() : "";

        if (passwordEditText != null && password.length() >= 6) {
            try {
                if (loadingView != null) {
                    loadingView.start();
                }
                // The token request comes first; the session login runs in both its success and
                // failure callbacks.
                CertificatManager.getCertifAuthToken(password, validatorUser.cleTechnique, validatorUser.numeroContratIpab, validatorUser.nom, validatorUser.oldUser, getBaseContext(), new Callback<String>() {
                    public void success(String token) {

                        UserManager.authenticateSimple(validatorUser, validatorUser.id, password, token, thisRef, new Callback<User>() {
                            @Override
                            public void success(User result) {
                                App.statLogin("Password", true);
                                App.statLogin("Password_notif", true);
                                loadingView.close();
                                // A success with a null user only closes the loading view, and no
                                // action is started.
                                if (result != null) {
                                    if(isForValidation)
                                        validAction();
                                    else
                                        cancelAction();
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                                App.statLogin("Password", false);
                                App.statLogin("Password_notif", false);

                                if (isStillActive && getErrorManager() != null) {
                                    if (error != null) {
                                        getErrorManager().addErrorMessage(error);
                                    } else {
                                        AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                    }
                                }
                                if (passwordEditText != null) {
                                    passwordEditText.setText("");
                                }

                                loadingView.close();
                            }
                        });
                    }

                    // The token error is not shown: the login is retried with a null token, and
                    // only that call's outcome is reported.
                    public void failure(final BREDError error) {
                        UserManager.authenticateSimple(validatorUser, validatorUser.id, password, null, thisRef, new Callback<User>() {
                            @Override
                            public void success(User result) {
                                App.statLogin("Password", true);
                                App.statLogin("Password_notif", true);
                                loadingView.close();
                                if (result != null) {
                                    if(isForValidation)
                                        validAction();
                                    else
                                        cancelAction();
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                                App.statLogin("Password", false);
                                App.statLogin("Password_notif", false);

                                if (isStillActive && getErrorManager() != null) {
                                    if (error != null) {
                                        getErrorManager().addErrorMessage(error);
                                    } else {
                                        AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                    }
                                }

                                if (passwordEditText != null) {
                                    passwordEditText.setText("");
                                }
                                loadingView.close();

                            }
                        });
                    }

                });
            } catch (Exception e) {
            }
        } else {
            String message = "Merci de saisir votre mot de passe.";
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", message, null);
        }
    }

    /**
     * The message depends on the context; on OK, isTypeFraude calls BREDUtils.bsdFraude, otherwise
     * the task is closed with the same version split as dismissDialogListener.
     */
    private void validActionDialog(boolean isTypeFraude) {
        String message = "";
        if(mContextNotification != null && mContextNotification.equalsIgnoreCase("DEVICEVALIDATION")){
            message = "La connexion a bien été autorisé.";
        }else{
            message = "Votre opération a bien été validée.";
        }
        AlertDialogBuilder.createSimpleAlertDialog(this, "Confirmation", message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(isTypeFraude){
                    BREDUtils.bsdFraude(thisRef);
                }else{
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
                            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        finishAffinity();
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        finishAndRemoveTask();
                }

            }
        });
    }


    /**
     * In the DEVICEVALIDATION context a successful block leads to the new-password fragment;
     * otherwise a confirmation whose OK closes the task.
     */
    private void cancelActionDialog() {
        if(mContextNotification != null && mContextNotification.equalsIgnoreCase("DEVICEVALIDATION")){
            newPassword();

        }else{
            AlertDialogBuilder.createSimpleAlertDialog(this, "Confirmation", "Votre opération a bien été annulée.", dismissDialogListener);
        }
    }

    /**
     * The fragment goes into relative_content, not content_frame; both its finish paths close the
     * activity.
     */
    private void newPassword(){
        LoginNewPasswordFragment fragment = LoginNewPasswordFragment.newInstanceFromValidation();
        fragment.setInterface(new LoginSettingInterface() {
            @Override
            public void nextStep() {
                finish();
            }

            @Override
            public void skipStep() {
                finish();
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.relative_content, fragment);
        ft.commit();

    }

    /**
     * Builds the checksum from the session user's id and technical key (UserManager.getUser(), not
     * validatorUser) and the time value, then sends the uuid and the upper-cased checksum. Only
     * one validation dialog appears, and only while the activity is still active.
     */
    private void validActionWithDate(final Activity activity, long currentTimeMillis, final LoadingView loadingView2) {

        String checkSum = null;

        try {
            checkSum = CertificatManager.generateCrypt(activity, UserManager.getUser().id, currentTimeMillis, UserManager.getUser().cleTechnique);
            // A null checksum or any exception from generateCrypt closes the loading view and
            // shows a dialog before the server is called.
            if(checkSum == null) {
                loadingView.close();
                AlertDialogBuilder.createSimpleAlertDialog(activity, "Échec de la demande", "Une erreur est survenue lors de la génération du code de validation.", null);
                return;
            }
        } catch (Exception e) {
            loadingView.close();
            AlertDialogBuilder.createSimpleAlertDialog(activity, "Échec de la demande", "Une erreur est survenue lors de la génération du code de validation.", null);
            return;
        }

        // The else branch only logs the uuid and closes the loading view, with nothing shown to
        // the user.
        if((uuid != null) && (checkSum != null)) {
            if(loadingView != null){
                loadingView.start();
            }

            SSOManager ssoManager = new SSOManager();
            // validAction passes the loadingView field as loadingView2, so both names refer to the
            // same view.
            ssoManager.validAction(this, uuid, checkSum.toUpperCase(), mContextNotification, new Callback<Object>() {
                public void success(Object result) {
                    loadingView2.close();
                    // A String result equal to "robin" in any case, e.g. "ROBIN", sets
                    // isTypeFraude; null or a non-String result gives false.
                    boolean isTypeFraude = (result != null && result instanceof String) ? ((String) result).equalsIgnoreCase("robin") : false;

                    if (isStillActive) {
                        validActionDialog(isTypeFraude);
                    }
                }

                public void failure(final BREDError error) {
                    if (isStillActive && getErrorManager() != null) {
                        if(error != null){
                            getErrorManager().addErrorMessage(error);
                        }else{
                            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "La validation de l'opération a échoué.", dismissDialogListener);
                        }
                    }

                    if (passwordEditText != null) {
                        passwordEditText.setText("");
                    }

                    loadingView2.close();
                }
            });
        } else {
            Log.e("VALIDATION", "uuid : " + uuid);
            Log.e("VALIDATION", "checkSum null : " + (checkSum == null));
            loadingView.close();
        }

    }

    /**
     * Gets a time value from the server and falls back to the device clock on failure; both are
     * divided by 10000 with integer division, e.g. 123456789 becomes 12345, so both paths give the
     * same scale to validActionWithDate.
     */
    private void validAction() {
        if(loadingView != null){
            loadingView.start();
        }

        final Activity activity = this;
        UserManager userManager = new UserManager();
        userManager.getServerTimeMillis(new Callback<Long>() {
            public void success(Long success) {
                long currentTimeMillis = success / 10000L;
                validActionWithDate(activity, currentTimeMillis, loadingView);
            }

            public void failure(BREDError error) {
                long currentTimeMillis = System.currentTimeMillis() / 10000L;
                validActionWithDate(activity, currentTimeMillis, loadingView);
            }

        });
    }

    private void hideCustomKeyboard()
    {
        // Disabling the view as well as hiding it stops key events until showCustomKeyboard
        // enables it again.
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Shows the keypad, shrinks the scroll view to sit above it, scrolls toward the field and
     * hides any system keyboard so only the scrambled pad is used.
     */
    private void showCustomKeyboard(View view) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);

        if(view != null)
        {
            final ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_content);
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Placing the scroll view above the keypad keeps the password field from being
            // covered.
            lp.addRule(RelativeLayout.ABOVE, mKeyboardView.getId());
            scrollView.setLayoutParams(lp);

            scrollView.scrollTo(0, view.getBaseline());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The system keyboard is hidden with flag 0, the window's soft input mode is set to
            // hidden, and then it is hidden again with HIDE_NOT_ALWAYS.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }
    /**
     * Null-safe, so onBackPressed works even before activatePasswordField has created the keypad.
     */
    private boolean isCustomKeyboardVisible() {
        return mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Sends key presses to whichever EditText has focus; nothing happens if focus is elsewhere.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = getWindow().getCurrentFocus();
            if( focusCurrent==null || !(focusCurrent instanceof EditText) ) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            // The pad's cancel code acts as submit: it hides the keypad and runs authenticateUser.
            if( primaryCode== Keyboard.KEYCODE_CANCEL )
            {
                hideCustomKeyboard();
                authenticateUser();
            }else if( primaryCode==Keyboard.KEYCODE_DELETE ) {
                // Deletes the character before the cursor; with the cursor at 0 nothing is
                // removed.
                if( editable!=null && start>0 ) editable.delete(start - 1, start);
            } else {
                // The key code is inserted as a character at the selection start, e.g. code 53
                // inserts "5"; only the start is used, so a selected range is not replaced.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override public void onPress(int primaryCode) {
        }

        @Override public void onRelease(int primaryCode) {
        }

        @Override public void onText(CharSequence text) {
        }

        @Override public void swipeDown() {
        }

        @Override public void swipeLeft() {
        }

        @Override public void swipeRight() {
        }

        @Override public void swipeUp() {
        }
    };

    /**
     * Loads the numeric layout, collects every key whose first code is an ASCII digit (48 to 57),
     * and gives those keys a shuffled set of digits. The XML may hold at most ten digit keys, one
     * per entry of mChoiceArray; with fewer, some digits are left off the pad.
     */
    private Keyboard generateRandomKeyboard() {
        Keyboard result = new Keyboard(this, R.xml.random_numeric_keyboard);

        List<Keyboard.Key> keys = new ArrayList<Keyboard.Key>();

        for(Keyboard.Key key : result.getKeys()) {
            if(key.codes[0] >= 48 && key.codes[0] <= 57) {
                keys.add(key);
            }
        }
        int[] mChoiceArray = new int[] {1,2,3,4,5,6,7,8,9,0};

        ShuffleArray(mChoiceArray);

        for(int j = 0; j < keys.size(); j++) {
            Keyboard.Key key = keys.get(j);
            int value = mChoiceArray[j];

            // Each new label comes with code 48 plus the digit, e.g. 7 gets 55, so onKey inserts
            // the digit the key shows.
            key.label = "" + value;
            switch(value) {
                case 0:
                    key.codes = new int[]{48};
                    break;
                case 1:
                    key.codes = new int[]{49};
                    break;
                case 2:
                    key.codes = new int[]{50};
                    break;
                case 3:
                    key.codes = new int[]{51};
                    break;
                case 4:
                    key.codes = new int[]{52};
                    break;
                case 5:
                    key.codes = new int[]{53};
                    break;
                case 6:
                    key.codes = new int[]{54};
                    break;
                case 7:
                    key.codes = new int[]{55};
                    break;
                case 8:
                    key.codes = new int[]{56};
                    break;
                case 9:
                    key.codes = new int[]{57};
                    break;
            }
        }

        return result;
    }

    /**
     * Fisher-Yates shuffle with SecureRandom: from the last index down to 1, each entry is swapped
     * with a random index in [0, i]. That gives nine swaps for ten digits and an equally likely
     * order.
     */
    private void ShuffleArray(int[] array) {
        Random rnd = new SecureRandom();

        for (int i = array.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            int b = array[index];
            array[index] = array[i];
            array[i] = b;
        }
    }

    /**
     * Logs only whether each extra is present, never its value. Only request code 2 is handled;
     * other codes are ignored after the log.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("DEBUG", "[VALIDITY]onActivityResult VALIDITY");
        Log.e("DEBUG", "[VALIDITY]onActivityResult resultCode : " + resultCode);
        Log.e("DEBUG", "[VALIDITY]onActivityResult requestCode : " + requestCode);
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Log.e("DEBUG", "[VALIDITY] " + key + " : " + (extras.get(key) != null ? "<present>" : "NULL"));
                }
            }
        }
        switch (requestCode) {
            // SMS user consent request
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    // Get SMS message contents.
                    String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);

                    // Extract the one-time code from the message and hand it to the fragment.
                    String oneTimeCode = SmsParser.parseSMS(message);

                    // The code reaches the certificate installation fragment only if
                    // authentBeforeBredSecure created it; otherwise, or if no code was parsed, it
                    // is dropped.
                    if(bredSecureFromNotificationFragment != null && oneTimeCode != null){
                        bredSecureFromNotificationFragment.setSMS(oneTimeCode);
                    }

                }
                break;
        }
    }

}
