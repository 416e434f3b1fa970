/*
 * Runs the login screen: it shows the saved accounts and their spaces, takes a password through a
 * custom keypad or the system keyboard, and logs in by password, by a client-certificate token, or
 * after a biometric prompt that unlocks a stored token or a Keystore-encrypted challenge. A
 * successful login leads to retrieveUser and then to handleAuthentification, which shows pending
 * onboarding steps one at a time in bredsecureContainer; each step's callbacks set a flag and call
 * it again until launchHome starts MainActivity for result 12. selectedUser, mPassword,
 * universSelected and lifecycle-managed flags are shared across these methods, and handleIntent
 * routes deep links.
 */
package fr.galsavio.fr.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.BannerManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Balance;
import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.data.models.CRM.CRMOffer;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.ContractDocument;
import fr.galsavio.fr.data.models.ContractVAD;
import fr.galsavio.fr.data.models.LaunchingParameters;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.StatusServer;
import fr.galsavio.fr.data.models.Univers;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.adapters.InfoAuthentAdapter;
import fr.galsavio.fr.ui.adapters.SpaceAdapter;
import fr.galsavio.fr.ui.adapters.UserSpaceAdapter;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.Login.LoginBiometricFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginBredSecureFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginIdentifierFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginNewIdentifierFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginNewPasswordFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginNotificationFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginUserFragment;
import fr.galsavio.fr.ui.fragments.Login.LoginUserInterface;
import fr.galsavio.fr.ui.fragments.RetrievePasswordFragment;
import fr.galsavio.fr.ui.views.BREDKeyboard;
import fr.galsavio.fr.ui.views.BredAppCompatEditTextSolid;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Anim;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.BredSecurity;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.LoginSettingBREDSecureInterface;
import fr.galsavio.fr.utils.LoginSettingInterface;
import fr.galsavio.fr.utils.SmsParser;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.SpaceManager;
import fr.galsavio.fr.utils.biometric.BiometricCallback;
import fr.galsavio.fr.utils.biometric.BiometricManager;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * A single onClick serves every view that init registers: the login button, help, change user, the
 * identifier button, the password field and the password hint. Field state here is shared by all
 * login paths, so a change to one flag affects the password, certificate and biometric flows
 * alike.
 */
public class AuthentificationActivity extends BREDActivity implements View.OnClickListener {

    private ListView                     listSpace;
    private RecyclerView recyclerviewUser, infoRecyclerView;
    private InfoAuthentAdapter infoAuthentAdapter;
    private LinearLayout backgroundUser, passwordLayout;
    /**
     * Password to send. connection copies it from passwordEditText and caps it at 8 characters. It
     * is reset to empty on Back, on every failed request, on the enrolment close callback and in
     * launchHome, so a stale value is not sent again.
     */
    private String                       mPassword = "";
    /**
     * Set to the newest instance in onCreate and used as the Context in asynchronous callbacks and
     * adapters. Because it is static, it keeps pointing at this activity until another instance
     * replaces it.
     */
    public  static AuthentificationActivity thisRef;
    /**
     * Space key sent with UserManager.authenticate. Null means no particular space, which is what
     * the login button sets. A successful login clears it after the request has used it.
     */
    public static String     universSelected = null;
    /**
     * Status item the user tapped in the info strip. startDeeplinkForMainActivity turns its action
     * link into the screen MainActivity opens, and a first-use launch clears it.
     */
    private StatusServer mStatusServer;
    /**
     * Home offer fetched by BannerManager() before login. After a successful login its code is
     * used to fetch a banner, which is saved for the next visit.
     */
    private CRMOffer codeOffre = null;

    private BredAppCompatEditTextSolid passwordEditText;
    /**
     * isAccessibilityActivated comes from onStart and swaps the custom keypad for the system
     * numeric keyboard. fingerPrintBlocked is true while a login request runs, so a biometric
     * success is ignored during that time. isCertifInstalledSkipped stops the secure-access step
     * from being offered again until launchHome clears it. showFingerprintDialog gates
     * initFingerPrint. isActivityAlive is false between onSaveInstanceState and the next resume,
     * and it gates fragment and keypad work.
     */
    private boolean isFingerPrintInstalled = false,
    isAccessibilityActivated = false,
    fingerPrintBlocked = false,
    isCertifInstalledSkipped = false,
    acceptCP                 = false,
    acceptCG                 = false,
            isDialogOpen          = false,
    needPopBackStack         = false,
    showFingerprintDialog    = true,
    isActivityAlive          = true;
    /**
     * isBredSecureLaunch is set whenever the secure-access fragment is shown, and it lets
     * onBackPressed leave the identifier screen. isPaylibStart is set by the activate and payment
     * deep links, and it makes MainActivity open the transfer item for users with that option.
     */
    boolean isBredSecureLaunch = false,
    isPaylibStart            = false;

    /**
     * Overlay container for every onboarding step fragment. Each step makes it visible when shown,
     * and most step callbacks hide it again before continuing.
     */
    private FrameLayout bredsecureContainer;

    private BredAppCompatTextView hideAmountButton, maskSoldAccount;
    private BredAppCompatTextViewV5Regular900 changeUserButton;
    private AppCompatButton passwordHintButton, validButton, userIdentifierTextView;
    private AppCompatTextView acountAmount, mVersion;
    private UserSpaceAdapter userSpaceAdapter;
    private SpaceAdapter spaceAdapter;
    private ArrayList<User> mUsers;
    private User selectedUser;

    /**
     * Fragment in relative_content used to pick or enter an account. onResume and setUserSelected
     * remove it before showing the selected account.
     */
    private Fragment userFragment;
    /**
     * Custom keypad. It is created lazily on first use and reused afterwards. It stays null until
     * a synchronised password is typed without a screen reader.
     */
    private  BREDKeyboard keyboard = null;
    private LoadingView loadingViewAmountSolo, authLoadingView;
    /**
     * First contract of the list returned in launchVADConnect. launchListContract walks its
     * documents and validationVadContracts validates its action.
     */
    private Contract vadContract = null;
    /**
     * Parameters from the launching intent. They are forwarded to MainActivity only when their
     * technical key matches the selected user, and they are cleared in onStop, onDestroy and by
     * launchHome.
     */
    private LaunchingParameters launchingParameters;
    /**
     * Banner tapped in the info strip. It is used as the target screen only on a first-use launch.
     */
    private Banner bannerSelected = null;
    /**
     * Per-activity flag that limits the biometric offer in the bredConnect branch to once per
     * pass. Secure-access enrolment and onActivityResult reset it, so the offer can come back.
     */
    private boolean authentLightAlreadyAsk = false;

