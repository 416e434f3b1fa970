/*
 * Lists the saved accounts whose push notifications can be managed and lets the user switch them
 * on or off. onCreateView keeps the main user whatever its stored status, plus every other saved
 * account whose stored status is on, and hands that list to the adapter. Each row reads its switch
 * state from UserManager when bound. Toggling a row sends UserManager.registerNotification and
 * shows the shared loadingView until the callback returns. The main user can opt in and out.
 * Another account can only be opted out here, after which its row is locked.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.ArrayList;
import java.util.List;

public class NotificationManagerFragment extends BREDFragment
{
    /**
     * Assigned in onCreateView; the row callbacks null-check loadingView before showing or hiding
     * it.
     */
    private RecyclerView                    mRecyclerview;
    private NotificationManagerAdapter      adapter;
    private LoadingView loadingView;

    /**
     * Inner (non-static) class, so rows can reach the fragment's loadingView and getActivity().
     */
    public class NotificationManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Rows are read from this list, which setData refills, so the caller's list can be reused
         * afterwards.
         */
        private ArrayList<User> mData = new ArrayList<>();
        public FragmentActivity mContext;

        /**
         * A null argument leaves the current rows unchanged; otherwise the list is replaced and
         * the whole RecyclerView is redrawn.
         */
        public void setData(ArrayList<User> data) {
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

        public User getItem(int pos) {
            if (mData != null) {
                return mData.get(pos);
            }

            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHoldeNotificationItem(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_notification_manager_item, parent, false), mContext);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ViewHoldeNotificationItem) holder).bind(position);
        }

        /**
         * Ids equal positions, so an id only names a row until the data is replaced.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHoldeNotificationItem extends RecyclerView.ViewHolder {

            public TextView mTitle;
            public View enableContainer;
            public SwitchCompat switchButton;


            /**
             * The activity argument is not kept; the callbacks use the fragment's getActivity()
             * instead.
             */
            public ViewHoldeNotificationItem(View itemView, Activity activity) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.title);
                enableContainer = itemView.findViewById(R.id.enableContainer);
                switchButton = itemView.findViewById(R.id.switchButton);

            }

            /**
             * State comes from UserManager on each bind, not from the holder, so a recycled holder
             * always shows the stored status of its new row.
             */
            public void bind(final int position) {

                final User item = getItem(position);

                // Example: civilite "mme", prenom "x", nom "y" gives "MME x y", which is
                // upper-cased again when shown as "MME X Y".
                String title = item.civilite.toUpperCase() + " " + item.prenom + " " + item.nom;

                // Status is looked up by cleTechnique, the same key that registerNotification and
                // the filter in onCreateView work with.
                boolean isSwitchChecked = UserManager.getNotificationStatus(item.cleTechnique, getActivity());


                if( item != null )
                {
                    mTitle.setText(title.toUpperCase());
                }

                // The previous row's listener is removed first, so setting the state of a
                // recycled holder does not fire it.
                switchButton.setOnCheckedChangeListener(null);
                switchButton.setChecked(isSwitchChecked);


                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {

                    // Fires for user taps and for setChecked calls made while this listener is
                    // attached, including the revert in the failure callbacks.
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
                    {
                        User main = UserManager.getUser();

                        // The account keys are compared ignoring case, so the main user is found
                        // even if the keys differ only in letter case.
                        if (main != null && item.cleTechnique.equalsIgnoreCase(main.cleTechnique)) {
                            //case main user : can opt in and opt out
                            if (loadingView != null) {
                                loadingView.setVisibility(View.VISIBLE);
                            }

                            // The request carries the new switch value, so a single call covers
                            // both opting in and opting out.
                            UserManager.registerNotification(getActivity(), item, isChecked, new Callback<Boolean>()
                            {
                                @Override
                                public void success(Boolean response)
                                {
                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }

                                }

                                @Override
                                public void failure(BREDError error)
                                {

                                    // Only a failed opt-in is reverted. Unchecking fires this
                                    // listener again with false, which sends an opt-out request
                                    // for the main user.
                                    if(isChecked){
                                        buttonView.setChecked(false);
                                    }

                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });

                            // Runs as soon as the request starts, without waiting for the
                            // callback, so the main user's row stays usable.
                            enableContainer.setVisibility(View.GONE);
                            switchButton.setEnabled(true);
                        } else {
                            //case other user : can only opt out here

                            if (!isChecked) {

                                if (loadingView != null) {
                                    loadingView.setVisibility(View.VISIBLE);
                                }

                                // Only reached when the switch is turned off, so this request
                                // always opts out.
                                UserManager.registerNotification(getActivity(), item, isChecked, new Callback<Boolean>() {
                                    @Override
                                    public void success(Boolean response) {
                                        if (loadingView != null) {
                                            loadingView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        // On failure the row is unlocked again so the user can
                                        // retry the opt-out.
                                        enableContainer.setVisibility(View.GONE);
                                        switchButton.setEnabled(true);

                                        if (isChecked) {
                                            buttonView.setChecked(false);
                                        }

                                        if (loadingView != null) {
                                            loadingView.setVisibility(View.GONE);
                                        }
                                        AlertDialogBuilder.errorDialog(error, getActivity());
                                    }
                                });


                                // Set right after the request starts. The row is locked and
                                // enableContainer is shown, so this account cannot be switched
                                // back on from this screen.
                                enableContainer.setVisibility(View.VISIBLE);
                                switchButton.setEnabled(false);
                            } else {
                                // Switching another account on sends nothing. The row is only
                                // locked and enableContainer is shown.
                                enableContainer.setVisibility(View.VISIBLE);
                                switchButton.setEnabled(false);
                            }
                        }

                    }
                });
            }
        }
    }



    // ------------------------------------------------------------------------
    // Life Cycle
    // ------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen once per view creation, and the account list is filtered again each
        // time.
        View view = inflater.inflate(R.layout.fragment_notification_manager, container, false);

        loadingView = view.findViewById(R.id.loadingView);

        mRecyclerview = view.findViewById(R.id.recyclerview);

        BredAppCompatButtonV5 parameterButton = view.findViewById(R.id.buttonParameter);

        // Opens the system Settings screen; request code 0 is passed to startActivityForResult.
        parameterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });

        adapter = new NotificationManagerAdapter();

        mRecyclerview.setAdapter(adapter);
        // Vertical list, not reversed.
        mRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));


        List<User> users = UserManager.getSavedAccounts(getActivity());

        ArrayList<User> filteredUsers = new ArrayList<>();
        User mainUser = UserManager.getUser();


            // Example: saved accounts A (main user, off), B (on) and C (off) give rows A and B; C
            // is hidden because it is not on.
            for (User user : users) {

                boolean isSwitchChecked = UserManager.getNotificationStatus(user.cleTechnique, getActivity());

                if (mainUser != null && user.cleTechnique.equalsIgnoreCase(mainUser.cleTechnique)) {
                    filteredUsers.add(user);
                } else if (isSwitchChecked) {
                    filteredUsers.add(user);
                }
            }



        // setData copies the filtered list into the adapter and redraws it.
        adapter.setData(filteredUsers);

        return view;
    }
}
