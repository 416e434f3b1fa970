/*
 * Shows the login step that connects an external bank for account aggregation, in one of two modes
 * chosen in onCreateView by whether the MIGRATION_ID argument is non-null. In form mode it finds
 * the bank by matching migrationID against each bank's uuid in the fetched bank list. It then
 * builds one input view per bank field into mainLayout, keeps those views in listComponent, and on
 * confirm turns them into a parameter map that it sends to update or to connection. A reply
 * flagged additionalInformationNeeded hands that map to a follow-up fragment; otherwise
 * connectionAdditionnalInfo and getAllAccounts run in turn, only displayed accounts are kept, and
 * the account-selection fragment replaces this screen. In web mode it loads an authorisation page
 * into webiewBI and watches redirects to show a success panel or close the activity. The field
 * bankSelected is shared by all these paths and must be set before generateViews or
 * prepareRequestParams does any work.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountAggregatorManager;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBank;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankAccounts;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankConnection;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankField;
import fr.galsavio.fr.data.models.Budget.AgregatorBudgetBankFieldValues;
import fr.galsavio.fr.data.models.Budget.AgregatorWebview;
import fr.galsavio.fr.data.models.components.BUIDate;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.ui.views.components.BREDCompoundSpinner;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ErrorMessages;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnBackPressListener; the cancel button also calls onBackPressed directly, so both
 * routes pop the back stack or close the activity in the same way.
 */
public class AccountAggregatorBankLoginFragment extends BREDFragment implements OnBackPressListener {

    /**
     * Overlay shown while network calls run. Every callback checks it for null before hiding it.
     * Form mode toggles its visibility, while web mode uses start and close.
     */
    private LoadingView loadingView = null;
    private LinearLayout mainLayout = null;
    private LinearLayout successContainer = null;
    private LinearLayout mainContainer = null;
    /**
     * Used only when migrationID is null. generateViews builds its own separate WebView for banks
     * that have no field list.
     */
    private WebView webiewBI = null;

    /**
     * Input views built by getViewForComponent in the order of bankSelected.fields. Each view
     * carries its field as its tag, and prepareRequestParams reads them back by type. Nothing
     * clears this list, so each generateViews call adds to it.
     */
    private List<View> listComponent = new ArrayList<>();

    /**
     * Group id used by update, getAllAccounts and delete. It is read from the accountGroupId
     * argument, then replaced by the matched bank's id when the migration lookup finds a bank.
     */
    private String accountGroupId = null;
    /**
     * A non-null value selects the native form mode and is matched against bank uuids to find
     * bankSelected.
     */
    private String migrationID = null;
    /**
     * When non-null, confirm calls AgregatorBudgetManager.update on accountGroupId instead of
     * creating a new connection.
     */
    private String update = null;
    /**
     * Group id removed by deleteLinxoAccount after accounts are fetched. In migration mode it is
     * also the id the delete button removes.
     */
    private String linxoID = null;

    /**
     * The bank being connected. Its id, fields and auth_mechanism drive the form, the request map
     * and the web URLs.
     */
    private AgregatorBudgetBank bankSelected = null;

    private AppCompatButton backButton = null;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. Arguments arrive
     * through the bundle instead.
     */
    public AccountAggregatorBankLoginFragment() {
    }

