/*
 * Shows the user's BRED accounts so they can set up a quick balance view. onCreate may first
 * overlay an introduction fragment, once per user, keyed by the user's cleTechnique. It then
 * attaches an empty VisualAccountAdapter and starts an asynchronous account load. The loaded
 * accounts are parsed per banking universe and filtered down to postes, then handed to the
 * adapter. The adapter's success callback opens a final success fragment. The cancel button, the
 * cross on any overlay, back press and the success overlay's buttons all set the session "visual
 * account already displayed" flag before finishing.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Favorite;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.adapters.VisualAccountAdapter;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccounts;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils.ParseBankPart;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils.ParseBankPro;
import fr.galsavio.fr.ui.fragments.VisualDialogListener;
import fr.galsavio.fr.ui.fragments.VisualStep1DialogFragment;
import fr.galsavio.fr.ui.fragments.VisualSuccessDialogFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.ArrayList;

public class AccountVisualActivity extends BREDActivity{

    /**
     * Created in onCreate before the network call starts, so the account callback can always fill
     * it.
     */
    private VisualAccountAdapter adapter;
    /**
     * The activity itself, used as the context inside anonymous callbacks, where `this` would mean
     * the callback.
     */
    private BREDActivity thisRef;
    /**
     * May be null if the layout lacks the view, so every access is null-checked. It is shown when
     * loading starts and hidden either on failure or when getAccountVisual receives the list.
     */
    private LoadingView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisRef=this;

        // Layout
        setContentView(R.layout.activity_visual_account);
        setTitle(null);

        mLoadingView = findViewById(R.id.loadingViewVisual);

        // Check si déjà affiché
        User user = UserManager.getUser();
        // The intro overlay is shown only when there is a user and the stored value for that
        // user's cleTechnique is false. onDestroy calls setFirstConfigureSoldeQuick for the same
        // key.
        if(user != null) {
            boolean alreadyDisplayed = UserManager.getFirstConfigureSoldeQuick(user.cleTechnique, thisRef);
            Log.e("COUP_DOEIL","AccountVisualActivity getFirstConfigureSoldeQuick alreadyDisplayed : "+alreadyDisplayed);
            if(!alreadyDisplayed){
                // On l'affiche
                final VisualStep1DialogFragment visualStep1DialogFragment = new VisualStep1DialogFragment();
                // Next only dismisses the overlay, leaving the account list underneath. The cross
                // records the session flag and closes the whole activity.
                visualStep1DialogFragment.setmListener(new VisualDialogListener() {
                    @Override
                    public void nextView() {
                        // Au click du bouton suivant, on ferme la pop-up
                        visualStep1DialogFragment.dismiss();
                    }

                    @Override
                    public void success() {

                    }

                    @Override
                    public void cancelQuickView() {
                        // Au click croix, on ferme tout et on ne réaffichera plus la pop-up
                        SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
                        finish();
                    }
                });


                // The fragment is added on top of android.R.id.content, not shown as a separate
                // window. A plain commit is used because this runs in onCreate, before any state
                // is saved.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(android.R.id.content, visualStep1DialogFragment);
                transaction.commit();
            }

        }


        // 2/ Init le recyclerView

        findViewById(R.id.cancelButton).setOnClickListener(v -> {
            // The flag is recorded before finish so that leaving through this button counts as
            // having seen the screen.
            SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
            finish();
        });

        // ici les comptes affichés
        RecyclerView recyclerView = findViewById(R.id.recyclerview);

        // ajout du layout manager et de l'adapter sur le recyclerview
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Les data seront setter qund les appels seron finis

        adapter = new VisualAccountAdapter(this, new VisualDialogListener() {
            @Override
            public void nextView() {
                // non géré ici
            }

            // The adapter reports a completed configuration here, and the activity answers with
            // the success overlay.
            @Override
            public void success() {
                Log.e("COUP_DOEIL","----- AccountVisualActivity SUCCESS --> AFFICHE DERNIERE PAGE");

                showSuccessDialogFragment();

            }

            @Override
            public void cancelQuickView() {
                SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
                finish();
            }
        });

        // The adapter starts with no data. setData in getAccountVisual fills it once the account
        // call returns.
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is attached, because the success path writes into it.
        getAccountVisualCalls();

    }


    /**
     * Shows the loader, then requests all accounts with getAllInOne(false, ...). On success the
     * loader is hidden by getAccountVisual; on failure it is hidden here and an error dialog is
     * shown.
     */
    private void getAccountVisualCalls(){
        if(mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        UserManager userManager = new UserManager();
        userManager.getAllInOne(false, new Callback<MyAccounts>() {
            @Override
            public void success(MyAccounts myAccounts) {
                User user = UserManager.getUser();
                ArrayList<MyAccountsInfos> listAccounts = new ArrayList<>();
                String universKey;
                // Universe key "P", compared case-insensitively, selects the personal parser. Any
                // other key, a null key or no user selects the professional parser. For example,
                // "p" goes to ParseBankPart and "E" goes to ParseBankPro.
                if (user != null && (universKey = user.universKey) != null && "P".equalsIgnoreCase(universKey))
                    listAccounts.addAll(new ParseBankPart().createBankListPart(myAccounts));
                else
                    listAccounts.addAll(new ParseBankPro().createBankListPro(myAccounts));

                getAccountVisual(listAccounts);

            }

            @Override
            public void failure(BREDError error) {
                if(mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });

    }

    /**
     * Hides the loader, then looks for a token on any menu of the user's universe. If one is
     * found, no data is set. Otherwise the method collects every BRED poste with nature "000",
     * removes duplicate account numbers keeping the first, and appends two trailing entries before
     * handing the list to the adapter.
     */
    private void getAccountVisual(ArrayList<MyAccountsInfos> accountList) {

        // On cache le loader
        if(mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        // On déduit que si un jeton est présent alors c'est un receptacle
        // Sinon sonsidéré comme BRED, traitement spécial


        // On reçoit le jeton uniquement sur le menu donc pour le détecter on reparcours la liste des menus
        boolean isWith = false;
        User user = UserManager.getUser();
        if (user != null && user.menus != null) {

            // The loop does not stop at the first match; any matching menu with a non-null token
            // sets isWith.
            for (MainMenu menu : user.menus) {
                // A null user.universKey matches no menu, so no token is detected in that case.
                if (user.universKey != null && user.universKey.equalsIgnoreCase(menu.universKey)) {
                    if (menu.token != null) {
                        isWith = true;
                    }
                }
            }
        }

        // With a token present, or with a null list, the adapter keeps its empty state.
        if (!isWith) {
            if (accountList != null) {
                ArrayList<Poste> postesOK = new ArrayList<>();

                for (MyAccountsInfos bank : accountList) {
                    // Only banks flagged isBred contribute. Non-Poste entries in their items are
                    // skipped.
                    if (bank.isBred) {
                        ArrayList<Object> bankItems = bank.items;
                        if (bankItems != null) {
                            for (Object obj : bankItems) {
                                if (obj instanceof Poste) {
                                    Poste poste = (Poste) obj;
                                    //Et uniquement sur les postes
                                    if (poste.codeNature.equalsIgnoreCase("000")) {
                                        postesOK.add(poste);
                                    }
                                }
                            }
                        }
                    }
                }


                ArrayList<Poste> postesOrigin = new ArrayList<>();

                // Keeps the first poste for each number, comparing case-insensitively. For numbers
                // "123", "123", "456" it keeps the first "123" and "456". A poste with a null
                // numero never matches another, so each such poste is kept.
                for (Poste poste : postesOK) {
                    boolean duplicate = false;
                    for (Poste keptPoste : postesOrigin) {
                        if (poste.numero != null && keptPoste.numero != null &&
                                poste.numero.equalsIgnoreCase(keptPoste.numero)) {
                            duplicate = true;
                        }
                    }

                    if (!duplicate) {
                        postesOrigin.add(poste);
                    }
                }

                // On ajoute on ajoute le Fav à la liste des comptes + une mention "OR"
                ArrayList<Object> items = new ArrayList<>();
                // The adapter receives a mixed list in this order: the unique postes, the String
                // "OR", then a Favorite(1, false).
                items.addAll(postesOrigin);
                items.add("OR");
                items.add(new Favorite(1, false));

                adapter.setData(items);

            }
        }

    }

    /**
     * Overlays the final success fragment. Both of its actions record the session flag and close
     * the activity.
     */
    private void showSuccessDialogFragment(){
        final VisualSuccessDialogFragment visualSuccessDialogFragment = new VisualSuccessDialogFragment();
        visualSuccessDialogFragment.setmListener(new VisualDialogListener() {
            @Override
            public void nextView() {
                SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);

                finish();
            }

            @Override
            public void success() {

            }

            @Override
            public void cancelQuickView() {
                SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);

                finish();
            }
        });


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, visualSuccessDialogFragment);
        // commitAllowingStateLoss keeps this commit from throwing IllegalStateException if the
        // adapter callback fires after onSaveInstanceState. In that case the overlay may not be
        // restored with the saved state.
        transaction.commitAllowingStateLoss();


    }

    @Override
    public void onBackPressed() {
        // Si back press, on garde quand même en mémoire pour dire que l'user a vu un fois la pop-up
        SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        User user = UserManager.getUser();
        if(user != null) {
            // Runs on every destruction of the activity when a user exists, so the intro check in
            // onCreate reads the stored value on later openings.
            UserManager.setFirstConfigureSoldeQuick(user.cleTechnique, thisRef);
        }

    }
}
