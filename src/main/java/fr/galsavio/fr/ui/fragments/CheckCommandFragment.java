/*
 * Lets the user pick an account in a header pager, loads the check book types offered for that
 * account, and submits an order for the one ticked. onStart fetches the accounts, keeps those not
 * flagged comptePEA, and requests check books for the current page; each page change requests them
 * again. Replies fill CheckBookSelectionAdapter, whose items carry a selected flag toggled by the
 * row checkboxes. The order button reads that flag back from the same list, so the adapter's list
 * is the state shared between the list view and commandCheck. A counter tags each check book
 * request so an older reply cannot overwrite a newer one.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.CheckBook;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.AccountAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.PosteHeaderViewPager;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CheckCommandFragment extends BREDFragment {

    /**
     * Shown while a request runs and hidden again by its callbacks; every use is null-checked.
     */
    private LoadingView loadingView;

    /**
     * Header pager of accounts; its current item decides which account check books are loaded for
     * and which account an order is sent for.
     */
    private PosteHeaderViewPager pager;
    private CheckBookSelectionAdapter checkBookSelectionAdapter;
    private AccountAdapter accountAdapter = null;
    // Incremented on each check book request; only the response to the latest one is applied.
    private int checkBookRequest = 0;

    /**
     * List adapter over CheckBookPojo rows; it owns one list for its whole life, which setItems
     * refills in place, so callers of getListAccount always see the current rows and selection.
     */
    private class CheckBookSelectionAdapter extends BaseAdapter {
        private List<CheckBookPojo> listAccount;
        private LayoutInflater inflater;

        public CheckBookSelectionAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            if (listAccount == null) {
                listAccount = new ArrayList<CheckBookPojo>();
            }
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
            return position;
        }

        /**
         * A null argument leaves the current rows untouched; otherwise all rows are replaced, and
         * since prepareDatas builds them unselected, a reload also clears any earlier selection.
         */
        public void setItems(List<CheckBookPojo> items) {
            if (listAccount != null && items != null) {
                listAccount.clear();
                listAccount.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Rows are recycled through convertView and ViewHolder lookups, so the row's widgets are
         * set again here from the item at position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CheckBookPojo p = listAccount.get(position);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.checkbook_item, null);
            }
            TextView labelCheckBook = (TextView) ViewHolder.get(view, R.id.labelCheckBook);
            ImageView imageCheckBook = (ImageView) ViewHolder.get(view, R.id.imageCheckBook);
            // The identifier is parsed as an integer to pick a label and an image; a non-numeric
            // identifier is logged and treated as 0, which matches no case below.
            int numberCheckBook;
            try {
                numberCheckBook = Integer.parseInt(p.getIdentifier());
            } catch (NumberFormatException e) {
                Log.e("Error", "NumberFormatException : " + e);
                numberCheckBook = 0;
            }
            int drawable = 0;
            // Only the identifiers listed below get a label and image; 17, 18 and 19 show the same
            // label and image as 1, 2 and 3. Any other value takes the default branch, where
            // neither setText nor a background is applied.
            switch (numberCheckBook) {
                case 1: {
                    labelCheckBook.setText("40 chèques simple talon");
                    drawable = R.drawable.chequier_g;
                    break;
                }
                case 2: {
                    labelCheckBook.setText("40 chèques double talon");
                    drawable = R.drawable.chequier_gh3;
                    break;
                }
                case 3: {
                    labelCheckBook.setText("40 chèques portefeuilles");
                    drawable = R.drawable.chequier_port;
                    break;
                }
                case 15: {
                    labelCheckBook.setText("25 chèques simple talon B2P");
                    drawable = R.drawable.chequier_prive_talon;
                    break;
                }
                case 16: {
                    labelCheckBook.setText("25 chèques portefeuilles B2P");
                    drawable = R.drawable.chequier_prive_port;
                    break;
                }
                case 17: {
                    labelCheckBook.setText("40 chèques simple talon");
                    drawable = R.drawable.chequier_g;
                    break;
                }
                case 18: {
                    labelCheckBook.setText("40 chèques double talon");
                    drawable = R.drawable.chequier_gh3;
                    break;
                }
                case 19: {
                    labelCheckBook.setText("40 chèques portefeuilles");
                    drawable = R.drawable.chequier_port;
                    break;
                }
                default:
                    break;
            }
            // drawable stays 0 in the default branch, so the background is only changed for a
            // known identifier.
            if (drawable > 0) {
                imageCheckBook.setBackgroundResource(drawable);
            }
            CheckBox checkBook = (CheckBox) ViewHolder.get(view, R.id.checkboxCheckBook);
            // The listener is removed before setChecked because a recycled row still carries the
            // listener of its previous item, which would otherwise fire while rebinding and change
            // that old item's selection.
            checkBook.setOnCheckedChangeListener(null);
            checkBook.setChecked(p.isSelected());
            // Only one check book type can be selected at a time
            checkBook.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Every item is cleared first and the tapped one then takes the new state, so
                // unchecking the ticked row leaves no selection at all; notifyDataSetChanged
                // redraws the other checkboxes unticked.
                for (CheckBookPojo cb : listAccount) {
                    cb.setSelected(false);
                }
                p.setSelected(isChecked);
                notifyDataSetChanged();
            });
            return view;
        }

        /**
         * Returns the adapter's own list, not a copy; commandCheck reads the selected flags
         * straight from it.
         */
        public List<CheckBookPojo> getListAccount() {
            return listAccount;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_command, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listCheckBook);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        // Both adapters are created once per view; later loads refill them rather than replacing
        // them.
        checkBookSelectionAdapter = new CheckBookSelectionAdapter(getContext());
        listView.setAdapter(checkBookSelectionAdapter);

        pager = (PosteHeaderViewPager) view.findViewById(R.id.poste_header_viewpager);
        accountAdapter = new AccountAdapter(getActivity());
        pager.setAdapter(accountAdapter);
        // Each page change requests the check books of the account now shown, which replaces the
        // rows and discards the current selection.
        pager.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                Account account = accountAdapter.getItem(pager.getCurrentItem());
                getCheckBook(account.numero);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        AppCompatButton button = (AppCompatButton) view.findViewById(R.id.commandButton);
        button.setOnClickListener(v -> commandCheck());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Accounts are reloaded every time the fragment starts, which in turn reloads the check
        // books of the current page.
        loadAccounts();
    }

    private void loadAccounts() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        new AccountManager();
        AccountManager.retreiveAccounts(new Callback<ArrayList<Account>>() {
            @Override
            public void success(ArrayList<Account> result) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                final ArrayList<Account> accounts = new ArrayList<>();
                // Accounts flagged comptePEA are left out, so the pager only offers the others.
                for (Account a : result) {
                    if (!a.comptePEA) {
                        accounts.add(a);
                    }
                }
                accountAdapter.setData(accounts);
                // The null check below skips the check book request when the adapter has no item
                // for the current page.
                Account account = accountAdapter.getItem(pager.getCurrentItem());
                if (account != null) {
                    getCheckBook(account.numero);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                // Errors reach the hosting activity's error manager only while the fragment is
                // attached, since getActivity() returns null after detaching.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Sends an order for the current account and the ticked check book type; with no ticked type
     * it reports an error and sends nothing.
     */
    private void commandCheck() {
        Account account = accountAdapter.getItem(pager.getCurrentItem());
        String checkBookType = "";
        // The loop keeps the identifier of the last selected item; the row listeners leave at most
        // one selected, so this is that item's identifier.
        for (CheckBookPojo cbp : checkBookSelectionAdapter.getListAccount()) {
            if (cbp.isSelected()) {
                checkBookType = cbp.getIdentifier();
            }
        }
        // If no row is ticked, checkBookType keeps its initial value and the order is refused
        // before the loading view or any network call.
        if (checkBookType.equalsIgnoreCase("")) {
            if (getActivity() != null) {
                BREDError error = new BREDError("Échec de la demande", "Vous devez séléctionner au moins un chéquier.", 0);
                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
            return;
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        AccountManager accountManager = new AccountManager();
        // Success only shows a confirmation dialog; the check book rows and their selection are
        // left as they are.
        accountManager.commandCheck(account.numero, checkBookType, "1", new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), getResources().getString(R.string.check_command_success_title), getResources().getString(R.string.check_command_success_message), null);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }


    /**
     * Loads the check book types offered for accountId and replaces the adapter rows with them.
     */
    private void getCheckBook(String accountId) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        // Example: a request for account A takes token 1, then a page change issues token 2; if
        // A's reply arrives last, 1 != 2 and it is dropped, leaving B's rows in place and letting
        // B's callback hide the loading view.
        final int request = ++checkBookRequest;
        AccountManager accountManager = new AccountManager();
        accountManager.getCheckBook(new Callback<CheckBook>() {
            @Override
            public void success(CheckBook result) {
                if (request != checkBookRequest) return;
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                // A null result leaves the current rows on screen; a result whose content is null
                // yields an empty list through prepareDatas.
                if (result != null) {
                    checkBookSelectionAdapter.setItems(prepareDatas(result.content));
                }
            }

            @Override
            public void failure(BREDError error) {
                if (request != checkBookRequest) return;
                if (loadingView != null) loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        }, accountId);
    }

    /**
     * Wraps each identifier in a new, unselected CheckBookPojo, keeping the server order; a null
     * list gives an empty list.
     */
    private List<CheckBookPojo> prepareDatas(List<String> checkBooks) {
        List<CheckBookPojo> liste = new ArrayList<>();
        if (checkBooks != null) {
            for (String cb : checkBooks) {
                CheckBookPojo p = new CheckBookPojo();
                p.setSelected(false);
                p.setIdentifier(cb);
                liste.add(p);
            }
        }
        return liste;
    }

    /**
     * Row model holding the identifier from the server reply and the selection flag set by the row
     * checkbox.
     */
    public class CheckBookPojo {
        private String identifier;
        private boolean isSelected = false;

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }
    }
}
