/*
 * Lets the user choose which accounts of one aggregated bank connection stay in the budget view,
 * or remove the whole connection. onCreateView reads the arguments, fetches the connection's
 * accounts through AgregatorBudgetManager, pre-checks those whose ids came in the arguments and
 * hands them to the inner adapter, whose rows flip each account's isSelected flag. Confirm sends
 * one request per listed account, a sync when checked and a delete when unchecked, and the counter
 * fields with checkSuccess close the screen once all of them have answered. The delete button asks
 * for confirmation and then deletes the whole group through deleteAccount.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorProviderAccount;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankAccounts;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MyAccountAggregatorPosteDetailFragment extends BREDFragment {

    /**
     * Read from the arguments in onCreateView: the title is shown in the header only when present,
     * and accountGroupId both drives the account fetch and is the group the delete button removes.
     */
    private String title = null;
    private String accountGroupId = null;
    private LoadingView loadingView;
    private AccountSelectionAdapter adapter;
    /**
     * Ids handed in as already chosen; they are matched case-insensitively against the fetched
     * account ids to pre-check rows, and null means no row starts checked.
     */
    private ArrayList<String> selectedIDs;
    /**
     * Last fetch result; its account objects are the same ones the adapter lists, so flags set on
     * them show in the rows.
     */
    private AgregatorBudgetBankAccounts accounts;

    /**
     * Number of requests sent at the last confirm; checkSuccess closes the screen once the
     * counter of finished calls reaches it.
     */
    private int nbSelectedItemsMax = 0;
    /**
     * Counts finished sync/delete calls; it is reset to zero at each confirm.
     */
    private int nbSelectedItems = 0;
    /**
     * Makes checkSuccess act only once per confirm, since several late answers can each find the
     * counter at or past the threshold.
     */
    private boolean successAlreadyCalled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i("DEBUG", "MyAccountAggregatorPosteDetailFragment");

        View view = inflater.inflate(R.layout.fragment_aggregator_poste_edit, container, false);

        FrameLayout listLoader = (FrameLayout) view.findViewById(R.id.listLoader);
        Button deleteButton = (AppCompatButton) view.findViewById(R.id.deleteAccount);
        BredAppCompatTextViewV5 cancelButton = (BredAppCompatTextViewV5) view.findViewById(R.id.cancelAccountSelection);
        AppCompatButton confirmButton = (AppCompatButton) view.findViewById(R.id.confirmAccountSelection);


        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        adapter = new AccountSelectionAdapter(getContext());
        ListView selectionListView = (ListView) view.findViewById(R.id.listBankSelection);
        selectionListView.setAdapter(adapter);

        // A row tap flips the row's checkbox and the element's flag together so the two stay in
        // step.
        selectionListView.setOnItemClickListener((parent, view1, position, id) -> {
            final AccountAggregatorProviderAccount element = (AccountAggregatorProviderAccount) adapter.getItem(position);
            CheckBox checkBox = (CheckBox) view1.getTag();
            if (checkBox.isChecked()) {
                element.isSelected = false;
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
                element.isSelected = true;
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("Title");
            accountGroupId = args.getString("accountGroupId");
            args.getString("identifier");
            selectedIDs = args.getStringArrayList("selectedID");

            // Without a group id no fetch runs and the list stays empty, so confirm can only show
            // the must-select error.
            if (accountGroupId != null && !accountGroupId.isEmpty()) {

                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                AgregatorBudgetManager.getAllAccounts(accountGroupId, new Callback<AgregatorBudgetBankAccounts>() {
                    @Override
                    public void success(AgregatorBudgetBankAccounts result) {

                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }

                        accounts = result;

                        if (accounts != null) {
                            // Pre-check the accounts passed in as already selected
                            if (selectedIDs != null)
                                for (String selectedId : selectedIDs)
                                    for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount account : accounts.accounts) {
                                        if (account.id.equalsIgnoreCase(selectedId))
                                            account.isSelected = true;
                                    }
                            // setItems ignores a null list and copies the elements into the
                            // adapter's own list; the elements themselves are shared, so later
                            // flag changes act on these account objects.
                            adapter.setItems(accounts.accounts);
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        AlertDialogBuilder.errorDialog(error, getActivity());
                    }
                });
            }
        }

        if (title != null)
            ((TextView) view.findViewById(R.id.title)).setText(title);

        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(v -> AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Suppression",
                "Vous êtes sur le point de retirer cet établissement de votre synthèse de comptes centralisés.\nL'historique de cette banque sera définitivement supprimé.",
                "Retirer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dialog is dismissed either way; with no group id nothing is sent.
                        if (accountGroupId != null)
                            deleteAccount(accountGroupId);
                        dialogInterface.cancel();
                    }
                }));

        // Cancel closes the whole host activity and sends no request.
        cancelButton.setOnClickListener(v -> getActivity().finish());

        confirmButton.setOnClickListener(v -> {
            // Counts the checked rows; nothing is sent unless at least one is checked. Example:
            // rows A, B and C with only B checked give nbSelected 1, and the loop below then sends
            // a delete for A, a sync for B and a delete for C.
            boolean isSelected = false;
            int nbSelected = 0;

            List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> listAccount = adapter.getListAccount();
            for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount compte : listAccount){
                if (compte.isSelected){
                    isSelected = true;
                    nbSelected++;
                }
            }

            if (isSelected){

                // The threshold is the number of rows, not of checked rows: in the example above
                // it is 3.
                nbSelectedItemsMax = listAccount.size();
                nbSelectedItems = 0;

                Log.e("DEBUG", "nbSelected : " + nbSelected);

                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                // Re-armed so this confirm can close the screen even if an earlier confirm already
                // went through checkSuccess.
                successAlreadyCalled = false;

                // Every listed account gets a request, checked ones a sync and unchecked ones a
                // delete, and all of them are counted in nbSelectedItemsMax, so the threshold is
                // reached once every request has answered.
                for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount compte : listAccount){
                    syncAccount(compte.id_connection, compte.id, compte.isSelected);
                }
            }
            else {
                // With no checked row no request is sent and the rows are left as they are.
                AlertDialogBuilder.errorDialog(new BREDError("Attention", "Vous devez sélectionner au moins un compte.", 0), getActivity());
            }


        });
        return view;
    }

    /**
     * Sends one request for a row and counts its answer; the callbacks run later, so the counting
     * relies on nbSelectedItemsMax having been set before the confirm loop started.
     */
    private void syncAccount(String id_connection, String id, boolean isSelected){

        if (isSelected){
            AgregatorBudgetManager.syncAccounts(id_connection, id, new Callback<Object>() {
                @Override
                public void success(Object result) {
                    nbSelectedItems++;

                    Log.e("DEBUG", "nbSelectedItems/nbSelectedItemsMax : " + nbSelectedItems + " / " + nbSelectedItemsMax);

                    // Each success counts once.
                    if (nbSelectedItems >= nbSelectedItemsMax){
                        checkSuccess();
                    }
                }

                @Override
                public void failure(BREDError error) {

                    // A failure counts as finished too, so one failed request does not keep the
                    // screen open; checkSuccess still checks the threshold itself.
                    nbSelectedItems++;
                    checkSuccess();
                }
            });
        }
        else {
            // Unchecked rows are removed from the connection with deletePoste rather than synced.
            AgregatorBudgetManager.deletePoste(id_connection, id, new Callback<Object>() {
                @Override
                public void success(Object result) {
                    nbSelectedItems++;

                    Log.e("DEBUG", "nbSelectedItems/nbSelectedItemsMax : " + nbSelectedItems + " / " + nbSelectedItemsMax);

                    if (nbSelectedItems >= nbSelectedItemsMax){
                        checkSuccess();
                    }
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
     * Closes the screen and, when the main activity reference exists, shows the confirmation popup
     * and switches its menu to accounts. Example: with nbSelectedItemsMax 3, the first two answers
     * bring the counter to 1 and 2 and nothing happens; the third brings it to 3, sets the flag,
     * hides the loader and finishes the activity, and any later call is ignored.
     */
    public void checkSuccess(){
        if (nbSelectedItems >= nbSelectedItemsMax && !successAlreadyCalled){
            successAlreadyCalled = true;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            // The fragment may already be detached when the last answer arrives, so finish is
            // skipped when there is no activity.
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.finish();
            if (MainActivity.thisRef != null) {
                MainActivity.displayPopup("Nous vous confirmons l'enregistrement de vos comptes.\nRetrouvez-les dans \"votre situation toutes banques\".", "Confirmation");
                MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNTS);
            }
        }
    }

    /**
     * Removes the whole connection after the user confirmed in the dialog. A new full-size
     * LoadingView is added over the fragment's root view and replaces the field, so the callbacks
     * close this overlay rather than the layout's loader.
     */
    private void deleteAccount(String accountGroupId) {
        loadingView = new LoadingView(getActivity());
        if (getView() != null)
            ((ViewGroup) getView()).addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
        AgregatorBudgetManager.deleteAccount(accountGroupId, new Callback<Object>() {
            @Override
            public void success(Object result) {

                if (loadingView != null) {
                    loadingView.close();
                }
                // The success dialog is built only while a context exists; its Ok button finishes
                // the activity and, when the host is MainActivity, selects the accounts menu.
                if (getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Cette banque ne fait plus partie de votre liste de comptes centralisés.");
                    builder.setCancelable(true);
                    builder.setTitle("Suppression");
                    builder.setPositiveButton("Ok",
                            (dialog, id) -> {
                                getActivity().finish();
                                FragmentActivity activity = getActivity();
                                if (activity != null && activity instanceof MainActivity)
                                    ((MainActivity) activity).setSelectedItem(MenuItemKey.ACCOUNTS);
                                dialog.cancel();
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            @Override
            public void failure(BREDError error) {
                // Errors go to the host's error manager, so the host must be a BREDActivity for
                // the cast to hold.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
                if (loadingView != null) {
                    loadingView.close();
                }
            }
        });
    }

    /**
     * Lists the connection's accounts with a checkbox each; its list holds the same account
     * objects as the fetch result, and the confirm button reads their isSelected flags straight
     * from it.
     */
    private class AccountSelectionAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> listAccount;

        public AccountSelectionAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // The field is always null at this point, so every adapter starts with an empty list
            // and shows no rows until setItems.
            if (this.listAccount == null)
                this.listAccount = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return this.listAccount.size();
        }

        @Override
        public Object getItem(int position) {
            return this.listAccount.get(position);
        }

        /**
         * Replaces the content in place, keeping the same list object that getListAccount hands
         * out; a null argument leaves the rows as they were.
         */
        public void setItems(List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> items) {
            if (this.listAccount != null && items != null) {
                this.listAccount.clear();
                this.listAccount.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount compte = this.listAccount.get(position);
            View itemView = convertView;
            // A recycled row is reused as is; only a missing one is inflated.
            if (itemView == null) {
                itemView = this.inflater.inflate(R.layout.account_aggregator_bank_selection_item, null);
            }

            TextView accountName = ViewHolder.get(itemView, R.id.accountName);
            accountName.setText(compte.name);

            TextView accountNumber = ViewHolder.get(itemView, R.id.accountType);
            accountNumber.setText(compte.number);

            CheckBox checkBox = ViewHolder.get(itemView, R.id.checkBoxAccount);
            // Detach the listener while restoring the state of a recycled row
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(compte.isSelected);
            // The account's flag, not the checkbox's new state, decides the toggle: a selected
            // account becomes unselected and the other way round, then the list redraws.
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (compte.isSelected) {
                    checkBox.setChecked(false);
                    compte.isSelected = false;
                } else {
                    checkBox.setChecked(true);
                    compte.isSelected = true;
                }
                notifyDataSetChanged();
            });


            return itemView;
        }

        /**
         * Returns the live list, not a copy, so flag changes made through the rows are seen by the
         * caller.
         */
        public List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> getListAccount(){
            return this.listAccount;
        }

    }

}
