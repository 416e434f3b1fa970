/*
 * First step of temporarily locking a card. It shows the card title and holder and picks an
 * explanation text by card type. On validation it pushes CardTempLockStep2Fragment with the same
 * card and position. Card and position come from newInstance arguments read in onCreate. Cancel
 * pops the back stack or, when it is empty, falls back to the activity's back handling, and a
 * single onClick serves both buttons by switching on the view id.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.StringFormatter;

public class CardTempLockFragment extends BREDFragment implements View.OnClickListener {

    private Card card;
    private AppCompatButton cancelButton;
    private AppCompatButton validButton;
    /**
     * Position from the "index" argument, 0 when absent, passed unchanged to step 2.
     */
    private int mPosition;

    public CardTempLockFragment() {

    }

    public static CardTempLockFragment newInstance(int position, Card card) {
        Bundle args = new Bundle();
        args.putSerializable("card", card);
        args.putInt("index", position);

        CardTempLockFragment fragment = new CardTempLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            card = (Card) args.getSerializable("card");
            mPosition = args.getInt("index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_temporary_lock, container, false);
        Log.i("Navigation", "CardTempLockFragment");

        TextView mainTextView = view.findViewById(R.id.mainText);
        BredAppCompatTextViewV5 icon = view.findViewById(R.id.icon);
        TextView titleTextView = view.findViewById(R.id.title);
        TextView titulaireTextView = view.findViewById(R.id.titulaire);
        if (card != null) {
            // The title is the card label and its formatted number, separated by a space.
            titleTextView.setText(card.libelle + " " + card.numeroFormat);
            titulaireTextView.setText(card.titulaire.trim());

            if (card.type != null) {

                Log.e("CARTE", " TYPE : " + card.type);
                // Types CBB, BBB and CBW get the card_tempo_lock_info_retrait_electron text. Every
                // other type, CBL and BVL included, and a null type get card_tempo_lock_info_all.
                if (card.type.equalsIgnoreCase("CBB") || card.type.equalsIgnoreCase("BBB") || card.type.equalsIgnoreCase("CBW")) {
                    // fromHtml renders the markup held in the string resource.
                    mainTextView.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_retrait_electron)));
                } else if (card.type.equalsIgnoreCase("CBL") || card.type.equalsIgnoreCase("BVL")) {
                    mainTextView.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_all)));
                } else {
                    mainTextView.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_all)));
                }
            } else {

                Log.e("CARTE", " TYPE : ----> DEFAUT ");
                mainTextView.setText(StringFormatter.fromHtml(getString(R.string.card_tempo_lock_info_all)));
            }
        }

        cancelButton = view.findViewById(R.id.cancelButton);
        validButton = view.findViewById(R.id.validButton);

        validButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.cancelButton:
                if (getActivity() != null) {

                    // Popping returns to the screen that pushed this one; with no entries, the
                    // activity's own back behaviour applies instead.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                        getActivity().getSupportFragmentManager().popBackStack();
                    else
                        getActivity().onBackPressed();
                }
                break;
            case R.id.validButton:


                CardTempLockStep2Fragment cardSmsTempLockStep2FragmentFrag = CardTempLockStep2Fragment.newInstance(mPosition, card);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // Recording the transaction lets Back from step 2 return to this screen.
                transaction.addToBackStack("CardTempLockFragment()");
                transaction.replace(R.id.content_frame,
                        cardSmsTempLockStep2FragmentFrag);
                // commitAllowingStateLoss commits even after the activity state has been saved,
                // accepting that the change may be lost on restore.
                transaction.commitAllowingStateLoss();

                break;
        }
    }
}
