/*
 * Runs one step of a multi-step enrolment: it gets a one-time code to the user by SMS or WhatsApp,
 * checks it (or a temporary session password) with CertificatManager to install a certificate, and
 * then shows a success state. onCreateView wires the views, starts a timed tutorial carousel and
 * fetches the user's phone numbers. Each call to validation() moves a two-phase flow forward: the
 * first phase asks the server for a code and listens for it through the SmsRetriever consent API;
 * the second phase sends the typed, pasted, retrieved or deep-linked code to checkPasswordOtp. A
 * light-authentication sub-fragment can be inserted before the first phase, and a subscription
 * chain can be inserted before or after it. Results go back to the host through the mInterface
 * callbacks nextStep, skipStep and close.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.PhoneNumbers;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.fragments.LoginBREDSecureDSP2DialogFragment;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Anim;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LoginSettingBREDSecureInterface;
import fr.galsavio.fr.utils.LoginSettingInterface;
import fr.galsavio.fr.utils.SmsParser;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.util.ArrayList;

/**
 * Build instances through the static factories so that onCreate finds its argument keys, then call
 * setInterface before the view is shown; any callback fired while mInterface is null is ignored.
 */
public class LoginBredSecureFragment extends BREDFragment {

    /**
     * Request code for the SMS consent screen. That screen is started from the host activity, not
     * from this fragment, so its result reaches the activity's onActivityResult under this code;
     * setSMS is the public entry for passing a code string back in.
     */
    private static final int SMS_CONSENT_REQUEST = 2;

    /**
     * When true, validation() first shows LoginAuthentFragment instead of requesting a code.
     * finalStep and the nested nextStep callback clear it, both here and on the stored user, so
     * the next validation() goes on to the code phases.
     */
    private boolean isAuthentLight;
    /**
     * Selects the conversion path of validation(). On that path, a user whose bredConnect is false
     * must go through subscriptionSMS. The bypass and skip actions also run souscriptionSMS2
     * before calling skipStep.
     */
    private boolean isConvertionSMS;
    /**
     * Only affects labels and visibility, in the expired-certificate block of onCreateView; the
     * verification flow does not change.
     */
    private boolean isCertificateExpired;
    private EditText codeEditText;
    /**
     * Snapshot of UserManager.getUser() taken at view creation. Its activationLinkOTP chooses
     * between the deep-link code and the typed code, and between the deep-link and main
     * containers. Other methods read the user again instead of using this field.
     */
    private User mUser;
    private AppCompatButton validButton;
    /**
     * Two-phase flag for validation(). While false, the next call requests an SMS; while true, it
     * verifies a code. It is set after each sendSMS and in the deep-link path of onCreateView. It
     * goes back to false only when the subscription inside sendSMS fails, so the user can retry
     * the request.
     */
    private boolean isValidButtonChanged = false;
    private LoadingView loadingView;
    private LoginSettingBREDSecureInterface mInterface;
    /**
     * One-time code passed through newInstanceDeepLink, or null. When non-null, the bypass and
     * skip options are hidden everywhere, and validation() uses it as the code if
     * mUser.activationLinkOTP is set.
     */
    private String deepLinkCode;
    private BredAppCompatTextView closeButton;
    private AppCompatButton byPassButton;
    private TextView descriptionTextView1;
    private TextView descriptionTextView2;
    private TextView descriptionTextView4;
    private LinearLayout mainContainer;
    private LinearLayout codeContainer;
    private AppCompatButton noSmsButton;
    private IndexPathBredSecure stepper;
    private LinearLayout deeplinkContainer;
    private AppCompatButton goToSMS;
    private AppCompatButton resend;
    private AppCompatButton nextButton;
    private ListView listview;
    private TutoAdapter adapter;
    private LinearLayout successContainer;
    private ImageView pastilleImg;
    private View pastilleImgOk;
    private FrameLayout listviewContainer;
    private View loadingBG;
    private ListView listviewLogo;
    private TextView successTextView;
    private TutoAdapter adapterLogo;
    /**
     * Carousel position used by updateDisplay. It stays in 0..3 when fingerprint hardware is
     * present and in 0..2 otherwise. It starts at 0, which matches the first image set in
     * onCreateView.
     */
    private int index;
    private FrameLayout authentContainer;
    /**
     * A 5-second timer that restarts itself from onFinish. Because its tick interval equals its
     * duration, each run ticks once when it starts, so the carousel advances about every 5 seconds
     * until stopAnimation is set or the timer is cancelled.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set once a code has been requested successfully, or when the fragment is destroyed. It stops
     * the timer from ticking, restarting or being started by the delayed Handler runnable.
     */
    private boolean stopAnimation = false;
    /**
     * Set only after askForSMS() has registered smsVerificationReceiver, so that onDestroy
     * unregisters the receiver only when it was registered.
     */
    boolean smsRetrieverUsed = false;
    /**
     * Number chosen by getPhoneNumbers. While it is null, every SMS-request path shows the help
     * dialog with the dial option instead of the resend dialog.
     */
    private String numeroMobile = null;
    /**
     * Receives the SmsRetriever broadcast registered by askForSMS(). On success it launches the
     * consent screen and, if a code can already be parsed from the message, fills the field and
     * verifies it without waiting for the consent result.
     */
    private final BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        // Holds the last message read from the consent intent; it is overwritten on each
        // successful broadcast.
        private String smsRetreivedMsg = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BREDSECURE", "[smsVerificationReceiver] ");

            Log.e("SMS_RETREIVER", "" + "[LOGINBREDSECUREFRAG]" + "smsVerificationReceiver receiver");
            Log.e("SMS_RETREIVER", "" + "[LOGINBREDSECUREFRAG]" + "GET ACTION : " + intent.getAction());
            // Any broadcast with another action is ignored, so a receiver registered under a wider
            // filter would still act only on retrieved-SMS events.
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                Log.e("SMS_RETREIVER", "" + "[LOGINBREDSECUREFRAG]" + "getStatusMessage : " + status.getStatusMessage());

                int statusCode = status.getStatusCode();
                switch (statusCode) {
                    // The consent intent carries the message text as an extra. The activity is
                    // started for result under SMS_CONSENT_REQUEST, and the code is then parsed
                    // from that same text.
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        Intent startIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);

