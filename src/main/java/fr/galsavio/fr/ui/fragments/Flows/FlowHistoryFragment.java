/*
 * Shows the subscription held by FlowData's singleton in one list view that switches between two
 * kinds of entries. loadHistory and loadPermanents each clear and refill the shared entries list,
 * with one display string per entry, and pass the strings to show(List). The tap and long-press
 * listeners check the type of entries.get(position) to choose an action. delete sends a removal
 * and reloads the standing transfers on success. Nothing loads while the subscription is null.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowData;
import fr.galsavio.fr.data.models.Flow.FlowHistoryPermanent;
import fr.galsavio.fr.data.models.Flow.FlowSignature;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * History of the current flows subscription, in two lists: the operations sent (a tap shows their
 * details) and the standing transfers (a tap modifies one that can be, a long press deletes one
 * that can be).
 */
public class FlowHistoryFragment extends BREDFragment {

    /**
     * Holds FlowSignature or FlowHistoryPermanent objects, whichever list was loaded last. Its
     * index is aligned with the adapter rows.
     */
    private final List<Object> entries = new ArrayList<>();
    private FlowSubscription mFlowSubscription;
    private ListView listView;
    private TextView noContentTextView;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_list, container, false);
        // The subscription is read once, when the view is created. Later changes in FlowData are
        // not seen until the view is created again.
        mFlowSubscription = FlowData.getInstance().mFlowSubscription;
        listView = view.findViewById(R.id.listView);
        loadingView = view.findViewById(R.id.loadingView);
        noContentTextView = view.findViewById(R.id.noContentTextView);
        ((TextView) view.findViewById(R.id.titleTextView)).setText((mFlowSubscription != null ? mFlowSubscription.raisonSociale + "\n" : "") + "HISTORIQUE");
        // These two buttons switch the same list between sent operations and standing transfers.
        view.findViewById(R.id.historyButton).setOnClickListener(v -> loadHistory());
        view.findViewById(R.id.permanentButton).setOnClickListener(v -> loadPermanents());

        listView.setOnItemClickListener((parent, v, position, id) -> {
            Object entry = entries.get(position);
            // A tap on a standing transfer without the modifiable flag does nothing.
            if (entry instanceof FlowHistoryPermanent) {
                if (((FlowHistoryPermanent) entry).modifiable) {
                    show(FlowHistoryModifyFragment.newInstance((FlowHistoryPermanent) entry));
                }
            } else {
                // Any entry that is not a standing transfer is treated as a sent operation.
                show(FlowSignatureDetailFragment.newInstance(mFlowSubscription, (FlowSignature) entry));
            }
        });
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            Object entry = entries.get(position);
            if (entry instanceof FlowHistoryPermanent && ((FlowHistoryPermanent) entry).annulable) {
                // Only the "Oui" button runs delete. The negative action is null, so "Non" just
                // closes the dialog.
                AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Suppression", "Souhaitez-vous supprimer ce virement permanent ?", "Oui", "Non",
                        (dialog, which) -> delete((FlowHistoryPermanent) entry), null);
                return true;
            }
            // Returning false leaves the long press unconsumed for rows that cannot be deleted.
            return false;
        });
        loadHistory();
        return view;
    }

    /**
     * Screen helper. It is overloaded with show(List) below, which displays rows instead.
     */
    private void show(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack("FlowHistoryDetail");
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    private void loadHistory() {
        if (mFlowSubscription == null) return;
        loadingView.setVisibility(View.VISIBLE);
        // idPM identifies the subscription in the request.
        FlowManager.getHistorique(mFlowSubscription.idPM, new Callback<ArrayList<FlowSignature>>() {
            @Override
            public void success(ArrayList<FlowSignature> result) {
                List<String> rows = new ArrayList<>();
                // entries is cleared only when the answer arrives, so the previous list stays
                // consistent with the rows on screen while the request runs.
                entries.clear();
                if (result != null) {
                    for (FlowSignature flow : result) {
                        entries.add(flow);
                        rows.add(flow.typeOperation + " - " + flow.emetteurNom + "\n"
                                + SommeNumberFormat.formatMoney(flow.montant) + " " + flow.deviseDebite + " - " + flow.dateExecution + " - " + flow.statut);
                    }
                }
                show(rows);
            }

            @Override
            public void failure(BREDError error) {
                onFailure(error);
            }
        });
    }

    private void loadPermanents() {
        if (mFlowSubscription == null) return;
        loadingView.setVisibility(View.VISIBLE);
        FlowManager.getListeVirements(mFlowSubscription.idPM, new Callback<ArrayList<FlowHistoryPermanent>>() {
            @Override
            public void success(ArrayList<FlowHistoryPermanent> result) {
                List<String> rows = new ArrayList<>();
                entries.clear();
                if (result != null) {
                    for (FlowHistoryPermanent transfer : result) {
                        entries.add(transfer);
                        // Builds a row from the beneficiary name and account, then the amount in
                        // euros when present, the entry date as dd/MM/yyyy, and the state label.
                        rows.add(transfer.libelleNomBeneficiaire + " - " + transfer.libelleCompteBeneficiaire + "\n"
                                + (transfer.montant != null ? SommeNumberFormat.formatMoney(transfer.montant.valeur) + " €" : "")
                                + " - " + DateFormatter.format("dd/MM/yyyy", transfer.dateSaisie) + " - " + transfer.libelleEtat);
                    }
                }
                show(rows);
            }

            @Override
            public void failure(BREDError error) {
                onFailure(error);
            }
        });
    }

    private void delete(FlowHistoryPermanent transfer) {
        HashMap<String, Object> params = new HashMap<>();
        // The debited account comes from the transfer's detail. It is null when the detail or its
        // debtor is missing.
        params.put("compteDebite", transfer.detail != null && transfer.detail.debiteur != null ? transfer.detail.debiteur.numeroCompte : null);
        // The index is sent as a string; concatenating with "" turns indexType 3 into "3".
        params.put("index", transfer.indexType + "");
        loadingView.setVisibility(View.VISIBLE);
        FlowManager.supprimeVirement(params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                // On success the standing-transfer list is reloaded, and the indicator stays
                // visible until that load hides it.
                loadPermanents();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                if (getActivity() != null) AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    private void show(List<String> rows) {
        loadingView.setVisibility(View.GONE);
        // The indicator is hidden before this check. A detached fragment skips building the
        // adapter, which needs the activity.
        if (!isAdded()) return;
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        // The no-content text shows whenever the selected list has no rows, including when the
        // answer was null.
        noContentTextView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared failure path for both list loads. Failed deletions use a dialog instead.
     */
    private void onFailure(BREDError error) {
        loadingView.setVisibility(View.GONE);
        if (getActivity() != null) ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
    }
}
