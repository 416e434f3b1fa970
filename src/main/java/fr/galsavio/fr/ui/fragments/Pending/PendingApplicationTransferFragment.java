/*
 * Lists the user's completed transfers and lets them change or delete one through the adapter's
 * callback interface. Each start clears the list, registers a local broadcast receiver and fetches
 * transfers; the result is sorted newest first, filtered, and placed under a single title row.
 * Deleting calls TransferManager and removes the row only after the server succeeds, while
 * modifying opens TransferModifyFragment unless the transfer's year check blocks it. A
 * "ModifyPermanentTransfert" broadcast triggers a reload two seconds later, and that receiver is
 * unregistered in onDestroyView. Tapping a contract row opens a signing, consultation or PDF
 * screen.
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

public class PendingApplicationTransferFragment extends BREDFragment {

    /**
     * Shown while a delete or a load is in flight. Every callback checks it for null before hiding
     * it, because the response can arrive after the view has been torn down.
     */
    private LoadingView loadingView;
    private ListView applicationListView;
    private ApplicationPendingAdapter applicationAdapter;
    private TextView pendingApplicationTextView;
    /**
     * Hidden at the start of each update and shown again only when a load returns no rows, so an
     * earlier empty message does not flash during a reload.
     */
    private TextView noContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view references are kept in fields because the network callbacks and the broadcast
        // receiver reach them later, outside this method.
        View view = inflater.inflate(R.layout.fragment_pending_application_item, container, false);

        this.pendingApplicationTextView = view.findViewById(R.id.pendingApplicationTextView);
        this.noContent = view.findViewById(R.id.noContent);
        this.loadingView = view.findViewById(R.id.loadingView);
        this.applicationListView = view.findViewById(R.id.applicationListView);

        this.applicationAdapter = new ApplicationPendingAdapter(getActivity());
        this.applicationAdapter.setInterface(new ApplicationPendingAdapter.pendingInterface() {

            @Override
            public void modify(Transfer transfer) {
                if (transfer != null) {

                    // 9999 is a sentinel: a transfer with no last-settlement date keeps it and is
                    // refused below. Only a real year taken from one of the two dates below lets
                    // the edit screen open.
                    int echeanceyear = 9999;
                    if (transfer.detail != null && transfer.detail.dateDernierEcheanceReglement != null) {
                        Calendar calEcheance = Calendar.getInstance();
                        calEcheance.setTimeInMillis(transfer.detail.dateDernierEcheanceReglement);
                        echeanceyear = calEcheance.get(Calendar.YEAR);
                    }

                    // For a transfer still in progress with code "C", the scheduled date replaces
                    // any year found above. The year is then compared against 9999 in the same
                    // way.
                    if (transfer.enCours && transfer.detail != null && transfer.codeType != null && transfer.codeType.equalsIgnoreCase("C")) {
                        Calendar calEcheance = Calendar.getInstance();
                        calEcheance.setTimeInMillis(transfer.detail.dateEcheance);
                        echeanceyear = calEcheance.get(Calendar.YEAR);
                    }

                    // Any year from 9999 upward, real or sentinel, is treated as not editable, and
                    // the user gets an information dialog instead of the edit screen.
                    if (echeanceyear >= 9999) {
                        // Affiche une alerte comme quoi le virement ne peut être modifié car il a été créé pour le client par son conseiller
                        if (getActivity() != null) {
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", "Le virement ne peut être modifier car il a été créé par votre conseiller", null);
                        }
                    } else {
                        // Virement modifiable
                        TransferModifyFragment newFragment = TransferModifyFragment.newInstance(transfer);
                        if (getActivity() != null) {
                            // The edit screen is added on top of the content frame and pushed on
                            // the back stack, so Back returns to this list with its state intact.
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.addToBackStack("TransferModifyFragment");
                            transaction.add(R.id.content_frame, newFragment);
                            transaction.commit();
                        }

                    }
                }
            }

            @Override
            public void delete(Transfer transfer) {
                // Deletion runs through the server first. The row disappears only in the success
                // callback.
                deleteTransfer(transfer);
            }
        });
        this.applicationListView.setAdapter(this.applicationAdapter);

        // The selection is set before the item is read, so the row is highlighted even when the
        // tap leads nowhere. Only Contract items open a screen; transfer rows and the title row
        // are ignored here.
        this.applicationListView.setOnItemClickListener((parent, clickedView, position, id) -> {
            applicationAdapter.setSelectedIndex(position);
            Object item = applicationAdapter.getItem(position);

            if (item instanceof Contract) {
                showContract(item);
            }
        });

        return view;

    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration made in update(), so a broadcast that arrives after the view
        // is gone does not start a reload.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    private void deleteTransfer(final Transfer transfer) {

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        TransferManager manager = new TransferManager();

        // Permanent transfers ("P") are deleted with their index and the debtor's account number,
        // so for them detail and debiteur must be non-null. Every other code is deleted by index
        // alone.
        if ("P".equalsIgnoreCase(transfer.codeType)) {
            manager.deletePermanentTransfer(transfer.indexType, transfer.detail.debiteur.numeroCompte, new Callback<Boolean>() {
                @Override
                public void success(Boolean aBoolean) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    // Only the deleted transfer's row is removed. The list is not refetched, so
                    // the title row stays even if this was the last transfer.
                    applicationAdapter.removeItem(transfer);

                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "La suppression de votre virement a bien été prise en compte", null);
                    }
                }

                @Override
                public void failure(BREDError bredError) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(bredError);
                    }
                }
            });
        } else {
            manager.deleteTransfer(transfer.indexType, new Callback<Boolean>() {

                @Override
                public void success(Boolean aBoolean) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    applicationAdapter.removeItem(transfer);

                    if (getActivity() != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "La suppression de votre virement a bien été prise en compte", null);
                    }
                }

                @Override
                public void failure(BREDError bredError) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(bredError);
                    }
                }
            });
        }
    }

    /**
     * Listens for the "ModifyPermanentTransfert" action that update() registers. It hides the
     * loader and schedules a full reload two seconds later rather than reloading at once.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            Handler h = new Handler();
            // The delay gives the change time to show up in the next fetch. The posted reload
            // keeps a reference to this fragment until it runs.
            h.postDelayed(() -> loadTransfer(), 2000);
        }
    };

    /**
     * Runs on every onStart. It empties the adapter, registers the receiver, sets the title and
     * starts a fresh fetch, so the list is rebuilt each time the fragment becomes visible again.
     */
    private void update() {
        // Init arrays
        this.applicationAdapter.setItems(new ArrayList<>());

        if (this.applicationAdapter.getCount() == 0) {

            noContent.setVisibility(View.GONE);

            // Registration happens here and not in onCreateView, so it is repeated on each start
            // while onDestroyView removes it once.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, new IntentFilter("ModifyPermanentTransfert"));

            // Load
            if (pendingApplicationTextView != null) {
                pendingApplicationTextView.setText(getResources().getString(R.string.pending_application_transfer_title));
            }
            this.loadTransfer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.update();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // When the page is hidden, the list's current choice mode is set again unchanged. The mode
        // value itself does not change.
        if (!visible && applicationListView != null) {
            int oldChoiceMode = this.applicationListView.getChoiceMode();
            this.applicationListView.setChoiceMode(oldChoiceMode);
        }
    }

    /**
     * Fetches the transfer list, then builds the rows shown: one title item followed by the
     * completed transfers, newest first.
     */
    private void loadTransfer() {

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        new UserManager().getTransferList(new Callback<List<Transfer>>() {

            @Override
            public void success(final List<Transfer> value) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                List<Object> allObjects = new ArrayList<Object>();
                List<Transfer> succeededList = new ArrayList<Transfer>();

                for (Transfer transfer : value) {
                    // Transfers that carry a debtor IBAN have their scheduled date overwritten
                    // with their creation time, so the sort below orders them by when they were
                    // created. The modify check above also reads dateEcheance, so it sees the same
                    // value.
                    if (transfer.detail != null && transfer.detail.debtorIban != null) {
                        transfer.detail.dateEcheance = transfer.detail.creationTimestamp;
                    }
                }

                // The list returned by the server is sorted in place before filtering, so
                // completed transfers keep the newest-first order when they are copied out.
                Collections.sort(value, new TransferDateComparator());

                for (Transfer transfer : value) {

                    // Code "E" is skipped entirely. Of the rest, only transfers that are not in
                    // progress are kept, which drops every in-progress transfer, permanent or not.
                    if ("E".equalsIgnoreCase(transfer.codeType)) {
                        continue;
                    }

                    if (!transfer.enCours) {
                        succeededList.add(transfer);
                    } else if ("P".equalsIgnoreCase(transfer.codeType)) {
                        // pending permanent no display
                    }
                }

                PendingApplicationTitleItem succed_trans = new PendingApplicationTitleItem("\uf05d", "Virements effectués");
                // The title row is added only when there is at least one completed transfer, so an
                // empty result gives an empty adapter and the empty-state message below.
                if (succeededList.size() > 0) {
                    allObjects.add(succed_trans);
                    allObjects.addAll(succeededList);
                }

                applicationAdapter.setItems(allObjects);

                // The message is shown only while the fragment is attached and the view still
                // exists. If the callback arrives after detach, the list stays blank.
                if (allObjects.isEmpty() && (getActivity() != null) && noContent != null) {
                    noContent.setVisibility(View.VISIBLE);
                    noContent.setText("Vous n'avez aucun virement en cours.");
                }

            }

            @Override
            public void failure(final BREDError error) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }

        });
    }

    /**
     * Reached only with Contract items from the click listener. It picks a screen by flags: to
     * sign, to consult, a PDF of particular conditions, or a "no document" alert.
     */
    private void showContract(Object item) {
        if (item instanceof RegroupementVAD) {
            final RegroupementVAD contract = (RegroupementVAD) item;
            if (contract.aSigner) {
                // Test si le client est BREDConnect
                if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                    Bundle args = new Bundle();
                    args.putSerializable(ContractSubscriptionVADFragment.KEY_CONTRACT, contract);
                    Fragment fragment = new ContractSubscriptionVADFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack("Sign VAD");
                    // Signing screens replace the content frame, while consultation screens are
                    // added over it. In both cases the list returns on Back through the back
                    // stack.
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                } else {
                    if (!CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                        if (UserManager.getUser().bredConnect) {
                            AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
                        } else {
                            AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
                        }
                    }
                }
            } else {
                Bundle args = new Bundle();
                args.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
                Fragment fragment = new ContractConsultationRegroupementVADFragment();
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("Consult VAD");
                transaction.add(R.id.content_frame, fragment);
                transaction.commit();
            }
        } else if (item instanceof Contract) {
            final Contract contract = (Contract) item;
            // VAD contracts follow the sign-or-consult path. Other contracts open a document only
            // when souscription is set.
            if (contract.contratVAD) {
                if (contract.aSigner) {
                    // Test si le client est BREDConnect
                    if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser())) {
                        Bundle args = new Bundle();
                        args.putSerializable(ContractSubscriptionStep1Fragment.KEY_CONTRACT, contract);
                        Fragment fragment = new ContractSubscriptionStep1Fragment();
                        fragment.setArguments(args);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("Sign VAD");
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    } else {
                        if (UserManager.getUser().bredConnect) {
                            AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
                        } else {
                            AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
                        }
                    }
                } else {
                    Bundle args = new Bundle();
                    args.putSerializable(ContractConsultationFragment.KEY_CONTRACT, contract);
                    Fragment fragment = new ContractConsultationFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack("Consult VAD");
                    transaction.add(R.id.content_frame, fragment);
                    transaction.commit();
                }
            } else if (contract.souscription) {
                // contratNoe selects the getPdfCPNoe endpoint opened inline. Other subscribed
                // contracts use getPdfCP with the download suffix. Both URLs are built from the
                // configured base URL and the contract's indexType.
                Document.showDocument("Conditions particulières",
                        contract.contratNoe ? Config.getBaseURL() + "/applications/contrats/getPdfCPNoe/" + contract.indexType + "/inline"
                                : Config.getBaseURL() + "/applications/contrats/getPdfCP/" + contract.indexType + "/download",
                        getFragmentManager());
            } else {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Pas de document", "Le document n'est pas disponible", null);
            }
        }

    }

    /**
     * Orders transfers newest first by the first non-null of dateEcheance, dateDeffet and
     * dateSaisie. For example, dates 100 and 200 give -(100 compareTo 200) = 1, so the transfer
     * dated 100 sorts after the one dated 200.
     */
    public class TransferDateComparator implements Comparator<Transfer> {
        @Override
        public int compare(Transfer transfer1, Transfer transfer2) {

            // A null transfer or one without detail keeps 1L, an almost-zero timestamp, so it
            // ranks after any dated transfer and is not handled by the null branches below.
            Long dateTransfer1 = 1L;
            if (transfer1 != null && transfer1.detail != null) {
                dateTransfer1 = transfer1.detail.dateEcheance;
                if (dateTransfer1 == null) {
                    dateTransfer1 = transfer1.detail.dateDeffet;
                }
                if (dateTransfer1 == null) {
                    dateTransfer1 = transfer1.detail.dateSaisie;
                }
            }

            // The detail exists but has none of the three dates. It is placed after transfer2 without
            // looking at transfer2, so two such transfers each rank after the other.
            if (dateTransfer1 == null) {
                return 1;
            }

            // Resolved in the same order as transfer1, so both sides are compared on the same
            // choice of date field.
            Long dateTransfer2 = 1L;
            if (transfer2 != null && transfer2.detail != null) {
                dateTransfer2 = transfer2.detail.dateEcheance;
                if (dateTransfer2 == null) {
                    dateTransfer2 = transfer2.detail.dateDeffet;
                }
                if (dateTransfer2 == null) {
                    dateTransfer2 = transfer2.detail.dateSaisie;
                }
            }
            // Reached only when transfer1 has a date. A transfer2 without any date is pushed after transfer1.
            if (dateTransfer2 == null) {
                return -1;
            }

            // Most recent first
            return -dateTransfer1.compareTo(dateTransfer2);
        }

    }

}
