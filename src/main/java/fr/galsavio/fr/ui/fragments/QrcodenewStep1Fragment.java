/*
 * Drives the first selection step of a QR code payment. It loads the main menu and, if it holds a
 * "flux" entry, lists the user's flow subscriptions; otherwise it lists debit accounts directly.
 * Picking a subscription loads the debit accounts for its idPM. Debit accounts are flattened into
 * one row per poste with nature code "000". When either list has exactly one entry, the list is
 * skipped and the flow moves on by itself. The chosen row becomes a CurrentTransfer that is
 * handed, with the deep link, to QrcodeNewStep2Fragment. The inner adapter holds whichever list is
 * on screen and the selected position that the valid button reads.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MenuManager;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QrcodenewStep1Fragment extends BREDFragment {
    /**
     * Stays null when the fragment has no arguments; otherwise it is passed unchanged to the next
     * step in valideStep1.
     */
    private String deepLink = null;
    private RecyclerView recyclerview;
    private QRCodeAccountAdapter mAdapter;
    private TextView userNameTextView;
    private LoadingView loadingView;
    private AppCompatButton validButton;
    private AppCompatButton cancelButton;
    /**
     * Filtered subscriptions from the last successful getAbonnementFlux call; null until a
     * non-empty response arrives.
     */
    private ArrayList<Object> mAbonnements = null;

    /**
     * Stores the deep link in the arguments bundle under "DEEPLINK", the same key onCreate reads,
     * so the value survives fragment recreation.
     */
    public static QrcodenewStep1Fragment newInstance(String deepLink) {
        Bundle args = new Bundle();
        args.putString("DEEPLINK", deepLink);
        QrcodenewStep1Fragment fragment = new QrcodenewStep1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.deepLink = getArguments().getString("DEEPLINK");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("QrcodenewStep1Fragment", "onCreate()");
        View view = inflater.inflate(R.layout.fragment_qrcode_step2, container, false);

        validButton = view.findViewById(R.id.validButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        userNameTextView = view.findViewById(R.id.userNameTextView);
        loadingView = view.findViewById(R.id.loadingView);

        recyclerview = view.findViewById(R.id.recyclerview);
        mAdapter = new QRCodeAccountAdapter(getActivity());
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerview.setAdapter(mAdapter);


        // Sets the shared stepper to four steps in total, with index 2 as the current target.
        IndexPathBredSecure indexPathView = view.findViewById(R.id.stepper);
        indexPathView.setTotalIndex(4);
        indexPathView.indexTarget(2, false);

        // Finishes the hosting activity, so cancelling ends the whole flow rather than returning
        // to an earlier screen.
        cancelButton.setOnClickListener(v -> {
            getActivity().finish();
        });
        // Reads the adapter's selection by type: a subscription triggers the account lookup for
        // its idPM, and an account row goes to the next step. With nothing selected,
        // getItemSelected returns null, neither branch runs, and the tap does nothing.
        validButton.setOnClickListener(v -> {
            Object object = mAdapter.getItemSelected();
            if (object instanceof FlowSubscription) {
                FlowSubscription abonnement = (FlowSubscription) object;
                getDebitAccount(abonnement.idPM);
            } else if (object instanceof AccountPosteItem) {
                AccountPosteItem accountPosteItem = (AccountPosteItem) object;
                valideStep1(accountPosteItem);
            }
        });


        // Starts the whole load chain. It must run after the adapter, views and buttons above are
        // assigned, because the callbacks write to all of them.
        getMenu();

        return view;
    }

    /**
     * Does not start the loading view itself; it relies on getMenu having started it and closes it
     * on either outcome. If exactly one subscription remains, getDebitAccount starts the loader
     * again.
     */
    public void getAbonnementFlux() {
        FlowManager.getAllFlux(new Callback<ArrayList<FlowSubscription>>() {
            @Override
            public void success(ArrayList<FlowSubscription> object) {
                if (loadingView != null)
                    loadingView.close();

                if (object != null && !object.isEmpty()) {
                    mAbonnements = new ArrayList<>();
                    for (FlowSubscription abonnement : object) {
                        // Only subscriptions whose souscriptionFlux is false are kept. For
                        // example, three returned with two flagged false gives a two-row list; one
                        // flagged false skips the list.
                        if (!abonnement.souscriptionFlux) {
                            mAbonnements.add(abonnement);
                        }
                    }
                    if (!mAbonnements.isEmpty()) {
                        if (mAbonnements.size() == 1) {
                            Log.e("QRCODE_DEBUG", "1 seul abonnement --> appel getDebitAccount directement");
                            FlowSubscription abonnement = (FlowSubscription) mAbonnements.get(0);
                            getDebitAccount(abonnement.idPM);
                        } else {
                            Log.e("QRCODE_DEBUG", "Affichagent des abonnement module flux");
                            mAdapter.setData(mAbonnements);
                        }
                    } else {
                        // Reached when every returned subscription was filtered out. A null or
                        // empty response gets the same message in the else branch below.
                        AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Aucun abonnements trouvés. Impossible de poursuivre l'opération.", 0), getActivity());
                    }
                } else {
                    AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Aucun abonnements trouvés. Impossible de poursuivre l'opération.", 0), getActivity());
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * idPm is null when the menu has no "flux" entry and a subscription's idPM otherwise; it is
     * passed to TransferManager as is. The first argument, false, is also passed unchanged.
     */
    public void getDebitAccount(String idPm) {
        Log.e("QRCODE_DEBUG", "getDebitAccount idPM : " + idPm);
        if (loadingView != null)
            loadingView.start();

        TransferManager.getDebitAccounts(false, idPm, new Callback<List<Account>>() {
            @Override
            public void success(List<Account> accounts) {

                if (loadingView != null)
                    loadingView.close();

                if (accounts != null) {
                    Log.e("QRCODE_DEBUG", "getDebitAccount accountItems size() : " + accounts.size());
                    ArrayList<Object> accountItems = new ArrayList<>();
                    // Accounts without postes contribute no rows; each poste with nature code
                    // "000" becomes its own row, so one account can yield several.
                    for (Account account : accounts) {
                        if (account.postes != null) {
                            for (Poste poste : account.postes) {
                                if (poste.codeNature.equalsIgnoreCase("000")) {
                                    AccountPosteItem accountItem = new AccountPosteItem(poste);
                                    // numero is the value valideStep1 uses as the debit account.
                                    // The full account is kept so the row can show its title and
                                    // formatted number.
                                    accountItem.accountNumber = account.numeroFormateInsecable;
                                    accountItem.numero = account.numero;
                                    accountItem.account = account;
                                    accountItems.add(accountItem);
                                }
                            }
                        }
                    }

                    // For example, two accounts with one matching poste each give two rows to
                    // choose from. A single matching poste in total sends it straight to
                    // valideStep1 without showing a list.
                    if (!accountItems.isEmpty()) {
                        if (accountItems.size() == 1) {
                            Log.e("QRCODE_DEBUG", "getDebitAccount accountItems size() == 1 directement vers la page de détail");
                            AccountPosteItem accountItem = (AccountPosteItem) accountItems.get(0);
                            valideStep1(accountItem);
                        } else {
                            Log.e("QRCODE_DEBUG", "getDebitAccount accountItems size() > 1 ---> on affichent les postes");
                            // Replaces any subscription list on screen with account rows. setData
                            // also resets the selection, so a subscription picked earlier is no
                            // longer selected.
                            mAdapter.setData(accountItems);
                        }
                    } else {
                        AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Aucun comptes trouvés. Impossible de poursuivre l'opération.", 0), getActivity());
                    }
                } else {
                    AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Aucun comptes trouvés. Impossible de poursuivre l'opération.", 0), getActivity());
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });

    }

    /**
     * Flattens the menu tree and checks it for a "flux" entry to choose the subscription path or
     * the direct account path. The prompt and button texts are set to match. On success the loader
     * stays open, because the next call closes it.
     */
    public void getMenu() {
        if (loadingView != null)
            loadingView.start();

        UserManager.getMenuMain(new Callback<MainMenu>() {
            @Override
            public void success(MainMenu object) {

                if (MenuManager.isMenuContains(MenuManager.flatenMenu(object), "flux")) {
                    userNameTextView.setText("Sélectionner l'abonnement pour effectuer le paiement");
                    validButton.setText("Je sélectionne l'abonnement");
                    getAbonnementFlux();
                } else {
                    userNameTextView.setText("Sélectionner le compte pour effectuer le paiement");
                    validButton.setText("Je sélectionne le compte");
                    getDebitAccount(null);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Builds the transfer for the next step from the chosen row; a null item only shows the "must
     * select an account" alert.
     */
    public void valideStep1(AccountPosteItem item) {
        if (item != null) {
            CurrentTransfer currentTransfer = new CurrentTransfer();
            currentTransfer.isQrcode = true;
            currentTransfer.instantPayment = false;
            // The due date is the current time in milliseconds since the epoch, converted to a
            // decimal string.
            currentTransfer.dateEcheance = Calendar.getInstance().getTimeInMillis() + "";
            //Set debit account
            currentTransfer.compteDebite = item.numero.replace("\u00a0", "");
            currentTransfer.posteDebite = item.poste.codeNature;
            currentTransfer.deviseDebite = item.poste.monnaie.code;
            currentTransfer.interne = item.interne;

            currentTransfer.fromList = false;

            // Network callbacks can arrive after the fragment has been detached. In that case
            // getActivity returns null and the step silently stops before touching the fragment
            // manager.
            if (getActivity() == null)
                return;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replaces this fragment in relative_content. The transaction is not added to the back
            // stack, so pressing back does not restore this step.
            transaction.replace(R.id.relative_content, QrcodeNewStep2Fragment.newInstance(deepLink, currentTransfer));
            transaction.commit();
        } else {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez sélectionner un compte", null);
        }
    }

    /**
     * Shows either subscriptions or account rows, never both at once, since setData replaces the
     * whole list. The view holders are inner classes, so they read and write this adapter's
     * indexSelected directly.
     */
    public class QRCodeAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Activity mContext;
        private ArrayList<Object> mData = new ArrayList<>();

        /**
         * -1 means no row is selected; otherwise it is a position in mData.
         */
        private int indexSelected = -1;

        public QRCodeAccountAdapter(Activity context) {
            mContext = context;
        }


        /**
         * A null list is ignored and the current rows stay; any other list replaces the rows and
         * clears the selection.
         */
        public void setData(ArrayList<Object> objects) {
            if (objects != null) {
                mData.clear();
                mData.addAll(objects);
                indexSelected = -1;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Type 0 is an account row, 1 is a subscription row, and 2 is any other object, which
         * onBindViewHolder leaves unbound.
         */
        @Override
        public int getItemViewType(int position) {
            if (mData != null) {
                if (mData.get(position) instanceof AccountPosteItem) {
                    return 0;
                } else if (mData.get(position) instanceof FlowSubscription) {
                    return 1;
                }
            }
            return 2;
        }

        /**
         * Returns null only when the list is empty; an out-of-range index on a non-empty list
         * still throws from ArrayList.get.
         */
        public Object getItem(int index) {
            if (mData != null && !mData.isEmpty()) {
                return mData.get(index);
            } else {
                return null;
            }
        }

        /**
         * The selection is stored as a position, not as an item. setData resets it, so after the
         * list is replaced with debit accounts, nothing is selected until a row is tapped.
         */
        public Object getItemSelected() {
            if (indexSelected == -1) {
                return null;
            } else {
                return mData.get(indexSelected);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // All three types inflate the same row layout and differ only in holder class. Unknown
            // types get an account holder, which binding then skips.
            switch (viewType) {
                case 1: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.qrcode_account_item, parent, false);
                    return new QRCodeFlowAccountVH(view, mContext, this);
                }
                case 0: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.qrcode_account_item, parent, false);
                    return new QRCodeAccountVH(view, mContext, this);
                }
                default: {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.qrcode_account_item, parent, false);
                    return new QRCodeAccountVH(view, mContext, this);
                }

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Type and instance checks are both needed before casting, because the holder class
            // was chosen from the same type value at creation.
            Object item = getItem(position);
            int type = getItemViewType(position);
            switch (type) {
                case 1: {
                    if (item != null) {
                        if (item instanceof FlowSubscription) {
                            FlowSubscription abonnement = (FlowSubscription) item;
                            QRCodeFlowAccountVH vh = (QRCodeFlowAccountVH) holder;
                            vh.binder(abonnement, position);
                        }
                    }
                    break;
                }
                case 0: {
                    if (item != null) {
                        if (item instanceof AccountPosteItem) {
                            AccountPosteItem posteItem = (AccountPosteItem) item;
                            QRCodeAccountVH vh = (QRCodeAccountVH) holder;
                            vh.binder(posteItem, position);
                        }
                    }
                    break;
                }
                default: {
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a subscription row: company name as title, contract number as subtitle, and no
         * amount.
         */
        public class QRCodeFlowAccountVH extends RecyclerView.ViewHolder {

            private AppCompatTextView mTitle;
            private AppCompatTextView mSubtitle;
            private BredAppCompatTextViewV5Regular icon;
            private AppCompatTextView mAmount;
            private QRCodeAccountAdapter mAdapter;
            private View mView;

            public QRCodeFlowAccountVH(View itemView, Activity context, QRCodeAccountAdapter adapter) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.title);
                mSubtitle = itemView.findViewById(R.id.subtitle);
                icon = itemView.findViewById(R.id.icon);
                mAmount = itemView.findViewById(R.id.amount);
                mAdapter = adapter;
                mView = itemView;
            }

            public void binder(FlowSubscription item, int position) {
                if (item != null) {

                    // The icon text switches between two glyphs, one for the selected position and
                    // one for all others, which makes the rows behave like radio buttons.
                    if (indexSelected == position) {
                        icon.setText("\uf192");
                    } else {
                        icon.setText("\uf111");
                    }
                    if (item.raisonSociale != null) {
                        mTitle.setText(item.raisonSociale);
                    }
                    if (item.numeroContrat != null) {
                        mSubtitle.setText("n°" + item.numeroContrat);
                    }

                    // Uses INVISIBLE rather than GONE, so subscription rows keep the amount's
                    // space and line up with account rows.
                    mAmount.setVisibility(View.INVISIBLE);
                    // The position is captured at bind time. Redrawing every row refreshes both
                    // the captured positions and the icons, so the previously selected row loses
                    // its mark.
                    mView.setOnClickListener(v -> {
                        indexSelected = position;
                        mAdapter.notifyDataSetChanged();
                    });
                }
            }
        }

        /**
         * Binds an account row: account label as title, formatted account number as subtitle, and
         * the poste balance as amount.
         */
        public class QRCodeAccountVH extends RecyclerView.ViewHolder {

            private AppCompatTextView mTitle;
            private AppCompatTextView mSubtitle;
            private BredAppCompatTextViewV5Regular icon;
            private AppCompatTextView mAmount;
            private QRCodeAccountAdapter mAdapter;
            private View mView;

            public QRCodeAccountVH(View itemView, Activity context, QRCodeAccountAdapter adapter) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.title);
                mSubtitle = itemView.findViewById(R.id.subtitle);
                icon = itemView.findViewById(R.id.icon);
                mAmount = itemView.findViewById(R.id.amount);
                mAdapter = adapter;
                mView = itemView;
            }

            public void binder(AccountPosteItem item, int position) {
                if (item != null) {

                    if (indexSelected == position) {
                        icon.setText("\uf192");
                    } else {
                        icon.setText("\uf111");
                    }
                    // Title and subtitle come from the linked account, not from the item's own
                    // accountNumber, and stay untouched when the account or a field is null.
                    if (item.account != null) {
                        if (item.account.intitule != null) {
                            mTitle.setText(item.account.intitule);
                        }
                    }

                    if (item.account != null && item.account.numeroFormate != null) {
                        mSubtitle.setText("n°" + item.account.numeroFormate);
                    }

                    if (item.poste != null && item.poste.solde != null) {
                        // The balance value goes through Double.valueOf and
                        // SommeNumberFormat.formatMoney, then gets a euro sign appended.
                        String solde = SommeNumberFormat.formatMoney(Double.valueOf(item.poste.solde.valeur)) + " €";
                        mAmount.setText(solde);
                    }
                    // Same selection handling as the subscription rows: store the bound position
                    // and redraw every row.
                    mView.setOnClickListener(v -> {
                        indexSelected = position;
                        mAdapter.notifyDataSetChanged();
                    });


                }
            }
        }
    }
}
