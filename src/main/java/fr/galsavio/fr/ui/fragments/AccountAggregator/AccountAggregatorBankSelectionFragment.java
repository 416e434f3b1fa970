/*
 * Lets the user pick which aggregated bank accounts to keep, from a serializable accounts object
 * passed in the arguments. onCreate reads the accounts and an optional list of preselected ids.
 * onCreateView marks the matching accounts as selected and binds them to the list adapter, and the
 * row checkboxes flip each account's isSelected flag. Confirm sends one request per listed
 * account, a sync for selected ones and a delete for the rest, and counts the callbacks in shared
 * fields until all have answered. The last answer hides the loading view and opens a success
 * dialog whose listener returns to the accounts menu and finishes the activity.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorProviderAccount;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankAccounts;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.AgregatorSuccessDialogFragment;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AccountAggregatorBankSelectionFragment extends BREDFragment implements OnBackPressListener {

    /**
     * Created in onCreateView. Its list holds the same account objects as accounts.accounts, so
     * flags set through the rows are the ones read back on confirm.
     */
    private AccountAggregatorBankSelectionFragment.AccountSelectionAdapter adapter;

    private LoadingView loadingView;

    /**
     * Number of callbacks to wait for. It is set on confirm to the size of the whole list, because
     * every account gets one request whether it is selected or not.
     */
    private int nbSelectedItemsMax = 0;
    /**
     * Callbacks received so far, successes and failures alike; checkSuccess compares it with
     * nbSelectedItemsMax.
     */
    private int nbSelectedItems = 0;
    /**
     * Makes sure the success dialog is opened once, even if more callbacks arrive after the count
     * is reached.
     */
    private boolean successAlreadyCalled = false;
    private AgregatorBudgetBankAccounts accounts;
    /**
     * Ids to mark as selected before display. It is present only when the arguments carry a
     * "selectedID" list, which newInstance does not put.
     */
    private ArrayList<String> selectedIDs;

    /**
     * Stores the accounts as a serializable argument so that they come back with the fragment's
     * arguments. The selection itself lives in each account's isSelected flag.
     */
    public static AccountAggregatorBankSelectionFragment newInstance(AgregatorBudgetBankAccounts accounts) {
        Bundle args = new Bundle();
        args.putSerializable("accounts", accounts);

        AccountAggregatorBankSelectionFragment fragment = new AccountAggregatorBankSelectionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both reads tolerate a missing bundle: accounts and selectedIDs then stay null, and
        // onCreateView shows an empty list.
        if (args != null) {
            if (args.getString("title") != null && !args.getString("title").isEmpty()) {
                args.getString("title");
            }
            accounts = (AgregatorBudgetBankAccounts) args.getSerializable("accounts");
            selectedIDs = args.getStringArrayList("selectedID");
        }

        Log.i("DEBUG", "AccountAggregatorBankSelectionFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view
        View view = inflater.inflate(R.layout.fragment_account_aggregator_bank_selection, container, false);

        IndexPathBredSecure stepper = (IndexPathBredSecure) view.findViewById(R.id.stepper);
        stepper.setTotalIndex(3);
        stepper.indexTarget(2, false);

        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        adapter = new AccountAggregatorBankSelectionFragment.AccountSelectionAdapter(this.getContext());

        if (accounts != null && accounts.accounts != null) {
            if (selectedIDs != null) {
                // Each preselected id is compared case-insensitively with every account id, so an
                // id that matches several accounts selects all of them. Accounts that match
                // nothing keep whatever isSelected value they already had.
                for (String elem : selectedIDs) {
                    for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount account : accounts.accounts) {
                        if (account.id.equalsIgnoreCase(elem)) {
                            account.isSelected = true;
                        }
                    }
                }
            }
            // The adapter copies the references into its own list, so later flag changes land on
            // the objects held in accounts.
            adapter.setItems(accounts.accounts);
        }

        // Get ListView and set Adapter
        ListView listview = (ListView) view.findViewById(R.id.listBankSelection);
        listview.setAdapter(adapter);
        // Tapping anywhere on a row flips both the CheckBox taken from the row's tag and the
        // item's isSelected flag, which keeps the view and the model in step.
        listview.setOnItemClickListener((parent, view1, position, id) -> {

            AccountAggregatorProviderAccount item = (AccountAggregatorProviderAccount) adapter.getItem(position);
            CheckBox box = (CheckBox) view1.getTag();
            if (box.isChecked()) {
                item.isSelected = false;
                box.setChecked(false);
            } else {
                box.setChecked(true);
                item.isSelected = true;
            }
        });


        AppCompatButton cancelLogin = (AppCompatButton) view.findViewById(R.id.cancelAccountSelection);
        // Cancel behaves like the back key: it pops this fragment manager's back stack, or
        // finishes the activity when the stack is empty.
        cancelLogin.setOnClickListener((v) -> {
            onBackPressed();
        });

        AppCompatButton confirmLogin = (AppCompatButton) view.findViewById(R.id.confirmAccountSelection);
        confirmLogin.setOnClickListener((v) -> {
            List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> list = adapter.getListAccount();
            boolean isSelected = false;
            int nbSelected = 0;
            // Counts the selected accounts. nbSelected is only logged; the wait count below uses
            // the full list size.
            for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount acc : list) {
                if (acc.isSelected) {
                    isSelected = true;
                    nbSelected++;
                }
            }

            // When nothing is selected, no request is sent and a warning dialog asks for at least
            // one account.
            if (isSelected) {
                // Example: with four accounts of which one is selected, one sync and three deletes
                // are sent, and the dialog opens after the fourth callback arrives.
                nbSelectedItemsMax = adapter.getListAccount().size();
                Log.e("DEBUG", "nbSelected : " + nbSelected);
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                // Requests go out back to back without waiting for one another. Callbacks may
                // arrive in any order; only their count matters.
                for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount elem : list) {
                    syncAccount(elem.id_connection, elem.id, elem.isSelected);
                }
            } else {
                AlertDialogBuilder.errorDialog(new BREDError("Attention", "Vous devez sélectionner au moins un compte.", 0), getActivity());
            }
        });


        //return main view
        return view;
    }

    /**
     * Picks the manager call from the flag: syncAccounts for a selected account and deletePoste
     * for an unselected one, both keyed by connection id and account id. Both branches treat
     * success and failure the same way, so a failed request still counts towards completion and no
     * error is shown.
     */
    private void syncAccount(String idConnection, String id, boolean isSelected) {
        if (isSelected) {
            AgregatorBudgetManager.syncAccounts(idConnection, id, new Callback<Object>() {
                @Override
                public void success(Object data) {
                    nbSelectedItems++;
                    checkSuccess();
                }

                @Override
                public void failure(BREDError error) {
                    nbSelectedItems++;
                    checkSuccess();
                }
            });
        } else {
            AgregatorBudgetManager.deletePoste(idConnection, id, new Callback<Object>() {
                @Override
                public void success(Object data) {
                    nbSelectedItems++;
                    checkSuccess();
                }

                @Override
                public void failure(BREDError error) {
                    nbSelectedItems++;
                    checkSuccess();
                }
            });
        }
    }

    /**
     * Runs after every callback. Nothing happens until the count reaches the expected total.
     */
    private void checkSuccess() {
        if (nbSelectedItems >= nbSelectedItemsMax) {
            if (!successAlreadyCalled) {
                // The flag is set before the activity check. If the activity is gone at this
                // point, the dialog is not shown by any later callback either.
                successAlreadyCalled = true;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                AgregatorSuccessDialogFragment fragment = new AgregatorSuccessDialogFragment();

                // The listener selects the accounts menu entry on the shared MainActivity
                // reference when one exists, then finishes the hosting activity.
                fragment.setmListener(new AgregatorSuccessDialogFragment.AgregatorSuccessDialogListener() {
                    @Override
                    public void navigationBack() {
                        if (MainActivity.thisRef != null) {
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
                        }
                        getActivity().finish();
                    }
                });

                if (getActivity() == null) {
                    return;
                }
                FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The dialog is added over the activity content and put on the back stack, so back
                // removes it. commitAllowingStateLoss lets the commit go through even if the
                // callback lands after state was saved.
                mFragmentTransaction.add(android.R.id.content, fragment);
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            getActivity().finish();
            return false;
        } else {
            getFragmentManager().popBackStackImmediate();
            return true;
        }

    }

    /**
     * Shows one row per account with its name, its number and a checkbox bound to isSelected. The
     * list starts empty and is filled through setItems.
     */
    private class AccountSelectionAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> listAccount;

        public AccountSelectionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            if (listAccount == null)
                listAccount = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return listAccount.size();
        }

        @Override
        public Object getItem(int position) {
            return listAccount.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, so they change if the list is reordered.
            return position;
        }

        public void setItems(List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> items) {
            // A null items argument leaves the current rows untouched.
            if (listAccount != null && items != null) {
                listAccount.clear();
                listAccount.addAll(items);
                notifyDataSetChanged();
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount account = listAccount.get(position);

            // Rows are recycled through convertView, so every bind must reset the checkbox state
            // below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.account_aggregator_bank_selection_item, null);
            }

            TextView labelView = ViewHolder.get(convertView, R.id.accountName);
            labelView.setText(account.name);

            TextView typeView = ViewHolder.get(convertView, R.id.accountType);
            typeView.setText(account.number);

            final CheckBox checkBoxView = ViewHolder.get(convertView, R.id.checkBoxAccount);
            // Removing the listener before setChecked keeps the bind from firing the previous
            // account's listener on a recycled row, which would flip that other account's flag.
            checkBoxView.setOnCheckedChangeListener(null);
            checkBoxView.setChecked(account.isSelected);
            // A tap has already changed the box; the listener flips isSelected to match it.
            // Example: the flag is false and the user ticks the box, so the else branch keeps the
            // box checked and sets the flag to true. notifyDataSetChanged then rebinds the rows.
            checkBoxView.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (account.isSelected) {
                    checkBoxView.setChecked(false);
                    account.isSelected = false;
                } else {
                    checkBoxView.setChecked(true);
                    account.isSelected = true;
                }
                notifyDataSetChanged();
            });

            return convertView;
        }

        /**
         * Returns the live list, not a copy; the confirm handler reads the flags from it.
         */
        public List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> getListAccount() {
            return listAccount;
        }
    }

}
