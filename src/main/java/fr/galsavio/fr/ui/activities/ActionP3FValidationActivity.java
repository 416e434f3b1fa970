/*
 * Runs the confirmation screen for a pay-in-three-instalments card purchase, driven by a JSON
 * string passed in the "PARAMS" intent extra. onCreate reads the purchase description, the
 * technical key and the uuid from that JSON, then picks the validator account: the session user if
 * its technical key matches, otherwise a saved account with the same key. The validate button
 * first reveals the authentication layout. Later clicks follow one of three routes: validAction
 * directly, a biometric unlock of a keystore-protected token through initFingerPrint and
 * checkTokenLight, or a password login through authenticateUser, which first goes through
 * certificate installation when none is present. Each successful route ends in validAction, which
 * fetches the P3F file for the uuid prefix and shows P3FFragment. Password digits are typed on an
 * in-app keyboard whose digit keys are reshuffled each time activatePasswordField runs.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransaction;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.fragments.Login.BredSecureFromNotificationFragment;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.BredSecurity;
import fr.galsavio.fr.utils.SmsParser;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references and authentication state are shared between onCreate, the button handlers, the
 * lifecycle methods and asynchronous network and biometric callbacks.
 */
public class ActionP3FValidationActivity extends BREDActivity {

    private AppCompatButton validButton;
    private EditText passwordEditText;
    private LinearLayout infoButton;
    private TextView detailsTitleTextView;
    private LoadingView loadingView;
    private FrameLayout container;
    private LinearLayout authentLayout ;
    /**
     * Chosen once in onCreate by matching the notification's technical key. It stays null when the
     * JSON is missing or malformed, or when no account matches, and in those cases the
     * not-registered dialog is shown.
     */
    private User validatorUser = null;
    private TextView cancelButton ;
    /**
     * Alias for the activity, used as the Context inside anonymous callbacks, where this would
     * refer to the callback object.
     */
    private ActionP3FValidationActivity thisRef ;
    private KeyboardView mKeyboardView;
    /**
     * True from onCreate until onDestroy. Failure callbacks check it before reporting errors, so
     * results that arrive after destruction show nothing.
     */
    private boolean isStillActive = false;
    /**
     * Set to true by biometric fallback callbacks. Once true, later validate clicks skip the
     * biometric prompt and go to the password route.
     */
    private boolean biometricFailed = false;
    /**
     * Assigned only after a password login succeeds for a validator without a certificate.
     * onActivityResult forwards the parsed SMS code to it; if it is still null, the code is only
     * logged.
     */
    private BredSecureFromNotificationFragment bredSecureFromNotificationFragment = null;;

    /**
     * Raw JSON text from the PARAMS extra; null when the extra is absent.
     */
    private String   params = null;
    /**
     * Folder id sent to the P3F file service. When it stays null, validAction closes the task
     * instead of fetching anything.
     */
    private String mUuid = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStillActive = true ;//Lors de la creation statique de l'activity
        thisRef = this ;
        biometricFailed = false ;
        // The layout must be set before any findViewById call below; otherwise those calls find
        // nothing.
        setContentView(R.layout.activity_p3f_validator);

        // The close button only finishes this activity. Dialogs that use dismissDialogListener
        // remove the whole task instead.
        findViewById(R.id.closeButton).setOnClickListener((View v) -> finish());
        this.loadingView = findViewById(R.id.loadingView);
        this.container = findViewById(R.id.content_frame);
        ImageView imageTutoHeader = findViewById(R.id.imageTutoHeader);
        validButton = findViewById(R.id.validButton);
        cancelButton = findViewById(R.id.cancelButton);
        detailsTitleTextView = findViewById(R.id.detailsTitleTextView);
        authentLayout = findViewById(R.id.authentLayout);
        passwordEditText = findViewById(R.id.authentEditText);

        infoButton = findViewById(R.id.infoButton);
        // Static explanatory dialog. The info button is hidden once the authentication layout is
        // revealed.
        infoButton.setOnClickListener((View v) -> {
            AlertDialogBuilder.createSimpleInformationAlertDialog(ActionP3FValidationActivity.this, //Context
                    "Information",
                    "Le Paiement en 3 fois est un service optionnel \n" +
                    "facturé à l’utilisation.\n" +
                    "\n" +
                    "Seuls les achats compris dans la fourchette de montant choisie sont éligibles au fractionnement en 3 fois. \n" +
                    "\n" +
                    "En cas d’absence de réponse, \n" +
                    "l’achat sera débité en 1 fois \n" +
                    "selon le type de débit de votre carte bancaire.\n",
                    null); //OnclickListener
        });

