/*
 * Shows the user's pending applications as a list split into an in-progress group and an "other"
 * group, each headed by a title row, and opens the contract screen or document for a tapped entry.
 * Each start clears the adapter, hides the empty-state text and asks UserManager for the list. The
 * callback sorts the entries newest first, groups them and hands the mixed list of titles and
 * applications to the adapter. A tap on a Contract item goes to showContract, which picks a
 * signing flow, a consultation fragment, a PDF viewer or an alert from the contract's flags.
 */
package fr.galsavio.fr.ui.fragments.Pending;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.PendingApplication;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.ApplicationPendingAdapter;
import fr.galsavio.fr.ui.adapters.items.PendingApplicationTitleItem;
import fr.galsavio.fr.ui.fragments.ContractConsultationFragment;
import fr.galsavio.fr.ui.fragments.ContractConsultationRegroupementVADFragment;
import fr.galsavio.fr.ui.fragments.ContractSubscriptionStep1Fragment;
import fr.galsavio.fr.ui.fragments.ContractSubscriptionVADFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PendingApplicationOtherFragment extends BREDFragment {

    private LoadingView loadingView;
    private ListView applicationListView;
    /**
     * Holds a mixed list: PendingApplicationTitleItem header rows followed by the
     * PendingApplication entries of their group, in the order built in loadApplications.
     */
    private ApplicationPendingAdapter applicationAdapter;
    private TextView pendingApplicationTextView;
    private TextView noContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pending_application_item, container, false);

        this.pendingApplicationTextView = rootView.findViewById(R.id.pendingApplicationTextView);
        this.noContent = rootView.findViewById(R.id.noContent);

        this.loadingView = rootView.findViewById(R.id.loadingView);
        this.applicationListView = rootView.findViewById(R.id.applicationListView);
        this.applicationAdapter = new ApplicationPendingAdapter(this.getActivity());
        this.applicationListView.setAdapter(this.applicationAdapter);
        // The row is marked selected whatever it holds, but only Contract items are forwarded, so
        // header rows get the selection and nothing else.
        this.applicationListView.setOnItemClickListener((parent, view, position, id) -> {
            applicationAdapter.setSelectedIndex(position);

            Object item =  applicationAdapter.getItem(position);

            if(item instanceof Contract){
                PendingApplicationOtherFragment.this.showContract(item);
            }
        });

        return rootView;
    }

    private void update(){
        // Empties the list before each reload so entries from an earlier load are not shown while
        // the request runs.
        applicationAdapter.setItems(new ArrayList<>());

        if(applicationAdapter.getCount() == 0){
            // The empty-state text stays hidden during loading and is shown again only by the
            // success callback when nothing came back.
            noContent.setVisibility(View.GONE);
            // The title view may be absent from the inflated layout, hence the null check before
            // setting the text.
            if(pendingApplicationTextView != null){
                this.pendingApplicationTextView.setText(getResources().getString(R.string.pending_application_title));
            }

            this.loadApplications();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the list is fetched again each time the fragment becomes
        // started, not only on first display.
        this.update();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser) {
            if (this.applicationListView != null) {
                int choiceMode = this.applicationListView.getChoiceMode();
                this.applicationListView.setChoiceMode(choiceMode);
            }
        }
    }

    // Sorts applications by date, most recent first
    public class PendingApplicationDateComparator implements Comparator<PendingApplication> {
        @Override
        public int compare(PendingApplication lhs, PendingApplication rhs) {
            // Negating the ascending comparison puts larger dates first: for dates 100 and 200,
            // comparing 100 with 200 gives -1, negated to 1, so the 200 entry sorts ahead.
            return -Long.valueOf(lhs.date != 0 ? lhs.date : (long)0 ).compareTo( rhs.date != 0 ? rhs.date : (long)0);
        }

    }

    private void loadApplications(){

        // The loading view is shown until either callback hides it again.
        if(this.loadingView != null){
            this.loadingView.setVisibility(View.VISIBLE);
        }

        UserManager umngr =  new UserManager();
        umngr.getApplicationList(new Callback<List<PendingApplication>>() {
            @Override
            public void success(List<PendingApplication> list) {
                if(PendingApplicationOtherFragment.this.loadingView != null){
                    PendingApplicationOtherFragment.this.loadingView.setVisibility(View.GONE);
                }

                List<Object> values = new ArrayList<>();
                if (list != null) {
                    List<PendingApplication> enCours = new ArrayList<>();
                    List<PendingApplication> autres = new ArrayList<>();

                    // Sorting happens before the split, and the split keeps iteration order, so
                    // each group stays newest first.
                    Collections.sort(list, new PendingApplicationDateComparator());
                    for(PendingApplication application : list){
                        // An entry goes to the in-progress group if its state equals "En cours"
                        // ignoring case, or if its subject contains the mobility-file text
                        // whatever its state. Example: sorted A (En cours, 300), B (other, 200), C
                        // (En cours, 100) gives groups [A, C] and [B].
                        if("En cours".equalsIgnoreCase(application.etat) || application.objet.contains("Dossier de mobilit\u00e9 bancaire")){
                            enCours.add(application);
                        }
                        else{
                            autres.add(application);
                        }
                    }

                    PendingApplicationTitleItem enCoursTitle =  new PendingApplicationTitleItem(R.drawable.picto_clock_white, "Demandes en cours");
                    PendingApplicationTitleItem autresTitle =  new PendingApplicationTitleItem(R.drawable.picto_valide_white, "Demandes");

                    // A group's title is added only when the group has entries, so the example
                    // above yields [in-progress title, A, C, other title, B] and an empty group
                    // leaves no header behind.
                    if(enCours.size() > 0){
                        values.add(enCoursTitle);
                        values.addAll(enCours);
                    }

                    if(autres.size() > 0){
                        values.add(autresTitle);
                        values.addAll(autres);
                    }

                    // When the list is null the adapter is not touched and keeps the empty list
                    // set by update.
                    applicationAdapter.setItems(values);
                }

                // values stays empty both for a null list and for an empty one, so both cases show
                // the no-content message.
                if(values.size() == 0){
                    // The message is set only while the fragment is attached to an activity, since
                    // the callback may arrive after it is detached.
                    if (PendingApplicationOtherFragment.this.getActivity() != null && noContent != null) {
                        noContent.setVisibility(View.VISIBLE);
                        noContent.setText("Vous n'avez aucune demande en cours.");
                    }
                }

            }
            @Override
            public void failure(BREDError error) {
                // The spinner is hidden on failure as well, so it never stays visible after a
                // finished request.
                if(PendingApplicationOtherFragment.this.loadingView != null){
                    PendingApplicationOtherFragment.this.loadingView.setVisibility(View.GONE);
                }

                // The error goes to the host activity's error manager; the cast expects the host
                // to be a BREDActivity.
                if (PendingApplicationOtherFragment.this.getActivity() != null) {
                    ((BREDActivity) PendingApplicationOtherFragment.this.getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void showContract(Object pObj){
        // Grouped VAD contracts are handled before plain Contract, each with its own signing and
        // consultation fragments.
        if(pObj instanceof RegroupementVAD){
            RegroupementVAD contract = (RegroupementVAD) pObj;

            // A contract still to be signed needs a user certificate installed on the device;
            // without one the user gets a dialog instead of the signing screen.
            if (contract.aSigner) {
                Fragment lFragment = null;
                if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                    Bundle lBunble = new Bundle();
                    lBunble.putSerializable(ContractSubscriptionVADFragment.KEY_CONTRACT, contract);
                    lFragment = new ContractSubscriptionVADFragment();
                    lFragment.setArguments(lBunble);

                    FragmentTransaction lFragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();
                    lFragmentTrans.addToBackStack("Sign VAD");
                    // Signing flows replace the current content, while consultation flows below
                    // add on top of it; both go on the back stack so Back returns to this list.
                    lFragmentTrans.replace(R.id.content_frame, lFragment);
                    lFragmentTrans.commit();

                } else if (!CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                    // The bredConnect flag picks the dialog: activation when it is set,
                    // subscription when it is not.
                    if (UserManager.getUser().bredConnect) {
                        AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
                    } else {
                        AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
                    }
                }
            } else {
                Fragment lFragment = null;
                Bundle lBunble = new Bundle();
                lBunble.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
                lFragment = new ContractConsultationRegroupementVADFragment();
                lFragment.setArguments(lBunble);
                FragmentTransaction lFragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();
                lFragmentTrans.addToBackStack("Consult VAD");
                lFragmentTrans.add(R.id.content_frame, lFragment);
                lFragmentTrans.commit();
            }
        }
        else if(pObj instanceof Contract){
            Contract contract = (Contract) pObj;
            // Only VAD contracts open a fragment; other contracts either show a PDF of their
            // particular conditions or an alert.
            if (contract.contratVAD) {
                if (contract.aSigner) {
                    Fragment lFragment = null;
                    if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                        Bundle lBunble = new Bundle();
                        lBunble.putSerializable(ContractSubscriptionStep1Fragment.KEY_CONTRACT, contract);
                        lFragment = new ContractSubscriptionStep1Fragment();
                        lFragment.setArguments(lBunble);

                        FragmentTransaction lFragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();
                        lFragmentTrans.addToBackStack("Sign VAD");
                        lFragmentTrans.replace(R.id.content_frame, lFragment);
                        lFragmentTrans.commit();

                    } else if (UserManager.getUser().bredConnect) {
                        AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
                    } else {
                        AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
                    }
                } else {
                    Fragment lFragment = null;
                    Bundle lBunble = new Bundle();
                    lBunble.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
                    lFragment = new ContractConsultationFragment();
                    lFragment.setArguments(lBunble);
                    FragmentTransaction lFragmentTrans = getActivity().getSupportFragmentManager().beginTransaction();
                    lFragmentTrans.addToBackStack("Consult VAD");
                    lFragmentTrans.add(R.id.content_frame, lFragment);
                    lFragmentTrans.commit();
                }
            } else if (contract.souscription) {
                // The URL is built from the base URL and the contract's indexType; the default
                // endpoint ends in download.
                String url = Config.getBaseURL() + "/applications/contrats/getPdfCP/" + contract.indexType + "/download";
                if (contract.contratNoe) {
                    // Noe contracts use their own endpoint and ask for the PDF inline instead of
                    // as a download.
                    url = Config.getBaseURL() + "/applications/contrats/getPdfCPNoe/" + contract.indexType + "/inline";
                }
                // The document is shown through this fragment's own fragment manager rather than
                // the activity's support manager used for the contract fragments.
                Document.showDocument("Conditions particuli\u00e8res", url, getFragmentManager());
            } else {
                // Reached for a contract that is neither VAD nor a subscription, so no document
                // can be built for it.
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Pas de document", "Le document n'est pas disponible", null);
            }
        }
    }
}
