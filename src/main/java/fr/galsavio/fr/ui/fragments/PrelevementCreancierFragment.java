/*
 * Lists the direct-debit creditors of one account, each followed by its money orders, and lets the
 * user switch account from a bottom sheet. onCreateView fetches the accounts, builds one sheet
 * button per account and picks the starting account. getPrelevementCreancier then fetches that
 * account's creditors and hands the adapter a single flattened list. The chosen account is kept
 * both in accountSelected and in the static User.prelevementAccountSelected, so reload can refetch
 * it and a later instance opens on it again. isFragAlive is set in onCreateView and cleared in
 * onDestroyView, and lets network callbacks skip UI work once the view is gone.
 */
package fr.galsavio.fr.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PrelevementManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.PrelevCreancier;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.PrelevementAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LogBred;

import java.util.ArrayList;

public class PrelevementCreancierFragment extends BREDFragment implements PrelevementInterface {
    private PrelevementAdapter adapter;
    private ListView listView;
    private TextView subtitle;
    private BottomSheetDialog mBottomDialog;
    /**
     * Account whose creditors are shown; it stays null until the accounts request succeeds with at
     * least one account, and reload does nothing while it is null.
     */
    private Account accountSelected;
    private LoadingView loadingView;
    /**
     * True only between onCreateView and onDestroyView; the success callbacks check it before
     * touching any view.
     */
    boolean isFragAlive = false;

    public PrelevementCreancierFragment() {
    }

    @Override
    public void loading() {
        // This toggles rather than shows: a hidden loader becomes visible and a visible one is
        // hidden, so a call made while the loader is showing hides it.
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.GONE) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void reload() {
        if (accountSelected != null) {
            LogBred.e("reload ACCOUNTSELECTED NOT NULL");
            getPrelevementCreancier(accountSelected.numero);
        } else {
            LogBred.e("reload ACCOUNTSELECTED NULL");
        }
    }

    @Override
    public void contestation() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prelevement, container, false);
        // Set before the accounts request below so that its callback sees the view as alive.
        isFragAlive = true;
        adapter = new PrelevementAdapter(getActivity());
        listView = view.findViewById(R.id.operationList);
        subtitle = view.findViewById(R.id.subtitle);
        TextView title = view.findViewById(R.id.title);
        loadingView = view.findViewById(R.id.loadingView);
        LinearLayout accounts = view.findViewById(R.id.accountsButton);
        title.setText("PRÉLÈVEMENTS - CRÉANCIERS");
        listView.setAdapter(adapter);
        // The adapter calls back into loading and reload through this listener.
        adapter.setListener(this);
        TextView em = view.findViewById(R.id.empty);
        em.setText("Aucun créanciers");
        listView.setEmptyView(em);

        // The sheet is built once per view and filled with account buttons only after the accounts
        // request returns; tapping the accounts row opens or closes it.
        mBottomDialog = new BottomSheetDialog(getActivity());
        mBottomDialog.setContentView(R.layout.bottom_dialog_container);
        mBottomDialog.setCanceledOnTouchOutside(true);

        accounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomDialog.isShowing()) {
                    mBottomDialog.dismiss();
                } else {
                    mBottomDialog.show();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row asks the adapter to reveal the action button for that position.
                adapter.showButton(position);
            }
        });
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        PrelevementManager.getPrelevementAccounts(new Callback<ArrayList<Account>>() {
            @Override
            public void success(ArrayList<Account> response) {
                if (isFragAlive) {
                    // With no accounts, or no sheet to fill, only the loader is hidden and
                    // accountSelected stays null, so reload has nothing to refetch.
                    if (response == null || response.isEmpty() || mBottomDialog == null) {
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        return;
                    }
                    LinearLayout bottomDialogContainer = mBottomDialog.findViewById(R.id.bottomDialogContainer);
                    for (Account account : response) {
                        AppCompatButton bPrem = new AppCompatButton(getActivity());
                        bPrem.setBackgroundResource(R.drawable.custom_roundedbutton);
                        bPrem.setTextColor(Color.WHITE);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        llp.setMargins(20, 5, 20, 5); // left, top, right, bottom
                        bPrem.setLayoutParams(llp);
                        bPrem.setText(account.intitule + " n°" + account.numeroFormate);
                        // The button's tag carries its account, so the shared click handler reads
                        // the account back from the tapped view.
                        bPrem.setTag(account);
                        bPrem.setOnClickListener(v -> {
                            Account acc = (Account) v.getTag();
                            accountSelected = acc;
                            subtitle.setText(acc.intitule + " n°" + acc.numeroFormate);
                            getPrelevementCreancier(acc.numero);

                            UserManager.getUser();
                            // Stored in the static field so the next instance of this screen
                            // restores this choice instead of defaulting to the first account.
                            User.prelevementAccountSelected = acc;
                            mBottomDialog.cancel();
                        });
                        bottomDialogContainer.addView(bPrem);
                    }
                    UserManager.getUser();
                    // A previously chosen account wins and is used as is, without checking that it
                    // appears in the response; otherwise the first returned account is loaded.
                    if(User.prelevementAccountSelected != null) {
                        UserManager.getUser();
                        accountSelected = User.prelevementAccountSelected;
                        subtitle.setText(accountSelected.intitule + " n°" + accountSelected.numeroFormate);
                        getPrelevementCreancier(accountSelected.numero);
                    } else {
                        accountSelected = response.get(0);
                        getPrelevementCreancier(response.get(0).numero);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Shows the loader, fetches the creditors of the given account number and hands the result to
     * the adapter.
     */
    private void getPrelevementCreancier(String numCompte) {
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        PrelevementManager.getPrelevementCreanciers(numCompte, new Callback<ArrayList<PrelevCreancier>>() {
            @Override
            public void success(ArrayList<PrelevCreancier> response) {
                // Once the view is gone the result is dropped without touching the loader or the
                // adapter.
                if (!isFragAlive) {
                    return;
                }
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
                if (response != null && !response.isEmpty()) {
                    // Creditors followed by their money orders
                    ArrayList items = new ArrayList<>();
                    // The list mixes creditors and money orders, which is why it is a raw
                    // ArrayList: creditor A with two money orders and creditor B with none give
                    // [A, a1, a2, B].
                    for (PrelevCreancier creancier : response) {
                        items.add(creancier);
                        ArrayList<PrelevCreancier.PrelevementMoneyOrder> moneyOrders = creancier.moneyOrders;
                        if (moneyOrders != null && !moneyOrders.isEmpty()) {
                            items.addAll(creancier.moneyOrders);
                        }
                    }
                    adapter.setPrelevementItems(items);
                } else {
                    // A null or empty response passes an empty list rather than leaving the
                    // adapter untouched.
                    adapter.setPrelevementItems(new ArrayList<>());
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
                // Errors go to the host activity's error manager, and the cast assumes the host is
                // a BREDActivity; when detached, the error is dropped but the loader is still
                // hidden.
                if(getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks that arrive after this point skip their UI updates.
        isFragAlive = false;
    }
}
