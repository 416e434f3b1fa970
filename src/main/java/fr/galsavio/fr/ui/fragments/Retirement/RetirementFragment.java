/*
 * Shows the retirement home list at once, then refines it with the user's saved situations.
 * buildItems alone decides the row order and is called twice: first without situations, then with
 * the parsed answer. A page tag is posted on each view creation. Without a user, or when the
 * request fails, the first list stays.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemAdapter;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Home of the retirement space: the simulation entry (and the income-complement one once the user
 * has saved situations), the retirement savings products, the retirement guide and the footer.
 */
public class RetirementFragment extends BREDFragment {

    /**
     * Kept so the request callback can replace the list.
     */
    private RetirementAdapter adapter;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retirement, container, false);
        loadingView = view.findViewById(R.id.loadingViewHome);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new RetirementAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Without situations the complement entry is left out, so the screen has content while the
        // request runs.
        adapter.setData(buildItems(null));

        CRMManager.postPageTag("bredconnect_univers_retraite");
        User user = UserManager.getUser();
        // No user means no request, and the complement entry never appears.
        if (user != null) {
            getSituations(user.id);
        }
        return view;
    }

    /**
     * Rows in order: title, simulation, the optional complement, product title, three product rows
     * sharing one image, news title, footer. That is 8 rows, or 9 with the complement.
     */
    private ArrayList<RetirementItemAdapter> buildItems(ArrayList<RetirementItemSituation> situations) {
        ArrayList<RetirementItemAdapter> items = new ArrayList<>();
        items.add(new RetirementItemAdapter().initTitle());
        items.add(new RetirementItemAdapter().initSimulation());
        // Null or empty situations add no complement row. Two saved situations, for example, give
        // 9 rows with both passed to that row.
        if (situations != null && !situations.isEmpty()) {
            items.add(new RetirementItemAdapter().initSimulationComplement(situations));
        }
        items.add(new RetirementItemAdapter().initProductTitle());
        items.add(new RetirementItemAdapter().initBlue("Le Plan d'Épargne Retraite individuel", "Épargnez pour votre retraite en réduisant vos impôts",
                R.drawable.img_retraite_action3, "https://www.bank.example/particuliers/epargne/epargne-retraite/plan-epargne-retraite-individuel?viewmode=transac"));
        items.add(new RetirementItemAdapter().initBlue("L'assurance vie", "Constituez un capital disponible à tout moment",
                R.drawable.img_retraite_action3, "https://www.bank.example/particuliers/epargne/assurance-vie/assurance-vie-evoluvie?viewmode=transac"));
        items.add(new RetirementItemAdapter().initBlue("Le Plan d'Épargne en Actions", "Investissez en bourse dans un cadre fiscal avantageux",
                R.drawable.img_retraite_action3, "https://www.bank.example/particuliers/epargne/investir-marches-financiers/plan-epargne-actions-pea?viewmode=transac"));
        items.add(new RetirementItemAdapter().initActuTitle());
        items.add(new RetirementItemAdapter().initFooter());
        return items;
    }

    /**
     * The saved situations decide whether the income-complement entry is offered.
     */
    private void getSituations(String tiersId) {
        loadingView.start();
        // The user id is sent as idTiers, and the answer is expected as a JSON array.
        BREDVolleyApiClient.getInstance().get(Config.getBaseURL() + "/applications/retraite/situations?idTiers=" + tiersId, "getProduitretraite", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                loadingView.stop();
                // The array is turned back into text and parsed by Gson into the situation model
                // list.
                ArrayList<RetirementItemSituation> situations = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<RetirementItemSituation>>() {
                }.getType());
                // The parse runs even when the fragment has left, but the list is only replaced
                // while it is attached.
                if (isAdded()) {
                    adapter.setData(buildItems(situations));
                }
            }

            @Override
            public void failure(BREDError error) {
                // The first list stays and no message is shown.
                loadingView.stop();
            }
        });
    }
}
