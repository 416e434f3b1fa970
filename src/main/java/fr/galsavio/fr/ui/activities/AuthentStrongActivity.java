/*
 * Collects the user's password, optionally through an in-app numeric keypad with shuffled digits,
 * and raises the session to strong authentication before replaying a pending request. The send
 * button runs checkStatus, which calls authentification. That either obtains a certificate token
 * first or goes straight to elevateRights, whose success marks the user as no longer
 * light-authenticated and calls getToken. getToken picks getTokenAccessSecure or getTokenAccess;
 * both store the new token on the shared User and then call recall, which replays the
 * BroadcastRequest from the launching Intent and reports the outcome through CallbackElevate. The
 * static thisRef, set in onCreate, is the context used by the asynchronous callbacks.
 */
package fr.galsavio.fr.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;

import fr.galsavio.fr.Interfaces.CallbackElevate;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BredSecure;
import fr.galsavio.fr.data.models.BroadcastRequest;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.RetrievePasswordFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Activité permettant de déclencher l'authentification forte
 */
public class AuthentStrongActivity extends BREDActivity {

    /**
     * Intent extra key under which the caller passes the serialized BroadcastRequest to replay
     * once elevation succeeds; onCreate reads the extra under this same key.
     */
    public static String BROADCAST_AUTHENTSTRONG = "BROADCAST_AUTHENTSTRONG";

    /**
     * Set to the latest created instance in onCreate; asynchronous callbacks use it as the Context
     * for alert dialogs, token saves and fingerprint display updates.
     */
    private static AuthentStrongActivity thisRef;

    private EditText codeEditText;

    private LoadingView loadingView;

    private User user;

    private KeyboardView mKeyboardView;

    /**
     * Request to replay after elevation; when the Intent carries no such extra it is null, and
     * recall then only broadcasts an empty App.BROADCAST_RESULT.
     */
    private BroadcastRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializableExtra returns null when the extra is absent, and casting null yields null
        // rather than failing.
        request = (BroadcastRequest) getIntent().getSerializableExtra(BROADCAST_AUTHENTSTRONG);

        // Snapshot of the current user taken once; checkStatus and authentification rely on it,
        // while the asynchronous callbacks re-read UserManager.getUser() instead.
        user = UserManager.getUser();
        thisRef = this;
        // layout
        setContentView(R.layout.view_authent_light);
        TextView userText = (TextView) findViewById(R.id.userText);

        codeEditText = (EditText) findViewById(R.id.codeEditText);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        Button buttonSend = (AppCompatButton) findViewById(R.id.sendButton);
        mKeyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        Button retreivePassword = (AppCompatButton) findViewById(R.id.newPasswordButton);


        // The name is shown only when both parts are present; otherwise the layout's own text
        // stays.
        if (user != null && user.prenom != null && user.nom != null) {
            userText.setText(user.prenom + " " + user.nom);
        }

        // The scrambled keypad is wired up only for users whose password is synchronised; for all
        // others it stays hidden and disabled, and input comes from the system keyboard.
        if (user != null && user.motDePasseSynchronise) {

            Keyboard mKeyboard = generateRandomKeyboard();
            mKeyboardView.setKeyboard(mKeyboard);
            mKeyboardView.setPreviewEnabled(false); // NOTE Do not show the preview balloons
            mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);

