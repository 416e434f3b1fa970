/*
 * Lets a saved or signed-in user approve a request that arrives from another app. onCreate reads a
 * serialized parameter map from the intent and picks the validating user, preferring the connected
 * user over the first saved account. It then chooses between a biometric prompt and a password
 * typed on an in-app keyboard. Both paths ask CertificatManager for a strong token and pass it to
 * validAction. In strong-validation mode, validAction loads a PSD2 transfer, lets the user pick an
 * IBAN, confirms it and opens the success URL; otherwise it replays the incoming query on the
 * OAuth authorize endpoint and posts the token as the login password. An observer on
 * App2AppObservable closes the screen whenever a Uri is published.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.App2appApiClient;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Transfer.TransferIBANPSD2;
import fr.galsavio.fr.data.models.Transfer.TransferPSD2;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.views.BREDKeyboard;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.App2AppObservable;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.BredSecurity;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.biometric.BiometricCallback;
import fr.galsavio.fr.utils.biometric.BiometricManager;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;

/**
 * Callbacks from the biometric prompt, the network calls and the keyboard all share the flags and
 * views held in the fields below, so each step sees the state left by the one before it.
 */
public class App2AppActivity extends BREDActivity {

  /**
   * Filled from the "APP2APP_PARAMS" extra and null when the extra is missing. Only the "link" key
   * is read, and it is used only when its value is a Uri.
   */
  private HashMap<String,Object> paramsApp2App;
  private ScrollView scrollContainer;
  private RecyclerView recyclerviewPSD2;

  private AppCompatButton validButton;
  private AppCompatButton cancelButton;
  /**
   * True from onCreate until onDestroy. It stops the keyboard from being dismissed and errors from
   * being reported once the activity is gone.
   */
  private boolean isStillActive= false;
  /**
   * The account whose credentials are used. It is set in onCreate from the first saved account or
   * the connected user, and stays null when neither exists.
   */
  private User validatorUser = null;
  private EditText passwordEditText;
  private LoadingView loadingView;
  private BREDKeyboard keyboard;
  /**
   * Same object as this. It is used as the Context inside anonymous callbacks, where this would
   * point to the callback instead.
   */
  private App2AppActivity thisRef;
  /**
   * Set to true on every tap of the valid button. Token success callbacks call validAction only
   * while it is true.
   */
  private boolean isForValidation = true;
  /**
   * Read from the "PARAM_AUTHENTVALIDATION" extra, default false. It selects the PSD2 transfer
   * branch of validAction over the OAuth login branch.
   */
  private boolean isAuthentStrongValidation = false;

  private TextView psd2Title;
  private TextView psd2Message;
  private AppCompatButton psd2cancelButton;
  private AppCompatButton psd2validButton;

  private AppCompatButton psd2IbanValidationButton;

  private LinearLayout ibanContainer;
  private LinearLayout psd2Container;
  private LinearLayout buttonContainer;

  private PSD2IbanAdapter mPSD2IbanAdapter=null;
  /**
   * Set once the biometric prompt reports that it is unsupported or unavailable, or is cancelled.
   * After that the valid button goes straight to password authentication. Only onCreate resets it.
   */
  private boolean biometricFailed = false;

  /**
   * Closes the whole task rather than just this screen: on API 16 to 20 it calls finishAffinity,
   * and on 21 and later finishAndRemoveTask. The certificate dialogs use it, so dismissing them
   * ends the flow.
   */
  private DialogInterface.OnClickListener dismissDialogListener = (dialogInterface, i) -> {
    int sdkVersion = Build.VERSION.SDK_INT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      finishAffinity();
    } else if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
      finishAndRemoveTask();
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isStillActive=true;
    thisRef = this;
    biometricFailed=false;
    setContentView(R.layout.activity_app2app);
    // Unchecked cast of the serialized extra. When the extra is absent this is null, and
    // validAction later shows the missing-information dialog.
    paramsApp2App = (HashMap<String,Object>)getIntent().getSerializableExtra("APP2APP_PARAMS");
    isAuthentStrongValidation = getIntent().getBooleanExtra("PARAM_AUTHENTVALIDATION",false);
    if (paramsApp2App!=null) {
      Log.e("APP2APP","paramsApp2App NOT NULL");
      // Dumps every parameter key and value to the log.
      for (Map.Entry<String, Object> entry : paramsApp2App.entrySet())
        Log.e("APP2APP", entry.getKey() + " = " + entry.getValue());
    } else {
      Log.e("APP2APP","paramsApp2App NULL");
    }

