/*
 * Shows the user's transfer beneficiaries as a list and lets them add one, change its limit, copy
 * or share its IBAN, or delete it. onCreateView binds the views and calls loadAccounts. For a user
 * whose universKey is "P", beneficiaries are fetched with no account number. Otherwise the
 * accounts are fetched first, and the first account's beneficiaries are loaded, with the combo
 * switching accounts when there are several. Every network call starts loadingView and its
 * callbacks close it, and each successful change reloads the list through getBeneficiaries.
 * getBeneficiaries keeps the last response in mBeneficiariesResponse, which the add and edit
 * dialogs receive.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.BeneficiariesResponse;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.activities.YoutubeActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatButton;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.QRCodeView;
import fr.galsavio.fr.ui.views.components.BREDCompoundComboBeneficiary;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.QRCodeGenerator;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment state lives in the fields below. They are filled by onCreateView and by the network
 * callbacks, and read by the click handlers and the adapter.
 */
public class BeneficiariesFragment extends BREDFragment {

    private LoadingView loadingView;
    private BREDCompoundComboBeneficiary accountCombo;
    /**
     * Stays null until retreiveAccounts succeeds, and stays null for "P" users. Combo indexes and
     * currentAccountNumber both read positions in this list.
     */
    private ArrayList<Account> accountsList;
    /**
     * Last listeBeneficiaires received; it may be null, which the success callback treats as an
     * empty list.
     */
    private List<ExternalAccount> beneficiaries;

    private TextView noBeneficiaryTextView;
    private TextView noMoreBeneficiaryTextView;
    private AppCompatButton addBeneficiaryButton;
    private ListView beneficiaryListView;
    private BeneficiaryAdapter beneficiaryAdapter;