            // Losing focus hides the custom keypad, so it does not stay open once another view
            // takes focus.
            codeEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (!hasFocus) {
                    hideCustomKeyboard();
                }
            });
            // The field starts without focus, and the keypad opens only through the click listener
            // set on the next line.
            codeEditText.clearFocus();
            codeEditText.setOnClickListener(v -> showCustomKeyboard(v));
        } else {
            mKeyboardView.setPreviewEnabled(false); // NOTE Do not show the preview balloons
            mKeyboardView.setVisibility(View.GONE);
            mKeyboardView.setEnabled(false);
            codeEditText.clearFocus();
        }

        // Submission happens only through this button; pressing digits on the keypad never sends
        // anything by itself.
        buttonSend.setOnClickListener(v -> {
            checkStatus();
        });

        retreivePassword.setOnClickListener(v -> {

            // The password recovery screen is added over R.id.relative_content and recorded on the
            // back stack under the name "Retreive Password".
            RetrievePasswordFragment mobileReceptionFragment = new RetrievePasswordFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.relative_content, mobileReceptionFragment);
            fragmentTransaction.addToBackStack("Retreive Password");
            fragmentTransaction.commit();
        });
    }


    /**
     * Hides the system soft keyboard, then validates the input. An empty password sets an error on
     * the field, a missing user shows a toast, and anything else starts authentification with the
     * user id.
     */
    public void checkStatus() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String password = codeEditText.getText().toString();
        if (codeEditText != null) {
            if (user != null) {
                // Comparing with the empty string while ignoring case is only an emptiness test,
                // so a password made only of spaces still goes on to authentification.
                if (!password.equalsIgnoreCase("")) {
                    authentification(user.id, password);
                } else {
                    // Mot de passe vide
                    codeEditText.setError("Vous devez renseigner un mot de passe");
                }
            } else {
                Toast.makeText(this, "Erreur sur la récupération de l'identifiant.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Elevation de droit au niveau "Fort" via le serveur d'authentification
     */
    private void elevateRights(String userId, String password, String certif) {

        String broadcastName = UserManager.BRED_AGENTS;
        // certif is null when no certificate is installed (see authentification). The server call
        // is delegated to UserManager with this activity as context.
        UserManager.elevateRights(userId, password, certif, this, new Callback() {

            @Override
            public void success(Object object) {
                // Re-reads the shared user instead of the captured field, so the flags are cleared
                // on whatever user UserManager holds now. getToken then runs in every case and
                // returns without doing anything if that user is null.
                User user = UserManager.getUser();

                if (user != null) {
                    user.isAuthentLightConnection = false;
                }

                if (user != null) {
                    user.isAuthentLight = false;
                }
                getToken();
            }

            @Override
            public void failure(BREDError error) {
                // On failure the error message is queued, the field cleared and the loader
                // closed.
                App.getErrorManager().addErrorMessage(error);
                if (codeEditText != null) {
                    codeEditText.setText("");
                }
                if (loadingView != null) {
                    loadingView.close();
                }
            }
        });
    }

    /**
     * Authentification au serveur d'authentification + elevation de droit associé
     */
    private void authentification(final String userId, final String password) {
        // Hides the custom keypad before the loader starts and the network work begins.
        hideCustomKeyboard();

        if (loadingView != null) {
            loadingView.start();
        }

        // Switches the API client into its hideTempRequest mode for the whole elevation flow;
        // onBackPressed switches it back with false.
        BREDVolleyApiClient.getInstance().hideTempRequest(true);

        // Si certificat -> Authentification serveur + elevation de droit via le serveur d'authentification
        if (user != null && CertificatManager.isUserCertificateInstalled(getBaseContext(), user)) {
            // getCertifAuthToken may also throw synchronously; the catch below answers that with
            // the same alert, field reset and loader close as an asynchronous failure.
            try {

                // Builds a certificate-based token from the typed password and the user's
                // technical key, contract number, name and oldUser flag; on success the resulting
                // string becomes the certif argument of elevateRights.
                CertificatManager.getCertifAuthToken(password,
                        user.cleTechnique,
                        user.numeroContratIpab,
                        user.nom,
                        user.oldUser,
                        getBaseContext(),
                        new Callback() {

                            @Override
                            public void success(Object object) {

                                // The result is cast to a String. A null value is handled like a
                                // server problem: an alert is shown, the field is cleared and the
                                // loader is closed.
                                String certif = (String) object;

                                if (certif != null) {
                                    elevateRights(userId, password, certif);
                                } else {
                                    AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Authentification", "Problème durant l'authentification au serveur.\nVeuillez réessayer ultérieurement.", null);
                                    if (codeEditText != null) {
                                        codeEditText.setText("");
                                    }
                                    if (loadingView != null) {
                                        loadingView.close();
                                    }
                                }
                            }

                            @Override
                            public void failure(BREDError error) {

                                // The error manager becomes null once onDestroy runs
                                // clearReferences, hence the check before queueing the error.
                                if (AuthentStrongActivity.this.getErrorManager() != null) {
                                    AuthentStrongActivity.this.getErrorManager().addErrorMessage(error);
                                }
                                if (codeEditText != null) {
                                    codeEditText.setText("");
                                }
                                if (loadingView != null) {
                                    loadingView.close();
                                }
                            }
                        });
            } catch (Exception e) {

                String text = "Problème durant l'authentification au serveur.\nVeuillez réessayer ultérieurement.";
                // A SecurityException whose message contains "permission" gets a message asking
                // the user to grant the app's permissions in the phone settings; every other
                // exception keeps the generic retry message.
                if ((e instanceof SecurityException) && e.getLocalizedMessage().contains("permission")) {
                    text = "Pour vous connecter avec votre option E-Code, veuillez accepter les autorisations pour l'application BRED dans les paramètres de votre téléphone.";
                }

                AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Authentification", text, null);
                if (codeEditText != null) {
                    codeEditText.setText("");
                }
                if (loadingView != null) {
                    loadingView.close();
                }
            }
        }
        // Sinon elevation de droit directe
        else {
            // Without an installed certificate, only the password is sent and certif is null.
            elevateRights(userId, password, null);
        }
    }


    /**
     * Récupère un token d'accès : sécurisé si un certificat signé est présent, sinon light
     */
    private void getToken() {
        boolean isCertificatExist;
        boolean isCertifSign;
        boolean flagDisplayBiometricBouton;

        User userPojo = UserManager.getUser();

        // With no current user nothing follows: neither token call runs and recall is not reached.
        if (userPojo != null) {

            // All three conditions must hold for the secure path: an installed certificate, a
            // non-empty saved certificate under the "challenge" key for this user's technical key,
            // and the user's bredConnect flag. For example, a user with a certificate but
            // bredConnect false takes getTokenAccess.
            isCertificatExist = CertificatManager.isUserCertificateInstalled(this, userPojo);

            String certif = CertifUtils.getSavedSecureCertif(userPojo.cleTechnique, "challenge", this);
            isCertifSign = certif != null && !certif.isEmpty();

            flagDisplayBiometricBouton = userPojo.bredConnect;

            if (isCertificatExist && isCertifSign && flagDisplayBiometricBouton) {
                getTokenAccessSecure();
            } else {
                getTokenAccess();
            }
        }
    }


    /**
     * Récupération du token d'accès via le certificat
     */
    private void getTokenAccessSecure() {


        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }


        User userPojo = UserManager.getUser();
        if (userPojo != null) {

            // Called before the secure token request, as in getTokenAccess, where its result is
            // then read from CertificatManager.imei.
            CertificatManager.generateIMEI(this);


            // Sends the password held by a new SessionManager instance, not the one typed in this
            // screen. The response carries the token along with the full BredSecure payload.
            CertificatManager.getTokenAccess(userPojo.cleTechnique, SessionManager.newInstance().getPassword(), this, new Callback<BredSecure>() {
                @Override
                public void success(BredSecure bredSecure) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    BredSecure bredSecureResponse = bredSecure;


                    User userPojo = UserManager.getUser();

                    if (userPojo != null) {
                        // The new token replaces lightToken, and the user is flagged
                        // light-authenticated with fingerprint display switched on. The user is
                        // then persisted with MainActivity.thisRef as context.
                        userPojo.lightToken = bredSecureResponse.token;
                        userPojo.isAuthentLight = true;
                        userPojo.bredsecure = bredSecureResponse;

                        userPojo.displayFingerPrint = true;

                        // sauvegarde encodage du TOKEN
                        UserManager.saveCurrentUser(MainActivity.thisRef,
                                userPojo);
                    }

                    // recall runs even when no user was found, so the pending request is replayed
                    // in either case.
                    recall();
                }

                @Override
                public void failure(BREDError error) {

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    // Failure neither calls recall nor finishes. The activity stays open with the
                    // error queued, and fingerprint display is turned off for the user.
                    AuthentStrongActivity.this.getErrorManager().addErrorMessage(
                            error);

                    UserManager.setDisplayFingerPrint(false, thisRef);
                }
            });

        } else {
            // With no user, the loader is only hidden and nothing else happens.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Appel LIGHT
     */
    private void getTokenAccess() {

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // Fills CertificatManager.imei, which the next line reads as the device identifier to
        // send.
        CertificatManager.generateIMEI(thisRef);

        String deviceUuid = CertificatManager.imei;
        String deviceName = Build.MODEL;

        String broadcastName = UserManager.BRED_AGENTS;
        // The request body has exactly two entries: deviceUuid from the generated identifier and
        // deviceName from the device model string.
        Map<String, Object> params = new HashMap<>();
        params.put("deviceUuid", deviceUuid);
        params.put("deviceName", deviceName);


        UserManager.getTokenAccess(params, new Callback() {


            @Override
            public void success(Object object) {

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                // The success payload is taken as the token string. saveToken is skipped when it
                // is null, but a null still overwrites lightToken.
                String messageToken = (String) object;

                // Success records the statistic install_biometric_from_parameter, while failure
                // records install_biometric with false.
                App.statSignup("install_biometric_from_parameter", true);

                User userPojo = UserManager.getUser();

                if (userPojo != null) {
                    userPojo.lightToken = messageToken;
                    userPojo.isAuthentLight = true;
                    userPojo.displayFingerPrint = true;

                    // sauvegarde encodage du TOKEN
                    if (messageToken != null) {
                        BiometricUtils.saveToken(userPojo.cleTechnique, messageToken, thisRef);
                    }

                    UserManager.saveCurrentUser(AuthentStrongActivity.thisRef,
                            userPojo);
                }

                // As in the secure path, recall runs whether or not a user was found.
                recall();

            }

            @Override
            public void failure(BREDError error) {
                App.statSignup("install_biometric", false);

                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                AuthentStrongActivity.this.getErrorManager().addErrorMessage(error);

                UserManager.setDisplayFingerPrint(false, thisRef);

            }
        });
    }


    /**
     * Shuffles the array in place with the Fisher-Yates method, drawing indices from SecureRandom.
     * For length 10, i goes from 9 down to 1, and each step swaps array[i] with a random slot in
     * 0..i, so every ordering is equally likely.
     */
    private void ShuffleArray(int[] array) {
        int index;
        Random random = new SecureRandom();
        for (int i = array.length - 1; i > 0; i--) {
            index = random.nextInt(i + 1);
            int swap = array[index];
            array[index] = array[i];
            array[i] = swap;
        }
    }

    /**
     * Fonction chargé de générer aléatoirement un clavier numérique
     */
    private Keyboard generateRandomKeyboard() {

        // Loads the layout from R.xml.random_numeric_keyboard and collects, in layout order, the
        // keys whose first code is an ASCII digit (48 to 57). All other keys keep their original
        // codes.
        Keyboard keyboard = new Keyboard(this, R.xml.random_numeric_keyboard);
        List<Keyboard.Key> numericKeys = new ArrayList<Keyboard.Key>();
        for (Keyboard.Key key : keyboard.getKeys()) {
            // Touches '0' à '9'
            if (key.codes[0] >= 48 && key.codes[0] <= 57) numericKeys.add(key);
        }
        // Holds each digit from 0 to 9 exactly once; after the shuffle, paths[i] is the digit
        // given to the i-th digit key.
        int[] paths = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0};

        // Random choice
        ShuffleArray(paths);

        // Each digit key gets both a new label and the matching code 48 + digit, so what is shown
        // and what onKey inserts stay in step. For example, if paths[0] is 7, the first digit key
        // reads "7" and sends 55, which is inserted as '7'.
        for (int i = 0; i < numericKeys.size(); i++) {
            numericKeys.get(i).label = "" + paths[i];

            switch (paths[i]) {
                case 0:
                    numericKeys.get(i).codes = new int[]{48};
                    break;
                case 1:
                    numericKeys.get(i).codes = new int[]{49};
                    break;
                case 2:
                    numericKeys.get(i).codes = new int[]{50};
                    break;
                case 3:
                    numericKeys.get(i).codes = new int[]{51};
                    break;
                case 4:
                    numericKeys.get(i).codes = new int[]{52};
                    break;
                case 5:
                    numericKeys.get(i).codes = new int[]{53};
                    break;
                case 6:
                    numericKeys.get(i).codes = new int[]{54};
                    break;
                case 7:
                    numericKeys.get(i).codes = new int[]{55};
                    break;
                case 8:
                    numericKeys.get(i).codes = new int[]{56};
                    break;
                case 9:
                    numericKeys.get(i).codes = new int[]{57};
                    break;
                // Not reached, since paths holds only the values 0 to 9.
                default:
                    break;
            }
        }

        return keyboard;
    }

    /**
     * Only hides and disables the keypad view; it does not clear the field or move focus.
     */
    private void hideCustomKeyboard() {

        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }


    /**
     * Shows and enables the keypad. When a view is given, it also pins the scroll view above the
     * keypad with full-size layout params, scrolls to the field's baseline and suppresses the
     * system keyboard, so the two keyboards do not overlap.
     */
    private void showCustomKeyboard(View v) {

        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (v != null) {

            ScrollView scrollview = (ScrollView) findViewById(R.id.scroll_content);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, mKeyboardView.getId());

            scrollview.setLayoutParams(params);
            scrollview.scrollTo(0, v.getBaseline());

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Empêche le clavier de s'ouvrir sur l'EditText
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * onBackPressed uses this to decide whether Back only closes the keypad.
     */
    private boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }


    /**
     * Writes keypad presses into whichever EditText has focus, at the cursor. Cancel hides the
     * keypad, delete removes the character before the cursor, and any other code is inserted as
     * its character; the remaining callbacks do nothing.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = getWindow().getCurrentFocus();
            // Presses are dropped when focus is not on an EditText.
            if (focusCurrent == null || !(focusCurrent instanceof EditText)) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();

            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideCustomKeyboard();
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Delete at cursor position 0 does nothing; at cursor 3 it removes the character
                // at index 2.
                if (editable != null && start > 0) {
                    editable.delete(start - 1, start);
                }
            } else {
                // The code is cast to a char, so code 55 inserts '7'. Insertion uses only the
                // selection start, so a selected range is not replaced.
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

    @Override
    public void onBackPressed() {
        // Whatever happens next, this turns off the hideTempRequest mode set in authentification
        // and selects the accounts tab on the main screen if that screen still exists.
        BREDVolleyApiClient.getInstance().hideTempRequest(false);
        // Set bottom menu to accounts
        if (MainActivity.thisRef != null)
            MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
        // A first Back only closes the keypad. A Back with the keypad hidden reports a cancelled
        // operation (code 0) to CallbackElevate and closes the activity.
        if (isCustomKeyboardVisible())
            hideCustomKeyboard();
        else {
            CallbackElevate.getInstance().failure(new BREDError("Échec de la demande", "Opération annulée.", 0));
            finish();
        }
    }

    /**
     * Replays the stored request after elevation. POST and GET use the client's dedicated methods,
     * and any other method goes through genericRequest with the request's displayError flag and
     * nonce; every outcome goes to CallbackElevate. With no request, an empty App.BROADCAST_RESULT
     * broadcast is sent instead.
     */
    public void recall() {
        if (request != null) {
            BREDVolleyApiClient bredVolleyApiClient = BREDVolleyApiClient.getInstance();
            if (bredVolleyApiClient != null) {
                if (request.requestType == Request.Method.POST) {
                    bredVolleyApiClient.post(request.url, request.keyBroadcast, request.params, new Callback() {
                        @Override
                        public void success(Object object) {
                            // On POST success the activity finishes before CallbackElevate is
                            // told, whereas the GET and generic branches notify first and finish
                            // afterwards.
                            finish();
                            CallbackElevate.getInstance().success(object);
                        }

                        @Override
                        public void failure(BREDError error) {
                            CallbackElevate.getInstance().failure(error);
                        }
                    });
                } else if (request.requestType == Request.Method.GET) {
                    bredVolleyApiClient.get(request.url, request.keyBroadcast, new Callback() {
                        @Override
                        public void success(Object object) {
                            CallbackElevate.getInstance().success(object);
                            finish();
                        }

                        @Override
                        public void failure(BREDError error) {
                            CallbackElevate.getInstance().failure(error);
                        }
                    });
                } else {
                    bredVolleyApiClient.genericRequest(request.displayError,
                            request.requestType,
                            request.keyBroadcast,
                            request.url,
                            request.params,
                            request.nonce,
                            new Callback() {
                                @Override
                                public void success(Object object) {
                                    CallbackElevate.getInstance().success(object);
                                    finish();
                                }

                                @Override
                                public void failure(BREDError error) {
                                    CallbackElevate.getInstance().failure(error);
                                }
                            });
                }
            }
            // finish is called as soon as the request is dispatched, so the activity closes
            // without waiting for the response; the callbacks still deliver the outcome to
            // CallbackElevate.
            finish();
        } else {
            // Listeners of App.BROADCAST_RESULT receive an empty string as the result.
            Intent intent = new Intent(App.BROADCAST_RESULT);
            intent.putExtra(App.BROADCAST_RESULT, "");
            App.getBroadcastManager().sendBroadcast(intent);
            finish();
        }
    }
}
