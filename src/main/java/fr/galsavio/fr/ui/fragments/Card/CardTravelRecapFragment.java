/*
 * Shows a summary of a travel declaration built from the arguments set by newInstance: the date
 * range, the country names one per line, and the card holder and formatted card number. Confirming
 * sends the index, the country codes and both date strings through
 * CardManager.travelCountriesDeclare. On success, a mandatory dialog appears; its button posts a
 * CRM event tag and switches the main menu to the card section. Failures go to the host activity's
 * error manager. The bundle keys written in newInstance must match the ones read in onCreate.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;

public class CardTravelRecapFragment extends BREDFragment implements View.OnClickListener {

    private int index = 0;
    private TextView countryTV;
    private TextView date;
    private TextView titulaireTextView;
    private TextView accountNumberTextView;
    private AppCompatButton cancelButton;
    private AppCompatButton validButton;
    private LoadingView loadingView;
    private ArrayList<String> countries;
    private ArrayList<String> countryCodes;
    private String dateDebut;
    private String dateFin;
    private Card card;



    /**
     * Null lists or dates are left out of the bundle, so onCreate then reads null for them. The
     * codes parameter comes before the names parameter.
     */
    public static CardTravelRecapFragment newInstance(Card card,int index,ArrayList<String> codeCountries,ArrayList<String> countries, String dateStart, String dateEnd) {
        Bundle filters = new Bundle();
        CardTravelRecapFragment fragment = new CardTravelRecapFragment();
        filters.putInt("KEY_INDEX",index);
        filters.putSerializable("CARD",card);
        if (countries != null)
            filters.putStringArrayList("KEY_COUNTRIES", countries);
        if (codeCountries != null)
            filters.putStringArrayList("KEY_COUNTRIES_IDS", codeCountries);
        if (dateStart != null)
            filters.putString("KEY_DATESTART", dateStart);
        if (dateEnd != null)
            filters.putString("KEY_DATEEND", dateEnd);
        fragment.setArguments(filters);

        return fragment;
    }

    public CardTravelRecapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle filters = getArguments();
        if (filters != null){
            // The card is read with the untyped get and cast back to Card.
            card = (Card) filters.get("CARD");
            index = filters.getInt("KEY_INDEX");
            countryCodes = filters.getStringArrayList("KEY_COUNTRIES_IDS");
            countries = filters.getStringArrayList("KEY_COUNTRIES");
            dateDebut = filters.getString("KEY_DATESTART");
            dateFin = filters.getString("KEY_DATEEND");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_travel_recap, container, false);
        cancelButton = view.findViewById(R.id.cancelButton);
        validButton = view.findViewById(R.id.validButton);
        loadingView = view.findViewById(R.id.loading);
        countryTV = view.findViewById(R.id.countryTV);
        date = view.findViewById(R.id.date);
        titulaireTextView = view.findViewById(R.id.titulaireTextView);
        accountNumberTextView = view.findViewById(R.id.accountNumberTextView);
        cancelButton.setOnClickListener(this);
        validButton.setOnClickListener(this);
        date.setText("du "+dateDebut +"  au "+dateFin);
        // Each name gets its own line with a "- " prefix; for example, ["Italie", "Espagne"]
        // becomes "- Italie\n- Espagne\n".
        if(countries != null){
            String contr = "";
            for (String country: countries) {
                contr += "- "+country+"\n";
            }
            countryTV.setText(contr);
        }
        if(card != null){
            titulaireTextView.setText(card.titulaire);
            accountNumberTextView.setText(card.numeroFormat);
        }
        return view;
    }

    /**
     * Shows the loader, sends the declaration and stops the loader on either outcome. Only the
     * country codes are sent; the names are used for display only.
     */
    private void travelCountriesDeclare(){
        loaderStart();
        new CardManager().travelCountriesDeclare(index,countryCodes,dateDebut,dateFin, new Callback<Object>() {
            @Override
            public void success(Object o) {
                loaderStop();
                // The navigation runs only when the user dismisses the dialog, and it is skipped
                // when the static MainActivity.thisRef is null.
                AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information", "La Banque Exemple vous confirme la réception de votre demande.\nUn mail de confirmation vous sera envoyé dans votre messagerie Banque Exemple.", (dialog, which) -> {
                    CRMManager.postEventTag("voyageetape2");
                    if (MainActivity.thisRef != null) {
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();
                // Errors are only reported when Safety.isSafeFragment accepts this fragment and an
                // activity is still attached.
                if (Safety.isSafeFragment(CardTravelRecapFragment.this)) {
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.validButton: {
                // Each press sends a new request.
                travelCountriesDeclare();
                break;
            }
        }
    }

    private void loaderStart() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startSpinner();
        }
    }

    private void loaderStop() {
        if (loadingView != null) {

            loadingView.setVisibility(View.GONE);
            loadingView.stopSpinner();
        }
    }
}
