/*
 * Shows the direct debit oppositions of one account, grouped under date headers, with the same
 * bottom-sheet account picker as the operations screen. onCreateView wires the list and the sheet,
 * then requests the accounts. The success callback adds one button per account and loads
 * oppositions for the stored User.prelevementAccountSelected, or else for the first account.
 * getPrelevementOppositions fetches the list and flattens it into header and opposition rows for
 * PrelevementAdapter. isFragAlive brackets the view's lifetime so late callbacks do nothing. Here
 * the adapter gets no listener and list taps are not handled.
 */
package fr.galsavio.fr.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import fr.galsavio.fr.data.models.PrelevOpposition;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.PrelevementAdapter;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PrelevementOppositionFragment extends BREDFragment {

    /**
     * Set from a sheet tap, from the stored selection, or from the first account.
     */
    private Account accountSelected;
    private BottomSheetDialog mBottomDialog;

    private ListView listView;

    private TextView subtitle;
    private PrelevementAdapter adapter;
    private LoadingView loadingView;
    /**
     * True from onCreateView until onDestroyView; both success callbacks check it before touching
     * views.
     */
    boolean isFragAlive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View receivedView = inflater.inflate(R.layout.fragment_prelevement, container, false);
        isFragAlive = true;
        adapter = new PrelevementAdapter(getActivity());
        listView = receivedView.findViewById(R.id.operationList);
        TextView title = receivedView.findViewById(R.id.title);
        title.setText("PRÉLÈVEMENTS - OPPOSITIONS");
        listView.setAdapter(adapter);

        TextView emptyView = receivedView.findViewById(R.id.empty);
        emptyView.setText("Aucune oppositions");
        // Displayed by the ListView whenever the adapter holds no rows.
        listView.setEmptyView(emptyView);

        subtitle = receivedView.findViewById(R.id.subtitle);
        loadingView = receivedView.findViewById(R.id.loadingView);

        LinearLayout accountsButton = receivedView.findViewById(R.id.accountsButton);

        // Get view from layout bottom_dialog_container
        mBottomDialog = new BottomSheetDialog(getActivity());
        // The sheet is built once per view and reused; the accounts button toggles it.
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
                // After onDestroyView the whole body is skipped, including hiding the spinner.
                if (isFragAlive) {
                    if (items != null && !items.isEmpty()) {
                        LinearLayout bottomDialogContainer = mBottomDialog.findViewById(R.id.bottomDialogContainer);

                        // Each account becomes a full-width rounded button in the sheet's
                        // container.
                        for (Account account : items) {
                            AppCompatButton btnAccount = new AppCompatButton(getActivity());
                            btnAccount.setBackgroundResource(R.drawable.custom_roundedbutton);
                            btnAccount.setTextColor(Color.WHITE);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(20, 5, 20, 5);
                            btnAccount.setLayoutParams(layoutParams);

                            btnAccount.setText(account.intitule + " n°" + account.numeroFormate);
                            btnAccount.setTag(account);

                            // The tapped account is read back from the button's tag. Storing it in
                            // User.prelevementAccountSelected makes it the default for both this
                            // screen and the operations screen.
                            btnAccount.setOnClickListener((View v) -> {

                                Account accountClicked = (Account) v.getTag();
                                accountSelected = accountClicked;
                                subtitle.setText(accountClicked.intitule + " n°" + accountClicked.numeroFormate);
                                getPrelevementOppositions(accountClicked.numero);
                                UserManager.getUser();
                                User.prelevementAccountSelected = accountClicked;
                                mBottomDialog.cancel();
                            });
                            bottomDialogContainer.addView(btnAccount);
                        }

                        // A stored choice takes precedence; the else branch falls back to the
                        // first account and leaves the subtitle text unchanged.
                        if (UserManager.getUser().prelevementAccountSelected != null){
                            accountSelected = UserManager.getUser().prelevementAccountSelected;
                            subtitle.setText(accountSelected.intitule + " n°" + accountSelected.numeroFormate);
                            getPrelevementOppositions(accountSelected.numero);
                        } else {
                            accountSelected = items.get(0);
                            getPrelevementOppositions(items.get(0).numero);
                        }
                    } else {
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // A failed accounts request only hides the spinner; no error is reported.
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);
            }
        });

        return receivedView;
    }

    /**
     * Header label: a two-digit day, the full month name and a four-digit year, in the default
     * locale and time zone.
     */
    public String getDateString(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        return sdf.format(calendar.getTime());
    }

    private void getPrelevementOppositions(String accountNumero) {

        // Shown for each fetch; hidden by failure, or by success while the view is alive.
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        PrelevementManager.getPrelevementOppositions(accountNumero, new Callback<ArrayList<PrelevOpposition>>() {
            @Override
            public void success(ArrayList<PrelevOpposition> responseObject) {
                if (isFragAlive) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);

                    if (responseObject != null && !responseObject.isEmpty()) {
                        OperationHeaderItem header;
                        // Starting at 0 gives the first opposition a header, unless its date is
                        // exactly 0.
                        long lastDate = 0;

                        ArrayList<Object> prelevementList = new ArrayList<>();
                        for (PrelevOpposition prelev : responseObject) {
                            // A header is added on each change of date between neighbouring
                            // entries, so the response is expected in date order. Dates D1, D1, D2
                            // yield header D1, opp, opp, header D2, opp.
                            if ((lastDate != prelev.date)) {
                                header = new OperationHeaderItem(getDateString(prelev.date), null, 1);
                                lastDate = prelev.date;
                                prelevementList.add(header);
                            }
                            prelevementList.add(prelev);
                        }
                        adapter.setPrelevementItems(prelevementList);
                    } else {
                        // Clears rows left from a previous account so that the empty view appears.
                        adapter.setPrelevementItems(new ArrayList<>());
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);

                // Reported through the host activity's error manager, which requires the host to
                // be a BREDActivity; dropped once the fragment is detached.
                if (getActivity() != null)
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later callbacks see false and leave the destroyed view alone.
        isFragAlive = false;
    }
}
