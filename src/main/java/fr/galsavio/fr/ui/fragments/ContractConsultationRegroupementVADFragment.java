/*
 * Lists the documents of a grouped contract file: one titled group per entry returned by the
 * server, each document a button that opens its PDF. onCreate reads the RegroupementVAD from the
 * arguments; onCreateView sets the title and asks UserManager for the file's groups by idDossier,
 * leaving the screen if there is no id. When the reply arrives, display builds the groups into the
 * container with the inflater kept from onCreateView. The end button switches the main activity to
 * the pending contracts menu item.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.DocumentVAD;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContractConsultationRegroupementVADFragment extends BREDFragment {

    public static String KEY_CONTRACT = "contract";
    /**
     * Receives one inflated group layout per entry in listContract.
     */
    private LinearLayout mContainer;
    /**
     * Kept from onCreateView for display, which runs later from the network callback.
     */
    private LayoutInflater mInflater;

    private List<RegroupementVAD> listContract;

    private RegroupementVAD contract;

    public ContractConsultationRegroupementVADFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable extra = bundle.getSerializable(KEY_CONTRACT);
            // Anything other than a RegroupementVAD under the key leaves contract null; then no
            // title is set and nothing is loaded.
            if (extra != null && extra instanceof RegroupementVAD) {
                contract = (RegroupementVAD) extra;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_contract_regroupement_vad, container, false);
        mContainer = (LinearLayout) view.findViewById(R.id.container);

        if (contract != null) {
            String title = getString(R.string.subscription_contract_consultation, contract.objet.trim());
            ((TextView) view.findViewById(R.id.titleTextView)).setText(title);
            String dossierId = contract.idDossier;
            // Without a file id nothing can be loaded, so an error is queued while attached and
            // the fragment is popped from the back stack.
            if (dossierId != null) {
                loadResume(dossierId);
            } else {
                if (getActivity() != null) {
                    BREDError error = new BREDError("Échec de la demande", "Problème lors de la récupération du dossier", 0);
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        Button endButton = (AppCompatButton) view.findViewById(R.id.endButton);
        endButton.setOnClickListener(view1 -> {
            // thisRef is a static reference to the main activity; when it is null the tap does
            // nothing.
            if (MainActivity.thisRef != null) {
                MainActivity.thisRef.setSelectedItem(MenuItemKey.PENDING_CONTRACT);
            }
        });

        return view;
    }

    private void loadResume(String dossierId) {
        // A loading view is created for this request and closed in both callbacks; it is attached
        // only when the fragment's root view is available.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        UserManager manager = new UserManager();
        manager.getVadResume(dossierId, new Callback<List<RegroupementVAD>>() {
            @Override
            public void success(List<RegroupementVAD> result) {
                loadingView.close();
                listContract = result;
                display();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                // The error goes to the application-wide error manager rather than the activity's,
                // and the fragment is popped only while attached.
                App.getErrorManager().addErrorMessage(error);
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    private void display() {
        if (listContract != null) {
            for (RegroupementVAD s : listContract) {
                // Each group is inflated against mContainer for its layout params, but added
                // explicitly once its buttons are built.
                final LinearLayout parent = (LinearLayout) mInflater.inflate(R.layout.view_group_item, mContainer, false);
                TextView title = (TextView) parent.findViewById(R.id.title);
                title.setText(s.objet);
                if (s.documents != null) {
                    // Documents are sorted in place by ordre, so the model list's order changes
                    // too.
                    Collections.sort(s.documents, getContractOrder());
                    for (final DocumentVAD d : s.documents) {
                        final View view = mInflater.inflate(R.layout.view_button_item, parent, false);
                        Button button = (AppCompatButton) view.findViewById(R.id.itemButton);
                        button.setOnClickListener(v -> showDocument(d.idDocument));
                        button.setText(d.libelle);
                        parent.addView(view);
                    }
                }
                mContainer.addView(parent);
            }
        }
    }

    /**
     * Ascending by ordre: for ordre 3 and 1 the result is 2, a positive value, so the document
     * with ordre 1 comes first.
     */
    public static Comparator<DocumentVAD> getContractOrder() {
        return (o1, o2) -> o1.ordre - o2.ordre;
    }

    /**
     * Builds the document URL from the configured base URL with idDocument placed in the path, and
     * opens it through Document.showDocument.
     */
    private void showDocument(String idDocument) {
        Document.showDocument(Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnomMethod/" + idDocument + "/download", getFragmentManager());
    }
}
