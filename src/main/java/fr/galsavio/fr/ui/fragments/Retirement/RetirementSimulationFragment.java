/*
 * Lists the user's saved retirement situations (the history screen) in a vertical RecyclerView.
 * onCreateView posts the "hist_simul" event and page tags, then fetches situations for the current
 * user; with no user it opens RetirementUtil.bsdSelection instead. getSituation downloads the list
 * as JSON and parses it with Gson. It hands a non-empty result to RetirementSimulationAdapter, and
 * on an empty or null result it selects the retirement menu entry and opens bsdSelection. The
 * adapter is built with a callback that reruns getSituation for the same user, so rows can trigger
 * a reload.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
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
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;

import java.util.ArrayList;

import org.json.JSONArray;

public class RetirementSimulationFragment extends Fragment {

    private LoadingView loadingView;
    private RetirementSimulationAdapter adapter;
    private RecyclerView recyclerview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CRMManager.postEventTag("hist_simul");
        CRMManager.postPageTag("hist_simul");

        // The user is read once and captured by the adapter callback, so a reload always asks for
        // this same user's id.
        User user = UserManager.getUser();

        View layout = inflater.inflate(R.layout.fragment_retirement_simulation, container, false);
        loadingView = layout.findViewById(R.id.loadingViewHome);

        recyclerview = layout.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The null check is repeated inside the callback because the lambda captures the same
        // possibly null user.
        adapter = new RetirementSimulationAdapter(getActivity(), () -> {
            if (user != null)
                getSituation(user.id);
        });
        recyclerview.setAdapter(adapter);
        if (user != null)
            getSituation(user.id);
        else
            RetirementUtil.bsdSelection((BREDActivity) getActivity());
        return layout;
    }

    /**
     * loadingView is null-checked because getSituation is public and could run before onCreateView
     * has set it.
     */
    public void getSituation(String tiersId) {
        if (loadingView != null) {
            loadingView.start();
        }
        // For tiersId "42" this requests ".../situations?idTiers=42". The history list uses the
        // idTiers parameter, while the last-situation URL in the WebView fragments uses tiersId.
        String url = Config.getBaseURL() + "/applications/retraite/situations?idTiers=" + tiersId;
        // Both callbacks stop the loading view first, so the spinner started above ends whichever
        // way the request finishes.
        BREDVolleyApiClient.getInstance().get(url, "getProduitretraite", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds RetirementItemSituation objects rather than generic maps. An empty
                // JSON array gives an empty list.
                ArrayList<RetirementItemSituation> data = gson.fromJson(response.toString(), new TypeToken<ArrayList<RetirementItemSituation>>() {
                }.getType());
                // With no saved situation there is nothing to list, so the screen falls back to
                // the simulation choice. MainActivity.thisRef is a static reference and is checked
                // for null before use.
                if (data == null || data.isEmpty()) {
                    MainActivity mainActivity = MainActivity.thisRef;
                    if (mainActivity != null) {
                        mainActivity.setSelectedItem(MenuItemKey.RETIREMENT);
                    }
                    RetirementUtil.bsdSelection((BREDActivity) getActivity());
                } else {
                    adapter.setData(data);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                // Failures are shown to the user in a dialog, and the list keeps whatever it
                // showed before.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });

    }

}
