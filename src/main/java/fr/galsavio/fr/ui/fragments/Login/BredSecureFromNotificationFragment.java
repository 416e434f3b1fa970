/*
 * Collects an SMS one-time code and submits it to install a certificate for the current user.
 * Creating the view starts two requests at once: one fetches the user's mobile number and one asks
 * for an SMS code. The second also registers a broadcast receiver and starts SMS User Consent, so
 * the code can be filled in automatically. A code, whether typed or received, goes to
 * checkPassword, which picks one of two CertificatManager checks depending on whether the user has
 * a uuidOtp. The outcome is reported through BredSecureInterface; smsRetrieverUsed tells
 * onDestroyView whether to unregister the receiver.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.PhoneNumbers;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SmsParser;

public class BredSecureFromNotificationFragment extends BREDFragment {
    private AppCompatButton validButton;
    private AppCompatButton noSmsButton;
    private LoadingView loadingView;
    private EditText codeEditText;
    /**
     * Filled asynchronously by getPhoneNumbers and left null until that call succeeds with a
     * number, so an error dialog shown earlier receives null.
     */
    private String numeroMobile;
    /**
     * Receives the final outcome; every call site checks for null, so without a listener success
     * and abandonment are silently dropped.
     */
    private BredSecureInterface mBredSecureInterface;

    public void setBredSecureInterface(BredSecureInterface bredSecureInterface) {
        mBredSecureInterface = bredSecureInterface;
    }

    /**
     * Instanciate the fragment
     */
    public static BredSecureFromNotificationFragment newInstance(boolean installFromNotif) {
        // Stored under the key "installFromNotif"; nothing in this class reads it back.
        Bundle args = new Bundle();
        args.putBoolean("installFromNotif", installFromNotif);
        BredSecureFromNotificationFragment fragment = new BredSecureFromNotificationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bredsecure_from_notification, container, false);

        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        codeEditText = (EditText) rootView.findViewById(R.id.codeEditText);

        noSmsButton = (AppCompatButton) rootView.findViewById(R.id.noSmsButton);

        validButton = (AppCompatButton) rootView.findViewById(R.id.validButton);
        // A non-empty field is sent to checkPassword as typed; an empty field shows a local error
        // dialog with code 0 and makes no network call.
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeEditText != null
                        && codeEditText.getText() != null
                        && !codeEditText.getText().toString().isEmpty()) {
                    String sms = codeEditText.getText().toString();
                    checkPassword(sms);
                } else {
                    BREDError bredError = new BREDError("Échec de la demande",
                            "Le code SMS doit être renseigné.",
                            0);
                    AlertDialogBuilder.errorDialog(bredError, getActivity());
                }

            }
        });
        // Action id 255 is accepted alongside DONE and SEND; returning false leaves the event
        // unconsumed, so the keyboard still applies its default handling.
        codeEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == 255 || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                if (codeEditText != null
                        && codeEditText.getText() != null
                        && !codeEditText.getText().toString().isEmpty()) {
                    String sms = codeEditText.getText().toString();
                    checkPassword(sms);
                } else {
                    BREDError bredError = new BREDError("Échec de la demande",
                            "Le code SMS doit être renseigné.",
                            0);
                    AlertDialogBuilder.errorDialog(bredError, getActivity());
                }
            }
            return false;
        });
        // AllCaps uppercases typed letters, so the code sent is always in upper case.
        codeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        noSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForSMS();
            }
        });

        // Both requests run concurrently and share loadingView, so whichever finishes first hides
        // the spinner while the other may still be pending.
        getPhoneNumbers();
        askForSMS();

        return rootView;
    }

    private void getPhoneNumbers() {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager.getPhoneNumbers(new Callback<PhoneNumbers>() {
            @Override
            public void success(PhoneNumbers phoneNumbers) {
                // numeroMobile is only overwritten when the response carries a number; a null
                // response keeps any earlier value.
                if (phoneNumbers != null && phoneNumbers.numeroMobile != null) {
                    numeroMobile = phoneNumbers.numeroMobile;
                }
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
                // The activity can be gone by the time the callback fires; when present it is cast
                // to BREDActivity, so the host must be one.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Set by askForSMS after registering the receiver, so onDestroyView only unregisters a
     * receiver that was actually registered.
     */
    boolean smsRetrieverUsed = false; // true if smsRetriever was used to require sms code

    private void askForSMS() {
        // Ajout de la vérification du code sms par smsRetriver
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Passing SmsRetriever.SEND_PERMISSION limits delivery to broadcasters holding that
        // permission.
        getActivity().registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

        // A null sender means the consent request accepts a matching SMS from any number; the
        // success and cancel listeners do nothing.
        Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        task.addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
            }
        });

        smsRetrieverUsed = true;

        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        // Asks the server to send the code. On failure the dialog offers two choices: retry, which
        // reruns askForSMS and so registers and requests again, or give up, which reports
        // installationCertificationFailed. Its last argument is false when there is no user.
        new UserManager().askForCodeSMS(new Callback<Object>() {
            @Override
            public void success(Object object) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
                User user = UserManager.getUser();
                AlertDialogBuilder.errorDialogSMSBredSecure(error, getActivity(), numeroMobile, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForSMS();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mBredSecureInterface != null)
                            mBredSecureInterface.installationCertificationFailed();
                    }
                }, user != null && user.laterActivationNotification);
            }
        });
    }

    /**
     * Does nothing when there is no current user. With a uuidOtp, the new flow sends "SMS-" +
     * uuidOtp + "-" + code, so uuid "abc" and code "12345" give "SMS-abc-12345". Otherwise the raw
     * code is stored on the user and sent through checkConfigInstallationOtpSms.
     */
    private void checkPassword(final String sms) {
        final User user = UserManager.getUser();
        if (user != null) {
            if (user.uuidOtp != null) { // nouveau flux

                if (loadingView != null)
                    loadingView.setVisibility(View.VISIBLE);
                CertificatManager certificatManager = new CertificatManager(getActivity());
                certificatManager.checkConfigInstallationMdp(user.numeroContratIpab, user.cleTechnique.trim(), user.id, user.nom, "SMS-" + user.uuidOtp + "-" + sms, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean config) {
                        // Only an explicit true counts as success; null or false shows error code
                        // 52 here and 51 in the other flow, which tells the two paths apart.
                        if (config != null && config) {
                            if (loadingView != null)
                                loadingView.setVisibility(View.GONE);
                            if (mBredSecureInterface != null)
                                mBredSecureInterface.installationCertificationOk();
                        } else {
                            if (loadingView != null)
                                loadingView.setVisibility(View.GONE);
                            BREDError bredError = new BREDError("Échec de la demande",
                                    "Une erreur s'est produite lors de l'installation du certificat.",
                                    52);
                            AlertDialogBuilder.errorDialog(bredError, getActivity());
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // A request failure shows the server's error and records a failed
                        // "install_bredsecure" signup stat; a false result does not record the
                        // stat.
                        AlertDialogBuilder.errorDialog(error, getActivity());
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        App.statSignup("install_bredsecure", false);
                    }
                });
            } else {
                // Mutates the shared User returned by UserManager.getUser, so the code stays on
                // that object after this call.
                user.otpSMS = sms;
                if (loadingView != null)
                    loadingView.setVisibility(View.VISIBLE);
                CertificatManager certificatManager = new CertificatManager(getActivity());
                certificatManager.checkConfigInstallationOtpSms(user.numeroContratIpab, user.cleTechnique.trim(), user.id, user.nom, user.otpSMS, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean config) {
                        if (config != null && config) {
                            if (loadingView != null)
                                loadingView.setVisibility(View.GONE);
                            if (mBredSecureInterface != null)
                                mBredSecureInterface.installationCertificationOk();
                        } else {
                            if (loadingView != null)
                                loadingView.setVisibility(View.GONE);
                            BREDError bredError = new BREDError("Échec de la demande",
                                    "Une erreur s'est produite lors de l'installation du certificat.",
                                    51);
                            AlertDialogBuilder.errorDialog(bredError, getActivity());
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        AlertDialogBuilder.errorDialog(error, getActivity());
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        App.statSignup("install_bredsecure", false);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters only if askForSMS ran for this fragment.
        if (smsRetrieverUsed && smsVerificationReceiver != null)
            getActivity().unregisterReceiver(smsVerificationReceiver);
    }

    /**
     * Holds the message text read from the consent intent on the last successful broadcast.
     */
    private String smsRetreivedMsg = null;

    private final BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // The status is read from the extras without checking them for null, so the
                // broadcast is expected to carry EXTRA_STATUS.
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                Bundle b = intent.getExtras();
                if (b != null) {
                    for (String key : b.keySet()) {
                    }
                }

                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get consent intent
                        Intent consentIntent = (Intent) extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        smsRetreivedMsg = consentIntent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Start activity to show consent dialog to user
                        getActivity().startActivityForResult(consentIntent, 2);
                        String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        String code = SmsParser.parseSMS(smsRetreivedMsg);
                        if (code != null && !code.isEmpty())
                            setSMS(code);
                        break;
                    // Timeout is ignored; the user can still type the code or tap noSmsButton to
                    // request a new one.
                    case CommonStatusCodes.TIMEOUT:
                        // Waiting for SMS timed out
                        break;
                    // For status code 2 the broadcast's own message text is passed to setSMS
                    // unparsed, so the whole text lands in the field and is submitted.
                    case 2:
                        String messageString = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                        setSMS(messageString);
                        break;
                    case 16:
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * Set the SMS received into the appropriate Edittext
     *
     * @param sms
     */
    public void setSMS(String sms) {
        // A null sms or an absent field is ignored; otherwise the text is shown and immediately
        // checked, so callers need not submit it themselves.
        if (codeEditText != null && sms != null) {
            codeEditText.setText(sms);
            checkPassword(sms);
        }
    }

    /**
     * Implemented by the host: installationCertificationOk after a successful check,
     * installationCertificationFailed when the user abandons after a failed SMS request.
     */
    public interface BredSecureInterface {
        void installationCertificationOk();

        void installationCertificationFailed();
    }


}
