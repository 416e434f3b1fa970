/*
 * Shows the second step of a temporary card lock: it explains the lock for the card passed in,
 * asks for a two-button confirmation, then asks CardManager to lock the card at a stored position
 * and swaps the main panel for a result panel. newInstance packs the card and position into the
 * arguments, onCreate reads them back into fields, and onCreateView binds the views and click
 * handlers that onClick, displayResult and displayError then use. The lock request is sent only
 * from the confirmation dialog's positive button, and its callbacks hide the loader before showing
 * success or error text.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.StringFormatter;

public class CardTempLockStep2Fragment extends BREDFragment implements View.OnClickListener {

    private AppCompatTextView mainText;
    private AppCompatTextView resultText;

    private AppCompatButton cancelButton;
    private AppCompatButton validButton;
    private AppCompatButton backButton;

    /**
     * Index handed to CardManager for the lock request; stays 0 when no arguments were set, since
     * Bundle.getInt returns 0 for a missing key.
     */
    private int mPosition;

    /**
     * Card shown on screen; its type picks the explanation and success texts, and a null card
     * blocks the request with an error dialog.
     */
    private Card card;
    private LinearLayout resultContainer;
    private LinearLayout mainContainer;
    private BredAppCompatTextViewV5 icon;
    private LoadingView mLoadingView;

    /**
     * Stores the card and position under the keys card and index, which onCreate reads back.
     */
    public static CardTempLockStep2Fragment newInstance(int position, Card card) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);
        bundle.putInt("index", position);
        CardTempLockStep2Fragment fragment = new CardTempLockStep2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView, so both fields are set before any view is
        // built; without arguments card stays null and mPosition 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("card");
            mPosition = bundle.getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_card_temporary_lock_step2, container, false);

        Log.i("Navigation", "CardTempLockStep2Fragment");
        Log.i("Navigation", "----- POSITION CARTE : " + mPosition);

        mainText = (AppCompatTextView) v.findViewById(R.id.mainText);
        resultText = (AppCompatTextView) v.findViewById(R.id.resultText);
        backButton = (AppCompatButton) v.findViewById(R.id.backButton);
        resultContainer = (LinearLayout) v.findViewById(R.id.resultContainer);
        mainContainer = (LinearLayout) v.findViewById(R.id.mainContainer);

        TextView title = (AppCompatTextView) v.findViewById(R.id.title);
        TextView titulaire = (AppCompatTextView) v.findViewById(R.id.titulaire);
        icon = (BredAppCompatTextViewV5) v.findViewById(R.id.icon);

        // With a null card the title, holder and main text keep what the layout holds, while the
        // buttons are still wired below.
        if(card!=null){
            title.setText(card.libelle + " " + card.numeroFormat);
            titulaire.setText(card.titulaire.trim());
            if (card.type != null) {
                // Types CBB, BBB and CBW get the retrait text, CBL and BVL the electron text, and
                // any other or missing type the all text; equalsIgnoreCase means cbw matches too.
                if (card.type.equalsIgnoreCase("CBB") || card.type.equalsIgnoreCase("BBB") || card.type.equalsIgnoreCase("CBW")) {
                    mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_2_retrait)));
                } else if (card.type.equalsIgnoreCase("CBL") || card.type.equalsIgnoreCase("BVL")) {
                    mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_2_electron)));
                } else{
                    mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_2_all)));
                }
            } else {
                mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_2_all)));
            }
        }

        cancelButton = (AppCompatButton) v.findViewById(R.id.cancelButton);
        validButton = (AppCompatButton) v.findViewById(R.id.validButton);

        // The loader is shown when the request starts and hidden again by both request callbacks.
        mLoadingView = (LoadingView) v.findViewById(R.id.loadingView);

        validButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return v;
    }

    /**
     * Switches to the success panel: sets the icon glyph in green, picks the result text by card
     * type and hides the main panel. Unlike the main text, only CBB, BBB and CBW get a special
     * text here; CBL and BVL fall back to the all text, as do a null card or a null type.
     */
    private void displayResult() {
        icon.setText("\uf058");
        icon.setTextColor(getResources().getColor(R.color.green_bright));

        if (card != null) {
            if (card.type != null) {
                if (card.type.equalsIgnoreCase("CBB") || card.type.equalsIgnoreCase("BBB") || card.type.equalsIgnoreCase("CBW")) {
                    resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_validation_retrait)));
                } else{
                    resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_validation_all)));
                }
            } else {
                resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_validation_all)));
            }
        }else {
            resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_validation_all)));
        }
        resultContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the failure panel with a bordeau icon and the failure string formatted with errorCode;
     * for example a code of 42 arrives as "42" from the caller and fills the string's placeholder.
     */
    private void displayError(String errorCode) {
        icon.setText("\uf06a");
        icon.setTextColor(getResources().getColor(R.color.bordeau));
        resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_validation_failure, errorCode)));

        resultContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backButton:
                // MainActivity.thisRef is a static reference, so it is checked for null before the
                // menu is switched to the card item.
                if (MainActivity.thisRef != null) {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                }
                break;
            case R.id.validButton:

                // The confirmation is offered only when a card was passed; otherwise an error
                // dialog with a card-not-found message is shown and nothing is sent.
                if (card != null) {
                    AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(),
                            "Confirmation",
                            "Je confirme le verrouillage de ma carte",
                            "Oui",
                            "Non",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    mLoadingView.setVisibility(View.VISIBLE);

                                    // true asks for a lock; the request is identified by
                                    // mPosition, not by the card object.
                                    CardManager.temporaryLockCard(true, mPosition, new Callback<Object>() {
                                        @Override
                                        public void success(Object object) {
                                            // The callback may arrive after the view is gone, so
                                            // the loader is checked for null, and nothing is shown
                                            // once the fragment has left its activity.
                                            if(mLoadingView!= null) {
                                                mLoadingView.setVisibility(View.GONE);
                                            }
                                            if (!isAdded()) return;

                                            displayResult();
                                        }

                                        @Override
                                        public void failure(BREDError e) {
                                            if(mLoadingView!= null) {
                                                mLoadingView.setVisibility(View.GONE);
                                            }
                                            if (!isAdded()) return;

                                            // The error code is turned into a string by
                                            // concatenation with an empty string before it becomes
                                            // the format argument.
                                            displayError(""+e.getErrorCode());
                                        }
                                    });


                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative button only dismisses the dialog; no request is
                                    // sent.
                                    dialog.dismiss();
                                }
                            });
                } else {
                    AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Carte non trouvé", 0),getActivity());
                }

                break;
            case R.id.cancelButton:

                // Cancel delegates to the activity's back handling instead of choosing a menu item
                // as the back button does.
                getActivity().onBackPressed();
                break;
        }
    }
}
