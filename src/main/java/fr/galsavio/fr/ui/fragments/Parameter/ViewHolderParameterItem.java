/*
 * Builds and drives one row of the settings list, choosing its widgets from a numeric row type and
 * wiring each control to a server call or a screen. bind sets the texts and visibilities, then
 * attaches the click, switch and radio listeners, which reach the private helpers for biometric
 * tokens, secret mode, budget categorisation and option subscription. Each helper shows
 * loadingView while a request runs, hides it in both callbacks, and sends failures to the hosting
 * activity's error manager. Results are written to the shared user from UserManager and saved
 * before the switch or popup is updated. Programmatic switch changes are told apart from user taps
 * by the pressed-state check.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BredSecure;
import fr.galsavio.fr.data.models.Catego;
import fr.galsavio.fr.data.models.Option;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.BiometricActivity;
import fr.galsavio.fr.ui.activities.LoginBREDSecureActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.ParametersV2Fragment;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BredSecurity;
import fr.galsavio.fr.utils.PopupInfo;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ViewHolderParameterItem extends RecyclerView.ViewHolder {
    public AppCompatTextView mTitle;
    public LoadingView loadingView;
    public RadioGroup mCategoRadioGroup;
    public BredAppCompatTextViewV5Regular900 mIcon;
    public AppCompatTextView mSubtitle;
    public BredAppCompatTextViewV5Regular900 mButton;
    public AppCompatButton mButtonCell;
    public LinearLayout mBg;
    public CardView mParamItemContainer;
    public ImageView mIconImageView;
    public SwitchCompat mSwitchButton;
    public AppCompatRadioButton mRadioButtonSimpleCatego;
    public AppCompatRadioButton mRadioButtonDetailedCatego;
    public AppCompatRadioButton mRadioButtonDisableCatego;
    public AppCompatButton mActionButton;
    public AppCompatTextView mInfoButton;

    /**
     * Receives the row type on button taps and on user-driven switch changes, and is asked to
     * reload data after an unsubscription is confirmed; it is replaced on every bind.
     */
    private ParameterListener mListener;
    /**
     * At most one popup per holder; displayPopup dismisses the previous one before building a new
     * one.
     */
    private PopupInfo popup;

    /**
     * Casts in the failure callbacks and in displayPopup require this to be a BREDActivity.
     */
    public Activity mActivity;

    /**
     * Looks up every widget once; each use of loadingView checks it for null first, so a layout
     * without that view still works.
     */
    public ViewHolderParameterItem(View theItemView, Activity activity) {
        super(theItemView);
        mTitle = theItemView.findViewById(R.id.title);
        mCategoRadioGroup = theItemView.findViewById(R.id.categoRadioGroup);
        loadingView = theItemView.findViewById(R.id.loadingView);
        mRadioButtonSimpleCatego = theItemView.findViewById(R.id.radioButtonSimpleCatego);
        mRadioButtonDetailedCatego = theItemView.findViewById(R.id.radioButtonDetailedCatego);
        mRadioButtonDisableCatego = theItemView.findViewById(R.id.radioButtonDisableCatego);
        mIcon = theItemView.findViewById(R.id.icon);
        mSubtitle = theItemView.findViewById(R.id.subtitle);
        mButton = theItemView.findViewById(R.id.button);
        mSwitchButton = theItemView.findViewById(R.id.switchButton);
        mParamItemContainer = theItemView.findViewById(R.id.paramItemContainer);

        mActionButton = theItemView.findViewById(R.id.actionButton);
        mIconImageView = theItemView.findViewById(R.id.iconImageView);
        mInfoButton = theItemView.findViewById(R.id.infoButton);
        mButtonCell = theItemView.findViewById(R.id.buttonCell);
        mBg = theItemView.findViewById(R.id.bg);

        mActivity = activity;
    }

    /**
     * Type numbers select the widget set: for example type 7 shows only the switch, which starts
     * checked when the user holds a light token, while type 16 shows the radio group and fetches
     * the current categorisation. Types with no case hide the buttons, the switch and the radio
     * group.
     */
    public void bind(ParameterInfo info, ParameterListener listener) {
        mIcon.setText(info.icon);
        mTitle.setText(info.title);
        mSubtitle.setText(info.subtitle);

        mListener = listener;

        switch (info.type){
            case 0:
            case 1:
            case 23:
                mButton.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mButton.setVisibility(View.VISIBLE);
                // Replaces the button text with an icon-font glyph and enlarges it to 20.
                mButton.setText("\uf05a");
                mButton.setTextSize(20);
                break;
            case 6:
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setText("Activer votre accès sécurisé");
                mButton.setVisibility(View.GONE);
                mButtonCell.setVisibility(View.GONE);
                mSwitchButton.setVisibility(View.GONE);

                // The "Activé le" date is shown only when the certificate is installed and the
                // user has bredConnect; if either is missing, the activation button stays visible
                // instead.
                boolean isCertificatInstalled = CertificatManager.isUserCertificateInstalled(App.getCurrentActivity(), UserManager.getUser());
                User user = UserManager.getUser();
                boolean isBredSecure = false;
                if(user != null && user.bredConnect){
                    isBredSecure = true;
                }
                if(!isCertificatInstalled || !isBredSecure) {
                    mInfoButton.setVisibility(View.GONE);
                    mActionButton.setVisibility(View.VISIBLE);
                } else {
                    Date certificatDate =  CertificatManager.getCertificateDate(App.getCurrentActivity(), UserManager.getUser());
                    if(certificatDate != null) {
                        // Formats with a two-digit day, the full French month name and a
                        // four-digit year; when no date is found, the info text keeps its previous
                        // content but is still made visible.
                        SimpleDateFormat simpleDate = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
                        String date = simpleDate.format(certificatDate.getTime());
                        mInfoButton.setText("Activé le " + date);
                    }
                    mInfoButton.setVisibility(View.VISIBLE);
                    mActionButton.setVisibility(View.GONE);
                }
                break;
            case 7:
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
                mButtonCell.setVisibility(View.GONE);
                mSwitchButton.setVisibility(View.VISIBLE);
                User userLight = UserManager.getUser();
                if(userLight != null && userLight.lightToken != null) {
                    mSwitchButton.setChecked(true);
                }
                break;
            case 8:
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mButtonCell.setVisibility(View.VISIBLE);
                mSwitchButton.setVisibility(View.GONE);
                break;
            case 9:
            case 10:
            case 18:
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mButtonCell.setVisibility(View.VISIBLE);
                mSwitchButton.setVisibility(View.GONE);
                break;
            case 11:
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
                mButtonCell.setVisibility(View.GONE);
                mSwitchButton.setVisibility(View.VISIBLE);
                getSecret();
                break;
            case 13:
            case 15:
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
                mButtonCell.setVisibility(View.GONE);
                mSwitchButton.setVisibility(View.VISIBLE);
                // Without an option the switch keeps info.isChecked. A closing option hides the
                // switch, but the checks below still run.
                if(info.option != null){
                    if(info.option.instanceCloture)
                        mSwitchButton.setVisibility(View.GONE);
                    if(info.option.souscrit)
                    {
                        if(info.option.souscrit) {
                            Log.e("PARAM_DEBUG", "mSwitchButton : TRUE");
                            // The 100 ms delay makes this value win over the
                            // setChecked(info.isChecked) call made later in bind.
                            new Handler().postDelayed(() -> mSwitchButton.setChecked(true), 100);
                        }
                    }
                    else if(info.option.souscriptionPossible) {
                        // When the option is neither subscribed nor open to subscription, no
                        // delayed change is posted and info.isChecked stands.
                        new Handler().postDelayed(() -> mSwitchButton.setChecked(false), 100);
                        Log.e("PARAM_DEBUG", "mSwitchButton : FALSE");
                    }
                }
                break;
            case 16:
                getCategorisation();
                mCategoRadioGroup.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.GONE);
                mButtonCell.setVisibility(View.GONE);
                mSwitchButton.setVisibility(View.GONE);
                break;
            case 19:
                mIconImageView.setVisibility(View.VISIBLE);
                mIcon.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mButtonCell.setVisibility(View.VISIBLE);
                break;
            case 24:
            case 25:
                // Both the card and its inner layout are made transparent, and the button gets a
                // different glyph than the info types.
                mParamItemContainer.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
                mBg.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mButton.setText("\uf054");
                mButtonCell.setVisibility(View.VISIBLE);
                mSwitchButton.setVisibility(View.GONE);
                break;
            case 26:
                mButton.setVisibility(View.VISIBLE);
                mButton.setText("\uf05a");
                mButton.setTextSize(20);
                break;
            default:
                mCategoRadioGroup.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
                mButtonCell.setVisibility(View.GONE);
                mSwitchButton.setVisibility(View.GONE);
        }

        // Both the glyph button and the full-width cell send the row type to the listener, so
        // either one triggers the same action.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.parameterButtonFunction(info.type);
            }
        });

        mButtonCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.parameterButtonFunction(info.type);
            }
        });

        // Called before the new listener is attached. Any listener left from an earlier bind still
        // fires, but it returns at the pressed check because this change is not a touch.
        mSwitchButton.setChecked(info.isChecked);

        mSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only touches pass this check. setChecked calls from callbacks, delayed posts and
            // dialog cancels update the switch without sending new requests.
            if(!buttonView.isPressed())
                return;
            switch (info.type){
                case 7:
                    // Checking starts token enrolment. Unchecking undoes it locally: it clears the
                    // light token and flags, saves the user, removes the stored challenge and the
                    // biometric token, and may clear the password.
                    if (isChecked) {
                        getToken();
                    }
                    else {
                        // Assumes a current user exists, since the switch can only be unchecked
                        // after a token was set.
                        User user = UserManager.getUser();
                        user.lightToken = null;
                        user.isAuthentLight = false;
                        user.displayFingerPrint = false;
                        UserManager.saveCurrentUser(mActivity);
                        // The challenge is stored under the cleTechnique key with this alias;
                        // getToken reads the same pair to decide which enrolment path to take.
                        String alias = "challenge";
                        String keyContent = CertifUtils.getSavedSecureCertif(user.cleTechnique, alias, mActivity);
                        boolean hasChallengeGenerated = (keyContent != null && !keyContent.isEmpty());
                        if(hasChallengeGenerated) {
                            CertifUtils.deleteSecureCertif(user.cleTechnique, alias, mActivity);
                            Log.e("AUTHENT", "DELETE CHALLENGE");
                        }
                        else
                            Log.e("AUTHENT", "PAS DE DELETE CHALLENGE");
                        BiometricUtils.deleteSavedToken(user.cleTechnique, mActivity);
                        String savedPassword = SessionManager.newInstance().getPassword();
                        // Only a saved password longer than 8 characters is cleared: for example,
                        // 12 characters is cleared while 6 is kept.
                        if(savedPassword != null && savedPassword.length() > 8) {
                            SessionManager.newInstance().clearSessionPassword();
                            Log.e("AUTHENT", "DELETE PASSWORD");
                        }
                        else
                            Log.e("AUTHENT", "PASSWORD GARDE");
                    }
                    break;
                case 11:
                    setSecret(isChecked);
                    break;
                // Types 13, 15 and 17 fall through to default, which only breaks, so after
                // actionOption the listener is still notified below.
                case 13:
                case 15:
                case 17:
                    actionOption(info.option, isChecked, info);
                default:
                    break;
            }
            // The listener hears of every user-driven change, after the type-specific work has
            // been started.
            if (mListener != null)
                mListener.parameterSwitchFunction(info.type, isChecked);
        });

        // Each choice sends its state to the server and disables its own button, so the active
        // choice cannot be picked again while the other two stay enabled. Unlike the switch, there
        // is no pressed check, so any change to the group's checked button sends a request.
        mCategoRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.radioButtonSimpleCatego) {
                setCategorisation(UserManager.CATEGO_SIMPLE);
                mRadioButtonSimpleCatego.setEnabled(false);
                mRadioButtonDetailedCatego.setEnabled(true);
                mRadioButtonDisableCatego.setEnabled(true);
            }
            else if (i == R.id.radioButtonDetailedCatego) {
                setCategorisation(UserManager.CATEGO_DETAILED);
                mRadioButtonSimpleCatego.setEnabled(true);
                mRadioButtonDetailedCatego.setEnabled(false);
                mRadioButtonDisableCatego.setEnabled(true);
            }
            else if (i == R.id.radioButtonDisableCatego) {
                setCategorisation(UserManager.CATEGO_DESACTIVED);
                mRadioButtonSimpleCatego.setEnabled(true);
                mRadioButtonDetailedCatego.setEnabled(true);
                mRadioButtonDisableCatego.setEnabled(false);
            }
        });

        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only type 6 rows react, and they read info.option without a null check, so those
                // rows must carry an option.
                if(info.type == 6) {
                    // This path applies when the option is not BRS, not closing and allows
                    // subscription, cancellation or modification, unless it is SEC, cannot be
                    // cancelled, and the user already has bredConnect. In that case the login
                    // screen opens only when the option is subscribed or can be subscribed.
                    if(!"BRS".equalsIgnoreCase(info.option.id) &&
                            !(info.option.instanceCloture) &&
                            (info.option.souscriptionPossible ||
                                    info.option.resiliationPossible ||
                                    info.option.modificationPossible) &&
                            !("SEC".equalsIgnoreCase(info.option.id) &&
                                    !info.option.resiliationPossible && UserManager.getUser().bredConnect)
                    ) {
                        if (!info.option.souscrit && !info.option.souscriptionPossible) {
                            if(info.option.souscriptionPossible) {
                                Intent intent = new Intent(mActivity, LoginBREDSecureActivity.class);
                                mActivity.startActivityForResult(intent, 100);
                            }
                        }
                        else {
                            Intent intent = new Intent(mActivity, LoginBREDSecureActivity.class);
                            mActivity.startActivityForResult(intent, 100);
                        }
                    }
                    else {
                        // Otherwise an installed certificate only brings up an information dialog;
                        // without one, the login screen opens with request code 100.
                        boolean isCertificatInstalled = CertificatManager.isUserCertificateInstalled(App.getCurrentActivity(), UserManager.getUser());
                        if(isCertificatInstalled) {
                            AlertDialogBuilder.createSimpleInformationAlertDialog(mActivity, "Information BredSecure", "BREDSecure est déjà installé.", null);
                        }
                        else {
                            Intent intent = new Intent(mActivity, LoginBREDSecureActivity.class);
                            mActivity.startActivityForResult(intent, 100);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the loader, asks the server for the current state, then stores it and enables the
     * radio buttons accordingly. The radio buttons' checked marks are not changed here.
     */
    public void getCategorisation() {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        new UserManager().getCategorisation(new Callback<Catego>() {
            @Override
            public void success(Catego response) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                // States other than simple and detailed are stored as 0 rather than the received
                // value, and the disable choice becomes the inactive one.
                if(response.state == UserManager.CATEGO_SIMPLE) {
                    UserManager.setCatego(response.state);
                    mRadioButtonSimpleCatego.setEnabled(false);
                    mRadioButtonDetailedCatego.setEnabled(true);
                    mRadioButtonDisableCatego.setEnabled(true);
                }
                else if(response.state == UserManager.CATEGO_DETAILED) {
                    UserManager.setCatego(response.state);
                    mRadioButtonSimpleCatego.setEnabled(true);
                    mRadioButtonDetailedCatego.setEnabled(false);
                    mRadioButtonDisableCatego.setEnabled(true);
                }
                else {
                    UserManager.setCatego(0);
                    mRadioButtonSimpleCatego.setEnabled(true);
                    mRadioButtonDetailedCatego.setEnabled(true);
                    mRadioButtonDisableCatego.setEnabled(false);
                }
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
            }

        });
    }

    /**
     * Reads only the cached user; with no user the switch keeps its current value. A
     * stateSecretMode of 1 shows checked, and any other value, for example 0 or 2, shows
     * unchecked.
     */
    public void getSecret() {

        User user = UserManager.getUser();

        if (user != null) {
            new Handler().postDelayed(() -> mSwitchButton.setChecked(user.stateSecretMode == 1), 100);
        }
    }

    /**
     * With an installed certificate, no stored challenge and bredConnect, the secure route is
     * taken. It needs the saved session password: if there is none, the switch is unchecked and
     * BiometricActivity starts with request code 101. Every other case uses getTokenAccess, and
     * nothing happens when there is no user.
     */
    private void getToken() {
        User user = UserManager.getUser();
        if (user != null) {
            boolean isCertificatInstalled = CertificatManager.isUserCertificateInstalled(mActivity, user);
            String alias = "challenge";
            String keyContent = CertifUtils.getSavedSecureCertif(user.cleTechnique, alias, mActivity);
            boolean hasChallengeGenerated = (keyContent != null && !keyContent.isEmpty());
            boolean isBredSecure = user.bredConnect;
            // The challenge value itself is masked; only its presence is logged.
            Log.d("AUTHENT","isCertificatInstalled......."+isCertificatInstalled);
            Log.d("AUTHENT","challenge......."+(keyContent != null ? "[masked]" : "null"));
            Log.d("AUTHENT","hasChallenge......."+hasChallengeGenerated);
            Log.d("AUTHENT","isBredSecure......."+isBredSecure);
            Log.d("AUTHENT","BredSecurity.isDeviceHasTEE()........"+BredSecurity.isDeviceHasTEE());
            if(isCertificatInstalled) {
                if(!hasChallengeGenerated && isBredSecure) {
                    String savedPassword = SessionManager.newInstance().getPassword();
                    if(savedPassword == null) {
                        mSwitchButton.setChecked(false);
                        Intent acceptIntent = new Intent(mActivity, BiometricActivity.class);
                        mActivity.startActivityForResult(acceptIntent, 101);
                    }
                    else
                        getTokenAccessSecure();
                }
                else
                    getTokenAccess();
            }
            else
                getTokenAccess();
        }
    }

    /**
     * Uses the technical key and the saved session password to get a token from CertificatManager.
     * On success the whole response is kept on the user and saved through MainActivity.thisRef
     * before the switch is checked.
     */
    private void getTokenAccessSecure() {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        final User currentUser = UserManager.getUser();
        if (currentUser != null) {
            // Runs before the token request, like in getTokenAccess, so the device identifier is
            // ready when the request is made.
            CertificatManager.generateIMEI(mActivity);
            String savedPassword = SessionManager.newInstance().getPassword();
            CertificatManager.getTokenAccess(currentUser.cleTechnique, savedPassword, mActivity, new Callback<BredSecure>() {
                @Override
                public void success(BredSecure response) {
                    if(loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    User user = UserManager.getUser();
                    if (user != null) {
                        user.lightToken = response.token;
                        user.isAuthentLight = true;
                        user.bredsecure = response;
                        user.displayFingerPrint = true;
                        UserManager.saveCurrentUser(MainActivity.thisRef, user);
                    }
                    displayPopup("Vous pouvez maintenant ouvrir l'application BRED et valider vos opérations sécurisées", "Reconnaissance par empreinte");
                    mSwitchButton.setChecked(true);
                }

                @Override
                public void failure(BREDError error) {
                    if(loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    if(mActivity != null && error != null)
                        ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
                    // On failure the fingerprint display flag is turned off and the switch is
                    // unchecked. The error is reported only when the error and the activity are
                    // both non-null.
                    UserManager.setDisplayFingerPrint(false, mActivity);
                    mSwitchButton.setChecked(false);
                }

            });
        }
        else {
            // With no user, the loader is hidden and the switch is left as it is.
            if(loadingView != null)
                loadingView.setVisibility(View.GONE);
        }
    }

    private void getTokenAccess() {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        // generateIMEI fills the static CertificatManager.imei that is read on the next line, so
        // the order matters.
        CertificatManager.generateIMEI(mActivity);
        String imei = CertificatManager.imei;
        // Sends the device identifier and Build.MODEL as the device name for the token request.
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("deviceUuid", imei);
        extras.put("deviceName", Build.MODEL);
        UserManager.getTokenAccess(extras, new Callback<String>() {
            @Override
            public void success(final String response) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                // The enrolment outcome is recorded in both callbacks, true on success and false
                // on failure.
                App.statSignup("install_biometric_from_parameter",true);
                User user = UserManager.getUser();
                if (user != null) {
                    user.lightToken = response;
                    user.isAuthentLight = true;
                    user.displayFingerPrint = true;
                    // The token is saved through BiometricUtils only when non-null, but the user
                    // record is saved either way, and the token field may then be null.
                    if(response != null)
                        BiometricUtils.saveToken(user.cleTechnique, response, mActivity);
                    UserManager.saveCurrentUser(mActivity, user);
                }
                displayPopup("Vous pouvez maintenant ouvrir l'application BRED avec l'empreinte biométrique", "Reconnaissance par empreinte");
                mSwitchButton.setChecked(true);
            }

            @Override
            public void failure(BREDError error) {
                App.statSignup("install_biometric_from_parameter",false);
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
                UserManager.setDisplayFingerPrint(false, mActivity);
                mSwitchButton.setChecked(false);
            }

        });
    }

    /**
     * Sends 1 for checked and 0 for unchecked. The user is saved on success, but stateSecretMode
     * is not updated here, and on failure the switch keeps the user's new position.
     */
    private void setSecret(boolean isChecked) {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager.setSecret(isChecked ? 1 : 0, new Callback<Object>() {
            @Override
            public void success(Object response) {
                UserManager.saveCurrentUser(mActivity);
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null && error != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
            }

        });
    }

    /**
     * Uses the budget title, which setCategorisation relies on for its messages.
     */
    public void displayPopup(String text) {
        displayPopup(text,"Gestion de budget");
    }

    /**
     * Nothing is shown while the static parameterContainer is null; in that case an existing popup
     * also stays in place. Otherwise the current popup is dismissed and replaced, so two messages
     * never stack.
     */
    public void displayPopup(String text,String title) {
        if (popup != null) {
            if (ParametersV2Fragment.parameterContainer != null) {
                popup.dismiss();
                popup = new PopupInfo((BREDActivity)mActivity, ParametersV2Fragment.parameterContainer);
                popup.setTitle(title);
                popup.setText(text);
                popup.show(10);
            }
        }
        else if (ParametersV2Fragment.parameterContainer != null) {
            popup = new PopupInfo((BREDActivity)mActivity, ParametersV2Fragment.parameterContainer);
            popup.setTitle(title);
            popup.setText(text);
            popup.show(10);
        }
    }

    /**
     * Requires a current user, whose id and universKey are read directly. On success the new state
     * is stored both globally and on the user, and the bottom menu is refreshed through
     * MainActivity.thisRef.
     */
    public void setCategorisation(final int state) {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager userManager = new UserManager();
        HashMap<String, Object> params = new HashMap<>();
        params.put("idtiers", UserManager.getUser().id);
        params.put("univers", UserManager.getUser().universKey);
        params.put("state", state);
        userManager.setCategorisation(params, new Callback<Object>() {
            @Override
            public void success(Object response) {
                UserManager.setCatego(state);
                if(UserManager.getUser() != null) {
                    UserManager.getUser().stateCategorisation = state;
                    UserManager.saveCurrentUser(MainActivity.thisRef);
                }
                // States 1 and 2 get the simple and detailed activation messages; any other value,
                // including the disable state, gets the deactivation message.
                if(state == 1) {
                    displayPopup("La gestion simple de mon budget est désormais activée.\nVous pouvez la désactiver quand vous le souhaitez.");
                    MainActivity.thisRef.displayDefaultBottomMenu();
                }
                else if(state == 2) {
                    displayPopup("La gestion détaillée de mon budget est désormais activée.\nVous pouvez la désactiver quand vous le souhaitez.");
                    MainActivity.thisRef.displayDefaultBottomMenu();
                }
                else {
                    displayPopup("La gestion de mon budget est désormais désactivée.\nVous pouvez la réactiver quand vous le souhaitez.");
                    MainActivity.thisRef.displayDefaultBottomMenu();
                }
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
            }

        });
    }

    /**
     * A null option does nothing, which leaves the switch in the position the user chose.
     */
    private void actionOption(Option option, boolean isChecked, ParameterInfo info) {
        if(option != null) {
            if(isChecked) {
                subscribeOption(option);
            } else {
                unsubscribeOption(option, info);
            }
        }
    }

    /**
     * The switch on a String throws if option.id is null. REL and ECOFFRE only move to a menu
     * entry and make no subscription call, while SEC opens the login screen with request code 100.
     * Other ids do nothing.
     */
    private void subscribeOption(Option option) {
        switch (option.id) {
            // Users whose univers is neither individual nor pro go to the mandataire menu; the
            // others go to the personal one.
            case "REL":
                if(!UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(UserManager.getUser().univers) && !UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers))
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_MANDATAIRE);
                else
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_PERSONAL);
                break;
            case "ECOFFRE":
                MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_PERSONAL);
                break;
            case "SEC":
                Intent acceptIntent = new Intent(mActivity, LoginBREDSecureActivity.class);
                mActivity.startActivityForResult(acceptIntent, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Each branch asks for confirmation before any request. "Non" re-checks the switch, and
     * because that change is not a touch, the listener returns early and sends nothing.
     */
    private void unsubscribeOption(Option option, ParameterInfo info) {
        switch (option.id) {
            case "REL":
                User u = UserManager.getUser();
                // For other univers values, the entry at indexMandataire is used. If info, the
                // entry or its raisonSociale is missing, no dialog appears and the switch stays
                // unchecked.
                if(u != null && !UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(u.univers) && !UserManager.SPACE_PRO.equalsIgnoreCase(u.univers)) {
                    if(info != null) {
                        if(info.optionMandataire != null && info.optionMandataire.get(info.indexMandataire) != null && info.optionMandataire.get(info.indexMandataire).raisonSociale != null) {
                            String text = "Souhaitez-vous réellement résilier l'option des e-Relevés pour " + info.optionMandataire.get(info.indexMandataire).raisonSociale + " ?";
                            // Confirming cancels only that entity, by its idPM.
                            AlertDialogBuilder.createCancelableAlertDialog(mActivity, "Fonction E-Relevés", text, "Oui", "Non", (dialogInterface, i) -> unsubscribeRelevePM(info.optionMandataire.get(info.indexMandataire).idPM),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            mSwitchButton.setChecked(true);
                                            dialog.cancel();
                                        }
                                    });
                        }
                    }

                } else
                    AlertDialogBuilder.createCancelableAlertDialog(App.getCurrentActivity(), "Fonction E-Relevés", "Souhaitez-vous réellement résilier l'option des e-Relevés ?", "Oui", "Non", (dialogInterface, i) -> unsubscribeReleve(),
                            new DialogInterface.OnClickListener() {
                                // Individual and pro users, and a missing user, get the general
                                // dialog, which is built on the current activity instead of
                                // mActivity.
                                public void onClick(DialogInterface dialog, int id) {
                                    mSwitchButton.setChecked(true);
                                    dialog.cancel();
                                }
                            });
                break;
            case "ECOFFRE":
                // This dialog explains the 30-day period before the documents are destroyed; only
                // "Oui" goes on to unsubscribeSafeBox.
                AlertDialogBuilder.createCancelableAlertDialog(App.getCurrentActivity(), "Secur E-Coffre", "Conformément aux conditions générales, vous disposez d'un délai de 30 jours pour sauvegarder sur un support durable vos différents documents.\n\n" +
                                "Pendant cette période vous pourrez uniquement visualiser et télécharger (depuis un PC) les documents présents dans votre" +
                                "Secur e-Coffre. Vous n'aurez plus accès au service depuis votre mobile et vos e-Factures ne seront plus collectées automatiquement.\n\n" +
                                "Passé ce délai, tous vos documents présents seront automatiquement détruits.\n\nSouhaitez-vous réellement résilier l'option Secur E-Coffre ?", "Oui", "Non", (dialogInterface, i) -> unsubscribeSafeBox(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSwitchButton.setChecked(true);
                                dialog.cancel();
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Two requests run in a row: askUnsubscribeReleve, then, on its success, unsubscribeReleve.
     * The loader stays visible between them and is hidden only in the inner callbacks or in the
     * outer failure.
     */
    private void unsubscribeReleve() {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager userManager = new UserManager();
        userManager.askUnsubscribeReleve(new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                new UserManager().unsubscribeReleve(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean response) {
                        if(loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        // The listener reloads the data only once the user closes the
                        // confirmation.
                        AlertDialogBuilder.createSimpleAlertDialog(mActivity,
                                "Confirmation", "Votre demande de résiliation a bien été prise en compte.",
                                (dialogInterface, id) -> {
                                    if (mListener != null)
                                        mListener.updateDatas();
                                });
                    }

                    @Override
                    public void failure(BREDError error) {
                        if(loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        if(mActivity != null)
                            ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
                    }

                });
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
            }

        });
    }

    /**
     * A single request cancels e-statements for one entity. As with the other cancellations, the
     * list is refreshed only after the confirmation dialog is closed.
     */
    private void unsubscribeRelevePM(String idPM) {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager userManager = new UserManager();
        userManager.unsubscribeRelevePM(idPM, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                AlertDialogBuilder.createSimpleAlertDialog(mActivity,
                        "Confirmation", "Votre demande de résiliation a bien été prise en compte.",
                        (dialogInterface, id) -> {
                            if (mListener != null)
                                mListener.updateDatas();
                        });
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
            }

        });
    }

    /**
     * Sends one cancellation request. Its response value is not checked, so any success callback
     * leads to the confirmation dialog.
     */
    private void unsubscribeSafeBox() {
        if(loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager userManager = new UserManager();
        userManager.unsubscribeSafeBox(new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                AlertDialogBuilder.createSimpleAlertDialog(mActivity,
                        "Confirmation", "Votre demande de résiliation a bien été prise en compte.",
                        (dialogInterface, id) -> {
                            if (mListener != null)
                                mListener.updateDatas();
                        });
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if(mActivity != null)
                    ((BREDActivity)mActivity).getErrorManager().addErrorMessage(error);
            }

        });
    }
}