    /**
     * Puts only MIGRATION_ID and LINXO_ID in the bundle. The keys accountGroupId, update, bank and
     * title, read later, stay absent, so those fields are null when the fragment is built this
     * way.
     */
    public static AccountAggregatorBankLoginFragment newInstance(String migrationID, String linxoID) {
        Bundle args = new Bundle();
        args.putString("MIGRATION_ID", migrationID);
        args.putString("LINXO_ID", linxoID);

        AccountAggregatorBankLoginFragment fragment = new AccountAggregatorBankLoginFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional. With none, every field stays null and onCreateView takes the web
        // branch.
        Bundle bundle = getArguments();
        if (bundle != null) {
            migrationID = bundle.getString("MIGRATION_ID");
            linxoID = bundle.getString("LINXO_ID");
            accountGroupId = bundle.getString("accountGroupId");
            update = bundle.getString("update");
            // The stored value must be an AgregatorBudgetBank or null, otherwise this cast throws.
            bankSelected = (AgregatorBudgetBank) bundle.getSerializable("bank");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is looked up once here and kept in a field, because the async callbacks below
        // reach them after this method has returned.
        final View rootView = inflater.inflate(R.layout.fragment_account_aggregator_bank_login, container, false);
        mainLayout = ViewHolder.get(rootView, R.id.bankLoginForm);
        loadingView = ViewHolder.get(rootView, R.id.loadingView);
        mainContainer = ViewHolder.get(rootView, R.id.mainContainer);
        webiewBI = ViewHolder.get(rootView, R.id.webiewBI);
        successContainer = ViewHolder.get(rootView, R.id.successContainer);
        backButton = ViewHolder.get(rootView, R.id.backButton);

        // A non-null migrationID shows the native form and hides webiewBI. Otherwise the else
        // branch shows the web authorisation page.
        if(migrationID != null){
            mainContainer.setVisibility(View.VISIBLE);
            webiewBI.setVisibility(View.GONE);

            IndexPathBredSecure indexPathBredSecure = rootView.findViewById(R.id.stepper);
            // The stepper is given three steps and moved to index 1 without the animation flag.
            indexPathBredSecure.setTotalIndex(3);
            indexPathBredSecure.indexTarget(1, false);

            // The optional title argument sets the heading first. A successful migration lookup
            // later replaces it with the bank name.
            String titre = getArguments().getString("title");
            if(titre != null) {
                ((TextView) rootView.findViewById(R.id.bankLoginTitle)).setText(titre);
            }

            if(accountGroupId != null || migrationID != null) {
                // The delete button is made visible and wired here, inside form mode only.
                AppCompatButton btnDelete = rootView.findViewById(R.id.deleteAccount);
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(v -> {

                    // The listener runs only after the user confirms in the cancelable dialog. It
                    // then closes the dialog itself.
                    AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Suppression", "Vous êtes sur le point de retirer cet établissement de votre synthèse de comptes centralisés.\nL\'historique de cette banque sera définitivement supprimé.", "Retirer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Picks the group to delete. In migration mode only linxoID is used,
                            // and nothing is deleted when it is null. accountGroupId is used only
                            // when migrationID is null.
                            if(migrationID != null){
                                if(linxoID != null){
                                    deleteAccount(linxoID);
                                }
                            } else if(accountGroupId != null) {
                                deleteAccount(accountGroupId);
                            }
                            dialog.cancel();
                        }
                    });
                });
            }


            // Cancel reuses onBackPressed, so it pops this fragment's back stack entry or finishes
            // the activity.
            rootView.findViewById(R.id.cancelBtTermsOfUseOtherAccount).setOnClickListener(v -> {
                onBackPressed();
            });

