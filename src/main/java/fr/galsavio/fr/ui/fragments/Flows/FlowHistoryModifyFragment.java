/*
 * Shows one permanent transfer taken from the fragment arguments, lets the user change its amount,
 * label and end date, and submits the change in two server steps. newInstance stores the object in
 * the arguments, onCreate reads it back into mFlowHistoryPermanent, and onCreateView fills the
 * views from it and wires the buttons. The valid button sends the edited fields to
 * FlowManager.confirmModifVirement. Only if that succeeds is a confirmation dialog shown, and its
 * Valider choice sends the fields again to FlowManager.validModifVirement. A final success dialog
 * moves the main screen to the flow history menu item, and each failure is handed to the host
 * activity's error manager.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowHistoryPermanent;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.Calendar;
import java.util.HashMap;

public class FlowHistoryModifyFragment extends BREDFragment {

    /**
     * Set only from the arguments in onCreate. onCreateView reads its detail, montant and
     * indexType with no null check, so the fragment needs arguments holding a non-null object
     * before its view is built.
     */
    private FlowHistoryPermanent mFlowHistoryPermanent;
    private LoadingView loadingView;

    /**
     * A null argument leaves the key out of the bundle, so onCreate then reads null for it.
     */
    public static FlowHistoryModifyFragment newInstance(FlowHistoryPermanent oneFlowHistoryPermanent) {

        Bundle args = new Bundle();
        if (null != oneFlowHistoryPermanent) {
            args.putSerializable("FlowHistoryPermanent", oneFlowHistoryPermanent);
        }

        FlowHistoryModifyFragment fragment = new FlowHistoryModifyFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            // The key must match the one written in newInstance, and the cast expects the stored
            // value to be a FlowHistoryPermanent.
            mFlowHistoryPermanent = (FlowHistoryPermanent) args.getSerializable("FlowHistoryPermanent");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flows_modify_permanent, container, false);
        TextView accountBeneficiaire = (TextView) view.findViewById(R.id.accountCrediteur);
        TextView accountDebiteur = (TextView) view.findViewById(R.id.accountDebiteur);
        TextView periodicite = (TextView) view.findViewById(R.id.periodicite);
        TextView dateStartTv = (TextView) view.findViewById(R.id.dateStart);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        final EditText amount = (EditText) view.findViewById(R.id.amount);
        final EditText libelle = (EditText) view.findViewById(R.id.libelle);
        final BREDCompoundDate dateEnd = (BREDCompoundDate) view.findViewById(R.id.dateEnd);

        Button cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);
        Button validButton = (AppCompatButton) view.findViewById(R.id.validButton);

        // The label field starts with the current motif, trimmed of surrounding whitespace.
        // Whatever the field holds at validation time is sent as motif.
        libelle.setText(mFlowHistoryPermanent.detail.motif.trim());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        validButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // Keys sent to the confirm step: compteDebite and motif always, index always,
                // dateFin only when the picker has a value, and montant only when the amount field
                // is not empty.
                final HashMap<String, Object> params = new HashMap<>();
                params.put("compteDebite", mFlowHistoryPermanent.detail.debiteur.numeroCompte);

                if (dateEnd.getCompoundValue() != null)
                    params.put("dateFin", DateFormatter.format("dd/MM/yyyy", dateEnd.getCompoundValue().getTime().getTime()));

                // Appending an empty string turns indexType into its string form, so the request
                // carries text rather than a number.
                params.put("index", mFlowHistoryPermanent.indexType + "");

                // An empty amount omits montant from the confirm call, and the validate call below
                // omits it the same way.
                if (amount != null && !amount.getText().toString().isEmpty())
                    params.put("montant", amount.getText() + "");

                params.put("motif", libelle.getText().toString());

                // The loading view is shown before each network call and hidden again in both its
                // success and failure callbacks. The null checks cover a layout without
                // R.id.loadingView.
                if (null != loadingView) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                // Only the success of this first call leads on to the dialog whose Valider choice
                // calls validModifVirement.
                FlowManager.confirmModifVirement(params, new Callback<Object>() {
                    @Override public void success(Object result) {

                        if (null != loadingView) {
                            loadingView.setVisibility(View.GONE);
                        }
                        // Nothing is asked once the fragment has left its activity.
                        if (getActivity() == null) return;

                        // No listener is passed for Annuler, so cancelling runs nothing further
                        // here and the form stays as it was.
                        AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(),
                                "Confirmation?",
                                "Je confirme les modifications apportées au virement permanent.", "Valider", "Annuler",
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {

                                        // The map is rebuilt from the fields at the moment Valider
                                        // is pressed, with the same keys and omission rules as the
                                        // confirm call, rather than reusing the outer params.
                                        HashMap<String, Object> params = new HashMap<>();
                                        params.put("compteDebite", mFlowHistoryPermanent.detail.debiteur.numeroCompte);
                                        if (dateEnd.getCompoundValue() != null)
                                            params.put("dateFin", DateFormatter.format("dd/MM/yyyy", dateEnd.getCompoundValue().getTime().getTime()));
                                        params.put("index", mFlowHistoryPermanent.indexType + "");
                                        if (amount != null && !amount.getText().toString().isEmpty())
                                            params.put("montant", amount.getText() + "");
                                        params.put("motif", libelle.getText().toString());

                                        if (null != loadingView) {
                                            loadingView.setVisibility(View.VISIBLE);
                                        }

                                        FlowManager.validModifVirement(params, new Callback<Object>() {
                                            @Override public void success(Object result) {

                                                if (null != loadingView) {
                                                    loadingView.setVisibility(View.GONE);
                                                }
                                                if (getActivity() == null) return;

                                                AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Confirmation", "Votre modification a bien été prise en compte.", new DialogInterface.OnClickListener() {
                                                    @Override public void onClick(DialogInterface dialog, int which) {

                                                        // Navigation goes through the static
                                                        // MainActivity.thisRef rather than getActivity(). It
                                                        // selects the flow history entry once the user
                                                        // dismisses the success dialog.
                                                        MainActivity.thisRef.setSelectedItem(MenuItemKey.FLOW_HISTORY);
                                                    }
                                                });
                                            }

                                            @Override public void failure(BREDError brederror) {
                                                if (null != loadingView) {
                                                    loadingView.setVisibility(View.GONE);
                                                }

                                                // The cast requires the host activity to be a
                                                // BREDActivity. When the fragment is no longer
                                                // attached, the error is dropped.
                                                if (getActivity() != null) {
                                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(brederror);
                                                }
                                            }
                                        });
                                    }
                                }, null);
                    }

                    @Override public void failure(BREDError brederror) {
                        if (null != loadingView) {
                            loadingView.setVisibility(View.GONE);
                        }

                        // Same handling as the validate failure: hide the loader, then report
                        // through the host's error manager only while attached.
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(brederror);
                        }
                    }
                });
            }
        });

        // Start date, periodicity and both account labels are display-only, and none of them is
        // sent in either request. The creditor label has each '-' replaced by a line break, so a
        // value like "A-B-C" shows on three lines.
        dateStartTv.setText(DateFormatter.format("dd/MM/yyyy", mFlowHistoryPermanent.detail.datePremierEcheanceReglement));
        periodicite.setText(mFlowHistoryPermanent.detail.codePeriodeReglement);

        // Beneficiaire
        accountBeneficiaire.setText(mFlowHistoryPermanent.detail.crediteur.formatAffichage.replaceAll("-", "\n"));

        // Debiteur
        accountDebiteur.setText(mFlowHistoryPermanent.detail.debiteur.formatAffichage);

        // The amount field is prefilled with the current amount formatted for display. That text
        // is sent as montant exactly as it stands, without being parsed back to a number.
        amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(mFlowHistoryPermanent.montant.valeur)));
        dateEnd.setFragmentManager(getFragmentManager());
        // The end date starts at the existing last due date, given in milliseconds. Because of
        // this, an untouched form still sends a dateFin, formatted as day/month/year from the
        // picker's time in milliseconds.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(mFlowHistoryPermanent.detail.dateDernierEcheanceReglement);

        dateEnd.setSelectedDate(now);

        return view;
    }

}
