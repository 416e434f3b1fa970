/*
 * First step of the login flow: lists the accounts saved by UserManager in a RecyclerView headed
 * by an "add user" row, and reports the choice to a LoginUserInterface listener. Tapping an
 * account's row or title calls setUserSelected, the add row calls addUser, and both Cancel and the
 * back callback ask the listener to reload. Each account row's action button deletes that account
 * after confirmation. The delete clears its certificates, tokens and other stored entries, then
 * saves the shortened list. The adapter's data and the fragment's mUsers list are kept in step,
 * and an account's adapter position is always one more than its index in mUsers.
 */
package fr.galsavio.fr.ui.fragments.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.CertifUtils;
import fr.galsavio.fr.data.managers.BannerManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.adapters.TutoAdapter;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.biometric.BiometricUtils;

import java.util.ArrayList;

public class LoginUserFragment extends BREDFragment implements OnBackPressListener{

    private RecyclerView listviewUsers;
    private LoginUserInterface mInterface;
    private TutoAdapter adapterLogo;
    private ListView listviewLogo;
    /**
     * Saved accounts in stored order; adapter row n+1 shows mUsers.get(n). It is checked for null
     * in onCreateView, in which case only the add row is shown.
     */
    private ArrayList<User> mUsers;
    private UserAdapter userAdapter;

    public LoginUserFragment setInterface(LoginUserInterface listener) {
        this.mInterface = listener;
        return this;
    }

    /**
     * Back callback: asks the listener to reload before returning false.
     */
    @Override
    public boolean onBackPressed() {
        if (mInterface != null) {
            mInterface.reload();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_user, container, false);
        mUsers = UserManager.getSavedAccounts(getActivity());

        listviewLogo =  view.findViewById(R.id.listviewLogo);
        adapterLogo = new TutoAdapter(getActivity(), true);

        listviewLogo.setAdapter(adapterLogo);
        adapterLogo.setData(R.drawable.img_bulle_identifiant);
        listviewUsers = (RecyclerView) view.findViewById(R.id.listviewUsers);
        listviewUsers.setLayoutManager(new LinearLayoutManager((getActivity()),RecyclerView.VERTICAL, false));

        View cancelButton = view.findViewById(R.id.cancelButton);
        // Reloads through the listener first, then lets the activity run its own back handling.
        cancelButton.setOnClickListener(clickedView -> {
            if (mInterface != null) {
                mInterface.reload();
            }
            getActivity().onBackPressed();
        });

        userAdapter = new UserAdapter();
        // Row 0 is the string marker, which getItemViewType maps to the add row, and the accounts
        // follow it. For example, two saved users give ["user", A, B] and three rows.
        ArrayList<Object> mLists = new ArrayList<>();
        mLists.add("user");
        if (mUsers != null)
            mLists.addAll(mUsers);


        userAdapter.setDatas(mLists);
        listviewUsers.setAdapter(userAdapter);

        return view;
    }

    public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Mixed list of the marker string and User objects; only setDatas and deleteUser change
         * it.
         */
        private ArrayList<Object> mData = new ArrayList<Object>();

        public UserAdapter() {

        }