            rootView.findViewById(R.id.confirmBtTermsOfUsesOtherAccount).setOnClickListener(v -> {
                // bankSelected is filled in asynchronously by the bank lookup. A tap before the
                // lookup ends, or after it fails, only logs and returns.
                if (bankSelected == null) {
                    Log.d("AcctAggregFragBankLogin", "Problème de récupérations de données");
                    return;
                }
                // The values are read from the inputs once, before the call. The same map goes to
                // the follow-up fragment and to connectionAdditionnalInfo, so both see what the
                // user typed.
                HashMap<String, Object> params = prepareRequestParams();

                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }

                // A non-null update re-authenticates the existing group accountGroupId. Otherwise
                // the else branch creates a new connection.
                if (update != null) {
                    Log.e("AcctAggregFragBankLogin", "UPDATE 1 : accountgroupID : " + accountGroupId);
                    AgregatorBudgetManager.update(params, accountGroupId, new Callback<AgregatorBudgetBankConnection>() {
                        @Override
                        public void success(final AgregatorBudgetBankConnection ABBConnection) {
                            Log.e("AcctAggregFragBankLogin", "UPDATE 1 SUCCESS");

                            // additionalInformationNeeded is not treated as a failure. The bank
                            // asks for more input, so the reply and the entered params are passed
                            // to AggregatorAdditionnalInfosFragment instead of showing an error.
                            if(ABBConnection.error != null && ABBConnection.error.equalsIgnoreCase("additionalInformationNeeded")){
                                if(loadingView != null){
                                    loadingView.setVisibility(View.GONE);
                                }

                                Fragment showFragment = new AggregatorAdditionnalInfosFragment();
                                FragmentActivity activity = AccountAggregatorBankLoginFragment.this.getActivity();
                                // The reply can arrive after the fragment has been detached. With
                                // no activity there is no fragment manager to add the next screen
                                // to, so it stops here.
                                if (activity == null) {
                                    return;
                                }
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("bank",  ABBConnection);
                                // Envoyer tous les paramètres entrés par le user
                                bundle.putSerializable("params", params);
                                showFragment.setArguments(bundle);
                                // The fragment is added on top of accountAggregatorHome with a
                                // back-stack entry, not swapped in, so pressing back returns to
                                // this form with its views still in place.
                                ft.addToBackStack("Additional infos pfm");
                                ft.add(R.id.accountAggregatorHome, showFragment);
                                ft.commit();
                            } else{
                                // For any other error code, the text from
                                // ErrorMessages.errorMsgGetNextEvent is shown when it is
                                // non-empty, otherwise the raw code prefixed with Erreur. Then the
                                // flow stops before the second call.
                                if (ABBConnection.error != null) {
                                    String errorMsg = ErrorMessages.errorMsgGetNextEvent(ABBConnection.error);
                                    if (errorMsg != null && !errorMsg.isEmpty()) {
                                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "" + errorMsg, 0), getActivity());
                                    } else {
                                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur : " + ABBConnection.error, 0), getActivity());
                                    }

                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                    return;
                                }
                                Log.e("AcctAggregFragBankLogin", "UPDATE 2");

                                // With no error, the loader stays visible across the two chained
                                // calls: connectionAdditionnalInfo, then getAllAccounts.
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.VISIBLE);
                                }
                                AgregatorBudgetManager.connectionAdditionnalInfo(params, new Callback<AgregatorBudgetBankConnection>() {
                                    @Override
                                    public void success(AgregatorBudgetBankConnection ABBConnection) {
                                        Log.e("AcctAggregFragBankLogin", "UPDATE 2 SUCCESS");
                                        Log.e("AcctAggregFragBankLogin", "UPDATE 2 : accountgroupID : " + accountGroupId);
                                        // In the update path, accounts are fetched for
                                        // accountGroupId. The new-connection path below uses the
                                        // id returned in the reply instead.
                                        AgregatorBudgetManager.getAllAccounts(accountGroupId, new Callback<AgregatorBudgetBankAccounts>() {
                                            @Override
                                            public void success(AgregatorBudgetBankAccounts ABBAccounts) {
                                                // On cache le loader
                                                if (loadingView != null) {
                                                    loadingView.setVisibility(View.GONE);
                                                }

                                                // Si l'utilisateur était déjà aggrégé chez Linxo
                                                if (linxoID != null) {
                                                    // Removing the group in linxoID starts here, but its
                                                    // callbacks are empty, so navigation goes on
                                                    // whatever that call returns.
                                                    deleteLinxoAccount(linxoID);
                                                }
                                                // Only accounts with display true are kept. Example:
                                                // A(display true), B(false) and C(true) leave [A,
                                                // C]. listAccount is an ArrayList, so casting it
                                                // back to the field's ArrayList type holds.
                                                List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> listAccount = new ArrayList<>();
                                                if (ABBAccounts != null && ABBAccounts.accounts != null) {
                                                    for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount account : ABBAccounts.accounts) {
                                                        if (account.display) {
                                                            listAccount.add(account);
                                                        }
                                                    }
                                                    ABBAccounts.accounts = (ArrayList<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount>) listAccount;
                                                }
                                                // ABBAccounts is passed on as-is, even when it is
                                                // null.
                                                navigationToBankAccountChoices(ABBAccounts);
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

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                    });
                } else {
                    Log.e("AcctAggregFragBankLogin", "NO UPDATE 1 ");
                    // Creates a new connection from the entered params, with no group id.
                    AgregatorBudgetManager.connection(params, new Callback<AgregatorBudgetBankConnection>() {
                        @Override
                        public void success(AgregatorBudgetBankConnection ABBConnection) {
                            // The event tag is posted for every successful reply, before its error
                            // field is checked.
                            CRMManager.postEventTag("ajout_compte_externe");

                            if(ABBConnection.error != null && ABBConnection.error.equalsIgnoreCase("additionalInformationNeeded")){
                                if(loadingView != null){
                                    loadingView.setVisibility(View.GONE);
                                }

                                Fragment showFragment = new AggregatorAdditionnalInfosFragment();
                                FragmentActivity activity = AccountAggregatorBankLoginFragment.this.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("bank",  ABBConnection);
                                // Envoyer tous les paramètres entrés par le user
                                bundle.putSerializable("params", params);
                                showFragment.setArguments(bundle);
                                ft.addToBackStack("Additional infos pfm");
                                ft.add(R.id.accountAggregatorHome, showFragment);
                                ft.commit();
                            } else {
                                // This mirrors the update path. A mapped message or the raw code
                                // is shown, and since there is no early return the else branch is
                                // simply skipped.
                                if (ABBConnection.error != null) {
                                    String errorMsg = ErrorMessages.errorMsgGetNextEvent(ABBConnection.error);
                                    if (errorMsg != null && !errorMsg.isEmpty()) {
                                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "" + errorMsg, 0), getActivity());
                                    } else {
                                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur : " + ABBConnection.error, 0), getActivity());
                                    }

                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.VISIBLE);
                                    }
                                    AgregatorBudgetManager.connectionAdditionnalInfo(params, new Callback<AgregatorBudgetBankConnection>() {
                                        @Override
                                        public void success(AgregatorBudgetBankConnection ABBConnection) {
                                            Log.e("AcctAggregFragBankLogin", "NO UPDATE 2  ABBConnection.id : " + ABBConnection.id);
                                            // Accounts are fetched by the id in the
                                            // connectionAdditionnalInfo reply, because a new
                                            // connection has no accountGroupId yet.
                                            AgregatorBudgetManager.getAllAccounts(ABBConnection.id, new Callback<AgregatorBudgetBankAccounts>() {
                                                @Override
                                                public void success(AgregatorBudgetBankAccounts ABBAccounts) {
                                                    // On cache le loader
                                                    if (loadingView != null) {
                                                        loadingView.setVisibility(View.GONE);
                                                    }

                                                    // Si l'utilisateur était déjà aggrégé chez Linxo
                                                    if (linxoID != null) {
                                                        deleteLinxoAccount(linxoID);
                                                    }

                                                    List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> listAccount = new ArrayList<>();
                                                    if (ABBAccounts != null && ABBAccounts.accounts != null) {
                                                        for (AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount account : ABBAccounts.accounts) {
                                                            if (account.display) {
                                                                listAccount.add(account);
                                                            }
                                                        }
                                                        // Same display filter as the update path. An
                                                        // ArrayList is rebuilt, so the cast holds.
                                                        ABBAccounts.accounts = (ArrayList<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount>) listAccount;
                                                    }
                                                    navigationToBankAccountChoices(ABBAccounts);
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
            });

            // Finds bankSelected by scanning the whole bank list for a uuid equal to migrationID,
            // ignoring case. The match supplies accountGroupId and the heading.
            if(migrationID != null){
                Log.e("AcctAggregFragBankLogin", "migrationID  " + 1);
                if(loadingView != null){
                    loadingView.setVisibility(View.VISIBLE);
                }
                // Loading the list first is required: bankSelected, and so the form fields, exist
                // only after this reply.
                AgregatorBudgetManager.getBanks(new Callback<AgregatorBudgetBank>() {
                    @Override
                    public void success(AgregatorBudgetBank ABBank) {
                        // A null or empty bank list shows an error dialog and builds no form.
                        if (ABBank.banks != null && !ABBank.banks.isEmpty()) {
                            // On parcourt la liste de toutes les banques afin de trouver celle à mettre à jour
                            for (AgregatorBudgetBank bank : ABBank.banks) {
                                // MIGRATION EN COURS
                                if(migrationID.equalsIgnoreCase(bank.uuid)) {
                                    // The loop has no break, so if several banks match, the last
                                    // match wins.
                                    bankSelected =  bank;
                                    accountGroupId = bank.id;
                                    ((TextView) rootView.findViewById(R.id.bankLoginTitle)).setText(bank.name);
                                }
                            }

                            // The form can only be built once a bank has been found. Without one,
                            // an error is shown and confirm keeps logging and returning.
                            if(bankSelected != null){
                                generateViews();
                            }  else{
                                AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Problème de récupérations de données.\n\nMerci de réessayer ultérieurement.", 0), getActivity());
                            }
                        } else {
                            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "La liste des établissements n\'a pas pu être récupérée.\n\nMerci de réessayer ultérieurement.", 0), getActivity());
                        }

                        // The loader is hidden for both outcomes of a successful reply.
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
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
            } else if (update != null) {

                if(loadingView != null){
                    loadingView.setVisibility(View.VISIBLE);
                }
                // Same lookup as above, keyed on bank id instead of uuid. accountGroupId is left
                // as it was.
                AgregatorBudgetManager.getBanks(new Callback<AgregatorBudgetBank>() {
                    @Override
                    public void success(AgregatorBudgetBank ABBank) {
                        if (ABBank.banks != null && !ABBank.banks.isEmpty()) {
                            // On parcourt la liste de toutes les banques afin de trouver celle à mettre à jour
                            for (AgregatorBudgetBank bank : ABBank.banks) {
                                // MISE A JOUR / UPDATE EN COURS
                                if(update.equalsIgnoreCase(bank.id)) {
                                    bankSelected =  bank;
                                    ((TextView) rootView.findViewById(R.id.bankLoginTitle)).setText(bank.name);
                                }
                            }

                            if(bankSelected != null){
                                generateViews();
                            }  else{
                                AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Problème de récupérations de données.\n\nMerci de réessayer ultérieurement.", 0), getActivity());
                            }
                        } else {
                            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "La liste des établissements n\'a pas pu être récupérée.\n\nMerci de réessayer ultérieurement.", 0), getActivity());
                        }

                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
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
            } else {
                // No lookup is needed here, so the bank from the bank argument is used directly.
                generateViews();
            }

        } else{
            // Web mode shows only webiewBI and hides the native form.
            webiewBI.setVisibility(View.VISIBLE);
            mainContainer.setVisibility(View.GONE);
            //Screen Web
            webiewBI.getSettings().setJavaScriptEnabled(true);
            webiewBI.getSettings().setAllowFileAccess(false);
            webiewBI.setWebViewClient(new WebViewClient());

            webiewBI.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    // The loader started before the fetch closes when a page finishes loading.
                    if (loadingView != null) {
                        loadingView.close();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        Log.e("AGREGATEUR", "shouldOverrideUrlLoading url : " + url);
                        // A redirect URL containing RedirectWebAuth? plus id_connection or
                        // connection_id counts as success. Example:
                        // RedirectWebAuth?connection_id=5 hides the page and shows the success
                        // panel, whose back button finishes the activity.
                        if (url.contains("RedirectWebAuth?")) {
                            if (url.contains("id_connection") || url.contains("connection_id")) {
                                successContainer.setVisibility(View.VISIBLE);
                                webiewBI.setVisibility(View.GONE);

                                backButton.setOnClickListener( v -> {
                                    getActivity().finish();
                                });

                            }
                        }

                        // The access_denied redirect also contains RedirectWebAuth? but no
                        // connection id, so only this check acts on it: the activity closes at
                        // once.
                        if (url.contains("RedirectWebAuth?error=access_denied")) {
                            getActivity().finish();
                        }
                    }
                    // The default result lets the WebView load the URL itself, so the redirect
                    // target still loads after these checks.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });


            if(loadingView != null){
                loadingView.start();
            }
            // The URL parts come from the server; the page is loaded only once they arrive.
            AgregatorBudgetManager.getWebViewInfos(new Callback<AgregatorWebview>() {
                @Override
                public void success(AgregatorWebview webview) {
                    if(loadingView != null){
                        loadingView.close();
                    }

                    // With a known bank, connector_ids names it in the URL. Without one, the page
                    // opens without that parameter.
                    if(bankSelected != null){
                        String url = webview.webauthUrl + "?client_id=" + webview.clientId + "&connector_ids=" + bankSelected.id + "&redirect_uri=" + webview.redirectUrl + "&code=" + webview.code;
                        webiewBI.loadUrl(url);
                    } else{
                        String url = webview.webauthUrl + "?client_id=" + webview.clientId + "&redirect_uri=" + webview.redirectUrl + "&code=" + webview.code;
                        webiewBI.loadUrl(url);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    // On failure the error is shown and the loader closed; webiewBI stays empty.
                    AlertDialogBuilder.errorDialog(error, getActivity());
                    if(loadingView != null){
                        loadingView.close();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Shows the account selection inside this fragment by replacing bankLoginScreen in the child
     * fragment manager. The commit is skipped if the activity is gone or stopping, because a late
     * network reply could otherwise try to commit.
     */
    private void navigationToBankAccountChoices(AgregatorBudgetBankAccounts ABBAccounts) {
        // Affichage du choix des comptes bancaires
        AccountAggregatorBankSelectionFragment accountAggregatorBankSelectionFragment = AccountAggregatorBankSelectionFragment.newInstance(ABBAccounts);

        // The host must be a BREDActivity, or this cast throws.
        BREDActivity activity = (BREDActivity) getActivity();
        if (activity == null || activity.isStopping()) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.bankLoginScreen, accountAggregatorBankSelectionFragment);
        // commitAllowingStateLoss lets the change go through even after the activity has saved its
        // state, which a late reply can cause.
        fragmentTransaction.commitAllowingStateLoss();
    }



    /**
     * Deletes the given group without any feedback. Both callbacks are empty, so the outcome is
     * never seen by the user.
     */
    private void deleteLinxoAccount(String groupId) {
        AccountAggregatorManager accountAggregatorManager = new AccountAggregatorManager();
        accountAggregatorManager.deleteAccountGroup(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {

            }

            @Override
            public void failure(BREDError error) {
            }
        }, groupId);
    }

    /**
     * Shows the loader and deletes the group. On success a confirmation dialog appears whose Ok
     * selects the ACCOUNTS menu item when the host is a MainActivity, then finishes the activity.
     * On failure the error is shown.
     */
    private void deleteAccount(String groupId) {
        if(loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        AccountAggregatorManager accountAggregatorManager = new AccountAggregatorManager();
        accountAggregatorManager.deleteAccountGroup(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                if(loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                // A detached fragment has no context, so no dialog is shown and the activity is
                // not finished, although the deletion has already succeeded.
                if(getContext() != null){
                    AlertDialog.Builder alertdialog = new AlertDialog.Builder(getContext());
                    alertdialog.setMessage("Cette banque ne fait plus partie de votre liste de comptes centralisés.");
                    alertdialog.setCancelable(true);
                    alertdialog.setTitle("Suppression");
                    alertdialog.setPositiveButton("Ok", (dialog, id) -> {
                        FragmentActivity activity = getActivity();
                        // The menu item is chosen before finish, so the host shows accounts when
                        // it comes back.
                        if (activity != null && activity instanceof MainActivity) {
                            ((MainActivity) activity).setSelectedItem(MenuItemKey.ACCOUNTS);
                        }
                        dialog.cancel();

                        getActivity().finish();
                    });
                    alertdialog.show();
                }
            }

            @Override
            public void failure(BREDError error) {
                AlertDialogBuilder.errorDialog(error, getActivity());
                if(loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        }, groupId);

    }

    /**
     * Builds the login form for bankSelected. A non-null field list gives one native input per
     * field, and an empty list gives none. A null list gives an embedded WebView in mainLayout,
     * loaded only when auth_mechanism is webauth.
     */
    private void generateViews() {
        if (bankSelected == null) {
            return;
        }

        // Si les champs requis sont nuls, on affiche la webview
        if(bankSelected.fields != null){
            for (AgregatorBudgetBankField agregatorBudgetBankField : bankSelected.fields) {
                getViewForComponent(agregatorBudgetBankField);
            }
        } else{
            // A new WebView is created on each call, separate from webiewBI.
            WebView webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            webView.setWebViewClient(new WebViewClient());

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(layoutParams);


            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The loader shown for the URL fetch is hidden once the page is loaded.
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                    if (url != null) {
                        Uri tmpUri = Uri.parse(url);

                        // A redirect back to the fixed host with a non-empty id_connection query
                        // parameter ends the web login. The id is read from the query, not the
                        // path, so ?id_connection=42 fetches accounts for 42.
                        if ("www.galsavio.fr".equalsIgnoreCase(tmpUri.getAuthority())) {

                            String idConnexion = tmpUri.getQueryParameter("id_connection");
                            if (idConnexion != null && !idConnexion.isEmpty()) {

                                // Clearing mainLayout removes the WebView, so the page is not left
                                // behind the selection screen.
                                mainLayout.removeAllViews();

                                if (loadingView != null) {
                                    loadingView.setVisibility(View.VISIBLE);
                                }

                                // These accounts are passed on unfiltered, unlike the confirm
                                // paths, which keep only displayed accounts.
                                AgregatorBudgetManager.getAllAccounts(idConnexion, new Callback<AgregatorBudgetBankAccounts>() {
                                    @Override
                                    public void success(AgregatorBudgetBankAccounts accounts) {
                                        // On cache le loader
                                        if (loadingView != null) {
                                            loadingView.setVisibility(View.GONE);
                                        }

                                        // Navigation vers le choix des comptes (BankSelectionFragment)
                                        navigationToBankAccountChoices(accounts);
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
                    }


                    // Redirects other than the success one get default handling, so the WebView
                    // keeps loading them.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            // The WebView is added before any URL loads, so it is in the layout even when
            // auth_mechanism is not webauth and nothing is loaded.
            mainLayout.addView(webView);
            // Only webauth banks get a URL. Other banks leave the WebView empty.
            if(bankSelected.auth_mechanism.equalsIgnoreCase("webauth")) {

                if(loadingView != null){
                    loadingView.setVisibility(View.VISIBLE);
                }
                AgregatorBudgetManager.getWebViewInfos(new Callback<AgregatorWebview>() {
                    @Override
                    public void success(AgregatorWebview webview) {
                        // The parameter names differ from the web-mode URL: id_connector and token
                        // here, connector_ids and code there. The token value is the code from the
                        // server.
                        String urlFormatted = webview.webauthUrl + "?id_connector=" + bankSelected.id +"&token="+ webview.code +"&client_id=" + webview.clientId +"&redirect_uri=" + webview.redirectUrl;
                        webView.loadUrl(urlFormatted);
                    }

                    @Override
                    public void failure(BREDError error) {
                        AlertDialogBuilder.errorDialog(error, getActivity());
                        if(loadingView != null){
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });
            }

        }
    }

    /**
     * Maps the field type, ignoring case, to a view: text and password give EditTexts, list a
     * spinner, Date a date component, HiddenField an empty View. Null or other types add nothing.
     * Each added view is tagged with its field and put in both mainLayout and listComponent.
     */
    private void getViewForComponent(AgregatorBudgetBankField abbField) {
        if (abbField != null && abbField.type != null) {
            if (abbField.type.equalsIgnoreCase("text")) {
                EditText editText = editTextCustom(abbField);
                if (editText != null) {
                    editText.setSingleLine();
                    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    logDebug(editText, abbField);
                    mainLayout.addView(editText);
                    listComponent.add(editText);
                }
            } else if (abbField.type.equalsIgnoreCase("password")) {
                EditText editPWD = editTextCustom(abbField);
                if (editPWD != null) {
                    // The password variation and the transformation both mask the typed
                    // characters.
                    editPWD.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editPWD.setSingleLine();
                    editPWD.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editPWD.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    logDebug(editPWD, abbField);
                    mainLayout.addView(editPWD);
                    listComponent.add(editPWD);
                }
            } else if (abbField.type.equalsIgnoreCase("list")) {
                final BREDCompoundSpinner breCompoundSpinner = new BREDCompoundSpinner(getActivity());
                ArrayList<String> vals = new ArrayList<>();

                // A list field with null values adds no spinner at all.
                if (abbField != null && abbField.values != null) {
                    for (AgregatorBudgetBankFieldValues agg : abbField.values) {
                        vals.add(agg.label);
                    }

                    breCompoundSpinner.setValues(vals, abbField.values);
                    breCompoundSpinner.setTitle(abbField.label);
                    // The spinner starts at index -1. prepareRequestParams sends the field only
                    // when getCompoundValue returns a non-null value.
                    breCompoundSpinner.setSelectedIndex(-1);
                    breCompoundSpinner.setTag(abbField);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = 20;
                    params.rightMargin = 20;
                    params.topMargin = 20;
                    params.bottomMargin = 20;

                    breCompoundSpinner.setLayoutParams(params);
                    mainLayout.addView(breCompoundSpinner);
                    listComponent.add(breCompoundSpinner);
                }
            } else if (abbField.type.equalsIgnoreCase("Date")) {

                BUIDate buiDate = new BUIDate();
                // A null or empty label falls back to the text Date.
                if (abbField.label != null && !abbField.label.isEmpty()) {
                    buiDate.label = abbField.label;
                } else {
                    buiDate.label = "Date";
                }
                BREDCompoundDate bredCompoundDate = new BREDCompoundDate(getActivity(), getChildFragmentManager(), buiDate);

                // When present, the field's regex is passed to the date component.
                if (abbField.regex != null) {
                    Log.e("PFM", "BREDCompoundDate REGEXP : " + abbField.regex);
                    bredCompoundDate.setRegexp(abbField.regex);
                } else{
                    Log.e("PFM", "BREDCompoundDate PAS DE REGEXP ");
                }

                bredCompoundDate.setTag(abbField);
                mainLayout.addView(bredCompoundDate);
                listComponent.add(bredCompoundDate);
            } else if(abbField.type.equalsIgnoreCase("HiddenField")){
                // HiddenField gives an empty tagged View. prepareRequestParams reads only
                // EditText, spinner and date views, so it adds no parameter.
                if(getContext() != null) {
                    View view = new View(getContext());
                    view.setTag(abbField);
                    mainLayout.addView(view);
                    listComponent.add(view);
                }
            }
        }
    }

    /**
     * Returns null when the field is null or the fragment has no context. Callers check for null
     * and then add nothing.
     */
    private EditText editTextCustom(final AgregatorBudgetBankField component) {
        Context context = getContext();
        if (component == null || context == null) {
            return null;
        }

        final EditText finalEditText = new EditText(context);
        finalEditText.setHint(component.label);
        finalEditText.setSingleLine();
        finalEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        finalEditText.setGravity(Gravity.CENTER);
        finalEditText.setBackgroundResource(R.drawable.custom_roundedborder);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 20;
        params.rightMargin = 20;
        params.topMargin = 20;
        params.bottomMargin = 20;

        finalEditText.setLayoutParams(params);
        params.gravity = Gravity.CENTER;
        finalEditText.setError(null);
        // The field is stored as the tag so prepareRequestParams can find field.name for this
        // input.
        finalEditText.setTag(component);

        finalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validates after each edit. With a regex and non-empty text, a text that does not
                // match in full is marked with an error. For example, the regex \d{4} rejects
                // 12345. Empty text, or no regex, clears the error.
                if (component.regex != null && !finalEditText.getText().toString().equalsIgnoreCase("")) {

                    String regex = component.regex;

                    if (!finalEditText.getText().toString().matches(regex)) {
                        finalEditText.setError("Le champ renseigné n'est pas valide");
                    }
                } else {
                    finalEditText.setError(null);
                }
            }
        });


        return finalEditText;

    }


    /**
     * Builds id_bank plus one entry per input, keyed by field.name. Text goes in as typed, even
     * when empty; a spinner gives its selected value's value; a date gives getStrDate. If two
     * fields share a name, the later one overwrites the earlier.
     */
    private HashMap<String, Object> prepareRequestParams() {
        HashMap<String, Object> params = new HashMap<>();

        // Any exception stops filling the map, but what was put so far is still returned. A null
        // bankSelected would throw at once and give an empty map.
        try {
            params.put("id_bank", bankSelected.id);

            for (View view : listComponent) {
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    AgregatorBudgetBankField field = (AgregatorBudgetBankField) editText.getTag();
                    if (field != null) {
                        String value = editText.getText().toString();
                        params.put(field.name, value);
                    }
                } else if (view instanceof BREDCompoundSpinner) {
                    BREDCompoundSpinner bredCompoundSpinner = (BREDCompoundSpinner) view;
                    AgregatorBudgetBankField field = (AgregatorBudgetBankField) bredCompoundSpinner.getTag();
                    AgregatorBudgetBankFieldValues value = (AgregatorBudgetBankFieldValues) bredCompoundSpinner.getCompoundValue();
                    if (field != null && value != null) {
                        params.put(field.name, value.value);
                    }
                } else if (view instanceof BREDCompoundDate) {
                    BREDCompoundDate bredCompoundDate = (BREDCompoundDate) view;
                    AgregatorBudgetBankField field = (AgregatorBudgetBankField) bredCompoundDate.getTag();
                    if (field != null) {
                        params.put(field.name, bredCompoundDate.getStrDate());
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }


        return params;
    }

    /**
     * With nothing on the fragment manager's back stack, finishes the activity and returns false.
     * Otherwise pops the top entry right away and returns true.
     */
    @Override
    public boolean onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
            return false;
        } else {
            getFragmentManager().popBackStackImmediate();
            return true;
        }
    }

    private void logDebug(EditText editText, AgregatorBudgetBankField component) {
    }
}
