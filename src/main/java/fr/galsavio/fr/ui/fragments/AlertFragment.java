/*
 * Lets the user view and edit a balance alert per account: a pager lists the accounts, and the
 * form shows the alert of the account on the selected page. On each start loadAccounts fills the
 * pager and then calls loadAlertSetting for the current page, and paging also calls
 * loadAlertSetting. Replies land in currentAmountAlert, guarded by alertRequestId so only the
 * newest request counts. The validate button builds a new AmountAlert from the form and sends it
 * through sendNewAlertSettings. Each network call covers the fragment with a loading view until
 * its callback runs.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AlertManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AmountAlert;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.PosteAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.PosteHeaderViewPager;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class AlertFragment extends BREDFragment {

    private CheckBox activationCheckbox;
    private EditText minLimitEditText;
    private EditText maxLimitEditText;
    private CheckBox firstDayCheckbox;
    private CheckBox everyDayCheckbox;
    private LinearLayout persoEmailLayout;
    private CheckBox persoEmailCheckbox;
    private TextView persoEmailTextView;
    private LinearLayout proEmailLayout;
    private CheckBox proEmailCheckbox;
    private TextView proEmailTextView;

    /**
     * Alert from the last applied reply; modifyAlert reuses only its compte. Null until the first
     * reply arrives.
     */
    private AmountAlert currentAmountAlert;

    /**
     * Counter bumped for each alert request; a reply is applied only if its captured id still
     * equals this value.
     */
    private int alertRequestId;

    private PosteHeaderViewPager accountViewPager;

    /**
     * Account entries backing the pager, in the same order as its pages; empty until loadAccounts
     * succeeds.
     */
    private List<Poste> mPostes;

    private PosteAdapter accountAdapter;

    /**
     * Keeps the two periodicity boxes opposite: checking first-day unchecks every-day, unchecking
     * it checks every-day, and the same holds the other way. The nested call sets the first box to
     * the value it already has, so the chain stops after one step.
     */
    private CompoundButton.OnCheckedChangeListener periodicityClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == firstDayCheckbox){
                everyDayCheckbox.setChecked(!isChecked);
            }
            else{
                firstDayCheckbox.setChecked(!isChecked);
            }
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Skips a page index beyond mPostes, as happens before the account list has been
            // filled.
            if (position < mPostes.size()) {
                loadAlertSetting(mPostes.get(position).numero);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_alert, container, false);

        accountViewPager = (PosteHeaderViewPager) view.findViewById(R.id.accountviewpager);
        accountAdapter = new PosteAdapter(getActivity(), false);
        accountViewPager.setAdapter(accountAdapter);
        accountViewPager.addOnPageChangeListener(onPageChangeListener);

        activationCheckbox = (CheckBox) view.findViewById(R.id.activationCheckbox);
        minLimitEditText = (EditText) view.findViewById(R.id.minLimitEditText);
        maxLimitEditText = (EditText) view.findViewById(R.id.maxLimitEditText);
        firstDayCheckbox = (CheckBox) view.findViewById(R.id.firstDayCheckbox);
        firstDayCheckbox.setOnCheckedChangeListener(periodicityClickListener);
        everyDayCheckbox = (CheckBox) view.findViewById(R.id.everyDayCheckbox);
        everyDayCheckbox.setOnCheckedChangeListener(periodicityClickListener);

        persoEmailLayout = (LinearLayout) view.findViewById(R.id.persoEmailLayout);
        persoEmailCheckbox = (CheckBox) view.findViewById(R.id.persoEmailCheckbox);
        persoEmailTextView = (TextView) view.findViewById(R.id.persoEmailTextView);
        proEmailLayout = (LinearLayout) view.findViewById(R.id.proEmailLayout);
        proEmailCheckbox = (CheckBox) view.findViewById(R.id.proEmailCheckbox);
        proEmailTextView = (TextView) view.findViewById(R.id.proEmailTextView);

        AppCompatButton validButton = (AppCompatButton) view.findViewById(R.id.validButton);
        validButton.setOnClickListener(v -> AlertFragment.this.modifyAlert());

        // Starts empty, so page callbacks that arrive before the first account load find nothing
        // to index.
        mPostes = new ArrayList<>();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen reloads accounts and refills the form for
        // the account on the current page.
        loadAccounts();
    }


    private void loadAlertView(AmountAlert alert) {
        // A missing alert resets only activation and the limits.
        if (alert == null) {
            clearAlertView();
            return;
        }

        // Server flags are strings; only "oui", in any letter case, counts as checked.
        activationCheckbox.setChecked("oui".equalsIgnoreCase(alert.activite));
        minLimitEditText.setText(alert.seuilMini);
        maxLimitEditText.setText(alert.seuilMaxi);

        // An address counts as missing when it is null or empty.
        boolean mailEmpty1 = alert.email1 == null || "".equalsIgnoreCase(alert.email1);
        boolean mailEmpty2 = alert.email2 == null || "".equalsIgnoreCase(alert.email2);

        // When both addresses are missing, neither row is touched, so both keep their previous
        // visibility and checked state.
        if (!mailEmpty1 || !mailEmpty2) {
            if (mailEmpty1) {
                persoEmailLayout.setVisibility(View.GONE);
                persoEmailCheckbox.setChecked(false);

                proEmailLayout.setVisibility(View.VISIBLE);
                proEmailCheckbox.setChecked("oui".equalsIgnoreCase(alert.email2Select));
                proEmailTextView.setText("E-mail : " + alert.email2);
            }
            else if  (mailEmpty2) {
                proEmailLayout.setVisibility(View.GONE);
                proEmailCheckbox.setChecked(false);

                persoEmailLayout.setVisibility(View.VISIBLE);
                persoEmailCheckbox.setChecked("oui".equalsIgnoreCase(alert.email1Select));
                persoEmailTextView.setText("E-mail : " + alert.email1);
            }
            else {
                persoEmailLayout.setVisibility(View.VISIBLE);
                persoEmailCheckbox.setChecked("oui".equalsIgnoreCase(alert.email1Select));
                persoEmailTextView.setText("E-mail : " + alert.email1);

                proEmailLayout.setVisibility(View.VISIBLE);
                proEmailCheckbox.setChecked("oui".equalsIgnoreCase(alert.email2Select));
                proEmailTextView.setText("E-mail : " + alert.email2);
            }
        }
        // Periodicity "M" checks the first-day box; any other value unchecks it, and the
        // periodicity listener then checks the every-day box.
        firstDayCheckbox.setChecked("M".equalsIgnoreCase(alert.periodicite));
    }

    /**
     * Resets only activation and the two limits; the email rows and periodicity stay as they were.
     */
    private void clearAlertView() {
        activationCheckbox.setChecked(false);
        minLimitEditText.setText("");
        maxLimitEditText.setText("");
    }


    /**
     * Fetches accounts, maps each one to a pager entry, then loads the alert of the current page.
     * An empty result leaves the pager and form unchanged.
     */
    private void loadAccounts() {
        // Overlay added at full size on the fragment's root view; if the view is already gone, it
        // is created but never shown, and close is still called.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        AlertManager alertManager = new AlertManager();
        alertManager.retrieveAccounts(new Callback<List<Account>>() {
            @Override
            public void success(List<Account> result) {
                // Closed before the activity check, so the overlay comes down on every reply.
                loadingView.close();
                // Stops if the fragment is no longer attached to an activity.
                if (AlertFragment.this.getActivity() == null) {
                    return;
                }

                if (result.size() > 0) {
                    List<Poste> postes = new ArrayList<Poste>();
                    for (Account account : result ) {
                        Poste poste = new Poste();
                        poste.libelle = account.libelle;
                        poste.libelleTitulaire = account.intitule;
                        poste.numero = account.numero;
                        postes.add(poste);
                    }
                    // Replaces the contents in place, so the adapter and the page listener keep
                    // sharing this same list instance.
                    AlertFragment.this.mPostes.clear();
                    AlertFragment.this.mPostes.addAll(postes);

                    AlertFragment.this.accountAdapter.setData(AlertFragment.this.mPostes);

                    // Clamps the current page to the new list size; for example, page 4 with three
                    // accounts loads index 2.
                    loadAlertSetting(postes.get(Math.min(accountViewPager.getCurrentItem(), postes.size() - 1)).numero);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (AlertFragment.this.getActivity() != null) {
                    ((BREDActivity)AlertFragment.this.getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Fetches the alert for one account number and fills the form. Only the reply to the latest
     * request is applied, so with fast paging a slower earlier reply is ignored.
     */
    private void loadAlertSetting(String account) {
        // Example: paging to account A and then B gives ids 1 and 2; when A's reply comes last, 1
        // differs from 2 and that reply is dropped.
        final int requestId = ++alertRequestId;
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        AlertManager alertManager = new AlertManager();
        alertManager.retrieveAlertSettings(account, new Callback<AmountAlert>() {
            @Override
            public void success(AmountAlert result) {
                loadingView.close();
                // Stale replies still close their overlay above but leave the form and the stored
                // state alone.
                if (requestId != AlertFragment.this.alertRequestId) {
                    return;
                }
                AlertFragment.this.loadAlertView(result);
                // Stored after the view update; modifyAlert reads compte from here, so it targets
                // the last requested account, also when that account has no alert yet.
                AlertFragment.this.currentAmountAlert = (result != null) ? result : new AmountAlert();
                if (AlertFragment.this.currentAmountAlert.compte == null) {
                    AlertFragment.this.currentAmountAlert.compte = account;
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                // Errors go to the host activity's error manager; the cast requires the host to be
                // the activity type that provides getErrorManager.
                if (AlertFragment.this.getActivity() != null) {
                    ((BREDActivity)AlertFragment.this.getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Builds a fresh alert from the form rather than editing currentAmountAlert, so only the
     * fields set here are sent; the email addresses themselves are not included, only their
     * selection flags.
     */
    private void modifyAlert() {
        AmountAlert amountAlert = new AmountAlert();
        // With no alert loaded yet, the account number is an empty string.
        amountAlert.compte = ((currentAmountAlert != null) ? currentAmountAlert.compte : "");
        amountAlert.activite = activationCheckbox.isChecked() ? "oui" : "non";
        // Limits are sent as the typed text, with no parsing or range check here.
        amountAlert.seuilMini = minLimitEditText.getText().toString();
        amountAlert.seuilMaxi = maxLimitEditText.getText().toString();
        amountAlert.email1Select = persoEmailCheckbox.isChecked() ? "oui" : "non";
        amountAlert.email2Select = proEmailCheckbox.isChecked() ? "oui" : "non";
        // Because the periodicity listener keeps the boxes opposite, an unchecked first-day box
        // means every-day, which is sent as "J".
        amountAlert.periodicite = firstDayCheckbox.isChecked() ? "M" : "J";

        sendNewAlertSettings(amountAlert);
    }

    private void sendNewAlertSettings(AmountAlert alertAmount) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        AlertManager alertManager = new AlertManager();
        alertManager.modifyAlertSettings(alertAmount, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                // The form is not reloaded after saving; it keeps what the user entered.
                loadingView.close();
                if (AlertFragment.this.getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Alerte solde", "Vos modifications ont bien été prises en compte.", null);
                }
            }

            @Override
            public void failure(BREDError error) {
                // Uses the same error path as the two loading calls.
                loadingView.close();
                if (AlertFragment.this.getActivity() != null) {
                    ((BREDActivity)AlertFragment.this.getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
}
