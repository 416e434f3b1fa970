/*
 * Shows a numeric keyboard in a bottom sheet dialog and forwards its key presses to a KeyboardView
 * listener given by the caller. A keyboard type of -1, the default, builds a digit keyboard whose
 * digits are shuffled with SecureRandom each time the view is created; any other value is loaded
 * as a keyboard XML resource as it is. show guards against displaying twice, onCreateDialog keeps
 * the dialog so isDisplaying can query it, and onDismiss notifies an optional
 * BREDKeyboardInterface.
 */
package fr.galsavio.fr.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import fr.galsavio.fr.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * BRED BottomSheet keyboard component
 */

public class BREDKeyboard extends BottomSheetDialogFragment {

    private KeyboardView.OnKeyboardActionListener listener;
    private KeyboardView mKeyboardView;
    private Dialog dialog;
    private BREDKeyboardInterface mBredKeyboardInterface;
    private FragmentManager mFragmentManager;
    /**
     * -1 selects the shuffled digit layout; any other value is used as a keyboard XML resource id.
     */
    private int keyBoardType = -1;

    /**
     * The framework can recreate a fragment only through a public no-argument constructor; this
     * one leaves the listener and FragmentManager unset and installs an empty dismiss callback.
     */
    public BREDKeyboard() {
        this.mBredKeyboardInterface = () -> {
        };
    }

    public BREDKeyboard(FragmentManager fm, KeyboardView.OnKeyboardActionListener listener, int keyboardType) {
        this.listener = listener;
        this.mFragmentManager = fm;
        this.keyBoardType = keyboardType;
    }

    /**
     * This form keeps keyBoardType at -1, so it always shows the shuffled keyboard.
     */
    public BREDKeyboard(FragmentManager fm, KeyboardView.OnKeyboardActionListener listener, BREDKeyboardInterface bredKeyboardInterface) {
        this.listener = listener;
        this.mFragmentManager = fm;
        this.mBredKeyboardInterface = bredKeyboardInterface;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public void onDismiss( DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null test covers the keyboard-type constructor, which sets no callback.
        if (this.mBredKeyboardInterface != null) {
            this.mBredKeyboardInterface.onDismiss();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        View view = inflater.inflate(R.layout.bred_keyboard, container, false);
        mKeyboardView = view.findViewById(R.id.keyboardview);

        // A new Keyboard is built on each view creation, so the random layout is shuffled again
        // whenever the sheet's view is recreated.
        if (keyBoardType != -1) {
            Keyboard keyboard = new Keyboard(getActivity(), keyBoardType);
            if(mKeyboardView != null) {
                mKeyboardView.setKeyboard(keyboard);
            }
        } else {
            if (mKeyboardView != null) {
                mKeyboardView.setKeyboard(generateRandomKeyboard(getActivity()));
            }
        }

        if (mKeyboardView != null) {
            // Turns off the enlarged popup that would otherwise appear above a pressed key.
            mKeyboardView.setPreviewEnabled(false);
        }

        if (mKeyboardView != null && listener != null) {
            mKeyboardView.setOnKeyboardActionListener(listener);
        }
        return view;
    }

    /**
     * Is the keyboard displaying.
     *
     * @return is on dialog and is showing
     */
    public boolean isDisplaying() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        // Skips a second show while the sheet is visible or already added; needs the
        // FragmentManager given to one of the constructors.
        if (!isDisplaying() && !isAdded()) {
            show(mFragmentManager, "BREDKeyboard");
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Not cancelable, so neither Back nor a touch outside dismisses the sheet; it must be
            // dismissed from code.
            setCancelable(false);
        }

        return dialog;
    }

    /**
     * Loads the digit layout, collects in layout order the keys whose first code is a digit
     * character, and gives them the shuffled digits one by one, setting both label and code so
     * each key sends the digit it shows.
     */
    private static Keyboard generateRandomKeyboard(Context context) {
        Keyboard keyboard = new Keyboard(context, R.xml.random_numeric_keyboard);

        List<Keyboard.Key> keys = new ArrayList<>();

        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] >= '0' && key.codes[0] <= '9') {
                keys.add(key);
            }
        }

        int[] refs = {1,2,3,4,5,6,7,8,9,0};
        ShuffleArray(refs);

        for (int i = 0; i < keys.size(); i++) {
            Keyboard.Key key = keys.get(i);

            int value = refs[i];
            key.label = value + "";

            switch (value) {
                case 0:
                    // Each code is the character code of the digit, '0' plus the value; e.g. a key
                    // labelled 7 sends 55, which is '7'.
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

        return keyboard;
    }

    /**
     * Fisher-Yates shuffle in place: from the last slot down, slot i is swapped with a
     * SecureRandom index in 0..i, so every ordering of the ten digits is equally likely.
     */
    private static void ShuffleArray(int[] ar) {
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


    public interface BREDKeyboardInterface {
        void onDismiss();
    }
}
