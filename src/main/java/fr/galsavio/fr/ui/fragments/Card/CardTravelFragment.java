/*
 * Collects a card travel declaration and hands it to a recap screen. When the view is created, the
 * country list is fetched through CardManager and its names fill five country combos. The add
 * button reveals those combos one at a time. The validate button checks both dates and requires at
 * least one chosen country, then pushes CardTravelRecapFragment. That fragment receives the chosen
 * names and codes, the dates as dd/MM/yyyy strings, and the card and index read from this
 * fragment's arguments. The fetched list is kept in mCountries, and validation maps each combo's
 * selected position back into it.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardCountry;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;
import java.util.Calendar;

public class CardTravelFragment extends BREDFragment implements View.OnClickListener {

    /**
     * Number of country combos revealed so far, from 0 to 5; displayCountrySelectors uses it to
     * pick the next combo to show.
     */
    private int indexCountry = 0;
    /**
     * Read from the arguments and passed unchanged to the recap, which sends it with the
     * declaration request.
     */
    private int index = 0;
    private AppCompatButton cancelButton;
    private AppCompatButton validButton;
    private AppCompatButton addButton;
    private LoadingView loadingView;
    private BREDCompoundCombo country1Combo;
    private BREDCompoundCombo country2Combo;
    private BREDCompoundCombo country3Combo;
    private BREDCompoundCombo country4Combo;
    private BREDCompoundCombo country5Combo;

    private BREDCompoundDate dateStartCombo;
    private BREDCompoundDate dateEndCombo;
    /**
     * Same order as the names given to every combo, so selected position i in any combo refers to
     * mCountries.get(i).
     */
    private ArrayList<CardCountry> mCountries;
    private Card card;

    public CardTravelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, index stays 0 and card stays null, and both are still forwarded to
        // the recap.
        if (getArguments() != null) {
            index = getArguments().getInt("index");
            card = (Card) getArguments().getSerializable("card");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_travel, container, false);
        dateStartCombo = view.findViewById(R.id.dateStartCombo);
        dateEndCombo = view.findViewById(R.id.dateEndCombo);
        country1Combo = view.findViewById(R.id.country1Combo);
        country2Combo = view.findViewById(R.id.country2Combo);
        country3Combo = view.findViewById(R.id.country3Combo);
        country4Combo = view.findViewById(R.id.country4Combo);
        country5Combo = view.findViewById(R.id.country5Combo);
        cancelButton = view.findViewById(R.id.cancelButton);
        validButton = view.findViewById(R.id.validButton);
        addButton = view.findViewById(R.id.addButton);
        loadingView = view.findViewById(R.id.loadingView);
        cancelButton.setOnClickListener(this);
        validButton.setOnClickListener(this);
        // Both date fields start with no selected date, so validation stops with an alert until
        // the user picks a start and an end.
        dateStartCombo.setFragmentManager(getFragmentManager());
        dateStartCombo.setSelectedDate(null);
        dateEndCombo.setFragmentManager(getFragmentManager());
        dateEndCombo.setSelectedDate(null);
        addButton.setOnClickListener(v -> displayCountrySelectors());
        // The fetch runs each time the view is created, for example when returning from the back
        // stack, and refills every combo.
        getCountries();
        return view;
    }

    /**
     * Shows the loader, requests the country list and stops the loader on either outcome. Views
     * are only touched when Safety.isSafeFragment accepts this fragment, because the reply arrives
     * asynchronously.
     */
    private void getCountries() {
        loaderStart();
        new CardManager().getCountries(new Callback<ArrayList<CardCountry>>() {
            @Override
            public void success(ArrayList<CardCountry> cardCountries) {
                loaderStop();
                if (Safety.isSafeFragment(CardTravelFragment.this)) {
                    // Stored even when null, in which case validation takes its else branch and
                    // shows only a toast.
                    mCountries = cardCountries;
                    if(cardCountries != null){
                        // Names are added in list order, which keeps combo positions aligned with
                        // mCountries.
                        ArrayList<String> countrieNames = new ArrayList<>();
                        for (CardCountry cardCountry: cardCountries) {
                            countrieNames.add(cardCountry.libellePays);
                        }
                        country1Combo.setValues(countrieNames);
                        // -1 means no selection; validation skips any combo whose index is
                        // negative, including combos that were never revealed.
                        country1Combo.setSelectedIndex(-1);
                        country2Combo.setValues(countrieNames);
                        country2Combo.setSelectedIndex(-1);
                        country3Combo.setValues(countrieNames);
                        country3Combo.setSelectedIndex(-1);
                        country4Combo.setValues(countrieNames);
                        country4Combo.setSelectedIndex(-1);
                        country5Combo.setValues(countrieNames);
                        country5Combo.setSelectedIndex(-1);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();
                if (Safety.isSafeFragment(CardTravelFragment.this)) {
                    // Errors are reported through the host activity's error manager, which
                    // requires the host to be a BREDActivity.
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * codeCountries goes into the recap's codes slot and countries into its names slot, matching
     * the parameter order of newInstance. The recap is added on top of this fragment and put on
     * the back stack, so going back shows this form with its selections intact.
     */
    private void travelCountriesDeclare(ArrayList<String> countries, ArrayList<String> codeCountries, String dateStart, String dateEnd) {
        CardTravelRecapFragment recapFragment = CardTravelRecapFragment.newInstance(card,index, codeCountries, countries, dateStart, dateEnd);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("cardTravelRecapFragment");
        transaction.add(R.id.fragment_container, recapFragment);
        transaction.commit();
    }

    /**
     * Each press reveals the next hidden combo. The fifth press also hides the add button, and any
     * later press falls to default and does nothing. For example, three presses show combos 1 to 3
     * and leave indexCountry at 3.
     */
    private void displayCountrySelectors(){
        switch (indexCountry){
            case 0:
                country1Combo.setVisibility(View.VISIBLE);
                indexCountry++;
                break;
            case 1:
                country2Combo.setVisibility(View.VISIBLE);
                indexCountry++;
                break;
            case 2:
                indexCountry++;
                country3Combo.setVisibility(View.VISIBLE);
                break;
            case 3:
                country4Combo.setVisibility(View.VISIBLE);
                indexCountry++;

                break;
            case 4:
                country5Combo.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                indexCountry++;
                break;

            default:
                break;
        }
    }

    /**
     * Gathers the valid selections in combo order, from 1 to 5, then runs the checks in a fixed
     * order: start date present, end date present, start not after end, start not before today,
     * and at least one country. The first failing check shows an alert and returns. The same
     * country chosen in two combos is added twice.
     */
    private void validation() {

        if (mCountries != null) {
            ArrayList<String> countrieNames = new ArrayList<>();
            ArrayList<String> countrieCodes = new ArrayList<>();
            boolean atLeastOneCountryIsSet = false;
            // The range check skips unset combos (-1) and any index past the end of mCountries.
            if (country1Combo.getSelectedIndex() >= 0 && country1Combo.getSelectedIndex() < mCountries.size()) {
                countrieCodes.add(mCountries.get(country1Combo.getSelectedIndex()).codeINSEE);
                countrieNames.add(mCountries.get(country1Combo.getSelectedIndex()).libellePays);
                atLeastOneCountryIsSet = true;
            }
            if (country2Combo.getSelectedIndex() >= 0 && country2Combo.getSelectedIndex() < mCountries.size()) {
                countrieCodes.add(mCountries.get(country2Combo.getSelectedIndex()).codeINSEE);
                countrieNames.add(mCountries.get(country2Combo.getSelectedIndex()).libellePays);
                atLeastOneCountryIsSet = true;
            }
            if (country3Combo.getSelectedIndex() >= 0 && country3Combo.getSelectedIndex() < mCountries.size()) {
                countrieCodes.add(mCountries.get(country3Combo.getSelectedIndex()).codeINSEE);
                countrieNames.add(mCountries.get(country3Combo.getSelectedIndex()).libellePays);
                atLeastOneCountryIsSet = true;
            }
            if (country4Combo.getSelectedIndex() >= 0 && country4Combo.getSelectedIndex() < mCountries.size()) {
                countrieCodes.add(mCountries.get(country4Combo.getSelectedIndex()).codeINSEE);
                countrieNames.add(mCountries.get(country4Combo.getSelectedIndex()).libellePays);
                atLeastOneCountryIsSet = true;
            }
            if (country5Combo.getSelectedIndex() >= 0 && country5Combo.getSelectedIndex() < mCountries.size()) {
                countrieCodes.add(mCountries.get(country5Combo.getSelectedIndex()).codeINSEE);
                countrieNames.add(mCountries.get(country5Combo.getSelectedIndex()).libellePays);
                atLeastOneCountryIsSet = true;
            }

            if (dateStartCombo.getCompoundValue() == null) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez renseigner une date de début.", null);
                return;
            }
            // The date is formatted before the time fields are cleared; the dd/MM/yyyy pattern
            // carries no time, so the resulting string is the same either way.
            String dateStart = DateFormatter.format("dd/MM/yyyy", dateStartCombo.getCompoundValue().getTime());
            if (dateEndCombo.getCompoundValue() == null) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez renseigner une date de fin.", null);
                return;
            }
            String dateEnd = DateFormatter.format("dd/MM/yyyy", dateEndCombo.getCompoundValue().getTime());
            if (dateStartCombo.getCompoundValue() != null && dateEndCombo.getCompoundValue() != null) {
                Calendar dateDebutBooking = dateStartCombo.getCompoundValue();
                Calendar dateFinBooking = dateEndCombo.getCompoundValue();
                // Start, end and now are all set to midnight, so the comparisons below are by
                // calendar day only. A start chosen as today at 15:00 would otherwise not count as
                // the same day as now.
                dateFinBooking.set(Calendar.SECOND, 0);
                dateFinBooking.set(Calendar.MINUTE, 0);
                dateFinBooking.set(Calendar.MILLISECOND, 0);
                dateFinBooking.set(Calendar.HOUR, 0);
                dateFinBooking.set(Calendar.HOUR_OF_DAY, 0);
                dateDebutBooking.set(Calendar.SECOND, 0);
                dateDebutBooking.set(Calendar.MINUTE, 0);
                dateDebutBooking.set(Calendar.MILLISECOND, 0);
                dateDebutBooking.set(Calendar.HOUR, 0);
                dateDebutBooking.set(Calendar.HOUR_OF_DAY, 0);
                Calendar now = Calendar.getInstance();
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.MILLISECOND, 0);
                now.set(Calendar.HOUR, 0);
                now.set(Calendar.HOUR_OF_DAY, 0);
                // after is strict, so a start equal to the end passes. For example, a start on the
                // 10th and an end on the 8th is rejected.
                if (dateDebutBooking.after(dateFinBooking)) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "La date de début ne peut se trouver après la date de fin.", null);
                    return;
                } else if (dateDebutBooking.before(now)) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "La date de début ne peut être inférieur à aujourd'hui.", null);
                    return;
                }
            }

            // The country check comes after the date checks, so date errors are always reported
            // first.
            if(!atLeastOneCountryIsSet){
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez renseigner au moins une destination.", null);
                return;
            }
            travelCountriesDeclare(countrieNames, countrieCodes, dateStart, dateEnd);
        } else {
            Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The add button is not handled here, because it has its own lambda set in onCreateView.
        switch (v.getId()) {
            case R.id.cancelButton: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.validButton: {
                validation();
                break;
            }
        }
    }

    /**
     * The null check lets the loader helpers run even if loadingView was not found in the layout.
     */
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