    //get user
    List<User> savedUser = UserManager.getSavedAccounts(thisRef);
    // The first saved account is the default validator. A connected user found below may replace
    // it.
    if (savedUser != null && !savedUser.isEmpty()) {
      validatorUser = savedUser.get(0);
    }

    loadingView = findViewById(R.id.loadingView);
    validButton = findViewById(R.id.validButton);
    cancelButton = findViewById(R.id.cancelButton);
    passwordEditText = findViewById(R.id.authentEditText);

    buttonContainer = findViewById(R.id.buttonContainer);
    psd2Container = findViewById(R.id.psd2Container);
    scrollContainer = findViewById(R.id.scroll_content);

    psd2Title = findViewById(R.id.psd2Title);
    psd2Message = findViewById(R.id.psd2Message);

    psd2cancelButton = findViewById(R.id.psd2cancelButton);
    psd2validButton = findViewById(R.id.psd2validButton);

    ibanContainer = findViewById(R.id.ibanContainer);
    recyclerviewPSD2 = findViewById(R.id.recyclerviewPSD2);
    psd2IbanValidationButton = findViewById(R.id.psd2IbanValidationButton);

    // The adapter is wired once here. validAction fills it with IBANs later through setData.
    mPSD2IbanAdapter = new PSD2IbanAdapter(thisRef);
    recyclerviewPSD2.setLayoutManager(new LinearLayoutManager(thisRef,LinearLayoutManager.VERTICAL,false));
    recyclerviewPSD2.setAdapter(mPSD2IbanAdapter);

    final TextView detailsTextView = findViewById(R.id.detailsTitleTextView);
    detailsTextView.setVisibility(View.VISIBLE);

