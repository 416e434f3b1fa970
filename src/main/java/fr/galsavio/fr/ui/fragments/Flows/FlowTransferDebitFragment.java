/*
 * Shows the debit accounts a company can use for one transfer type, and opens the credit step when
 * a sub-account row is tapped. newInstance packs the subscription and the one-letter transfer code
 * into the arguments, and onCreate reads them back. onCreateView builds the list and starts the
 * account request. The request's callback flattens the result into adapter rows. A tap on a poste
 * row passes the subscription, the code and the tapped row to FlowTransferCreditFragment, which is
 * added on top of this fragment in the shared content frame.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.AccountDetailAdapter;
import fr.galsavio.fr.ui.adapters.items.AccountItem;
import fr.galsavio.fr.ui.adapters.items.AccountItemType;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitleItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class FlowTransferDebitFragment extends BREDFragment implements AdapterView.OnItemClickListener {

    private TextView title ;
    private RadioGroup radioGroup;
    private LinearLayout switchContainer;

    private SearchView search;
    private ListView list;

    /**
     * Both this and mTypeVirement are filled only from the arguments in onCreate, and both are
     * passed on unchanged to the credit step.
     */
    private FlowSubscription mFlowSubscription;
    private AccountDetailAdapter accountAdapter;
    /**
     * Holds the last account list returned by the request. It stays null until a request succeeds,
     * and while it is null updateDataDebit does nothing.
     */
    private List<Account> accounts;

    private String  mTypeVirement;

    public static FlowTransferDebitFragment newInstance(FlowSubscription flowSubscription, String mTypeVirement) {
        Bundle bundle = new Bundle();
        // The transfer code is stored only together with a subscription. With a null subscription
        // both arguments stay absent, so onCreateView never starts the request, which reads idPM
        // from the subscription.
        if (null != flowSubscription) {
            bundle.putSerializable("SUBSCRIPTION_FLOW_HOME", flowSubscription);
            bundle.putString("KEY_TYPE_VIREMENT", mTypeVirement);
        }
        FlowTransferDebitFragment fragment = new FlowTransferDebitFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFlowSubscription = (FlowSubscription) bundle.getSerializable("SUBSCRIPTION_FLOW_HOME");
            mTypeVirement = bundle.getString("KEY_TYPE_VIREMENT");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        View view = inflater.inflate(R.layout.fragment_flows_transfer, container, false);

        title = view.findViewById(R.id.title);
        switchContainer = view.findViewById(R.id.switchContainer);

        list = view.findViewById(R.id.list);
        search  = view.findViewById(R.id.search);
        radioGroup  = view.findViewById(R.id.transferTypeRadioGroup);

        accountAdapter = new AccountDetailAdapter(getActivity(), false);

        list.setOnItemClickListener(this);
        list.setAdapter(accountAdapter);

        if (mFlowSubscription != null) {
            if (mFlowSubscription.raisonSociale != null) {
                title.setText(mFlowSubscription.raisonSociale);
            }
        }

        // The layout also holds a transfer type radio group, a search field and a switch area, and
        // this screen hides all three. Only the title and the list stay visible.
        radioGroup.setVisibility(View.GONE);
        search.setVisibility(View.GONE);
        switchContainer.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // The account request runs only when a transfer code was supplied; otherwise the list
        // stays empty.
        if(mTypeVirement!=null) {
            getComptesDebiteurs();
        }

        return view;
    }

    /**
     * Flattens accounts into a single row list. Each account gives a title row followed by one
     * poste row per entry in its postes, and a null postes gives just the title. For two accounts
     * with 3 and 0 postes, the rows are: title, poste, poste, poste, title.
     */
    private void updateDataDebit() {

        if (accounts != null) {
            List<AccountItem> result = new ArrayList<>();

            for (Account account : accounts) {
                AccountTitleItem titleItem = new AccountTitleItem(account);
                result.add(titleItem);
                if (account.postes != null) {

                    for (Poste poste : account.postes) {
                        AccountPosteItem posteItem = new AccountPosteItem(poste);
                        // Each poste row carries its account's identifiers and a reference to the
                        // account. The credit step receives all of these through the tapped row.
                        posteItem.accountNumber = account.numeroFormateInsecable;
                        posteItem.numero = account.numero;
                        posteItem.account = account;
                        posteItem.poste = poste;
                        posteItem.numeroSur9 = account.numeroSur9;
                        result.add(posteItem);
                    }
                }
            }
            accountAdapter.addAccountItems(result);
        }
    }

    private void getComptesDebiteurs() {
        final LoadingView loadingView = new LoadingView(getActivity());
        // The overlay is added only when the fragment already has a root view. close is called on
        // both outcomes in either case.
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        FlowManager.getComptesDebiteurs(mFlowSubscription.idPM, mTypeVirement,new Callback<List<Account>>() {
            @Override
            public void success(List<Account> object) {
                loadingView.close();
                // The result replaces accounts before the rows are rebuilt. On failure, accounts
                // keeps its previous value and only the loader is closed.
                accounts = object;
                updateDataDebit();
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
            }
        });
    }

    /**
     * Adds the fragment over this one with add rather than replace, in content_frame, and records
     * it on the back stack so Back returns to this list. Nothing happens when the fragment has no
     * activity.
     */
    private void fragmentNavigation(Fragment fragment) {

        BREDActivity activity = (BREDActivity) getActivity();
        if (activity != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack("FlowTransferHomeFragment");
            transaction.add(R.id.content_frame, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AccountItem  accountItem = accountAdapter.getItem(position);

        // Title rows are ignored. Only POSTE items are treated as AccountPosteItem, which the cast
        // below relies on.
        if (accountItem.itemType==AccountItemType.POSTE){
            AccountPosteItem accountPosteItem = (AccountPosteItem) accountItem;
            FlowTransferCreditFragment fragment = FlowTransferCreditFragment.newInstance(mFlowSubscription, mTypeVirement, accountPosteItem);
            fragmentNavigation(fragment);
        }
    }
}