    /**
     * Null until the first successful getBeneficiaries, so a dialog opened before that receives
     * null.
     */
    private BeneficiariesResponse mBeneficiariesResponse;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_beneficiary, container, false); // Création de la vue associée au fragment

        // Binding des éléments de la vue
        this.accountCombo = (BREDCompoundComboBeneficiary) mainView.findViewById(R.id.accountCombo);
        this.noMoreBeneficiaryTextView = (TextView) mainView.findViewById(R.id.noMoreBeneficiaryTextView);
        this.addBeneficiaryButton = (AppCompatButton) mainView.findViewById(R.id.addBeneficiaryButton);
        this.loadingView = (LoadingView) mainView.findViewById(R.id.loadingView);
        // Opens the add dialog. The button is hidden by getBeneficiaries once the beneficiary
        // limit is reached.
        this.addBeneficiaryButton.setOnClickListener(v -> fillNewBeneficary());

        this.noBeneficiaryTextView = (TextView) mainView.findViewById(R.id.noBeneficiaryTextView);

        // Binding de la ListView contenant les bénéficiaires
        this.beneficiaryListView = (ListView) mainView.findViewById(R.id.listView);
        // Created before loadAccounts runs, so the success callback of getBeneficiaries finds a
        // non-null adapter to fill.
        this.beneficiaryAdapter = new BeneficiaryAdapter(getContext());
        this.beneficiaryListView.setAdapter(beneficiaryAdapter);

        // Both rows of a beneficiary map to it through position / 2, so a long press on the title
        // or the detail row opens the share chooser for it. Returning true consumes the event.
        this.beneficiaryListView.setOnItemLongClickListener((adapterView, view, position, id) -> {

            ExternalAccount externalAccount = beneficiaryAdapter.getItem(position);

            // getItem returns the list element directly, so this is null only when the response
            // list itself held a null entry.
            if (externalAccount != null) {
                shareIBAN(externalAccount);
            }
            return true;
        });


        // Quand on change le compte dans la combobox, on recharge la liste des bénéficiaires du compte sélectionné
        this.accountCombo.setComboListener(index -> {
            // The combo index matches accountsList because setValues receives the labels in the
            // same order as the accounts. The empty check keeps get(index) off an empty list.
            if (BeneficiariesFragment.this.accountsList != null && !BeneficiariesFragment.this.accountsList.isEmpty()) {
                getBeneficiaries(BeneficiariesFragment.this.accountsList.get(index).numeroSur11);
            }
        });

        // Chargement des comptes
        loadAccounts();

        AppCompatButton tutoBeneficiaryButton = (AppCompatButton) mainView.findViewById(R.id.tutoBeneficiaryButton);
        // Opens the tutorial video by passing its id to YoutubeActivity as the VIDEO_ID extra.
        tutoBeneficiaryButton.setOnClickListener(view -> {

            Intent intent = new Intent(getActivity(), YoutubeActivity.class);
            intent.putExtra("VIDEO_ID", "3j-6AD84BpE");
            startActivity(intent);

        });

        return mainView;
    }


    /**
     * Chooses how beneficiaries are first loaded from the current user's universKey.
     */
    private void loadAccounts() {
        if (this.loadingView != null) {
            this.loadingView.start();
        }

        // A null user fails the "P" test below and takes the account-retrieval branch.
        User user = UserManager.getUser();
        // Si c'est un client particulier
        if (user != null && user.universKey.equalsIgnoreCase("P")) {
            getBeneficiaries(null);
        }
        // Si c'est un client pro
        else {
            AccountManager accountManager = new AccountManager();
            accountManager.retreiveAccounts(true, new Callback<ArrayList<Account>>() {
                @Override
                public void success(ArrayList<Account> accounts) {

                    if (loadingView != null) {
                        loadingView.close();
                    }
                    // Stored even when null or empty, which clears any earlier accounts.
                    accountsList = accounts;

                    // Si le client a des comptes
                    if (accounts != null && !accounts.isEmpty()) {

                        // Si le client a plusieurs comptes
                        if (accounts.size() > 1) {
                            // Each label joins intitule and numeroFormate, e.g. intitule "Compte"
                            // and numeroFormate "12 34" give "Compte n°12 34".
                            ArrayList<String> labels = new ArrayList<String>();
                            for (Account account : accounts) {
                                labels.add(account.intitule + " n°" + account.numeroFormate);
                            }
                            accountCombo.setValues(labels, accounts);
                            // Index 0 is shown selected, matching the account whose beneficiaries
                            // are fetched just below.
                            accountCombo.setSelectedIndex(0);
                            accountCombo.setVisibility(View.VISIBLE);
                        }
                        // Un seul compte versable, on ne propose pas de popup de selection
                        else {
                            // With the combo hidden, currentAccountNumber falls back to
                            // accountsList.get(0) whenever the combo yields no Account.
                            accountCombo.setVisibility(View.GONE);
                        }
                        // Récupération automatique des bénéficiaires du premier compte de la liste qui est à zéro.
                        getBeneficiaries(accounts.get(0).numeroSur11);
                    }
                    // Aucun compte
                    else {
                        // No beneficiaries are requested here, so the list and the empty-message
                        // visibility keep their current state.
                        accountCombo.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.close();
                    }
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        }
    }


    /**
     * Fetches the beneficiaries for one account, or with a null number for "P" users. It refreshes
     * the adapter, the empty message and the add-button state from the response.
     */
    private void getBeneficiaries(String numeroSur11) {
        if (this.loadingView != null) {
            this.loadingView.start();
        }

        TransferManager transferManager = new TransferManager();
        transferManager.getBeneficiaries(numeroSur11, new Callback<BeneficiariesResponse>() {
            @Override
            public void success(BeneficiariesResponse beneficiariesResponse) {

                // Kept before any view work so later add and edit dialogs get the newest limits.
                mBeneficiariesResponse = beneficiariesResponse;

                if (loadingView != null) {
                    loadingView.close();
                }

                beneficiaries = beneficiariesResponse.listeBeneficiaires;

                if (beneficiaryAdapter != null) {
                    Log.e("BENEFDEBUG", "cas 1");
                    // The adapter copies the items into its own list, and a null list leaves it
                    // empty.
                    beneficiaryAdapter.setBeneficiaryItems(beneficiaries);

                    // A null or empty list shows the "no beneficiary" text. Any other list hides
                    // it.
                    if (beneficiaries == null || beneficiaries.size() < 1) {
                        Log.e("BENEFDEBUG", "cas 3");
                        if (noBeneficiaryTextView != null) {
                            noBeneficiaryTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        Log.e("BENEFDEBUG", "cas 2");
                        if (noBeneficiaryTextView != null) {
                            noBeneficiaryTextView.setVisibility(View.GONE);
                        }
                    }

                    // The add button is offered while the count is below limiteBeneficiaires. For
                    // example, with a limit of 10, nine beneficiaries show the button (10 > 9),
                    // while ten hide it and show noMoreBeneficiaryTextView (10 > 10 is false). A
                    // null list counts as below the limit.
                    if (beneficiaries == null || beneficiariesResponse.limiteBeneficiaires > beneficiaries.size()) {
                        Log.e("BENEFDEBUG", "cas 5");
                        if (addBeneficiaryButton != null) {
                            addBeneficiaryButton.setVisibility(View.VISIBLE);
                        }
                        if (noMoreBeneficiaryTextView != null) {
                            noMoreBeneficiaryTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        Log.e("BENEFDEBUG", "cas 4");
                        if (addBeneficiaryButton != null) {
                            addBeneficiaryButton.setVisibility(View.GONE);
                        }
                        if (noMoreBeneficiaryTextView != null) {
                            noMoreBeneficiaryTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                // On failure the adapter keeps whatever it showed before.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }


    /**
     * Copies the trimmed IBAN to the clipboard under the label "IBAN". Any exception, including
     * one from a null iban on trim, shows the "Pas d'IBAN disponible" toast instead of the
     * confirmation.
     */
    private void copyIBAN(ExternalAccount externalAccount) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("IBAN", externalAccount.iban.trim()));
            Toast.makeText(getActivity(), "IBAN copié", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Pas d'IBAN disponible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends holder, IBAN and BIC as three text lines through ACTION_SEND. Because the type is
     * message/rfc822, the chooser lists apps that accept that type.
     */
    private void shareIBAN(ExternalAccount externalAccount) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                "RIB/IBAN"); // Titre de l'objet
        String iban = "Titulaire : " + externalAccount.libelle + "\n";
        iban = iban + "IBAN : " + externalAccount.iban + "\n";
        iban = iban + "BIC : " + externalAccount.bic + "\n";
        shareIntent.putExtra(Intent.EXTRA_TEXT, iban); // Corps du Message
        startActivity(Intent.createChooser(shareIntent, "Envoi de l'IBAN..."));
    }


    /**
     * Opens the add dialog with the last beneficiaries response and the limit field enabled. The
     * listener hands remarks over as the beneficiary name in addBeneficiary.
     */
    private void fillNewBeneficary() {

        AddBeneficiaryDialogFragment dialog = AddBeneficiaryDialogFragment.newInstance(mBeneficiariesResponse);
        dialog.setWithLimit(true);
        dialog.setAddBeneficiaryDialogListener(new AddBeneficiaryDialogFragment.AddBeneficiaryDialogListener() {
            @Override
            public void onFinishAddBeneficiaryDialog(String remarks, String iban, String limit) {

                // Skips the request when the fragment is no longer attached by the time the dialog
                // returns.
                if (getActivity() != null) {
                    addBeneficiary(iban, remarks, limit);
                }
            }
        });
        // Uses getActivity() directly, so this must run while the fragment is attached.
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }


    /**
     * Returns the combo's current value only when it is an Account, and null for any other value
     * or a missing combo.
     */
    private Account getAccount() {
        if (accountCombo != null) {
            Object object = accountCombo.getCompoundValue();
            if (object != null && (object instanceof Account)) {
                return (Account) object;
            }
            else {
                return null;
            }
        }
        return null;
    }

    /**
     * Resolves which account to reload. The combo's selected Account comes first, then the first
     * retrieved account, and null last, as for "P" users or users with no accounts.
     */
    private String currentAccountNumber() {
        Account account = getAccount();
        if (account != null) {
            return account.numeroSur11;
        }
        if (accountsList != null && !accountsList.isEmpty()) {
            return accountsList.get(0).numeroSur11;
        }
        return null;
    }


    /**
     * Creates a beneficiary and reloads the list on success. Only non-"P" users with a combo value
     * send an account number, and it is the account's numero field, whereas the listing calls use
     * numeroSur11.
     */
    private void addBeneficiary(String iban, String name, String limit) {

        if (this.loadingView != null) {
            this.loadingView.start();
        }

        // Stays null for "P" users, for a null user, and when the combo holds no value.
        String accountNumber = null;

        User user = UserManager.getUser();
        if (user != null && !(user.universKey.equalsIgnoreCase("P"))) {
            // On récupère le compte courant s'il existe
            if (accountCombo != null && accountCombo.getCompoundValue() != null) {
                accountNumber = ((Account) accountCombo.getCompoundValue()).numero;
            }
        }

        TransferManager.addBeneficiary(iban, name, limit, accountNumber, new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                if (loadingView != null) {
                    loadingView.close();
                }

                // The confirmation dialog is shown and the reload starts at once, without waiting
                // for the dialog to close.
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre bénéficiaire est maintenant ajouté à votre liste.", null);

                // Reloads for the selected account, the only account, or a null account number
                // for "P" users.
                // Après avoir ajouté un IBAN, on recharge la liste des bénéficiaires
                getBeneficiaries(currentAccountNumber());
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }


                // Error code 3200 gets a dialog with the server's message and a second button that
                // opens the ADVISOR menu item, and the list is reloaded as well. Every other
                // error, including a null one, goes to the generic error dialog.
                if (error != null && error.getErrorCode() == 3200) {
                    AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Information",
                            error.getErrorMessage(),
                            "OK",
                            "Joindre conseiller",
                            null,
                            (dialogInterface, which) -> {
                                // The hosting activity is used when it is a MainActivity.
                                // Otherwise the static MainActivity.thisRef is used, if it is set.
                                FragmentActivity activity = getActivity();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).setSelectedItem(MenuItemKey.ADVISOR);
                                } else {
                                    MainActivity mainActivity = MainActivity.thisRef;
                                    if (mainActivity != null) {
                                        mainActivity.setSelectedItem(MenuItemKey.ADVISOR);
                                    }
                                }
                            }
                    );

                    // On recharge la liste des bénéficiaires
                    getBeneficiaries(currentAccountNumber());
                } else {
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            }
        });
    }


    /**
     * Reuses the add dialog, prefilled with this beneficiary. Only the limit it returns is used;
     * the remarks and iban arguments are ignored.
     */
    private void editBeneficiaryLimit(final ExternalAccount externalAccount) {

        AddBeneficiaryDialogFragment dialog = AddBeneficiaryDialogFragment.newInstance(mBeneficiariesResponse);
        dialog.setWithLimit(true);
        dialog.setCurrentBeneficiary(externalAccount);
        dialog.setAddBeneficiaryDialogListener(new AddBeneficiaryDialogFragment.AddBeneficiaryDialogListener() {
            @Override
            public void onFinishAddBeneficiaryDialog(String remarks, String iban, String limit) {
                if (getActivity() != null) {
                    updateBeneficiary(externalAccount, limit);
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Sends the new limit for an existing beneficiary, then reloads the list through
     * currentAccountNumber.
     */
    private void updateBeneficiary(ExternalAccount externalAccount, String limit) {
        if (loadingView != null) {
            loadingView.start();
        }
        TransferManager.updateBeneficiary(externalAccount, limit, null, new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                loadingView.close();

                // Only the confirmation dialog depends on an attached context; the reload below
                // runs either way.
                if (getContext() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation",
                            "Le plafond de votre bénéficiaire a bien été modifié.",
                            null);
                }
                // Après modification du plafond, on recharge la liste des bénéficiaires
                getBeneficiaries(currentAccountNumber());
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }


    /**
     * Returns early when detached. Otherwise deletion starts only from the dialog's "Supprimer"
     * button.
     */
    private void askRemoveBeneficiary(final ExternalAccount externalAccount) {
        if (getContext() == null) {
            return;
        }

        AlertDialogBuilder.createCancelableAlertDialog(
                getActivity(),
                "Confirmation",
                "Votre bénéficiaire sera définitivement supprimé de votre liste.",
                "Supprimer",
                (dialog, which) -> removeBeneficiary(externalAccount)
        );
    }

    /**
     * Deletes the beneficiary. The reload runs only when the user taps the confirmation dialog's
     * button, and it uses the combo's Account alone, passing null when the combo holds none.
     */
    private void removeBeneficiary(ExternalAccount externalAccount) {
        if (loadingView != null) {
            loadingView.start();
        }

        TransferManager transferManager = new TransferManager();
        transferManager.removeBeneficiary(externalAccount, new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                loadingView.close();

                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre bénéficiaire n'est plus dans votre liste.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getBeneficiaries(getAccount() != null ? getAccount().numeroSur11 : null);
                    }
                });

            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });

    }


    /**
     * Shows each beneficiary as two consecutive rows, a title row followed by a detail row with
     * the IBAN, QR code, limits and action buttons.
     */
    private class BeneficiaryAdapter extends BaseAdapter {

        /**
         * The adapter's own copy of the beneficiaries. It is set here and is never null
         * afterwards.
         */
        private ArrayList<ExternalAccount> mAccounts = new ArrayList<>();
        private LayoutInflater inflater;

        public BeneficiaryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        /**
         * Replaces the content rather than appending, so each reload shows exactly the latest
         * response.
         */
        public void setBeneficiaryItems(final List<ExternalAccount> items) {
            Log.e("BENEFDEBUG", "setBeneficiaryItems items size : " + (items != null ? items.size() : 0));
            if (mAccounts != null) {
                mAccounts.clear();
            } else {
                mAccounts = new ArrayList<>();
            }
            if (items != null) {
                mAccounts.addAll(items);
            }
            notifyDataSetChanged();
        }


        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle title rows and detail rows separately, so
            // convertView always has the layout for its position.
            return 2;
        }

        // Chaque bénéficiaire occupe deux lignes : un titre puis le détail
        @Override
        public int getItemViewType(int position) {
            // Even positions (0, 2, 4) are titles of type 0, and odd positions (1, 3, 5) are
            // details of type 1.
            return ((position % 2 != 1) ? 0 : 1);
        }

        @Override
        public int getCount() {
            // Three beneficiaries give six rows.
            return (mAccounts.size()) * 2;
        }

        @Override
        public ExternalAccount getItem(int position) {
            // Both rows of a pair reach the same beneficiary, e.g. positions 4 and 5 give index 2.
            return mAccounts.get(position / 2);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not a beneficiary identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Captured by the click lambdas below, so each bind attaches actions for the
            // beneficiary now shown.
            ExternalAccount currentAccount = getItem(position);
            int viewType = getItemViewType(position);

            // Inflates only when no recycled view is given, choosing the layout from the row type.
            if (view == null) {
                switch (viewType) {
                    case 0:
                        view = inflater.inflate(R.layout.account_title_item_new, parent, false);
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.beneficiary_item_new, parent, false);
                        break;
                }
            }

            switch (viewType) {
                case 0: {
                    TextView intituleTextView = (TextView) ViewHolder.get(view, R.id.intituleTextView);
                    TextView accountNumberTextView = (TextView) ViewHolder.get(view, R.id.accountNumberTextView);

                    // The title row shows libelle as its heading and nomBanque in the
                    // account-number field, and hides the date.
                    intituleTextView.setText(currentAccount.libelle);
                    accountNumberTextView.setText(currentAccount.nomBanque);

                    TextView dateTextView = (TextView) ViewHolder.get(view, R.id.dateTextView);
                    dateTextView.setVisibility(View.GONE);

                    break;
                }
                case 1: {
                    LinearLayout ibanLayout = (LinearLayout) ViewHolder.get(view, R.id.ibanLayout);

                    // With no IBAN the detail row hides ibanLayout, so nothing from the recycled
                    // view is shown or clickable.
                    if (currentAccount.iban == null) {
                        ibanLayout.setVisibility(View.GONE);
                    } else {
                        // Views inside ibanLayout are bound only on this branch, so rows without
                        // an IBAN carry no listeners or text here.
                        ibanLayout.setVisibility(View.VISIBLE);

                        TextView ibanTextView = (TextView) ViewHolder.get(view, R.id.ibanTexView);
                        // The text shows iban4, while the QR code below is built from the full
                        // iban.
                        ibanTextView.setText(currentAccount.iban4);

                        QRCodeView qrCodeView = (QRCodeView) ViewHolder.get(view, R.id.ibanQRCodeView);

                        // The QR code is regenerated on every bind, sized from the view's layout
                        // params.
                        qrCodeView.setQRCode(QRCodeGenerator.generateQRCodeForIBAN(currentAccount.iban, currentAccount.bic, currentAccount.libelle, qrCodeView.getLayoutParams().height,
                                qrCodeView.getLayoutParams().width));
                        // Forces a redraw so a recycled view does not keep the previous
                        // beneficiary's code.
                        qrCodeView.invalidate();
                        // Option désactivée pour les bénéficiaires
                        qrCodeView.setOnClickListener(v -> {
                        });

                        Button modifyButton = (BredAppCompatButton) ViewHolder.get(view, R.id.modifyButton);
                        Button copyButton = (BredAppCompatButton) ViewHolder.get(view, R.id.copyButton);
                        Button mailButton = (BredAppCompatButton) ViewHolder.get(view, R.id.mailButton);
                        Button smsButton = (BredAppCompatButton) ViewHolder.get(view, R.id.smsButton);
                        Button deleteButton = (BredAppCompatButton) ViewHolder.get(view, R.id.deleteButton);

                        // Listeners are reset on every bind so a recycled row acts on the
                        // beneficiary it now shows.
                        modifyButton.setOnClickListener(view1 -> editBeneficiaryLimit(currentAccount));
                        copyButton.setOnClickListener(view1 -> copyIBAN(currentAccount));
                        mailButton.setOnClickListener(view1 -> shareIBAN(currentAccount));
                        // The mail and SMS buttons both open the same share chooser.
                        smsButton.setOnClickListener(view1 -> shareIBAN(currentAccount));
                        deleteButton.setOnClickListener(view1 -> askRemoveBeneficiary(currentAccount));

                        TextView limitTextView = (TextView) ViewHolder.get(view, R.id.limitTextView);
                        // Shows the per-transfer maximum, then the monthly cap, as "<max><symbol>
                        // / <cap> <symbol>". Only the second amount has a space before its
                        // currency symbol.
                        limitTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(currentAccount.virementMax.valeur)) + currentAccount.virementMax.monnaie.symbole + " / " + SommeNumberFormat.formatMoney(Double.valueOf(currentAccount.plafondMensuel.valeur)) + " " + currentAccount.plafondMensuel.monnaie.symbole);
                    }
                    break;
                }
            }
            return view;
        }
    }

}
