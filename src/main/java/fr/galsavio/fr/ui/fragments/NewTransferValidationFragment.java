/*
 * Shows a read-only summary of a pending transfer and lets the user confirm it. newInstance stores
 * a CurrentTransfer and a TransferConfirmation in the argument bundle, and onCreate reads them
 * back into fields. onCreateView binds the views, fills them through displayTransferInformations,
 * and then applies the QR code flow on top. The fields must be set before the view is built,
 * because the display code only reads them. Confirming calls validTransfer, which sends
 * currentTransfer to TransferManager and, on success, turns the same screen into a receipt; cancel
 * and end both finish the host activity.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.Calendar;
import java.util.Date;

public class NewTransferValidationFragment extends BREDFragment {

    /**
     * Source of every displayed value; when it is null, displayTransferInformations writes nothing
     * and the views keep their inflated content.
     */
    private TransferConfirmation transferConfirmation = null;
    private AppCompatTextView userNameTextView;
    private AppCompatTextView debitAccountTextView;
    private AppCompatTextView creditAccountTextView;
    private AppCompatTextView amountTextView;
    private AppCompatTextView reasonTextView;
    private AppCompatTextView dateTextView;
    private LinearLayout peaContainer;
    private AppCompatTextView tarifTextView;
    private LinearLayout tarifContainer;
    private AppCompatTextView typeTextView;
    private LinearLayout oneTimeTransferLayout;

    private LinearLayout permanentTransferLayout;
    private AppCompatTextView startingDateTextView;
    private AppCompatTextView endingDateTextView;
    private AppCompatTextView periodicityTextView;
    private AppCompatTextView contrevaleur;
    private LinearLayout contrevaleurTransferLayout;

    private AppCompatButton validButton;
    private AppCompatButton cancelButton;
    private AppCompatButton endButton;
    private AppCompatTextView instantPaymentText;
    private LinearLayout buttonContainer;
    private LinearLayout successButtonContainer;
    /**
     * The object actually submitted by validTransfer; its isQrcode flag also decides whether the
     * four-step stepper and the red notice are applied.
     */
    private CurrentTransfer currentTransfer;
    private LoadingView loadingView;
    private LinearLayout deviseContainer;

    private IndexPathBredSecure stepper;
    /**
     * Filled only when the arguments carry KEY_PERIODICITY; read only in the permanent transfer
     * branch, where null or empty hides the periodicity row.
     */
    private String periodicity = null;

    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same key or onCreate
     * reads null.
     */
    public static String KEY_TRANSFER = "transfer";
    public static String KEY_TRANSFER_INFORMATIONS = "transfer_informations";
    public static String KEY_PERIODICITY = "periodicity";

    /**
     * Public no-argument constructor lets the framework recreate the fragment; its state comes
     * back through the argument bundle, not through this constructor.
     */
    public NewTransferValidationFragment() {

    }

    /**
     * Uses putSerializable, so both argument types must be Serializable; arguments set here
     * survive the fragment being recreated by the framework.
     */
    public static NewTransferValidationFragment newInstance(CurrentTransfer currentTransfer,
            TransferConfirmation transferConfirmation) {

        Bundle args = new Bundle();
        args.putSerializable(KEY_TRANSFER, currentTransfer);
        args.putSerializable(KEY_TRANSFER_INFORMATIONS, transferConfirmation);
        NewTransferValidationFragment fragment = new NewTransferValidationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("NewTransferValidFrag", "onCreate()");

        // getArguments is null when the fragment was built without newInstance; the fields then
        // stay null, nothing is displayed and validTransfer only closes the loader.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // bundle.get returns Object, so a value of another type under this key would fail at
            // the cast with a ClassCastException.
            transferConfirmation = (TransferConfirmation) bundle.get(KEY_TRANSFER_INFORMATIONS);
            currentTransfer = (CurrentTransfer) bundle.get(KEY_TRANSFER);
            periodicity = bundle.getString(KEY_PERIODICITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Log.i("NewTransferValidFrag", "onCreate()");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View transferValidationView =
                inflater.inflate(R.layout.transfer_validation, container, false);

        loadingView = transferValidationView.findViewById(R.id.loadingView);

        ImageView imageTutoHeader = transferValidationView.findViewById(R.id.imageTutoHeader);

        userNameTextView = transferValidationView.findViewById(R.id.userNameTextView);
        debitAccountTextView = transferValidationView.findViewById(R.id.debitAccountTextView);

        buttonContainer = transferValidationView.findViewById(R.id.buttonContainer);
        successButtonContainer = transferValidationView.findViewById(R.id.successButtonContainer);

        creditAccountTextView = transferValidationView.findViewById(R.id.creditAccountTextView);

        amountTextView = transferValidationView.findViewById(R.id.amountTextView);
        reasonTextView = transferValidationView.findViewById(R.id.reasonTextView);
        dateTextView = transferValidationView.findViewById(R.id.dateTextView);
        typeTextView = transferValidationView.findViewById(R.id.typeTextView);
        instantPaymentText = transferValidationView.findViewById(R.id.instantPaymentText);
        peaContainer = transferValidationView.findViewById(R.id.peaContainer);
        tarifTextView = transferValidationView.findViewById(R.id.tarifTextView);
        tarifContainer = transferValidationView.findViewById(R.id.tarifContainer);

        oneTimeTransferLayout = transferValidationView.findViewById(R.id.oneTimeTransferLayout);
        permanentTransferLayout =
                transferValidationView.findViewById(R.id.permanentTransferLayout);
        periodicityTextView = transferValidationView.findViewById(R.id.periodicityTextView);
        startingDateTextView = transferValidationView.findViewById(R.id.startingDateTextView);
        endingDateTextView = transferValidationView.findViewById(R.id.endingDateTextView);

        contrevaleur = transferValidationView.findViewById(R.id.contrevaleur);
        contrevaleurTransferLayout =
                transferValidationView.findViewById(R.id.contrevaleurTransferLayout);
        deviseContainer = transferValidationView.findViewById(R.id.deviseContainer);

        validButton = transferValidationView.findViewById(R.id.validButton);
        AppCompatButton shareButton = transferValidationView.findViewById(R.id.shareButton);
        endButton = transferValidationView.findViewById(R.id.endButton);
        cancelButton = transferValidationView.findViewById(R.id.cancelButton);

        stepper = transferValidationView.findViewById(R.id.stepper);

        // Cancel and end both close the whole host activity instead of popping back to the
        // previous step.
        cancelButton.setOnClickListener(v -> getActivity().finish());

        endButton.setOnClickListener(v -> getActivity().finish());

        validButton.setOnClickListener(v -> validTransfer());

        // Hidden unless display shows it for an instant transfer or the QR code flow below does.
        instantPaymentText.setVisibility(View.GONE);

        // Must run after every findViewById above, since it writes into those fields.
        displayTransferInformations();

        // The QR code flow runs through four steps with this screen at step 3 (zero or one based
        // depends on the stepper). The red notice is set here after display, so it overrides any
        // text choice made there; otherwise the visibility stays as the instant payment branch
        // set it.
        if (currentTransfer != null && currentTransfer.isQrcode) {
            stepper.setTotalIndex(4);
            stepper.indexTarget(3, false);
            instantPaymentText.setText(
                    "Une confirmation par authentification forte est nécessaire afin de valider votre virement.");
            instantPaymentText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            instantPaymentText.setVisibility(View.VISIBLE);
        }

        return transferValidationView;
    }

    /**
     * Picks one of three layouts: a non-null dateEcheance gives a one-time transfer, no due date
     * with isDevise gives a foreign currency transfer, and anything else is treated as permanent.
     * Account, amount, reason and PEA rows are filled first for all three.
     */
    private void displayTransferInformations() {

        if (transferConfirmation != null) {
            // Debit text is the trimmed label followed by formatAffichage on a second line; for
            // example label " Compte " with formatAffichage "123 - EUR" shows "Compte" then "123 -
            // EUR".
            String debitAccountAffichageString = "";
            if (transferConfirmation.entiteDebiteur != null &&
                    transferConfirmation.entiteDebiteur.libelle != null) {
                debitAccountAffichageString = transferConfirmation.entiteDebiteur.libelle.trim();
            }
            // Without a debtor entity the debit account text stays empty.
            String debitAccountText = transferConfirmation.entiteDebiteur == null ? debitAccountAffichageString
                    : debitAccountAffichageString.concat("\n" + transferConfirmation.entiteDebiteur.formatAffichage);
            debitAccountTextView.setText(debitAccountText);

            // entiteCrediteur is dereferenced without a null check, so a confirmation without a
            // creditor fails here. In both association branches the description, when present, is
            // added on a second line.
            String creditAccountAffichageString =
                    transferConfirmation.entiteCrediteur.libelle.trim();
            if (!transferConfirmation.association) {
                if (transferConfirmation.entiteCrediteur.description != null) {
                    creditAccountAffichageString = creditAccountAffichageString.concat(
                            "\n" + transferConfirmation.entiteCrediteur.description);
                }
            } else {
                if (transferConfirmation.entiteCrediteur.description != null) {
                    creditAccountAffichageString = creditAccountAffichageString.concat(
                            "\n" + transferConfirmation.entiteCrediteur.description);
                }
            }
            creditAccountTextView.setText(creditAccountAffichageString);

            // montant.valeur goes through Double.valueOf before money formatting, and the currency
            // symbol follows after one space.
            amountTextView.setText(SommeNumberFormat.formatMoney(
                    Double.valueOf(transferConfirmation.montant.valeur)) +
                    " " + transferConfirmation.montant.monnaie.symbole);

            // equalsIgnoreCase against "" only matches the empty string, so a reason of spaces is
            // shown as is, while null or empty shows "Aucun".
            if (transferConfirmation.motif != null &&
                    !"".equalsIgnoreCase(transferConfirmation.motif)) {
                reasonTextView.setText(transferConfirmation.motif);
            } else {
                reasonTextView.setText("Aucun");
            }

            if (transferConfirmation.isPEA) {
                peaContainer.setVisibility(View.VISIBLE);
            } else {
                peaContainer.setVisibility(View.GONE);
            }


            // A due date marks a one-time transfer; the currency and permanent layouts below are
            // only reached without one.
            if (transferConfirmation.dateEcheance != null) {
                // Instant branch. isFree is true only for a user with activationInstantAccounting
                // whose creditor IBAN contains one of the two listed prefixes. A due date today
                // shows "Instantané" with the notice. A later date shows "Ponctuel" without the
                // notice when isFree, and otherwise still "Instantané" with the notice. The tariff
                // row is shown in all three cases.
                if (transferConfirmation.instantPayment || transferConfirmation.instantAccounting) {
                    boolean isFree = false;
                    boolean immediatePayment = false;
                    User user = UserManager.getUser();
                    if (user != null && user.activationInstantAccounting &&
                            transferConfirmation.entiteCrediteur.iban != null && (
                            transferConfirmation.entiteCrediteur.iban.contains("FR7610107") ||
                                    transferConfirmation.entiteCrediteur.iban.contains(
                                            "FR7617679"))) {
                        isFree = true;
                    }

                    Calendar selectedCal = Calendar.getInstance();
                    Calendar today = Calendar.getInstance();
                    selectedCal.setTime(new Date(transferConfirmation.dateEcheance));
                    // Both calendars already hold the current time, so this line only resets today
                    // to now.
                    today.setTime(Calendar.getInstance().getTime());
                    // Matching day of year and year in the default time zone counts any moment of
                    // the current calendar day as immediate; a due date at 23:59 today is
                    // immediate, one at 00:00 tomorrow is not.
                    if (selectedCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) &&
                            selectedCal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                        immediatePayment = true;
                    }

                    if (immediatePayment) {
                        dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(
                                transferConfirmation.dateEcheance));
                        typeTextView.setText("Instantané");
                        // An ipTarif of 0 shows "Gratuit"; any other value is formatted as money
                        // with a trailing " €".
                        tarifTextView.setText(
                                transferConfirmation.ipTarif != 0 ? SommeNumberFormat.formatMoney(
                                        transferConfirmation.ipTarif) + " €" : "Gratuit");
                        tarifContainer.setVisibility(View.VISIBLE);
                        instantPaymentText.setVisibility(View.VISIBLE);
                    } else {
                        if (isFree) {
                            dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(
                                    transferConfirmation.dateEcheance));
                            typeTextView.setText("Ponctuel");
                            tarifTextView.setText(
                                    transferConfirmation.ipTarif != 0 ? SommeNumberFormat.formatMoney(
                                            transferConfirmation.ipTarif) + " €" : "Gratuit");
                            tarifContainer.setVisibility(View.VISIBLE);
                            instantPaymentText.setVisibility(View.GONE);
                        } else {
                            dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(
                                    transferConfirmation.dateEcheance));
                            typeTextView.setText("Instantané");
                            tarifTextView.setText(
                                    transferConfirmation.ipTarif != 0 ? SommeNumberFormat.formatMoney(
                                            transferConfirmation.ipTarif) + " €" : "Gratuit");
                            tarifContainer.setVisibility(View.VISIBLE);
                            instantPaymentText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Neither instant flag is set: a plain one-time transfer, so the tariff
                    // container and the notice keep their earlier visibility.
                    dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(
                            transferConfirmation.dateEcheance));
                    typeTextView.setText("Ponctuel");
                }
            } else {
                // Currency transfer: hides the one-time and permanent layouts, shows the
                // countervalue and currency rows, and overwrites both account texts set at the top
                // of the method.
                if (transferConfirmation.isDevise) {
                    oneTimeTransferLayout.setVisibility(View.GONE);
                    contrevaleurTransferLayout.setVisibility(View.VISIBLE);
                    deviseContainer.setVisibility(View.VISIBLE);

                    permanentTransferLayout.setVisibility(View.GONE);
                    endingDateTextView.setVisibility(View.GONE);
                    startingDateTextView.setVisibility(View.GONE);
                    periodicityTextView.setVisibility(View.GONE);

                    contrevaleur.setText(transferConfirmation.contreValeur);
                    typeTextView.setText("ponctuel en devise");

                    // formatAffichage is split on "-" and kept only when it has more than two
                    // parts; for example "12345 - EUR - X" gives label, newline, "12345", then " -
                    // " and " EUR ". With fewer parts, or no debtor, the text becomes empty.
                    String debitAccountString = "";
                    String[] debitValues = transferConfirmation.entiteDebiteur == null ? new String[0]
                            : transferConfirmation.entiteDebiteur.formatAffichage.split("-");
                    if (debitValues.length > 2) {
                        debitAccountString =
                                transferConfirmation.entiteDebiteur.libelle + "\n" + debitValues[0].trim();
                        debitAccountString += " - " + debitValues[1];
                    }

                    String creditAccountString = "";
                    String[] creditValues =
                            transferConfirmation.entiteCrediteur.formatAffichage.split("-");
                    if (creditValues.length > 2) {
                        creditAccountString =
                                transferConfirmation.entiteCrediteur.libelle + "\n" + creditValues[0].trim();
                        creditAccountString += " - " + creditValues[1];
                    }

                    debitAccountTextView.setText(debitAccountString);
                    creditAccountTextView.setText(creditAccountString);
                } else {
                    // Permanent transfer: the periodicity row and the start and end dates are each
                    // shown only when present, and the one-time layout is hidden.
                    if (periodicity != null && !periodicity.isEmpty()) {
                        periodicityTextView.setVisibility(View.VISIBLE);
                        periodicityTextView.setText(periodicity);
                    } else {
                        periodicityTextView.setVisibility(View.GONE);
                    }
                    if (transferConfirmation != null) {
                        permanentTransferLayout.setVisibility(View.VISIBLE);
                        if (transferConfirmation.dateDebut != null) {
                            startingDateTextView.setVisibility(View.VISIBLE);
                            startingDateTextView.setText(
                                    DateFormatter.formatForDisplayFromTimeInMillis(
                                            transferConfirmation.dateDebut));
                        } else {
                            startingDateTextView.setVisibility(View.GONE);
                        }
                        if (transferConfirmation.dateFin != null) {
                            endingDateTextView.setVisibility(View.VISIBLE);
                            endingDateTextView.setText(
                                    DateFormatter.formatForDisplayFromTimeInMillis(
                                            transferConfirmation.dateFin));
                        } else {
                            endingDateTextView.setVisibility(View.GONE);
                        }
                    } else {
                        permanentTransferLayout.setVisibility(View.GONE);
                    }
                    typeTextView.setText("Permanent");
                    oneTimeTransferLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the loader and submits currentTransfer; without one, the loader is closed right away,
     * so the spinner cannot be left running.
     */
    private void validTransfer() {
        if (loadingView != null) {
            loadingView.start();
        }

        // A new manager is made on each tap, and the anonymous callback keeps a reference to this
        // fragment until the request finishes.
        TransferManager transferManager = new TransferManager();
        if (currentTransfer != null) {
            transferManager.validTransfer(currentTransfer, new Callback<Boolean>() {
                @Override
                public void success(Boolean data) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    // On success the screen turns into a receipt: the action buttons give way to
                    // the end button and the stepper advances. Nothing is shown once the fragment
                    // has left its activity.
                    if (!isAdded()) return;
                    buttonContainer.setVisibility(View.GONE);
                    successButtonContainer.setVisibility(View.VISIBLE);

                    userNameTextView.setText("Accusé de réception");
                    instantPaymentText.setText("Votre virement a bien été enregistré.");
                    instantPaymentText.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.bred_blue_new));
                    instantPaymentText.setVisibility(View.VISIBLE);

                    // Moves the stepper to index 3 again, this time with true as the second
                    // argument, where onCreateView passed false.
                    stepper.indexTarget(3, true);
                }

                @Override
                public void failure(BREDError error) {
                    // The loader is closed before the dialog, and the action buttons stay visible
                    // so the user can try again.
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });

        } else {

            if (loadingView != null) {
                loadingView.close();
            }
        }
    }
}
