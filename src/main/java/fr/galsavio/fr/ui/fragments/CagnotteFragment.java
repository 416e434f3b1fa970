/*
 * Loads the children enrolled in the savings program through ECManager's shared instance, flattens
 * each child's pots into one text list, and opens a consultation screen for a tapped row.
 * getCagnottes fills two parallel lists, children and cagnottes, so that index i of each matches
 * row i of the adapter; the click listener relies on that alignment. An empty result adds a
 * no-content view over the layout. Failures are reported through the host activity's error
 * manager.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.ECManager;
import fr.galsavio.fr.data.models.EpargneConnectee.ECChild;
import fr.galsavio.fr.data.models.EpargneConnectee.ECProject;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.ECConsultCagnotteFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.NoContentView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Rapid'Épargne: every savings pot (cagnotte) of the user's children, with its amount and goal. A
 * row opens the pot's consultation screen.
 */
public class CagnotteFragment extends BREDFragment {

    private ListView listView;
    private LoadingView loadingView;
    /**
     * Parallel to cagnottes: the same index holds the child who owns that pot, so a child with
     * three pots appears three times.
     */
    private final List<ECChild> children = new ArrayList<>();
    private final List<ECProject> cagnottes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cagnotte, container, false);
        listView = view.findViewById(R.id.listView);
        loadingView = view.findViewById(R.id.loadingView);
        // position indexes both parallel lists directly. This works because the rows were built in
        // the same loop that filled those lists.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Added to the back stack so that back returns to this list from the consultation
            // screen.
            transaction.addToBackStack("Consult Cagnotte");
            transaction.replace(R.id.content_frame, ECConsultCagnotteFragment.newInstance(children.get(position), cagnottes.get(position)));
            transaction.commit();
        });
        getCagnottes();
        return view;
    }

    private void getCagnottes() {
        loadingView.setVisibility(View.VISIBLE);
        ECManager.getSharedInstance().getChilds(new Callback<List<ECChild>>() {
            @Override
            public void success(List<ECChild> result) {
                loadingView.setVisibility(View.GONE);
                // The indicator is hidden first. A detached fragment then stops here, because the
                // adapter and the no-content view need both an activity and a root view.
                if (getActivity() == null || getView() == null) return;
                // Both lists are cleared together so they stay aligned with the rows rebuilt
                // below.
                children.clear();
                cagnottes.clear();
                List<String> rows = new ArrayList<>();
                if (result != null) {
                    for (ECChild child : result) {
                        // Children with no program data or no pot list are skipped, not treated as
                        // an error.
                        if (child.bredy == null || child.bredy.cagnottes == null) continue;
                        for (ECProject project : child.bredy.cagnottes) {
                            // Only projects whose type matches KEY_CAGNOTTE, ignoring case, become
                            // rows. Other project types are left out of both lists, so the indices
                            // stay aligned.
                            if (ECProject.KEY_CAGNOTTE.equalsIgnoreCase(project.type)) {
                                children.add(child);
                                cagnottes.add(project);
                                // Builds a two-line row. The first line is the child's first name
                                // and the pot label; the second is the saved amount over the goal,
                                // both through formatMoney with a euro sign.
                                rows.add(child.prenom + " - " + project.libelle + "\n"
                                        + SommeNumberFormat.formatMoney(project.montant) + " € / " + SommeNumberFormat.formatMoney(project.goal) + " €");
                            }
                        }
                    }
                }
                listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
                if (rows.isEmpty()) {
                    NoContentView noContentView = new NoContentView(getActivity());
                    // The no-content view is added straight into the fragment's root view, which
                    // is cast to a ViewGroup, and fills it.
                    noContentView.setTitle("Vous n'avez aucune cagnotte.");
                    ((ViewGroup) getView()).addView(noContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }

            @Override
            public void failure(BREDError error) {
                // The indicator is hidden before the activity check, so it goes away even when the
                // fragment is detached.
                loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
}
