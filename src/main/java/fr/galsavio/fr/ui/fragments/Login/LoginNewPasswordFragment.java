/*
 * Screen step where the user picks a new numeric password on a digit keypad whose key order is
 * shuffled each time the view is built. The factories store flags in the arguments, onCreate reads
 * them, and onCreateView picks the description and button texts from them. Typing in the first
 * field re-runs checkPassword for live feedback. The next button runs checkConfirm and then
 * checkPassword, and if both pass, changePassword sends the update through UserManager. On success
 * nextStep moves, deletes or keeps the user's certificate, swaps in the success layout and
 * advances the stepper; validButton then hands control to the host through mInterface.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.AuthentificationActivity;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LoginSettingInterface;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the view references found in onCreateView, so the keypad, check and step methods need that
 * view to have been built first.
 */
public class LoginNewPasswordFragment extends BREDFragment {

    /**
     * Set from the arguments in onCreate; only newInstance(true) makes it true, and it swaps the
     * description for the refresh-password text.
     */
    private boolean isNewPassword;
    /**
     * Only newInstanceFromValidation makes it true; it rewrites the description and relabels
     * validButton. onCreate overwrites this initializer whenever arguments exist.
     */
    private boolean isFromValidation =false;

    /**
     * Host callback for moving between steps; it may be null, and validButton then ignores clicks.
     */
    private LoginSettingInterface mInterface;
    private EditText newPasswordEditText,newPasswordEditTextConfirm;
    private KeyboardView mKeyboardView;
    private ScrollView mScroll;
    /**
     * Shows one glyph next to errorMessage: one glyph in red for a refused password, another in
     * green for an accepted one, and empty when cleared.
     */
    private BredAppCompatTextViewV5 iconMessage;
    private TextView errorMessage;

    private LoadingView loadingView;

    private TutoAdapter adapterLogo;
    private ListView listviewLogo;
    /**
     * Progress indicator driven by the static counters of AuthentificationActivity, so it shows
     * the same total and target as the other steps.
     */
    private IndexPathBredSecure stepper;

    /**
     * nextStep hides mainContainer and shows this container once the password has been changed.
     */
    private LinearLayout successContainer;
    private LinearLayout mainContainer;

    private AppCompatButton validButton;



    /**
     * Must be called by the host before the user reaches validButton, otherwise that button's
     * click does nothing.
     */
    public void setInterface(LoginSettingInterface i){
        mInterface = i;
    }


