/*
 * Fills the retirement list with fixed rows and no network call: a title, two service cells, then
 * the footer. Each row comes from a RetirementItemAdapter whose init method sets its kind and
 * returns it. The whole list is handed to RetirementAdapter, built with the activity, in one
 * setData call.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemAdapter;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

/**
 * The retirement experts: the public retirement services the user can consult, each opened in a
 * web sheet, and the footer.
 */
public class RetirementExpertsFragment extends BREDFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retirement, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        RetirementAdapter adapter = new RetirementAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Rebuilt on each view creation. Order in the list is display order.
        ArrayList<RetirementItemAdapter> items = new ArrayList<>();
        items.add(new RetirementItemAdapter().initSimpleTitle());
        // Each cell gets a title, a subtitle and the address of its page.
        items.add(new RetirementItemAdapter().initSimpleCell("L'Assurance retraite", "Votre relevé de carrière et vos démarches", "https://www.lassuranceretraite.fr/portail-info/accueil"));
        items.add(new RetirementItemAdapter().initSimpleCell("Les aides à la retraite", "Découvrez les aides auxquelles vous pouvez prétendre", "https://simulateurs.harvest.fr/aides-retraite/mybankpre/"));
        items.add(new RetirementItemAdapter().initFooter());
        adapter.setData(items);
        return view;
    }
}
