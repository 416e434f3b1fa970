/*
 * Lists the transfer actions offered for a company's subscription and routes each tap to the next
 * screen. onCreate takes the subscription and the menu list from the FlowData singleton.
 * onCreateView may append a QR code entry, copies the list into the inner adapter and installs a
 * click listener. Beneficiary and QR code entries open their own fragments directly. Any other
 * entry first asks FlowManager for the transfer right, and on success opens
 * FlowTransferDebitFragment with the entry's one-letter type code.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Flow.FlowData;
import fr.galsavio.fr.data.models.Flow.FlowMenus;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.FlowQrcodeFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class FlowTransferHomeFragment extends BREDFragment {

    public TextView title, subTitle;
    public ListView list;

    private FlowSubscription mFlowSubscription;
    private TransferListAdapter transferAdapter;
    /**
     * This is the same list object that FlowData holds, so additions made here stay in the
     * singleton across fragment instances.
     */
    private ArrayList<FlowMenus> transferMenuList;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        mFlowSubscription = FlowData.getInstance().mFlowSubscription;
        transferMenuList = FlowData.getInstance().transferMenuList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_flows_transfer_home, container, false);
        title = view.findViewById(R.id.title);
        subTitle = view.findViewById(R.id.subTitle);
        subTitle.setVisibility(View.VISIBLE);
        list = view.findViewById(R.id.list);

        transferAdapter = new TransferListAdapter(getActivity());
        list.setAdapter(transferAdapter);

        if (transferMenuList != null) {

            User user = UserManager.getUser();

            if (user != null) {
                // When the user has QR code generation enabled, an entry with link "qrcode" (any
                // case) is appended unless one already exists. Because the list is shared with
                // FlowData, a later visit finds the earlier entry and adds nothing.
                if (user.activationGenerationQRCode) {
                    boolean exist = false;

                    for ( FlowMenus menus : transferMenuList){
                        if (menus.link.equalsIgnoreCase("qrcode"))
                        {
                            exist = true;
                        }
                    }

                    // QRCode n'existe pas dans la liste => on l'ajoute
                    if (!exist)
                    {
                        FlowMenus qrcodeMenus = new FlowMenus();
                        // getItemValueKey maps this key to QRCODE, and that mapping is what routes
                        // taps on this row to the QR code screen.
                        qrcodeMenus.key = "fluxvirementqrcode";
                        qrcodeMenus.title = "Demander un paiement par QRCode";
                        qrcodeMenus.link = "qrcode";

                        transferMenuList.add(qrcodeMenus);
                    }

                }
            }

            // The adapter copies the list after the append. Adapter positions therefore match the
            // positions in transferMenuList that the click listener reads.
            transferAdapter.setItems(transferMenuList);
        }

        if (mFlowSubscription != null) {

            if (mFlowSubscription.raisonSociale != null) {
                title.setText(mFlowSubscription.raisonSociale);
            }
        }

        list.setOnItemClickListener((parent, view1, position, id) -> {

            FlowMenus transferMenu = transferMenuList.get(position);

            if (transferMenu != null ) {
                // Keys unknown to FlowTransferKey map to AUTRE with code "A". Like every key other
                // than beneficiaries and QR code, they take the transfer-right path below.
                FlowTransferKey key  = FlowTransferKey.getItemValueKey(transferMenu.key);
                String typeVirement  = FlowTransferKey.getTypeTransfer(key);

                if(key== FlowTransferKey.BENEFICIAIRES){
                    FlowBeneficiaryFragment fragment = FlowBeneficiaryFragment.newInstance(mFlowSubscription);
                    fragmentNavigation(fragment);
                }
                else if(key == FlowTransferKey.QRCODE){
                    FlowQrcodeFragment fragment = FlowQrcodeFragment.newInstance(mFlowSubscription);
                    fragmentNavigation(fragment);
                }
                else  getDroitVirement(mFlowSubscription.idPM, typeVirement, null);
            }
        });

        return view;
    }

    /**
     * Shows a loading overlay and asks for the right to make transfers of typeVirement for company
     * idPM. On success it opens the debit account step for the same type. The returned object is
     * never read, and a failure only removes the overlay, leaving the user on this menu.
     */
    private void getDroitVirement(String idPM,String typeVirement, String typeDon) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        FlowManager.getDroitVirement(idPM,typeVirement,typeDon,new Callback<Object>() {
            @Override
            public void success(Object object) {
                loadingView.close();

                    // typeVirement is the parameter captured by the callback, so the debit step
                    // receives the code of the entry that was tapped.
                    FlowTransferDebitFragment fragment = FlowTransferDebitFragment.newInstance(mFlowSubscription,typeVirement);
                    fragmentNavigation(fragment);

            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();

            }
        });
    }

    /**
     * Works like the debit screen's navigation. It adds the fragment over this one under back
     * stack name "FlowTransferHomeFragment" and does nothing without an activity.
     */
    private void fragmentNavigation(Fragment fragment) {

        BREDActivity activity = (BREDActivity) getActivity();

        if ( activity != null){

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("FlowTransferHomeFragment");
            transaction.add(R.id.content_frame, fragment);
            transaction.commit();
        }
    }

    /**
     * A minimal adapter that shows only each menu's title. It keeps its own copy of the items.
     */
    private class TransferListAdapter extends BaseAdapter {

        private ArrayList<FlowMenus> mData = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public TransferListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the contents rather than appending to them, then notifies the list so it
         * redraws.
         */
        public void setItems(List<FlowMenus> list) {
            mData.clear();
            mData.addAll(list);

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public FlowMenus getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids carry nothing beyond row order.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FlowMenus item = getItem(position);

            // Recycled row views are reused as they are, and only the title text is bound again.
            if (view == null) {
                view = inflater.inflate(R.layout.flows_transfer_menu_item, parent, false);
            }

            TextView title = view.findViewById(R.id.title);
            title.setText(item.title);

            return view;
        }
    }
}
