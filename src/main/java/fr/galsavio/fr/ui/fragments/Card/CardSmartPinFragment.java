/*
 * Shows a card's PIN on demand for a limited time. The card and its position arrive through
 * newInstance arguments and are read in onCreate. Pressing the valid button asks SmartPinManager
 * for the PIN of that position, spreads a four-character result over four text views and starts a
 * six-second countdown that clears them again. isCodeDisplay and countDownTimer are shared by the
 * click handler and the timer, so a second press hides the code early. The window carries
 * FLAG_SECURE while the view exists, and the flag is cleared in onDestroyView.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SmartPinManager;

public class CardSmartPinFragment extends BREDFragment {

    private Card card;
    private AppCompatButton validButton;
    /**
     * -1 means no position was supplied, in which case the valid button does nothing.
     */
    private int mPosition = -1;
    /**
     * True from a successful fetch until the timer ends or the user hides the code; it decides
     * whether a press fetches or hides.
     */
    private boolean isCodeDisplay = false;
    /**
     * Set only after a successful fetch; the hide branch that cancels it is reachable only once
     * isCodeDisplay is true.
     */
    private CountDownTimer countDownTimer;


    public CardSmartPinFragment() {

    }

    public static CardSmartPinFragment newInstance(int pos, Card card) {
        Bundle args = new Bundle();
        args.putSerializable("ITEM_CARD", card);
        args.putInt("ITEM_POSITION", pos);
        CardSmartPinFragment fragment = new CardSmartPinFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            card = (Card) args.getSerializable("ITEM_CARD");
            mPosition = args.getInt("ITEM_POSITION");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_smartpin, container, false);
        // FLAG_SECURE keeps the PIN out of screenshots and the recent-apps preview.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


        validButton = view.findViewById(R.id.validButton);
        final LoadingView loadingView = view.findViewById(R.id.loadingView);
        AppCompatButton backButton = view.findViewById(R.id.backButton);
        TextView ownerTextView = view.findViewById(R.id.ownerTextView);
        TextView numberTextView = view.findViewById(R.id.numberTextView);

        final AppCompatTextView pinCode1 = view.findViewById(R.id.pinCode1);
        final AppCompatTextView pinCode2 = view.findViewById(R.id.pinCode2);
        final AppCompatTextView pinCode3 = view.findViewById(R.id.pinCode3);
        final AppCompatTextView pinCode4 = view.findViewById(R.id.pinCode4);
        final AppCompatTextView infoTimer = view.findViewById(R.id.infoTimer);

        ImageView cardImageView = view.findViewById(R.id.cardImageView);
        if (card != null) {
            ownerTextView.setText(card.titulaire.trim());
            numberTextView.setText(card.numeroFormat);


            // For an unknown type getIdentifier returns 0; getDrawable then throws, the exception
            // is swallowed and the image keeps its layout default.
            final int idCardImage = getResources().getIdentifier(String.valueOf(card.type.toLowerCase()), "drawable", getActivity().getPackageName());

            Drawable drawable = null;
            try {
                if (getContext() != null)
                    drawable = ContextCompat.getDrawable(getContext(), idCardImage);
            } catch (Exception e) {

            }

            if (drawable != null)
                cardImageView.setImageResource(idCardImage);
        }

        backButton.setOnClickListener((View v) -> {
            getActivity().onBackPressed();
        });

        validButton.setOnClickListener((View v) -> {

            if (mPosition != -1) {

                if (isCodeDisplay) {

                    // Cancelling stops onFinish from running later against a code that is already
                    // hidden.
                    countDownTimer.cancel();
                    validButton.setText("Voir mon code");
                    infoTimer.setVisibility(View.INVISIBLE);

                    pinCode1.setText("");
                    pinCode2.setText("");
                    pinCode3.setText("");
                    pinCode4.setText("");

                    isCodeDisplay = false;

                } else {

                    if (loadingView != null)
                        loadingView.start();

                    // The position is sent as a string, e.g. position 2 becomes "2".
                    SmartPinManager.getSmartPin(mPosition + "", new Callback<String>() {
                        @Override
                        public void success(String pin) {
                            if (loadingView != null)
                                loadingView.stop();

                            // Logs only the length of the PIN, never its digits.
                            Log.e("SMARTIN", " pin.length() : " + (pin != null ? String.valueOf(pin.length()) : "null"));

                            // A PIN of any length other than four leaves the digit fields blank,
                            // yet the button, flag and timer still switch to the shown state.
                            if (pin != null && pin.length() == 4) {
                                pinCode1.setText(pin.charAt(0) + "");
                                pinCode2.setText(pin.charAt(1) + "");
                                pinCode3.setText(pin.charAt(2) + "");
                                pinCode4.setText(pin.charAt(3) + "");
                            }
                            validButton.setText("Masquer mon code");
                            isCodeDisplay = true;

                            infoTimer.setVisibility(View.VISIBLE);
                            infoTimer.setText("Il sera masqué dans 6 secondes");

                            // Six seconds in total, with a tick every second.
                            countDownTimer = new CountDownTimer(6 * 1000, 1 * 1000) {

                                public void onTick(long millisUntilFinished) {
                                    // Integer division truncates, so 5400 ms left shows 5, and
                                    // anything under 2000 ms uses the singular text.
                                    int sec = (int) (millisUntilFinished / 1000);
                                    if (sec <= 1) {
                                        infoTimer.setText("Il sera masqué dans 1 seconde");
                                    } else {
                                        infoTimer.setText("Il sera masqué dans " + sec + " secondes");
                                    }

                                }

                                public void onFinish() {
                                    validButton.setText("Voir mon code");
                                    infoTimer.setVisibility(View.INVISIBLE);
                                    pinCode1.setText("");
                                    pinCode2.setText("");
                                    pinCode3.setText("");
                                    pinCode4.setText("");
                                    isCodeDisplay = false;
                                }
                            }.start();
                        }

                        @Override
                        public void failure(BREDError error) {
                            // The shown state is never entered on failure, so the next press
                            // retries the fetch.
                            if (loadingView != null)
                                loadingView.stop();
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                    });
                }
            }
        });

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Setting the flag again on pause keeps it in place when the app goes to the background,
        // where the recents thumbnail is taken.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here so other screens of the same activity are not kept secure once this view is
        // gone.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


}