        IndexPathBredSecure indexPathBredSecure = findViewById(R.id.stepper);
        // The stepper is set to four steps and placed on the first one; nothing in this activity
        // advances it.
        indexPathBredSecure.setTotalIndex(4);
        indexPathBredSecure.indexTarget(0, false);


        this.params = getIntent().getStringExtra("PARAMS");
        // With no extra, the mandatory dialog's OK button finishes the activity. Parsing is
        // skipped, so validatorUser stays null and the check after parsing also queues the
        // not-registered dialog.
        if (params  == null) {
            // Afficher une error box et fermer l'activité
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(
                    this, // Context
                    "Échec de la demande", // Titre
                    "Problèmes lors de la récupération des informations.\n\nMerci d'essayer ultérieurement.", // Message
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    } // Bouton OK -> fermeture de l'activité
            );
        }

        if (params  != null) {
            try {
                // A JSONException is swallowed here. validatorUser and mUuid then keep their null
                // defaults, which leads to the not-registered dialog and to task closure in
                // validAction.
                JSONObject jsonP3F = new JSONObject(params);

                // optString gives "" for a missing key. replaceAll removes every space-then-period
                // pair, for example "Achat 120 € ." becomes "Achat 120 €".
                String description = jsonP3F.optString("description").replaceAll(" \\.", "");
                detailsTitleTextView.setText(description);
                Log.e("ActionP3FValidator", "description : " +description);
                String userTechnicalKey = jsonP3F.optString("cleTechnique");
                Log.e("ActionP3FValidator", "userTechnicalKey : " +userTechnicalKey);

                String uuid = jsonP3F.optString("uuid");
                Log.e("ActionP3FValidator", "uuid : " +uuid);
                if (uuid != null) {
                    // Worked example: the uuid "P3F-42-7a" loses its "P3F-" prefix to become
                    // "42-7a", is split on hyphens, and only "42" is kept as mUuid.
                    String UUID = uuid.replace("P3F-", "");
                    String[] tempTab = UUID.split("-");
                    this.mUuid = tempTab[0];
                    Log.e("ActionP3FValidator", "idFolder : " + tempTab[0]);
                }

                // With no active session, saved accounts are scanned in order and the first one
                // whose technical key matches, ignoring case, becomes the validator.
                User userLoggedNow = UserManager.getUser();
                if (userLoggedNow == null) {
                    Log.e("ActionP3FValidator", "userLogged ...NO");

                    // Recherche de l'utilisateur parmi les comptes enregistrés
                    for(User u : UserManager.getSavedAccounts(this)){
                        Log.e("ActionP3FValidator", "[" + u.id + "[" + u.cleTechnique + "]");
                        if (u.cleTechnique.equalsIgnoreCase(userTechnicalKey)) {
                            this.validatorUser = u ;
                            Log.e("ActionP3FValidator", "Clé technique.......Match!" );

                            break;
                        }
                    }
                    if (this.validatorUser  == null) {
                        // Message de l'utilisateur non reconnu
                        Log.e("ActionP3FValidator", "pas de validatorUser...." );
                        showUserNotRegisterAnymoreMessage();
                    }else{
                        Log.e("ActionP3FValidator", "validatorUser pas null --> USER trouvé alors que pas celui actif" );

                    }
                } else {
                    Log.e("ActionP3FValidator", "userLogged ...YES");

                    // The session user becomes the validator only when its technical key is
                    // non-null and matches ignoring case. A mismatch leaves validatorUser null.
                    if ((userLoggedNow.cleTechnique != null) && userLoggedNow.cleTechnique.equalsIgnoreCase(userTechnicalKey)) {
                        Log.e("ActionP3FValidator", "Clé technique.......Match!" );

                        // Each branch of this test assigns the session user as validator; the
                        // certificate, fingerprint and TEE conditions only change what is logged.
                        if (CertificatManager.isUserCertificateInstalled(this, userLoggedNow) && fingerPrintUsed(userLoggedNow) && BredSecurity.isDeviceHasTEE()) {
                            this.validatorUser = userLoggedNow ;
                        } else {
                            if (!CertificatManager.isUserCertificateInstalled(this, userLoggedNow)) {
                                Log.e("ActionP3FValidator", "Cas bizarre...." );
                                // Without an installed certificate, the validate button goes through
                                // the password flow, which installs the certificate first.
                                this.validatorUser = userLoggedNow ;
                            } else {
                                this.validatorUser = userLoggedNow ;
                            }
                        }

                    } else {
                        Log.e("ActionP3FValidator", "Clé technique différente...." );
                    }
                }
            } catch (JSONException e) {
            }
        }

        // Covers every case that left no validator: missing PARAMS, malformed JSON, no saved
        // account match, or a technical key that differs from the session's.
        if (this.validatorUser == null) showUserNotRegisterAnymoreMessage();

        // The button works in two stages, and the visibility of authentLayout is the stage marker.
        // activatePasswordField also makes that layout visible, so after a biometric fallback the
        // next click authenticates straight away.
        validButton.setOnClickListener((View view) -> {
            if (authentLayout.getVisibility()==View.VISIBLE) {
                if (this.validatorUser != null) {
                    // If the validator is already the active session user and has a certificate
                    // installed, no new authentication is asked for.
                    if (this.validatorUser.equals(UserManager.getUser()) && CertificatManager.isUserCertificateInstalled(this, this.validatorUser)) {
                        validAction();
                    } else {
                        // The biometric prompt is offered only when all four conditions hold: a
                        // certificate is installed, both stored tokens are present, the device
                        // reports a TEE, and no biometric fallback has happened yet in this
                        // activity.
                        if (CertificatManager.isUserCertificateInstalled(this, this.validatorUser) && fingerPrintUsed(this.validatorUser) && BredSecurity.isDeviceHasTEE() && biometricFailed == false ) {
                            initFingerPrint(this.validatorUser) ;
                        } else {
                            authenticateUser();
                        }
                    }
                } else {
                    // With no validator, authenticateUser ends in a dialog or a password-length
                    // message. It does not start a login attempt for a missing account.
                    authenticateUser();
                }
            } else {
                // Affichage du champ de saisie du mot de passe
                authentLayout.setVisibility(View.VISIBLE);

                // The title switches from the purchase description to the authentication prompt,
                // and the button is relabelled for the confirmation click.
                detailsTitleTextView.setText(getText(R.string.action_validator_authent));
                infoButton.setVisibility(View.GONE) ;
                validButton.setText("Je valide") ;

            }
        });

        cancelButton.setOnClickListener((View view) -> {
            finish();
        });

        // The name shown is the validator's first and last name with surrounding spaces trimmed.
        // It is skipped entirely when no validator was found.
        if (this.validatorUser != null) {
            TextView userNameTextView = findViewById(R.id.userNameTextView);
            userNameTextView.setText(this.validatorUser.prenom.trim() + " " + this.validatorUser.nom.trim());
        }

    }



    /**
     * Returns true only on API 23 or later, for a non-null user, when both the encrypted
     * "challenge" certificate token and the saved biometric token are non-empty. Example:
     * certificate token present but biometric token empty gives false.
     */
    private boolean fingerPrintUsed(User selectedUser) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (selectedUser != null) ) {
            boolean presenceJeton = false ;
            boolean presenceEmpreinte = false ;

            // Verifier présence certificat d'authent signé !
            String certifToken = CertifUtils.getSavedSecureCertif(selectedUser.cleTechnique, "challenge", this.thisRef);
            // Presence of the encrypted challenge stored under the user's technical key.
            // checkTokenLight later decrypts this same value.
            if ((certifToken != null) && !certifToken.isEmpty()) {

                presenceJeton = true;

            }

            String tokenUser = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);
            if ((tokenUser != null) && !tokenUser.isEmpty()) {
                presenceEmpreinte = true ;
            }

            // With no saved biometric token and no fingerprint hardware, the method returns false
            // at once.
            if ((!presenceEmpreinte) && (!hasFingerprint(this))) {
                return false ;
            }

            if (presenceEmpreinte && presenceJeton ) {
                return true;
            } else {
                return false  ;
            }

        }
        return false ;
    }

    /**
     * Builds a prompt subtitled with the user's full name. The outcome arrives asynchronously
     * through the callback, and the method itself always returns true, whatever the API level or
     * the result. Below API 23 nothing is shown.
     */
    public boolean initFingerPrint(User selectedUser) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String nomUtilisateur = selectedUser.prenom + ' ' + selectedUser.nom ;
            BiometricManager.BiometricBuilder builder = new BiometricManager.BiometricBuilder(this);
            builder.setTitle("Authentification");
            builder.setSubtitle(nomUtilisateur);
            builder.setDescription("Merci d'utiliser le capteur biométrique afin de vérifier votre identité");
            builder.setNegativeButtonText("Annuler");

            BiometricManager biometricManager = builder.build();
            biometricManager.authenticate(new BiometricCallback() {
                @Override
                public void onSdkVersionNotSupported() {
                    // Like the two fallback handlers after it, this shows a toast, wires the
                    // password field and shuffled keyboard, and sets biometricFailed so the next
                    // validate click uses the password route.
                    Toast.makeText(thisRef, "Version Android non compatible.", Toast.LENGTH_LONG).show();
                    activatePasswordField();
                    biometricFailed = true ;
                }

                @Override
                public void onBiometricAuthenticationNotSupported() {
                    Toast.makeText(thisRef, "Système d'authentification biométrique non fonctionnel.", Toast.LENGTH_LONG).show();
                    activatePasswordField();
                    biometricFailed = true ;
                }

                @Override
                public void onBiometricAuthenticationNotAvailable() {
                    Toast.makeText(thisRef, "Aucun enregistrement d'authentification biométrique trouvé.", Toast.LENGTH_LONG).show();
                    activatePasswordField();
                    biometricFailed = true ;
                }

                // Ignored: biometricFailed stays false and no password field is wired, so another
                // validate click raises the prompt again.
                @Override
                public void onBiometricAuthenticationPermissionNotGranted() {

                }

                // Ignored in the same way as a missing permission; the error text is discarded.
                @Override
                public void onBiometricAuthenticationInternalError(String error) {

                }

                // A single failed match is not a fallback. The prompt stays available and
                // biometricFailed is unchanged.
                @Override
                public void onAuthenticationFailed() {
                }

                // Cancelling takes the same fallback as an unsupported device, without a toast.
                @Override
                public void onAuthenticationCancelled() {
                    // Saisie du mot de passe
                    activatePasswordField();
                    biometricFailed = true ;
                }

                @Override
                public void onAuthenticationSuccessful() {
                    // A local biometric match is not enough on its own; the decrypted token must
                    // still be accepted by the server in checkTokenLight.
                    if (selectedUser != null) checkTokenLight(selectedUser);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                }

            });


        }
        return (true);
    }

    /**
     * Decrypts the stored challenge with the user's RSA private key from the Android keystore and
     * hex-encodes the result. It sends that hex string to the server for an auth token, then logs
     * in with the hex string in the password slot plus the auth token. Success ends in
     * validAction.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkTokenLight(User userToLogin) {
        // Recuperation du certificat chiffré
        String certifToken = CertifUtils.getSavedSecureCertif(userToLogin.cleTechnique, "challenge", this);

        // Returns before the loader is shown, so a missing token leaves no spinner running.
        if (certifToken == null) {
            //Erreur
            AlertDialogBuilder.createSimpleAlertDialog(
                    this,
                    "Échec de la demande",
                    "Erreur lors de l'authentification par empreinte, pas de token d'authentification trouvé.", //Message
                    null //OnClickListener
            );
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The loader stays visible until a callback hides it. If the local decryption throws,
            // it is hidden and an error is shown.
            if (loadingView != null) this.loadingView.setVisibility(View.VISIBLE);
            if (certifToken != null && !certifToken.isEmpty()) {
                try {
                    // The keystore alias is the prefix plus the technical key, for example the key
                    // "AB12" gives "SymKey_AB12".
                    String alias = "SymKey_" + userToLogin.cleTechnique ;
                    // An AndroidKeyStore instance must be loaded, with a null parameter, before
                    // entries can be read from it.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);


                    // Retrieve the key entry
                    KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
                            alias, null);
                    // Get the private key from the KeyStore
                    PrivateKey privateKey = keyEntry.getPrivateKey();

                    // A missing alias makes the entry null, and the resulting exception at
                    // getPrivateKey falls into the catch below, which hides the loader and shows
                    // the error dialog.
                    Cipher cipher = Cipher.getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_RSA + "/" +
                            KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);

                    // The stored token is Base64 text, decoded with the app's own helper before
                    // RSA/ECB/PKCS1 decryption.
                    byte[] cipherText = cipher.doFinal(Base64.decode(certifToken));
                    StringBuilder sb = new StringBuilder();
                    // Lowercase hex, two characters per byte: 0x0A gives "a", padded to "0a", and
                    // the byte -1 is masked to 255, giving "ff".
                    for (byte b : cipherText) {
                        String str = Integer.toHexString(b & 0xFF);
                        if (str.length() == 1) {
                            sb.append('0');
                        }
                        sb.append(str);
                    }
                    final String tokenFinal = sb.toString();

                    // On demande au serveur si le token vient bien de notre certificat
                    CertificatManager.getCertifAuthToken(tokenFinal , userToLogin.cleTechnique, userToLogin.numeroContratIpab, userToLogin.nom, userToLogin.oldUser, getBaseContext(), new Callback<String>() {
                        @Override
                        public void success(final String authToken) {
                            App.setAuthentType(2);

                            // Sets the flag on the user object before it is handed to the login
                            // call.
                            userToLogin.displayFingerPrint = true;

                            Object bredAgents = UserManager.BRED_AGENTS;
                            // The validator id is read from the field rather than from
                            // userToLogin; both refer to the account chosen in onCreate.
                            UserManager.authenticateSimple(userToLogin, validatorUser.id, tokenFinal, authToken , thisRef, new Callback<User>() {
                                @Override
                                public void success(User user) {
                                    App.statLogin("BiometricSecure", true);
                                    App.statLogin("BiometricSecureNotif", true);

                                    validAction() ;
                                    // The loader is hidden and the container shown only after
                                    // validAction has queued the P3F file request.
                                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                                    container.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void failure(BREDError error) {
                                    App.statLogin("BiometricSecure", false);
                                    App.statLogin("BiometricSecureNotif", false);

                                    // An error with no BREDError object shows a generic dialog
                                    // whose button closes the whole task through
                                    // dismissDialogListener.
                                    if (isStillActive && getErrorManager() != null) {
                                        if (error != null) getErrorManager().addErrorMessage(error);
                                        else
                                            AlertDialogBuilder.createSimpleAlertDialog(ActionP3FValidationActivity.this, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                    }
                                    if (passwordEditText != null) passwordEditText.setText("");
                                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                                }
                            });
                        }
                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) loadingView.close();
                            // Unlike the login failure handler, a null error here produces no
                            // message; only the loader is closed.
                            if (isStillActive && getErrorManager() != null && error != null) {
                                getErrorManager().addErrorMessage(error);
                            }
                        }
                    }); // -- On essaie avec le TOKEN



                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from keystore access, decoding or decryption ends here: the
                    // loader is hidden and one generic error is shown.
                    if (this.loadingView != null) this.loadingView.setVisibility(View.GONE);
                    AlertDialogBuilder.createSimpleAlertDialog(
                            this,
                            "Échec de la demande",
                            "Erreur lors de l'authentification par empreinte, informations erronées", //Message
                            null //OnClickListener
                    );
                }
            } else {
                // Reached for an empty token; the null case already returned above.
                AlertDialogBuilder.createSimpleAlertDialog(
                        this,
                        "Échec de la demande",
                        "Erreur lors de l'authentification par empreinte, informations erronées", //Message
                        null //OnClickListener
                );
                if (this.loadingView != null) this.loadingView.setVisibility(View.GONE);
            }
        } else {
            AlertDialogBuilder.createSimpleAlertDialog(
                    this,
                    "Échec de la demande",
                    "Utilisation du biométrique n'est pas possible pour cette version d'Android.", //Message
                    null //OnClickListener
            );
        }
    }

    /**
     * Checks only for fingerprint hardware, not for enrolled prints, and returns false below API
     * 23.
     */
    public static boolean hasFingerprint(Context mContext) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManagerCompat fm = FingerprintManagerCompat.from(mContext);

            if (fm != null) {
                if (fm.isHardwareDetected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Password login for a validator without an installed certificate. On success, the
     * certificate-install fragment replaces content_frame, and validAction runs only when that
     * fragment reports a successful installation. A reported installation failure does nothing.
     */
    private void authentBeforeBredSecure() {
        if ((passwordEditText != null) || (this.validatorUser != null) ) {

            final String password = this.passwordEditText.getText().toString();

            // Example: five characters are rejected with a dialog; six or more start the login.
            if (password.length() < 6) {
                AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Merci de saisir votre mot de passe.", null);
            } else {
                if (loadingView != null) this.loadingView.setVisibility(View.VISIBLE);
                Log.e("ActionValidator","authentBeforeBredSecure validatorUser.id : " +this.validatorUser.id);
                // No auth token is passed here, since no certificate exists yet to obtain one.
                UserManager.authenticateSimple(validatorUser, validatorUser.id, password, null, this.thisRef, new Callback<User>() {
                    @Override
                    public void success (User user){
                        if (loadingView != null) loadingView.setVisibility(View.GONE);

                        // The new fragment is stored in the field so onActivityResult can pass it
                        // the verification SMS code.
                        bredSecureFromNotificationFragment = BredSecureFromNotificationFragment.newInstance(true);
                        bredSecureFromNotificationFragment.setBredSecureInterface(new BredSecureFromNotificationFragment.BredSecureInterface() {
                            @Override
                            public void installationCertificationOk() {
                                validAction();
                            }

                            @Override
                            public void installationCertificationFailed() {

                            }
                        });
                        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, bredSecureFromNotificationFragment);
                        transaction.commit();
                        // The container is made visible so the fragment just placed in
                        // content_frame can be seen.
                        container.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void failure (BREDError error){
                        // Same error reporting as the other login failures: a BREDError goes to
                        // the error manager, and a null error gets a dialog that closes the task.
                        if (isStillActive && getErrorManager() != null) {
                            if (error != null)
                                getErrorManager().addErrorMessage(error);
                            else
                                AlertDialogBuilder.createSimpleAlertDialog(ActionP3FValidationActivity.this, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                        }
                        if (passwordEditText != null) passwordEditText.setText("");
                        if (loadingView != null) loadingView.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            // Toujours IMPOSSIBLE
            showUserNotRegisterAnymoreMessage();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the custom keyboard if it is showing; only a later back press finishes
        // the activity.
        if (isCustomKeyboardVisible() ) hideCustomKeyboard() ;
        else this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so late network callbacks stop showing errors.
        this.isStillActive = false;
    }

    /**
     * Switches password entry to the in-app keyboard. It stops the system keyboard opening on
     * focus (API 21 and later), shows the layout, and wires focus, editor-action and click events
     * to the custom keyboard. mKeyboardView is assigned only here, and isCustomKeyboardVisible
     * tolerates it being null before this runs.
     */
    private void activatePasswordField() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            passwordEditText.setShowSoftInputOnFocus(false);
        }
        authentLayout.setVisibility(View.VISIBLE);
        passwordEditText.setOnFocusChangeListener((View v, boolean b) -> {   if (!b) hideCustomKeyboard();  else showCustomKeyboard(passwordEditText);});
        passwordEditText.setOnEditorActionListener((TextView v, int i, android.view.KeyEvent keyEvent) -> {
            // GO or Enter, arriving with a key event, submits the password. Returning false lets
            // other listeners see the event too.
            if (keyEvent != null && (i == EditorInfo.IME_ACTION_GO ||keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))  {
                hideCustomKeyboard();
                authenticateUser();
                return false;
            } // the user is done typing.
            else if (i == EditorInfo.IME_MASK_ACTION || i == EditorInfo.IME_ACTION_DONE || i==EditorInfo.IME_ACTION_SEND) {
                hideCustomKeyboard();
                authenticateUser();
            }
            return false; // pass on to other listeners.
        });

        this.passwordEditText.setOnClickListener((View v) -> showCustomKeyboard(v));

        // A fresh keyboard is built on each call, so the digit layout changes every time the
        // password field is activated.
        Keyboard mKeyboard = this.generateRandomKeyboard();
        mKeyboardView = findViewById(R.id.keyboardview);
        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    /**
     * Its button closes the whole task, since dismissDialogListener is used.
     */
    private void showNeedCertificateMessage() {
        AlertDialogBuilder.createSimpleAlertDialog(
                this,
                "Impossible de valider l'opération",
                this.getString(R.string.certificate_missing), //Message
                dismissDialogListener //OnClickListener
        );
    }

    // Cas ou le user n'est pas enregistré
    private void showUserNotRegisterAnymoreMessage() {
        // Also closes the task on its button. It can be queued more than once during onCreate.
        AlertDialogBuilder.createSimpleAlertDialog(
                this,
                "Impossible de valider l'opération",
                this.getString(R.string.certificate_deleted_user), //Message
                dismissDialogListener //OnClickListener
        );
    }



    /**
     * With no password field, it requires a validator with a certificate. With a field, a
     * validator without a certificate is sent to certificate installation first. Otherwise a
     * password of at least six characters is used to get an auth token, and the login runs with
     * that token, or with the password alone if the token request fails.
     */
    private void authenticateUser() {

        if (this.passwordEditText == null) {
            if (this.validatorUser == null) {
                showUserNotRegisterAnymoreMessage();
                return;
            }

            if (!CertificatManager.isUserCertificateInstalled(this, this.validatorUser)) {
                showNeedCertificateMessage();
                return;
            }
        } else {
            if ( (this.validatorUser != null) && (!CertificatManager.isUserCertificateInstalled(this, this.validatorUser ))) {
                authentBeforeBredSecure();
                return;
            }
        }

        // With no field the password is empty, so the length test fails and the missing-password
        // dialog is shown.
        final String pw = (passwordEditText != null) ? passwordEditText.getText().toString() : "";
        if ((passwordEditText != null) && (pw.length() >= 6))
        {
            // Exceptions thrown while starting the request are swallowed; errors delivered through
            // the callbacks are handled inside them.
            try {
                if (this.loadingView != null) this.loadingView.start();
                CertificatManager.getCertifAuthToken(pw , this.validatorUser.cleTechnique, this.validatorUser.numeroContratIpab, this.validatorUser.nom, this.validatorUser.oldUser, getBaseContext(), new Callback<String>() {
                    @Override
                    public void success(final String authToken) {

                        UserManager.authenticateSimple(validatorUser, validatorUser.id, pw, authToken , thisRef, new Callback<User>() {
                            @Override
                            public void success(User user) {
                                App.statLogin("Password", true);
                                App.statLogin("Password_notif", true);

                                loadingView.close();
                                // validAction runs only when the login returns a user; a null user
                                // just closes the loader.
                                if (user != null) {

                                    validAction();
                                }

                            }

                            @Override
                            public void failure(BREDError error) {
                                App.statLogin("Password", false);
                                App.statLogin("Password_notif", false);

                                if (isStillActive && getErrorManager() != null) {
                                    if (error != null) getErrorManager().addErrorMessage(error);
                                    else
                                        AlertDialogBuilder.createSimpleAlertDialog(ActionP3FValidationActivity.this, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                }

                                if (passwordEditText != null) passwordEditText.setText("");
                                loadingView.close();
                            }
                        });
                    }

                    @Override
                    public void failure(BREDError error) {

                        // Fallback after a failed token request: the same login is retried with
                        // the password alone, and its success and failure handling mirrors the
                        // branch above.
                        UserManager.authenticateSimple(validatorUser, validatorUser.id, pw, null , thisRef, new Callback<User>() {
                            @Override
                            public void success(User user) {
                                App.statLogin("Password", true);
                                App.statLogin("Password_notif", true);

                                loadingView.close();
                                if (user != null) {
                                    validAction();
                                }

                            }

                            @Override
                            public void failure(BREDError error) {
                                App.statLogin("Password", false);
                                App.statLogin("Password_notif", false);

                                if (isStillActive && getErrorManager() != null) {
                                    if (error != null) getErrorManager().addErrorMessage(error);
                                    else
                                        AlertDialogBuilder.createSimpleAlertDialog(ActionP3FValidationActivity.this, "Échec de la demande", "L'authentification a échoué.", dismissDialogListener);
                                }

                                if (passwordEditText != null) passwordEditText.setText("");
                                loadingView.close();
                            }
                        });

                    }
                });

            } catch (Exception e) {

            }
        }  else AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Merci de saisir votre mot de passe.", null);
    }

    /**
     * Charge le dossier P3F et affiche le P3FFragment correspondant.
     */
    private void validAction() {

        // mUuid is null only when parsing stopped before the uuid step. In that case the task is
        // closed instead of calling the service.
        if (this.loadingView !=null) this.loadingView.start();

        //Faire un appel au service p3ffile
        if (this.mUuid != null) {
            CardManager.getP3fFile(this.mUuid, new Callback<CardP3FPendingTransaction>() {

                @Override
                public void success(CardP3FPendingTransaction response) {

                    // On recupere l'objet du P3F pour poursuivre le parcours
                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // commitAllowingStateLoss lets the transaction go through even if the
                    // activity's state was saved while the request was pending.
                    transaction.replace(R.id.relative_content, P3FFragment.newInstance(response , mUuid));
                    transaction.commitAllowingStateLoss();

                }

                @Override
                public void failure(BREDError error) {
                    // A failed fetch shows an error dialog built from the error and leaves the
                    // activity open.
                    AlertDialogBuilder.errorDialog(error, thisRef);
                }
            });
        } else {
            terminateActivity();
        }
    }

    /**
     * Requires mKeyboardView, which is assigned only by activatePasswordField.
     */
    private void hideCustomKeyboard() {
        this.mKeyboardView.setVisibility(View.GONE);
        this.mKeyboardView.setEnabled(false);
    }

    /**
     * Shows the in-app keyboard and lays the scroll content out above it, then scrolls toward the
     * field. The system input method is hidden twice, with flags 0 and then HIDE_NOT_ALWAYS, with
     * the window's soft-input state set to hidden in between.
     */
    private void showCustomKeyboard( View v) {
        // v doit etre le passwordEditText
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if( v!=null)
        {
            ScrollView layout = (ScrollView)findViewById(R.id.scroll_content);

            // This assumes the scroll view's parent is a RelativeLayout, since it is given
            // RelativeLayout parameters anchored above the keyboard view.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            lp.addRule(RelativeLayout.ABOVE, mKeyboardView.getId());
            layout.setLayoutParams(lp);

            layout.scrollTo(0, v.getBaseline());
            InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),0);


            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }


    /**
     * Returns whether the CustomKeyboard is Visible.
     */
    private boolean isCustomKeyboardVisible() {
        return mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Edits whichever EditText currently has focus; any other focus is ignored.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = getWindow().getCurrentFocus();
            if( focusCurrent==null || (!( focusCurrent instanceof EditText)) ) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Only the selection start is used: a selected range is not replaced, and new text
            // goes in at its start.
            int start = edittext.getSelectionStart();
            // The cancel key code acts as the submit key: it hides the keyboard and starts
            // authentication.
            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideCustomKeyboard();
                authenticateUser();
            }
            else if( primaryCode == Keyboard.KEYCODE_DELETE)
            {
                // The start > 0 guard keeps delete from acting when the cursor is at position 0.
                if( editable!=null && start>0 ) editable.delete(start - 1, start);
            }
            else {
                // The primary code is a character code, for example 55 inserts "7".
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
     * Loads the numeric layout and collects the keys whose first code is a digit character, 48 to
     * 57 ('0' to '9'). It then gives those keys, in layout order, the digits of a shuffled array.
     */
    private Keyboard generateRandomKeyboard() {
        Keyboard mKeyboard = new Keyboard(this, R.xml.random_numeric_keyboard);
        List<Keyboard.Key> keys = new ArrayList<>();
        for(Keyboard.Key k : mKeyboard.getKeys()) if((k.codes[0] >= 48)&&(k.codes[0] <= 57))keys.add(k);

        int[] shuffle_array = {1,2,3,4,5,6,7,8,9,0};
        ShuffleArray(shuffle_array);
        // Each key's label and code are rewritten together, so what is shown and what is typed
        // always match.
        for(int i=0; i<keys.size(); i++){
            Keyboard.Key k = keys.get(i);
            int label = shuffle_array[i];
            k.label = label+"";

            // Maps each digit to its character code, which is 48 plus the digit; for example, the
            // label 3 gets code 51.
            switch(label){
                case 0: k.codes = new int[]{48}; break;
                case 1: k.codes = new int[]{49}; break;
                case 2: k.codes = new int[]{50}; break;
                case 3: k.codes = new int[]{51}; break;
                case 4: k.codes = new int[]{52}; break;
                case 5: k.codes = new int[]{53}; break;
                case 6: k.codes = new int[]{54}; break;
                case 7: k.codes = new int[]{55}; break;
                case 8: k.codes = new int[]{56}; break;
                case 9: k.codes = new int[]{57}; break;
            }
        }
        return mKeyboard;
    }

    /**
     * Fisher–Yates shuffle using SecureRandom. For each i from the end down to 1, a random index
     * in 0..i is swapped with position i; for example, at i = 9 any of the ten slots can move to
     * the last place.
     */
    private void ShuffleArray(int[] array)
    {
        Random random = new SecureRandom();
        for (int i = array.length - 1; i > 0; i--) {
            int index = random.nextInt(i + 1);
            int a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Extras are logged by key only; every non-null value is masked.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("DEBUG", "[VALIDITY]onActivityResult VALIDITY");
        Log.e("DEBUG", "[VALIDITY]onActivityResult resultCode : " + resultCode);
        Log.e("DEBUG", "[VALIDITY]onActivityResult requestCode : " + requestCode);

        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {

                for (String key : extras.keySet()) {
                    // Les valeurs (dont le SMS de vérification) ne sont pas journalisées
                    String value = extras.get(key) != null ? "***" : "NULL";
                    Log.e("DEBUG", "[VALIDITY BUNDLE] " + key + " : " + value);
                }
            }
        }

        // A request code of 2 with RESULT_OK carries the SMS text. Its parsed code reaches the
        // certificate fragment only when that fragment exists and parsing returned non-null.
        if (requestCode == 2 && resultCode == RESULT_OK) {

            if (data != null)
            {
                final String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                String parseSMS = SmsParser.parseSMS(message);
                if(bredSecureFromNotificationFragment != null && parseSMS != null) {
                    bredSecureFromNotificationFragment.setSMS(parseSMS);
                }
                else {
                    Log.e("DEBUG", "[VALIDITY] bredSecureFromNotificationFragment == null OU ParseSMS == NULL");
                }
            }
        }
    }

    // Ferme l'activité ainsi que sa tâche
    public void terminateActivity() {
        // API 16 to 20 finish every activity in the task's affinity; API 21 and later finish and
        // also remove the task from recents.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAffinity();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
    }

    /**
     * Used by most error dialogs here: pressing the button closes the task, whatever button index
     * is reported.
     */
    private DialogInterface.OnClickListener dismissDialogListener = (DialogInterface dialog, int which)-> terminateActivity();


}
