/*
 * Lets the user pick a reason for opposing a card, then moves to a confirmation screen.
 * onCreateView reads the card and its index from the arguments, fills the card header, wires both
 * buttons and calls getMotivations. getMotivations first reloads the card list to find the card's
 * position, then asks for the reasons for that position. Each displayed reason becomes a radio
 * button whose view id is the reason's code, so the checked id kept in codeSelected maps back to a
 * CardOpposition through getMotivationSelected. Validating pushes CardOppositionConfirmFragment
 * onto the back stack, and cancelling switches the main menu back to the card section.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardOpposition;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CardOppositionFragment extends BREDFragment {

    private Card card;
    /**
     * Card position from the "index" argument; it stays -1 only when the fragment has no arguments
     * at all, and it is forwarded unchanged to the confirm screen.
     */
    private int index = -1;
    private RadioGroup radioGroup;
    private LoadingView loadingView;

    /**
     * View id of the checked radio button, which equals the chosen reason's code; it stays -1
     * until the user checks a button.
     */
    private int codeSelected = -1;
    /**
     * Replaced wholesale by the server response on success, so it can become null if the callback
     * delivers null.
     */
    private ArrayList<CardOpposition> motivations = new ArrayList<>();

    public CardOppositionFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_opposition, container, false);

        if(getArguments() != null){
            if (getArguments().get("card") instanceof Card) {
                card = (Card)getArguments().get("card");
            }
            // getInt yields 0 when the key is absent, so with arguments but no "index" the
            // position is 0, not -1.
            index = getArguments().getInt("index");
        }

        if(card != null){
            TextView ownerTextView = ViewHolder.get(view, R.id.ownerTextView);
            TextView numberTextView = ViewHolder.get(view, R.id.numberTextView);
            ImageView cardImageView = ViewHolder.get(view, R.id.cardImageView);
            loadingView = ViewHolder.get(view, R.id.loadingView);

            ownerTextView.setText(card.titulaire.trim());
            numberTextView.setText(card.numeroFormat);
            // The drawable is looked up by the card type in lower case, e.g. type "ABC" resolves
            // to a drawable named "abc"; getIdentifier returns 0 when no such drawable exists.
            cardImageView.setImageResource(getResources().getIdentifier(String.valueOf(card.type.toLowerCase()), "drawable", getActivity().getPackageName()));
        }

        AppCompatButton validButton = view.findViewById(R.id.validButton);
        AppCompatButton cancelButton = view.findViewById(R.id.cancelButton);

        radioGroup = view.findViewById(R.id.radioGroup);
        // Buttons get reason codes as their ids in getMotivations, so the checked id is stored
        // directly as the selected code.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedID) {
                codeSelected = checkedID;
            }
        });

        validButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                CardOpposition opposition = getMotivationSelected(codeSelected);
                if(opposition != null){
                    CardOppositionConfirmFragment oppositionConfirmFragment = CardOppositionConfirmFragment.newInstance(card, opposition, index);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // Recording the transaction lets Back return from the confirm screen to this
                    // reason list.
                    transaction.addToBackStack("CardOppositionConfirmFrag()");
                    transaction.replace(R.id.content_frame, oppositionConfirmFragment);
                    transaction.commitAllowingStateLoss();
                }
                else{
                    // Reached while no button is checked, since codeSelected is then -1 and
                    // matches no loaded reason.
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez sélectionner un motif", null);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // thisRef is a static reference that may be null, in which case cancel does
                // nothing.
                if(MainActivity.thisRef != null){
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                }
            }
        });

        getMotivations();

        return view;
    }

    /**
     * Linear search by code that returns the first match, or null when the list is null, empty or
     * lacks that code.
     */
    public CardOpposition getMotivationSelected(int code){
        if(this.motivations != null){
            for(CardOpposition opposition : this.motivations){
                if(opposition.code == code){
                    return opposition;
                }
            }
        }
        return null;
    }

    /**
     * Two chained requests: the card list is fetched so the card's position can be computed, and
     * consulterMotifOpposition takes that position. A failure at either step hides the loader and
     * reports the error through the hosting BREDActivity.
     */
    public void getMotivations(){
        loadingView.setVisibility(View.VISIBLE);

        CardManager.getListeCardWithoutWizz(new Callback<ArrayList<Card>>() {
            @Override
            public void success(ArrayList<Card> elements){
                // getCardIndex gives -1 when the card is not in the fresh list, and that value is
                // passed on as is.
                CardManager.consulterMotifOpposition(getCardIndex(card, elements), new Callback<ArrayList<CardOpposition>>(){
                    @Override
                    public void success(ArrayList<CardOpposition> elements){
                        motivations = elements;

                        if(loadingView != null){
                            loadingView.setVisibility(View.GONE);
                        }

                        if(motivations != null && !motivations.isEmpty()){

                            for(CardOpposition opposition : motivations){

                                // Reasons with flagAffichage false stay in motivations but get no
                                // button, so the user cannot select them.
                                if(opposition.flagAffichage){
                                    // Buttons need the activity as their context, so none are
                                    // built once the fragment is detached or its activity is
                                    // finishing.
                                    if(getActivity() != null && !getActivity().isFinishing()){
                                        AppCompatRadioButton radioButton = new AppCompatRadioButton(getActivity());

                                        // setButtonTintList exists from API 21; older versions
                                        // only get the highlight colour.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            radioButton.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.bred_blue_new)));
                                        } else {
                                            radioButton.setHighlightColor(getResources().getColor(R.color.bred_blue_new));
                                        }

                                        radioButton.setText(opposition.libelle);
                                        // The code doubles as the view id, which is how
                                        // onCheckedChanged recovers it, so codes must be unique
                                        // within the group.
                                        radioButton.setId(opposition.code);
                                        radioGroup.addView(radioButton);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(BREDError error){

                        if(loadingView != null){
                            loadingView.setVisibility(View.GONE);
                        }

                        // The host activity is cast to BREDActivity to reach its error manager.
                        if(getActivity() != null){
                            ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });

            }

            @Override
            public void failure(BREDError error){
                if(loadingView != null){
                    loadingView.setVisibility(View.GONE);
                }

                if(getActivity() != null){
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Returns the position of the first card whose numeroCarteAff equals card.numeroFormat
     * ignoring case, else -1. Example: for display numbers [A, B, C] and a card formatted as b,
     * the loop stops at 1 and the final check confirms it; with no match the index reaches 3,
     * fails the size check and gives -1.
     */
    private int getCardIndex(Card card, List<Card> listCards) {
        if(card != null && listCards != null){
            int index = 0;
            if (listCards != null) {
                for (Card cardesc : listCards) {

                    if (!cardesc.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        index++;
                    } else {
                        break;
                    }
                }
            }
            if (index < listCards.size() && listCards.get(index).numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                return index;
            }
        }

        return -1;
    }
}
