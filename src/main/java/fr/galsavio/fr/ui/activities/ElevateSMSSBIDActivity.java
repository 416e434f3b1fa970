/*
 * Asks the user for a one-time code sent by SMS, checks it with the server, then either replays a
 * stored request or reports success. onCreate reads the StrongAuthent from the intent and an
 * optional JSON BroadcastRequest, then sendCodeSms registers an SMS User Consent receiver and asks
 * the server to send the code. The code arrives either by typing on the in-app keyboard or through
 * the consent screen, whose result fills the field and submits it in onActivityResult. checkOTP
 * sends the code to SSOManager, and on success recall either replays the stored request through
 * the Volley client or broadcasts App.BROADCAST_RESULT. Outcomes reach the waiting caller through
 * the CallbackElevate singleton.
 */
package fr.galsavio.fr.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.Interfaces.CallbackElevate;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SSOManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BroadcastRequest;
import fr.galsavio.fr.data.models.StrongAuthent;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BREDKeyboard;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.SmsParser;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ElevateSMSSBIDActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared with the code that starts this screen; the data key holds a
     * serialized StrongAuthent and the request key a JSON BroadcastRequest.
     */
    public static String BROADCAST_ELEVATESMSSBID = "BROADCAST_ELEVATESMSSBID";
    public static String BUNDLE_ELEVATESMSSBID_DATA = "BUNDLE_ELEVATESMSSBID_DATA";
    /**
     * Its value is the same string as BROADCAST_ELEVATESMSSBID, so both names read and write the
     * same extra.
     */
    public static String BUNDLE_ELEVATESMSSBID_REQUEST = "BROADCAST_ELEVATESMSSBID";
    public static String BUNDLE_ELEVATESMSSBID_REQUEST_RELAUNCH = "BUNDLE_ELEVATESMSSBID_REQUEST_RELAUNCH";

    private EditText codeEditText;
    private BREDKeyboard keyboard;
    private AppCompatButton sendButton;
    private AppCompatButton cancelButton;
    private LoadingView loadingView;
    /**
     * Points at this activity so anonymous callbacks can reach it, since inside them this means
     * the callback object.
     */
    private ElevateSMSSBIDActivity thisRef;
    private StrongAuthent mStrongAuthent;
    private BroadcastRequest request;
    /**
     * Starts false; onBackPressed reads it to choose between closing the keyboard and cancelling
     * the whole step.
     */
    private boolean isKeyBoardVisible = false;

    /**
     * Handles keys from the custom keyboard. A key acts only while the focused view is an
     * EditText, and it always edits codeEditText at its end, whatever the cursor position.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int i, int[] ints) {
            View focusCurrent = getWindow().getCurrentFocus();

            if (focusCurrent != null && (focusCurrent instanceof EditText)) {
                Editable editable = codeEditText.getText();
                int start = codeEditText.length();

                // The cancel key serves as the keyboard's submit: it closes the keyboard and then
                // validates the entered code.
                if (i == Keyboard.KEYCODE_CANCEL) {
                    hideCustomKeyboard();
                    checkStatus();
                } else if (i == Keyboard.KEYCODE_DELETE) {
                    // Removes the last character; on empty text start is 0 and nothing is deleted.
                    if (editable != null && start > 0) {
                        editable.delete(start - 1, start);
                    }
                } else {
                    // Any other key code is taken as a character code and appended, e.g. 65
                    // becomes the character 'A'.
                    editable.insert(start, Character.toString((char) i));
                }
            }
        }

        @Override
        public void onPress(int i) {

        }

        @Override
        public void onRelease(int i) {

        }

        @Override
        public void onText(CharSequence charSequence) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }
    };

    /**
     * Submits the entered code: a non-empty value goes to checkOTP with the context and
     * contextAppli from mStrongAuthent, an empty one only sets an error on the field. Called by
     * the send button, the keyboard's cancel key and after a consented SMS is read.
     */
    public void checkStatus() {
        String code = codeEditText.getText().toString();

        if (codeEditText != null) {

            // Only an empty string matches here, so text made only of spaces still counts as a
            // code and is sent.
            if (!code.equalsIgnoreCase("")) {
                checkOTP(code, mStrongAuthent.context, mStrongAuthent.contextAppli);
            } else {
                codeEditText.setError("Vous devez renseigner un mot de passe");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The strong-authentication data may be absent; sendCodeSms then asks for no SMS and the
        // default description text is kept.
        mStrongAuthent = (StrongAuthent) getIntent().getSerializableExtra(BUNDLE_ELEVATESMSSBID_DATA);

        // The stored request comes as JSON and is rebuilt with Gson; when it is absent, recall
        // broadcasts a result instead of replaying a request.
        String broadcast = this.getIntent().getStringExtra(BUNDLE_ELEVATESMSSBID_REQUEST);
        if (broadcast != null) {
            Gson gson = new Gson();
            // For a non-generic class this TypeToken gives the same type as
            // BroadcastRequest.class.
            Type type = new TypeToken<BroadcastRequest>() {
            }.getType();
            request = gson.fromJson(broadcast, type);
        }
        setContentView(R.layout.view_authent_sms);
        ElevateSMSSBIDActivity currentRef = this;
        thisRef = this;
        TextView mDescriptionTextView = (TextView)findViewById(R.id.descriptionTextView2);
        // The layout's own description stays unless the server sent a non-empty message.
        if (mStrongAuthent != null && mStrongAuthent.liste != null && mStrongAuthent.liste.message != null && ! mStrongAuthent.liste.message.isEmpty()) {
            mDescriptionTextView.setText(mStrongAuthent.liste.message);
        }
        sendButton = (AppCompatButton) findViewById(R.id.sendButton);
        cancelButton = (AppCompatButton) findViewById(R.id.cancelButton);
        sendButton.setOnClickListener((View.OnClickListener) v -> checkStatus());
        loadingView = (LoadingView) findViewById(R.id.loadingView);

        // Cancel goes back to the accounts entry of MainActivity when MainActivity.thisRef is set,
        // clearing the activities above it; otherwise the caller gets a failure with a null error.
        // In both cases this screen then closes.
        cancelButton.setOnClickListener((View.OnClickListener) v -> {
            if(MainActivity.thisRef != null)
            {
                Intent intent = new Intent(thisRef, MainActivity.class);
                Bundle bundleExt = new Bundle();
                bundleExt.putSerializable("SELECT_ITEM", MenuItemKey.ACCOUNTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundleExt);
                startActivity(intent);
            }
            else
            {
                CallbackElevate.getInstance().failure(null);
            }
            finish();
        });

        codeEditText = (EditText) findViewById(R.id.codeEditText);
        // A tap on the field opens the custom keyboard in place of the system one.
        codeEditText.setOnClickListener((View v) -> currentRef.showCustomKeyboard(v));
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String code = s.toString();
                String parsedCode = "";
                if (code.length() > 8) {
                    parsedCode = SmsParser.parseSMS(code);
                }
                if (!parsedCode.isEmpty()) {
                    codeEditText.setText(parsedCode);
                }
            }
        });
        // The SMS is requested as soon as the screen is built, without user action.
        sendCodeSms();
    }

    /**
     * Does nothing when the keyboard was never created or is not showing.
     */
    private void hideCustomKeyboard() {
        if (keyboard != null && keyboard.isDisplaying()) {
            keyboard.dismiss();
        }
    }

    /**
     * Builds the keyboard on first use with the hexa_keyboard layout and reuses it afterwards. For
     * a tapped view, the system soft keyboard is hidden for its window and the window's soft input
     * mode is set to hidden so it does not open over the custom one.
     */
    private void showCustomKeyboard(View v) {
        if (keyboard == null) {
            keyboard = new BREDKeyboard(getSupportFragmentManager(), mOnKeyboardActionListener, R.xml.hexa_keyboard);
        }
        keyboard.show();
        if (v != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The custom keyboard is closed each time the screen starts, so it is not shown when the
        // user comes back to it.
        hideCustomKeyboard();
    }

    /**
     * The receiver is registered before the server is asked to send the code, so a quick SMS is
     * not missed. Success needs no action here, since the code is then awaited from the SMS or the
     * user; on failure an SMS error dialog is shown unless the screen is closing.
     */
    private void sendCodeSms() {
        if (mStrongAuthent != null) {

            askForSMS();

            new UserManager().askForCodeSMS(mStrongAuthent.context, mStrongAuthent.contextAppli, new Callback<Object>() {
                @Override
                public void success(Object o) {
                }

                @Override
                public void failure(BREDError error) {
                    if (!thisRef.isFinishing()) {
                        AlertDialogBuilder.errorDialogSMS(error, thisRef != null ? thisRef : App.getCurrentActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows the loader and sends the code with the app's version and code, channel "1", and the
     * two contexts, which fall back to fixed defaults when null; otp is left out when null. On
     * success recall goes on with the flow; on failure the loader closes and a dialog shows the
     * error's title and message, leaving the screen open for another try.
     */
    private void checkOTP(String otp, String context, String contextAppli) {
        if (loadingView != null) {
            loadingView.start();
        }

        HashMap <String, Object> params = new HashMap<>();
        params.put("code_version", Config.APP_VERSION);
        params.put("code_appli", Config.APP_CODE);
        params.put("code_canal", "1");

        if (context != null) {
            params.put("context", context);
        } else {
            params.put("context", "SIG");
        }
        if (contextAppli != null) {
            params.put("contextAppli", contextAppli);
        } else {
            params.put("contextAppli", "signature_vad");
        }

        if (otp != null) {
            params.put("otp", otp);
        }

        // Each parameter is logged as [key][value].
        for (Object KK : params.keySet()) {
            String logKey = KK + "";
            // the one-time code is never written to the log
            String logVal = "otp".equals(KK) ? "***" : params.get(KK) + "";
            Log.e("ElevateSMSSBIDActivity", "[" + logKey + "][" + logVal + "] ");
        }

        new SSOManager().smsCheck(params, new Callback<Boolean>() {
            @Override
            public void success(Boolean smsStatus) {
                if (loadingView != null) {
                    loadingView.close();
                }
                recall();
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (thisRef != null && !thisRef.isFinishing()) {
                    String title = error.getErrorTitle();
                    String message = error.getErrorMessage();
                    AlertDialogBuilder.createSimpleAlertDialog(thisRef, title, message, null);
                }
            }
        });
    }

    /**
     * Runs once the code is accepted. With a stored request it replays it by type: 1 posts the url
     * and params, 0 gets the url, any other value goes to genericRequest with the type and the
     * request's other fields. Each success is passed to CallbackElevate and closes the screen,
     * each failure is passed on too.
     */
    public void recall() {
        if (request != null) {
            BREDVolleyApiClient volleyClient = BREDVolleyApiClient.getInstance();
            if (volleyClient != null) {
                if (request.requestType == 1) {
                    if (request.params != null) {
                        for (Map.Entry<String, Object> item : request.params.entrySet()) {
                            Log.d("ElevateSMSSBIDActivity", "RECALL ---- [" + item.getKey() + "][" + item.getValue() + "]");
                        }
                    } else {
                        Log.d("ElevateSMSSBIDActivity", "RECALL ---- VIDE");
                    }
                    // The params are sent as they were rebuilt from the JSON in onCreate.
                    volleyClient.post(request.url, request.keyBroadcast, request.params, new Callback() {
                        @Override
                        public void success(Object o) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            CallbackElevate.getInstance().success(o);
                            finish();
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            CallbackElevate.getInstance().failure(error);
                        }
                    });
                } else if (request.requestType == 0) {
                    volleyClient.get(request.url, request.keyBroadcast, new Callback() {
                        @Override
                        public void success(Object o) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            CallbackElevate.getInstance().success(o);
                            finish();
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            CallbackElevate.getInstance().failure(error);
                        }
                    });
                } else {
                    volleyClient.genericRequest(request.displayError, request.requestType, request.keyBroadcast, request.url, request.params, request.nonce, new Callback() {
                        @Override
                        public void success(Object o) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            CallbackElevate.getInstance().success(o);
                            finish();
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                            CallbackElevate.getInstance().failure(error);
                        }
                    });
                }
            }
            // finish is called right after the request is queued, so its callbacks may run after
            // the activity has finished.
            finish();
        } else {
            // Without a stored request there is nothing to replay: the caller gets success(true)
            // before the result broadcast, which carries an empty extra.
            if (loadingView != null) {
                loadingView.close();
            }
            // Broadcast
            Intent intent = new Intent(App.BROADCAST_RESULT);
            intent.putExtra(App.BROADCAST_RESULT, "");
            CallbackElevate.getInstance().success(true);
            App.getBroadcastManager().sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Back first calls hideTempRequest(false) on the Volley client. Unless isKeyBoardVisible is
     * set, the caller then gets a cancellation error with code 0, an empty result broadcast is
     * sent and the screen closes.
     */
    @Override
    public void onBackPressed() {
        BREDVolleyApiClient.getInstance().hideTempRequest(false);
        if (isKeyBoardVisible) {
            hideCustomKeyboard();
        } else {
            CallbackElevate.getInstance().failure(new BREDError("Échec de la demande", "Opération annulée.", 0));
            Intent intent = new Intent(App.BROADCAST_RESULT);
            App.getBroadcastManager().sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Receives the SMS User Consent broadcast. On success the extras carry a consent intent,
     * launched with request code 2 so the user can allow reading the message; the allowed text
     * then comes back to onActivityResult.
     */
    private final BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ELEVATESMSSBID", "[smsVerificationReceiver]");
            Log.e("ELEVATESMSSBID", "GET ACTION : " + intent.getAction());
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();

                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                Log.e("ELEVATESMSSBID", "getStatusMessage : " + smsRetrieverStatus.getStatusMessage());
                Bundle bb = intent.getExtras();
                if (bb != null) {
                    Set<String> keys = bb.keySet();
                    for (String key : keys) {
                        Log.e("ELEVATESMSSBID", "[" + key + "][" + (bb.get(key) != null ? bb.get(key) : "NULL") + "]");
                    }
                }

                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        Intent messageIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        String smsRetreivedMsg = messageIntent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        thisRef.startActivityForResult(messageIntent, 2);

                        Log.e("ELEVATESMSSBID", " [smsVerificationReceiver] MESSAGE : " + intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));

                        Log.e("ELEVATESMSSBID", "[smsVerificationReceiver] CommonStatusCodes.SUCCESS");
                        Log.e("ELEVATESMSSBID", "[smsVerificationReceiver] smsRetreivedMsg received");
                        // A code parsed from the consent intent's extras is only put in the field
                        // here; submitting happens in onActivityResult.
                        String smsCode = SmsParser.parseSMS(smsRetreivedMsg);
                        if (smsCode != null && !smsCode.isEmpty()) {
                            Log.e("ELEVATESMSSBID", "[LOGINBREDSECUREFRAG] parseSMS OK");
                            codeEditText.setText(smsCode);
                        }
                        break;

                    // A timeout and any other status are ignored, and the user can still type the
                    // code.
                    case CommonStatusCodes.TIMEOUT:
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Registers the consent receiver, accepting only broadcasts from senders holding
     * SmsRetriever.SEND_PERMISSION, then starts the User Consent API with a null sender so an SMS
     * from any sender can be offered. The three task listeners only log or print the outcome.
     */
    private void askForSMS() {
        Log.d("BREDSECURE", "[askForSMS] ");
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

        SmsRetriever
                .getClient(this /* context */)
                .startSmsUserConsent(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.e("ELEVATESMSSBID", "SmsRetriever.getClient ONSUCCESS ");
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.e("ELEVATESMSSBID", "SmsRetriever.getClient onCanceled ");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Handles the consent screen's answer for request codes 2 and 999. Only RESULT_OK with data is
     * used: the message is parsed, put in the field and submitted at once through checkStatus; a
     * denied consent leaves the field for manual entry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("ELEVATESMSSBID", "onActivityResult VALIDITY");
        Log.e("ELEVATESMSSBID", "onActivityResult RESULT_Code : " + resultCode);
        Log.e("ELEVATESMSSBID", "onActivityResult REQUEST_Code : " + requestCode);
        if (data != null) {
            Bundle bb = data.getExtras();
            if (bb != null) {
                Set<String> keys = bb.keySet();
                for (String key : keys) {
                    Log.e("ELEVATESMSSBID", "-> " + key + " : " + (SmsRetriever.EXTRA_SMS_MESSAGE.equals(key) ? "***" : (bb.get(key) != null ? bb.get(key) : "NULL")));
                }
            }
        }

        if (requestCode == 2 || requestCode == 999) {
            if (data != null) {
                // Succes

                if (resultCode == RESULT_OK) {

                    String smsMessage = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    smsMessage = SmsParser.parseSMS(smsMessage);
                    if (codeEditText != null && smsMessage != null) {
                        codeEditText.setText(smsMessage);
                        checkStatus();
                    }
                }
            }
        }
    }
}