	    /**
	     * Copies into the adapter's own list rather than keeping the caller's list. A null
	     * argument leaves the current rows untouched.
	     */
	    public void setDatas(ArrayList<Object> datas) {
	        if (datas != null) {
	        	mData.clear();
	        	mData.addAll(datas);
	    		this.notifyDataSetChanged();
	        }
	    }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any non-User entry, including the "user" marker, yields type 0, the add row.
            if (mData != null && mData.get(position) != null && mData.get(position) instanceof User) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type other than 1 gets the add layout, matching the default in
            // getItemViewType.
            if (viewType != 1) {
                return new ViewHolderAddUserItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_adapter_add, parent, false));
            } else {
                return new ViewHolderUserItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_adapter, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Add rows need no binding, because their click listener is set once in their
            // constructor.
            if (holder instanceof ViewHolderUserItem) {
                ((ViewHolderUserItem) holder).bind(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolderUserItem extends RecyclerView.ViewHolder {

            public AppCompatTextView title;
            public AppCompatTextView subtitle;
            public AppCompatButton actionButton;
            public View mView;

            public ViewHolderUserItem(View itemView) {
                super(itemView);
                title = (AppCompatTextView) itemView.findViewById(R.id.title);
                subtitle = (AppCompatTextView) itemView.findViewById(R.id.subtitle);
                actionButton = (AppCompatButton) itemView.findViewById(R.id.actionButton);
                LinearLayout container = (LinearLayout) itemView.findViewById(R.id.container);
                mView = itemView;
            }

            /**
             * The position is captured by the listeners at bind time. deleteUser depends on
             * notifyDataSetChanged rebinding every row, so the captured positions match again
             * after a removal.
             */
            public void bind(final int position) {

                if (UserAdapter.this.mData != null) {

                    // The cast holds because only User entries get type 1 and, through it, this
                    // holder class.
                    final User currentUser = (User) UserAdapter.this.mData.get(position);
                    subtitle.setVisibility(View.GONE);
                    // Both the whole row and its title report the selection, so a tap anywhere on
                    // the row selects this account.
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mInterface != null) {
                                mInterface.setUserSelected(currentUser);
                            }
                        }
                    });

                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mInterface != null)
                                mInterface.setUserSelected(currentUser);
                        }
                    });
                    // Shows the civilite in capitals, then the capitalized name; e.g. "mme"
                    // becomes "MME" in front of the name.
                    title.setText(currentUser.civilite.toUpperCase() + " " + BREDUtils.capitalizeName(currentUser.prenom, currentUser.nom));

                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteUser(currentUser, position);
                        }
                    });

                }
            }

            /**
             * Nothing is removed until the user confirms in the cancelable dialog. The confirm
             * callback then uses the user and position captured at bind time.
             */
            public void deleteUser(final User user, final int position) {
                AlertDialogBuilder.createCancelableAlertDialog(getActivity(),
                        "Suppression",
                        "Voulez-vous supprimer" + " \"" + user.prenom + " " + user.nom + "\" ?",
                        "Supprimer",
                        (dialogInterface, i) -> {

                            // The certificate is removed only if it is installed. Any exception
                            // from the removal is caught and ignored, so the rest of the
                            // per-account cleanup still runs.
                            if (CertificatManager.isUserCertificateInstalled(getActivity(), user)) {
                                try {
                                    CertificatManager.deleteCertificats(getActivity(), user.cleTechnique);
                                } catch (Exception e) {
                                }
                            }


                            // Clears the stored entries tied to this account before it leaves the
                            // saved list. All are keyed by cleTechnique except one secure
                            // certificate, which is keyed by id.
                            CertifUtils.deleteSecureCertif(user.cleTechnique, "challenge", getActivity());
                            CertifUtils.deleteSecureCertif(user.id, getActivity());
                            UserManager.deleteNotificationStatus(user.cleTechnique,getActivity());
                            UserManager.deleteFavoriteStatus(user.cleTechnique,getActivity());
                            CertificatManager.removeCertifiedUserId(getActivity(), user.cleTechnique);
                            UserManager.deleteFirstConfigureSoldeQuick(user.cleTechnique,getActivity());
                            UserManager.deleteAllSavedTokenMenu(user.cleTechnique, getActivity());
                            UserManager.deleteAllPosteSavedTokenMenu(user.cleTechnique, getActivity());
                            BiometricUtils.deleteSavedToken(user.cleTechnique, getActivity());
                            BannerManager.deleteBanner(user.cleTechnique, getActivity());
                            // The adapter list starts with the "add user" entry, hence the offset
                            mUsers.remove(position - 1);
                            // Saves the shortened list, then removes the row at the unshifted
                            // adapter position. For example, with rows [add, A, B], deleting B at
                            // position 2 drops mUsers index 1 and mData index 2. mUsers is
                            // non-null here, because a user row exists.
                            UserManager.setSavedAccounts(mUsers, getActivity());

                            mData.remove(position);
                            // A full refresh, rather than an item removal, rebinds every row so
                            // each listener picks up its new position.
                            UserAdapter.this.notifyDataSetChanged();
                            // With no account left, the listener is sent straight to the add-user
                            // flow.
                            if (mUsers.size() < 1) {
                                mInterface.addUser();
                            }
                        }
                );
            }
        }
        public class ViewHolderAddUserItem extends RecyclerView.ViewHolder {

            public View mView;

            public ViewHolderAddUserItem(View itemView) {
                super(itemView);
                AppCompatTextView title = (AppCompatTextView) itemView.findViewById(R.id.title);
                LinearLayout container = (LinearLayout) itemView.findViewById(R.id.container);
                mView = itemView;

                // The add row's click is wired once here rather than in bind, since the row
                // carries no data.
                mView.setOnClickListener(clickedView -> {
                    if (mInterface != null) {
                        mInterface.addUser();
                    }
                });
            }
        }
    }



}
