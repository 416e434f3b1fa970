/*
 * Shows the direct debit operations of one account, grouped under date headers, and lets the user
 * switch account from a bottom sheet. onCreateView builds the list and the sheet, then requests
 * the accounts from PrelevementManager. Its success callback adds one sheet button per account and
 * picks the account to show, preferring the stored User.prelevementAccountSelected over the first
 * account in the list. Every pick goes through getPrelevementOperations, which flattens the
 * response into header and operation rows for PrelevementAdapter. isFragAlive brackets the view's
 * lifetime so that late callbacks do nothing, and the adapter calls back through
 * PrelevementInterface.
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
import fr.galsavio.fr.data.models.PrelevOperation;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.PrelevementAdapter;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.LogBred;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PrelevementOperationsFragment extends BREDFragment implements PrelevementInterface {

    /**
     * Stays null until the accounts request succeeds or a sheet button is tapped, so contestation
     * does nothing before then.
     */
    private Account accountSelected;
    private BottomSheetDialog mBottomDialog;
    /**
     * OperationHeaderItem rows interleaved with PrelevOperation rows; rebuilt on each successful
     * fetch and handed whole to the adapter.
     */
    private ArrayList<Object> prelevementList;

    private ListView listView;
    private TextView subtitle;
    private PrelevementAdapter adapter;
    private LoadingView loadingView;
    /**
     * True only between onCreateView and onDestroyView; network callbacks that arrive outside that
     * window return early.
     */
    boolean isFragAlive = false;

    @Override
    public void reload() {
    }

    @Override
    public void loading() {
        // Each call flips the spinner rather than setting it, so calls must come in pairs for it
        // to end hidden.
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.GONE) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void contestation() {
        // Refetches the current account's operations; with no account chosen yet it only logs.
        if(accountSelected != null){
            LogBred.e("reload ACCOUNTSELECTED NOT NULL");
            getPrelevementOperations(accountSelected.numero);
        } else {
            LogBred.e("reload ACCOUNTSELECTED NULL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isFragAlive = true;
        View receivedView = inflater.inflate(R.layout.fragment_prelevement, container, false);
        adapter = new PrelevementAdapter(getActivity());
        // Lets the adapter reach loading and contestation on this fragment.
        adapter.setListener(this);

        TextView title = receivedView.findViewById(R.id.title);
        title.setText("PRÉLÈVEMENTS - OPÉRATIONS");

        listView = receivedView.findViewById(R.id.operationList);
        listView.setAdapter(adapter);

        subtitle = receivedView.findViewById(R.id.subtitle);
        loadingView = receivedView.findViewById(R.id.loadingView);


        LinearLayout accountsButton = receivedView.findViewById(R.id.accountsButton);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps the selection; the position counts header rows too, since they
                // sit in the same list.
                adapter.selectCell(position);
            }
        });
        TextView emptyView = receivedView.findViewById(R.id.empty);
        emptyView.setText("Aucune opérations");
        // The ListView shows this text whenever the adapter holds no rows, including after a null
        // or empty response.
        listView.setEmptyView(emptyView);

        // Get view from layout bottom_dialog_container
        mBottomDialog = new BottomSheetDialog(getActivity());
        // The sheet is built once per view and reused; the accounts button below toggles it open
        // and closed.
        mBottomDialog.setContentView(R.layout.bottom_dialog_container);
        mBottomDialog.setCanceledOnTouchOutside(true);

        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBottomDialog.isShowing()) {
                    mBottomDialog.dismiss();
                } else {
                    mBottomDialog.show();
                }
            }
        });


        //Get accounts
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        PrelevementManager.getPrelevementAccounts(new Callback<ArrayList<Account>>() {
            @Override
            public void success(ArrayList<Account> items) {
                // Returns before touching any view if the response lands after onDestroyView.
                if (!isFragAlive) return;

                // With no accounts the sheet stays empty, nothing is fetched, and the else branch
                // hides the spinner.
                if (items != null && !items.isEmpty() && mBottomDialog != null) {
                    LinearLayout bottomDialogContainer = mBottomDialog.findViewById(R.id.bottomDialogContainer);

                    //Avoid callback on destroyed view
                    for (Account account : items) {
                        // getActivity() is null once the fragment is detached; in that case an
                        // account gets no button.
                        if (getActivity() != null) {
                            AppCompatButton btnAccount = new AppCompatButton(getActivity());
                            btnAccount.setBackgroundResource(R.drawable.custom_roundedbutton);
                            btnAccount.setTextColor(Color.WHITE);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(20, 5, 20, 5);
                            btnAccount.setLayoutParams(layoutParams);

                            btnAccount.setText(account.intitule + " n°" + account.numeroFormate);
                            btnAccount.setTag(account);

                            // One listener body serves every button by reading the account back
                            // from its tag. The account becomes the current one here and, through
                            // User.prelevementAccountSelected, the default the next time this
                            // screen or the oppositions screen loads.
                            btnAccount.setOnClickListener((View v) -> {

                                Account accountClicked = (Account) v.getTag();
                                accountSelected = accountClicked;
                                subtitle.setText(accountClicked.intitule + " n°" + accountClicked.numeroFormate);
                                UserManager.getUser();
                                User.prelevementAccountSelected = accountClicked;
                                getPrelevementOperations(accountClicked.numero);
                                mBottomDialog.cancel();
                            });
                            bottomDialogContainer.addView(btnAccount);
                        }
                    }

                    // A choice stored by either screen takes precedence over the first account in
                    // the list.
                    if (UserManager.getUser().prelevementAccountSelected != null) {
                        accountSelected = UserManager.getUser().prelevementAccountSelected;
                        subtitle.setText(accountSelected.intitule + " n°" + accountSelected.numeroFormate);
                        getPrelevementOperations(accountSelected.numero);
                    } else {
                        subtitle.setText(items.get(0).intitule + " n°" + items.get(0).numeroFormate);
                        //choose account by default
                        accountSelected = items.get(0);
                        getPrelevementOperations(items.get(0).numero);
                    }
                } else {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                // A failed accounts request only hides the spinner; unlike the operations request,
                // no error is reported.
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }
        });

        return receivedView;
    }

    /**
     * Formats epoch milliseconds as a two-digit day, the full month name and a four-digit year,
     * using the default locale and time zone; used for the header labels.
     */
    public String getDateString(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        return sdf.format(calendar.getTime());
    }

    private void getPrelevementOperations(String accountNumero) {

        // Shown for each fetch; both callbacks hide it again.
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        PrelevementManager.getPrelevementOperations(accountNumero, new Callback<ArrayList<PrelevOperation>>() {
            @Override
            public void success(ArrayList<PrelevOperation> responseObject) {
                // The spinner is hidden before the liveness check, while the rows are rebuilt only
                // if the view still exists.
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);

                if (!isFragAlive) return;

                if (responseObject != null && !responseObject.isEmpty()) {
                    OperationHeaderItem header;
                    // Starting at 0 makes the first operation always get a header, unless its date
                    // is exactly 0.
                    long lastDate = 0;

                    prelevementList = new ArrayList<>();
                    for (PrelevOperation prelev : responseObject) {
                        // A header is added whenever the date differs from the previous row's
                        // date, so grouping relies on the response being ordered by date. Dates
                        // D1, D1, D2 give five rows: header D1, op, op, header D2, op. Dates D1,
                        // D2, D1 would give two D1 headers.
                        if ((lastDate != prelev.operationDate)) {
                            header = new OperationHeaderItem(getDateString(prelev.operationDate), null, 1);
                            lastDate = prelev.operationDate;
                            prelevementList.add(header);
                        }
                        prelevementList.add(prelev);
                    }
                    adapter.setPrelevementItems(prelevementList);
                } else {
                    // Clears the rows of a previously shown account so that the empty view
                    // appears.
                    adapter.setPrelevementItems(new ArrayList<>());
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);

                // Errors go to the hosting activity's error manager, which requires the host to be
                // a BREDActivity; they are dropped once the fragment is detached.
                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set after the view is torn down, so pending accounts or operations callbacks stop early.
        isFragAlive = false;
    }

}
