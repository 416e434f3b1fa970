/*
 * Second step of the retirement saving flow: lists the retirements of one situation vertically and
 * lets the user pick one. The situation arrives serialized in the fragment arguments and is
 * restored in onCreate. When the view is built, its retirements are copied into
 * RetirementSimulationSavingAdapter. Validating with a selection opens
 * RetirementSavingStep3Fragment on top of this one, passing the situation and the chosen
 * retirement. Cancel goes back, and close switches the main screen to the retirement menu item.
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
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.ArrayList;

public class RetirementSavingStep2Fragment extends Fragment {
    private RecyclerView recyclerview;
    private RetirementSimulationSavingAdapter adapter;
    private RetirementItemSituation mSituation;

    /**
     * Stores the situation under the "situation" key that onCreate reads back, so the value lives
     * in the fragment's arguments rather than only in a field.
     */
    public static RetirementSavingStep2Fragment newInstance(RetirementItemSituation mSituation) {
        Bundle args = new Bundle();
        args.putSerializable("situation",mSituation);

        RetirementSavingStep2Fragment fragment = new RetirementSavingStep2Fragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments()!=null){
            mSituation = (RetirementItemSituation) getArguments().getSerializable("situation");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_retirement_simulation_saving_step2, container, false);
        LoadingView loadingView = (LoadingView)v.findViewById(R.id.loadingViewHome);

        recyclerview = (RecyclerView)v.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL,false));
        adapter = new RetirementSimulationSavingAdapter(getActivity());
        recyclerview.setAdapter(adapter);

        // MainActivity.thisRef is a static reference checked for null, so the menu change is
        // skipped when no instance is held.
        v.findViewById(R.id.closeButton).setOnClickListener(clickedView -> {
            MainActivity ref = MainActivity.thisRef;
            if(ref != null)
                ref.setSelectedItem(MenuItemKey.RETIREMENT);
        });

        v.findViewById(R.id.cancelButton).setOnClickListener(view -> {
            getActivity().onBackPressed();
        });

        v.findViewById(R.id.validButton).setOnClickListener(view -> {
            // An index of -1 from the adapter means no row is selected; the alert stops the flow
            // before the retirements list is indexed.
            if(adapter.getIndexSelected()==-1){
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(),"Echec de la demande","Veuillez sélectionner une simulation.",null);
            }else {
               FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The selected index maps straight into mSituation.retirements because the adapter
                // data was copied from that list in the same order. Using add with addToBackStack
                // keeps this step underneath, so back returns to it.
                fragmentTransaction.add(R.id.content_frame, RetirementSavingStep3Fragment.newInstance(mSituation,mSituation.retirements.get(adapter.getIndexSelected())));
                fragmentTransaction.addToBackStack("RetirementSavingFragment");
                fragmentTransaction.commit();
            }
        });

        // Without a situation the adapter gets no data and the list stays empty.
        if(mSituation!=null) {
            ArrayList<Object> data = new ArrayList<>();
            data.addAll(mSituation.retirements);

            adapter.setData(data);
        }

        return v;
    }
}
