/*
 * Runs the last step of the currency flow. It lists the currencies marked active in the list
 * received from step 2, with a subtitle and confirmation text that depend on how many there are.
 * It makes no network call. Its buttons switch the main activity's menu selection: transfer goes
 * to the transfer section, while travel and finish go to the card section.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardDevise;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;

public class CardMultiDevisesStep3Fragment  extends BREDFragment implements View.OnClickListener {


    //region Initialization


    private Card card = null;
    private AppCompatTextView titulaire = null;
    private AppCompatTextView title = null;
    /**
     * Received from step 2 and iterated without a null check in onCreateView, so it must be
     * present in the arguments.
     */
    private ArrayList<CardDevise> devises = null;

    /**
     * Uses the same argument keys as step 2.
     */
    public static CardMultiDevisesStep3Fragment newInstance(ArrayList<CardDevise> pCardDevises, int pPosition, Card pCard) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ITEM_CARD", pCard);
        bundle.putInt("ITEM_POSITION", pPosition);
        bundle.putSerializable("ITEM_DEVISES", pCardDevises);
        CardMultiDevisesStep3Fragment fragment = new CardMultiDevisesStep3Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("ITEM_CARD");
            bundle.getInt("ITEM_POSITION");
            devises = (ArrayList<CardDevise>) bundle.getSerializable("ITEM_DEVISES");
        }
    }

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_devises_step3, container, false);

        //region Getting Views

        AppCompatButton finishButton = (AppCompatButton) view.findViewById(R.id.finishButton);
        AppCompatTextView subtitle = (AppCompatTextView) view.findViewById(R.id.subtitle);
        LinearLayout container_devises = (LinearLayout) view.findViewById(R.id.container);

        AppCompatButton transferButton = (AppCompatButton) view.findViewById(R.id.transferButton);
        AppCompatButton travelButton = (AppCompatButton) view.findViewById(R.id.travelButton);

        title = (AppCompatTextView) view.findViewById(R.id.title);
        titulaire = (AppCompatTextView) view.findViewById(R.id.titulaire);


        //endregion

        finishButton.setOnClickListener(this);
        travelButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);

        //region Devises

        title.setText(card.libelle + " " + card.numeroFormat);
        titulaire.setText(card.titulaire);


        // Counts the active currencies, the same way as step 2, to choose the texts below.
        int nbActive = 0;

        // Only active currencies are shown. The icon and label lookup matches the earlier steps.
        for (CardDevise cardDevise : devises){
            if(cardDevise.active){

                nbActive++;
                View devise = View.inflate (getActivity(), R.layout.card_devise_item_selection, null);
                ImageView icon = (ImageView) devise.findViewById(R.id.icon);
                AppCompatTextView text = (AppCompatTextView) devise.findViewById(R.id.textSelection);


                String ressource = (cardDevise.code != null) ? "dev_" + cardDevise.code.toLowerCase() : null;
                int id = (cardDevise.code != null) ? getActivity().getResources().getIdentifier(ressource, "drawable", getActivity().getPackageName()) : -1;
                if (id != -1)
                    icon.setBackgroundResource(id);

                String label = cardDevise.libelle;
                if (label != null)
                    text.setText(label);

                container_devises.addView(devise);
            }
        }

        //endregion

        AppCompatTextView disclamer = (AppCompatTextView) view.findViewById(R.id.text);
        // With no active currency, the transfer and travel buttons are hidden and the subtitle
        // reports that multi-currency management is turned off.
        if(nbActive == 0) {
            transferButton.setVisibility(View.GONE);
            travelButton.setVisibility(View.GONE);
            subtitle.setText("Votre carte multidevises est désormais désactivée en gestion multidevises.");
            disclamer.setText(StringFormatter.fromHtml(getActivity().getString(R.string.card_devise_confirm_empty, card.libelle + " " + card.numeroFormat, "BRED")));
        }else {
            // With one active currency the subtitle ends in "la devise suivante", and with two or
            // more in "les devises suivantes".
            transferButton.setVisibility(View.VISIBLE);
            travelButton.setVisibility(View.VISIBLE);
            subtitle.setText("Votre carte multidevises est désormais activée pour " + ((nbActive > 1) ? "les devises suivantes" : "la devise suivante") + " :");
            disclamer.setText(StringFormatter.fromHtml(getActivity().getString(R.string.card_devise_confirm, card.libelle + " " + card.numeroFormat, (nbActive > 1) ? "les devises" : "la devise" , "BRED")));
        }

        return view;
    }

    //endregion

    //region Implementation


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.transferButton:
                // MainActivity.thisRef is a static reference and may be null, so the menu switch
                // is skipped when it is.
                if (MainActivity.thisRef != null)
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                break;
            case R.id.travelButton:
            // Travel and finish share one branch, and both select the card menu entry.
            case R.id.finishButton:
                if (MainActivity.thisRef != null)
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                break;
        }
    }

    //endregion

}
