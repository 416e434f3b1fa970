/*
 * Screen for requesting a new confidential code for a card passed in through newInstance. When the
 * view is created, it fetches the card's address by account number through CardManager and shows a
 * loading view until the callback arrives. It then fills in the title, the holder and the address.
 * Confirming opens a yes/no dialog; Yes sends the request with the stored position. The result is
 * either shown as another dialog, which offers to jump to the pending-demands menu or go back, or
 * handed to the activity's error manager. The change-address button pushes
 * CardConfidentialCodeAddressFragment onto the back stack.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardConfidential;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;

public class CardConfidentialCodeFragment extends BREDFragment implements View.OnClickListener {


    /**
     * Card from the ITEM_CARD argument; while it is null, no address is fetched and the views stay
     * empty.
     */
    private Card card;
    /**
     * Position from ITEM_POSITION, sent with the confidential-code request; Bundle.getInt gives 0
     * when the key is missing.
     */
    private int mPosition;
    private AppCompatButton validButton;
    private AppCompatButton cancelButton;
    private AppCompatButton changeAdressButton;
    private AppCompatTextView title;
    private AppCompatTextView titulaire;
    private AppCompatTextView adresse;
    private LoadingView mLoadingView;

    /**
     * Builds the fragment with the card and its position as arguments; the keys must match the
     * ones read back in onCreate, and the card must be Serializable.
     */
    public static CardConfidentialCodeFragment newInstance(int position, Card card) {
        Bundle args = new Bundle();
        args.putSerializable("ITEM_CARD", card);
        args.putInt("ITEM_POSITION", position);

        CardConfidentialCodeFragment fragment = new CardConfidentialCodeFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive fragment recreation, so reading them here restores card and position
        // after the system rebuilds the fragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            card = (Card) bundle.getSerializable("ITEM_CARD");
            mPosition = bundle.getInt("ITEM_POSITION");
        }
    }

    /**
     * Fills the views from a fetched address and ignores a null result. It is called from the
     * getAdresse success callback, which can arrive after the views are gone; hence the null
     * checks on title and titulaire.
     */
    public void updateDisplay(CardConfidential cardConfidential){
        if (cardConfidential != null) {
            if (title != null) {
                title.setText(card.libelle + " " + card.numeroFormat);
            }

            if (titulaire != null) {
                titulaire.setText(card.titulaire);
            }

            String adresseString = "";
            if (cardConfidential != null && cardConfidential.adresseLigne != null) {
                if (cardConfidential.adresseLigne.adresseLigne4 != null)
                    adresseString += cardConfidential.adresseLigne.adresseLigne4 + "\n";
                if (cardConfidential.adresseLigne.adresseLigne5 != null)
                    adresseString += cardConfidential.adresseLigne.adresseLigne5 + "\n";
                if (cardConfidential.adresseLigne.adresseLigne6 != null)
                    adresseString += cardConfidential.adresseLigne.adresseLigne6 + "\n";
            }

            adresse.setText(adresseString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_code_confidential_forgotten, container, false);
        cancelButton = view.findViewById(R.id.cancelButton);
        validButton = view.findViewById(R.id.validButton);
        changeAdressButton = view.findViewById(R.id.changeAdressButton);
        title = view.findViewById(R.id.title);
        titulaire = view.findViewById(R.id.titulaire);
        adresse = view.findViewById(R.id.adresse);
        mLoadingView = view.findViewById(R.id.loadingView);
        changeAdressButton.setOnClickListener(this);
        validButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The address request is made only when a card was passed in; otherwise no loading view is
        // shown and the screen stays blank.
        if (card != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            // The lookup is keyed by the card's account number rather than its card number.
            CardManager.getAdresse(card.numeroCompte, new Callback<CardConfidential>() {
                @Override
                public void success(CardConfidential cardConfidential) {
                    // The loading view is hidden before updateDisplay runs, so it is cleared
                    // whether or not the result is null.
                    if (mLoadingView != null){
                        mLoadingView.setVisibility(View.GONE);
                    }
                    updateDisplay(cardConfidential);

                }

                @Override
                public void failure(BREDError error) {
                    // On failure the loading view is only hidden; no error is shown and the fields
                    // stay empty.
                    if (mLoadingView != null){
                        mLoadingView.setVisibility(View.GONE);
                    }
                }
            });

        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                getActivity().onBackPressed();
                break;
            case R.id.validButton:
                // The request is sent only after the user taps Oui; the Non button gets a null
                // listener, so it just dismisses the dialog.
                AlertDialogBuilder.createCancelableAlertDialog(getActivity(),
                        "Confirmation",
                        "Je confirme ma demande de code confidentiel",
                        "Oui",
                        "Non",
                        (dialog, which) -> {
                                mLoadingView.setVisibility(View.VISIBLE);
                                // The request carries mPosition, the position given at creation,
                                // and not the card object itself.
                                CardManager.demandeCodeConfidentiel(mPosition, new Callback<Object>() {

                                    @Override
                                    public void success(Object objectBase) {
                                        // Safety.isSafeFragment guards the view update, because
                                        // the response may arrive after the fragment has left the
                                        // screen.
                                        if (Safety.isSafeFragment(CardConfidentialCodeFragment.this)){
                                            mLoadingView.setVisibility(View.GONE);
                                        }

                                        // Without an activity no dialog can be built, so the
                                        // result is dropped silently.
                                        if (getActivity() == null) return;
                                        AlertDialogBuilder.createCancelableAlertDialog(getActivity(),
                                                "Modification",
                                                "Votre demande a bien été prise en compte.\n\nRetrouvez-la dans la rubrique \"Suivi de mes demandes\"",
                                                "Suivi de mes demandes",
                                                "Retour",
                                                (dialog1, which1) -> {
                                                    // Navigation to the pending-demands menu goes
                                                    // through MainActivity's static thisRef and is
                                                    // skipped when that reference is null.
                                                    MainActivity mainActivity = MainActivity.thisRef;
                                                    if (mainActivity != null) {
                                                        mainActivity.setSelectedItem(MenuItemKey.PENDING_DEMAND);
                                                    }
                                                },
                                                (dialog1, which1) -> getActivity().onBackPressed());
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        if (Safety.isSafeFragment(CardConfidentialCodeFragment.this)){
                                            mLoadingView.setVisibility(View.GONE);
                                        }

                                        if (getActivity() == null) return;
                                        // Error code 40033 is shown as an information dialog with
                                        // the server's message and the same two choices as on
                                        // success. Any other error goes to the error manager of
                                        // the host, which must be a BREDActivity for the cast to
                                        // succeed.
                                        if (error.getErrorCode() == 40033){
                                            AlertDialogBuilder.createCancelableAlertDialog(getActivity(),
                                                    "Information",
                                                    error.getErrorMessage(),
                                                    "Suivi de mes demandes",
                                                    "Retour",
                                                    (dialog1, which1) -> {
                                                        MainActivity mainActivity = MainActivity.thisRef;
                                                        if (mainActivity != null) {
                                                            mainActivity.setSelectedItem(MenuItemKey.PENDING_DEMAND);
                                                        }
                                                    },
                                                    (dialog1, which1) -> getActivity().onBackPressed());
                                        }
                                        else{
                                            if (getActivity() != null) {
                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                            }
                                        }
                                    }
                                });
                            }
                        , null);
                break;
            case R.id.changeAdressButton:
                // The address screen is created without arguments and replaces content_frame.
                // Adding it to the back stack under this tag lets its back action return here.
                Fragment fragment = new CardConfidentialCodeAddressFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.addToBackStack("CardConfidentialCodeFragment");
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();
                break;
        }
    }
}
