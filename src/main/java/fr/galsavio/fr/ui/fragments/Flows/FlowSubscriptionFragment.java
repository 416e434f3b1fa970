/*
 * Lists the user's transfer subscriptions and opens the right transfer screen for the one that is
 * tapped. onStart loads the list through FlowManager.getAllFlux into the inner adapter. A tap on a
 * row with souscriptionFlux set fetches that subscription's menu tree, flattens it into a home
 * list and a transfer list, stores both with the subscription in the FlowData singleton, and then
 * adds a FlowTransferHomeFragment. Any other row opens a TransferFragment for the row's idPM
 * instead. While a request runs, a LoadingView overlay covers the fragment's root view.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowData;
import fr.galsavio.fr.data.models.Flow.FlowMenus;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.TransferFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class FlowSubscriptionFragment extends BREDFragment {


    /**
     * Created in onCreateView and filled in getAllFlux, so onStart must not run before
     * onCreateView.
     */
    private subscriptionListAdapter adapter;
    private ListView subList;
    private TextView subtitle;

    /**
     * Built by ConstructMenus and handed to FlowData in navigationFragment, so ConstructMenus must
     * run first.
     */
    private ArrayList<FlowMenus> homeMenuList;
    private ArrayList<FlowMenus> transferMenuList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_flows_subscription, container, false);
        subList = (ListView) view.findViewById(R.id.subscriptionList);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        adapter = new subscriptionListAdapter(getActivity());
        subList.setAdapter(adapter);
        subtitle.setText("Sélectionnez dans la liste l'abonnement avec lequel vous souhaitez travailler : ");


        // The position indexes the adapter's own list, so it matches the row drawn by getView.
        subList.setOnItemClickListener((parent, view1, position, id) -> {
            ArrayList<FlowSubscription> subsList = adapter.getList();
            if(subsList != null && !subsList.isEmpty()) {
                FlowSubscription mFlowSubscription = subsList.get(position);
                if(mFlowSubscription != null) {
                    if(mFlowSubscription.souscriptionFlux) {
                        LoadingView loadingView = new LoadingView(getActivity());
                        if (getView() != null) {
                            ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        FlowManager.getMenuFlux(mFlowSubscription.idPM, new Callback<FlowMenus>() {
                            @Override
                            public void success(FlowMenus menuFluxResponse) {

                                loadingView.close();
                                // ConstructMenus fills both menu lists before navigationFragment
                                // copies them into FlowData.
                                ConstructMenus(menuFluxResponse);
                                navigationFragment(mFlowSubscription);
                            }

                            @Override
                            public void failure(BREDError error) {
                                loadingView.close();

                                if (getActivity() != null)
                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);


                            }

                        });

                    } else{
                        fragmentNavigation(TransferFragment.newInstance(mFlowSubscription.idPM));
                    }
                }
            }

        });


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen reloads the list.
        getAllFlux();
    }

    private void getAllFlux() {
        LoadingView loadingView = new LoadingView(getActivity());
        if(getView() != null)
            ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FlowManager.getAllFlux(new Callback<ArrayList<FlowSubscription>>() {
            @Override
            public void success(ArrayList<FlowSubscription> response) {
                loadingView.close();
                // Replaces the adapter's rows and redraws the list.
                adapter.setItems(response);

            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if(getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);

            }
        });
    }

    /**
     * Flattens the tree depth-first in pre-order: a root R with children A (which has child A1)
     * and B gives [R, A, A1, B]. The node itself always comes first, and a null menus field ends a
     * branch.
     */
    private ArrayList<FlowMenus> parseFlowMenus(FlowMenus mFlowMenus) {

        ArrayList<FlowMenus> outList = new ArrayList<>();
        outList.add(mFlowMenus);
        if(mFlowMenus.menus != null) {
            for(FlowMenus subMenu : mFlowMenus.menus) {
                outList.addAll(parseFlowMenus(subMenu));
            }
        }
        return outList;

    }

    /**
     * Expects response.menus to hold at least one entry, because the transfer items are read from
     * the children of its first entry.
     */
    public void ConstructMenus(FlowMenus response) {

        ArrayList<FlowMenus> menuList = response.menus.get(0).menus;

        ArrayList<FlowMenus> menuFluxParse = parseFlowMenus(response);
        transferMenuList = new ArrayList<>();
        homeMenuList = new ArrayList<>();
        // Only entries directly under that first entry are checked, and transferMenuList gets the
        // children of those whose key is "virementsflux" (case ignored), not the entry itself.
        for (FlowMenus menu : menuList) {

            if(menu.key != null && menu.key.equalsIgnoreCase("virementsflux")) {

                for (FlowMenus item : menu.menus) {

                    transferMenuList.add(item);
                }
            }
        }
        // Unlike the loop above, this scans the whole flattened tree, the root included, so a
        // matching key at any depth goes into homeMenuList.
        for (FlowMenus menu : menuFluxParse) {

            if(menu.key != null && (menu.key.equalsIgnoreCase("fluxparapheur") || menu.key.equalsIgnoreCase("fluxhistorique")
                    || menu.key.equalsIgnoreCase("fluxsynthese") || menu.key.equalsIgnoreCase("virementsflux"))) {

                homeMenuList.add(menu);

            }
        }


    }

    private void navigationFragment(FlowSubscription mFlowSubscription){

        if (getActivity() != null) {
            // The next screens read the menus and the selected subscription from this shared
            // singleton rather than from fragment arguments.
            FlowData.getInstance().homeMenuList = homeMenuList;
            FlowData.getInstance().transferMenuList = transferMenuList;
            FlowData.getInstance().mFlowSubscription = mFlowSubscription;
            FlowTransferHomeFragment mFragment = new FlowTransferHomeFragment();
            MainActivity mainMenuRef = MainActivity.thisRef;
            if (mainMenuRef != null) {
                // The bottom menu is updated only while MainActivity.thisRef is set; the fragment
                // transaction runs either way.
                mainMenuRef.displayBottomMenu(mFragment, null);
            }
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack("transferFragment");
            ft.add(R.id.content_frame, mFragment);
            // This runs from an asynchronous callback that may arrive after the activity has saved
            // its state, and commitAllowingStateLoss lets the transaction go through in that case.
            ft.commitAllowingStateLoss();
            }

    }

    /**
     * The new fragment is added on top of this one in content_frame, and the back stack entry lets
     * Back return here.
     */
    private void fragmentNavigation(Fragment mFragment){

        if (getActivity() != null) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack("transferFragment");
            ft.add(R.id.content_frame, mFragment);
            ft.commit();
        }
    }

    /**
     * Keeps its own list and copies incoming items into it, so getList always returns the same
     * list instance.
     */
    private class subscriptionListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<FlowSubscription> mData = new ArrayList<>();

        private Context context;


        public subscriptionListAdapter(Context context) {
            this.context = context;

            inflater = LayoutInflater.from(context);
        }
        public void setItems(List<FlowSubscription> items) {
            mData.clear();
            mData.addAll(items);
            notifyDataSetChanged();
        }

        public ArrayList<FlowSubscription> getList() {
            return mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public FlowSubscription getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FlowSubscription mSubs = getItem(position);

            if (convertView == null) {
                // A recycled row view is reused; only a missing one is inflated.
                convertView = inflater.inflate(R.layout.flows_subscription_item, parent, false);
            }

            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
            TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            TextView infos = (TextView) convertView.findViewById(R.id.infos);

            if(mSubs != null) {

                tvTitle.setText(mSubs.raisonSociale);

                if(mSubs.souscriptionFlux) {
                    subtitle.setText("Mes Virements (Module Flux)");
                } else {
                    subtitle.setText("Mes Virements (Hors Module Flux)");
                }

                // Shows the two counts as a ratio, for example nbComptes 3 and nbTotalComptes 5
                // give "3/5 comptes".
                infos.setText(mSubs.nbComptes + "/" + mSubs.nbTotalComptes +" comptes");
            }


            return convertView;
        }
    }
}
