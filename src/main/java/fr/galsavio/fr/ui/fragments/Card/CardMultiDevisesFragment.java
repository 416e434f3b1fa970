/*
 * Runs the first step of a three-step flow that lets the user choose which currencies a card
 * accepts. The card and its position come from the fragment arguments, and the currency list is
 * fetched through CardManager.getDevises and shown in a ListView with one switch per currency.
 * Each switch writes straight into its CardDevise's active field. activeSave keeps the value as
 * loaded, so the next step can tell which entries changed. Validating pushes
 * CardMultiDevisesStep2Fragment with the adapter's list, and cancel goes back.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.switchmaterial.SwitchMaterial;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardDevise;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class CardMultiDevisesFragment extends BREDFragment implements View.OnClickListener {


    //region Initialization


    private int mPosition;
    /**
     * Read from the arguments in onCreate; if there are no arguments it stays null, and
     * onCreateView then skips the title and the network request.
     */
    private Card card = null;
    private AppCompatButton cancelButton = null;
    private AppCompatButton validButton = null;
    private LoadingView mLoadingView = null;
    private AppCompatTextView titulaire = null;
    private AppCompatTextView title = null;
    private ListView listview = null;
    /**
     * Holds the CardDevise objects whose active flags the switches change; valid() hands this same
     * list to the next step.
     */
    private CarDeviseAdapter mAdapter = null;

    /**
     * The keys "ITEM_CARD" and "ITEM_POSITION" must match the ones read back in onCreate.
     */
    public static CardMultiDevisesFragment newInstance(int pPosition, Card pCard) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ITEM_CARD", pCard);
        bundle.putInt("ITEM_POSITION", pPosition);
        CardMultiDevisesFragment fragment = new CardMultiDevisesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read in onCreate so card and mPosition are set before onCreateView
        // uses them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("ITEM_CARD");
            // The position is not interpreted here; it is passed unchanged to
            // CardManager.getDevises and to the next step.
            mPosition = bundle.getInt("ITEM_POSITION");
        }
    }

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_devises, container, false);

        //region Getting Views

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        listview = (ListView) view.findViewById(R.id.listview);
        cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
        validButton = (AppCompatButton) view.findViewById(R.id.validButton);

        title = (AppCompatTextView) view.findViewById(R.id.title);
        titulaire = (AppCompatTextView) view.findViewById(R.id.titulaire);

        //endregion

        validButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The adapter starts with an empty list, so the screen shows no rows and valid() does
        // nothing until the request succeeds.
        mAdapter = new CarDeviseAdapter(new ArrayList<>());
        listview.setAdapter(mAdapter);

        if(card != null) {
            title.setText(card.libelle + " " + card.numeroFormat);
            titulaire.setText(card.titulaire);

            // The loading view is shown before the request and hidden in both the success and the
            // failure callback.
            mLoadingView.setVisibility(View.VISIBLE);
            CardManager.getDevises(mPosition, new Callback<ArrayList<CardDevise>>() {
                @Override
                public void success(ArrayList<CardDevise> pCardDeviseArrayList) {
                    if (mLoadingView != null)
                        mLoadingView.setVisibility(View.GONE);

                    if (mAdapter != null && pCardDeviseArrayList != null) {

                        // Snapshots the loaded state; for example, a currency loaded as active and
                        // switched off ends with active false and activeSave true, which step 2
                        // detects as a change.
                        for(CardDevise devise : pCardDeviseArrayList){
                            devise.activeSave = devise.active;
                        }

                        // setDatas copies the references into a new list, so the switches edit
                        // these same CardDevise objects.
                        mAdapter.setDatas(pCardDeviseArrayList);
                    }
                }

                @Override
                public void failure(BREDError pError) {
                    // On failure the list stays empty, so the valid button has no effect.
                    AlertDialogBuilder.errorDialog(pError, getActivity());

                    if (mLoadingView != null)
                        mLoadingView.setVisibility(View.GONE);
                }
            });
        }

        return view;
    }

    //endregion

    //region Implementation


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelButton:
                // Cancel defers to the activity's back handling, which pops this fragment when it
                // is on the back stack.
                getActivity().onBackPressed();
                break;
            case R.id.validButton:
                valid();
                break;
        }
    }


    /**
     * Proceeds only when the adapter holds at least one currency. The list passed on already
     * carries the user's toggles. addToBackStack lets back return here. commitAllowingStateLoss
     * runs the commit even after the activity state has been saved.
     */
    public void valid(){
        if(mAdapter != null && mAdapter.getDatas() != null && !mAdapter.getDatas().isEmpty()){
            CardMultiDevisesStep2Fragment cardMultiDevisesStep2Fragment = CardMultiDevisesStep2Fragment.newInstance(mAdapter.getDatas(), mPosition, card);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack("CardMultiDevisesStep2Fragment");
            transaction.replace(R.id.content_frame, cardMultiDevisesStep2Fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    //endregion

    //region Adapter

    public class CarDeviseAdapter extends BaseAdapter {

        private ArrayList<CardDevise> cardDeviseArrayList = new ArrayList<>();

        public CarDeviseAdapter(ArrayList<CardDevise> pCardDeviseArrayList) {
            this.cardDeviseArrayList = pCardDeviseArrayList;
        }

        @Override
        public int getCount() {
            return cardDeviseArrayList.size();
        }
        @Override
        public CardDevise getItem(int position) {
            return cardDeviseArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setDatas(ArrayList<CardDevise> pCardDeviseArrayList) {
            // The previous list is emptied and then replaced by a fresh list filled from the
            // argument, so the adapter does not hold the caller's list object itself.
            cardDeviseArrayList.clear();

            this.cardDeviseArrayList = new ArrayList<>();
            cardDeviseArrayList.addAll(pCardDeviseArrayList);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list rather than a copy, with every toggle applied.
         */
        public ArrayList<CardDevise> getDatas() {
            return cardDeviseArrayList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused, so each switch
            // listener is bound to the one CardDevise of that row.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.card_devise_item, null);

            final CardDevise cardDevise = getItem(position);

            if (cardDevise != null) {
                ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
                AppCompatTextView text = (AppCompatTextView) rowView.findViewById(R.id.text);
                SwitchMaterial switchButton = (SwitchMaterial) rowView.findViewById(R.id.switchButton);


                // The drawable name is built from the currency code, for example "USD" becomes
                // "dev_usd". The id is -1 only when the code is null. An unknown name makes
                // getIdentifier return 0, and setBackgroundResource(0) clears the background.
                String ressource = (cardDevise.code != null) ? "dev_" + cardDevise.code.toLowerCase() : null;
                int id = (cardDevise.code != null) ? getActivity().getResources().getIdentifier(ressource, "drawable", getActivity().getPackageName()) : -1;
                if (id != -1)
                    icon.setBackgroundResource(id);

                String label = cardDevise.libelle;
                if (label != null)
                    text.setText(label);

                // The initial state is set before the listener is attached, so restoring it does
                // not write back into the model.
                switchButton.setChecked(cardDevise.active);

                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
                        // Writes straight into the shared CardDevise, which is how valid() and
                        // step 2 see the user's choice.
                        cardDevise.active = pIsChecked;
                    }
                });
            }

            return rowView;
        }
    }

    //endregion
}
