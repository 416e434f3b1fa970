/*
 * Fills a transfer confirmation summary from a TransferConfirmation and an optional periodicity
 * text. Each setter stores its value and redraws the whole summary through
 * displayTransferInformations, which looks up the inflated views by id. It picks one of three
 * layouts: a dated one-time transfer (instant or not), a one-time transfer in a foreign currency,
 * or a permanent transfer. Nothing is drawn until a confirmation is set; a periodicity set earlier
 * is kept and used in that later render.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;
import fr.galsavio.fr.data.models.Transfer.TransferEntite;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.Calendar;
import java.util.Date;

public class TransferConfirmationView extends LinearLayout {
    /**
     * Source of every displayed value; while it is null, rendering does nothing.
     */
    private TransferConfirmation transferConfirmation;
    /**
     * Free text shown exactly as given, and only for permanent transfers.
     */
    private String periodicity;

    public TransferConfirmationView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflates into this layout itself, so the findViewById calls below find the summary views
        // as its children.
        LinearLayout.inflate(getContext(), R.layout.view_transfer_confirmation, this);
        if (transferConfirmation != null) {
            displayTransferInformations();
        }
    }

    public void setTransferConfirmation(TransferConfirmation transferConfirmation) {
        this.transferConfirmation = transferConfirmation;
        // getRootView returns at least this view itself, so each setter re-renders at once.
        if (getRootView() != null) {
            displayTransferInformations();
        }
    }

    public void setPeriodicity(String periodicity) {
        this.periodicity = periodicity;
        if (getRootView() != null) {
            displayTransferInformations();
        }
    }

    /**
     * All views are looked up again on every call. Each branch sets only the views it concerns, so
     * a visibility set by an earlier render in another branch is not reset.
     */
    private void displayTransferInformations() {
        TextView debitAccountTextView = (TextView) findViewById(R.id.debitAccountTextView);
        TextView creditAccountTextView = (TextView) findViewById(R.id.creditAccountTextView);
        TextView amountTextView = (TextView) findViewById(R.id.amountTextView);
        TextView reasonTextView = (TextView) findViewById(R.id.reasonTextView);
        TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
        TextView typeTextView = (TextView) findViewById(R.id.typeTextView);
        TextView instantPaymentTextView = (TextView) findViewById(R.id.instantPaymentText);
        LinearLayout peaContainer = (LinearLayout) findViewById(R.id.peaContainer);

        if (transferConfirmation != null) {

            // A null entiteDebiteur leaves the text empty, and a null description is shown as the
            // text "null".
            debitAccountTextView.setText(((transferConfirmation.entiteDebiteur != null && transferConfirmation.entiteDebiteur.libelle != null) ? transferConfirmation.entiteDebiteur.libelle.trim() : "").concat(transferConfirmation.entiteDebiteur != null ? "\n" + transferConfirmation.entiteDebiteur.description : ""));

            // entiteCrediteur and its libelle are dereferenced with no null check, so a
            // confirmation must carry both.
            String label = transferConfirmation.entiteCrediteur.libelle.trim();

            // For a non-association creditor, the second line uses the description and falls back
            // to "IBAN : " followed by iban4. For an association, only the description is added.
            // With neither, the label is just the trimmed libelle.
            if (!transferConfirmation.association) {
                if (transferConfirmation.entiteCrediteur.description != null) {
                    label = label.concat("\n" + transferConfirmation.entiteCrediteur.description);
                } else if (transferConfirmation.entiteCrediteur.iban4 != null) {
                    label = label.concat("\n" + "IBAN : " + transferConfirmation.entiteCrediteur.iban4);
                }
            } else {
                if (transferConfirmation.entiteCrediteur.description != null) {
                    label = label.concat("\n" + transferConfirmation.entiteCrediteur.description);
                }
            }
            creditAccountTextView.setText(label);

            // The amount text is the output of formatMoney, followed by a space and the currency
            // symbol.
            amountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(transferConfirmation.montant.valeur)) + " " + transferConfirmation.montant.monnaie.symbole);
            String reason = transferConfirmation.motif;
            // A missing or empty motif is shown as "Aucun".
            if (reason == null || "".equalsIgnoreCase(reason)) {
                reasonTextView.setText("Aucun");
            } else {
                reasonTextView.setText(transferConfirmation.motif);
            }
            if (transferConfirmation.isPEA) {
                peaContainer.setVisibility(VISIBLE);
            } else {
                peaContainer.setVisibility(GONE);
            }
            if (transferConfirmation.dateEcheance != null) {
                // Only transfers flagged for instant payment or instant accounting get the fee
                // line; any other dated transfer just shows its date and "Ponctuel".
                if (transferConfirmation.instantPayment || transferConfirmation.instantAccounting) {
                    boolean isInstant = false;
                    User mUser = UserManager.getUser();
                    // isInstant requires the user's instant accounting activation and a credit
                    // IBAN that contains one of the two listed prefixes.
                    if (mUser != null && mUser.activationInstantAccounting && transferConfirmation.entiteCrediteur.iban != null && (transferConfirmation.entiteCrediteur.iban.contains("FR7610107") || transferConfirmation.entiteCrediteur.iban.contains("FR7617679"))) {
                        isInstant = true;
                    }

                    Calendar calendarEcheance = Calendar.getInstance();
                    Calendar calendarDuJour = Calendar.getInstance();

                    calendarEcheance.setTime(new Date(transferConfirmation.dateEcheance));
                    calendarDuJour.setTime(Calendar.getInstance().getTime());

                    // Both day of year and year must match: 5 January 2024 and 5 January 2025
                    // share day 5 but differ in year. Both calendars use the device's default time
                    // zone.
                    boolean isSameDay = calendarEcheance.get(Calendar.DAY_OF_YEAR) == calendarDuJour.get(Calendar.DAY_OF_YEAR) &&
                            calendarEcheance.get(Calendar.YEAR) == calendarDuJour.get(Calendar.YEAR);

                    if (isSameDay) {
                        dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(transferConfirmation.dateEcheance));
                        // Only a due date of today is labelled instant and shows the
                        // instant-payment notice.
                        typeTextView.setText("Instantané");
                        TextView tarifsText = (TextView) findViewById(R.id.tarifTextView);
                        // An ipTarif of 0 is shown as "Gratuit"; any other value is formatted and
                        // followed by " €".
                        tarifsText.setText((transferConfirmation.ipTarif != 0) ? SommeNumberFormat.formatMoney(Double.valueOf(transferConfirmation.ipTarif)) + " €" : "Gratuit");
                        LinearLayout tarifsContainer = (LinearLayout) findViewById(R.id.tarifContainer);
                        tarifsContainer.setVisibility(VISIBLE);
                        instantPaymentTextView.setVisibility(VISIBLE);
                    } else if (isInstant) {
                        dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(transferConfirmation.dateEcheance));
                        typeTextView.setText("Ponctuel");
                        TextView tarifsText = (TextView) findViewById(R.id.tarifTextView);
                        tarifsText.setText((transferConfirmation.ipTarif != 0) ? SommeNumberFormat.formatMoney(Double.valueOf(transferConfirmation.ipTarif)) + " €" : "Gratuit");
                        LinearLayout tarifsContainer = (LinearLayout) findViewById(R.id.tarifContainer);
                        tarifsContainer.setVisibility(VISIBLE);
                        instantPaymentTextView.setVisibility(GONE);
                    } else {
                        dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(transferConfirmation.dateEcheance));
                        typeTextView.setText("Ponctuel");
                        TextView tarifsText = (TextView) findViewById(R.id.tarifTextView);
                        tarifsText.setText((transferConfirmation.ipTarif != 0) ? SommeNumberFormat.formatMoney(Double.valueOf(transferConfirmation.ipTarif)) + " €" : "Gratuit");
                        LinearLayout tarifsContainer = (LinearLayout) findViewById(R.id.tarifContainer);
                        tarifsContainer.setVisibility(VISIBLE);
                        instantPaymentTextView.setVisibility(GONE);
                    }

                } else {
                    dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(transferConfirmation.dateEcheance));
                    typeTextView.setText("Ponctuel");
                }

            } else {
                // Without a due date, isDevise selects the currency layout; otherwise the transfer
                // is shown as permanent.
                if (transferConfirmation.isDevise) {
                    LinearLayout oneTimeTransferLayout = (LinearLayout) findViewById(R.id.oneTimeTransferLayout);
                    LinearLayout permanentTransferLayout = (LinearLayout) findViewById(R.id.permanentTransferLayout);
                    TextView periodicityTextView = (TextView) findViewById(R.id.periodicityTextView);
                    TextView startingDateTextView = (TextView) findViewById(R.id.startingDateTextView);
                    TextView endingDateTextView = (TextView) findViewById(R.id.endingDateTextView);
                    TextView contrevaleur = (TextView) findViewById(R.id.contrevaleur);
                    LinearLayout contrevaleurLayout = (LinearLayout) findViewById(R.id.contrevaleurTransferLayout);
                    LinearLayout deviseContainer = (LinearLayout) findViewById(R.id.deviseContainer);

                    oneTimeTransferLayout.setVisibility(GONE);
                    contrevaleurLayout.setVisibility(View.VISIBLE);
                    deviseContainer.setVisibility(View.VISIBLE);
                    permanentTransferLayout.setVisibility(GONE);
                    endingDateTextView.setVisibility(View.GONE);
                    startingDateTextView.setVisibility(GONE);
                    periodicityTextView.setVisibility(View.GONE);

                    contrevaleur.setText(transferConfirmation.contreValeur);

                    typeTextView.setText("ponctuel en devise");

                    String debiteur = "";
                    String crediteur = "";
                    // Account lines are rebuilt from formatAffichage split on "-". With more than
                    // two parts, the text is libelle, a newline, the trimmed first part, " - " and
                    // the second part, so "X-Y-Z" gives libelle + "\nX - Y". With two parts or
                    // fewer, or a null debtor, the line is left empty.
                    String splitDebiteur[] = transferConfirmation.entiteDebiteur != null ? transferConfirmation.entiteDebiteur.formatAffichage.split("-") : new String[0];
                    if (splitDebiteur.length > 2) {
                        debiteur = transferConfirmation.entiteDebiteur.libelle + "\n" + splitDebiteur[0].trim();
                        debiteur = debiteur + " - " + splitDebiteur[1];
                    }

                    String splitCrediteur[] = transferConfirmation.entiteCrediteur.formatAffichage.split("-");
                    if (splitCrediteur.length > 2) {
                        crediteur = transferConfirmation.entiteCrediteur.libelle + "\n" + splitCrediteur[0].trim();
                        crediteur = crediteur + " - " + splitCrediteur[1];
                    }

                    // These calls overwrite the account texts set at the top of the method.
                    debitAccountTextView.setText(debiteur);
                    creditAccountTextView.setText(crediteur);

                } else {
                    LinearLayout oneTimeTransferLayout = (LinearLayout) findViewById(R.id.oneTimeTransferLayout);
                    LinearLayout permanentTransferLayout = (LinearLayout) findViewById(R.id.permanentTransferLayout);
                    TextView periodicityTextView = (TextView) findViewById(R.id.periodicityTextView);
                    TextView startingDateTextView = (TextView) findViewById(R.id.startingDateTextView);
                    TextView endingDateTextView = (TextView) findViewById(R.id.endingDateTextView);
                    // The periodicity line appears only when its text is non-empty.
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
                            startingDateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(transferConfirmation.dateDebut));
                        } else {
                            startingDateTextView.setVisibility(GONE);
                        }
                        if (transferConfirmation.dateFin != null) {
                            Log.e("DEBUG", "DATE FIN  : " + transferConfirmation.dateFin);
                            endingDateTextView.setVisibility(View.VISIBLE);
                            // A dateFin equal to exactly this constant is shown as "illimité"
                            // instead of a formatted date.
                            if (transferConfirmation.dateFin == 253402210800000L) {
                                endingDateTextView.setText("illimité");
                            } else {
                                endingDateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(transferConfirmation.dateFin));
                            }
                        } else {
                            endingDateTextView.setVisibility(GONE);
                        }
                    } else {
                        permanentTransferLayout.setVisibility(GONE);
                    }
                    // Permanent transfers always get this label, and the one-time layout is
                    // hidden.
                    typeTextView.setText("Permanent");
                    oneTimeTransferLayout.setVisibility(GONE);
                }
            }
        }
    }

}