    /**
     * Builds the screen, listens for dynamic links, prepares the security provider, device name
     * and adapters, and finally routes the launching intent. Account display itself waits for
     * onResume.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_authentification3);


        // Set before the listeners and adapters below are created, because their callbacks use
        // thisRef as Context.
        thisRef = this;
        isActivityAlive = true;

        // On init views
        this.init();

        // Asks Firebase Dynamic Links whether this launch carries a dynamic link. When one
        // resolves, its URL goes through handleIntent like a plain deep link. A failure is
        // ignored, so the screen works without it.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            handleIntent(deepLink);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });

        // Requests dark status-bar icons so they stay visible on the light background of this
        // screen.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);


        // Below API 20, the Play services security provider is updated so network connections get
        // current TLS support. A repairable error shows the Play services notification, and
        // missing Play services is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                Log.i("DEBUG", "ProviderInstaller.installIfNeede CALLED !");
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                // The connection status code lets Play services show a notification that leads the
                // user to resolve the problem.
                GoogleApiAvailability.getInstance().showErrorNotification(this, e.getConnectionStatusCode());
            } catch (GooglePlayServicesNotAvailableException ignored) {

            }
        }

        // App.isVendor records whether one of the accepted store packages installed the app, as
        // checked by verifyInstallerId.
        App.isVendor = verifyInstallerId();

        // The user-visible device name exists in Settings.Global from API 17. When it is unset,
        // the model name is used instead; below API 17, App.deviceName is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String deviceName = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
            if (deviceName == null) {
                deviceName = "" + Build.MODEL;
            }
            App.deviceName = deviceName;
        }

        // Tapping a space row switches to the single-space layout, hides the balance widgets and
        // asks for the password for that space. Rows whose univers has no key are ignored.
        this.listSpace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Univers u = spaceAdapter.getItem(position);
                if (u != null && u.universKey != null) {
                    SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
                    oneSpace();

                    acountAmount.setVisibility(View.GONE);
                    maskSoldAccount.setVisibility(View.GONE);
                    loadingViewAmountSolo.setVisibility(View.GONE);
                    // Stored in the static field so that authenticate sends this space key with
                    // the login request.
                    universSelected = u.universKey;
                    Log.e("AUTHENT_UNIVERS", "listSpace onItemClick univers : " + universSelected);

                    passwordLayout.setVisibility(View.VISIBLE);
                    validButton.setVisibility(View.GONE);
                    // With a stored biometric token, the keypad is prepared and the biometric
                    // prompt opens. Without one, only the password field is set up for input.
                    if (hasFingerprintUsed()) {
                        setCustomKeyboard();
                        displayFingerprint();
                    } else {
                        clickOnPasswordEditeText();
                    }
                }
            }
        });

        // userSpaceAdapter reports a tap on one of the user's spaces through logging, passing the
        // space key and whether it is a univers. The same password-entry layout as a single-space
        // tap follows.
        this.userSpaceAdapter = new UserSpaceAdapter(this, new UserSpaceAdapter.UserSpaceListener() {
            @Override
            public void logging(String type, boolean isUniv) {
                // The session flag is the inverse of isUniv: a univers tap stores false and any
                // other space stores true.
                SessionManager.newInstance().setVisualAccountAlreadyDisplayed(!isUniv);
                Log.e("AUTHENT_UNIVERS", "userSpaceAdapter logging showSolde : " + isUniv);
                Log.e("AUTHENT_UNIVERS", "userSpaceAdapter logging univers : " + type);
                universSelected = type;
                passwordLayout.setVisibility(View.VISIBLE);
                validButton.setVisibility(View.GONE);
                backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
                recyclerviewUser.setVisibility(View.GONE);

                if (hasFingerprintUsed()) {
                    setCustomKeyboard();
                    displayFingerprint();
                } else {
                    clickOnPasswordEditeText();
                }
            }
        });
        recyclerviewUser.setAdapter(userSpaceAdapter);


        try {
            // Launching parameters are read once here. The catch makes a failed cast or unreadable
            // extra leave launchingParameters as it was, instead of stopping the screen.
            if (getIntent().getSerializableExtra("launching_parameters") != null){
                launchingParameters = (LaunchingParameters) getIntent().getSerializableExtra("launching_parameters");
            }
        } catch (Exception e) {}

        // Any of the listed IME actions, or Enter delivered with a key event, submits through
        // requestConnection unless a dialog is open. Returning false in both cases lets the field
        // also run its default handling.
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && ((actionId == EditorInfo.IME_ACTION_GO) || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || ((actionId == EditorInfo.IME_MASK_ACTION
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND))) {
                if (!isDialogOpen) {
                    requestConnection(null);
                }
                return false;
            }
            return false;
        });

        this.setVersion();

        infoRecyclerView.setLayoutManager(new LinearLayoutManager(this,  LinearLayoutManager.HORIZONTAL,false));
        // The info strip shows server status items and banners. Tapping one stores it as the
        // post-login target and then starts the login the same way a space tap would.
        infoAuthentAdapter = new InfoAuthentAdapter(this, new InfoAuthentAdapter.InfoServerInterface() {
            @Override
            public void redirection(StatusServer statusServer) {
                // Stored before any check, so launchHome can route to the status link even when
                // the redirection below does nothing.
                mStatusServer = statusServer;
                if (selectedUser != null && selectedUser.menus != null && !selectedUser.menus.isEmpty()) {
                    // Counts the user's menus that are not service spaces. Exactly one presses the
                    // login button on the user's behalf. More than one opens password entry on the
                    // first space of userSpaceAdapter. Zero does nothing.
                    int count = 0;
                    for (MainMenu m : selectedUser.menus) {
                        if (SpaceManager.isNotServiceSpace(m.universKey)) {
                            count++;
                        }
                    }
                        if (count == 1) {
                            validButton.performClick();
                        } else if (count > 1) {
                            // The first adapter entry comes from selectedUser.menus, which
                            // multiSpace loaded when displayUser found more than one non-service
                            // space.
                            MainMenu u = userSpaceAdapter.getData().get(0);
                            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
                            universSelected = u.universKey;

                            passwordLayout.setVisibility(View.VISIBLE);
                            validButton.setVisibility(View.GONE);
                            backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
                            recyclerviewUser.setVisibility(View.GONE);
                            if (hasFingerprintUsed()) {
                                setCustomKeyboard();
                                displayFingerprint();
                            } else {
                                clickOnPasswordEditeText();
                            }

                        }
                } else {
                    // Without a selected user or menus the redirection cannot start a login, so
                    // only a toast is shown.
                    Toast.makeText(thisRef, "La redirection n'a pu aboutir.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void redirection(Banner banner) {
                bannerSelected = banner;

                // CRM banner
                if (banner.crmOffer != null) {
                    // A click event is posted only when the offer has both a treatment code and an
                    // offer code.
                    if (banner.crmOffer.codeTraitement != null && banner.crmOffer.codeOffre != null) {
                        CRMManager.postEvent("clic_Offre", banner.crmOffer);
                    }
                }


                // From here on, the flow is the same as the status redirection above: count
                // non-service menus, then click the button or open the first space.
                if (selectedUser != null && selectedUser.menus != null && !selectedUser.menus.isEmpty()) {
                    int count = 0;
                    for (MainMenu m : selectedUser.menus) {
                        if (SpaceManager.isNotServiceSpace(m.universKey)) {
                            count++;
                        }
                    }
                    if (count == 1) {
                        validButton.performClick();
                    } else if (count > 1) {
                        MainMenu u = userSpaceAdapter.getData().get(0);
                        SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
                        universSelected = u.universKey;

                        passwordLayout.setVisibility(View.VISIBLE);
                        validButton.setVisibility(View.GONE);
                        backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
                        recyclerviewUser.setVisibility(View.GONE);
                        if (hasFingerprintUsed()) {
                            setCustomKeyboard();
                            displayFingerprint();
                        } else {
                            clickOnPasswordEditeText();
                        }
                    }
                } else {
                    Toast.makeText(thisRef, "La redirection n'a pu aboutir.", Toast.LENGTH_LONG).show();
                }
            }
        });

        infoRecyclerView.setAdapter(infoAuthentAdapter);
        infoAuthentAdapter.setTuto();

        // Called directly so the launching intent's data URI and extras go through the same
        // routing as later intents. At this point mUsers is still null, because onResume loads it,
        // so the delayed login click in onNewIntent does not fire for the first intent.
        this.onNewIntent(getIntent());
    }

    /**
     * Binds the views and wires click handling. It must run before anything in onCreate touches
     * these fields.
     */
    private void init() {
        this.passwordEditText = (BredAppCompatEditTextSolid) this.findViewById(R.id.passwordEditText);
        this.infoRecyclerView = (RecyclerView) this.findViewById(R.id.infoRecyclerView);
        this.authLoadingView = this.findViewById(R.id.authLoadingView);
        ScrollView layoutScroll = (ScrollView) this.findViewById(R.id.scrollView);

        this.maskSoldAccount = (BredAppCompatTextView) findViewById(R.id.maskSoldAccount);
        this.loadingViewAmountSolo = (LoadingView) findViewById(R.id.loadingViewAmountSolo);
        this.acountAmount = (AppCompatTextView) findViewById(R.id.acountAmount);
        this.hideAmountButton = (BredAppCompatTextView) findViewById(R.id.hideAmountButton);
        this.changeUserButton = (BredAppCompatTextViewV5Regular900) findViewById(R.id.changeUserButton);
        this.backgroundUser = (LinearLayout) findViewById(R.id.backgroundUser);

        this.passwordHintButton = (AppCompatButton) this.findViewById(R.id.passwordHintButton);

        this.userIdentifierTextView = (AppCompatButton) this.findViewById(R.id.userIdentifierTextView);

        this.listSpace = (ListView) findViewById(R.id.listSpace);
        // SpaceAdapter also gets the ListView. The list is filled later with the user's spaces by
        // displayUser and by a successful authenticate.
        this.spaceAdapter = new SpaceAdapter(this, listSpace);
        this.listSpace.setAdapter(this.spaceAdapter);

        ImageView logo = (ImageView) this.findViewById(R.id.logo);

        this.mVersion = (AppCompatTextView) this.findViewById(R.id.version);

        this.bredsecureContainer = (FrameLayout) this.findViewById(R.id.bredsecureContainer);

        this.validButton = (AppCompatButton) findViewById(R.id.validButton);
        this.passwordLayout = (LinearLayout) findViewById(R.id.passwordLayout);

        this.changeUserButton.setOnClickListener(this);
        this.hideAmountButton.setOnClickListener(this);

        this.userIdentifierTextView.setOnClickListener(this);

        this.validButton.setOnClickListener(this);

        this.passwordHintButton.setOnClickListener(this);
        this.passwordEditText.setOnClickListener(this);

        findViewById(R.id.helpButton).setOnClickListener(this);

        this.recyclerviewUser = (RecyclerView) this.findViewById(R.id.recyclerviewUser);
        // Horizontal list of the user's spaces, shown by multiSpace.
        this.recyclerviewUser.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));

        // Every typed character is masked with the same dot through
        // MyPasswordTransformationMethod.
        this.passwordEditText.setTransformationMethod(new MyPasswordTransformationMethod());
    }

    /**
     * Builds the label as V, then APP_VERSION, then P, then versionCode. For example, version 5.2
     * with code 310 reads V5.2P310. If the package lookup fails, the code part is empty and the
     * label ends in P.
     */
    private void setVersion() {

        String version = Config.APP_VERSION + "P";
        String versionCode = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionCode = "" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version += versionCode;

        mVersion.setText("V" + version);
    }

    /**
     * Refreshes screen-reader detection, checks the device certificate, and asks for the server
     * status on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Detection is redone on every start, so turning a screen reader on or off while away
        // takes effect on return.
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            boolean isEnabled = accessibilityManager.isEnabled();
            boolean talkBack = accessibilityManager.isTouchExplorationEnabled();
            // Both conditions are required: an enabled accessibility manager without touch
            // exploration keeps the custom keypad.
            if (isEnabled && talkBack) {
                // TalkBack or similar is activated
                isAccessibilityActivated = true;
            } else {
                isAccessibilityActivated = false;
            }
        } else {
            isAccessibilityActivated = false;
        }

        // The certificate check result is only logged. It does not block or change the login
        // screen.
        CertificatManager manager = new CertificatManager(this);
        manager.checkSDCCertificate(new Callback<Boolean>() {
            @Override
            public void success (Boolean result) {
                Log.e("XCERT", "AuthentActivity checkSDCCertificate........Ok!");
            }

            @Override
            public void failure (BREDError error) {
                Log.e("XCERT", error.toString());
            }
        });

        UserManager.getStatusServer(new Callback<StatusServer>() {
            @Override
            public void success(StatusServer statusServer) {
                // Only statuses with a label reach the strip. A failure leaves the strip as it is.
                if (infoAuthentAdapter != null && statusServer != null
                        && statusServer.libelle != null) {
                    infoAuthentAdapter.addStatus(statusServer);
                }
            }

            @Override
            public void failure(BREDError error) {
            }
        });

    }

    /**
     * Reloads the saved accounts and shows either identifier entry or the first saved account. It
     * also allows the biometric prompt again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityAlive = true;
        // Saved accounts are reloaded on every resume, so accounts added or removed on another
        // screen are picked up.
        this.mUsers = UserManager.getSavedAccounts(this);

        // With no saved account, the identifier-entry fragment is shown. Otherwise any account
        // fragment is removed and the default account is displayed.
        if (this.mUsers == null || this.mUsers.isEmpty()) {
            Log.e("QRCODE", "Authentactivity onResume  showNewUserFields");
            this.showNewUserFields();
        } else {
            if (userFragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(userFragment);
                ft.commit();
                // Removing the fragment and popping the back stack together clear the entry that
                // fragmentTransition pushed.
                fm.popBackStack();
            }
            this.showUserFieldsDefault();
        }

        UserManager.retrieveOldUser(this.getBaseContext());
        // Turns the biometric prompt back on after onPause or a successful login turned it off.
        if (showFingerprintDialog == false) {
            showFingerprintDialog = true;
        }
    }

    /**
     * Dispatches by the clicked view. Several checks can run for one click, but each view matches
     * only one of them.
     */
    @Override
    public void onClick(View v) {
        // The single login button sets universSelected to null so no particular space is
        // requested. The password area then replaces the balance widgets.
        if (v == this.validButton) {
            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
            universSelected = null;

            // Both branches show the password area and hide the amount, button, mask and loader.
            // Above API 25 this is done inline; otherwise hideValidButton does it.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                acountAmount.setVisibility(View.GONE);
                validButton.setVisibility(View.GONE);
                maskSoldAccount.setVisibility(View.GONE);
                loadingViewAmountSolo.setVisibility(View.GONE);

                passwordLayout.setVisibility(View.VISIBLE);
            } else  {
                hideValidButton();
            }

            // When a token is stored, biometrics come first: the keypad is prepared but not
            // opened, leaving the prompt in front.
            if (hasFingerprintUsed()) {
                setCustomKeyboard();
                displayFingerprint();
            }else {
                clickOnPasswordEditeText();
            }
        }

        if (v.getId() == R.id.helpButton) {
            this.launchUsefullPhoneNumbers();
        }

        // Changing user opens LoginUserFragment through fragmentTransition, which first clears the
        // back stack. The choice comes back through loginInterface.setUserSelected.
        if (v == this.changeUserButton || v == this.userIdentifierTextView) {
            LoginUserFragment loginUserFragment = new LoginUserFragment();
            loginUserFragment.setInterface(this.loginInterface);

            this.userFragment = loginUserFragment;

            this.fragmentTransition(this.userFragment);


        }

        if (v == this.passwordEditText) {
            clickOnPasswordEditeText();
        }

        if (v == this.passwordHintButton) {
            this.retreivePassword();
        }

    }

    /**
     * Shows the custom keyboard for synchronised passwords, the system one otherwise
     */
    private void clickOnPasswordEditeText(){
        // With no selected user, the field falls back to the system password input.
        if (selectedUser != null && selectedUser.motDePasseSynchronise) {
            this.showCustomKeyboard(this.passwordEditText);
        }else {
            this.passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Same set of visibility changes as the branch of onClick for API 26 and above.
     */
    private void hideValidButton(){
        passwordLayout.setVisibility(View.VISIBLE);

        acountAmount.setVisibility(View.GONE);
        validButton.setVisibility(View.GONE);
        maskSoldAccount.setVisibility(View.GONE);
        loadingViewAmountSolo.setVisibility(View.GONE);
    }


    /**
     * Adds RetrievePasswordFragment over relative_content and pushes it to the back stack, so Back
     * returns to the login screen.
     */
    private void retreivePassword() {

        RetrievePasswordFragment retrievePasswordFragment = new RetrievePasswordFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is added rather than replaced, so the login fragment underneath stays in
        // place.
        ft.add(R.id.relative_content, retrievePasswordFragment);
        ft.addToBackStack("Retreive Password");
        ft.commit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isActivityAlive = true;
        // A pending pop is done here because fragment transactions are allowed again after resume.
        // Errors are ignored, and the flag is cleared either way.
        if (this.needPopBackStack) {
            try {
                if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    this.getSupportFragmentManager().popBackStack();
                }
            } catch (Exception e) {
            }
            this.needPopBackStack = false;
        }
    }


    /**
     * Handles Back for the login screen. Dismissing the keypad takes priority over popping
     * fragments or leaving.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.relative_content);

        if(fragment != null) {
            // On the identifier-entry screen with no saved account, Back is swallowed so the user
            // cannot leave with no account. Once the secure-access fragment has been launched,
            // this block is skipped.
            if (fragment instanceof LoginIdentifierFragment && !isBredSecureLaunch) {
                this.mUsers = UserManager.getSavedAccounts(this);

                if (mUsers == null) {
                    return;
                } else if (mUsers != null) {
                    if (mUsers.isEmpty()) return;
                }
            }
        }

        try {
            // Any Back press that gets this far discards the typed password.
            mPassword = "";
            // Back first dismisses the custom keypad. Only when the keypad is hidden does it pop
            // the framework back stack or leave the activity.
            if (this.isCustomKeyboardVisible()) {
                this.hideCustomKeyboard();
            } else {
                if (this.getFragmentManager().getBackStackEntryCount() != 0) {
                    this.getFragmentManager().popBackStack();
                } else {
                    super.onBackPressed();
                }
                isDialogOpen = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the pending launch target, so the next launchHome forwards no parameters.
     */
    public void clearLaunchingParameters(){
        launchingParameters = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Launch parameters do not survive leaving the screen. A later login opens MainActivity
        // without them.
        launchingParameters = null;
    }

    /**
     * Routes an incoming intent: its data URI as a deep link, and its launch parameters when
     * accounts are loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Any intent's data URI is treated as a deep link; handleIntent ignores a null one.
        if (intent != null) { // Deep Link
            handleIntent(intent.getData());
        }

        // Launch parameters are acted on only when saved accounts are loaded.
        if (intent != null && intent.getSerializableExtra("launching_parameters") != null && mUsers != null && !mUsers.isEmpty()) {

            launchingParameters = (LaunchingParameters) intent.getSerializableExtra("launching_parameters");
            if (launchingParameters != null) {
                // Only the P3F item triggers an automatic press of the login button, 1000 ms later
                // on the main thread. Other items wait for a manual login, and launchHome passes
                // them on.
                if (launchingParameters.menuItemKey != null && launchingParameters.menuItemKey == MenuItemKey.P3F) {
                    Handler handler = new Handler();
                    Runnable r = () -> {
                        validButton.performClick();
                    };
                    handler.postDelayed(r, 1000);
                }
            }
        }
    }

    /**
     * Routes a deep link by its last path segment, compared without case. authorize and qrcode
     * start other activities; bredsecure or sbesecure open secure-access enrolment with the link's
     * code; activate and payment only set a flag.
     */
    private void handleIntent(Uri deepLink) {

        if (deepLink != null) {
            // For example, a link ending in /authorize?scope=authentication_strong_validation
            // opens App2AppActivity with PARAM_AUTHENTVALIDATION set to true. Any other scope
            // sends false.
            String url_params = deepLink.getLastPathSegment();
            String code = deepLink.getQueryParameter("code");
            // The current user from UserManager matters only for the enrolment link below.
            User u = UserManager.getUser();

            if (url_params != null) {
                if (url_params.equalsIgnoreCase("authorize")) {
                    if (deepLink != null) {
                        Log.e("DynamicLINK", "DynamicLINK : "+ deepLink);
                        if (deepLink != null) {
                            boolean isAuthentForStrongAuthentVal = false;

                            String scope = deepLink.getQueryParameter("scope");
                            if (scope != null && scope.equalsIgnoreCase("authentication_strong_validation")) {
                                isAuthentForStrongAuthentVal = true;
                            }

                            // The whole link travels in a HashMap under the key link, so
                            // App2AppActivity receives the Uri itself rather than a string.
                            Intent intent = new Intent(AuthentificationActivity.this, App2AppActivity.class);
                            HashMap<String, Uri> map = new HashMap<String, Uri>();
                            map.put("link", deepLink);
                            intent.putExtra("APP2APP_PARAMS", map);
                            intent.putExtra("PARAM_AUTHENTVALIDATION", isAuthentForStrongAuthentVal);
                            startActivity(intent);
                        }
                    } else {
                        Log.e("DynamicLINK", "pendingDynamicLinkData == NULL");
                    }
                } else if (url_params.equalsIgnoreCase("qrcode") || deepLink.toString().contains("qrcode")){

                    if (deepLink != null) {
                        Log.e("DynamicLINK", "DynamicLINK : "+ deepLink);
                        if (deepLink != null) {

                            boolean isAuthentForQrcode = false;

                            String qrcode = deepLink.getQueryParameter("link");
                            if (qrcode != null && qrcode.equalsIgnoreCase("authentication_qrcode")) {
                                isAuthentForQrcode = true;
                            }

                            Log.d("DynamicLINK", "isAuthentForQrcode : " + isAuthentForQrcode);

                            // The QR screen receives the full link as a string under
                            // QRCODE_PARAMS.
                            Intent intent = new Intent(AuthentificationActivity.this, ActionQRCodeValidationActivity.class);
                            intent.putExtra("QRCODE_PARAMS", "" + deepLink);
                            startActivity(intent);
                        }
                    }
                } else if (url_params.equalsIgnoreCase("bredsecure") || url_params.equalsIgnoreCase("sbesecure")) {
                    // The enrolment link needs both a code query parameter and a current user;
                    // without either, it is ignored.
                    if (code != null && u != null) {

                        // newInstanceDeepLink hands the link's code to the secure-access fragment,
                        // together with whether biometrics are in use.
                        LoginBredSecureFragment bredSecureFragment = LoginBredSecureFragment.newInstanceDeepLink(App.isBiometricUsed(), code);
                        bredSecureFragment.setInterface(new LoginSettingBREDSecureInterface() {
                            @Override
                            public void nextStep () {
                                updateIndex();

                                // Completing enrolment resets the notification question, both on
                                // the user and in storage, and the biometric offer counter, so
                                // both are asked again. It then marks enrolment done for this pass
                                // and switches to authentication type 2 before continuing the
                                // steps.
                                authentLightAlreadyAsk = false;
                                // selectedUser can be null when the link arrives before an account
                                // has been selected; its flags are then left as they are.
                                if (selectedUser != null) {
                                    selectedUser.notificationActivationAlreadyAsk = false;
                                    UserManager.saveNotificationStatus(selectedUser.cleTechnique, false, thisRef);
                                    selectedUser.biometricPropositionCounter = 0;
                                }

                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);

                                App.setAuthentType(2);

                                handleAuthentification();
                            }

                            @Override
                            public void skipStep () {
                                updateIndex();
                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);
                                handleAuthentification();
                            }

                            @Override
                            public void close () {
                                // Closing drops the typed password and hides the container without
                                // continuing the step flow.
                                mPassword = "";
                                passwordEditText.setText("");
                                bredsecureContainer.setVisibility(View.GONE);
                            }
                        });


                        // Marks the secure-access fragment as launched, so Back on the identifier
                        // screen is no longer blocked.
                        isBredSecureLaunch = true;



                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.bredsecureContainer, bredSecureFragment);
                        // commitAllowingStateLoss is used because a link can arrive through the
                        // dynamic-link callback or onNewIntent after state is saved, where commit
                        // would throw IllegalStateException.
                        ft.commitAllowingStateLoss();
                        bredsecureContainer.setVisibility(View.VISIBLE);
                    }
                } else if (url_params.equalsIgnoreCase("activate")) {
                    // activate and payment only set isPaylibStart. The effect comes later, in
                    // startDeeplinkForMainActivity, once a login succeeds.
                    isPaylibStart = true;
                    Log.e("DEEPLINK", "activate Ok!");
                    Log.e("DEEPLINK", "isPaylibStart = true");
                } else if(url_params.equalsIgnoreCase("payment")){
                    Log.e("DEEPLINK", "payment Ok!");
                    Log.e("DEEPLINK", "isPaylibStart = true");
                    isPaylibStart = true;
                }
            } else if (deepLink.toString().contains("qrcode") && deepLink != null) {
                Log.e("DynamicLINK", "DynamicLINK : "+ deepLink);
                if (deepLink != null) {
                    deepLink.getQueryParameter("link");
                    deepLink.getAuthority();
                    deepLink.getPath();
                    deepLink.getScheme();
                    deepLink.getQueryParameterNames();

                    Intent intent = new Intent(AuthentificationActivity.this, ActionQRCodeValidationActivity.class);
                    intent.putExtra("QRCODE_PARAMS", "" + deepLink);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * True only when the installer package is one of the two listed. A null installer gives false.
     */
    boolean verifyInstallerId() {
        // A list with valid installers package name
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

        // The package name of the app that has installed your app
        final String installer = getPackageManager().getInstallerPackageName(getPackageName());

        // true if the installer is one of the valid installers
        return installer != null && validInstallers.contains(installer);
    }


    /**
     * Brings the screen back to the password-entry layout and pops every frag_logging entry. The
     * whole method is skipped while state is saved, because popping the back stack then would
     * throw.
     */
    private void hidePasswordFragment() {
        if (isActivityAlive) {
            if (getSupportFragmentManager() != null && !getSupportFragmentManager().isDestroyed()) {
                getSupportFragmentManager().popBackStack("frag_logging", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
            hideAmountButton.setVisibility(View.GONE);

            maskSoldAccount.setVisibility(View.GONE);
            loadingViewAmountSolo.setVisibility(View.GONE);
            acountAmount.setVisibility(View.GONE);

            passwordLayout.setVisibility(View.VISIBLE);
            validButton.setVisibility(View.GONE);
        }
    }





    /**
     * Callbacks from the account picker and identifier fragments that feed the chosen account or
     * typed credentials back into this activity.
     */
    private LoginUserInterface loginInterface = new LoginUserInterface() {
        @Override
        public void setUserSelected(User user) {
            // A new account choice drops any space chosen earlier. A null user only clears
            // selectedUser and leaves the picker on screen.
            universSelected = null;

            if (user != null) {
                selectedUser = user;

                // The picker is removed before the account is shown. displayFingerprint may then
                // open the biometric prompt, and displayUser builds the layout for that account.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(userFragment);
                ft.commit();
                fm.popBackStack();

                // The identifier button shows first name and name as formatted by
                // capitalizeFirstName.
                userIdentifierTextView.setText(BREDUtils.capitalizeFirstName(user.prenom, user.nom));
                displayFingerprint();

                displayUser();
            } else {
                selectedUser = null;
            }
        }

        @Override
        public void reload () {
            Log.e("AUTHENT_DEBUG", "RELOAD CALL");
            // Reload reselects the first saved account and rebuilds its layout.
            showUserFieldsDefault();
        }

        @Override
        public void addUser () {
            // Before the identifier fragment is shown, every frag_logging entry is popped.
            getSupportFragmentManager().popBackStack("frag_logging", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showNewUserFields();
        }

        @Override
        public void setLogging (String username, String password) {
            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
            loadingViewStart();
            // A typed identifier and password go straight to authenticate with no certificate
            // token, so the request is a password login and isAuthentLightConnection becomes true.
            authenticate(username, password, null);
        }

        @Override
        public void setLoggingDemo () {
            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
            // requestDemo sets demo mode before its request starts. The password layout is
            // restored and the loader shown while it runs.
            requestDemo();
            hidePasswordFragment();
            loadingViewStart();
        }

    };

    /**
     * Replaces the content of relative_content with one fragment under the back-stack name
     * frag_logging.
     */
    private void fragmentTransition(Fragment fragmentToTransit) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Pops from the first back-stack entry inclusive, which empties the stack, so only the new
        // fragment stays. For example, picker then identifier leaves a single frag_logging entry.
        if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            int index = this.getSupportFragmentManager().getBackStackEntryAt(0).getId();
            this.getSupportFragmentManager().popBackStack(index, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        ft.addToBackStack("frag_logging");

        ft.replace(R.id.relative_content, fragmentToTransit);
        try {
            // Skipped while finishing. commitAllowingStateLoss lets it run even after state is
            // saved, and any exception is swallowed.
            if (!isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the selected user and the enrolment-launch flag before showing
     * LoginIdentifierFragment, so Back stays blocked on it while no account is saved.
     */
    private void showNewUserFields () {
        selectedUser = null;

        isBredSecureLaunch = false;

        LoginIdentifierFragment loginIdentifierFragment = new LoginIdentifierFragment(this);
        loginIdentifierFragment.setInterface(this.loginInterface);

        this.userFragment = loginIdentifierFragment;

        this.fragmentTransition(this.userFragment);
    }

    /**
     * Arms the mask button for a single-space user. A saved quick-view token for this user and
     * space fetches the balance; otherwise the tap becomes a password login for that space.
     */
    private void displayGetBalance(User user, MainMenu menu){

        maskSoldAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = null;


                // Tokens are stored per technical key and space key, so each space of an account
                // has its own quick view.
                token = UserManager.getSavedTokenMenu(user.cleTechnique, menu.universKey, thisRef);

                if (token != null) {
                    soldQuickView(token, user ,menu);
                }  else{
                    maskSoldAccount.setVisibility(View.GONE);
                    loadingViewAmountSolo.setVisibility(View.GONE);
                    SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
                    universSelected = menu.universKey;

                    passwordLayout.setVisibility(View.VISIBLE);
                    validButton.setVisibility(View.GONE);
                    backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
                    recyclerviewUser.setVisibility(View.GONE);

                    if (hasFingerprintUsed()) {
                        setCustomKeyboard();
                        displayFingerprint();
                    } else {
                        clickOnPasswordEditeText();
                    }

                }
            }
        });
    }

    /**
     * Shows the balance briefly in place of the mask, or falls back to password login when the
     * token no longer works.
     */
    private void soldQuickView(String oldToken, User user ,MainMenu menu){
        Anim.fadeOutInvisibleAnimation(maskSoldAccount);

        acountAmount.setVisibility(View.VISIBLE);
        acountAmount.setText("Chargement");

        // The balance call uses the saved token without a full login.
        if (oldToken != null) {
            UserManager.getBalance(oldToken, new Callback<Balance>() {
                @Override
                public void success(Balance balance) {

                    if (balance != null && balance.montant != null) {

                        acountAmount.setVisibility(View.VISIBLE);
                        // The euro sign is used when the response carries no currency symbol.
                        String symbole = "€";
                        if (balance.montant.monnaie != null && balance.montant.monnaie.symbole != null) {
                            symbole = balance.montant.monnaie.symbole;
                        }
                        // valeur goes through Double.valueOf and formatMoney, and the symbol is
                        // appended after a space.
                        acountAmount.setText(SommeNumberFormat.formatMoney(Double.valueOf(balance.montant.valeur)) + " " + symbole);

                        // After 3000 ms the amount fades out and the mask fades back in over 1000
                        // ms, so the balance is shown only for a short time.
                        Handler handler = new Handler();

                        Runnable r = () -> {
                                Anim.fadeOutInvisibleAnimation(acountAmount);
                                Anim.fadeInAnimation(maskSoldAccount, 1000);

                        };

                        handler.postDelayed(r, 3000);

                    } else {

                        maskSoldAccount.setText("\uf06e Coup d'oeil");
                        // An empty answer deletes the saved token, so the next tap on the mask
                        // asks for the password instead. The layout switches to password entry for
                        // this space right away.
                        UserManager.deleteSavedTokenMenu(user.cleTechnique, menu.universKey, thisRef);

                        acountAmount.setVisibility(View.GONE);
                        maskSoldAccount.setVisibility(View.GONE);
                        loadingViewAmountSolo.setVisibility(View.GONE);
                        SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
                        universSelected = menu.universKey;

                        passwordLayout.setVisibility(View.VISIBLE);
                        validButton.setVisibility(View.GONE);
                        backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
                        recyclerviewUser.setVisibility(View.GONE);

                        if (hasFingerprintUsed()) {
                            setCustomKeyboard();
                            displayFingerprint();
                        } else {
                            clickOnPasswordEditeText();
                        }

                    }
                }

                @Override
                public void failure(BREDError error) {
                    maskSoldAccount.setText("\uf06e Coup d'oeil");
                    // A failure is handled exactly like an empty answer: the token is deleted and
                    // password entry for the space is shown.
                    UserManager.deleteSavedTokenMenu(user.cleTechnique, menu.universKey, thisRef);

                    acountAmount.setVisibility(View.GONE);
                    maskSoldAccount.setVisibility(View.GONE);
                    loadingViewAmountSolo.setVisibility(View.GONE);
                    SessionManager.newInstance().setVisualAccountAlreadyDisplayed(false);
                    universSelected = menu.universKey;

                    passwordLayout.setVisibility(View.VISIBLE);
                    validButton.setVisibility(View.GONE);
                    backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
                    recyclerviewUser.setVisibility(View.GONE);

                    if (hasFingerprintUsed()) {
                        setCustomKeyboard();
                        displayFingerprint();
                    } else {
                        clickOnPasswordEditeText();
                    }

                }

            });
        } else  {

            maskSoldAccount.setText("\uf06e Coup d'oeil");

        }
    }


    /**
     * Layout for a user with one space. The password area is INVISIBLE, so it keeps its place; the
     * mask and login button are visible, and the space list is hidden.
     */
    private void oneSpace(){
        this.passwordLayout.setVisibility(View.INVISIBLE);
        this.hideAmountButton.setVisibility(View.GONE);

        this.maskSoldAccount.setVisibility(View.VISIBLE);
        this.acountAmount.setVisibility(View.INVISIBLE);
        this.acountAmount.setText("");
        this.backgroundUser.setBackground(ContextCompat.getDrawable(thisRef, R.drawable.custom_rounded_white));
        this.recyclerviewUser.setVisibility(View.GONE);
        this.validButton.setVisibility(View.VISIBLE);
    }

    /**
     * Layout for several spaces: grey background, space list visible, and the password area and
     * mask kept INVISIBLE. selectedUser must be non-null, because its menus fill the adapter.
     */
    private void multiSpace(){
        this.hideAmountButton.setVisibility(View.GONE);

        this.passwordLayout.setVisibility(View.INVISIBLE);
        this.recyclerviewUser.setVisibility(View.VISIBLE);
        this.acountAmount.setVisibility(View.VISIBLE);
        this.backgroundUser.setBackgroundColor(ContextCompat.getColor(thisRef, R.color.light_grey));
        this.recyclerviewUser.setVisibility(View.VISIBLE);

        this.validButton.setVisibility(View.GONE);
        this.maskSoldAccount.setVisibility(View.INVISIBLE);

        this.loadingViewAmountSolo.setVisibility(View.GONE);
        this.acountAmount.setVisibility(View.INVISIBLE);

        this.userSpaceAdapter.setUser(selectedUser);
        this.userSpaceAdapter.setData(selectedUser.menus);
    }

    /**
     * Starts a CRM session for the selected user, then fetches the home offer. On success it shows
     * the banner saved at the last login and keeps the offer in codeOffre for the next successful
     * login. Failures at either step are ignored.
     */
    private void BannerManager() {
        Log.i("BANNER", "BannerManager()");
        if (selectedUser != null) {
            // CRM start session with idUtilisateur
            CRMManager.startSession(selectedUser.id, new Callback<Boolean>() {
                @Override
                public void success(Boolean b) {

                    CRMManager.getHomeOffer(new Callback<CRMOffer>() {
                        @Override
                        public void success(CRMOffer o) {
                            if (selectedUser != null && selectedUser.cleTechnique != null) {
                                Banner b = BannerManager.getSavedBanner(selectedUser.cleTechnique, thisRef);
                                if (b != null) {
                                    // The banner is pushed only while the activity is alive. A
                                    // display event goes out only when the offer has both codes.
                                    if (isActivityAlive) {
                                        if(infoAuthentAdapter != null) {
                                            // CRM
                                            if (b.crmOffer != null) {
                                                if (b.crmOffer.codeTraitement != null && b.crmOffer.codeOffre != null) {
                                                    CRMManager.postEvent("affichage_Offre", b.crmOffer);
                                                }
                                            }

                                            infoAuthentAdapter.updateBanner(b);
                                        }
                                    }
                                }
                            }

                            // A null offer leaves codeOffre as it was.
                            if (o != null) {
                                codeOffre = o;
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                        }
                    });
                }

                @Override
                public void failure(BREDError error) {
                }
            });
        }
    }

    /**
     * Builds the space list and chooses the single- or multi-space layout for selectedUser. It
     * also starts the banner lookup.
     */
    private void displayUser () {
        if (this.selectedUser != null) {

            Log.e("BANNER", "displayUser 1");
            this.BannerManager();

            // The space list holds at most one V entry, then at most one M entry. For example,
            // otherUnivers [M, V, M] gives [V, M]. If V is missing there but is the user's own
            // universKey, a V entry is built from the user.
            if (this.selectedUser.otherUnivers != null) {
                ArrayList<Univers> items = new ArrayList<>();

                for (Univers u : this.selectedUser.otherUnivers) {
                    if (u.universKey != null && "V".equalsIgnoreCase(u.universKey)) {
                        items.add(u);
                        break;
                    }
                }

                if (items.isEmpty()) {
                    if (this.selectedUser != null) {
                        if (this.selectedUser.universKey != null && "V".equalsIgnoreCase(this.selectedUser.universKey)) {
                            Univers u = new Univers();
                            u.universKey = selectedUser.universKey;
                            u.title = SpaceManager.getTitleFromUnivers(u.universKey);
                            SpaceManager.getItem(u);
                            items.add(u);
                        }
                    }
                }

                for (Univers u : this.selectedUser.otherUnivers) {
                    if (u.universKey != null && "M".equalsIgnoreCase(u.universKey)) {
                        items.add(u);
                        break;
                    }
                }

                boolean hasM = false;
                for (Univers itemsFull : items) {
                    if (itemsFull.universKey != null && itemsFull.universKey.equalsIgnoreCase("M")) {
                        hasM = true;
                        break;
                    }
                }

                // The M fallback uses the user's own key only when no M came from otherUnivers.
                if (hasM == false) {
                    if (this.selectedUser != null) {
                        if (this.selectedUser.universKey != null && "M".equalsIgnoreCase(this.selectedUser.universKey)) {
                            Univers u = new Univers();
                            u.universKey = selectedUser.universKey;
                            u.title = SpaceManager.getTitleFromUnivers(u.universKey);
                            SpaceManager.getItem(u);
                            items.add(u);
                        }
                    }
                }

                this.spaceAdapter.setItems(items);
            } else {
                // A user without otherUnivers gets an empty space list.
                this.spaceAdapter.setItems(new ArrayList<Univers>());
            }


            this.userIdentifierTextView.setText(BREDUtils.capitalizeFirstName(this.selectedUser.prenom, this.selectedUser.nom));

            // Exactly one menu gives the single-space layout plus the balance quick view for that
            // menu. Otherwise the non-service menus are counted, and more than one gives the
            // multi-space layout. Fewer than two, or no menus at all, give the single-space layout
            // without a quick view.
            if (this.selectedUser.menus != null) {
                if (this.selectedUser.menus.size() == 1) {
                   MainMenu u = this.selectedUser.menus.get(0);
                    this.oneSpace();
                    this.displayGetBalance(selectedUser, u);
                } else {
                    int count = 0;
                    for (MainMenu u : this.selectedUser.menus) {
                        if (SpaceManager.isNotServiceSpace(u.universKey)) {
                            count++;
                        }
                    }

                    if (count > 1) {
                        this.multiSpace();
                    } else {
                        this.oneSpace();
                    }
                }
            } else {
                this.oneSpace();
            }
        }
    }

    /**
     * Always selects the first saved account, so after a login or a return from MainActivity the
     * screen shows that account. With no saved account, selectedUser becomes null and the layout
     * is left unchanged.
     */
    private void showUserFieldsDefault () {
        this.mUsers = UserManager.getSavedAccounts(this);
        if (this.mUsers == null || this.mUsers.isEmpty()) {
            this.selectedUser = null;

        } else {
            this.selectedUser = UserManager.getSavedAccounts(getBaseContext()).get(0);
            this.passwordLayout.setVisibility(View.INVISIBLE);
            this.displayUser();
        }
    }

    /**
     * True only on API 23 and above, with a selected user and a non-empty biometric token. The
     * token is read from local storage, or else from lightToken, and a lightToken found this way
     * is copied to local storage. Hardware detection never changes the result.
     */
    private boolean hasFingerprintUsed () {
        if (this.selectedUser != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String espaceAccesCode = null;
                String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);

                if (localTokenSaved != null && localTokenSaved.isEmpty() == false) {
                    espaceAccesCode = localTokenSaved;

                } else  if (this.selectedUser != null) {
                    espaceAccesCode = this.selectedUser.lightToken;
                    if (espaceAccesCode != null) {
                        BiometricUtils.saveToken(selectedUser.cleTechnique, espaceAccesCode, thisRef);
                    }
                }

                boolean hasDefinedToken = espaceAccesCode != null && espaceAccesCode.isEmpty() == false;

                FingerprintManagerCompat fpm = FingerprintManagerCompat.from(this);
                if (hasDefinedToken || fpm.isHardwareDetected()) {

                    if (hasDefinedToken) {
                        return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * Resolves the token the same way as hasFingerprintUsed. When a non-empty one exists, it opens
     * the prompt through initFingerPrint and records the result in App. Both inner branches do the
     * same thing, whatever App reported before.
     */
    private void displayFingerprint () {
        if (this.selectedUser != null) {



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String espaceAccesCode = null;
                String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);

                if (localTokenSaved != null && localTokenSaved.isEmpty() == false) {
                    espaceAccesCode = localTokenSaved;

                } else  if (this.selectedUser != null) {
                    espaceAccesCode = this.selectedUser.lightToken;
                    if (espaceAccesCode != null) {
                        BiometricUtils.saveToken(selectedUser.cleTechnique, espaceAccesCode, thisRef);
                    }
                }

                boolean hasDefinedToken = espaceAccesCode != null && espaceAccesCode.isEmpty() == false;

                FingerprintManagerCompat fpm = FingerprintManagerCompat.from(this);

                if (hasDefinedToken || fpm.isHardwareDetected()) {

                    if (hasDefinedToken) {
                        if (App.isIsFingerprintInstalled() == false) {
                            Log.e("DEBUG", "showUserFieldsDefault App.isIsFingerprintInstalled()");
                            isFingerPrintInstalled = this.initFingerPrint();
                            App.setIsFingerprintInstalled(isFingerPrintInstalled);
                        } else if (hasDefinedToken) {
                            Log.e("DEBUG", "showUserFieldsDefault hasLightToken &&  selectedUser.isAuthentLight");
                            isFingerPrintInstalled = this.initFingerPrint();
                            App.setIsFingerprintInstalled(isFingerPrintInstalled);
                        }
                    }

                }
            } else {
                Log.e("DEBUG", "showUserFieldsDefault ELSE 3");
            }
        }
    }

    /**
     * Hardware check only: enrolled fingerprints are not considered. Below API 23 the answer is
     * false.
     */
    private boolean hasFingerprint () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            FingerprintManagerCompat fpm = FingerprintManagerCompat.from(this);

            if (fpm !=  null && fpm.isHardwareDetected()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Validates the typed password and the user's data, then logs in through a certificate token
     * when a certificate is stored, or with the plain password otherwise.
     */
    private void connection () {
        Log.e("AUTHENT", "========= connection()");

        // The keypad is dismissed first, so it does not cover the loader or the error dialogs.
        this.hideCustomKeyboard();

        if (selectedUser == null)
            return;

        String password = null;

        // A non-empty field replaces mPassword. An empty field keeps whatever mPassword already
        // held.
        if (this.passwordEditText != null && this.passwordEditText.getText() != null && this.passwordEditText.getText().toString() != null && !this.passwordEditText.getText().toString().isEmpty()) {
            password = this.passwordEditText.getText().toString();
        }

        if (mPassword != null) {
            if (password != null) {
                mPassword = password;
            }
        } else {
            if (password != null) {
                mPassword = password;
            }
        }

        // Passwords are capped at 8 characters. For example, 123456789 is sent as 12345678.
        if (mPassword.length() > 8) {
            mPassword = mPassword.substring(0, 8);
        }


        if (this.selectedUser == null) {
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Merci de saisir votre identifiant", null);
            return;
        }

        if (mPassword == null || mPassword.isEmpty()) {
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Merci de saisir votre mot de passe", null);
            return;
        }

        this.loadingViewStart();

        // With a client certificate stored for this user, the password is first exchanged for a
        // certificate token. Without one, the password goes straight to authenticate.
        if (this.selectedUser != null && CertificatManager.isUserCertificateInstalled(this.getBaseContext(), this.selectedUser)) {
            try {
                // getCertifAuthToken needs the technical key, the name and the contract number, so
                // a missing one stops with a dialog and the loader off.
                if (!this.selectedUser.oldUser) {
                    if (this.selectedUser.cleTechnique == null || this.selectedUser.cleTechnique.isEmpty()) {
                        AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande",
                                "Erreur dans la récupération de la clé technique", null);
                        this.loadingViewStop();
                        return;
                    }
                }
                if (this.selectedUser.cleTechnique == null || this.selectedUser.cleTechnique.isEmpty()) {
                    AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande",
                            "Erreur dans la récupération de la clé technique", null);
                    this.loadingViewStop();
                    return;
                }

                if (this.selectedUser.nom == null || this.selectedUser.nom.isEmpty()) {
                    AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande",
                            "Erreur dans la récupération du nom d'utilisateur", null);
                    this.loadingViewStop();
                    return;
                }

                if (this.selectedUser.numeroContratIpab == null || this.selectedUser.numeroContratIpab.isEmpty()) {
                    AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande",
                            "Erreur dans la récupération du contrat",
                            null);
                    this.loadingViewStop();
                    return;
                }

                // Authentication type 0 marks a password login through the certificate. The
                // biometric paths set 1 or 2.
                App.setAuthentType(0);

                CertificatManager.userSelected = selectedUser;
                CertificatManager.getCertifAuthToken(mPassword, selectedUser.cleTechnique, selectedUser.numeroContratIpab, selectedUser.nom, selectedUser.oldUser, this.getBaseContext(), new Callback<String>() {
                    @Override
                    public void success(String token) {
                        // A null token is treated as a server problem: a dialog is shown and
                        // nothing is retried.
                        if (token != null) {
                            authenticate(null, mPassword, token);
                        } else {
                            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Authentification", "Problème durant l'authentification au serveur.\nVeuillez réessayer ultérieurement.", null);
                            loadingViewStop();
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // Error -4 deletes this user's certificates and runs connection again.
                        // Once the deletion removes the certificate, the retry takes the plain
                        // password branch. Other errors reset the password and the account layout.
                        if (error.getErrorCode() == -4) {
                            loadingViewStop();
                            try {
                                CertificatManager.deleteCertificats(thisRef, selectedUser.cleTechnique);
                                connection();
                            } catch (Exception err) {
                            }
                        } else {
                            if (getErrorManager() != null) {
                                getErrorManager().addErrorMessage(error);
                            }
                            if (passwordEditText != null) {
                                passwordEditText.setText("");
                            }
                            mPassword = "";
                            loadingViewStop();

                            // The layout returns to the first saved account, or to identifier
                            // entry when none is saved.
                            if (mUsers != null && !mUsers.isEmpty()) {
                                showUserFieldsDefault();
                            } else {
                                showNewUserFields();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                String msg = "Problème durant l'authentification au serveur.\nVeuillez réessayer ultérieurement.";
                // A SecurityException whose message mentions permission gets a message asking the
                // user to grant the app's permissions. Every other exception gets the generic
                // message.
                if (e instanceof SecurityException) {
                    String text = e.getLocalizedMessage();
                    if (text.contains("permission")) {
                        msg = "Pour vous connecter avec votre option , veuillez accepter les autorisations pour l'application BRED dans les paramètres de votre téléphone.";
                    }
                }

                AlertDialogBuilder.createSimpleAlertDialog(this, "Authentification", msg, null);

                this.passwordEditText.setText("");
                mPassword = "";
                this.loadingViewStop();
            }
        } else {
            this.authenticate(null, mPassword, null);
        }
    }

    /**
     * Entry point for the submit button and the IME action. The fixed demo login value, ignoring
     * spaces and case, switches to demo mode; anything else, including no selected user, goes
     * through connection.
     */
    public void requestConnection (View v) {
        String userId = null;
        if (selectedUser != null) {
            userId = this.selectedUser.login;
        }

        if (userId != null && userId.trim().equalsIgnoreCase("999999999")) {
            this.requestDemo();
        } else {
            this.connection();
        }
    }

    /**
     * Sends the login request, then refreshes the user and starts the onboarding steps, or reports
     * the error. espaceAccesCode is the certificate token when there is one.
     */
    private void authenticate(String nom, String motDePasse, String espaceAccesCode){

        Log.e("AUTHENT", "========= authenticate");

        // Blocks biometric success handling for the length of the request. The failure callback
        // releases it, and success releases it later in retrieveUser.
        this.fingerPrintBlocked = true;
        // Any real login turns demo mode off.
        Config.MODE_DEMO = false;
        // The identifier is the selected user's id when it has one. Otherwise it is the nom
        // argument, which setLogging passes as the typed username.
        String identifier = nom;

        if (this.selectedUser != null) {
            if (this.selectedUser.id != null && !this.selectedUser.id.isEmpty()) {
                identifier = this.selectedUser.id;
            }
        }

        // A certificate token means a full login, so isAuthentLightConnection is false. Without
        // one the flag is true.
        if (this.selectedUser != null && espaceAccesCode != null) {
            this.selectedUser.isAuthentLightConnection = false;
        } else {
            if (this.selectedUser != null) {
                this.selectedUser.isAuthentLightConnection = true;
            }
        }

        // Because connection caps passwords at 8, this holds mostly for the hex challenge from
        // checkTokenLight, which is two characters per decrypted byte. It only selects the
        // statistics label below.
        boolean isBIOSecure = motDePasse != null && motDePasse.length() > 8;

        if (this.selectedUser != null) {
            Log.e("DEBUG", "authenticate SELECTUSER PAS NULL ");
            Log.e("DEBUG", "authenticate SELECTUSER isAuthentLight : " + this.selectedUser.isAuthentLight);
            Log.e("DEBUG", "authenticate SELECTUSER lightToken present : " + (this.selectedUser.lightToken != null));
            Log.e("DEBUG", "authenticate SELECTUSER isAuthentLightConnection : " + this.selectedUser.isAuthentLightConnection);
        } else {
            Log.e("DEBUG", "authenticate SELECTUSER  === NULL");
        }

        // universSelected is read here and cleared in success, so it must be set before the call.
        UserManager.authenticate(this.selectedUser, identifier, motDePasse, espaceAccesCode, this, universSelected, false, new Callback<User>() {
            @Override
            public void success(User user) {
                SessionManager.newInstance().setPassword(motDePasse);

                // The offer saved by BannerManager() is turned into a banner stored under the new
                // user's technical key, which BannerManager() shows on the next visit.
                if (codeOffre != null && codeOffre.codeOffre != null) {
                    CRMManager.getBannieremobile("" + codeOffre.codeOffre, new Callback<ArrayList<Banner>>() {
                        @Override
                        public void success(ArrayList<Banner> mBanner) {
                            // This takes the first banner. An empty or null list from
                            // getBannieremobile is ignored.
                            if (mBanner == null || mBanner.isEmpty()) {
                                return;
                            }
                            Banner b = mBanner.get(0);
                            if (selectedUser != null && selectedUser.cleTechnique != null) {
                                Log.e("BANNER", "selectedUser : " + selectedUser.id + "  -> " + selectedUser.cleTechnique);
                                Log.e("BANNER", "banner.lien : " + b.lien);
                                Log.e("BANNER", "banner.source : " + b.source);
                                Log.e("BANNER", "saveBanner ====> SAVED");
                                Log.e("BANNER", "saveBanner ====> SAVED");
                                b.crmOffer = codeOffre;
                                BannerManager.saveBanner(b, user.cleTechnique);
                            } else {
                                Log.e("BANNER", "saveBanner ====> NOT SAVED");
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            Log.e("BANNER", "getBannieremobile [" + error.getErrorCode() + "][" + error.getErrorMessage() + "]");
                        }
                    });
                }

                Log.e("AUTHENT_UNIVERS", "authenticate univers : " + universSelected);

                hidePasswordFragment();
                universSelected = null;

                // Statistics label: certificatmobileauth with a certificate token, BiometricSecure
                // for a password longer than 8 characters, and Password otherwise.
                if (espaceAccesCode != null) {
                    App.statLogin("certificatmobileauth", true);
                } else {
                    if (isBIOSecure) {
                        App.statLogin("BiometricSecure", true);
                    } else {
                        App.statLogin("Password", true);
                    }
                }
                // Keeps the biometric prompt from reopening while onboarding runs; onResume turns
                // it back on.
                showFingerprintDialog = false;

                if (selectedUser != null) {
                    Log.e("DEBUG", "authenticate selectedUser UPDATE");
                    // updateUser would overwrite the local biometric state, so isAuthentLight and
                    // the stored token are kept before the update and put back after it.
                    boolean isAuthentLight = selectedUser.isAuthentLight;
                    String token = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);
                    selectedUser.updateUser(user);
                    selectedUser.lightToken = token;
                    selectedUser.isAuthentLight = isAuthentLight;

                    if (selectedUser.otherUnivers != null) {
                        // Only service spaces, the ones isNotServiceSpace rejects, stay in the
                        // space list after login.
                        ArrayList<Univers> serviced = new ArrayList<>();
                        for (Univers u : selectedUser.otherUnivers) {
                            if (!SpaceManager.isNotServiceSpace(u.universKey)) {
                                serviced.add(u);
                            }
                        }
                        spaceAdapter.setItems(serviced);

                    }
                    Log.e("debug_menu", "authenticate selectedUser INIT 1");
                } else {
                    // With no selected user, the server's user becomes the selected one.
                    selectedUser = user;
                    if (selectedUser.otherUnivers != null) {
                        ArrayList<Univers> serviced = new ArrayList<>();
                        for (Univers u : selectedUser.otherUnivers) {
                            if (!SpaceManager.isNotServiceSpace(u.universKey)) {
                                serviced.add(u);
                            }
                        }
                        spaceAdapter.setItems(serviced);

                    }
                    Log.e("debug_menu", "authenticate selectedUser INIT 2");
                }
                // showUserFieldsDefault then reselects the first saved account, so retrieveUser
                // and the onboarding steps work on that object.
                showUserFieldsDefault();

                // The result of notification registration is ignored.
                UserManager.registerNotification(thisRef, new Callback<Boolean>() {

                    @Override
                    public void success (Boolean result) {
                    }

                    @Override
                    public void failure (BREDError error) {

                    }
                });

                // Fetches the full profile, which leads to the step count and the onboarding
                // steps.
                retrieveUser();
            }



                @Override
            public void failure (BREDError error) {

                    // Failure releases the biometric block and wipes the typed password before
                    // reporting.
                    fingerPrintBlocked = false;
                    passwordEditText.setText("");
                    mPassword = "";
                    loadingViewStop();

                if (espaceAccesCode != null) {
                    App.statLogin("certificatmobileauth", false);
                } else {
                    if (isBIOSecure) {
                        App.statLogin("BiometricSecure", false);
                    } else {
                        App.statLogin("Password", false);
                    }
                }

                // Known codes -1 to -4 get a fixed message in place of the server text. Any other
                // code keeps the message as received.
                switch (error.getErrorCode()) {
                    case -1:
                        error.setErrorMessage("Saisie du mot de passe invalide.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement");
                        break;
                    case -2:
                        error.setErrorMessage("Trop de tentative de saisie du mot de passe invalide.\n\nMerci de vérifier vos informations et de bien vouloir réessayer ultérieurement");
                        break;
                    case -3:
                        error.setErrorMessage("Un problème est survenu lors de votre demande connexion.\n\nMerci de contacter un conseiller " + "BRED Direct" + ".");
                        break;
                    case -4:
                        error.setErrorMessage("Votre accès sécurisé doit être renouvellé.\n\n Connectez-vous de nouveau  afin de le mettre à jour");
                        break;
                    default:
                        break;
                }

                if (getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * For bredConnect users, counts the onboarding screens into the static indexNumber. The base
     * is 2 for a first connection, 0 for a synchronised password or an already asked new password,
     * and 1 otherwise. Without a certificate, 3 is added. With one, 1 is added for a missing
     * biometric token or challenge and 1 for a pending notification question. For example:
     * synchronised password, certificate, fingerprint hardware, no token, notifications off gives
     * 0+1+1 = 2. An expired certificate sets 3 at once.
     */
    private void computeIndexPath (User user) {
        if (user.bredConnect) {
            int index = 2;
            boolean tokenToUpDate = CertificatManager.isCertificateExpired(this.getBaseContext(), selectedUser);
            boolean certif = CertificatManager.isUserCertificateInstalled(this.getBaseContext(), selectedUser);
            String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);
            boolean hasToken = localTokenSaved != null && localTokenSaved.isEmpty() == false;
            String challegeSaved = CertifUtils.getSavedSecureCertif(selectedUser.cleTechnique, "challenge", thisRef);
            boolean hasChallenge = challegeSaved != null && challegeSaved.isEmpty() == false;
            boolean isNotificationAllowed = UserManager.getNotificationStatus(user.cleTechnique, this);


            if (tokenToUpDate) {
                indexNumber = 3;
                return;
            }

            if (user.premiereConnexion) {
                Log.e("DEBUG", "écran nouvel identifiant + password : " + index);
            } else if ((user.motDePasseSynchronise && !user.reattributionMotDePasse) || (user.newPasswordAlreadyAsk)) {
                index = 0;
            } else {
                index = 1;
                Log.e("DEBUG", "écran nouveau mot de passe : " + index);
            }

            // Without a certificate, the secure-access, notification and biometric screens are
            // counted together as three.
            if (!certif) {

                // écran BredSecure + notification + biométrique
                index += 3;
                Log.e("DEBUG", "écran BredSecure + notification + Bio : " + index);

            } else {

                // && binds tighter than ||, so a missing token, or a missing challenge on a device
                // with a TEE, adds one. Either case counts only with fingerprint hardware.
                if (hasFingerprint() && hasToken == false || (hasFingerprint() && hasChallenge == false && BredSecurity.isDeviceHasTEE())) {
                    index++;
                }

                if (isNotificationAllowed || user.notificationActivationAlreadyAsk) {

                } else {
                    index++;
                }

            }
            indexNumber = index;
        } else {

            // For other users nothing is stored, and indexNumber keeps its previous value.
            if (user.premiereConnexion) {
                Log.e("DEBUG", "écran nouvel identifiant + password : " + 2);
            } else if ((user.motDePasseSynchronise && !user.reattributionMotDePasse) || (user.newPasswordAlreadyAsk)) {

            } else {

                Log.e("DEBUG", "écran nouveau mot de passe : " + 1);
            }

            String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);

            hasFingerprint();

        }
    }

    /**
     * Sets both static counters back to 0. Done on return from MainActivity and in onDestroy.
     */
    private void resetIndex () {
        indexNumber = 0;
        indexTarget = 0;
    }

    /**
     * Fetches the full profile after a password or certificate login, then either starts the VAD
     * contract flow or runs the onboarding steps.
     */
    private void retrieveUser () {

        UserManager.retrieveUser(true, new Callback<User>() {
            @Override
            public void success (User user) {
                loadingViewStop();

                if (user != null) {
                    fingerPrintBlocked = false;

                    // A P-space user without the VAD option first goes through the contract flow
                    // in launchVADConnect, which resumes handleAuthentification when it is done.
                    // The fresh profile is merged in while keeping the local biometric flags.
                    if (selectedUser != null && !selectedUser.bredConnectVadActivee && selectedUser.universKey != null && selectedUser.universKey.equalsIgnoreCase("P")) {

                        launchVADConnect(user);

                        boolean isAuthentLight = selectedUser.isAuthentLight;
                        boolean isDisplay = selectedUser.displayFingerPrint;
                        selectedUser.updateUser(user);
                        selectedUser.isAuthentLight = isAuthentLight;
                        selectedUser.displayFingerPrint = isDisplay;

                        UserManager.saveCurrentUser(thisRef, selectedUser);
                    } else {

                        // Otherwise, local-only state is copied into the fresh profile: biometric
                        // flags, the enrolment flag and the stored token. The fresh profile then
                        // replaces selectedUser before the step count and the onboarding run.
                        if (selectedUser != null) {
                            String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);
                            user.isAuthentLight = selectedUser.isAuthentLight;
                            user.bredsecure = selectedUser.bredsecure;

                            user.lightToken = localTokenSaved;
                            user.displayFingerPrint = selectedUser.displayFingerPrint;
                        }

                        selectedUser = user;

                        computeIndexPath(selectedUser);

                        handleAuthentification();
                        UserManager.saveCurrentUser(thisRef, selectedUser);

                    }
                }
            }

            @Override
            public void failure (BREDError error) {
                loadingViewStop();
                // A failure also releases the biometric block so the prompt can be used again.
                fingerPrintBlocked = false;

                if (getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Same as retrieveUser, but after a biometric light login. A server profile that now uses
     * certificate login invalidates the light login.
     */
    private void retrieveUserLight () {

        UserManager.retrieveUser(true, new Callback<User>() {
            @Override
            public void success (User user) {
                loadingViewStop();

                if (user != null) {

                    if (user.bredConnect) {

                        // The light token is wiped locally, and the user is asked to log in with
                        // the password. The block stays on, so the prompt cannot retry in this
                        // pass.
                        selectedUser.lightToken = null;
                        selectedUser.isAuthentLight = false;
                        selectedUser.biometricPropositionCounter = 0;
                        UserManager.saveCurrentUser(thisRef);
                        BiometricUtils.deleteSavedToken(selectedUser.cleTechnique, thisRef);
                        AlertDialogBuilder.createSimpleInformationAlertDialog(thisRef, "Information", "Pour des raisons de sécurités, merci de vous reconnecter avec votre mot de passe.", null);

                    } else {

                        fingerPrintBlocked = false;

                        if (selectedUser != null && !selectedUser.bredConnectVadActivee && selectedUser.universKey != null && selectedUser.universKey.equalsIgnoreCase("P")) {

                            launchVADConnect(user);

                            boolean isAuthentLight = selectedUser.isAuthentLight;
                            boolean isDisplay = selectedUser.displayFingerPrint;
                            selectedUser.updateUser(user);
                            selectedUser.isAuthentLight = isAuthentLight;
                            selectedUser.displayFingerPrint = isDisplay;

                            UserManager.saveCurrentUser(thisRef, selectedUser);
                        } else {

                            if (selectedUser != null) {
                                String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);
                                user.isAuthentLight = selectedUser.isAuthentLight;
                                user.bredsecure = selectedUser.bredsecure;

                                user.lightToken = localTokenSaved;
                                user.displayFingerPrint = selectedUser.displayFingerPrint;
                            }


                            selectedUser = user;

                            computeIndexPath(selectedUser);

                            handleAuthentification();
                            UserManager.saveCurrentUser(thisRef, selectedUser);
                        }
                    }
                }
            }

            @Override
            public void failure (BREDError error) {
                loadingViewStop();
                fingerPrintBlocked = false;

                if (getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }



    /**
     * Demo login goes straight to launchHome with no onboarding. Because MODE_DEMO is set,
     * launchHome takes its non-first-use branch.
     */
    private void authenticateDemo () {
        this.loadingViewStart();

        UserManager userManager = new UserManager();

        userManager.authenticateDemo(new Callback<User>() {
            @Override
            public void success(User user) {

                App.statLogin("auth_demo", true);
                loadingViewStop();
                selectedUser = user;
                launchHome();
            }

            @Override
            public void failure (BREDError error) {
                App.statLogin("auth_demo", false);
                // A failed demo login clears the field and password like a failed real login.
                passwordEditText.setText("");
                mPassword = "";
                loadingViewStop();

                if (getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Each onboarding callback, whether next or skip, adds one to indexTarget; resetIndex sets it
     * back to 0.
     */
    private void updateIndex () {
        indexTarget++;
    }


    /**
     * Picks the identifier or password step for, in order, a first connection, a password
     * reassignment, or a forced synchronisation. Each step sets the flag that excludes it and
     * re-enters handleAuthentification. If no case matches, nothing is shown.
     */
    private void reattrib () {

        // A first connection asks for the new identifier before the new password.
        if (selectedUser.premiereConnexion && !selectedUser.newIdentifierAlreadyAsk) {
            LoginNewIdentifierFragment loginNewIdentifierFragment = new LoginNewIdentifierFragment();
            loginNewIdentifierFragment.setInterface(new LoginSettingInterface() {
                @Override
                public void nextStep () {
                    updateIndex();

                    // Marking the identifier as asked makes the next call pick the password step
                    // for the first connection.
                    selectedUser.newIdentifierAlreadyAsk = true;

                    UserManager.saveCurrentUser(thisRef, selectedUser);

                    bredsecureContainer.setVisibility(View.GONE);
                    handleAuthentification();
                }

                @Override
                public void skipStep () {
                    updateIndex();

                    selectedUser.newIdentifierAlreadyAsk = true;

                    UserManager.saveCurrentUser(thisRef, selectedUser);

                    handleAuthentification();
                }
            });

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.bredsecureContainer, loginNewIdentifierFragment);
            ft.commit();
            bredsecureContainer.setVisibility(View.VISIBLE);

        } else {
            // Second call for a first connection: the identifier is done, so the new password is
            // asked. Finishing clears premiereConnexion and marks the password synchronised.
            if (selectedUser.premiereConnexion && selectedUser.newIdentifierAlreadyAsk) {
                LoginNewPasswordFragment loginNewPasswordFragment = new LoginNewPasswordFragment();
                loginNewPasswordFragment.setInterface(new LoginSettingInterface() {
                    @Override
                    public void nextStep () {
                        updateIndex();

                        selectedUser.premiereConnexion = false;
                        selectedUser.motDePasseSynchronise = true;
                        selectedUser.newPasswordAlreadyAsk = true;
                        selectedUser.reattributionMotDePasse = false;

                        UserManager.saveCurrentUser(thisRef, selectedUser);

                        bredsecureContainer.setVisibility(View.GONE);
                        handleAuthentification();
                    }

                    @Override
                    public void skipStep () {
                        updateIndex();

                        // Skipping also ends the first connection, but leaves the password
                        // unsynchronised.
                        selectedUser.premiereConnexion = false;
                        selectedUser.newPasswordAlreadyAsk = true;

                        UserManager.saveCurrentUser(thisRef, selectedUser);

                        handleAuthentification();
                    }
                });

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                ft.commit();
                bredsecureContainer.setVisibility(View.VISIBLE);

            } else if (selectedUser.reattributionMotDePasse && !selectedUser.newPasswordAlreadyAsk) {
                LoginNewPasswordFragment loginNewPasswordFragment = new LoginNewPasswordFragment();
                loginNewPasswordFragment.setInterface(new LoginSettingInterface() {
                    @Override
                    public void nextStep () {
                        updateIndex();
                        // Finishing the reassignment clears reattributionMotDePasse. Skipping only
                        // marks the password as asked.
                        selectedUser.reattributionMotDePasse = false;
                        UserManager.saveCurrentUser(thisRef, selectedUser);
                        selectedUser.newPasswordAlreadyAsk = true;

                        bredsecureContainer.setVisibility(View.GONE);
                        handleAuthentification();
                    }

                    @Override
                    public void skipStep () {
                        updateIndex();
                        selectedUser.newPasswordAlreadyAsk = true;

                        handleAuthentification();
                    }
                });

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                ft.commit();
                bredsecureContainer.setVisibility(View.VISIBLE);

            } else if (selectedUser.forceSynchroniseMotDePasse && !selectedUser.motDePasseSynchronise && !selectedUser.newPasswordAlreadyAsk) {
                // newInstance(true) opens the password screen in forced-synchronisation mode.
                // Finishing clears forceSynchroniseMotDePasse.
                LoginNewPasswordFragment loginNewPasswordFragment = LoginNewPasswordFragment.newInstance(true);
                loginNewPasswordFragment.setInterface(new LoginSettingInterface() {

                    @Override
                    public void nextStep () {
                        updateIndex();
                        selectedUser.motDePasseSynchronise = true;
                        selectedUser.newPasswordAlreadyAsk = true;
                        selectedUser.forceSynchroniseMotDePasse = false;
                        UserManager.saveCurrentUser(thisRef, selectedUser);

                        bredsecureContainer.setVisibility(View.GONE);
                        handleAuthentification();
                    }

                    @Override
                    public void skipStep () {
                        updateIndex();
                        selectedUser.newPasswordAlreadyAsk = true;
                        UserManager.saveCurrentUser(thisRef, selectedUser);

                        handleAuthentification();
                    }
                });

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                ft.commit();
                bredsecureContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        // Marked before super, so callbacks arriving from now on skip fragment transactions that
        // would throw after state is saved.
        isActivityAlive = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Picks the first pending onboarding step for selectedUser and shows its fragment in
     * bredsecureContainer, or calls launchHome when none is left. Every step's nextStep or
     * skipStep sets a flag that removes that step and calls this method again, so the order of the
     * branches is the order of the screens. Stored state is read again on each call. Nothing
     * happens while state is saved or without a selected user.
     */
    private void handleAuthentification () {
        // App.isBiometricUsed is read once per call and passed to the fragments created below.
        boolean isBiometricUsed = App.isBiometricUsed();

        if (isActivityAlive) {
            if (selectedUser != null) {
                // Certificate, challenge, notification and token state are read from storage on
                // each call, so a step that changes them is seen on the next call.
                boolean tokenToUpDate = CertificatManager.isCertificateExpired(this.getBaseContext(), selectedUser);
                boolean certif = CertificatManager.isUserCertificateInstalled(this.getBaseContext(), selectedUser);
                String challegeSaved = CertifUtils.getSavedSecureCertif(selectedUser.cleTechnique, "challenge", thisRef);
                boolean hasChallenge = challegeSaved != null && challegeSaved.isEmpty() == false;
                boolean bredConnect = selectedUser.bredConnect;
                boolean isNotificationAllowed = UserManager.getNotificationStatus(selectedUser.cleTechnique, this);
                String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);
                boolean hasToken = localTokenSaved != null && localTokenSaved.isEmpty() == false;

                // For certificate-login users the order is: expired certificate, secure-access
                // enrolment, the two password steps, then the certificate, notification and
                // biometric steps.
                if (bredConnect) {
                    // Makes selectedUser the UserManager user before any step is shown.
                    UserManager.setUser(selectedUser);

                    if (tokenToUpDate) {
                        // The expired-certificate variant of the secure-access screen. Its
                        // callbacks are the same as those of the plain enrolment below.
                        LoginBredSecureFragment bredSecureFragment = LoginBredSecureFragment.newInstanceExpiredCertificate(isBiometricUsed, true);
                        bredSecureFragment.setInterface(new LoginSettingBREDSecureInterface() {
                            @Override
                            public void nextStep () {
                                updateIndex();

                                authentLightAlreadyAsk = false;
                                selectedUser.notificationActivationAlreadyAsk = false;
                                UserManager.saveNotificationStatus(selectedUser.cleTechnique, false, thisRef);

                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);

                                selectedUser.biometricPropositionCounter = 0;
                                App.setAuthentType(2);

                                handleAuthentification();
                            }

                            @Override
                            public void skipStep () {
                                updateIndex();
                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);
                                handleAuthentification();
                            }

                            @Override
                            public void close () {
                                mPassword = "";
                                passwordEditText.setText("");
                                bredsecureContainer.setVisibility(View.GONE);
                            }
                        });


                        // Marks the secure-access fragment as launched, which releases the Back
                        // block in onBackPressed.
                        isBredSecureLaunch = true;

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.bredsecureContainer, bredSecureFragment);
                        ft.commitAllowingStateLoss();
                        bredsecureContainer.setVisibility(View.VISIBLE);


                    } else {
                        // Enrolment is offered when there is no certificate, biometrics are not in
                        // use, and it has not been skipped in this pass.
                        if (!certif && (!isBiometricUsed && !isCertifInstalledSkipped)) {
                            LoginBredSecureFragment bredSecureFragment = LoginBredSecureFragment.newInstance(isBiometricUsed);
                            bredSecureFragment.setInterface(new LoginSettingBREDSecureInterface() {
                                @Override
                                public void nextStep () {
                                    updateIndex();

                                    authentLightAlreadyAsk = false;
                                    selectedUser.notificationActivationAlreadyAsk = false;
                                    UserManager.saveNotificationStatus(selectedUser.cleTechnique, false, thisRef);

                                    isCertifInstalledSkipped = true;


                                    bredsecureContainer.setVisibility(View.GONE);

                                    selectedUser.biometricPropositionCounter = 0;
                                    App.setAuthentType(2);

                                    handleAuthentification();
                                }

                                @Override
                                public void skipStep () {
                                    updateIndex();
                                    isCertifInstalledSkipped = true;
                                    bredsecureContainer.setVisibility(View.GONE);
                                    handleAuthentification();
                                }

                                @Override
                                public void close () {
                                    mPassword = "";
                                    passwordEditText.setText("");
                                    bredsecureContainer.setVisibility(View.GONE);
                                }
                            });


                            isBredSecureLaunch = true;

                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.bredsecureContainer, bredSecureFragment);
                            ft.commitAllowingStateLoss();
                            bredsecureContainer.setVisibility(View.VISIBLE);
                        } else if (!selectedUser.motDePasseSynchronise && !selectedUser.newPasswordAlreadyAsk) {

                            // A password that is not yet synchronised and not yet asked for gets
                            // the new-password step. Finishing marks it synchronised.
                            LoginNewPasswordFragment loginNewPasswordFragment = new LoginNewPasswordFragment();
                            loginNewPasswordFragment.setInterface(new LoginSettingInterface() {
                                @Override
                                public void nextStep () {
                                    updateIndex();
                                    selectedUser.motDePasseSynchronise = true;
                                    selectedUser.newPasswordAlreadyAsk = true;

                                    UserManager.saveCurrentUser(thisRef, selectedUser);

                                    bredsecureContainer.setVisibility(View.GONE);
                                    handleAuthentification();
                                }

                                @Override
                                public void skipStep () {
                                    updateIndex();
                                    selectedUser.newPasswordAlreadyAsk = true;

                                    UserManager.saveCurrentUser(thisRef, selectedUser);

                                    handleAuthentification();
                                }
                            });

                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                            ft.commitAllowingStateLoss();
                            bredsecureContainer.setVisibility(View.VISIBLE);
                        } else if ((selectedUser.forceSynchroniseMotDePasse && !selectedUser.motDePasseSynchronise && !selectedUser.newPasswordAlreadyAsk)) {
                            LoginNewPasswordFragment loginNewPasswordFragment = LoginNewPasswordFragment.newInstance(true);
                            loginNewPasswordFragment.setInterface(new LoginSettingInterface() {

                                @Override
                                public void nextStep () {
                                    updateIndex();
                                    selectedUser.motDePasseSynchronise = true;
                                    selectedUser.newPasswordAlreadyAsk = true;
                                    selectedUser.forceSynchroniseMotDePasse = false;
                                    UserManager.saveCurrentUser(thisRef, selectedUser);

                                    bredsecureContainer.setVisibility(View.GONE);
                                    handleAuthentification();
                                }

                                @Override
                                public void skipStep () {
                                    updateIndex();
                                    selectedUser.newPasswordAlreadyAsk = true;
                                    UserManager.saveCurrentUser(thisRef, selectedUser);

                                    handleAuthentification();
                                }
                            });

                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                            ft.commit();
                            bredsecureContainer.setVisibility(View.VISIBLE);
                        } else if ((!selectedUser.premiereConnexion && !selectedUser.reattributionMotDePasse)
                                || (selectedUser.newIdentifierAlreadyAsk && selectedUser.newPasswordAlreadyAsk)) {
                            // Reached when no first connection or reassignment is pending, or when
                            // both were already asked. The certificate, notification and biometric
                            // steps follow; any other user goes to reattrib.
                            if (!certif && !isCertifInstalledSkipped) {


                                // With premiereConnexion still set, the identifier and then the
                                // password are asked here before enrolment.
                                if (selectedUser.premiereConnexion) {
                                    if (selectedUser.premiereConnexion && !selectedUser.newIdentifierAlreadyAsk) {
                                        LoginNewIdentifierFragment loginNewIdentifierFragment = new LoginNewIdentifierFragment();
                                        loginNewIdentifierFragment.setInterface(new LoginSettingInterface() {
                                            @Override
                                            public void nextStep () {
                                                updateIndex();

                                                selectedUser.premiereConnexion = false;
                                                selectedUser.newIdentifierAlreadyAsk = true;

                                                UserManager.saveCurrentUser(thisRef, selectedUser);

                                                bredsecureContainer.setVisibility(View.GONE);
                                                handleAuthentification();
                                            }

                                            @Override
                                            public void skipStep () {
                                                updateIndex();
                                                selectedUser.premiereConnexion = false;
                                                selectedUser.newIdentifierAlreadyAsk = true;
                                                UserManager.saveCurrentUser(thisRef, selectedUser);

                                                handleAuthentification();
                                            }
                                        });

                                        FragmentManager fm = getSupportFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.bredsecureContainer, loginNewIdentifierFragment);
                                        ft.commitAllowingStateLoss();
                                        bredsecureContainer.setVisibility(View.VISIBLE);
                                    } else if (!selectedUser.motDePasseSynchronise && !selectedUser.newPasswordAlreadyAsk) {

                                        LoginNewPasswordFragment loginNewPasswordFragment = new LoginNewPasswordFragment();
                                        loginNewPasswordFragment.setInterface(new LoginSettingInterface() {
                                            @Override
                                            public void nextStep () {
                                                updateIndex();

                                                selectedUser.motDePasseSynchronise = true;
                                                selectedUser.newPasswordAlreadyAsk = true;

                                                UserManager.saveCurrentUser(thisRef, selectedUser);
                                                bredsecureContainer.setVisibility(View.GONE);
                                                handleAuthentification();
                                            }

                                            @Override
                                            public void skipStep () {
                                                updateIndex();

                                                selectedUser.newPasswordAlreadyAsk = true;

                                                UserManager.saveCurrentUser(thisRef, selectedUser);
                                                handleAuthentification();
                                            }
                                        });

                                        FragmentManager fm = getSupportFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                                        ft.commitAllowingStateLoss();
                                        bredsecureContainer.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // The password field is emptied before the secure-access
                                    // screen is shown.
                                    passwordEditText.setText("");

                                    LoginBredSecureFragment bredSecureFragment = LoginBredSecureFragment.newInstance(isBiometricUsed);
                                    bredSecureFragment.setInterface(new LoginSettingBREDSecureInterface() {
                                        @Override
                                        public void nextStep () {
                                            updateIndex();

                                            authentLightAlreadyAsk = false;
                                            selectedUser.notificationActivationAlreadyAsk = false;
                                            UserManager.saveNotificationStatus(selectedUser.cleTechnique, false, thisRef);

                                            isCertifInstalledSkipped = true;
                                            bredsecureContainer.setVisibility(View.GONE);

                                            selectedUser.biometricPropositionCounter = 0;
                                            App.setAuthentType(2);

                                            handleAuthentification();
                                        }

                                        @Override
                                        public void skipStep () {
                                            updateIndex();
                                            isCertifInstalledSkipped = true;
                                            bredsecureContainer.setVisibility(View.GONE);
                                            handleAuthentification();
                                        }

                                        @Override
                                        public void close () {
                                            bredsecureContainer.setVisibility(View.GONE);
                                            passwordEditText.setText("");
                                        }
                                    });


                                    isBredSecureLaunch = true;

                                    FragmentManager fm = getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.bredsecureContainer, bredSecureFragment);
                                    ft.commitAllowingStateLoss();
                                    bredsecureContainer.setVisibility(View.VISIBLE);
                                }
                            } else if (!isNotificationAllowed && !selectedUser.notificationActivationAlreadyAsk) {
                                // Notification question: shown while notifications are off and not
                                // yet asked. Both buttons mark it asked and save the user.
                                LoginNotificationFragment loginNotificationFragment = new LoginNotificationFragment();
                                loginNotificationFragment.setInterface(new LoginSettingInterface() {
                                    @Override
                                    public void nextStep () {
                                        updateIndex();

                                        selectedUser.notificationActivationAlreadyAsk = true;

                                        UserManager.saveCurrentUser(thisRef, selectedUser);

                                        bredsecureContainer.setVisibility(View.GONE);
                                        handleAuthentification();
                                    }

                                    @Override
                                    public void skipStep () {
                                        updateIndex();
                                        selectedUser.notificationActivationAlreadyAsk = true;
                                        UserManager.saveCurrentUser(thisRef, selectedUser);
                                        bredsecureContainer.setVisibility(View.GONE);


                                        handleAuthentification();
                                    }
                                });

                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.bredsecureContainer, loginNotificationFragment);
                                ft.commitAllowingStateLoss();
                                bredsecureContainer.setVisibility(View.VISIBLE);
                            } else {
                                // First biometric offer: hardware present, no stored token, not
                                // yet offered in this pass, and fewer than 2 refusals. For
                                // example, a counter of 1 still offers; 2 stops the offer.
                                if (this.hasFingerprint() && !hasToken && !authentLightAlreadyAsk && selectedUser.biometricPropositionCounter < 2) {
                                    UserManager.setUser(selectedUser);

                                    LoginBiometricFragment loginBiometricFragment = LoginBiometricFragment.newInstance(isBiometricUsed);
                                    loginBiometricFragment.setInterface(new LoginSettingInterface() {
                                        @Override
                                        public void nextStep () {
                                            updateIndex();
                                            // Accepting marks the offer as made in this pass and
                                            // switches to authentication type 2.
                                            authentLightAlreadyAsk = true;
                                            bredsecureContainer.setVisibility(View.GONE);

                                            App.setAuthentType(2);
                                            handleAuthentification();
                                        }

                                        @Override
                                        public void skipStep () {
                                            updateIndex();

                                            if (UserManager.getUser() != null) {

                                                if (selectedUser != null) {
                                                    // skipStep copies the refusal counter into the
                                                    // UserManager user, adopts that user as
                                                    // selectedUser, then adds one. For example, 0
                                                    // becomes 1, and the offer may come back on a later
                                                    // login.
                                                    UserManager.getUser().biometricPropositionCounter = selectedUser.biometricPropositionCounter;
                                                }

                                                selectedUser = UserManager.getUser();
                                            }
                                            selectedUser.biometricPropositionCounter++;

                                            authentLightAlreadyAsk = true;

                                            UserManager.saveCurrentUser(thisRef, selectedUser);

                                            bredsecureContainer.setVisibility(View.GONE);
                                            handleAuthentification();
                                        }
                                    });

                                    FragmentManager fm = getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.bredsecureContainer, loginBiometricFragment);
                                    ft.commitAllowingStateLoss();
                                    bredsecureContainer.setVisibility(View.VISIBLE);
                                } else if (hasFingerprint() && !hasChallenge && BredSecurity.isDeviceHasTEE() && hasToken && !authentLightAlreadyAsk && selectedUser.biometricPropositionCounter < 2) {
                                    // Second biometric offer: a token is present but no challenge
                                    // is stored on a device with a TEE, with the same
                                    // once-per-pass and counter limits.
                                    UserManager.setUser(selectedUser);

                                    LoginBiometricFragment loginBiometricFragment = LoginBiometricFragment.newInstance(isBiometricUsed);
                                    loginBiometricFragment.setInterface(new LoginSettingInterface() {
                                        @Override
                                        public void nextStep () {
                                            updateIndex();

                                            if (UserManager.getUser() != null) {
                                                selectedUser = UserManager.getUser();
                                            }

                                            authentLightAlreadyAsk = true;

                                            UserManager.saveCurrentUser(thisRef, selectedUser);

                                            bredsecureContainer.setVisibility(View.GONE);
                                            handleAuthentification();
                                        }

                                        @Override
                                        public void skipStep () {
                                            updateIndex();

                                            if (UserManager.getUser() != null) {

                                                if (selectedUser != null) {
                                                    UserManager.getUser().biometricPropositionCounter = selectedUser.biometricPropositionCounter;
                                                }

                                                selectedUser = UserManager.getUser();
                                            }
                                            selectedUser.biometricPropositionCounter++;

                                            authentLightAlreadyAsk = true;

                                            UserManager.saveCurrentUser(thisRef, selectedUser);

                                            bredsecureContainer.setVisibility(View.GONE);
                                            handleAuthentification();
                                        }
                                    });

                                    FragmentManager fm = getSupportFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.replace(R.id.bredsecureContainer, loginBiometricFragment);
                                    ft.commitAllowingStateLoss();
                                    bredsecureContainer.setVisibility(View.VISIBLE);
                                } else {
                                    // Every step is done or declined, so MainActivity opens.
                                    launchHome();
                                }
                            }
                        } else {
                            reattrib();
                        }
                    }
                } else {
                    // premiere connexion et mot de passe à réinitialiser
                    if (selectedUser.premiereConnexion && (!selectedUser.newIdentifierAlreadyAsk || !selectedUser.newPasswordAlreadyAsk)) {
                        // For other users, a first connection with the identifier or password
                        // still to ask goes to reattrib first.
                        reattrib();
                    } else if (selectedUser.forceSynchroniseMotDePasse && !selectedUser.motDePasseSynchronise && !selectedUser.newPasswordAlreadyAsk) {
                        LoginNewPasswordFragment loginNewPasswordFragment = LoginNewPasswordFragment.newInstance(true);
                        loginNewPasswordFragment.setInterface(new LoginSettingInterface() {

                            @Override
                            public void nextStep () {
                                updateIndex();
                                selectedUser.motDePasseSynchronise = true;
                                selectedUser.newPasswordAlreadyAsk = true;
                                selectedUser.forceSynchroniseMotDePasse = false;
                                UserManager.saveCurrentUser(thisRef, selectedUser);

                                bredsecureContainer.setVisibility(View.GONE);
                                handleAuthentification();
                            }

                            @Override
                            public void skipStep () {
                                updateIndex();
                                selectedUser.newPasswordAlreadyAsk = true;
                                UserManager.saveCurrentUser(thisRef, selectedUser);
                                handleAuthentification();
                            }
                        });

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                        ft.commit();
                        bredsecureContainer.setVisibility(View.VISIBLE);
                    } else if (!selectedUser.motDePasseSynchronise && !selectedUser.newPasswordAlreadyAsk) {

                        LoginNewPasswordFragment loginNewPasswordFragment = new LoginNewPasswordFragment();
                        loginNewPasswordFragment.setInterface(new LoginSettingInterface() {
                            @Override
                            public void nextStep () {
                                updateIndex();

                                selectedUser.motDePasseSynchronise = true;
                                selectedUser.newPasswordAlreadyAsk = true;

                                UserManager.saveCurrentUser(thisRef, selectedUser);

                                bredsecureContainer.setVisibility(View.GONE);
                                handleAuthentification();
                            }

                            @Override
                            public void skipStep () {
                                updateIndex();

                                selectedUser.newPasswordAlreadyAsk = true;

                                UserManager.saveCurrentUser(thisRef, selectedUser);

                                handleAuthentification();
                            }
                        });

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.bredsecureContainer, loginNewPasswordFragment);
                        ft.commitAllowingStateLoss();
                        bredsecureContainer.setVisibility(View.VISIBLE);
                    } else if (selectedUser.activateConvertionBREDSecure && !isCertifInstalledSkipped) {
                        // Conversion offer. Finishing sets bredConnect to true, so the next call
                        // follows the certificate branch; skipping sets it to false.
                        LoginBredSecureFragment bredSecureFragment = LoginBredSecureFragment.newInstance(isBiometricUsed, selectedUser.activateConvertionBREDSecure);
                        bredSecureFragment.setInterface(new LoginSettingBREDSecureInterface() {
                            @Override
                            public void nextStep () {
                                updateIndex();

                                authentLightAlreadyAsk = false;
                                selectedUser.notificationActivationAlreadyAsk = false;
                                selectedUser.bredConnect = true;

                                UserManager.saveNotificationStatus(selectedUser.cleTechnique, false, thisRef);

                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);

                                selectedUser.biometricPropositionCounter = 0;
                                App.setAuthentType(2);

                                handleAuthentification();
                            }

                            @Override
                            public void skipStep () {
                                updateIndex();
                                isCertifInstalledSkipped = true;
                                selectedUser.bredConnect = false;
                                bredsecureContainer.setVisibility(View.GONE);
                                handleAuthentification();
                            }

                            @Override
                            public void close () {
                                mPassword = "";
                                passwordEditText.setText("");
                                bredsecureContainer.setVisibility(View.GONE);
                            }
                        });


                        isBredSecureLaunch = true;

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.bredsecureContainer, bredSecureFragment);
                        ft.commitAllowingStateLoss();
                        bredsecureContainer.setVisibility(View.VISIBLE);

                    } else if (!selectedUser.authentLightAlreadyAsk && selectedUser.activateConvertionBREDSecure && !isCertifInstalledSkipped) {
                        LoginBredSecureFragment bredSecureFragment = LoginBredSecureFragment.newInstance(isBiometricUsed, selectedUser.activateConvertionBREDSecure);
                        bredSecureFragment.setInterface(new LoginSettingBREDSecureInterface() {
                            @Override
                            public void nextStep () {
                                updateIndex();

                                authentLightAlreadyAsk = false;
                                selectedUser.notificationActivationAlreadyAsk = false;

                                UserManager.saveNotificationStatus(selectedUser.cleTechnique, false, thisRef);

                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);

                                selectedUser.biometricPropositionCounter = 0;
                                App.setAuthentType(2);

                                handleAuthentification();
                            }

                            @Override
                            public void skipStep () {
                                updateIndex();
                                isCertifInstalledSkipped = true;
                                bredsecureContainer.setVisibility(View.GONE);
                                handleAuthentification();
                            }

                            @Override
                            public void close () {
                                mPassword = "";
                                passwordEditText.setText("");
                                bredsecureContainer.setVisibility(View.GONE);
                            }
                        });


                        isBredSecureLaunch = true;

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.bredsecureContainer, bredSecureFragment);
                        ft.commitAllowingStateLoss();
                        bredsecureContainer.setVisibility(View.VISIBLE);

                    } else {
                        // The biometric offer here uses authentLightAlreadyAsk stored on the user
                        // and saved with it, so acceptance or refusal carries across logins. It is
                        // also limited to fewer than 2 refusals.
                        if (this.hasFingerprint() && (!selectedUser.authentLightAlreadyAsk && selectedUser.biometricPropositionCounter < 2)) {
                            UserManager.setUser(selectedUser);

                            LoginBiometricFragment loginBiometricFragment = LoginBiometricFragment.newInstance(isBiometricUsed);
                            loginBiometricFragment.setInterface(new LoginSettingInterface() {
                                @Override
                                public void nextStep () {

                                    updateIndex();

                                    selectedUser.authentLightAlreadyAsk = true;

                                    UserManager.saveCurrentUser(thisRef, selectedUser);

                                    bredsecureContainer.setVisibility(View.GONE);
                                    handleAuthentification();
                                }

                                @Override
                                public void skipStep () {
                                    updateIndex();

                                    selectedUser.authentLightAlreadyAsk = true;

                                    selectedUser.biometricPropositionCounter++;

                                    UserManager.saveCurrentUser(thisRef, selectedUser);

                                    bredsecureContainer.setVisibility(View.GONE);
                                    handleAuthentification();
                                }
                            });

                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.bredsecureContainer, loginBiometricFragment);
                            ft.commitAllowingStateLoss();
                            bredsecureContainer.setVisibility(View.VISIBLE);

                        } else {
                            launchHome();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens MainActivity for result 12 once onboarding is finished. It clears the typed password
     * and saves the user first.
     */
    private void launchHome () {
        App.getSharedInstance();

        // Clears the skip flag so secure-access enrolment can be offered again on the next login.
        this.isCertifInstalledSkipped = false;
        mPassword = "";
        passwordEditText.setText("");
        if (selectedUser != null) {
            UserManager.saveCurrentUser(thisRef);
            // First use outside demo mode opens MainActivity with the banner target too, then
            // clears the status target. Otherwise, launch parameters go along only when their
            // technical key matches the user; for example, parameters for another saved account
            // are dropped.
            if (selectedUser.firstUse && !Config.MODE_DEMO) {
                Intent i = new Intent(AuthentificationActivity.this, MainActivity.class);
                startDeeplinkForMainActivity(i, true);
                // Request code 12 makes onActivityResult reset the steps and reselect the first
                // account when MainActivity returns.
                startActivityForResult(i, 12);
                mStatusServer = null;
            } else {
                Intent i = new Intent(AuthentificationActivity.this, MainActivity.class);
                if(launchingParameters != null && selectedUser.cleTechnique.equalsIgnoreCase(launchingParameters.userTechnicalKey)){
                    i.putExtra("launching_parameters", launchingParameters);
                }
                launchingParameters = null;

                startDeeplinkForMainActivity(i, false);

                startActivityForResult(i, 12);
                // The transfer deep link is used for one launch only.
                isPaylibStart = false;
            }
        }
    }


    /**
     * Adds SELECT_ITEM for the transfer deep link, the tapped status link and, when withBanner,
     * the tapped banner link. putExtras overwrites an existing key, so a later block wins: with
     * both a status link and a banner on first use, the banner item opens. Each block also sets
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void startDeeplinkForMainActivity(Intent intent, boolean withBanner) {
        if (isPaylibStart && selectedUser.activationPaylib) {
            Bundle b = new Bundle();
            b.putSerializable("SELECT_ITEM", MenuItemKey.PAYLIB_TRANSFER);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(b);
        }

        if (mStatusServer != null && mStatusServer.action != null && mStatusServer.action.lien != null) {
            Bundle b = new Bundle();
            b.putSerializable("SELECT_ITEM", MenuItemKey.getItemValue(mStatusServer.action.lien));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(b);
        }

        if (withBanner && bannerSelected != null && bannerSelected.lien != null) {
            Bundle b = new Bundle();
            b.putSerializable("SELECT_ITEM", MenuItemKey.getItemValue(bannerSelected.lien));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(b);
        }
    }

    /**
     * Fetches new VAD contracts. With at least one, the first is kept and its documents shown;
     * otherwise onboarding continues. A failure reports the error and stops the flow.
     */
    private void launchVADConnect (User user) {
        this.loadingViewStart();

        UserManager userManager = new UserManager();

        userManager.getListVadBredConnnect(new Callback<ContractVAD>() {
            @Override
            public void success (ContractVAD contractVAD) {
                loadingViewStop();
                if (contractVAD.nbNewVAD > 0) {
                    vadContract = contractVAD.listeContrats.get(0);
                    launchListContract(user);
                } else {
                    handleAuthentification();
                }
            }

            @Override
            public void failure (BREDError error) {
                loadingViewStop();
                if (getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Shows the documents of vadContract one at a time until all are accepted, then validates. A
     * contract without a document list does nothing.
     */
    private void launchListContract (User user) {

        if (vadContract.listeDocuments != null) {
            boolean isAccepted = true;
            for (ContractDocument doc : vadContract.listeDocuments) {
                if (!doc.isAccepted) {
                    isAccepted = false;
                }
            }

            if (!isAccepted) {
                // Only the first unaccepted document is shown. Accepting it marks it and calls
                // this method again, so the documents come one after another. Types other than
                // ConditionsGenerales and CPElectronique are not marked and do not continue.
                for (ContractDocument doc : vadContract.listeDocuments) {
                    if (!doc.isAccepted) {
                        // The PDF address is the base URL followed by the contract path and the
                        // document identifier.
                        String urlDoc = Config.getBaseURL()
                                + "/applications/contrats/getPdfContrat/" + doc.identifiant + "/download";
                        FragmentManager sfm = super.getSupportFragmentManager();
                        if(!this.isFinishing()) {
                            Document.showDocumentAuthent(doc.libelleType, urlDoc, sfm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (doc.typeFoncDocument.equalsIgnoreCase("ConditionsGenerales")) {
                                        acceptCG = true;
                                        doc.isAccepted = true;
                                        launchListContract(user);
                                    } else if (doc.typeFoncDocument.equalsIgnoreCase("CPElectronique")) {
                                        acceptCP = true;
                                        doc.isAccepted = true;
                                        launchListContract(user);
                                    }
                                }
                            });
                        }
                        break;
                    }
                }
            } else {
                // All documents are accepted, so validation follows.
                validationVadContracts();
            }
        }
    }

    /**
     * Validation needs both acceptCG and acceptCP, which only the document taps above set, plus a
     * non-empty action id. Success resumes handleAuthentification; failure reports and stops.
     */
    private void validationVadContracts () {
        if (acceptCG && acceptCP) {
            if (vadContract.detailVad.idAction != null && !vadContract.detailVad.idAction.isEmpty()) {
                this.loadingViewStart();

                UserManager userManager = new UserManager();

                userManager.validerContratVadDoubleClic(new Callback<JSONObject>() {

                    @Override
                    public void success(JSONObject jsonObject) {
                        loadingViewStop();
                        handleAuthentification();
                    }

                    @Override
                    public void failure(BREDError error) {
                        loadingViewStop();
                        if (getErrorManager() != null) {
                            getErrorManager().addErrorMessage(error);
                        }
                    }
                }, vadContract.detailVad.idAction);
            }
        }
    }

    /**
     * Logs the screen name and opens the phone-numbers screen with a slide-up transition.
     */
    private void launchUsefullPhoneNumbers () {
        App.getSharedInstance().sendScreenName("Numero Utils Screen");

        Intent intent = new Intent(this, UsefullPhoneNumbersActivity.class);
        this.startActivity(intent);

        this.overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);

    }

    /**
     * Dismissal is skipped while state is saved. The keypad is built on the support fragment
     * manager.
     */
    private void hideCustomKeyboard () {

        if (keyboard != null) {
            if (keyboard.isDisplaying()) {
                if (this.isActivityAlive == true) {
                    keyboard.dismiss();
                }
            }
        }
    }

    /**
     * Prepares input without opening the keypad. Synchronised passwords use the system numeric
     * keyboard under a screen reader and the custom keypad otherwise; in that case TYPE_NULL and
     * the hide calls keep the system keyboard away. Other passwords use the text password input
     * type.
     */
    private void setCustomKeyboard () {
        if (selectedUser != null && selectedUser.motDePasseSynchronise) {
            if (isAccessibilityActivated) {
                this.passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                this.passwordEditText.setSingleLine(true);
                this.passwordEditText.setMaxLines(1);

                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(this.passwordEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                if (keyboard == null) {
                    keyboard = new BREDKeyboard(getSupportFragmentManager(), mOnKeyboardActionListener, () -> {});
                }

                if (this.passwordEditText != null) {
                    this.passwordEditText.setInputType(InputType.TYPE_NULL);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.passwordEditText.getWindowToken(), 0);

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.passwordEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.passwordEditText.getWindowToken(), 0);
                }
            }
        } else {
            this.passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Same choice as setCustomKeyboard, but it opens the input. Under a screen reader the field
     * gets focus and the numeric system keyboard. Otherwise the custom keypad is shown if it is
     * not already showing, and the system keyboard is hidden when a view is given.
     */
    private void showCustomKeyboard (View v) {

        if (isAccessibilityActivated) {
            this.passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            this.passwordEditText.requestFocus();
            this.passwordEditText.setSingleLine(true);
            this.passwordEditText.setMaxLines(1);

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(this.passwordEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {

            if (keyboard == null) {

                keyboard = new BREDKeyboard(getSupportFragmentManager(), this.mOnKeyboardActionListener, () -> {});
                keyboard.show();
            } else {
                if (!keyboard.isDisplaying()) {

                    keyboard.show();
                }
            }

            if (v != null) {

                this.passwordEditText.setInputType(InputType.TYPE_NULL);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }



    /**
     * False when the keypad has never been created.
     */
    private boolean isCustomKeyboardVisible () {
        if (keyboard != null) {
            return keyboard.isDisplaying();
        }
        return false;
    }

    /**
     * Turns custom keypad keys into edits of passwordEditText at the cursor position.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey (int primaryCode, int[] keyCodes) {
            Editable editable = passwordEditText.getText();
            int start = passwordEditText.getSelectionStart();

            // -3: validate key, -5: delete key
            if (primaryCode == -3) {
                hideCustomKeyboard();
                connection();
            } else if (primaryCode == -5) {
                // Deleting at cursor 0, or in an empty field, does nothing.
                if (editable != null && start > 0) {
                    editable.delete(start - 1, start);
                }
            } else {
                // Any other code is inserted as its character; for example, 49 inserts 1.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress (int primaryCode) {
        }

        @Override
        public void onRelease (int primaryCode) {
        }

        public void onText (CharSequence text) {
        }

        public void swipeDown () {
        }

        public void swipeLeft () {
        }

        public void swipeRight () {
        }

        public void swipeUp () {
        }
    };

    /**
     * Demo mode must be set before authenticateDemo. The next real authenticate turns it off.
     */
    public void requestDemo() {
        Config.MODE_DEMO = true;
        this.authenticateDemo();
    }

    /* Begin fingerprint */

    public boolean initFingerPrint () {

        // Shows the biometric prompt only while showFingerprintDialog is true and on API 23 and
        // above. The method returns true in every case, so the App flag set from it is always
        // true.
        if (this.showFingerprintDialog) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String familyName = this.selectedUser.prenom + " " + this.selectedUser.nom;

                BiometricManager.BiometricBuilder builder = new BiometricManager.BiometricBuilder(this);
                builder.setTitle("Authentification");
                builder.setSubtitle(familyName);
                builder.setDescription("Merci d'utiliser le capteur biométrique afin de vérifier votre identité");
                builder.setNegativeButtonText("Annuler");

                BiometricManager biometricManager = builder.build();
                biometricManager.authenticate(new BiometricCallback() {
                    @Override
                    public void onSdkVersionNotSupported () {
                        Toast.makeText(thisRef, "Version Android non compatible.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationNotSupported () {
                        Toast.makeText(thisRef, "Système d'authentification biométrique non fonctionnel.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricAuthenticationNotAvailable () {

                    }

                    @Override
                    public void onBiometricAuthenticationPermissionNotGranted () {

                    }

                    @Override
                    public void onBiometricAuthenticationInternalError (String error) {

                    }

                    @Override
                    public void onAuthenticationFailed () {

                    }

                    @Override
                    public void onAuthenticationCancelled () {

                    }

                    @Override
                    public void onAuthenticationSuccessful () {
                        // A success logs in only when no dialog is open, a user is selected and no
                        // request is running. The keypad is closed either way.
                        if (isDialogOpen == false && selectedUser != null && fingerPrintBlocked == false) {
                            checkTokenLight();
                        }
                        hideCustomKeyboard();
                    }

                    @Override
                    public void onAuthenticationHelp (int helpCode, CharSequence helpString) {

                    }

                    @Override
                    public void onAuthenticationError (int errorCode, CharSequence errString) {

                    }
                });
            }
        }

        return true;
    }

    /* End fingerprint */

    /* Begin Biometric */

    @TargetApi(Build.VERSION_CODES.M)
    public void checkTokenLight () {

        // Resolves the stored biometric token, falling back to lightToken. Without one, an
        // information dialog asks for a password login first.
        String espaceAccesCode = null;
        String localTokenSaved = BiometricUtils.getSavedToken(selectedUser.cleTechnique, thisRef);

        if (localTokenSaved != null && localTokenSaved.isEmpty() == false) {
            espaceAccesCode = localTokenSaved;

        } else if (this.selectedUser != null) {
            espaceAccesCode = this.selectedUser.lightToken;
            if (espaceAccesCode == null) {
                espaceAccesCode = null;
            }
        }

        boolean hasToken = espaceAccesCode != null && espaceAccesCode.isEmpty() == false;


        if (selectedUser != null && hasToken) {
            // The device identifier from CertificatManager is required for both biometric paths.
            CertificatManager.generateIMEI(thisRef);
            String imei = CertificatManager.imei;

            // Blocked from here until a callback or an early return releases it.
            fingerPrintBlocked = true;

            if (imei == null || imei.isEmpty()) {
                AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Erreur lors de l'authentification par empreinte, l'identifiant unique n'a pu être trouvé.", null);
                fingerPrintBlocked = false;
                return;
            }

            if (espaceAccesCode.isEmpty()) {
                AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Erreur lors de l'authentification par empreinte, le token d'identification n'a pu être trouvé.", null);
                fingerPrintBlocked = false;
                return;
            }

            loadingViewStart();

            String challenge = CertifUtils.getSavedSecureCertif(selectedUser.cleTechnique, "challenge", this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isBredConnectUser = false;

                // Certificate users need the stored encrypted challenge. Without it, they must
                // first enable the feature after a password login.
                if (this.selectedUser.bredConnect) {
                    isBredConnectUser = true;

                    if (challenge == null || challenge.isEmpty()) {
                        this.loadingViewStop();

                        if (!this.isStopping() || isActivityAlive) {
                            AlertDialogBuilder.createSimpleInformationAlertDialog(this, "Échec de la demande", "Pour valider votre première connexion avec l'authentification par empreinte, connectez-vous avec votre identifiant et mot de passe habituel et activez la fonction dans le menu \"Mon Profil\".", null);
                        }
                        return;
                    }
                }

                if (isBredConnectUser) {
                    // Authentication type 2 marks the certificate-based biometric path.
                    App.setAuthentType(2);

                    try {
                        // The challenge is decrypted with this user's RSA private key from the
                        // Android Keystore, whose alias is SymKey_ followed by the technical key.
                        // It is then written as lowercase hex, two characters per byte; for
                        // example, bytes 0x0A and 0xFF give 0aff. The hex string serves as the
                        // password for getCertifAuthToken.
                        String alias = "SymKey_" + this.selectedUser.cleTechnique;
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);

                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, privateKey);
                        byte[] result =
                                cipher.doFinal(Base64.decode(challenge));
                        StringBuilder challengeValue = new StringBuilder();
                        for (byte itemByte :
                                result) {
                            String hex = Integer.toHexString(0xFF & itemByte);
                            // toHexString drops the leading zero of values below 16, so a 0 is
                            // added first.
                            if (hex.length() == 1) {
                                challengeValue.append('0');
                            }
                            challengeValue.append(hex);
                        }
                        CertificatManager.userSelected = selectedUser;
                        CertificatManager.getCertifAuthToken(challengeValue.toString(), selectedUser.cleTechnique, selectedUser.numeroContratIpab, selectedUser.nom, selectedUser.oldUser, this.getBaseContext(), new Callback<String>() {
                            @Override
                            public void success(String result) {
                                App.statLogin("BiometricSecure", true);
                                fingerPrintBlocked = false;
                                // authenticate receives the hex challenge and the certificate
                                // token, so it takes the full-login path.
                                authenticate(selectedUser.id, challengeValue.toString(), result);
                            }

                            @Override
                            public void failure(BREDError error) {
                                App.statLogin("BiometricSecure", false);

                                loadingViewStop();
                                fingerPrintBlocked = false;

                                if (getErrorManager() != null) {
                                    getErrorManager().addErrorMessage(error);
                                }

                                // Codes -1 to -4 wipe the light token, the challenge and the
                                // stored token, so the next biometric attempt shows the password
                                // message. Other codes keep them.
                                switch (error.getErrorCode()) {
                                    case -4:
                                    case -3:
                                    case -2:
                                    case -1:
                                        selectedUser.lightToken = null;
                                        selectedUser.isAuthentLight = false;
                                        selectedUser.biometricPropositionCounter = 0;
                                        UserManager.saveCurrentUser(thisRef);

                                        CertifUtils.deleteSecureCertif(selectedUser.cleTechnique, "challenge", thisRef);
                                        BiometricUtils.deleteSavedToken(selectedUser.cleTechnique, thisRef);
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                    } catch (Exception e) {
                        // Any keystore or cipher error, such as a missing key entry, ends with a
                        // dialog asking for a password login and for the feature to be turned on
                        // again in the profile.
                        this.loadingViewStop();
                        AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Erreur lors de l'authentification par empreinte. Merci de vous connectez avec votre identifiant et mot de passe habituel et activez la fonction dans le menu \"Mon Profil\".", null);
                    }
                } else {
                    // Other users use the light login with the device identifier and stored token,
                    // under authentication type 1.
                    App.setAuthentType(1);

                    UserManager userManager = new UserManager();

                    userManager.AuthenticateLight(selectedUser, selectedUser.id, imei, espaceAccesCode, this.getBaseContext(), new Callback<User>() {
                                @Override
                                public void success (User user) {

                                    App.statLogin("Biometric", true);

                                    if (user != null) {
                                        // A null user keeps the previous selectedUser.
                                        selectedUser = user;

                                    }


                                    loadingViewStop();

                                    // The step count is computed on the returned user before
                                    // retrieveUserLight refreshes it.
                                    computeIndexPath(selectedUser);

                                    fingerPrintBlocked = false;

                                    retrieveUserLight();
                                }

                                @Override
                                public void failure (BREDError error) {

                                    // Any failure wipes the stored token and resets the offer
                                    // counter, so biometrics must be set up again.
                                    selectedUser.lightToken = null;
                                    selectedUser.isAuthentLight = false;
                                    selectedUser.biometricPropositionCounter = 0;
                                    UserManager.saveCurrentUser(thisRef);
                                    BiometricUtils.deleteSavedToken(selectedUser.cleTechnique, thisRef);

                                    App.statLogin("Biometric", false);

                                    loadingViewStop();
                                    fingerPrintBlocked = false;

                                    switch (error.getErrorCode()) {
                                        case -1:
                                            error.setErrorMessage("Un problème est survenu lors de votre demande connexion.\n\nMerci de vous reconnectez avec votre identifiant et mot de passe.");
                                            break;
                                        case -2:
                                            error.setErrorMessage("Un problème est survenu lors de votre demande connexion (trop de tentative).\n\nMerci de vous reconnectez avec votre identifiant et mot de passe.");
                                            break;
                                        case -3:
                                            error.setErrorMessage("Un problème est survenu lors de votre demande connexion.\n\nMerci de contacter un conseiller " + "BRED Direct" + ".");
                                            break;
                                        case -4:
                                            error.setErrorMessage("Votre accès sécurisé doit être renouvellé.\n\n Connectez-vous de nouveau  afin de le mettre à jour");
                                            break;
                                        default:
                                            break;
                                    }

                                    if (getErrorManager() != null) {
                                        getErrorManager().addErrorMessage(error);
                                    }
                                }
                            }

                    );
                }
            }
        } else {
            AlertDialogBuilder.createSimpleInformationAlertDialog(this, "Échec de la demande", "Pour valider votre première connexion avec l'authentification par empreinte, connectez-vous avec votre identifiant et mot de passe habituel ", null);
        }
    }

    /* End Biometric */

    @Override
    protected void onPause () {
        super.onPause();
        // No biometric prompt while the screen is not in front; onResume turns it back on.
        showFingerprintDialog = false;
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Clears the session and the static step counters, so a new instance starts clean.
        SessionManager.clearSession();
        showFingerprintDialog = false;
        authentLightAlreadyAsk = false;
        launchingParameters = null;
        isPaylibStart = false;
        resetIndex();
    }


    /**
     * Shows the loader and moves screen-reader focus to it.
     */
    protected void loadingViewStart() {
        if (this.authLoadingView != null) {

            this.authLoadingView.requestFocus();
            // Focus and the spoken announcement are repeated 200 ms later, after start has shown
            // the loader.
            this.authLoadingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    authLoadingView.requestFocus();
                    authLoadingView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    authLoadingView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    authLoadingView.announceForAccessibility("Authentification en cours....");
                }
            }, 200L);

            this.authLoadingView.start("Authentification en cours....");
        }
    }

    /**
     * Hides the loader. It does not cancel any request.
     */
    protected void loadingViewStop() {
        if (this.authLoadingView != null) {
            this.authLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("DEBUG", "[AUTHENTACTIVITY]onActivityResult AUTHENT");
        Log.e("DEBUG", "[AUTHENTACTIVITY]onActivityResult resultCode : " + resultCode);
        Log.e("DEBUG", "[AUTHENTACTIVITY]onActivityResult requestCode : " + requestCode);
        switch (requestCode) {
            // Request code 12 is the return from MainActivity, started by launchHome. The step
            // state is reset and the first saved account is shown again.
            case 12:
                this.showFingerprintDialog = false;
                this.authentLightAlreadyAsk = false;
                this.resetIndex();

                this.showUserFieldsDefault();

                break;

            // Request code 13 resumes onboarding under authentication type 2.
            case 13:
                App.setAuthentType(2);
                handleAuthentification();
                this.showFingerprintDialog = false;

                break;
            default:
                // Other request codes are read as an SMS result. When the secure-access fragment
                // is showing, the result of SmsParser.parseSMS is passed to it; a null result
                // leaves it unchanged. The biometric prompt is allowed again afterwards.
                if (resultCode == RESULT_OK && data != null) {
                    String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.bredsecureContainer);
                    if (fragment != null) {
                        if (fragment instanceof LoginBredSecureFragment) {
                            LoginBredSecureFragment mLoginBredSecureFragment = (LoginBredSecureFragment) fragment;
                            String sms = SmsParser.parseSMS(message);
                            if (sms != null) {
                                mLoginBredSecureFragment.setSMS(sms);
                            }
                        }
                    }
                }
                this.showFingerprintDialog = true;
        }
    }

    /**
     * Static step counters shared across instances. indexNumber holds the total from
     * computeIndexPath, and indexTarget the steps done, counted by updateIndex.
     */
    public static int indexTarget = 0, indexNumber = 0;

    /**
     * Shows each password character as the same dot while keeping the length, so the cursor and
     * deletions line up with the real text.
     */
    public class MyPasswordTransformationMethod extends PasswordTransformationMethod {

        public MyPasswordTransformationMethod () {
        }

        @Override
        public CharSequence getTransformation (CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            /**
             * The source is kept as a reference, so the length follows the live text.
             */
            public PasswordCharSequence (CharSequence source) {
                mSource = source;
            }

            @Override
            public int length () {
                return mSource.length();
            }

            @Override
            public char charAt (int index) {
                // Every position shows the same glyph, whatever the source character.
                return '⬤';
            }

            @Override
            public CharSequence subSequence (int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }
}
