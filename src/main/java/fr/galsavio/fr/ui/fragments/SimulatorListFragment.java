/*
 * Builds a sectioned list of simulators, opens the one the user taps or the one named by a CRM
 * deep link, and tags each choice for analytics. onCreateView creates a new adapter and calls
 * reloadData, which fills it with three header strings and their items, adds one more item when
 * the current user has the pro flag, and attaches it to the list. Each choice goes through
 * chooseSimulator. For most ids it opens the item's URL in a web view that replaces the content
 * frame; for two ids it first fetches a URL and token over the network. setCRMParams must be
 * called before the view is created, because only reloadData reads the deep-link parameters.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.SSOManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BourseInfo;
import fr.galsavio.fr.data.models.SimulatorItem;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.UrlImageView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.TreeSet;

public class SimulatorListFragment extends BREDFragment implements AdapterView.OnItemClickListener {

    private ListView simulatorListView;
    private SubscriptionProductAdapter simulatorAdapter;

    /**
     * Deep-link parameters from setCRMParams; reloadData reads them and then sets them to null, so
     * they act once per call to setCRMParams.
     */
    private JsonObject crmParams;
    /**
     * Spinner shown while simulatorAuto or simulatorPro waits for its network reply; every use is
     * null-checked.
     */
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_list, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        loadingView = view.findViewById(R.id.loadingView);
        titleTextView.setText("SIMULATEURS");

        simulatorListView = (ListView) view.findViewById(R.id.list);
        simulatorListView.setOnItemClickListener(this);

        // A new adapter is built on each onCreateView, so a re-created view starts from an empty
        // list. The activity serves as the context for the adapter's inflater.
        simulatorAdapter = new SubscriptionProductAdapter(getActivity());

        reloadData();

        return view;
    }

    public void setCRMParams(JsonObject crmParams) {
        this.crmParams = crmParams;
    }

    private void reloadData() {
        // Header positions live in a separate set that clear does not empty. The fill below always
        // puts headers at the same indexes, 0, 4 and 9, so those positions still match.
        simulatorAdapter.clear();

        simulatorAdapter.addSectionHeaderItem("Épargner");
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateCapitalSimulatorItem());
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateRetirementSimulatorItem());
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateImpotRevenuSimulatorItem());

        simulatorAdapter.addSectionHeaderItem("Financer");
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generatePretConsoSimulatorItem());
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateLoanSimulatorItem());
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateNotaryFeeSimulatorItem());
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generatePTZSimulatorItem());

        simulatorAdapter.addSectionHeaderItem("ASSURER");
        simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateAutoSimulatorItem());

        // With the flag set, the pro item lands at position 11, after the auto item at 10. With no
        // loaded user, the list ends at position 10.
        User user = UserManager.getUser();
        if(user != null && user.activationSimulateurPro){
            simulatorAdapter.addSubscriptionProductItem(SimulatorItem.generateProSimulatorItem());
        }

        // The adapter is attached only after it is filled. The deep-link scan below reads the same
        // adapter.
        simulatorListView.setAdapter(simulatorAdapter);

        // Deep link from CRM: the "produit" key is matched case-insensitively against each item's
        // crmKey, and every match is opened, once: the params are dropped so a re-created view
        // shows the list.
        if(crmParams != null) {
            // get returns null when the object has no "produit" key, and the check below skips the
            // scan in that case.
            JsonElement params = crmParams.get("produit");
            crmParams = null;
            if (params != null) {
                String simulatorCRMKey = params.getAsString();
                // Scans every adapter position, headers included.
                for (int i = 0 ; i < simulatorAdapter.getCount(); ++i) {
                    Object item = simulatorAdapter.getItem(i);
                    // Header rows hold plain Strings, so this check skips them.
                    if (item instanceof SimulatorItem) {
                        SimulatorItem simulatorItem = (SimulatorItem) item;
                        // The match ignores case, so a deep-link value of "ABC" opens an item
                        // whose crmKey is "abc".
                        if (simulatorItem.crmKey.equalsIgnoreCase(simulatorCRMKey)) {
                            chooseSimulator(simulatorItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces whatever is in content_frame with a web view on the given URL. The back-stack entry
     * makes Back return to this list. commitAllowingStateLoss lets the commit go through even
     * after the activity has saved its state, as can happen when this runs from a network
     * callback.
     */
    private void launchSimulator(String simulatorUrl){
        WebviewFragment webviewFragment = new WebviewFragment();
        webviewFragment.setUrl(simulatorUrl);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack("Simulator webview");
        transaction.replace(R.id.content_frame, webviewFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A list position is also the index into the adapter's data. Tapping a header fails the
        // instanceof test, so only the selection is cleared.
        Object item = simulatorAdapter.getItem(position);
        if (item instanceof SimulatorItem) {
            SimulatorItem simulator = (SimulatorItem) item;
            chooseSimulator(simulator);
        }
        parent.setSelected(false);
    }

    /**
     * Ids -1 to -4 open the item's URL and post their own event tag. Ids -5 to -7 only open the
     * URL. Ids -8 and -9 first fetch a signed URL. Any other id does nothing and is not tagged.
     */
    private void chooseSimulator(SimulatorItem simulator){

    	boolean toBeTagged = false;
    	switch (simulator.id){
            case -1:
                launchSimulator(simulator.simulatorUrl);
                CRMManager.postEventTag("calc_epargne");
                toBeTagged = true;
                break;
            case -2:
                launchSimulator(simulator.simulatorUrl);
                CRMManager.postEventTag("calc_retraite");
                toBeTagged = true;
                break;
            case -3:
                launchSimulator(simulator.simulatorUrl);
                CRMManager.postEventTag("simul_pret_conso");
                toBeTagged = true;
                break;
            case -4:
                launchSimulator(simulator.simulatorUrl);
                CRMManager.postEventTag("frais_notaire");
                toBeTagged = true;
                break;
            case -5:
            case -6:
            case -7:
                launchSimulator(simulator.simulatorUrl);
                toBeTagged = true;
                break;
            case -8:
                simulatorAuto();
                toBeTagged = true;
                break;
            case -9:
                simulatorPro();
                toBeTagged = true;
                break;
        }
    	
    	// Every handled id also sends a screen name and posts the crmKey as a tag, so id -1 posts
    	// two event tags in all: "calc_epargne" and then its crmKey.
    	if(toBeTagged){
        	// An item with a null crmKey skips both analytics calls, but the simulator has already
        	// been launched.
        	if(simulator != null && simulator.crmKey !=null){
        		App.getSharedInstance().sendScreenName("Simulateurs Screen - " + simulator.crmKey);
                CRMManager.postEventTag("" + simulator.crmKey);
        	}
    	}
    }

    /**
     * Shows the spinner, then asks SSOManager for the auto-insurance URL and token. The callback
     * stops the spinner on both success and failure.
     */
    private void simulatorAuto(){
        if(loadingView != null) {
            loadingView.start();
        }
        SSOManager.getInsuranceAuto(new Callback<BourseInfo>() {
            @Override
            public void success(BourseInfo response) {
                if(loadingView != null) {
                    loadingView.stop();
                }
                // The spinner is stopped before this check, so it stops even when the fragment has
                // been detached. launchSimulator is reached only while the fragment is still
                // added.
                if (!isAdded()) return;
                // If the url or the token is missing, nothing is opened and no message is shown.
                if(response != null && response.url != null && response.token != null){
                    String url = response.url + "&SJRToken=" + response.token;
                    launchSimulator(url);
                }
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null) {
                    loadingView.stop();
                }
                // A failure shows an error dialog built from the returned error.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Same flow as simulatorAuto but through getInsurancePro. Only id -9 reaches it, and that item
     * exists only for users with the pro flag.
     */
    private void simulatorPro(){
        if(loadingView != null) {
            loadingView.start();
        }
        SSOManager.getInsurancePro(new Callback<BourseInfo>() {
            @Override
            public void success(BourseInfo response) {
                if(loadingView != null) {
                    loadingView.stop();
                }
                if (!isAdded()) return;
                if(response != null && response.url != null && response.token != null){
                    String url = response.url + "&SJRToken=" + response.token;
                    launchSimulator(url);
                }
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null) {
                    loadingView.stop();
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Holds header Strings and SimulatorItems in one list, with the headers' indexes in a sorted
     * set. getItemViewType returns 1 for those indexes and 0 for any other, and getView inflates
     * and fills the matching layout.
     */
    private class SubscriptionProductAdapter extends BaseAdapter {

        private TreeSet<Integer> sectionHeader = new TreeSet<>();
        private ArrayList<Object> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public SubscriptionProductAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        public void addSubscriptionProductItem(final Object item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(final String item) {
            mData.add(item);
            // The header's index is the list size minus one right after the add. The first header
            // goes to 0, and with three items after it the next header goes to 4.
            sectionHeader.add(mData.size()-1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if(sectionHeader.contains(position)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            int type = getItemViewType(position);
            View v = convertView;
            // A recycled row comes back with the same view type, so a layout is inflated only when
            // no view is passed in.
            if (v == null) {
                switch (type) {
                    case 0:
                        v = inflater.inflate(R.layout.subscription_product_item, parent, false);
                        break;
                    case 1:
                        v = inflater.inflate(R.layout.subscription_header_item, parent, false);
                        break;
                    default:
                        break;
                }
            }
            switch (type) {
                case 0:
                    TextView title = ViewHolder.get(v, R.id.titleTextView);
                    TextView subtitle = ViewHolder.get(v, R.id.subtitleTextView);
                    UrlImageView urlImageView = ViewHolder.get(v, R.id.thumbImageView);

                    // Any position that is not a header is assumed to hold a SimulatorItem.
                    SimulatorItem sim = (SimulatorItem) item;

                    title.setText(sim.title);
                    // A null subtitle hides the field, so a recycled row does not keep showing an
                    // earlier subtitle.
                    if (sim.subtitle != null) {
                        subtitle.setText(sim.subtitle);
                        subtitle.setVisibility(View.VISIBLE);
                    } else {
                        subtitle.setVisibility(View.GONE);
                    }
                    // An imgId of 0 leaves the image view as it is.
                    if (sim.imgId != 0) {
                        urlImageView.setImageResource(sim.imgId);
                    }
                    break;
                case 1:
                    if (item instanceof String) {
                        TextView sectionTitle = ViewHolder.get(v, R.id.titleTextView);
                        sectionTitle.setText((String) item);
                    }
                    break;
                default:
                    break;
            }
            return v;
        }
    }

}
