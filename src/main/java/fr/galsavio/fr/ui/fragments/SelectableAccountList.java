/*
 * Shows the user's corporations and their accounts in a searchable list and lets the user toggle
 * accounts in or out of the current account list held by the AccountListManager shared instance.
 * onStart registers dataObserver on that list and fetches corporations, and onStop unregisters it.
 * Tapping a corporation row opens it in the adapter. Tapping an account row flips its selected
 * flag and adds the whole corporation, adds the single account or removes it. The observer then
 * syncs the selected flags and the title with the list it receives.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountListManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.data.models.MyAccountList;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.CorporationAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SelectableAccountList extends BREDFragment {

    private TextView listTitleTextView;
    private ListView accountListView;
    private CorporationAdapter corporationAdapter;
    /**
     * Starts empty and is replaced by the fetched list. Its indexes are the ones the adapter's
     * open corporation index refers to, and search and the observer both walk it.
     */
    private List<Corporation> corporationList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_selection, container, false);

        listTitleTextView = view.findViewById(R.id.titleTextView);
        SearchView searchView = view.findViewById(R.id.accountSearchView);
        searchView.setQueryHint("Numéro ou intitulé de compte");
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Empty text returns the adapter to its grouped view; any other text builds search
            // rows. Returning true marks the change as handled.
            @Override public boolean onQueryTextChange(String newText) {
                if (newText == null || "".equalsIgnoreCase(newText)) {
                    corporationAdapter.setShowAllContent(false);
                } else {
                    doAccountSearch(newText);
                }
                return true;
            }
        });

        searchView.setOnCloseListener(() -> {
            corporationAdapter.setShowAllContent(false);
            return false;
        });

        accountListView = view.findViewById(R.id.accountListView);
        corporationAdapter = new CorporationAdapter(getContext());
        accountListView.setAdapter(corporationAdapter);
        accountListView.setOnItemClickListener((parent, clickedView, position, id) -> {
            Object rowObject = corporationAdapter.getItem(position);
            if (rowObject instanceof Account) {
                Account account = (Account) rowObject;
                account.selected = !account.selected;

                Corporation corporation;
                // In grouped mode the tapped account belongs to the open corporation. In search
                // mode rows are mixed, so the owner is looked up from the account.
                if (!corporationAdapter.isShowAllContent()) {
                    corporation = corporationList.get(corporationAdapter.getOpenCorportationIndex());
                } else {
                    corporation = AccountListManager.getCorporationForAccount(corporationList, account);
                }
                // The check runs after the flag is flipped. With 3 accounts of which 2 are
                // selected, selecting the third makes this true and the whole corporation is added
                // instead of the single account.
                boolean hasAllAccountFromCorporation = true;
                for (Account accountOfCorporation : corporation.getComptes()) {
                    if (!accountOfCorporation.selected) {
                        hasAllAccountFromCorporation = false;
                        break;
                    }
                }
                if (account.selected) {
                    if (hasAllAccountFromCorporation) {
                        AccountListManager.getSharedInstance().addCorporationToCurrentList(corporation);
                    } else {
                        AccountListManager.getSharedInstance().addAccountToCurrentList(corporation, account);
                    }
                } else {
                    // Deselecting always removes just that account, whether or not the corporation
                    // was fully selected.
                    AccountListManager.getSharedInstance().removeAccountToCurrentList(corporation, account);
                }
                corporationAdapter.notifyDataSetChanged();
            } else if (rowObject instanceof Corporation) {
                // The same corporationList index is used both to open the corporation and as the
                // scroll target.
                corporationAdapter.setOpenCorportationIndex(corporationList.indexOf(rowObject));
                corporationAdapter.notifyDataSetChanged();
                accountListView.smoothScrollToPosition(corporationList.indexOf(rowObject));
            }
        });

        if ((AccountListManager.getSharedInstance().getCurrentAccountList() != null)
                && (AccountListManager.getSharedInstance().getCurrentAccountList().libelle != null)) {
            listTitleTextView.setText(AccountListManager.getSharedInstance().getCurrentAccountList().libelle);
        }

        return view;
    }

    private Observer dataObserver = new Observer() {
        @Override public void update(Observable observable, Object data) {
            if ((data != null) && (data instanceof MyAccountList)) {
                MyAccountList currentAccountList = (MyAccountList) data;
                boolean isCorporationInSelectedAccountList;
                for (Corporation resultCorporation : corporationList) {
                    // Each corporation starts unselected. It ends selected only if its idPM
                    // matches one in the current list, ignoring case, and every one of its
                    // accounts is selected. Corporations missing from the list get all their
                    // accounts cleared.
                    resultCorporation.setSelected(false);
                    isCorporationInSelectedAccountList = false;
                    for (Corporation currentAccountListCorporation : currentAccountList.corporations) {
                        if (resultCorporation.getIdPM().equalsIgnoreCase(currentAccountListCorporation.getIdPM())) {
                            isCorporationInSelectedAccountList = true;
                            resultCorporation.setSelected(true);
                            for (Account accountCorporation : resultCorporation.getComptes()) {
                                if (!accountCorporation.selected) {
                                    resultCorporation.setSelected(false);
                                }
                            }
                            break;
                        }
                    }
                    if (!isCorporationInSelectedAccountList) {
                        for (Account account : resultCorporation.getComptes()) {
                            account.selected = false;
                        }
                    }
                }

                // With no libelle the title falls back to the list_create_list string.
                if (currentAccountList.libelle != null) {
                    listTitleTextView.setText(currentAccountList.libelle);
                } else {
                    listTitleTextView.setText(getResources().getText(R.string.list_create_list));
                }
            }
            // The adapter is refreshed on every notification, even when data is not a
            // MyAccountList.
            corporationAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so updates only reach the fragment while it is
        // started.
        AccountListManager.getSharedInstance().addCurrentListObserver(dataObserver);
        getAccounts();
    }

    @Override public void onStop() {
        super.onStop();

        AccountListManager.getSharedInstance().deleteCurrentListObserver(dataObserver);
    }

    /**
     * Builds one flat list mixing corporations and accounts. Corporations match on raison sociale
     * and accounts on intitule (both ignoring case), on numero (case-sensitive) or on the text of
     * their poste "000" balance. An account can match even when its corporation does not.
     */
    private void doAccountSearch(String query) {
        if (corporationList == null) {
            return;
        }
        ArrayList<Object> corporationResultList = new ArrayList<>();

        for (Corporation corporation : corporationList) {
            if (corporation.getRaisonSociale().toLowerCase().contains(query.toLowerCase())) { // filter corporations
                corporationResultList.add(corporation);
            }

            for (Account account : corporation.getComptes()) {  // lookup corporation accounts
                Poste poste = account.getPoste("000");
                boolean balanceCheck = false;
                // Any exception here, for instance a null poste, just leaves balanceCheck false.
                // For example query "12" matches a balance whose text contains "12".
                try {
                    if (String.valueOf(poste.solde.valeur).contains(query)) {
                        balanceCheck = true;
                    }
                } catch (Exception e) {
                }
                if (account.intitule.toLowerCase().contains(query.toLowerCase())
                        || balanceCheck
                        || account.numero.contains(query)) {
                    corporationResultList.add(account);
                }
            }
        }

        corporationAdapter.setRowData(corporationResultList);
        corporationAdapter.setShowAllContent(true);
    }

    /**
     * Shows an overlay and fetches corporations. On success it replaces corporationList and passes
     * it to the adapter only while an activity is attached. On failure the error goes to the host
     * activity's error manager.
     */
    private void getAccounts() {
        final LoadingView loadingView = new LoadingView(getContext());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        AccountListManager.getSharedInstance().getCorporations(new Callback<List<Corporation>>() {
            @Override
            public void success(List<Corporation> myObject) {
                loadingView.close();
                corporationList = myObject;

                if (getActivity() != null) {
                    corporationAdapter.addItems(corporationList);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
}
