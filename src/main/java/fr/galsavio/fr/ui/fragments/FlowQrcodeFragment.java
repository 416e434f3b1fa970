/*
 * Lists the accounts that can be debited for the subscription's idPM with type "C" and lets the
 * user pick one, which opens FlowQrcodeStep2Fragment. newInstance puts the subscription in the
 * arguments and onCreate reads it back. onCreateView wires an empty adapter and starts the fetch,
 * and the callback fills the adapter. The adapter holds a flat list in which each account's title
 * row is followed by its "000" poste rows. Tapping a poste row turns its account into a
 * CurrentTransfer for the next step.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.adapters.items.AccountItem;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitleItem;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.List;

public class FlowQrcodeFragment extends BREDFragment{
    private LoadingView loadingView;
    private RecyclerView recyclerview;
    private QRCodeAccountAdapter mAdapter;
    private FlowSubscription mFlowSubscription;

    /**
     * The subscription travels in the arguments under "KEY_FLOW", so a fragment recreated by the
     * framework gets the same value back in onCreate.
     */
    public static FlowQrcodeFragment newInstance(FlowSubscription mFlowSubscription) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("KEY_FLOW", mFlowSubscription);

        FlowQrcodeFragment fragment = new FlowQrcodeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        // onCreateView needs mFlowSubscription already set, because getComptesDebiteurs reads its
        // idPM.
        if (arguments != null) {
            mFlowSubscription = (FlowSubscription)arguments.getSerializable("KEY_FLOW");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.i("QrcodeStep2Fragment", "onCreate()");

        View v =  inflater.inflate( R.layout.fragment_flow_qrcode, container, false);

        this.loadingView = v.findViewById(R.id.loadingView);
        this.recyclerview = v.findViewById(R.id.recyclerview);
        // The adapter starts empty; rows arrive only when the request below succeeds.
        this.mAdapter = new QRCodeAccountAdapter(getActivity());
        this.recyclerview.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
        this.recyclerview.setAdapter(this.mAdapter);

        // The request runs every time the view is created.
        getComptesDebiteurs();

        return v;
    }
    /**
     * Shows the loader, asks FlowManager for accounts of idPM with type "C", then builds a flat
     * list of rows. For example, account A with postes coded "000", "010" and "000" gives [title
     * A, poste 1, poste 3], and account B with only "010" adds nothing.
     */
    private void getComptesDebiteurs(){
        if (this.loadingView != null)
            this.loadingView.start();

        FlowManager.getComptesDebiteurs(mFlowSubscription.idPM,"C", new Callback<List<Account>>() {
            @Override
            public void success(List<Account> comptesList) {
                if (loadingView != null)
                    loadingView.close();


                // A null list leaves the adapter as it was; the loader is already closed above.
                if (comptesList != null) {
                    ArrayList<Object> subMenuList = new ArrayList<>();

                    for (Object object : comptesList) {
                        if(object instanceof Account) {
                            Account acc = (Account) object;

                            AccountTitleItem title = new AccountTitleItem(acc);
                            ArrayList<Object> postesSubMenu = new ArrayList<>();

                            boolean displayPoste = false;
                            for (Poste poste : acc.postes) {
                                // Only postes whose codeNature equals "000", ignoring case, are
                                // kept; a null code is skipped.
                                if(poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000")) {
                                    displayPoste = true;
                                    AccountPosteItem item = new AccountPosteItem(poste);
                                    // Account fields are copied onto each poste item, so the row
                                    // binder and its click handler reach the account without going
                                    // back to the title row.
                                    item.accountNumber = acc.numeroFormateInsecable;
                                    item.numero = acc.numero;
                                    item.account = acc;
                                    item.poste = poste;
                                    item.numeroSur9 = acc.numeroSur9;
                                    postesSubMenu.add(item);
                                }
                            }
                            // The title is added only after the postes are scanned, so an account
                            // with no "000" poste gets no title row.
                            if(displayPoste) {
                                subMenuList.add(title);
                                subMenuList.addAll(postesSubMenu);
                            }
                        }

                    }

                    // setData replaces all current rows and refreshes the list.
                    mAdapter.setData(subMenuList);
                }
            }
            @Override
            public void failure(BREDError error) {
                // On failure an error dialog is shown and the loader is closed, while any rows
                // already shown stay.
                AlertDialogBuilder.errorDialog(error, getActivity());
                if (loadingView != null)
                    loadingView.close();
            }
        });
    }

    /**
     * Mixes AccountTitleItem rows (view type 0) and AccountPosteItem rows (view type 1) in one
     * list, in the order given to setData.
     */
    public class QRCodeAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Activity mContext;
        private ArrayList<Object> mData;
        public QRCodeAccountAdapter(Activity context) {
            this.mData = new ArrayList<>();
            this.mContext = context;
        }

        /**
         * A null list is ignored. Otherwise the elements are copied into this adapter's own list,
         * so the caller's list is not kept.
         */
        public void setData(ArrayList<Object> data) {
            if (data != null) {
                mData.clear();
                mData.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // getComptesDebiteurs adds only these two item types; anything else would map to the
            // title type.
            Object object = mData.get(position);
            if(object instanceof AccountTitleItem){
                return 0;
            }
            else if(object instanceof AccountPosteItem){
                return 1;
            }
            return 0;
        }

        public Object getItem(int position) {
            // Returns null on an empty list instead of indexing into it.
            return (mData == null || mData.isEmpty()) ? null : mData.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The default case builds the same holder as type 1.
            switch (viewType) {
                case 0:
                    return new FlowQRCodeTitleVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_title_item, parent, false));
                case 1:
                    return new FlowQRCodeAccountVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_poste_item, parent, false),mContext, QRCodeAccountAdapter.this);
                default:
                    return new FlowQRCodeAccountVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.account_poste_item, parent, false),mContext, QRCodeAccountAdapter.this);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object object = getItem(position);
            // The holder's class and the item's cast both follow getItemViewType, so a type 0
            // position always gets a title holder and a title item.
            switch (getItemViewType(position)) {
                case 0:
                    ((FlowQRCodeTitleVH) holder).binder((AccountTitleItem) object);
                    break;
                case 1:
                    ((FlowQRCodeAccountVH) holder).binder((AccountPosteItem) object);
                    break;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so an item's id changes whenever setData reorders the rows.
            return position;
        }

        public class FlowQRCodeTitleVH extends RecyclerView.ViewHolder {
            private TextView mTitle;
            private TextView mSubtitle;
            private TextView mDate;

            public FlowQRCodeTitleVH(View itemView) {
                super(itemView);

                this.mTitle = itemView.findViewById(R.id.intituleTextView);
                this.mSubtitle = itemView.findViewById(R.id.accountNumberTextView);
                this.mDate = itemView.findViewById(R.id.dateTextView);

                // The date starts hidden; binder shows it once an item is bound.
                mDate.setVisibility(View.GONE);
            }


            /**
             * Takes the AccountItem supertype and casts it to AccountTitleItem; onBindViewHolder
             * only passes title items here.
             */
            public void binder(AccountItem item) {
                if (item != null) {
                    AccountTitleItem titleItem = (AccountTitleItem) item;

                    this.mTitle.setText(titleItem.getTitulaire());
                    this.mSubtitle.setText(titleItem.getAccountNumber());
                    this.mDate.setText(titleItem.getDateText());
                    this.mDate.setVisibility(View.VISIBLE);
                }
            }
        }

        public class FlowQRCodeAccountVH extends RecyclerView.ViewHolder {
            private AppCompatTextView titleTextView;
            private AppCompatTextView amountTextView;
            private TextView dateTextView;
            private ImageView imageCagnotte;
            private View mView;

            public FlowQRCodeAccountVH(View itemView, final Activity activity, QRCodeAccountAdapter adapter) {
                super(itemView);
                this.titleTextView= (AppCompatTextView) itemView.findViewById(R.id.titleTextView);
                this.amountTextView = (AppCompatTextView) itemView.findViewById(R.id.amountTextView);
                BredAppCompatTextViewV5Regular icon = itemView.findViewById(R.id.icon);
                AppCompatTextView amount = itemView.findViewById(R.id.amount);
                this.imageCagnotte = itemView.findViewById(R.id.imageCagnotte);
                dateTextView = itemView.findViewById(R.id.dateTextView);

                mView = itemView;
            }

            public void binder(AccountPosteItem item) {
                if (item != null) {
                    // The cagnotte image is hidden on every poste row in this screen.
                    imageCagnotte.setVisibility(View.GONE);
                    if(item.posteLibelle != null)
                        titleTextView.setText(item.posteLibelle);

                    // The amount text is the SommeNumberFormat result, a space, then the item's
                    // currency symbol.
                    amountTextView.setText(SommeNumberFormat.formatMoney(item.amount)+ " " + item.deviseSymbole);

                    // The "Dernier mouvement au" line is filled and shown only for mandataire
                    // users.
                    if(UserManager.isMandataire()) {
                        String date = DateFormatter.formatForDisplayFromTimeInMillis(item.date);
                        dateTextView.setVisibility(View.VISIBLE);
                        final String dateString = "Dernier mouvement au " + date;
                        dateTextView.setText(dateString);
                    }

                    // The click passes on only the account's libelle as beneficiaryName and its
                    // numero as compteDebite. Step 2 is added on top with add rather than replace,
                    // so this list stays underneath and Back returns to it.
                    mView.setOnClickListener(vw -> {
                        CurrentTransfer transfer = new CurrentTransfer();
                        transfer.beneficiaryName = item.account.libelle;
                        transfer.compteDebite = item.numero;
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack("FlowQrcodeStep2Fragment");
                        ft.add(R.id.content_frame, FlowQrcodeStep2Fragment.newInstance(transfer));
                        ft.commit();

                    });}
                else
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(),"Échec de la demande", "Vous devez sélectionner un compte", null);
            }
        }
    }
}
