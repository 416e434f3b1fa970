/*
 * Second stepper screen: it loads the accounts eligible for phone payment into a list and enrolls
 * the account the user taps. getPaylibAccounts fills PaylibAccountsAdapter from
 * PayLibManager.comptesEligiblesPhonePayment. A tap passes the row's PaylibEligibility to
 * enrollPhonePaymentUser, which fetches the account details, builds the enrollment parameters and,
 * on success, replaces the activity content with PaylibSubscriptionFinishFragment. A failure at
 * either network step stops the loading view and shows the error in a dialog. The adapter, list
 * and loading view are kept in fields so the callbacks can reach them after onCreateView returns.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Paylib.PaylibEligibility;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Its fields are set in onCreateView and used by the network callbacks later.
 */
public class PaylibSubscriptionFragment extends BREDFragment {

    private IndexPathBredSecure stepper;
    private PaylibAccountsAdapter adapter;
    private LoadingView loadingView;
    private ListView list;

    /**
     * Stores the mobile number in the arguments bundle under the key numeroMobile, which is how
     * the phone step hands it over.
     */
    public static PaylibSubscriptionFragment newInstance(String numeroMobile) {
        Bundle args = new Bundle();
        args.putString("numeroMobile", numeroMobile);

        PaylibSubscriptionFragment fragment = new PaylibSubscriptionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null when the fragment was built with the plain constructor instead
        // of newInstance.
        Bundle args = getArguments();
        if (args != null) {
            args.getString("numeroMobile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_paylib_subscription, container, false);

        AppCompatButton byPass = v.findViewById(R.id.byPassButton);
        loadingView = v.findViewById(R.id.loadingView);
        list = v.findViewById(R.id.list);
        stepper = v.findViewById(R.id.stepper);

        stepper.setTotalIndex(3);
        // The phone step passes 1 and the finish step passes 3, so this list screen sits between
        // them.
        stepper.indexTarget(2, false);

        byPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaylibSubscriptionFragment.this.getActivity().finish();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight into the adapter's list, so the tapped row's
                // PaylibEligibility is what gets enrolled.
                PaylibEligibility account = PaylibSubscriptionFragment.this.adapter.getItem(position);
                enrollPhonePaymentUser(account);
            }
        });

        // The adapter starts empty and is attached before the fetch, so rows appear as soon as
        // setItems runs.
        this.adapter = new PaylibAccountsAdapter(getActivity());
        list.setAdapter(this.adapter);

        getPaylibAccounts();

        return v;
    }

    /**
     * Makes two chained calls, account details first and then enrollment. The loading view stays
     * visible across both and is stopped in whichever callback ends the chain.
     */
    public void enrollPhonePaymentUser(final PaylibEligibility account) {
        if (PaylibSubscriptionFragment.this.loadingView != null) {
            PaylibSubscriptionFragment.this.loadingView.setVisibility(View.VISIBLE);
        }

        // Only the account number is sent. The returned PaylibAccount supplies the bic and the
        // iban for the next request.
        PayLibManager.getAccountInfo(account.numero, new Callback<PaylibAccount>() {
            @Override
            public void success(PaylibAccount s) {
                HashMap<String, Object> params = new HashMap<>();
                if (account != null) {
                    params.put("bic", s.bic);
                    params.put("codeSociete", "01");

                    // The iban is trimmed of surrounding whitespace and left out of the map when
                    // absent, while bic is put even if it is null.
                    if (s.iban != null) {
                        params.put("iban", s.iban.trim());
                    }

                    // Identifies the subscriber by the current user's id, the same id the
                    // conditions screen sends to saveCgu.
                    params.put("idFonctionnelTiers", UserManager.getUser().id);
                    params.put("numeroCompte", account.numero);
                }

                PayLibManager.enrollPhonePaymentUser(params, new Callback<Object>() {
                    @Override
                    public void success(Object object) {
                        if (PaylibSubscriptionFragment.this.loadingView != null) {
                            PaylibSubscriptionFragment.this.loadingView.stop();
                        }

                        // If the fragment is detached, navigation is skipped, but the loading view
                        // has already been stopped.
                        if (getActivity() != null) {
                            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                            if (trans != null) {
                                PaylibSubscriptionFinishFragment finishFragment = new PaylibSubscriptionFinishFragment();
                                trans.replace(android.R.id.content, finishFragment);
                                trans.commit();
                            }
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // An enrollment failure stops the spinner and shows the server's error,
                        // just like a failed account lookup.
                        PaylibSubscriptionFragment.this.loadingView.stop();
                        AlertDialogBuilder.errorDialog(error, PaylibSubscriptionFragment.this.getActivity());
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                // A failed account lookup ends the chain before any enrollment request is sent.
                PaylibSubscriptionFragment.this.loadingView.stop();
                AlertDialogBuilder.errorDialog(error, PaylibSubscriptionFragment.this.getActivity());
            }
        });
    }

    /**
     * Shows the loading view and requests the eligible accounts. The response is a single
     * PaylibEligibility whose listeComptes holds the rows.
     */
    private void getPaylibAccounts() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }

        PayLibManager.comptesEligiblesPhonePayment(new Callback<PaylibEligibility>() {
            @Override
            public void success(PaylibEligibility s) {
                if (PaylibSubscriptionFragment.this.loadingView != null) {
                    PaylibSubscriptionFragment.this.loadingView.close();
                }

                // Replaces any rows already shown rather than appending to them.
                PaylibSubscriptionFragment.this.adapter.setItems(s.listeComptes);
            }

            @Override
            public void failure(BREDError error) {

                if (PaylibSubscriptionFragment.this.loadingView != null) {
                    PaylibSubscriptionFragment.this.loadingView.close();
                }

                // The error dialog needs an activity, so it is skipped once the fragment is
                // detached.
                if (getActivity() != null) {
                    AlertDialogBuilder.errorDialog(error, PaylibSubscriptionFragment.this.getActivity());
                }
            }
        });
    }

    // region - Adapter

    private class PaylibAccountsAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * The adapter owns this list. setItems copies elements into it, so later changes to the
         * caller's list do not show up here.
         */
        private ArrayList<PaylibEligibility> mData = new ArrayList<>();

        public PaylibAccountsAdapter(Context c) {
            this.context = c;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * items must not be null, because addAll throws on a null collection. notifyDataSetChanged
         * makes the ListView redraw with the new count.
         */
        public void setItems(List<PaylibEligibility> items) {
            this.mData.clear();
            this.mData.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PaylibEligibility getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever setItems replaces the data.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // There is a single row layout, so getItemViewType reports 0 for every position.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PaylibEligibility item = getItem(position);

            view = this.inflater.inflate(R.layout.paylib_account_item, parent, false);

            // Finds the row's two text views through ViewHolder.get on the row just inflated.
            AppCompatTextView title = ViewHolder.get(view, R.id.title);
            AppCompatTextView subtitle = ViewHolder.get(view, R.id.subtitle);

            title.setText(item.nom);
            // Adds a fixed label in front of the account number. For example, number 12345
            // displays as "Compte à vue - n° 12345".
            subtitle.setText("Compte à vue - n° " + item.numero);

            return view;
        }

    }


    // endregion
}
