/*
 * Loads the operations awaiting signature for the subscription held by FlowData's singleton and
 * shows them as text rows. loadFlows refills the flows list and rebuilds the adapter from it, so
 * row i and flows.get(i) stay matched for the tap and long-press listeners. cancel sends the
 * cancellation of one operation and reloads the list on success. It reuses the flow list layout
 * with the list-switch buttons hidden.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowData;
import fr.galsavio.fr.data.models.Flow.FlowSignature;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The signature book of the current flows subscription: the transfers and batches waiting for a
 * signature. A tap shows the details; a long press offers to cancel the operation.
 */
public class FlowSignatureFragment extends BREDFragment {

    /**
     * Kept in the same order as the adapter rows; the listeners index into it by position.
     */
    private final List<FlowSignature> flows = new ArrayList<>();
    private FlowSubscription mFlowSubscription;
    private ListView listView;
    private TextView noContentTextView;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_list, container, false);
        // The subscription is read once, when the view is created.
        mFlowSubscription = FlowData.getInstance().mFlowSubscription;
        listView = view.findViewById(R.id.listView);
        loadingView = view.findViewById(R.id.loadingView);
        noContentTextView = view.findViewById(R.id.noContentTextView);
        // The shared layout's history and standing-transfer buttons are not used on this screen.
        view.findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.titleTextView)).setText((mFlowSubscription != null ? mFlowSubscription.raisonSociale + "\n" : "") + "PARAPHEUR");

        listView.setOnItemClickListener((parent, v, position, id) -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("FlowSignatureDetail");
            transaction.replace(R.id.content_frame, FlowSignatureDetailFragment.newInstance(mFlowSubscription, flows.get(position)));
            transaction.commit();
        });
        // Any row can be long pressed, and the press is always consumed.
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            final FlowSignature flow = flows.get(position);
            // Only "Oui" triggers the cancellation. The negative action is null, so "Non" just
            // closes the dialog.
            AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Annulation", "Souhaitez-vous annuler cette opération ?", "Oui", "Non", (dialog, which) -> cancel(flow), null);
            return true;
        });
        loadFlows();
        return view;
    }

    private void loadFlows() {
        // With no subscription, no request is made and the indicator is never shown.
        if (mFlowSubscription == null) return;
        loadingView.setVisibility(View.VISIBLE);
        FlowManager.getListeFlux(mFlowSubscription.idPM, new Callback<ArrayList<FlowSignature>>() {
            @Override
            public void success(ArrayList<FlowSignature> result) {
                loadingView.setVisibility(View.GONE);
                // The indicator is hidden first; a detached fragment then stops before touching
                // the adapter.
                if (!isAdded()) return;
                flows.clear();
                // A null answer leaves flows empty, so the no-content text is shown.
                if (result != null) flows.addAll(result);
                List<String> rows = new ArrayList<>();
                for (FlowSignature flow : flows) {
                    // Builds a row from the operation type and issuer, then the formatted amount
                    // with the debited currency, the execution date and the status.
                    rows.add(flow.typeOperation + " - " + flow.emetteurNom + "\n"
                            + SommeNumberFormat.formatMoney(flow.montant) + " " + flow.deviseDebite + " - " + flow.dateExecution + " - " + flow.statut);
                }
                listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
                noContentTextView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                if (getActivity() != null) ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    private void cancel(FlowSignature flow) {
        loadingView.setVisibility(View.VISIBLE);
        // idPM is read without a null check. This method is reachable only from a list row, and
        // rows exist only after loadFlows ran with a subscription.
        FlowManager.annulationVirement(mFlowSubscription.idPM, flow, new Callback<Object>() {
            @Override
            public void success(Object result) {
                loadingView.setVisibility(View.GONE);
                // Reloading shows the indicator again and rebuilds the rows without the cancelled
                // operation, if the server dropped it.
                loadFlows();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                // On failure the list is left as it was and the error is shown in a dialog.
                if (getActivity() != null) AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }
}
