/*
 * Runs the second step of the currency flow: it shows the currencies left active in step 1 as a
 * summary, with a confirmation text. On validation it compares active with activeSave and sends
 * only the changed entries through CardManager.setDevises. On success it copies the returned
 * status flags onto its list and opens CardMultiDevisesStep3Fragment. When nothing changed, it
 * opens step 3 directly without a request. Cancel returns to step 1.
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
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardDevise;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;

public class CardMultiDevisesStep2Fragment extends BREDFragment  implements View.OnClickListener {


    //region Initialization


    private int mPosition;
    /**
     * onCreateView dereferences this without a null check, so newInstance must always receive a
     * card.
     */
    private Card card = null;
    private AppCompatButton cancelButton = null;
    private AppCompatButton validButton = null;
    private AppCompatTextView titulaire = null;
    private AppCompatTextView title = null;
    /**
     * The list from step 1 with the user's toggles applied; both onCreateView and onClick iterate
     * it, so it must be non-null.
     */
    private ArrayList<CardDevise> devises = null;
    private LoadingView mLoadingView = null;

    /**
     * Uses the same keys as step 1, plus "ITEM_DEVISES" for the list.
     */
    public static CardMultiDevisesStep2Fragment newInstance(ArrayList<CardDevise> pCardDevises, int pPosition, Card pCard) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ITEM_CARD", pCard);
        bundle.putInt("ITEM_POSITION", pPosition);
        bundle.putSerializable("ITEM_DEVISES", pCardDevises);
        CardMultiDevisesStep2Fragment fragment = new CardMultiDevisesStep2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("ITEM_CARD");
            mPosition = bundle.getInt("ITEM_POSITION");
            // Unchecked cast of the ArrayList that was put under "ITEM_DEVISES" by newInstance.
            devises = (ArrayList<CardDevise>) bundle.getSerializable("ITEM_DEVISES");
        }
    }

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_devises_step2, container, false);

        //region Getting Views

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
        validButton = (AppCompatButton) view.findViewById(R.id.validButton);
        title = (AppCompatTextView) view.findViewById(R.id.title);
        titulaire = (AppCompatTextView) view.findViewById(R.id.titulaire);
        LinearLayout container_devises = (LinearLayout) view.findViewById(R.id.container);


        //endregion

        cancelButton.setOnClickListener(this);
        validButton.setOnClickListener(this);

        //region Devises

        title.setText(card.libelle + " " + card.numeroFormat);
        titulaire.setText(card.titulaire);


        // Counts the active currencies; the count picks both the confirmation text and its
        // singular or plural wording.
        int nbActive = 0;

        // Only active currencies get a row. Each row is inflated without a parent and then
        // appended to the container.
        for (CardDevise cardDevise : devises){
            if(cardDevise.active){

                nbActive++;
                View devise = View.inflate (getActivity(), R.layout.card_devise_item_selection, null);
                ImageView icon = (ImageView) devise.findViewById(R.id.icon);
                AppCompatTextView text = (AppCompatTextView) devise.findViewById(R.id.textSelection);


                // Same icon lookup as step 1: the lower-cased code prefixed with "dev_", and -1
                // when the code is null.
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
        // No active currency selects the empty-confirmation string. Otherwise one currency gives
        // "la devise" and two or more give "les devises". fromHtml renders the markup in the
        // string resource.
        if(nbActive == 0) {
            disclamer.setText(StringFormatter.fromHtml(getActivity().getString(R.string.card_devise_preconfirm_empty, card.libelle + " " + card.numeroFormat, "BRED")));
        }else {
            disclamer.setText(StringFormatter.fromHtml(getActivity().getString(R.string.card_devise_preconfirm, card.libelle + " " + card.numeroFormat, (nbActive > 1) ? "les devises" : "la devise" , "BRED")));
        }

        return view;
    }

    //endregion

    //region Implementation


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelButton:
                getActivity().onBackPressed();
                break;
            case R.id.validButton:

                // Collects only the toggled entries; for example, if one of three currencies was
                // switched, one entry is sent.
                final ArrayList<CardDevise> devisesSave = new ArrayList<>();
                //region Listing change

                for(CardDevise cardDevise : devises){
                    if(cardDevise.active != cardDevise.activeSave){

                        devisesSave.add(cardDevise);
                    }
                }

                //endregion

                if(!devisesSave.isEmpty()){

                    // The loading view is started only when a request is made, and it is closed in
                    // both callbacks.
                    if(mLoadingView != null)
                        mLoadingView.start();

                    CardManager.setDevises(devisesSave, mPosition, new Callback<ArrayList<CardDevise>>() {
                        @Override
                        public void success(ArrayList<CardDevise> pList) {
                            if(mLoadingView != null)
                                mLoadingView.close();


                            // The status of each returned entry i is copied onto entry i of
                            // devises before moving to step 3.
                            if(pList != null && !pList.isEmpty()){
                                for (int i=0; i < pList.size(); i++) {
                                    boolean status = pList.get(i).status;
                                    if (devises != null && devises.get(i) != null)
                                        devises.get(i).status = status;
                                }


                                CardMultiDevisesStep3Fragment cardMultiDevisesStep3Fragment = CardMultiDevisesStep3Fragment.newInstance(devises, mPosition, card);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                // Step 3 is pushed on the back stack, so back from step 3 returns
                                // to this summary.
                                transaction.addToBackStack("CardMultiDevisesStep2Fragment");
                                transaction.replace(R.id.content_frame, cardMultiDevisesStep3Fragment);
                                transaction.commitAllowingStateLoss();
                            }else {
                                // A null or empty response is treated as a failure: a dialog is
                                // shown and the user stays on this screen.
                                AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur dans la récupération des status.", 0), getActivity());

                            }

                        }

                        @Override
                        public void failure(BREDError pError) {

                            if(mLoadingView != null)
                                mLoadingView.close();

                            // On a request failure the user stays here and can retry with the same
                            // selection.
                            AlertDialogBuilder.errorDialog(pError, getActivity());
                        }
                    });
                }else {
                    // When nothing changed, no request is made and step 3 opens with the current
                    // list.
                    CardMultiDevisesStep3Fragment cardMultiDevisesStep3Fragment = CardMultiDevisesStep3Fragment.newInstance(devises, mPosition, card);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack("CardMultiDevisesStep2Fragment");
                    transaction.replace(R.id.content_frame, cardMultiDevisesStep3Fragment);
                    transaction.commitAllowingStateLoss();
                }

                break;
        }
    }

    //endregion
}
