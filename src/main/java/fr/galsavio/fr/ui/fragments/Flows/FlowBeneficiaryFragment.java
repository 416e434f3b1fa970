/*
 * Shows the beneficiaries of one flow subscription as a list and opens the screens that add or
 * edit them. The subscription comes from the fragment arguments in onCreate, and its idPM keys
 * every request. getBeneficiaryInfos fetches the list through FlowManager and hands it to the
 * adapter. Each row shows a name plus one sub-row per domiciliation, with its IBAN or BBAN and its
 * usage labels. Add and modify buttons push a new screen carrying mListener, whose reload call
 * runs getBeneficiaryInfos again. That call needs loadingView and adapter, which onCreateView sets
 * before the first load.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiary;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryDomiciliation;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryItem;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryModifyItem;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiarySousUsage;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryUsage;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;

public class FlowBeneficiaryFragment extends BREDFragment {

    /**
     * Read from the arguments in onCreate; it is null when newInstance got null. Its idPM is
     * passed to every FlowManager call here.
     */
    private FlowSubscription mFlowSubscription;
    private FlowBeneficiaryAdapter adapter;

    private LoadingView loadingView;

    /**
     * Child screens call reload() on this to refresh the list. It resolves to getBeneficiaryInfos,
     * which reuses the loadingView and adapter of the current view.
     */
    FlowBeneficiaryInterface mListener = this::getBeneficiaryInfos;

    /**
     * A null subscription leaves "KEY_FLOW" out of the bundle, so onCreate later reads null for
     * it.
     */
    public static FlowBeneficiaryFragment newInstance(FlowSubscription subscription) {
        Bundle bundle = new Bundle();
        if (subscription != null) {
            bundle.putSerializable("KEY_FLOW", subscription);
        }
        FlowBeneficiaryFragment fragment = new FlowBeneficiaryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Uses the same key that newInstance writes.
            mFlowSubscription = (FlowSubscription) arguments.getSerializable("KEY_FLOW");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_flows_beneficiary, container, false);

        TextView subTitle = layout.findViewById(R.id.subTitle);
        AppCompatButton addBeneficiaryButton = layout.findViewById(R.id.addBeneficiaryButton);

        // Without a raisonSociale, the subtitle keeps the text set by the layout.
        if(mFlowSubscription != null && mFlowSubscription.raisonSociale != null){
            subTitle.setText(mFlowSubscription.raisonSociale);
        }


        RecyclerView recyclerView = layout.findViewById(R.id.recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        loadingView = layout.findViewById(R.id.loadingView);

        // The add screen gets the same subscription and mListener, so it can ask this list to
        // reload after a change.
        addBeneficiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowAddBeneficiaryFragment nextFragment = FlowAddBeneficiaryFragment.newInstance(mFlowSubscription);
                nextFragment.setListener(mListener);
                fragmentNavigation(nextFragment);
            }
        });

        adapter = new FlowBeneficiaryAdapter();
        recyclerView.setAdapter(adapter);

        // The first load runs only after adapter and loadingView are assigned, because
        // getBeneficiaryInfos uses both.
        getBeneficiaryInfos();

        return layout;
    }

    /**
     * Starts the spinner, then requests the beneficiaries for idPM. On success the spinner closes
     * and the rows are replaced. A null response leaves the list as it was. On failure the spinner
     * closes and an error dialog is shown. loadingView.start() has no null check, so this must not
     * run before onCreateView.
     */
    public void getBeneficiaryInfos(){
        loadingView.start();

        FlowManager.getBeneficiaryInfos(mFlowSubscription.idPM, new Callback<FlowBeneficiary>() {
            @Override
            public void success(FlowBeneficiary flowBeneficiary) {
                if(loadingView != null) loadingView.close();
                if(flowBeneficiary != null){
                    // setDatas ignores a null list, so a response without beneficiaires keeps the
                    // rows already shown.
                    adapter.setDatas(flowBeneficiary.beneficiaires);
                }
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null) loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    public class FlowBeneficiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The only view type, so onCreateViewHolder does not look at viewType.
         */
        public int TYPE_UNIQUE = 1;

        private ArrayList<FlowBeneficiaryItem> mData = new ArrayList<>();

        /**
         * Copies the elements into the adapter's own list and redraws everything. A null argument
         * changes nothing, while an empty list clears all rows.
         */
        public void setDatas(ArrayList<FlowBeneficiaryItem> flowDatas) {

            if(flowDatas != null){
                mData.clear();
                mData.addAll(flowDatas);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_UNIQUE;
        }

        /**
         * The id is the row position, so it follows the position rather than the beneficiary.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View v = inflater.inflate(R.layout.viewholder_beneficiary_item, parent, false);

            return new ViewHolderBeneficiaryItem(v);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Each holder comes from onCreateViewHolder, which only builds
            // ViewHolderBeneficiaryItem, so the cast holds.
            final FlowBeneficiaryItem item = mData.get(position);
            ((ViewHolderBeneficiaryItem)holder).bind(item);
        }

        public class ViewHolderBeneficiaryItem extends RecyclerView.ViewHolder{

            public AppCompatTextView mTitle;
            public BredAppCompatButtonV5 mModifyButton;
            public LinearLayout mContainer;

            public ViewHolderBeneficiaryItem(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.raisonSociale);
                mModifyButton = itemView.findViewById(R.id.modifyButton);
                mContainer = itemView.findViewById(R.id.container);
            }

            @SuppressLint("SetTextI18n")
            public void bind(final FlowBeneficiaryItem item){
                if(item != null){
                    mTitle.setText(item.nomOuRaisonSociale);

                    // Fetches the full details of this beneficiary (item.id under the
                    // subscription's idPM). Only after they arrive does it open the edit screen
                    // with them.
                    mModifyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The spinner covers the detail request and is closed in both
                            // outcomes.
                            if(loadingView != null) loadingView.start();

                            FlowManager.getBeneficiariesInfos(mFlowSubscription.idPM, item.id, new Callback<FlowBeneficiaryModifyItem>() {
                                @Override
                                public void success(FlowBeneficiaryModifyItem flowBeneficiaryItem) {

                                    if(loadingView != null) loadingView.close();
                                    FlowModifyBeneficiaryFragment nextFragment = FlowModifyBeneficiaryFragment.newInstance(mFlowSubscription, flowBeneficiaryItem);
                                    nextFragment.setListener(mListener);
                                    fragmentNavigation(nextFragment);
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if(loadingView != null) loadingView.close();
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });
                        }
                    });

                    // Holders are recycled, so sub-rows left from an earlier item must be removed
                    // first or they would pile up under this one.
                    if(mContainer != null) mContainer.removeAllViews();

                    if(item.domiciliations != null && item.domiciliations.domiciliations != null){

                        for(FlowBeneficiaryDomiciliation domiciliation : item.domiciliations.domiciliations){
                            // Inflated without a parent, then attached to mContainer at the end of
                            // the loop.
                            View view = View.inflate(getActivity(), R.layout.viewholder_beneficiary_sousitem, null);

                            AppCompatTextView ibanTextView = view.findViewById(R.id.ibanTexView);
                            AppCompatTextView ibanTitle = view.findViewById(R.id.ibanTitle);
                            AppCompatTextView usagesTextView = view.findViewById(R.id.usagesTextView);

                            // The IBAN is shown when present. Otherwise the BBAN is shown, even if
                            // it is null, and the label changes to match.
                            if(domiciliation.iban != null){
                                if(ibanTextView != null) {
                                    ibanTextView.setText(domiciliation.iban);
                                }

                                if(ibanTitle != null){
                                    ibanTitle.setText("IBAN :");
                                }

                            }else{
                                if(ibanTextView != null) {
                                    ibanTextView.setText(domiciliation.bban);
                                }

                                if(ibanTitle != null){
                                    ibanTitle.setText("BBAN :");
                                }
                            }

                            // Joins usages and their sub-usages with " - ". For usage A with
                            // sub-usage a1, then usage B, this builds " - A - a1 - B". The
                            // replaceFirst below trims that to "A - a1 - B". With no usages the
                            // text stays empty.
                            String usageString = "";

                            if(domiciliation.usages != null){
                                for(FlowBeneficiaryUsage usage : domiciliation.usages){
                                    usageString += " - " + usage.libelleUsage;

                                    if(usage.sousUsages != null){
                                        for(FlowBeneficiarySousUsage sousUsage : usage.sousUsages){
                                            usageString += " - " + sousUsage.libelleSousUsage;
                                        }
                                    }
                                }
                            }

                            usagesTextView.setText(usageString.replaceFirst(" - ", ""));

                            BredAppCompatButtonV5 modifyInfoButton = view.findViewById(R.id.modifyInfo);

                            // Does the same detail fetch as the row's modify button, but opens the
                            // domiciliation edit screen. It passes the id of the domiciliation
                            // captured by this loop pass.
                            modifyInfoButton.setOnClickListener(v -> {

                                if(loadingView != null) loadingView.start();

                                FlowManager.getBeneficiariesInfos(mFlowSubscription.idPM, item.id, new Callback<FlowBeneficiaryModifyItem>() {
                                    @Override
                                    public void success(FlowBeneficiaryModifyItem flowBeneficiaryItem) {
                                        if(loadingView != null) loadingView.close();
                                        FlowModifyDomicilBeneficiaryFragment nextFragment = FlowModifyDomicilBeneficiaryFragment.newInstance(mFlowSubscription, flowBeneficiaryItem, domiciliation.id);
                                        nextFragment.setListener(mListener);
                                        fragmentNavigation(nextFragment);
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        if(loadingView != null) loadingView.close();
                                        AlertDialogBuilder.errorDialog(error, getActivity());
                                    }
                                });
                            });

                            mContainer.addView(view);
                        }
                    }
                }
            }
        }
    }
    /**
     * Callback given to the add and edit screens so they can ask this list to reload.
     */
    public interface FlowBeneficiaryInterface{
        void reload();
    }

    /**
     * The next screen is added on top of this one, not replacing it, and put on the back stack.
     * This fragment keeps its state and its listener stays valid, so Back returns here. An answer
     * arriving after this screen was left opens nothing.
     */
    private void fragmentNavigation(Fragment fragment) {
        if (!isAdded()) return;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("FlowTransferHomeFragment");
        ft.add(R.id.content_frame, fragment);
        // Commits even when the activity state is already saved, so a late network answer can
        // still navigate. The step may then be lost if that state is restored.
        ft.commitAllowingStateLoss();
    }
}
