/*
 * Shows the screen that lifts a temporary card lock: it explains the unlock for the card passed
 * in, asks for a two-button confirmation and then calls CardManager.temporaryLockCard with false
 * for the stored position. Arguments set by newInstance are read in onCreate, onCreateView binds
 * the views and buttons, and the request callbacks hide the loader and, while the fragment is
 * still added, swap the main panel for the result panel through displayResult or displayError. It
 * follows the lock flow, with unlock texts, only CBB and BBB as special types, and no card check
 * before confirming.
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

public class CardTempUnLockFragment extends BREDFragment implements View.OnClickListener {

    private AppCompatTextView resultText;

    private AppCompatButton cancelButton;
    private AppCompatButton validButton;
    private AppCompatButton backButton;

    /**
     * Index passed to CardManager for the unlock; 0 if no arguments were set.
     */
    private int mPosition;

    /**
     * Card shown in the header; its type only picks texts, since the request itself uses
     * mPosition.
     */
    private Card card;


    private LinearLayout resultContainer;
    private LinearLayout mainContainer;
    private BredAppCompatTextViewV5 icon;
    private LoadingView mLoadingView;

    /**
     * Stores the card and position under the same keys, card and index, that onCreate reads.
     */
    public static CardTempUnLockFragment newInstance(int position, Card card) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);
        bundle.putInt("index", position);
        CardTempUnLockFragment fragment = new CardTempUnLockFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, card stays null and mPosition stays 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("card");
            mPosition = bundle.getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_card_temporary_unlock, container, false);

        Log.i("Navigation", "CardTempUnLockFragment");
        Log.i("Navigation", "----- POSITION CARTE : " + mPosition);

        // mainText is a local here, since only onCreateView writes to it.
        AppCompatTextView mainText = (AppCompatTextView) v.findViewById(R.id.mainText);
        mLoadingView = (LoadingView) v.findViewById(R.id.loadingView);
        resultText = (AppCompatTextView) v.findViewById(R.id.resultText);
        icon = (BredAppCompatTextViewV5) v.findViewById(R.id.icon);
        backButton = (AppCompatButton) v.findViewById(R.id.backButton);
        resultContainer = (LinearLayout) v.findViewById(R.id.resultContainer);
        mainContainer = (LinearLayout) v.findViewById(R.id.mainContainer);

        TextView title = (AppCompatTextView) v.findViewById(R.id.title);
        TextView titulaire = (AppCompatTextView) v.findViewById(R.id.titulaire);

        // A null card leaves the title, holder and main text as the layout has them.
        if(card!=null) {
            title.setText(card.libelle + " " + card.numeroFormat);
            titulaire.setText(card.titulaire.trim());

            if (card.type != null) {
                // Only CBB and BBB get the retrait text; every other type, including CBW, and a
                // null type get the all text.
                if (card.type.equalsIgnoreCase("CBB") || card.type.equalsIgnoreCase("BBB") ) {
                    mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_info_retrait)));
                } else {
                    mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_info_all)));
                }
            } else {
                mainText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_info_all)));
            }
        }

        cancelButton = (AppCompatButton) v.findViewById(R.id.cancelButton);
        validButton = (AppCompatButton) v.findViewById(R.id.validButton);


        validButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return v;
    }

    /**
     * Shows the green success icon and the unlock result text chosen by the same type rule as the
     * main text, with the all text for a null card, then hides the main panel.
     */
    private void displayResult() {
        icon.setText("\uf058");
        icon.setTextColor(getResources().getColor(R.color.green_bright));


        if (card != null) {
            if (card.type != null) {
                if (card.type.equalsIgnoreCase("CBB") || card.type.equalsIgnoreCase("BBB") ) {
                    resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_validation_retrait)));
                } else{
                    resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_validation_all)));
                }
            } else {
                resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_validation_all)));
            }
        }else {
            resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_validation_all)));
        }
        resultContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the failure text with the fixed argument "0", whatever error the request returned,
     * next to a bordeau icon.
     */
    private void displayError() {
        icon.setText("\uf06a");
        icon.setTextColor(getResources().getColor(R.color.bordeau));
        resultText.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_unlock_validation_failure, "0")));

        resultContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backButton:
                // MainActivity.thisRef is static and may be null, so the menu switch to the card
                // item is skipped then.
                if (MainActivity.thisRef != null) {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                }
                break;
            case R.id.validButton:


                // The confirmation is shown even when no card was passed, because the unlock
                // request needs only mPosition.
                AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(),
                        "Confirmation",
                        "Je confirme le déverrouillage de ma carte",
                        "Oui",
                        "Non",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                mLoadingView.setVisibility(View.VISIBLE);

                                // false asks to lift the lock through the same CardManager call
                                // the lock step uses with true.
                                CardManager.temporaryLockCard(false, mPosition, new Callback<Object>() {
                                    @Override
                                    public void success(Object object) {
                                        // The loader may be gone by the time the callback runs, so
                                        // it is checked for null, and nothing is shown once the
                                        // fragment has left its activity.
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

                                        // The BREDError is not passed on, so every failure shows
                                        // the same text.
                                        displayError();
                                    }
                                });

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button only dismisses the dialog; nothing is sent.
                                dialog.dismiss();
                            }
                        });

                break;
            case R.id.cancelButton:

                // Cancel uses the activity's back handling rather than the card menu switch used
                // by the back button.
                getActivity().onBackPressed();
                break;
        }
    }
}
