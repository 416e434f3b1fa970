/*
 * Entry screen of the retirement simulation. It first downloads the user's saved situations. If
 * any exist it keeps them and shows three menu rows; otherwise it selects the retirement menu item
 * and opens RetirementUtil.bsdSelection. Row 0 opens bsdSelection. Row 1 stacks
 * RetirementSavingStep1Fragment, built from the kept situations, over this screen. Row 2 stacks
 * the history screen, RetirementSimulationFragment. The rows only appear after a successful
 * non-empty download, so the kept situations are always set before row 1 can be tapped.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;

import java.util.ArrayList;

import org.json.JSONArray;

public class RetirementSimulationMenuFragment extends Fragment {

    private LoadingView loadingView;
    private RetirementSimulationMenuAdapter adapter;
    private RecyclerView recyclerview;
    /**
     * Assigned only in the success path, just before the rows are shown, and passed to the savings
     * step fragment when row 1 is tapped.
     */
    private ArrayList<RetirementItemSituation> retirementItemSituations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_retirement_simulation_menu, container, false);
        loadingView = layout.findViewById(R.id.loadingViewHome);

        recyclerview = layout.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The index is the adapter position reported by ViewHolderRetirementMenu, so 0, 1 and 2
        // match the order of the titles in bind.
        adapter = new RetirementSimulationMenuAdapter(getActivity(), index -> {

            Log.e("RetirementSimulMenuFrag", "index cliked : "+index);

            switch (index) {
                case 0:
                    // Row 0, the pension simulation, opens the same selection flow used when the
                    // user has no situations.
                    RetirementUtil.bsdSelection((BREDActivity) getActivity());
                    break;
                case 1:
                    // add, not replace, lays the new fragment over this one in content_frame. The
                    // back-stack entry lets a back press remove it and show this menu again.
                    FragmentTransaction newTransactionRetirementSaving = getActivity().getSupportFragmentManager().beginTransaction();
                    newTransactionRetirementSaving.add(R.id.content_frame, RetirementSavingStep1Fragment.newInstance(retirementItemSituations));
                    newTransactionRetirementSaving.addToBackStack("RetirementSavingFragment");
                    newTransactionRetirementSaving.commit();

                    break;
                case 2:
                    FragmentTransaction newTransactionRetirementSimulation = getActivity().getSupportFragmentManager().beginTransaction();
                    // The history fragment runs its own download of the same situations rather
                    // than reusing the list kept here.
                    newTransactionRetirementSimulation.add(R.id.content_frame, new RetirementSimulationFragment());
                    newTransactionRetirementSimulation.addToBackStack("RetirementSimulationFragment");
                    newTransactionRetirementSimulation.commit();

                    break;
            }
        });
        recyclerview.setAdapter(adapter);
        // With no user, no request is made and the list stays empty.
        User user = UserManager.getUser();
        if (user != null)
            getSituation(user.id);
        return layout;
    }

    /**
     * loadingView is null-checked because this public method could be called before onCreateView
     * assigns it.
     */
    public void getSituation(String tiersId) {
        if (loadingView != null) {
            loadingView.start();
        }
        // Same endpoint and idTiers parameter as the history screen, e.g.
        // ".../situations?idTiers=42".
        String url = Config.getBaseURL() + "/applications/retraite/situations?idTiers=" + tiersId;
        BREDVolleyApiClient.getInstance().get(url, "getProduitretraite", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                Gson gson = new Gson();
                // The TypeToken keeps the list's element type at runtime so Gson can build
                // RetirementItemSituation objects.
                ArrayList<RetirementItemSituation> data = gson.fromJson(response.toString(), new TypeToken<ArrayList<RetirementItemSituation>>() {
                }.getType());
                // An empty history skips the menu entirely: the retirement item is selected in
                // MainActivity, if that static reference is set, and the selection flow opens.
                if (data == null || data.isEmpty()) {
                    MainActivity mainActivity = MainActivity.thisRef;
                    if (mainActivity != null) {
                        mainActivity.setSelectedItem(MenuItemKey.RETIREMENT);
                    }
                    RetirementUtil.bsdSelection((BREDActivity) getActivity());
                } else {
                    retirementItemSituations = data;
                    // The three values 0, 1, 2 become the row view types, in the same order as the
                    // switch cases above.
                    ArrayList<Integer> menuRows = new ArrayList<>();
                    menuRows.add(0);
                    menuRows.add(1);
                    menuRows.add(2);
                    adapter.setData(menuRows);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                // Network errors stop the spinner and show a dialog, leaving the menu empty.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });

    }

}
