/*
 * Lists the user's in-progress transfers in two titled sections, upcoming and permanent, and lets
 * the user edit or delete a transfer or open a contract row. onStart calls update, which clears
 * the adapter, registers a local receiver for the "ModifyPermanentTransfert" action and calls
 * loadTransfer. loadTransfer fetches the list through UserManager, sorts it newest first with
 * TransferDateComparator, filters and groups it, and hands the rows to ApplicationPendingAdapter.
 * The adapter calls back into modify and delete, and a received broadcast triggers a reload two
 * seconds later; the receiver stays registered until onDestroyView.
 */
package fr.galsavio.fr.ui.fragments.Pending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.Transfer.Transfer;
import fr.galsavio.fr.data.models.Transfer.TransferDetail;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.ApplicationPendingAdapter;
import fr.galsavio.fr.ui.adapters.items.PendingApplicationTitleItem;
import fr.galsavio.fr.ui.fragments.ContractConsultationFragment;
import fr.galsavio.fr.ui.fragments.ContractConsultationRegroupementVADFragment;
import fr.galsavio.fr.ui.fragments.ContractSubscriptionStep1Fragment;
import fr.galsavio.fr.ui.fragments.ContractSubscriptionVADFragment;
import fr.galsavio.fr.ui.fragments.TransferModifyFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The adapter holds a mixed list of PendingApplicationTitleItem headers and Transfer rows, so
 * click handling checks the item type before acting, and the view fields set in onCreateView are
 * read later by asynchronous callbacks.
 */
public class PendingApplicationTransferIncomingFragment extends BREDFragment {

    private TextView pendingApplicationTextView;
    private ListView applicationListView;
    /**
     * Rows are plain Objects, section titles interleaved with transfers, and each load replaces
     * them all.
     */
    private ApplicationPendingAdapter applicationAdapter;
    /**
     * Made visible with an empty-state message only when a load finds no qualifying transfer;
     * update hides it again before reloading.
     */
    private TextView noContent;
    /**
     * Shown while a network call runs and hidden in both the success and failure callbacks.
     */
    private LoadingView loadingView;


    public PendingApplicationTransferIncomingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pending_application_item, container, false);

        pendingApplicationTextView = view.findViewById(R.id.pendingApplicationTextView);
        noContent = view.findViewById(R.id.noContent);
        loadingView = view.findViewById(R.id.loadingView);
        applicationListView = view.findViewById(R.id.applicationListView);

        applicationAdapter = new ApplicationPendingAdapter(getActivity());

        // The adapter forwards row actions here: modify decides from the transfer's dates whether
        // it may be edited, and delete hands off to deleteTransfer.
        applicationAdapter.setInterface(new ApplicationPendingAdapter.pendingInterface() {
            @Override
            public void modify(Transfer transfer) {
                if (transfer != null) {
                    // 9999 means no usable date: unless one of the two dates below replaces it,
                    // the information alert is shown instead of the edit screen. Example: a
                    // dateDernierEcheanceReglement falling in 2031 gives year 2031 and the edit
                    // screen opens; with both dates null the year stays 9999 and the alert
                    // appears.
                    int year = 9999;
                    if (transfer.detail != null && transfer.detail.dateDernierEcheanceReglement != null) {
                        Calendar calendar = Calendar.getInstance();
                        // Calendar.getInstance uses the device's default time zone, so the year is
                        // the local year of the millisecond timestamp.
                        calendar.setTimeInMillis(transfer.detail.dateDernierEcheanceReglement);
                        year = calendar.get(Calendar.YEAR);
                    }
                    // Only for an in-progress "C" transfer, the due date (dateEcheance) takes
                    // precedence over the last settlement date when it is set.
                    if (transfer.enCours && transfer.detail != null && transfer.detail.dateEcheance != null && transfer.codeType != null && transfer.codeType.equalsIgnoreCase("C")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(transfer.detail.dateEcheance);
                        year = calendar.get(Calendar.YEAR);
                    }

                    // Also true for a real date whose year is 9999 or later, not only for the
                    // default.
                    if (year >= 9999) {
                        if (getActivity() != null)
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", "Le virement ne peut être modifier car il a été créé par votre conseiller", null);
                    } else {
                        // Added on top of the current screen and pushed to the back stack, so Back
                        // returns to this list.
                        TransferModifyFragment frag = TransferModifyFragment.newInstance(transfer);
                        if (getActivity() != null) {
                            FragmentTransaction transactionChild = getActivity().getSupportFragmentManager().beginTransaction();
                            transactionChild.addToBackStack("TransferModifyFragment");
                            transactionChild.add(R.id.content_frame, frag);
                            transactionChild.commit();
                        }
                    }
                }
            }

            @Override
            public void delete(final Transfer transfer) {
                deleteTransfer(transfer);
            }
        });
        applicationListView.setAdapter(applicationAdapter);
        // Only Contract rows open anything; a tap on any other row only moves the selection.
        applicationListView.setOnItemClickListener((parent, clickedView, position, id) -> {
            applicationAdapter.setSelectedIndex(position);
            Object contract = applicationAdapter.getItem(position);
            if (contract instanceof Contract) {
                showContract(contract);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in update; the receiver is an instance field, so the same
        // object is removed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Hides the spinner at once, then reloads after 2000 ms; the Handler is created on the thread
     * running onReceive, so the reload is posted to that thread's looper.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
            Handler handler = new Handler();
            handler.postDelayed(() -> loadTransfer(), 2000);
        }
    };

    /**
     * Shows the spinner, calls the delete endpoint matching the transfer type and hides the
     * spinner in either callback. On success the row is removed from the adapter locally rather
     * than by reloading; on failure the error goes to the host's error manager, which needs the
     * activity to be a BREDActivity.
     */
    private void deleteTransfer(final Transfer transfer) {

        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        final TransferManager manager = new TransferManager();
        // Permanent ("P") transfers need the debtor account number as well as indexType, so this
        // path needs transfer.detail and its debiteur to be non-null; any other code sends
        // indexType alone.
        if ("P".equalsIgnoreCase(transfer.codeType)) {
            manager.deletePermanentTransfer(transfer.indexType, transfer.detail.debiteur.numeroCompte, new Callback<Boolean>() {
                @Override
                public void success(Boolean deleted) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    applicationAdapter.removeItem(transfer);
                    // getActivity is null once the fragment is detached, so the confirmation is
                    // skipped if the call ends after the user has left.
                    if (getActivity() != null)
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "La suppression de votre virement a bien été prise en compte", null);
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        } else {
            manager.deleteTransfer(transfer.indexType, new Callback<Boolean>() {
                @Override
                public void success(Boolean deleted) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    applicationAdapter.removeItem(transfer);
                    if (getActivity() != null)
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "La suppression de votre virement a bien été prise en compte", null);
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        }
    }

    /**
     * Clears the adapter and, when it then reports no rows, hides the empty-state text, subscribes
     * to reload broadcasts, sets the section title and starts a fresh load.
     */
    private void update() {
        applicationAdapter.setItems(new ArrayList<Object>());
        if (applicationAdapter.getCount() == 0) {
            noContent.setVisibility(View.GONE);
            // Registered on each pass through update and removed only in onDestroyView.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, new IntentFilter("ModifyPermanentTransfert"));

            if (pendingApplicationTextView != null) {
                pendingApplicationTextView.setText(getResources().getString(R.string.pending_application_transfer_incoming_title));
            }
            loadTransfer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here refreshes the list each time the fragment is started again.
        update();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page is hidden the list's choice mode is set to the value it already has, so
        // the mode itself stays the same; any effect comes from ListView.setChoiceMode.
        if (!isVisibleToUser)
            if (applicationListView != null) {
                int mode = applicationListView.getChoiceMode();
                applicationListView.setChoiceMode(mode);
            }
    }


    /**
     * Fetches all transfers, keeps only in-progress ones whose codeType is not "E", and rebuilds
     * the adapter as an optional "Virements à venir" section followed by an optional "Virements
     * permanents" section.
     */
    private void loadTransfer() {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        UserManager manager = new UserManager();
        manager.getTransferList(new Callback<List<Transfer>>() {
            @Override
            public void success(final List<Transfer> virement_list) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
                final List<Object> transfers = new ArrayList<>();
                List<Object> virements = new ArrayList<>();
                List<Object> virementsPermanent = new ArrayList<>();


                // Transfers that carry a debtor IBAN are sorted by their creation time, which
                // TransferDateComparator uses in place of dateEcheance.
                // Sorting happens before the split into sections, so each section keeps the
                // newest-first order.
                Collections.sort(virement_list, new TransferDateComparator());
                // Example: a sorted list [P in progress, C in progress, E in progress, C not in
                // progress] yields virements [C] and virementsPermanent [P]; the E and the
                // finished C are dropped. A null codeType is neither "E" nor "P", so an
                // in-progress one lands in virements.
                for (Transfer v : virement_list) {
                    if (!"E".equalsIgnoreCase(v.codeType) && v.enCours) {
                        if ("P".equalsIgnoreCase(v.codeType))
                            virementsPermanent.add(v);
                        else
                            virements.add(v);
                    }
                }

                // Both titles are built on every load but each is added only when its section has
                // rows, so an empty section shows no header.
                PendingApplicationTitleItem virTitle = new PendingApplicationTitleItem("\uf017", "Virements à venir");
                PendingApplicationTitleItem virPermanentTitle = new PendingApplicationTitleItem("\uf021", "Virements permanents");

                if (virements.size() > 0) {
                    transfers.add(virTitle);
                    transfers.addAll(virements);
                }

                if (virementsPermanent.size() > 0) {
                    transfers.add(virPermanentTitle);
                    transfers.addAll(virementsPermanent);
                }


                // Replaces all rows, so results of an earlier load never mix with these.
                applicationAdapter.setItems(transfers);

                // Only an empty result shows the message, after the adapter has already been
                // cleared.
                if (transfers.isEmpty()) {
                    if (getActivity() != null && noContent != null) {
                        noContent.setVisibility(View.VISIBLE);
                        noContent.setText("Vous n'avez aucun virement en cours.");
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
                // A failure only reports the error; the adapter keeps its rows, which after update
                // is none.
                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Grouped VAD items and VAD contracts that need signing go to a signing screen when a user
     * certificate is installed and otherwise to a BREDConnect dialog; those not needing a
     * signature open a consultation screen; non-VAD contracts show their PDF only if subscribed.
     */
    private void showContract(Object contractItem) {
        if (contractItem instanceof RegroupementVAD) {
            RegroupementVAD regroupement = (RegroupementVAD) contractItem;
            if (regroupement.aSigner) {
                // Signing screens use replace, which removes this list's view, while consultation
                // screens use add and stack on top; both go on the back stack so Back returns
                // here.
                if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ContractSubscriptionVADFragment.KEY_CONTRACT, (regroupement));
                    Fragment frag = new ContractSubscriptionVADFragment();
                    frag.setArguments(bundle);
                    FragmentTransaction transactionChild = getActivity().getSupportFragmentManager().beginTransaction();
                    transactionChild.addToBackStack("Sign VAD");
                    transactionChild.replace(R.id.content_frame, frag);
                    transactionChild.commit();
                } else {
                    if (!CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                        // bredConnect true leads to the activation dialog, false to the
                        // subscription dialog.
                        if (UserManager.getUser().bredConnect)
                            AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
                        else
                            AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
                    }
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable(ContractConsultationFragment.KEY_CONTRACT, regroupement);
                ContractConsultationRegroupementVADFragment frag = new ContractConsultationRegroupementVADFragment();
                frag.setArguments(bundle);
                FragmentTransaction transactionChild = getActivity().getSupportFragmentManager().beginTransaction();
                transactionChild.addToBackStack("Consult VAD");
                transactionChild.add(R.id.content_frame, frag);
                transactionChild.commit();
            }
        } else if (contractItem instanceof Contract) {
            Contract contract = (Contract) contractItem;
            if (contract.contratVAD) {
                if (contract.aSigner) {
                    if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(ContractSubscriptionStep1Fragment.KEY_CONTRACT, contract);
                        Fragment frag = new ContractSubscriptionStep1Fragment();
                        frag.setArguments(bundle);
                        FragmentTransaction transactionChild = getActivity().getSupportFragmentManager().beginTransaction();
                        transactionChild.addToBackStack("Sign VAD");
                        transactionChild.replace(R.id.content_frame, frag);
                        transactionChild.commit();
                    } else {
                        if (UserManager.getUser().bredConnect)
                            AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
                        else
                            AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
                    ContractConsultationFragment frag = new ContractConsultationFragment();
                    frag.setArguments(bundle);
                    FragmentTransaction transactionChild = getActivity().getSupportFragmentManager().beginTransaction();
                    transactionChild.addToBackStack("Consult VAD");
                    transactionChild.add(R.id.content_frame, frag);
                    transactionChild.commit();
                }
            } else {
                if (contract.souscription) {
                    String title = "Conditions particulières";
                    // contratNoe picks the Noe endpoint served inline; otherwise the standard
                    // endpoint is served as a download. Example: indexType 12 without contratNoe
                    // gives the base URL followed by
                    // "/applications/contrats/getPdfCP/12/download".
                    String url = (contract.contratNoe) ? Config.getBaseURL() + "/applications/contrats/getPdfCPNoe/" + contract.indexType + "/inline" : Config.getBaseURL() + "/applications/contrats/getPdfCP/" + contract.indexType + "/download";
                    Document.showDocument(title, url, getFragmentManager());
                } else {
                    // A non-VAD contract without souscription has no document to show.
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Pas de document", "Le document n'est pas disponible", null);
                }
            }
        }
    }


    /**
     * Orders transfers by date, newest first. Each date is the first non-null of dateEcheance
     * (creationTimestamp when a debtor IBAN is set), dateDeffet and dateSaisie. A null transfer or
     * null detail counts as 1L, which places it after every real date.
     */
    public class TransferDateComparator implements Comparator<Transfer> {

        @Override
        public int compare(Transfer leftTransfer, Transfer rightTransfer) {

            // The 1L default stays only when the transfer or its detail is null.
            Long leftDate = 1L;
            Long rightDate = 1L;

            if (leftTransfer != null && leftTransfer.detail != null) {
                // With a debtor IBAN the creation timestamp replaces dateEcheance; if that
                // timestamp is null the chain still falls back to dateDeffet and then dateSaisie.
                Long leftEcheance = (leftTransfer.detail.debtorIban != null) ? leftTransfer.detail.creationTimestamp : leftTransfer.detail.dateEcheance;
                leftDate = (leftEcheance != null) ? leftEcheance : leftTransfer.detail.dateDeffet;
                if (leftDate == null)
                    leftDate = leftTransfer.detail.dateSaisie;
            }

            // A transfer with none of the three dates sorts after the other one; when the left
            // date is null this returns 1 before the right side is looked at.
            if (leftDate == null)
                return 1;

            if (rightTransfer != null && rightTransfer.detail != null) {
                Long rightEcheance = (rightTransfer.detail.debtorIban != null) ? rightTransfer.detail.creationTimestamp : rightTransfer.detail.dateEcheance;
                rightDate = (rightEcheance != null) ? rightEcheance : rightTransfer.detail.dateDeffet;
                if (rightDate == null)
                    rightDate = rightTransfer.detail.dateSaisie;
            }

            if (rightDate == null)
                return -1;

            // Negation turns natural order into newest first. Example: left 2000, right 1000:
            // compareTo gives 1, negated to -1, so left sorts before right.
            return -leftDate.compareTo(rightDate);
        }

    }
}
