/*
 * Lets a user recover a forgotten identifier by filling in name, first name, account number, birth
 * date and a birth country or department, then passing a reCAPTCHA check. A Google API client with
 * the SafetyNet API is built and connected in onCreate. onStart loads the country and department
 * lists. The send button then runs this chain: checkInfos validates the fields, checkCaptcha gets
 * a reCAPTCHA token, and recupIdentifiant sends the request. All three methods add entries to the
 * shared params map. When the request succeeds, that map, with the returned identifier added, goes
 * to the registered listener.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.material.snackbar.Snackbar;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.RetrieveIdInfos;
import fr.galsavio.fr.ui.activities.HelpActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the connection callbacks so that a suspended or failed SafetyNet connection can be
 * reported to the listener.
 */
public class RetrieveIdFragment extends BREDFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Receives the final result; it stays null until setRetrieveIdDialogListener is called, and
     * then success and failure are simply dropped.
     */
    private RetrieveIdDialogListener mListener;
    private EditText nameEditText;
    private LoadingView loadingView;
    private EditText firstNameEditText;
    private EditText accountNumberEditText;
    private BREDCompoundCombo birthDepartment;
    private BREDCompoundCombo birthCountry;
    private BREDCompoundDate birthDate;

    /**
     * Holds the server's country list, reordered in getCountryInfos so that each combo index
     * matches the same list index.
     */
    private List<RetrieveIdInfos> countryList;
    private List<RetrieveIdInfos> departmentList;
    /**
     * Set by the combo listeners in onCreateView and read by recupIdentifiant to build the birth
     * place entry.
     */
    private RetrieveIdInfos countrySelected;
    private RetrieveIdInfos departmentSelected;


    /**
     * Contract for the host. onSuccess receives the full request map plus an "identifier" entry;
     * onFailure receives an empty string on connection problems.
     */
    public interface RetrieveIdDialogListener {
        void onSuccess(HashMap<String, Object> params);
        void onFailure(String error);
    }

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request body built across checkInfos, checkCaptcha and recupIdentifiant; entries from
     * earlier attempts stay in the map.
     */
    private HashMap<String, Object> params = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client must exist before checkCaptcha runs, because verifyWithRecaptcha is called on
        // it.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
        builder.addApi(SafetyNet.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mGoogleApiClient = builder.build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        // Releases the client connected in onCreate.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // In the fragment lifecycle onCreateView runs before onStart, so the combos and loading
        // view are already bound when the lists arrive.
        getCountryInfos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_retrieve_id, container, false);
        nameEditText = (EditText) view.findViewById(R.id.nameEditText);
        loadingView = (LoadingView) view.findViewById(R.id.loadingViewId);
        firstNameEditText = (EditText) view.findViewById(R.id.firstNameEditText);
        accountNumberEditText = (EditText) view.findViewById(R.id.accountNumberEditText);
        birthDepartment = (BREDCompoundCombo) view.findViewById(R.id.birthDepartment);
        // Picking a department forces the country combo to index 0, which is France after the
        // reordering, so the two choices stay consistent.
        birthDepartment.setComboListener(index -> {
            if (departmentList != null) {
                departmentSelected = departmentList.get(index);
                if (departmentSelected != null) {
                    birthCountry.setSelectedIndex(0);
                }
            }
        });
        birthCountry = (BREDCompoundCombo) view.findViewById(R.id.birthCountry);
        // Index 0 (France) needs a department, so the department combo is shown; any other country
        // clears the department choice with -1 and hides the combo.
        birthCountry.setComboListener(index -> {
            if (countryList != null) {
                countrySelected = countryList.get(index);
                if (index != 0) {
                    birthDepartment.setSelectedIndex(-1);
                    birthDepartment.setVisibility(View.GONE);
                } else {
                    birthDepartment.setVisibility(View.VISIBLE);
                }
            }
        });
        birthDate = (BREDCompoundDate)view.findViewById(R.id.birthDate);
        // The date component needs the fragment manager, presumably to show its picker dialog.
        birthDate.setFragmentManager(getFragmentManager());
        AppCompatButton sendButton = (AppCompatButton) view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(clickedView ->
                checkInfos()
        );
        AppCompatButton linkAdvisor = (AppCompatButton) view.findViewById(R.id.linkAdvisor);
        linkAdvisor.setPaintFlags(linkAdvisor.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        linkAdvisor.setText("Besoin d'aide ? Appeler un conseiller en ligne");
        linkAdvisor.setOnClickListener(clickedView -> {
            App.getSharedInstance().sendScreenName("Conseiller Screen");
            Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
            startActivity(helpIntent);
        });
        return view;
    }

    /**
     * Fetches countries and departments in one call and fills both combos. On failure the error
     * goes to the app-wide error manager and the combos stay empty.
     */
    private void getCountryInfos() {
        if (loadingView != null) {
            loadingView.start();
        }
        new UserManager().getDepartementsPays(new Callback<RetrieveIdInfos>() {
            @Override
            public void success(RetrieveIdInfos response) {
                countryList = response.listePays;
                departmentList = response.listeDepartements;
                if (loadingView != null) {
                    loadingView.close();
                }
                if (countryList != null) {
                    ArrayList<String> countriesLibelles = new ArrayList<>();
                    ArrayList<RetrieveIdInfos> orderedCountries = new ArrayList<>();
                    // Moves any entry whose label is "france" (case ignored) to the front of both
                    // lists. For example [Allemagne, France, Italie] becomes [France, Allemagne,
                    // Italie], so index 0 always means France when the list contains it.
                    for (RetrieveIdInfos country : countryList) {
                        if (country.libelle.equalsIgnoreCase("france")) {
                            countriesLibelles.add( 0,country.libelle);
                            orderedCountries.add(0, country);
                        } else {
                            countriesLibelles.add(country.libelle);
                            orderedCountries.add(country);
                        }

                    }
                    // Replacing the list keeps countryList indices aligned with the labels given
                    // to the combo.
                    countryList = orderedCountries;
                    birthCountry.setValues(countriesLibelles);
                }
                if (departmentList != null) {
                    ArrayList<String> departmentsLibelles = new ArrayList<>();
                    for (RetrieveIdInfos department : departmentList) {
                        // Labels combine code and name, e.g. code "75" and libelle "Paris" give
                        // "75 Paris".
                        departmentsLibelles.add(department.code+" "+department.libelle);
                    }
                    birthDepartment.setValues(departmentsLibelles);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                App.getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Collects every missing field into one message instead of stopping at the first. Valid values
     * are put into params right away; the captcha step starts only when nothing is missing.
     */
    private void checkInfos() {
        String name = nameEditText.getEditableText().toString();
        String firstname = firstNameEditText.getEditableText().toString();
        String accountNb = accountNumberEditText.getEditableText().toString();
        int departmentPosition = birthDepartment.getSelectedIndex();
        int countryPosition = birthCountry.getSelectedIndex();
        Calendar date = null;
        String dateValue= "";
        if (birthDate != null) {
            date = birthDate.getCompoundValue();
            if (date != null) {
                // A date of 5 March 1990 becomes "05/03/1990"; without a date, dateValue stays
                // empty and counts as missing.
                dateValue = DateFormatter.format("dd/MM/yyyy", date.getTime());
    }
}

        String message = "";

        if(name.isEmpty()) {
            message += "- Nom\n";
            nameEditText.setError("Nom manquant");
        } else {
            nameEditText.setError(null);
            params.put("nom", name);
        }
        if(firstname.isEmpty()) {
            message += "- Prénom\n";
            firstNameEditText.setError("Prénom manquant");
        } else {
            firstNameEditText.setError(null);
            params.put("prenom", firstname);
        }
        if (accountNb.isEmpty()) {
            message += "- Numéro de compte\n";
            accountNumberEditText.setError("Numéro de compte manquant");
        } else {
            accountNumberEditText.setError(null);
            params.put("numeroCompte", accountNb);
        }
        if (dateValue.isEmpty()) {
            message += "- Date de naissance\n";
        } else params.put("dateNaissance", dateValue);
        // A negative index means no country was chosen. Index 0 (France) also needs a department;
        // any other country skips the department check.
        if (countryPosition < 0) {
            message += "- Pays de naissance\n";
        } else if (countryPosition == 0){
                if (departmentPosition < 0) {
                    message += "- Département de naissance\n";
                }
            }
        String msgError = "Vous devez renseigner les champs suivant :\n";
        // For example, an empty name and date produce "Vous devez renseigner les champs suivant
        // :\n- Nom\n- Date de naissance\n".
        if (!message.isEmpty()) {
            msgError += message;
            displayMessage(msgError);
        } else {
            checkCaptcha();
        }
        
    }

    /**
     * Shows the text in white on the ec_red background in a long Snackbar. It needs a live view
     * that contains relative_content.
     */
    private void displayMessage(String msg) {
        int color = ContextCompat.getColor(getContext(), R.color.ec_red);
        if(null != msg) {
            Snackbar snackBar = Snackbar.make(getView().findViewById(R.id.relative_content),
                    Html.fromHtml("<font color=\"#ffffff\">"+msg+"</font>"), Snackbar.LENGTH_LONG);
            snackBar.getView().setBackgroundColor(color);
            snackBar.show();
        }
    }

    /**
     * Adds the birth place and then sends params. Country index 0 sends the department with
     * typeRecherche "D"; any other index sends the country with "P". If the matching selection is
     * null, neither entry is added.
     */
    private void recupIdentifiant() {
        int countryPosition = birthCountry.getSelectedIndex();
        if (params != null) {
            if (countryPosition == 0) {
                if (departmentSelected != null) {
                    HashMap<String, String> departmentHashMap = new HashMap<>();
                    departmentHashMap.put("code", departmentSelected.code);
                    departmentHashMap.put("libelle", departmentSelected.libelle);
                    params.put("departementNaissance", departmentHashMap);
                    params.put("typeRecherche", "D");
                }
            } else {
                if (countrySelected != null) {
                    HashMap<String, String> countryHashMap = new HashMap<>();
                    countryHashMap.put("code", countrySelected.code);
                    countryHashMap.put("libelle", countrySelected.libelle);
                    params.put("paysNaissance", countryHashMap);
                    params.put("typeRecherche", "P");
                }
            }
        }
        if (loadingView != null) {
            loadingView.start();
        }
        new UserManager().recupIdentifiant(params, new Callback<String>() {
            @Override
            public void success(String response) {
                if (loadingView != null) {
                    loadingView.close();
                }
                if (mListener != null) {
                    // The identifier is added to the same map, so the listener gets the submitted
                    // data and the result together.
                    params.put("identifier", response);
                    mListener.onSuccess(params);
                }

            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                // Server errors are shown in a dialog, not passed to the listener.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });

    }

    /**
     * Runs the reCAPTCHA challenge; only a successful status with a non-empty token leads on to
     * recupIdentifiant.
     */
    private void checkCaptcha() {
        SafetyNet.SafetyNetApi.verifyWithRecaptcha(mGoogleApiClient, "YOUR_RECAPTCHA_SITE_KEY")
                .setResultCallback(response -> {
                    Status status = response.getStatus();
                    if ((status != null) && status.isSuccess()) {
                        // A successful status with an empty token ends the flow with no message.
                        if (!response.getTokenResult().isEmpty()) {
                            String userResponseToken = response.getTokenResult();
                            params.put("captchaResponse", userResponseToken);
                            recupIdentifiant();
                        }
                    } else {
                        // The failure dialog appears only when Safety.isSafeFragment returns true
                        // for this fragment.
                        if (Safety.isSafeFragment(this)) {
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                                    "Échec de la demande",
                                    "Une erreur est survenue durant la connexion avec le service reCAPTCHA.",
                                    null);
                        }
                    }

                });
    }

    /**
     * Nothing needs to happen on connect, because the client is used only when the user sends the
     * form.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reports the lost connection to the host with an empty error text.
        if (mListener != null)
            mListener.onFailure("");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (mListener != null)
            mListener.onFailure("");
    }

    /**
     * A null argument is ignored, so the listener already set stays in place.
     */
    public void setRetrieveIdDialogListener(RetrieveIdDialogListener listener) {
        if (listener != null)
            mListener = listener;
    }

}