    /**
     * Builds the variant shown after a device has been blocked; isNewPassword is not stored, so
     * onCreate reads it as false.
     */
    public static LoginNewPasswordFragment newInstanceFromValidation() {
        Bundle args = new Bundle();
        args.putBoolean("isFromValidation",true);

        LoginNewPasswordFragment fragment = new LoginNewPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /*
    isNewPassword = true –> mot de passe a reactualiser
    * */
    public static LoginNewPasswordFragment newInstance(boolean isNewPassword) {
        // Only isNewPassword is stored, so onCreate reads isFromValidation as false for this
        // factory.
        Bundle args = new Bundle();
        args.putBoolean("isNewPassword",isNewPassword);

        LoginNewPasswordFragment fragment = new LoginNewPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getBoolean returns false for a missing key, so each factory leaves the other flag
        // false; without arguments both keep their field defaults.
        if (getArguments() != null) {
            isNewPassword = getArguments().getBoolean("isNewPassword");
            isFromValidation = getArguments().getBoolean("isFromValidation");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first field is looked up again further down; both lookups return the same view.
        View view = inflater.inflate(R.layout.fragment_login_new_password, container, false);
        newPasswordEditText= (EditText) view.findViewById(R.id.newPasswordEditText);
        mainContainer = (LinearLayout) view.findViewById(R.id.mainContainer);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        successContainer = (LinearLayout) view.findViewById(R.id.successContainer);
        AppCompatTextView description = (AppCompatTextView) view.findViewById(R.id.descriptionTextView1);
        validButton = (AppCompatButton) view.findViewById(R.id.validButton);
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.nextStep();
                }
            }
        });



        // isNewPassword is false in the validation variant, so the later description change does
        // not overwrite this text.
        if(isFromValidation){
            String text = "L'appareil a été bloqué avec succès." +
                    "\n\n"+
                    "Pour accéder à vos comptes, vous devez changer votre mot de passe.";

            description.setText(text);
            validButton.setText("TERMINER");
        }

        mScroll = (ScrollView) view.findViewById(R.id.scroll_content);
        iconMessage = (BredAppCompatTextViewV5) view.findViewById(R.id.iconMessage);
        newPasswordEditText = (EditText) view.findViewById(R.id.newPasswordEditText);
        newPasswordEditTextConfirm = (EditText) view.findViewById(R.id.newPasswordEditTextConfirm);
        errorMessage = (TextView)view.findViewById(R.id.errorMessage);
        // Both feedback views start blank; checkPassword fills them as the user types.
        iconMessage.setText("");
        errorMessage.setText("");

        listviewLogo = (ListView) view.findViewById(R.id.listviewLogo);
        // The adapter shows a single image; nextStep replaces it with the success image.
        adapterLogo = new TutoAdapter(getActivity(), true);
        listviewLogo.setAdapter(adapterLogo);
        adapterLogo.setData(R.drawable.img_bulle_password);

        stepper = (IndexPathBredSecure) view.findViewById(R.id.stepper);
        stepper.setTotalIndex(AuthentificationActivity.indexNumber);
        stepper.indexTarget(AuthentificationActivity.indexTarget, false);


        // Only the first field is watched; the confirmation field gets no live feedback and is
        // compared only when the next button is pressed.
        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including deletions, so the icon and message reflect the
                // current text.
                checkPassword();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For an empty field checkPassword has just shown the length error, because the
                // empty string fails its first pattern. This runs after onTextChanged and blanks
                // the feedback again, so an emptied field shows nothing.
                if (newPasswordEditText.getText().toString().isEmpty()){
                    iconMessage.setText("");
                    errorMessage.setText("");
                }
            }
        });


        // Clicks and focus changes both bring up the shuffled keypad; the focus listener also
        // hides it when a field loses focus.
        newPasswordEditText.setOnClickListener(this::showCustomKeyboard);
        newPasswordEditText.setOnFocusChangeListener(mOnFocusChangeListener);
        newPasswordEditTextConfirm.setOnClickListener(this::showCustomKeyboard);
        newPasswordEditTextConfirm.setOnFocusChangeListener(mOnFocusChangeListener);

        if (isNewPassword){
            description.setText("Pour des raisons de sécurité, merci de réactualiser votre mot de passe");
        }

        // A fresh shuffled layout is built each time the view is created, so the digit positions
        // differ between visits to this screen.
        Keyboard mKeyboard = this.generateRandomKeyboard();
        // Lookup the KeyboardView
        mKeyboardView = (KeyboardView)view.findViewById(R.id.keyboardview);
        // Attach the keyboard to the view
        mKeyboardView.setKeyboard(mKeyboard);
        // Do not show the preview balloons
        mKeyboardView.setPreviewEnabled(false);
        // Install the key handler
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);

        AppCompatButton keep = (AppCompatButton) view.findViewById(R.id.nextButton);
        // checkConfirm runs first and && short-circuits, so a missing or mismatched field shows
        // its dialog and checkPassword is not run.
        keep.setOnClickListener(v->{
            // Checks that the two fields are present and equal, then applies the rules from
            // checkPassword.
            if (checkConfirm() && checkPassword()){
                // Reached only when both checks return true, so the first field's text equals the
                // confirmation here.
                changePassword(newPasswordEditText.getText().toString());
            }
        });
        return view;
    }

    /**
     * Checks in order that the first field is non-empty, that the confirmation is non-empty, and
     * then String.equals. Each failure opens its own error dialog and returns false, so each press
     * opens at most one dialog. Example: "123" and "1234" pass both emptiness tests and fail on
     * equals, which shows the mismatch dialog.
     */
    private boolean checkConfirm(){
        if (newPasswordEditText.getText() != null && !newPasswordEditText.getText().toString().isEmpty()) {
            String password = newPasswordEditText.getText().toString();

            if (newPasswordEditTextConfirm.getText() != null && !newPasswordEditTextConfirm.getText().toString().isEmpty()) {
                String passwordConfirm = newPasswordEditTextConfirm.getText().toString();

                if (password != null && passwordConfirm != null && password.equals(passwordConfirm))
                    return true;
                else {
                    AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Les mots de passes ne sont pas identique", 0), getActivity());
                    return false;
                }
            } else {
                AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Mot de passe de confirmation manquant.", 0), getActivity());
                return false;
            }
        } else {
            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Mot de passe manquant.", 0), getActivity());
            return false;
        }
    }

    /**
     * Updates the icon and message, and returns true only for an accepted password. The second
     * pattern is built from the current length: its lookahead requires exactly that many digits,
     * and then it matches one repeated digit, a strictly rising run or a strictly falling run,
     * gaps allowed. Example: "135790" passes because the 0 after 9 breaks the rising run, while
     * "123456", "124579" and "777777" are refused.
     */
    private boolean checkPassword(){

        String password = newPasswordEditText.getText().toString();
        String regex="^(?=\\d{"+password.length()+"}$)(?:(.)\\1*|0?1?2?3?4?5?6?7?8?9?|9?8?7?6?5?4?3?2?1?0?)$";

        // matches tests the whole string: one leading digit followed by five to seven more
        // characters, so only lengths 6 to 8 get past here.
        if (!password.matches("([0-9]).{5,7}")) {
            iconMessage.setText("\uf057");
            iconMessage.setTextColor(getResources().getColor(R.color.red));
            errorMessage.setText("Veuillez choisir un autre mot de passe.\nLe mot de passe doit être un nombre entre 6 et 8 chiffres");
            errorMessage.setTextColor(getResources().getColor(R.color.red));
        } else if (password.matches(regex)) {
            iconMessage.setText("\uf057");
            iconMessage.setTextColor(getResources().getColor(R.color.red));
            errorMessage.setText("Votre mot de passe ne doit pas contenir de séquence (ex: 12345678) et doit contenir au moins 3 chiffres distincts");
            errorMessage.setTextColor(getResources().getColor(R.color.red));
        } else if (!password.isEmpty()) {
            iconMessage.setText("\uf058");
            errorMessage.setText("saisie valide");
            errorMessage.setTextColor(getResources().getColor(R.color.green_bright));
            iconMessage.setTextColor(getResources().getColor(R.color.green_bright));
            return true;
        }else {
            iconMessage.setText("");
            errorMessage.setText("");
        }
        // Both refusal branches end here, so callers get false after the red message has been
        // shown.
        return false;
    }

    /**
     * Sends the password held by SessionManager as the current one and the checked value as the
     * replacement. The loading view stays up until a callback closes it; without a user it is
     * closed at once and nothing is sent.
     */
    private void changePassword(String newPassword) {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        if (UserManager.getUser() != null) {
            UserManager.updatePassword(SessionManager.newInstance().getPassword(),newPassword, new Callback<Boolean>() {
                @Override
                public void success(final Boolean bank) {
                    // The loading view is closed before nextStep switches to the success layout.
                    loadingView.close();
                    nextStep();
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();
                    // The dialog needs an activity, so it is skipped when the fragment is no
                    // longer attached.
                    if (getActivity() != null) {
                        AlertDialogBuilder.errorDialog(error, getActivity());
                    }
                }

            });
        } else {
            loadingView.close();
        }
    }

    /**
     * Runs after the server accepts the new password. For a user flagged oldUser, the certificate
     * is moved when bredConnect is set and deleted otherwise, then the flag is cleared and saved
     * so this runs once. For other users, a certificate is deleted only when bredConnect is off
     * and one is installed. The method then shows the success layout and image and moves the
     * stepper with true as its second argument.
     */
    private void nextStep() {
        User user = UserManager.getUser();
        if (user.oldUser) {
            if (user.bredConnect) {
                moveCertificate();
            } else {
                deleteCertificate();
            }
            // moveCertificate already clears and saves the flag; this save also covers the delete
            // path.
            user.oldUser = false;
            UserManager.saveCurrentUser(getActivity());
        } else {
            if (!user.bredConnect && CertificatManager.isUserCertificateInstalled(getActivity(), user)) {
                deleteCertificate();
            }
        }
        if (mainContainer != null)
            mainContainer.setVisibility(View.GONE);
        if (successContainer != null) {
            successContainer.setVisibility(View.VISIBLE);
        }
        if (adapterLogo != null) {
            adapterLogo.setData(R.drawable.img_bulle_password_ok);
        }
        stepper.indexTarget(AuthentificationActivity.indexTarget, true);
    }

    /**
     * Exceptions are swallowed, so a failed deletion never stops nextStep from reaching the
     * success screen.
     */
    private void deleteCertificate() {
        try {
            User user = UserManager.getUser();

            CertificatManager.deleteCertificats(getActivity(), user.cleTechnique);
        } catch (Exception e) {
        }
    }

    private void moveCertificate() {
        // The flag is cleared and saved before the move, so it stays cleared even if
        // moveCertificate throws, which is swallowed.
        UserManager.getUser().oldUser = false;
        UserManager.saveCurrentUser(getActivity());
        try {
            CertificatManager.moveCertificate(getActivity(), UserManager.getUser());
        } catch (Exception e) {

        }
    }

    //region hide/show custom keypad

    public void hideCustomKeyboard() {
        // The keypad is disabled as well as hidden; mScroll keeps the layout rule that
        // showCustomKeyboard set.
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Shows the keypad. For a real view it also places mScroll above the keypad so the fields stay
     * uncovered and scrolls toward the field. After 100 ms it hides the system soft keyboard that
     * focusing an EditText may open; the hide is skipped when nothing has focus.
     */
    public void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if( v != null ) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ABOVE,mKeyboardView.getId());
            mScroll.setLayoutParams(lp);
            mScroll.scrollTo(0, v.getBaseline());
            new Handler().postDelayed(() -> {
                if (getActivity().getCurrentFocus() != null) {
                    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 100);
        }
    }

    /**
     * Created with the fragment, before onCreateView attaches it to both fields; gaining focus
     * shows the keypad and losing focus hides it.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = ((v, hasFocus) -> {
        if(hasFocus){
            showCustomKeyboard(v);
        }else{
            hideCustomKeyboard();
        }
    });

    /**
     * Loads the numeric layout and keeps, in layout order, the keys whose first code is the
     * character code of '0' to '9' (48 to 57). Those keys get a shuffled set of digits, and keys
     * with other codes are left as they are. Label and code are rewritten together, so the digit
     * shown is the digit typed. The loop uses one entry of mNumCode per digit key, so the layout
     * must hold at most ten.
     */
    private Keyboard generateRandomKeyboard(){
        Keyboard mKeyboard = new Keyboard(getActivity(), R.xml.random_numeric_keyboard);
        List<Key> mAllKeys = mKeyboard.getKeys();


        List<Key> mNumKeys = new ArrayList<Key>();
        for (Key key : mAllKeys) {
            if(key.codes[0] >= 48 && key.codes[0] <= 57){
                mNumKeys.add(key);
            }
        }

        // Holds each digit once; only its order after the shuffle matters.
        int[] mNumCode = {
                1,2,3,
                4,5,6,
                7,8,9,
                0
        };
        ShuffleArray(mNumCode);
        for (int i = 0; i < mNumKeys.size(); i++) {
            Key key = mNumKeys.get(i);
            key.label = mNumCode[i]+"";
            // Maps digit d to code 48 + d, its character code, which onKey turns back into the
            // typed character. Example: a key labelled 7 gets code 55 and inserts "7".
            switch (mNumCode[i]) {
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
                case 0:
                    key.codes = new int[]{48};
                    break;
            }
        }
        return mKeyboard;
    }

    /**
     * Fisher–Yates shuffle: from the last slot down, each slot is swapped with a random slot at or
     * below it, so every order is equally likely. With ten entries, i runs from 9 to 1 and
     * nextInt(i + 1) picks from 0 to i, so an entry may stay in place.
     */
    private void ShuffleArray(int[] ar){
        Random rnd = new SecureRandom();

        for (int i = ar.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }


    /**
     * Writes keypad presses into whichever EditText has focus; when no view or a non-EditText has
     * focus, the key is ignored.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener =   new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = getActivity().getWindow().getCurrentFocus();
            if( focusCurrent==null || !(focusCurrent instanceof EditText) ) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Only the selection start is used, so typing with a range selected inserts at its
            // start and leaves the selected text.
            int start = edittext.getSelectionStart();
            if( primaryCode == Keyboard.KEYCODE_CANCEL ) {
                hideCustomKeyboard();
            } else if( primaryCode == Keyboard.KEYCODE_DELETE ) {
                // Deletes the character before the cursor; at position 0 nothing happens.
                if( editable!=null && start>0 ) editable.delete(start - 1, start);
            } else {
                // Any other code is inserted as the character with that code, which for the digit
                // keys is the digit itself.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        // The remaining callbacks are required by the interface and do nothing here.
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
//endregion
}
