/*
 * Shows the saved retirement situations passed in the arguments and lets the user pick one in the
 * adapter. Validating then pushes step 2 for the picked situation. The list is stored in the
 * arguments, so it is read back in onCreate whenever the fragment is created or recreated, and
 * onCreateView then gives the adapter a copy of it. The adapter's selected index is used directly
 * as an index into mSituations, so both lists must keep the same order.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.ArrayList;

/**
 * First step of the savings simulation: lists the user's saved situations and opens step 2 for
 * the chosen one.
 */
public class RetirementSavingStep1Fragment extends Fragment {

    private RetirementSimulationSavingAdapter adapter;
    private ArrayList<RetirementItemSituation> mSituations;

    /**
     * The list is put in the bundle as a Serializable, so every RetirementItemSituation must be
     * serializable when the arguments are saved.
     */
    public static RetirementSavingStep1Fragment newInstance(ArrayList<RetirementItemSituation> situations) {
        Bundle args = new Bundle();
        args.putSerializable("situations", situations);
        RetirementSavingStep1Fragment fragment = new RetirementSavingStep1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // An unchecked cast of the argument. Without arguments, mSituations stays null and the
            // list stays empty.
            mSituations = (ArrayList<RetirementItemSituation>) getArguments().getSerializable("situations");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_retirement_simulation_saving_step1, container, false);

        RecyclerView recyclerview = v.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new RetirementSimulationSavingAdapter(getActivity());
        recyclerview.setAdapter(adapter);

        // Closing leaves the whole flow by having the main activity select the retirement menu
        // entry. If no MainActivity reference is set, the tap does nothing.
        v.findViewById(R.id.closeButton).setOnClickListener(clickedView -> {
            MainActivity ref = MainActivity.thisRef;
            if (ref != null)
                ref.setSelectedItem(MenuItemKey.RETIREMENT);
        });
        // Cancel goes back a single step through the activity's back handling.
        v.findViewById(R.id.cancelButton).setOnClickListener(view -> getActivity().onBackPressed());
        v.findViewById(R.id.validButton).setOnClickListener(view -> {
            // A value of -1 means no row is selected yet, so an alert is shown and the user stays
            // on this step.
            if (adapter.getIndexSelected() == -1) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Echec de la demande", "Veuillez sélectionner une situation.", null);
            } else {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Step 2 is added on top with a back-stack entry, so Back returns to this list.
                fragmentTransaction.add(R.id.content_frame, RetirementSavingStep2Fragment.newInstance(mSituations.get(adapter.getIndexSelected())));
                fragmentTransaction.addToBackStack("RetirementSavingFragment");
                fragmentTransaction.commit();
            }
        });

        if (mSituations != null) {
            // The adapter is handed a new list of Object holding the same situations, so its list
            // is separate from mSituations.
            adapter.setData(new ArrayList<Object>(mSituations));
        }
        return v;
    }
}