    // Biometrics are used only when a certificate is installed, fingerPrintUsed holds, the device
    // has a TEE and no earlier prompt failed. In every other case, including a null validatorUser,
    // the password path runs.
    validButton.setOnClickListener(v -> {
      isForValidation=true;
      if (validatorUser!=null) {
        if (CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)
            && fingerPrintUsed(validatorUser)
            && BredSecurity.isDeviceHasTEE() && !biometricFailed){
          initFingerPrint(validatorUser);
        } else
          authenticateUser();
      } else
        authenticateUser();
    });

    cancelButton.setOnClickListener(v-> finish());

    // With no connected user there are four outcomes: no saved account shows a dialog that closes
    // the task; certificate, biometrics and TEE show nothing yet, because the prompt waits for the
    // valid button; no certificate shows a dialog; anything else shows the password field.
    User connectedUser = UserManager.getUser();
    if (connectedUser==null) {
      boolean fingerPrintUsed = fingerPrintUsed(validatorUser);
      boolean isCertificateInstalled = CertificatManager.isUserCertificateInstalled(thisRef, validatorUser);
      if (validatorUser==null)
        showUserNotRegisterAnymoreMessage();
      else if (isCertificateInstalled && fingerPrintUsed && BredSecurity.isDeviceHasTEE()) {
        //fingerprint
      } else if (!isCertificateInstalled)
        showNeedCertificateMessage();
      else
       activatePasswordField();
    } else {
      // A connected user becomes the validator in both the biometric and the password cases. In
      // the missing-certificate case, validatorUser keeps whichever saved account was picked
      // above.
      if (CertificatManager.isUserCertificateInstalled(thisRef, connectedUser) &&
          fingerPrintUsed(connectedUser) && BredSecurity.isDeviceHasTEE()) {
        validatorUser = connectedUser;
      } else if (!CertificatManager.isUserCertificateInstalled(thisRef, connectedUser)) {
        showNeedCertificateMessage();
      } else {
        validatorUser = connectedUser;
        activatePasswordField();
      }
    }

    // prenom and nom are trimmed, so both must be non-null whenever a validator exists.
    if (validatorUser!=null) {
      final TextView userNameTextView = findViewById(R.id.userNameTextView);
      userNameTextView.setText(validatorUser.prenom.trim()+" "+validatorUser.nom.trim());
    }

    // The observer field is initialised before onCreate runs, so it is non-null here. It is
    // removed in onDestroy so the singleton does not keep this activity alive.
    App2AppObservable.getInstance().addObserver(dataObserver);
  }

  /**
   * Returns true only on API 23 or later, for a non-null user whose saved "challenge" certificate
   * and saved biometric token are both non-empty. Every other combination returns false.
   */
  private boolean fingerPrintUsed(User user) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (user!=null) {
        String secure = CertifUtils.getSavedSecureCertif(user.cleTechnique, "challenge", thisRef);
        boolean hasSecureMode = secure!=null && !secure.isEmpty();
        String token = BiometricUtils.getSavedToken(user.cleTechnique,thisRef);
        boolean hasToken = token!=null && !token.isEmpty();
        if (!hasToken && !ActionValidatorActivity.hasFingerprint(App.context()))
          return false;
        if (hasToken && hasSecureMode)
            return true;
        return false;
      }
    }
    return false;
  }

  /**
   * Builds a biometric prompt with the user's full name as the subtitle. Below API 23 nothing is
   * shown. The method returns true in every case, and callers ignore the result.
   */
  public boolean initFingerPrint(final User selectedUser) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String description = selectedUser.prenom + " " + selectedUser.nom;
      BiometricManager.BiometricBuilder builder = new BiometricManager.BiometricBuilder(this);
      builder.setTitle("Authentification");
      builder.setSubtitle(description);
      builder.setDescription("Merci d'utiliser le capteur biométrique afin de vérifier votre identité");
      builder.setNegativeButtonText("Annuler");
      BiometricManager biometricManager = builder.build();
      biometricManager.authenticate(new BiometricCallback() {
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

        // The permission, internal-error, failed, help and error callbacks do nothing. The screen
        // stays as it was, and the user can tap valid again.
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
          activatePasswordField();
          biometricFailed = true;
        }

        @Override
        public void onAuthenticationSuccessful() {
          if (selectedUser!=null)
            checkTokenLight(selectedUser);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {

        }
      });
    }
    return true;
  }

  /**
   * Turns the saved encrypted "challenge" into a password. It decrypts the challenge with the RSA
   * private key named "SymKey_" plus cleTechnique from the AndroidKeyStore, hex-encodes the plain
   * bytes, and sends the result to CertificatManager in exchange for a strong token.
   */
  @TargetApi(23) public void checkTokenLight(final User selectedUser) {
    String secure = CertifUtils.getSavedSecureCertif(selectedUser.cleTechnique,"challenge", thisRef);
    // A missing challenge stops here with a dialog. An empty challenge passes this check and is
    // rejected by the isEmpty test further down.
    if (secure==null) {
      AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Échec de la demande",
                                                 "Erreur lors de l'authentification par empreinte, pas de token d'authentification trouvé.",
                                                 null);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (loadingView!=null)
        loadingView.setVisibility(View.VISIBLE);
      if (loadingView!=null)
        loadingView.setLoadingText("Authentification en cours...");
      String useAuthenticator = secure;
      if (useAuthenticator != null && !useAuthenticator.isEmpty()) {
        String keyName = "SymKey_" + selectedUser.cleTechnique;
        try {
          KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
          keyStore.load(null);
          // getEntry returns null when no entry has that alias. The resulting exception, and any
          // keystore or cipher failure, lands in the catch block, which hides the loader and shows
          // an error.
          KeyStore.PrivateKeyEntry secretKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyName, null);
          PrivateKey secretKey = secretKeyEntry.getPrivateKey();
          Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          cipher.init(Cipher.DECRYPT_MODE, secretKey);
          byte[] vals = cipher.doFinal(Base64.decode(useAuthenticator));
          // Each byte is masked with 0xFF so negative bytes do not sign-extend, and single digits
          // are padded to two characters. For example, bytes {0x0A, -1} become "0a" and "ff",
          // giving "0aff".
          StringBuilder hexString = new StringBuilder();
          for (byte val : vals) {
            String hex = Integer.toHexString((0xFF) & val);
            if (hex.length() == 1)
              hexString.append('0');
            hexString.append(hex);
          }
          String password = hexString.toString();
          CertificatManager.getCertifAuthTokenApp2App(password,selectedUser.cleTechnique,selectedUser.numeroContratIpab,
                  selectedUser.nom,selectedUser.oldUser,getBaseContext(),
                              new Callback<String>() {
                                @Override
                                public void success(String strongToken) {
                                  // Records the biometric login (auth type 2, displayFingerPrint,
                                  // two stat events) before the token is used.
                                  App.setAuthentType(2);
                                  selectedUser.displayFingerPrint = true;
                                  App.statLogin("BiometricSecure", true);
                                  App.statLogin("BiometricSecureNotif", true);
                                  if (isForValidation) {
                                    validAction(strongToken);
                                  }
                                  if (loadingView != null)
                                    loadingView.setVisibility(View.GONE);
                                }
                                @Override
                                public void failure(BREDError bredError) {
                                  // The loader is closed on failure. The error is handed to the
                                  // error manager only while the activity is still active.
                                  if (loadingView != null) {
                                    loadingView.close();
                                  }
                                  if (isStillActive
                                      && getErrorManager() != null
                                      && bredError != null) {
                                    getErrorManager().addErrorMessage(bredError);
                                  }
                                }
                              });
        } catch (Exception e) {
          e.printStackTrace();
          if (loadingView!=null)
            loadingView.setVisibility(View.GONE);
          AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Échec de la demande",
                                                     "Erreur lors de l'authentification par empreinte, informations erronées",
                                                     null);
        }
      } else {
        AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Échec de la demande",
                                                   "Erreur lors de l'authentification par empreinte, informations erronées",
                                                   null);
        if (loadingView!=null)
          loadingView.setVisibility(View.GONE);
      }
    } else
      AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Échec de la demande",
                                                 "Utilisation du biométrique n'est pas possible pour cette version d'Android.",
                                                 null);
  }

  /**
   * Back first closes the custom keyboard if it is showing. Only a second press finishes the
   * activity.
   */
  @Override public void onBackPressed() {
    if (keyboard != null && keyboard.isDisplaying() && isStillActive)
      keyboard.dismiss();
    else
      finish();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Cleared before the observer is removed, so late callbacks see the activity as inactive.
    isStillActive = false;
    App2AppObservable.getInstance().deleteObserver(dataObserver);
  }

  /**
   * Shows the password layout and ties the custom keyboard to field focus. On API 21 and later the
   * system soft keyboard is suppressed, so only the in-app keyboard appears. Calling this again
   * replaces the listeners instead of adding more.
   */
  private void activatePasswordField() {
    final LinearLayout container = findViewById(R.id.authentLayout);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      passwordEditText.setShowSoftInputOnFocus(false);
    container.setVisibility(View.VISIBLE);
    passwordEditText.setOnFocusChangeListener((pV, pHasFocus) -> {
      if (!pHasFocus)
        hideCustomKeyboard();
      else
        showCustomKeyboard();
    });

    //password edittext listener
    passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
      // With a key event, the GO action or an Enter key submits. Without one, the DONE, SEND or
      // mask action codes submit. Returning false lets the default editor handling continue.
      if (event != null && (actionId == EditorInfo.IME_ACTION_GO || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
        hideCustomKeyboard();
        authenticateUser();
      } else if (actionId == EditorInfo.IME_MASK_ACTION || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
        hideCustomKeyboard();
        authenticateUser();
      }
      return false;
    });
  }

  /**
   * Acknowledging this dialog closes the whole task through dismissDialogListener.
   */
  private void showNeedCertificateMessage() {
    AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Impossible de valider l'opération",
                                               getString(R.string.certificate_missing),
                                               dismissDialogListener);
  }

  private void showUserNotRegisterAnymoreMessage() {
    AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Impossible de valider l'opération",
                                               getString(R.string.certificate_deleted_user),
                                               dismissDialogListener);
  }

  /**
   * Password path. It checks that the user and certificate are present, requires at least six
   * characters, and exchanges the password for a strong token.
   */
  private void authenticateUser() {
    if (passwordEditText==null && validatorUser == null) {
      showUserNotRegisterAnymoreMessage();
      return;
    } else if (validatorUser != null) {
      if (!CertificatManager.isUserCertificateInstalled(thisRef, validatorUser)) {
        showNeedCertificateMessage();
        return;
      }
    }

    // Shorter input, including an empty field, only shows a prompt dialog and sends no request.
    final String password = passwordEditText!=null ? passwordEditText.getText().toString() : "";
    if (passwordEditText == null || password.length() < 6)
      AlertDialogBuilder.createSimpleAlertDialog(thisRef,"Échec de la demande",
                                                 "Merci de saisir votre mot de passe.",null);
    else {
      try {
        if (loadingView!=null)
          loadingView.start();
        if (loadingView!=null)
          loadingView.setLoadingText("Authentification en cours...");
        // On success the loader is left running and validAction takes it over. On failure the
        // loader stops and an error dialog appears.
        CertificatManager.getCertifAuthTokenApp2App(password,validatorUser.cleTechnique,validatorUser.numeroContratIpab,
            validatorUser.nom,validatorUser.oldUser,getBaseContext(),
                          new Callback<String>() {
                            @Override public void success(String strongToken) {
                              if (isForValidation)
                                validAction(strongToken);
                            }
                            @Override public void failure(BREDError bredError) {
                              if (loadingView!=null)
                                loadingView.stop();
                              AlertDialogBuilder.errorDialog(bredError,thisRef);
                            }
                          });
      } catch (Exception e) {}
    }
  }


  /**
   * Uses the strong token in one of two ways, chosen by isAuthentStrongValidation: a three-step
   * PSD2 transfer flow, or an OAuth authorize-then-login sequence.
   */
  private void validAction(String strongToken) {
    if (isAuthentStrongValidation) {
      if (paramsApp2App!=null) {
        String intentParam = "link";
        Uri uri = null;
        // Any non-Uri value under "link" is ignored, and the flow then ends in the
        // missing-information dialog.
        Object obj = paramsApp2App.get(intentParam);
        if (obj!=null && obj instanceof Uri)
          uri = (Uri)obj;
        if (uri!=null) {
          Log.e("DEEPLINK","Uri != null ");
          Log.e("DEEPLINK","response_type : "+uri.getQueryParameter("response_type"));
          Log.e("DEEPLINK","state : "+uri.getQueryParameter("state"));
          Log.e("DEEPLINK","client_id : "+uri.getQueryParameter("client_id"));
          Log.e("DEEPLINK","scope : "+uri.getQueryParameter("scope"));
          Log.e("DEEPLINK","redirect_uri : "+uri.getQueryParameter("redirect_uri"));
        }
        // The transfer can be looked up only when both the state and client_id query parameters
        // are present. Otherwise a mandatory dialog finishes the activity.
        if (uri!=null && uri.getQueryParameter("state")!=null && uri.getQueryParameter("client_id")!=null) {
          //charger les params de paiement
          final String psd2state = uri.getQueryParameter("state");
          final String psd2clientId = uri.getQueryParameter("client_id");

          if (loadingView!=null)
            loadingView.start();

          // First step: load the transfer for this client and state, then show its initiator and
          // description.
          TransferManager.getVirementPSD2(psd2clientId, psd2state, new Callback<TransferPSD2>() {
            @Override public void success(TransferPSD2 psd2) {
              if (loadingView!=null)
                loadingView.stop();

              //affiche les parametres de paiement
              buttonContainer.setVisibility(View.GONE);
              scrollContainer.setVisibility(View.GONE);
              psd2Container.setVisibility(View.VISIBLE);

              psd2Title.setText(validatorUser.prenom.trim()+" "+validatorUser.nom.trim());
              psd2Message.setText(psd2.initiator+"\n\n"+psd2.operation.description);

              //events
              psd2cancelButton.setOnClickListener(pView -> {
                AlertDialogBuilder.createDoubleMandatoryAlertDialog(thisRef,"Informations",
                                            "Vous êtes sur le point de quitter la validation. Voulez-vous quitter?",
                                            "Oui",
                                            "Non",
                                      (dialogInterface, i) -> finish(),
                                      (dialogInterface, i) -> dialogInterface.dismiss());
              });
              // Second step: load the IBANs the user can debit for this transfer.
              psd2validButton.setOnClickListener(pView -> {
                //charger les ibans
                loadingView.start();
                TransferManager.getVirementPSD2Ibans(psd2clientId, psd2state, new Callback<ArrayList<TransferIBANPSD2>>() {
                  @Override public void success(ArrayList<TransferIBANPSD2> ibans) {
                    if (loadingView!=null)
                      loadingView.stop();
                    // A null list ends the flow through a mandatory dialog. An empty list still
                    // shows the IBAN screen, with no rows.
                    if (ibans!=null) {
                      //affiche les ibans
                      psd2Container.setVisibility(View.GONE);
                      ibanContainer.setVisibility(View.VISIBLE);

                      mPSD2IbanAdapter.setData(ibans);
                      // Set again each time the list loads, replacing the previous listener.
                      psd2IbanValidationButton.setOnClickListener(pView -> {

                        // A selection is required. Without one, only a dismissable dialog appears.
                        TransferIBANPSD2 selectedIBAN = mPSD2IbanAdapter.getItemSelected();
                        if (selectedIBAN!=null) {
                          if (loadingView!=null)
                            loadingView.start();
                            //confirmer le IBAN
                            TransferManager.confirmVirementPSD2(psd2state, selectedIBAN.iban, new Callback() {
                                        @Override public void success(Object o) {
                                          if (loadingView!=null)
                                            loadingView.stop();
                                          //afficher message de succes et retour à l'application
                                          AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef,"Opération réussi","Le virement a été tratié avec succès !",
                                                      new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                                                          // After success, the transfer's successUrlCallback
                                                          // is opened with ACTION_VIEW and this screen
                                                          // finishes.
                                                          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(psd2.operation.successUrlCallback));
                                                          App2AppActivity.this.startActivity(browserIntent);
                                                          App2AppActivity.this.finish();
                                                        }
                                                      });
                                        }
                                        @Override public void failure(BREDError bredError) {
                                          if (loadingView!=null)
                                            loadingView.stop();
                                          AlertDialogBuilder.errorDialog(bredError,thisRef);
                                        }
                                      });
                        } else {
                          //ajouter message
                          AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef,"Echec de la demande",
                                                      "Merci de sélectionner un iban.",
                                                      new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                          dialog.dismiss();
                                                        }
                                                      });
                        }
                      });
                    } else {
                      AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef,"Echec de la demande",
                                                  "Informations manquantes afin de procéder à la validation.\n\nMerci de réessayer ultérieurement.",
                                                  new DialogInterface.OnClickListener() {
                                                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                                                      finish();
                                                    }
                                                  });
                    }
                  }

                  @Override public void failure(BREDError bredError) {
                    if (loadingView!=null)
                      loadingView.stop();
                    AlertDialogBuilder.errorDialog(bredError,thisRef);
                  }
                });
              });
            }

            @Override public void failure(BREDError bredError) {
              if (loadingView!=null)
                loadingView.stop();
              AlertDialogBuilder.errorDialog(bredError,thisRef);
            }
          });
        } else {
          AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef,"Echec de la demande",
                             "Informations manquantes afin de procéder à la validation.\n\nMerci de réessayer ultérieurement.",
                             new DialogInterface.OnClickListener() {
                               @Override public void onClick(DialogInterface dialogInterface, int i) {
                                 finish();
                               }
                             });
        }
      } else {
        Log.e("APP2APP","paramsApp2App NULL");
        AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef,"Echec de la demande",
                           "Informations manquantes afin de procéder à la validation.\n\nMerci de réessayer ultérieurement.",
                           new DialogInterface.OnClickListener() {
                             @Override public void onClick(DialogInterface dialogInterface, int i) {
                               finish();
                             }
                           });
      }
    } else {
      // Builds the authorize URL from the configured OAuth client base plus the incoming link's
      // encoded query. For example, a link with query "response_type=code&client_id=A" becomes
      // ".../oauth/authorize?response_type=code&client_id=A". With no link, the URL ends in a bare
      // "?".
      String url = Config.getOauthClient() + "/bred-auth-client/oauth/authorize?";

      String intentParam = "link";
      Object obj = paramsApp2App != null ? paramsApp2App.get(intentParam) : null;
      if (obj!=null && obj instanceof Uri) {
        Uri uri = (Uri)obj;
        if (uri!=null && uri.getEncodedQuery()!=null)
          url = url + uri.getEncodedQuery();
      }

      if (loadingView!=null)
        loadingView.start();
      if (loadingView!=null)
        loadingView.setLoadingText("Autorisation en cours...");

      // Sends a GET to authorize and then a POST to login in sequence. The login call runs only
      // after authorize succeeds. Either failure shows an error dialog.
      App2appApiClient.getInstance().getStringRequest(0, url, new Callback() {
        @Override public void success(Object response) {
          Log.e("RESPONSE","AUTHORISE : "+response);
          HashMap params=new HashMap();
          // The strong token acts as the password and the user's id as the username.
          params.put("password", "" + strongToken);
          params.put("username", "" + validatorUser.id);

          String url = Config.getOauthClient()+"/bred-auth-client/login?follow=false";
          if (loadingView!=null) {
            loadingView.setLoadingText("Connexion en cours...");
          }
          App2appApiClient.getInstance().postStringRequest(url, params, new Callback() {
            // Login success only changes the loading text. In this class the screen is closed by
            // dataObserver when a Uri is published.
            @Override public void success(Object response) {
              if (loadingView!=null) {
                loadingView.setLoadingText("Redirection en cours...");
              }
            }

            @Override public void failure(BREDError error) {
              AlertDialogBuilder.errorDialog(error,thisRef);
            }
          });
        }

        @Override public void failure(BREDError error) {
          AlertDialogBuilder.errorDialog(error,thisRef);
        }
      });
    }


  }

  /**
   * Any Uri published through App2AppObservable is opened with ACTION_VIEW and this activity
   * finishes. Null and non-Uri values are ignored.
   */
  private Observer dataObserver = new Observer() {

    @Override public void update(Observable o, Object arg) {
      if (arg!=null && arg instanceof Uri) {
        Uri data = (Uri)arg;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, data);
        startActivity(browserIntent);
        finish();

      }

    }
  };



  //region custom keyboard
  private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
    // Edits the password at the cursor. Cancel hides the keyboard, delete removes the character
    // before the cursor, and any other code is inserted as a char. For example, deleting in "abc"
    // with the cursor at 3 leaves "ab", and code 55 inserts '7'.
    @Override public void onKey(int primaryCode, int[] keyCodes) {

      Editable editable = passwordEditText.getText();
      int start = passwordEditText.getSelectionStart();
      if (primaryCode == Keyboard.KEYCODE_CANCEL) {
        hideCustomKeyboard();
      } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
        // Nothing is deleted when the cursor is at position 0.
        if (editable != null && start > 0) editable.delete(start - 1, start);
      } else {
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
   * Dismisses only a keyboard that is showing, and only while the activity is active.
   */
  private void hideCustomKeyboard() {
    if(keyboard!=null && keyboard.isDisplaying() && isStillActive)
      keyboard.dismiss();
  }

  /**
   * The keyboard is created on first focus and reused after that. Later focus events only show it
   * again if it is hidden.
   */
  private void showCustomKeyboard() {
    if(keyboard == null) {
      keyboard= new BREDKeyboard(getSupportFragmentManager(), mOnKeyboardActionListener, () -> {});
      keyboard.show();
    } else if(!keyboard.isDisplaying()) keyboard.show();
  }
  //endregion

  public class PSD2IbanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<TransferIBANPSD2> mData = new ArrayList<>();
    /**
     * -1 means nothing is selected, and getItemSelected then returns null.
     */
    private int indexSelected=-1;
    public Activity mContext;

    public PSD2IbanAdapter(Activity ctx) {
      mContext = ctx;
    }
    /**
     * A null list is ignored and the current rows are kept. Otherwise the contents are replaced
     * and every row is redrawn.
     */
    public void setData(ArrayList<TransferIBANPSD2> ibans) {
      if (ibans!=null) {
        mData.clear();
        mData.addAll(ibans);
        notifyDataSetChanged();
      }
    }

    @Override public int getItemCount() {
      return mData.size();
    }

    /**
     * Returns null for an empty list, and onBindViewHolder then skips binding that row.
     */
    public TransferIBANPSD2 getItem(int position) {
      if (mData!=null && !mData.isEmpty())
        return mData.get(position);
      return null;
    }

    public TransferIBANPSD2 getItemSelected() {
      if (indexSelected==-1)
        return null;
      return mData.get(indexSelected);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are simply positions.
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new VHIbanPSD2(LayoutInflater.from(parent.getContext()).inflate(R.layout.iban_psd2_item, parent, false), mContext);
    }

    @Override  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      TransferIBANPSD2 item = getItem(position);
      if (item!=null) {
        ((VHIbanPSD2)holder).binder(item, position);
      }
    }

    public class VHIbanPSD2 extends RecyclerView.ViewHolder {
      public View mView;
      public AppCompatTextView mTitle;
      public AppCompatTextView mSubtitle;
      public BredAppCompatTextViewV5 icon;

      public VHIbanPSD2(View v, Activity context) {
        super(v);
        mTitle = v.findViewById(R.id.title);
        mSubtitle = v.findViewById(R.id.subtitle);
        icon = v.findViewById(R.id.icon);
        mView = v;
      }

      /**
       * Shows the check icon only on the selected row. A tap stores that position and redraws
       * every row, so the previous row's icon is hidden.
       */
      public void binder(TransferIBANPSD2 iban, int position) {
        if (iban!=null) {
          if (indexSelected==position) {
            icon.setVisibility(View.VISIBLE);
          } else {
            icon.setVisibility(View.INVISIBLE);
          }

          // The balance is formatted by SommeNumberFormat and followed by a euro sign.
          String solde = SommeNumberFormat.formatMoney(iban.solde) + " €";
          mTitle.setText(iban.libelle + " n°" + iban.compte);
          mSubtitle.setText("IBAN : "+iban.iban+"\n"+"Solde : " + solde);

          mView.setOnClickListener(view-> {
            indexSelected = position;
            mPSD2IbanAdapter.notifyDataSetChanged();
          });
        }
      }
    }
  }

}