                        smsRetreivedMsg = startIntent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        getActivity().startActivityForResult(startIntent, SMS_CONSENT_REQUEST);


                        Log.e("SMS_RETREIVER", "" + " [LOGINBREDSECUREFRAG]" + " MESSAGE : ");

                        Log.e("SMS_RETREIVER", "" + "[LOGINBREDSECUREFRAG]" + " CommonStatusCodes.SUCCESS");
                        Log.e("SMS_RETREIVER", "" + "[LOGINBREDSECUREFRAG]" + " smsRetreivedMsg : ");
                        // parseSMS yields the code, or nothing usable. When it yields nothing,
                        // only the consent screen remains, and its result has to come back through
                        // setSMS.
                        String code = SmsParser.parseSMS(smsRetreivedMsg);
                        if (code != null && !code.isEmpty()) {
                            Log.e("SMS_RETREIVER", "" + "[LOGINBREDSECUREFRAG]" + " parseSMS : ");
                            codeEditText.setText(code);
                            // Because sendSMS has already set isValidButtonChanged, this call
                            // takes the verification phase and submits the field content.
                            validation();
                        }
                        break;
                }

                switch (statusCode) {

                    case SMS_CONSENT_REQUEST:

                        String smsMssg = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        Log.e("DEBUG", "[LOGINBREDSECUREFRAG] onActivityResult SMS_CONSENT_REQUEST : ");

                        setSMS(smsMssg);
                        break;
                }
            }
        }

    };


    public LoginBredSecureFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the host callback that receives nextStep, skipStep and close. Nothing is buffered, so
     * events fired before this is called are lost.
     */
    public void setInterface(LoginSettingBREDSecureInterface mInterface) {
        this.mInterface = mInterface;
    }


    /**
     * Leaves "convertionSMS" and "deeplink" unset, so onCreate reads them as false and null.
     */
    public static LoginBredSecureFragment newInstanceExpiredCertificate(boolean isAuthentLight, boolean isCertificateExpired) {

        Bundle args = new Bundle();
        args.putBoolean("AuthentLight", isAuthentLight);
        args.putBoolean("isCertificateExpired", isCertificateExpired);
        LoginBredSecureFragment fragment = new LoginBredSecureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for the conversion path; "isCertificateExpired" and "deeplink" are left unset and
     * default to false and null.
     */
    public static LoginBredSecureFragment newInstance(boolean isAuthentLight, boolean isConvertionSMS) {
        Bundle args = new Bundle();
        args.putBoolean("AuthentLight", isAuthentLight);
        args.putBoolean("convertionSMS", isConvertionSMS);
        LoginBredSecureFragment fragment = new LoginBredSecureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Basic entry: only the light-authentication flag is set, and every other argument takes its
     * default in onCreate.
     */
    public static LoginBredSecureFragment newInstance(boolean isAuthentLight) {
        Bundle args = new Bundle();
        args.putBoolean("AuthentLight", isAuthentLight);
        LoginBredSecureFragment fragment = new LoginBredSecureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The deep-link code is used only when the current user also has activationLinkOTP; otherwise
     * onCreateView takes the normal path with the carousel and the DSP2 dialog.
     */
    public static LoginBredSecureFragment newInstanceDeepLink(boolean isAuthentLight, String deepLink) {
        Bundle args = new Bundle();
        args.putBoolean("AuthentLight", isAuthentLight);
        args.putString("deeplink", deepLink);
        LoginBredSecureFragment fragment = new LoginBredSecureFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.isAuthentLight = args.getBoolean("AuthentLight", false);
            this.isConvertionSMS = args.getBoolean("convertionSMS", false);
            this.isCertificateExpired = args.getBoolean("isCertificateExpired", false);
            deepLinkCode = args.getString("deeplink");
        }
    }


    /**
     * Set in onDestroyView, so that hasFingerprint returns false for timer ticks that arrive after
     * the view is gone.
     */
    boolean viewIsDestroy = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_bredsecure, container, false);

        User user = UserManager.getUser();
        mUser = UserManager.getUser();
        Log.e("DEBUG", "convertionSMS : " + isConvertionSMS);
        listviewLogo = v.findViewById(R.id.listviewLogo);
        loadingBG = v.findViewById(R.id.loadingBG);
        closeButton = v.findViewById(R.id.closeButton);
        authentContainer = v.findViewById(R.id.authentContainer);
        listview = (ListView) v.findViewById(R.id.listview);
        descriptionTextView1 = (TextView) v.findViewById(R.id.descriptionTextView1);
        descriptionTextView2 = (TextView) v.findViewById(R.id.descriptionTextView2);
        loadingView = v.findViewById(R.id.loadingView);
        validButton = (AppCompatButton) v.findViewById(R.id.validButton);
        codeContainer = v.findViewById(R.id.codeContainer);
        mainContainer = v.findViewById(R.id.mainContainer);
        byPassButton = v.findViewById(R.id.byPassButton);
        noSmsButton = v.findViewById(R.id.noSmsButton);
        codeEditText = v.findViewById(R.id.codeEditText);
        successContainer = v.findViewById(R.id.successContainer);
        pastilleImgOk = v.findViewById(R.id.pastilleImgOk);
        pastilleImg = v.findViewById(R.id.pastilleImg);
        nextButton = v.findViewById(R.id.nextButton);
        successTextView = v.findViewById(R.id.successTextView);
        descriptionTextView4 = v.findViewById(R.id.descriptionTextView4);
        listviewContainer = v.findViewById(R.id.listviewContainer);
        deeplinkContainer = v.findViewById(R.id.deeplinkContainer);
        goToSMS = v.findViewById(R.id.goToSMS);
        resend = v.findViewById(R.id.resend);


        stepper = v.findViewById(R.id.stepper);

        // The stepper takes its size and target from static fields on AuthentificationActivity.
        // The second argument is false here and true in resultOk.
        stepper.setTotalIndex(AuthentificationActivity.indexNumber);
        stepper.indexTarget(AuthentificationActivity.indexTarget, false);

        // Two TutoAdapter instances: the list shows the cycling tutorial image, and the logo list
        // shows the status bubble that later switches to the SMS image and then to the success
        // image.
        adapter = new TutoAdapter(getActivity(), false);
        listview.setAdapter(adapter);

        adapterLogo = new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);


        index = 0;
        adapterLogo.setData(R.drawable.img_bulle_security);
        adapter.setData(R.drawable.img_ecode_tuto_1);

        // Opens the default messaging app through ACTION_MAIN with the messaging category, so the
        // user can read the code and return to type or paste it.
        goToSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                startActivity(intent);
            }
        });

        // Deep-link path: the code is checked right away, the carousel and the DSP2 dialog are
        // skipped, and the deep-link container replaces the main one. isValidButtonChanged is set
        // so that a later validation() verifies instead of requesting an SMS. mUser is
        // dereferenced here, so a user must be stored when a deep-link code is given.
        if (deepLinkCode != null && mUser.activationLinkOTP) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (loadingBG != null) {
                loadingBG.setVisibility(View.VISIBLE);
            }
            checkPasswordOtp(deepLinkCode);
            isValidButtonChanged = true;
            mainContainer.setVisibility(View.GONE);
            deeplinkContainer.setVisibility(View.VISIBLE);
        } else {
            // With a 5000 ms duration and a 5000 ms interval, each run calls onTick once at its
            // start and onFinish 5 seconds later. onFinish restarts the timer unless stopAnimation
            // is set.
            countDownTimer = new CountDownTimer(5000, 5000) {

                public void onTick(long millisUntilFinished) {
                    if (!stopAnimation) {
                        updateDisplay();
                    }
                }

                public void onFinish() {
                    if (!stopAnimation) {
                        countDownTimer.start();
                    }
                }
            };
            // Delays the first start, so the first tutorial image stays up for 5 seconds. The
            // stopAnimation check covers a code request or a destroy that happens during that
            // delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (countDownTimer != null && !stopAnimation) {
                        countDownTimer.start();
                    }
                }
            }, 5000);

            validButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validation();
                }
            });


            // Shows the DSP2 notice as a fragment added over android.R.id.content, so it covers
            // the whole activity. Its skip option is offered only for later activation without a
            // deep link; in this branch deepLinkCode can still be non-null when activationLinkOTP
            // is false.
            if (user != null && user.activationDSP2Message) {
                LoginBREDSecureDSP2DialogFragment dsp2DialogFragment = LoginBREDSecureDSP2DialogFragment
                        .newInstance(user.laterActivationBREDSecure
                                && deepLinkCode == null
                        );
                // The dialog's byPass dismisses the dialog first and then forwards skipStep to the
                // host, if one is set.
                dsp2DialogFragment.setmListener(new LoginBREDSecureDSP2DialogFragment.BREDSecureDSP2DialogListener() {
                    @Override
                    public void byPass() {
                        dsp2DialogFragment.dismiss();
                        if (mInterface != null) {
                            Log.e("BREDSECURE", "mInterface.skipStep(); PAS NULL");
                            mInterface.skipStep();
                        } else {
                            Log.e("BREDSECURE", "mInterface.skipStep(); == NULL");
                        }
                    }
                });
                FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(android.R.id.content, dsp2DialogFragment);
                fragmentTransaction.commit();
            }
        }

        // The next button sits in the success state shown by resultOk; it hands control back to
        // the host.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.nextStep();
                }
            }
        });


        // Done, Send and the mask constant all trigger validation(). Returning false leaves the
        // editor action unconsumed, so the default handling still runs.
        codeEditText.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_MASK_ACTION ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEND) {
                validation();
            }
            return false;
        });

        // Both the "no SMS" and the resend buttons open the same popup. The popup depends on
        // numeroMobile already being filled by getPhoneNumbers.
        noSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForSMSPopup();
            }
        });

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForSMSPopup();
            }
        });

        // mettre en majuscule le code entré
        codeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});


        // Later activation is allowed: the bypass button is shown. In conversion mode it first
        // runs souscriptionSMS2 behind the loader, and if that fails, confirming the error dialog
        // finishes the whole activity.
        if (user != null && user.laterActivationBREDSecure) {
            byPassButton.setOnClickListener(view -> {

                if (isConvertionSMS) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    if (loadingBG != null) {
                        loadingBG.setVisibility(View.VISIBLE);
                    }

                    souscriptionSMS2(new Callback<Boolean>() {
                        @Override
                        public void success(Boolean aBoolean) {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (loadingBG != null) {
                                loadingBG.setVisibility(View.GONE);
                            }
                            if (mInterface != null) {
                                mInterface.skipStep();
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (loadingBG != null) {
                                loadingBG.setVisibility(View.GONE);
                            }
                            // The error dialog needs a live, non-finishing activity; without one,
                            // the failure only hides the loader.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                AlertDialogBuilder.errorDialog(error, getActivity(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (mInterface != null) {
                        mInterface.skipStep();
                    }
                }
            });
            byPassButton.setVisibility(View.VISIBLE);
        } else {

            // Without later activation there is no bypass: only the close button is offered, and
            // the bypass button keeps its layout space but is invisible.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterface != null) {
                        mInterface.close();
                    }
                }
            });
            closeButton.setVisibility(View.VISIBLE);
            byPassButton.setVisibility(View.INVISIBLE);
        }

        if (user != null && user.laterActivationBREDSecure && isAuthentLight && deepLinkCode == null) {
            byPassButton.setVisibility(View.VISIBLE);
        }


        // Expired-certificate mode reuses the same flow with update wording. It hides the tutorial
        // list and the caption and shows the extra note, which validation() hides again on its
        // first call.
        if (isCertificateExpired) {
            validButton.setText("METTRE À JOUR");
            descriptionTextView4.setVisibility(View.VISIBLE);
            descriptionTextView1.setText("Mis à jour de BREDSecure");
            successTextView.setText("BREDSecure est mis à jour !");
            listviewContainer.setVisibility(View.GONE);
            descriptionTextView2.setVisibility(View.GONE);
        }

        // check si on a le numéro
        getPhoneNumbers();

        // Lets the user paste the whole SMS: when the field holds more than 8 characters and
        // contains the concatenated marker, only the parsed code is kept. Setting that text runs
        // this watcher again, and it stops there as long as the parsed code has no marker.
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = "";

                String str = s.toString();
                // A plain code of up to 8 characters never reaches the parser, so normal typing is
                // not rewritten.
                if (str.length() > 8 && str.contains("BRED" + "SECURE")) {

                    code = SmsParser.parseSMS(str);

                }
                // code starts out empty, so the field is replaced only when parsing produced
                // something non-empty.
                if (!code.isEmpty()) {
                    codeEditText.setText(code);
                }
            }
        });


        return v;
    }


    /**
     * Single dispatcher for the Validate button, the keyboard action, the receiver and setSMS. The
     * branch it takes depends on isConvertionSMS, the user's first-login or password flags,
     * isAuthentLight and isValidButtonChanged, and it either starts light authentication, requests
     * an SMS, or verifies a code.
     */
    private void validation() {
        Log.d("BREDSECURE", "[validation] ");
        String code = null;

        // With activationLinkOTP the code always comes from the deep link, even if the field holds
        // text. Otherwise a blank field leaves code null, which leads to the "code required" error
        // in the verification phase.
        if (mUser != null && mUser.activationLinkOTP) {
            code = deepLinkCode;
        } else {
            if (codeEditText != null && codeEditText.getText() != null && !codeEditText.getText().toString().isEmpty()) {
                code = codeEditText.getText().toString();
            }
        }

        descriptionTextView4.setVisibility(View.GONE);


        // version SMS
        if (isConvertionSMS) {


            // Read again from UserManager, so subscription results written to the cached user,
            // such as bredConnect, are visible here.
            User user = UserManager.getUser();

            // si on a pas validé il faut afficher la page de sms ou l'authent light
            if (!isValidButtonChanged && isAuthentLight) {
                // on affiche le fragment d'authent
                // si on peut passer c'est qu'on est dans le cas où user != null
                authentContainer.setVisibility(View.VISIBLE);
                boolean isClosed = false;
                if (user != null) {
                    isClosed = user.laterActivationBREDSecure;
                    if (isClosed && deepLinkCode != null) {
                        isClosed = false;
                    }
                }
                LoginAuthentFragment fragment = LoginAuthentFragment.newInstance(isClosed);
                fragment.setInterface(new LoginSettingInterface() {
                    @Override
                    public void nextStep() {

                        finalStep();
                    }

                    @Override
                    public void skipStep() {
                        // si on peut passer sur le retour on bypass et on appelle la méthode du by pass
                        if (mInterface != null) {
                            mInterface.skipStep();
                        }
                    }
                });

                // on affiche la vue
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.authentContainer, fragment);
                ft.commit();

            } else {


                // si on a pas validé on doit d'abord faire la souscription au sms connect
                if (!isValidButtonChanged) {

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingBG != null) {
                        loadingBG.setVisibility(View.GONE);
                    }
                    if (mUser != null && mUser.activationLinkOTP) {
                        deeplinkContainer.setVisibility(View.VISIBLE);
                        mainContainer.setVisibility(View.GONE);
                    } else {
                        mainContainer.setVisibility(View.VISIBLE);
                        deeplinkContainer.setVisibility(View.GONE);
                    }
                    sendSMS();

                    isValidButtonChanged = true;
                    validButton.setText("VALIDER LE CODE");

                    if (user != null
                            && user.laterActivationBREDSecure
                            && deepLinkCode == null) {
                        byPassButton.setVisibility(View.VISIBLE);
                    }

                } else {

                    // Second phase: the container choice is repeated so the view stays consistent
                    // after an error dialog or a re-entry.
                    if (mUser != null && mUser.activationLinkOTP) {
                        deeplinkContainer.setVisibility(View.VISIBLE);
                        mainContainer.setVisibility(View.GONE);
                    } else {
                        mainContainer.setVisibility(View.VISIBLE);
                        deeplinkContainer.setVisibility(View.GONE);
                    }

                    // si on a pas mis de code à la validation on affiche un message errreur
                    if (code != null) {

                        // The typed code is read again from the field and cut to 8 characters; for
                        // example, "AB12CD34X" becomes "AB12CD34". A deep-link code passes through
                        // unchanged.
                        if (mUser != null && !mUser.activationLinkOTP) {

                            // le code saisi est limité à 8 caractères
                            code = codeEditText.getText().toString();
                            if (code.length() > 8) {
                                code = code.substring(0, 8);
                            }
                        }

                        // s'il n'a pas BREDCONNECT et qu'il a tapé son sms
                        if (!user.bredConnect) {
                            Log.e("BREDSECURE", "PAS DE BREDCONNECT --> Souscription");
                            if (loadingView != null) {
                                loadingView.start();
                            }
                            if (loadingBG != null) {
                                loadingBG.setVisibility(View.VISIBLE);
                            }
                            // code is reassigned above, so an effectively final copy is needed for
                            // the anonymous callback to capture it.
                            String finalCode = code;
                            subscriptionSMS(new Callback() {
                                @Override
                                public void success(Object response) {
                                    if (loadingView != null) {
                                        loadingView.close();
                                    }
                                    if (loadingBG != null) {
                                        loadingBG.setVisibility(View.GONE);
                                    }
                                    checkPasswordOtp(finalCode);
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (loadingView != null) {
                                        loadingView.close();
                                    }
                                    if (loadingBG != null) {
                                        loadingBG.setVisibility(View.GONE);
                                    }
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });
                        } else {
                            checkPasswordOtp(code);
                        }

                    } else {
                        // on affiche une erreur sur la nouvelle page
                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Le code SMS doit être renseigné.", 0), this.getActivity());
                    }
                }
            }
        } else {

            // Non-conversion path. A first login or a password reassignment is settled with the
            // session password through checkPasswordTmp, with no SMS at all.
            User user = UserManager.getUser();
            // si on est dans le cas de la réattribution du mot de passe ou de la première connexion.
            if (user != null && (user.premiereConnexion || user.reattributionMotDePasse)) {
                checkPasswordTmp();
            } else {


                // Same light-authentication step as in conversion mode, but the nested nextStep
                // chooses the containers and the Validate button's visibility from
                // activationLinkOTP, whereas finalStep always shows the deep-link container.
                if (!isValidButtonChanged && isAuthentLight) {
                    // on affiche le fragment d'authent
                    authentContainer.setVisibility(View.VISIBLE);
                    boolean isClosed = false;
                    if (user != null) {
                        isClosed = user.laterActivationBREDSecure;
                        if (isClosed && deepLinkCode != null) {
                            isClosed = false;
                        }
                    }
                    LoginAuthentFragment fragment = LoginAuthentFragment.newInstance(isClosed);
                    fragment.setInterface(new LoginSettingInterface() {
                        @Override
                        public void nextStep() {


                            User user = UserManager.getUser();
                            authentContainer.setVisibility(View.GONE);
                            // Clears the light-auth flag both on the stored user and locally
                            // before requesting the SMS, so the next validation() skips this
                            // branch.
                            user.isAuthentLight = false;
                            isAuthentLight = false;
                            UserManager.saveCurrentUser(getActivity(), user);

                            sendSMS();

                            isValidButtonChanged = true;
                            validButton.setText("VALIDER LE CODE");

                            if (mUser.activationLinkOTP) {
                                deeplinkContainer.setVisibility(View.VISIBLE);
                                mainContainer.setVisibility(View.GONE);
                                validButton.setVisibility(View.GONE);
                            } else {
                                mainContainer.setVisibility(View.VISIBLE);
                                validButton.setVisibility(View.VISIBLE);
                            }

                            if (user != null
                                    && user.laterActivationBREDSecure
                                    && deepLinkCode == null) {
                                byPassButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void skipStep() {
                            // si on peut passer sur le retour on bypass et on appelle la méthode du by pass
                            if (mInterface != null) {
                                mInterface.skipStep();
                            }
                        }
                    });

                    // on affiche la vue
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.authentContainer, fragment);
                    ft.commit();

                } else {
                    // si on a pas mis de code à la validation on affiche un message errreur
                    if (!isValidButtonChanged) {
                        sendSMS();

                        isValidButtonChanged = true;
                        validButton.setText("VALIDER LE CODE");

                        if (user != null
                                && user.laterActivationBREDSecure
                                && deepLinkCode == null) {
                            byPassButton.setVisibility(View.VISIBLE);
                        }

                        if (mUser.activationLinkOTP) {
                            deeplinkContainer.setVisibility(View.VISIBLE);
                            mainContainer.setVisibility(View.GONE);
                            validButton.setVisibility(View.GONE);
                        } else {
                            mainContainer.setVisibility(View.VISIBLE);
                            validButton.setVisibility(View.VISIBLE);
                        }


                    } else {
                        // Second phase: a non-null code goes straight to checkPasswordOtp; a blank
                        // field gives the "code required" error.
                        if (code != null) {
                            checkPasswordOtp(code);
                        } else {
                            // on affiche une erreur sur la nouvelle page
                            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Le code SMS doit être renseigné.", 0), this.getActivity());

                        }
                    }

                }
            }
        }
    }


    /**
     * Runs four SubscriptionManager calls in order, init, ask, valid and confirm, on one manager
     * instance, and then retrieveNumeroContratIpab. The first failure is forwarded once and stops
     * the chain. On full success the cached user's bredConnect is set to true without saving it,
     * and the callback gets Boolean.TRUE.
     */
    private void subscriptionSMS(Callback callback) {

        SubscriptionManager subscriptionManager = new SubscriptionManager();
        subscriptionManager.initBREDConnectSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                subscriptionManager.askBREDConnectSubscription(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean) {
                        subscriptionManager.validBREDConnectSubscription(new Callback<Boolean>() {
                            @Override
                            public void success(Boolean aBoolean) {
                                subscriptionManager.confirmBREDConnectSubscription(new Callback<Boolean>() {
                                    @Override
                                    public void success(Boolean aBoolean) {


                                        UserManager.retrieveNumeroContratIpab(new Callback<User>() {
                                            @Override
                                            public void success(User response) {
                                                User user = UserManager.getUser();
                                                if (user != null) {
                                                    user.bredConnect = true;
                                                }
                                                callback.success(Boolean.TRUE);
                                            }

                                            @Override
                                            public void failure(BREDError error) {
                                                callback.failure(error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        callback.failure(error);
                                    }
                                });
                            }

                            @Override
                            public void failure(BREDError error) {
                                callback.failure(error);
                            }
                        });

                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * Continuation after light authentication in conversion mode. It clears and saves the
     * light-auth state, requests the SMS, flips the flag, and shows the deep-link container with
     * the Validate button hidden. user is dereferenced before its null check, so a stored user is
     * required.
     */
    private void finalStep() {
        Log.d("BREDSECURE", "[finalStep] ");
        User user = UserManager.getUser();
        authentContainer.setVisibility(View.GONE);
        user.isAuthentLight = false;
        isAuthentLight = false;
        UserManager.saveCurrentUser(getActivity(), user);

        sendSMS();

        isValidButtonChanged = true;
        validButton.setText("VALIDER LE CODE");

        if (user != null
                && user.laterActivationBREDSecure
                && deepLinkCode == null) {
            byPassButton.setVisibility(View.VISIBLE);
        }

        deeplinkContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
        validButton.setVisibility(View.GONE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAnimation = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // unregister le smsRetreiver
        if (smsRetrieverUsed && smsVerificationReceiver != null) {
            getActivity().unregisterReceiver(smsVerificationReceiver);
        }


    }


    /**
     * True only on API level M or higher, with an attached activity, a live view and detected
     * fingerprint hardware. It does not check whether any fingerprint is enrolled; that check
     * decides between the four-step and three-step carousel.
     */
    private boolean hasFingerprint() {
        if (
                Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                        && getActivity() != null
                        && !viewIsDestroy) {

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getActivity());
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * Called from the timer. It advances index, wrapping 0,1,2,3,0 with fingerprint hardware or
     * 0,1,2,0 without, and shows the image and caption at the same index. Moving from index 3 into
     * the three-step branch wraps to 0, so index stays in range.
     */
    public void updateDisplay() {
        if (this.hasFingerprint()) {
            if (index < 3) {
                index++;
            } else {
                index = 0;
            }


            int[] drawableArray = {
                    R.drawable.img_ecode_tuto_1,
                    R.drawable.img_ecode_tuto_2,
                    R.drawable.img_ecode_tuto_4,
                    R.drawable.img_ecode_tuto_6,};
            int image = drawableArray[index];
            adapter.setData(image);

            // Captions are kept in the same order as drawableArray, so a single index picks the
            // matching pair.
            ArrayList titleSteps = new ArrayList();
            titleSteps.add("Lorsque vous faites une opération sécurisée en ligne");
            titleSteps.add("Vous recevrez une notification " + "BRED" + " sur votre mobile");
            titleSteps.add("Vous la validez simplement avec votre empreinte biométrique");
            titleSteps.add("Votre opération en ligne est validée  !");

            Anim.setUpFadeAnimation(descriptionTextView2, (String) titleSteps.get(index));

        } else {
            if (index < 2) {
                index++;
            } else {
                index = 0;
            }

            int[] drawableArray = {
                    R.drawable.img_ecode_tuto_1,
                    R.drawable.img_ecode_tuto_2,
                    R.drawable.img_ecode_tuto_6};
            int image = drawableArray[index];
            adapter.setData(image);


            ArrayList titleSteps = new ArrayList();
            titleSteps.add("Lorsque vous faites une opération sécurisée en ligne");
            titleSteps.add("Vous recevrez une notification " + "BRED" + " sur votre mobile");
            titleSteps.add("Votre opération en ligne est validée  !");


            Anim.setUpFadeAnimation(descriptionTextView2, (String) titleSteps.get(index));
        }

    }


    /**
     * Chooses the number to quote in the resend dialogs. If the lookup ends without a number, it
     * offers help right away. A failed lookup only hides the loader, leaving numeroMobile null,
     * and the dialog appears later, when the user asks for an SMS.
     */
    private void getPhoneNumbers() {
        Log.d("BREDSECURE", "[getPhoneNumbers] ");
        boolean isDeepLink = false;
        if (deepLinkCode != null) {
            isDeepLink = true;
        }

        if (loadingView != null && !isDeepLink) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null && !isDeepLink) {
            loadingBG.setVisibility(View.VISIBLE);
        }

        boolean finalIsDeepLink = isDeepLink;
        UserManager.getPhoneNumbers(new Callback<PhoneNumbers>() {
            @Override
            public void success(PhoneNumbers response) {
                if (response != null) {

                    User user = UserManager.getUser();
                    //utilisateur professionnel : on utilise en priorité le numero numeroMobilePro
                    if (user != null && user.universKey != null && !user.universKey.equalsIgnoreCase("P")) {

                        if (response.numeroMobilePro != null) {
                            numeroMobile = response.numeroMobilePro;
                        } else {
                            numeroMobile = response.numeroMobile;
                        }
                    } else {


                        if (response.numeroMobile != null) {
                            numeroMobile = response.numeroMobile;
                        }
                    }
                }

                if (numeroMobile == null) {
                    User user = UserManager.getUser();
                    // The first button opens the dialer with a fixed number and falls back to a
                    // toast if no app can handle it. The second forwards skipStep. The boolean
                    // enables the skip option only for later activation without a deep link.
                    AlertDialogBuilder.errorSMSBredSecure(getActivity(),
                            (DialogInterface.OnClickListener) (dialog, which) -> {
                                try {
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0100000000"));
                                    startActivity(callIntent);
                                } catch (Exception ex) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                }
                            },

                            (DialogInterface.OnClickListener) (dialog, which) -> {
                                if (mInterface != null) {
                                    mInterface.skipStep();
                                }
                            }


                            ,
                            (user != null && user.laterActivationBREDSecure && deepLinkCode == null)

                    );
                }

                if (loadingView != null && !finalIsDeepLink) {
                    loadingView.setVisibility(View.GONE);
                }
                if (loadingView != null && !finalIsDeepLink) {
                    loadingBG.setVisibility(View.GONE);
                }

            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null && !finalIsDeepLink) {
                    loadingView.setVisibility(View.GONE);
                }
                if (loadingView != null && !finalIsDeepLink) {
                    loadingBG.setVisibility(View.GONE);
                }
            }
        });


    }


    /**
     * Starts listening for the SMS before asking the server to send it, so the message cannot
     * arrive before the receiver is registered. In conversion mode, a user without bredConnect has
     * to be subscribed first; a failed subscription resets the flag and the button wording so the
     * next tap retries.
     */
    private void sendSMS() {
        Log.d("BREDSECURE", "[sendSMS] ");
        // ici on askForSMS
        askForSMS();


        // si c'est la souscription sms il faut souscrire à BREDCONNECT
        User user = UserManager.getUser();
        if (isConvertionSMS) {
            if (!user.bredConnect) {
                Log.e("BREDSECURE", "PAS DE BREDCONNECT --> souscription");

                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (loadingBG != null) {
                    loadingBG.setVisibility(View.VISIBLE);
                }

                subscriptionSMS(new Callback() {
                    @Override
                    public void success(Object response) {

                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (loadingBG != null) {
                            loadingBG.setVisibility(View.GONE);
                        }

                        askForSMS(false);
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (loadingBG != null) {
                            loadingBG.setVisibility(View.GONE);
                        }
                        AlertDialogBuilder.errorDialog(error, getActivity());
                        isValidButtonChanged = false;
                        validButton.setText("ACTIVER BREDSECURE");
                    }
                });
            } else {
                askForSMS(false);
            }
        } else {
            askForSMS(false);
        }
    }


    /**
     * Same order as subscriptionSMS, except that it uses askSMSSubscription, a new manager at each
     * step and no contract lookup. On success it sets the cached user's bredConnect to false and
     * passes the final Boolean on; it is used right before skipStep.
     */
    private void souscriptionSMS2(Callback<Boolean> callback) {
        Log.d("BREDSECURE", "[souscriptionSMS2] ");
        SubscriptionManager manager = new SubscriptionManager();
        manager.initBREDConnectSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                SubscriptionManager manager = new SubscriptionManager();
                manager.askSMSSubscription(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean aBoolean) {
                        SubscriptionManager manager = new SubscriptionManager();
                        manager.validBREDConnectSubscription(new Callback<Boolean>() {
                            @Override
                            public void success(Boolean aBoolean) {
                                SubscriptionManager manager = new SubscriptionManager();
                                manager.confirmBREDConnectSubscription(new Callback<Boolean>() {
                                    @Override
                                    public void success(Boolean aBoolean) {
                                        User user = UserManager.getUser();

                                        if (user != null) {
                                            user.bredConnect = false;
                                        }
                                        callback.success(aBoolean);
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        callback.failure(error);
                                    }
                                });

                            }

                            @Override
                            public void failure(BREDError error) {
                                callback.failure(error);
                            }
                        });

                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });

            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Public entry for a code or message from outside, such as the activity's consent result. It
     * does nothing before the view exists or when given null. The text passes through the field's
     * filters and then validation(), which verifies it only in the second phase.
     */
    public void setSMS(String smsMssg) {
        if (codeEditText != null && smsMssg != null) {
            codeEditText.setText(smsMssg);
            validation();
        }
    }

    /**
     * Écoute la réception du SMS via le SmsRetriever (consentement utilisateur)
     */
    private void askForSMS() {
        // Registering with SEND_PERMISSION limits the receiver to broadcasts from senders that
        // hold the retriever's permission. startSmsUserConsent with null accepts a message from
        // any sender. The task listeners only log, so a failed start is not shown to the user.
        Log.d("BREDSECURE", "[askForSMS] ");

        IntentFilter intent = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        getActivity().registerReceiver(smsVerificationReceiver, intent, SmsRetriever.SEND_PERMISSION, null);


        Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.e("LOginBredSecure", "SmsRetriever.getClient ONSUCCESS ");
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.e("LOginBredSecure", "SmsRetriever.getClient onCanceled ");
            }
        });
        // Marked after registration so that onDestroy can pair this call with unregisterReceiver.
        smsRetrieverUsed = true;
    }

    /**
     * Demande le SMS dans une popup
     */
    private void askForSMSPopup() {
        Log.d("BREDSECURE", "[askForSMSPopup] ");
        User user = UserManager.getUser();

        if (numeroMobile == null) {
            AlertDialogBuilder.errorSMSBredSecure(getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0100000000"));
                                startActivity(callIntent);
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (mInterface != null) {
                                mInterface.skipStep();
                            }
                        }
                    },
                    (user != null && user.laterActivationBREDSecure && deepLinkCode == null)
                    , true);
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (loadingBG != null) {
                loadingBG.setVisibility(View.GONE);
            }


            if (user != null && user.activationWhatsApp) {
                AlertDialogBuilder.errorDialogSMSBredSecureWhatsApp(null, getActivity(), numeroMobile,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                askForSMS(true);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                askForSMS(false);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (isConvertionSMS) {
                                    souscriptionSMS2(new Callback<Boolean>() {
                                        @Override
                                        public void success(Boolean aBoolean) {
                                            if (mInterface != null) {
                                                mInterface.skipStep();
                                            }
                                        }

                                        @Override
                                        public void failure(BREDError error) {
                                            AlertDialogBuilder.errorDialog(error, getActivity());
                                        }
                                    });
                                } else {
                                    if (mInterface != null) {
                                        mInterface.skipStep();
                                    }
                                }

                            }
                        },
                        (user != null && user.laterActivationBREDSecure && deepLinkCode == null), true);
            } else {
                AlertDialogBuilder.errorDialogSMSBredSecure(null, getActivity(), numeroMobile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForSMS(false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (isConvertionSMS) {
                            souscriptionSMS2(new Callback<Boolean>() {
                                @Override
                                public void success(Boolean aBoolean) {
                                    if (mInterface != null) {
                                        mInterface.skipStep();
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });
                        } else {
                            if (mInterface != null) {
                                mInterface.skipStep();
                            }
                        }

                    }
                }, (user != null && user.laterActivationBREDSecure && deepLinkCode == null), true);
            }
        }
    }


    /**
     * Asks the server to send the code, by WhatsApp when isWhatsApp is true. Success ends the
     * carousel and switches the screen to code entry. Failure shows the same choices as
     * askForSMSPopup with the server error attached, so the user can retry on either channel or
     * skip.
     */
    private void askForSMS(boolean isWhatsApp) {
        Log.d("BREDSECURE", "[askForSMS 2] ");

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (loadingBG != null) {
            loadingBG.setVisibility(View.VISIBLE);
        }

        new UserManager().askForCodeSMS(isWhatsApp, new Callback<Object>() {
            @Override
            public void success(Object response) {

                // The carousel stops only after the server accepts the request. The timer is also
                // cancelled, so no tick replaces the SMS caption set below.
                stopAnimation = true;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (loadingBG != null) {
                    loadingBG.setVisibility(View.GONE);
                }
                adapterLogo.setData(R.drawable.img_bulle_sms);

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                descriptionTextView2.setText("Je saisis le code reçu par SMS");
                listviewContainer.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);

                // Deep-link users get no input field, because their code comes from the link.
                if (mUser.activationLinkOTP) {
                    codeContainer.setVisibility(View.GONE);
                } else {
                    codeContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(BREDError error) {
                User user = UserManager.getUser();

                if (numeroMobile == null) {
                    AlertDialogBuilder.errorSMSBredSecure(getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0100000000"));
                                        startActivity(callIntent);
                                    } catch (Exception ex) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (mInterface != null) {
                                        mInterface.skipStep();
                                    }
                                }
                            },
                            (user != null && user.laterActivationBREDSecure && deepLinkCode == null));
                } else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (loadingBG != null) {
                        loadingBG.setVisibility(View.GONE);
                    }

                    if (user != null && user.activationWhatsApp) {
                        AlertDialogBuilder.errorDialogSMSBredSecureWhatsApp(error, getActivity(), numeroMobile,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        askForSMS(true);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        askForSMS(false);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (isConvertionSMS) {
                                            souscriptionSMS2(new Callback<Boolean>() {
                                                @Override
                                                public void success(Boolean aBoolean) {
                                                    if (mInterface != null) {
                                                        mInterface.skipStep();
                                                    }
                                                }

                                                @Override
                                                public void failure(BREDError error) {
                                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                                }
                                            });
                                        } else {
                                            if (mInterface != null) {
                                                mInterface.skipStep();
                                            }
                                        }

                                    }
                                },

                                (user != null && user.laterActivationBREDSecure && deepLinkCode == null));
                    } else {
                        AlertDialogBuilder.errorDialogSMSBredSecure(error, getActivity(), numeroMobile,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        askForSMS(false);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (isConvertionSMS) {
                                            souscriptionSMS2(new Callback<Boolean>() {
                                                @Override
                                                public void success(Boolean aBoolean) {
                                                    if (mInterface != null) {
                                                        mInterface.skipStep();
                                                    }
                                                }

                                                @Override
                                                public void failure(BREDError error) {
                                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                                }
                                            });
                                        } else {
                                            if (mInterface != null) {
                                                mInterface.skipStep();
                                            }
                                        }

                                    }
                                },
                                (user != null && user.laterActivationBREDSecure && deepLinkCode == null));
                    }
                }
            }
        });
    }


    /**
     * Vérifie le code SMS
     */
    private void checkPasswordOtp(String otp) {
        Log.d("BREDSECURE", "[checkPasswordOtp] ");
        User user = UserManager.getUser();
        if (user != null) {
            if (user.uuidOtp != null) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (loadingBG != null) {
                    loadingBG.setVisibility(View.VISIBLE);
                }

                // cleTechnique is trimmed here and must be non-null. A true response leads to
                // resultOk; false or null gives error code 52 on this branch and 51 on the other
                // one.
                new CertificatManager(getActivity()).checkConfigInstallationMdp(user.numeroContratIpab, user.cleTechnique.trim(), user.id, user.nom, "SMS-" + user.uuidOtp + "-" + otp, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean response) {
                        if (response != null && response) {
                            resultOk();
                        } else {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (loadingBG != null) {
                                loadingBG.setVisibility(View.GONE);
                            }
                            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Une erreur s'est produite lors de l'installation du certificat.", 52), getActivity());
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // Only this failure branch checks that the activity is still alive before
                        // it shows the dialog.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                        if (loadingBG != null) {
                            loadingBG.setVisibility(View.GONE);
                        }
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }

                        // Every failed install attempt is recorded as a failed signup statistic;
                        // resultOk records the success.
                        App.statSignup("install_bredsecure", false);
                    }
                });
            } else {
                user.otpSMS = otp;

                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (loadingBG != null) {
                    loadingBG.setVisibility(View.VISIBLE);
                }

                new CertificatManager(getActivity()).checkConfigInstallationOtpSms(user.numeroContratIpab, user.cleTechnique.trim(), user.id, user.nom, user.otpSMS, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean response) {
                        if (response != null && response) {
                            resultOk();
                        } else {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (loadingBG != null) {
                                loadingBG.setVisibility(View.GONE);
                            }

                            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Une erreur s'est produite lors de l'installation du certificat.", 51), getActivity());
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        AlertDialogBuilder.errorDialog(error, getActivity());
                        if (loadingBG != null) {
                            loadingBG.setVisibility(View.GONE);
                        }
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }

                        App.statSignup("install_bredsecure", false);
                    }
                });
            }
        }
    }

    /**
     * Vérifie le code temporaire ou la réattributio du mot de passe.
     */
    private void checkPasswordTmp() {
        Log.d("BREDSECURE", "[checkPasswordTmp] ");
        User user = UserManager.getUser();
        if (user != null) {


            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (loadingBG != null) {
                loadingBG.setVisibility(View.VISIBLE);
            }

            new CertificatManager(getActivity()).checkConfigInstallationMdp(user.numeroContratIpab, user.cleTechnique.trim(), user.id, user.nom, SessionManager.newInstance().getPassword(), new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    if (response != null && response) {
                        resultOk();
                    } else {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (loadingBG != null) {
                            loadingBG.setVisibility(View.GONE);
                        }

                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Une erreur s'est produite lors de l'installation du certificat.", 50), getActivity());
                    }
                }

                @Override
                public void failure(BREDError error) {
                    AlertDialogBuilder.errorDialog(error, getActivity());

                    if (loadingBG != null) {
                        loadingBG.setVisibility(View.GONE);
                    }
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    App.statSignup("install_bredsecure", false);
                }
            });

        }
    }

    @Override
    public void onDestroyView() {
        viewIsDestroy = true;
        super.onDestroyView();
    }

    /**
     * Final success state. It clears the light token and the light-auth flag, saves the user, and
     * deletes the biometric token stored under cleTechnique. The screen then switches to the
     * success container with the stepper marked done, and the user continues with nextButton.
     */
    public void resultOk() {
        User user = UserManager.getUser();
        user.lightToken = null;
        user.isAuthentLight = false;
        UserManager.saveCurrentUser(getActivity());
        BiometricUtils.deleteSavedToken(user.cleTechnique, getActivity());


        App.statSignup("install_bredsecure", true);
        Log.d("BREDSECURE", "[BroadcastReceiver] RESULT_OK");
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (loadingBG != null) {
            loadingBG.setVisibility(View.GONE);
        }

        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }
        if (successContainer != null) {
            successContainer.setVisibility(View.VISIBLE);
        }
        if (adapterLogo != null) {
            adapterLogo.setData(R.drawable.img_bulle_security_ok);
        }
        if (pastilleImg != null) {
            pastilleImg.setVisibility(View.GONE);
        }
        if (pastilleImgOk != null) {
            pastilleImgOk.setVisibility(View.VISIBLE);
        }

        stepper.indexTarget(AuthentificationActivity.indexTarget, true);

        if (deeplinkContainer != null) {
            deeplinkContainer.setVisibility(View.GONE);
        }
        if (byPassButton != null) {
            // INVISIBLE rather than GONE keeps the bypass button's space, so the layout does not
            // shift once the step has succeeded.
            byPassButton.setVisibility(View.INVISIBLE);
        }

    }


}
