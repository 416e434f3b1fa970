/*
 * Collects the user's identity details (name, first name, account number, birth date and either a
 * birth department or a birth country) and sends a password recovery request once a SafetyNet
 * reCAPTCHA check passes. The Google API client is connected in onCreate and disconnected in
 * onDestroy, and onStart loads the country and department lists that fill the two combos. The send
 * button runs checkInfos, which puts each valid field into params and calls checkCaptcha only when
 * nothing is missing. A successful captcha adds its token and calls recupIdentifiant, which adds
 * the birthplace and asks for confirmation before UserManager.recupMotDePasse receives params.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import fr.galsavio.fr.ui.activities.BREDActivity;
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

public class RetrievePasswordFragment extends BREDFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private LoadingView loadingView;
    private EditText nameEditText;
    private EditText firstNameEditText;
    private EditText accountNumberEditText;
    private BREDCompoundDate birthDate;
    private BREDCompoundCombo birthDepartment;
    private BREDCompoundCombo birthCountry;
    /**
     * Request body filled in three steps: checkInfos adds the identity fields, checkCaptcha adds
     * captchaResponse, and recupIdentifiant adds the birthplace entry and typeRecherche. The same
     * map is reused for every attempt made while the fragment lives.
     */
    private HashMap<String, Object> params = new HashMap<>();

    /**
     * Both stay null until getDepartementsPays succeeds, and the combo listeners ignore picks
     * while they are null. countryList is later replaced by a reordered copy, so its indexes match
     * the combo labels.
     */
    private List<RetrieveIdInfos> departmentList;
    private List<RetrieveIdInfos> countryList;

    /**
     * Last items picked in the combos; recupIdentifiant reads them to build the code/libelle map
     * sent as the birthplace.
     */
    private RetrieveIdInfos countrySelected;
    private RetrieveIdInfos departmentSelected;

    /**
     * Used by checkCaptcha for verifyWithRecaptcha; its lifetime is tied to onCreate and
     * onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create an instance of GoogleAPIClient.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
        // SafetyNet.API must be added here for verifyWithRecaptcha to work on this client; the
        // fragment itself receives the connection callbacks.
        builder.addApi(SafetyNet.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mGoogleApiClient = builder.build();
        // connect() returns at once; the outcome is reported later through onConnected,
        // onConnectionSuspended or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        // Disconnecting before super.onDestroy pairs with the connect in onCreate.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_retrieve_password, container, false);

        nameEditText = view.findViewById(R.id.nameEditText);
        firstNameEditText = view.findViewById(R.id.firstNameEditText);
        accountNumberEditText = view.findViewById(R.id.accountNumberEditText);

        birthDepartment = view.findViewById(R.id.birthDepartment);
        // Picking a department forces the country combo to index 0, which is the entry moved to
        // the front by getCountryInfos. recupIdentifiant then takes its department branch.
        birthDepartment.setComboListener(position -> {
            if (departmentList != null) {
                departmentSelected = departmentList.get(position);
                if (departmentSelected != null) {
                    birthCountry.setSelectedIndex(0);
                }
            }
        });
        birthCountry = view.findViewById(R.id.birthCountry);
        // Any country other than index 0 clears the department (index -1) and hides its combo. For
        // example picking index 3 leaves department at -1, and checkInfos no longer asks for one.
        birthCountry.setComboListener(position -> {
            if (countryList != null) {
                countrySelected = countryList.get(position);
                if (position != 0) {
                    birthDepartment.setSelectedIndex(-1);
                    birthDepartment.setVisibility(View.GONE);
                } else {
                    birthDepartment.setVisibility(View.VISIBLE);
                }
            }
        });

        birthDate = view.findViewById(R.id.birthDate);
        birthDate.setFragmentManager(getFragmentManager());

        AppCompatButton nextButton = view.findViewById(R.id.sendButton);
        nextButton.setOnClickListener(v -> checkInfos());

        Button adviserButton = view.findViewById(R.id.linkAdvisor);
        // OR-ing the flag adds underlining while keeping the button's other paint flags.
        adviserButton.setPaintFlags(adviserButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        adviserButton.setText("Besoin d'aide ? Appeler un conseiller en ligne");
        adviserButton.setOnClickListener(v -> {
            App.getSharedInstance().sendScreenName("Conseiller Screen");
            startActivity(new Intent(getActivity(), HelpActivity.class));
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the lists are fetched again each time the fragment becomes
        // visible.
        getCountryInfos();
    }

    private void getCountryInfos() {
        // The loading overlay is added only when both activity and view exist; the callbacks check
        // loadingView for null before closing it.
        if (getActivity() != null) {
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        new UserManager().getDepartementsPays(new Callback<RetrieveIdInfos>() {
            @Override
            public void success(RetrieveIdInfos myObject) {
                countryList = myObject.listePays;
                departmentList = myObject.listeDepartements;

                if (loadingView != null) {
                    loadingView.close();
                }

                if (countryList != null) {
                    ArrayList<String> countries = new ArrayList<>();
                    ArrayList<RetrieveIdInfos> orderedCountries = new ArrayList<>();

                    // A country whose libelle equals "france" ignoring case is moved to index 0 of
                    // the combo labels, and countryList is reordered the same way. The combo
                    // listener reads countryList.get(position), so label and selected item match.
                    for (RetrieveIdInfos country : countryList) {
                        // For example libelles [Belgique, France, Italie] give [France, Belgique,
                        // Italie]. If more than one entry matches, the last one found ends up at
                        // index 0.
                        if (country.libelle.equalsIgnoreCase("france")) {
                            countries.add(0, country.libelle);
                            orderedCountries.add(0, country);
                        } else {
                            countries.add(country.libelle);
                            orderedCountries.add(country);
                        }
                    }
                    countryList = orderedCountries;
                    birthCountry.setValues(countries);
                }

                if (departmentList != null) {
                    ArrayList<String> departments = new ArrayList<>();
                    for (RetrieveIdInfos department : departmentList) {
                        // Each label is the code followed by the libelle, e.g. code "75" and
                        // libelle "Paris" give "75 Paris"; indexes stay aligned with
                        // departmentList.
                        departments.add(department.code + " " + department.libelle);
                    }
                    birthDepartment.setValues(departments);
                }

            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }

                // On failure both lists stay null, the combos get no values and the error goes to
                // the app-wide error manager.
                App.getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Every empty field adds one line to messageError and one to errorCount, and every filled one
     * is stored in params. The birth date counts as empty when no date is chosen.
     */
    private void checkInfos() {
        String name = nameEditText.getEditableText().toString();
        String firstName = firstNameEditText.getEditableText().toString();
        String accountNumber = accountNumberEditText.getEditableText().toString();

        int department = birthDepartment.getSelectedIndex();
        int country = birthCountry.getSelectedIndex();
        int errorCount = 0;
        Calendar calendar = null;
        String birthDate = "";
        // The assignment inside the condition keeps the Calendar only if the widget returns one;
        // for example 5 March 1990 becomes "05/03/1990".
        if (this.birthDate != null && (calendar = this.birthDate.getCompoundValue()) != null) {
            birthDate = DateFormatter.format("dd/MM/yyyy", calendar.getTime());
        }
        String messageError = "";

        if (name.isEmpty()) {
            nameEditText.setError("Nom manquant");
            messageError += "- " + "Nom" + "\n";
            errorCount++;
        } else {
            nameEditText.setError(null);
            params.put("nom", name);
        }

        if (firstName.isEmpty()) {
            firstNameEditText.setError("Prénom manquant");
            messageError += "- " + "Prénom" + "\n";
            errorCount++;
        } else {
            firstNameEditText.setError(null);
            params.put("prenom", firstName);
        }

        if (accountNumber.isEmpty()) {
            accountNumberEditText.setError("Numéro de compte manquant");
            messageError += "- " + "Numéro de compte" + "\n";
            errorCount++;
        } else {
            accountNumberEditText.setError(null);
            params.put("numeroCompte", accountNumber);
        }

        if (birthDate.isEmpty()) {
            messageError += "- " + "Date de naissance" + "\n";
            errorCount++;
        } else {
            params.put("dateNaissance", birthDate);
        }

        // A country index below 0 means no country chosen. A department is required only when
        // index 0 is chosen: country 0 with department -1 reports "Département de naissance".
        if (country < 0) {
            messageError += "- " + "Pays de naissance" + "\n";
            errorCount++;
        } else if (country == 0 && department < 0) {
            messageError += "- " + "Département de naissance" + "\n";
            errorCount++;
        }

        // messageError is empty exactly when errorCount is 0, so the captcha step runs only when
        // every field is filled.
        if (!messageError.isEmpty()) {
            messageError = "Vous devez renseigner les champs suivant :" + "\n" + messageError;
            displayMessage(messageError, errorCount + 1);
        } else {
            checkCaptcha();
        }
    }

    /**
     * Shows message as a long Snackbar with a red background, anchored on relative_content and
     * wrapped in a white font tag parsed by Html.fromHtml. getView() must be non-null when this is
     * called.
     */
    private void displayMessage(String message, int errorCount) {
        int backColor = ContextCompat.getColor(getContext(), R.color.ec_red);

        if (message != null) {
            Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.relative_content), Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            int textColor = ContextCompat.getColor(getContext(), R.color.white);

            snackbarView.setBackgroundColor(backColor);
            snackbar.show();
        }
    }

    /**
     * Adds the birthplace to params: country index 0 sends departementNaissance with typeRecherche
     * "D", any other index sends paysNaissance with "P". It then shows a confirmation dialog that
     * cannot be dismissed by tapping outside.
     */
    private void recupIdentifiant() {
        if (params != null) {
            int country = birthCountry.getSelectedIndex();
            // Reads the combo's current index rather than countrySelected to choose between
            // department and country search.
            if (country == 0) {
                if (departmentSelected != null) {
                    HashMap<String, Object> departmentParams = new HashMap<>();
                    departmentParams.put("code", departmentSelected.code);
                    departmentParams.put("libelle", departmentSelected.libelle);

                    params.put("departementNaissance", departmentParams);
                    params.put("typeRecherche", "D");
                }
            } else {
                if (countrySelected != null) {
                    HashMap<String, Object> countryParams = new HashMap<>();
                    countryParams.put("code", countrySelected.code);
                    countryParams.put("libelle", countrySelected.libelle);

                    params.put("paysNaissance", countryParams);
                    params.put("typeRecherche", "P");
                }
            }
        }

        if (getActivity() != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(getResources().getString(R.string.retrieve_password_resume));
            alertDialog.setTitle("Récupération de votre mot de passe");
            alertDialog.setCancelable(false);

            alertDialog.setNeutralButton("Joindre un conseiller", (dialog, which) -> {
                App.getSharedInstance().sendScreenName("Conseiller Screen");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    startActivity(new Intent(getActivity(), HelpActivity.class));
                }
            });

            // Confirm shows the overlay on App.getCurrentActivity() and sends params. On success a
            // back press leaves the screen, or the dialog is dismissed when the fragment is
            // detached. On failure the error goes to the host activity's error manager.
            alertDialog.setPositiveButton("Confirmer", (dialog, which) -> {
                if (App.getCurrentActivity() != null) {
                    loadingView = new LoadingView(App.getCurrentActivity());
                    if (getView() != null) {
                        ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }

                new UserManager().recupMotDePasse(params, new Callback<Object>() {
                    @Override
                    public void success(Object myObject) {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        } else {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            });

            // Cancel only closes the dialog; params keep their values for the next attempt.
            alertDialog.setNegativeButton("Annuler", (dialog, which) -> {
            });

            if (Safety.isSafeFragment(this)) {
                alertDialog.create().show();
            }
        }
    }

    /**
     * A successful status with a non-empty token stores the token as captchaResponse and goes on
     * to recupIdentifiant. A successful status with an empty token does nothing, and a failed or
     * null status shows an alert when an activity is attached.
     */
    private void checkCaptcha() {
        SafetyNet.SafetyNetApi.verifyWithRecaptcha(mGoogleApiClient, "YOUR_RECAPTCHA_SITE_KEY")
            .setResultCallback(response -> {
                Status status = response.getStatus();

                if ((status != null) && status.isSuccess()) {
                    if (!response.getTokenResult().isEmpty()) {
                        final String userResponseToken = response.getTokenResult();
                        params.put("captchaResponse", userResponseToken);
                        recupIdentifiant();
                    }
                } else {
                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande",
                                "Une erreur est survenue durant la connexion avec le service reCAPTCHA.", null);
                    }
                }
            });
    }

    /**
     * A suspended connection makes the fragment leave the screen through a back press.
     */
    @Override public void onConnectionSuspended(int i) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (Safety.isSafeFragment(this)) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande",
                    "Une erreur est survenue durant la connexion avec le service reCAPTCHA.", null);
        }
    }

    /**
     * Nothing waits for the connection to complete; checkCaptcha uses the client directly.
     */
    @Override public void onConnected(@Nullable Bundle bundle) {
    }
}
