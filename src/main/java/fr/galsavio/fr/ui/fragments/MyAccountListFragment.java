/*
 * Shows the user's custom account lists in a ListView and lets the user open, favorite, edit,
 * delete or create one. onStart registers an observer on the shared AccountListManager and then
 * fetches the lists. Each server call (fetch, set default, details, remove) lays a full-size
 * LoadingView over the fragment's root and closes it in both success and failure. Fetched data is
 * kept in myAccountLists and pushed into the private adapter, whose row buttons call back into the
 * fragment's methods. Editing and creating both go through showList, which swaps in a
 * SelectableAccountList screen.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountListManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.MyAccountList;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MyAccountListFragment extends BREDFragment {

    private MyAccountListAdapter            myAccountListAdapter;
    /**
     * Replaced by the list object each fetch returns; it starts empty so the observer can run
     * safely before the first answer arrives.
     */
    private List<MyAccountList>             myAccountLists  = new ArrayList<>();
    private TextView                        noListTextView;

    /**
     * Runs whenever the manager notifies its list observers. It ignores the notification's
     * arguments and re-applies the fragment's own myAccountLists, so it redraws the last fetched
     * data and toggles the empty-state text.
     */
    private Observer dataObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            myAccountListAdapter.setItems(myAccountLists);
            if (myAccountLists == null || myAccountLists.size() == 0) {
                noListTextView.setVisibility(View.VISIBLE);
            } else {
                noListTextView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_my_account_list, container, false);

        this.myAccountListAdapter = new MyAccountListAdapter(getContext());
        ListView listView = result.findViewById(R.id.listView);
        listView.setAdapter(this.myAccountListAdapter);
        // A row tap asks the running MainActivity, through its static thisRef, to switch to that
        // list's id; the second argument is passed as null.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            MyAccountList accountList = this.myAccountListAdapter.getItem(position);
            MainActivity.thisRef.changeAccountList(accountList.id, null);
        });
        this.noListTextView = result.findViewById(R.id.noListTextView);
        // Create goes through showList(null), which clears the manager's current list before
        // opening the selection screen.
        AppCompatButton createListButton = result.findViewById(R.id.createListButton);
        createListButton.setOnClickListener((view) ->
                showList(null));

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so the observer is tied to the fragment's
        // started lifetime and the manager stops calling into a stopped fragment.
        AccountListManager.getSharedInstance().addListObserver(this.dataObserver);

        // appel requete pour recup les listes de comptes custom
        getAccountLists();
    }

    @Override
    public void onStop() {
        super.onStop();

        AccountListManager.getSharedInstance().deleteListObserver(this.dataObserver);
    }

    // region Fetching data
    private void getAccountLists() {
        // The overlay is attached to the root view, cast to ViewGroup, with MATCH_PARENT sizes so
        // it covers the list. If there is no view it is never attached, but close() is still
        // called on it in both callbacks.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (this.getView() != null)
            ((ViewGroup) this.getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AccountListManager.getSharedInstance().getMyAccountLists(new Callback<List<MyAccountList>>(){
            @Override
            public void success(List<MyAccountList> data) {
                loadingView.close();

                // The adapter is updated before the activity check, so it holds the data even when
                // no dialog can be shown.
                myAccountLists = data;
                myAccountListAdapter.setItems(myAccountLists);
                // The answer can arrive after the fragment has detached: no alert is shown then.
                if (getActivity() == null) return;

                if (myAccountLists == null || myAccountLists.size() == 0) {
                    noListTextView.setVisibility(View.VISIBLE);
                } else {
                    // Example: one list returned while the user's defaultList flag is false leads
                    // to an informational alert. Two or more lists, or a single list with a
                    // default set, only hide the empty-state text.
                    if (myAccountLists.size() == 1 && ! UserManager.getUser().defaultList) {
                        // une seule liste et pas de liste favorite : on previent l'utilisateur
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Liste de comptes", getString(R.string.list_no_personal_list), null);
                        noListTextView.setVisibility(View.GONE);
                    } else {
                        noListTextView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(BREDError e) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(e);
                }
            }
        });
    }

    /**
     * Asks the server to set (favorite true) or unset newFavList as the default list, then mirrors
     * the change locally without refetching.
     */
    private void setFavorite(final MyAccountList newFavList, final boolean favorite) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (this.getView() != null)
            ((ViewGroup) this.getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AccountListManager.getSharedInstance().setDefaultList(newFavList.id, favorite, new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {
                loadingView.close();

                // reset liste default courante
                for (MyAccountList list : myAccountLists) {
                    // Only the first list flagged as default is cleared, then newFavList gets the
                    // requested flag. Unsetting the current favorite therefore leaves it false
                    // after both steps.
                    if (list.defaultList) {
                        list.defaultList = false;
                        break;
                    }
                }

                // on set la nouvelle fav
                newFavList.defaultList = favorite;

                // refresh
                myAccountListAdapter.notifyDataSetChanged();
                // The list is redrawn even when detached; only the dialogs need an activity.
                if (getActivity() == null) return;

                if (favorite) {
                    // The positive button opens the new favorite through
                    // MainActivity.changeAccountList; the negative one just closes the dialog.
                    AlertDialogBuilder.createCancelableAlertDialog(getActivity(),
                            "Favori",
                            "Votre nouvelle liste favorite a bien été enregistrée.\n\n" +
                                    "A votre prochaine connexion dans l'espace mandataire, vous visualiserez directement les comptes de cette liste.",
                            "Accéder à ma liste",
                            "Fermer",
                            (dialog, which) -> {
                                MainActivity.thisRef.changeAccountList(newFavList.id, null);
                            },
                            null);
                } else {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                            "Favori",
                            "Vous n'avez plus de liste favorite.",
                            null);
                }
            }

            @Override
            public void failure(BREDError e) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(e);
                }
            }
        });
    }
    // endregion

    private void editAccountList(final MyAccountList accountList) {
        // Lists whose corporations are already loaded open at once; otherwise the details are
        // fetched first.
        if (accountList.corporations != null && accountList.corporations.size() > 0) {
            showList(accountList);
        } else {
            final LoadingView loadingView = new LoadingView(getActivity());
            if (this.getView() != null)
                ((ViewGroup) this.getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The returned data is not read: showList receives the same accountList object that
            // was handed to getListDetails.
            AccountListManager.getSharedInstance().getListDetails(accountList, new Callback<MyAccountList>() {
                @Override
                public void success(MyAccountList data) {
                    loadingView.close();
                    if (getActivity() == null) return;
                    showList(accountList);
                }

                @Override
                public void failure(BREDError e) {
                    loadingView.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(e);
                    }
                }
            });
        }
    }

    /**
     * Removes the list on the server and confirms with a dialog; myAccountLists and the adapter
     * are not edited here.
     */
    private void deleteAccountList(final MyAccountList deleteList) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (this.getView() != null)
            ((ViewGroup) this.getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AccountListManager.getSharedInstance().removeList(deleteList, new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {
                loadingView.close();
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(),
                                                               "Liste supprimée",
                                                               "Votre liste a bien été supprimée.",
                                                               null);
                }
            }

            @Override
            public void failure(BREDError e) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(e);
                }
            }
        });
    }

    /**
     * A non-null list becomes the manager's current list for editing; null clears it so the next
     * screen starts a new list.
     */
    private void showList(MyAccountList myAccountList) {
        if (myAccountList != null) {
            AccountListManager.getSharedInstance().setCurrentAccountList(myAccountList);
        } else {
            AccountListManager.getSharedInstance().clearCurrentList();
        }

        SelectableAccountList listFragment = new SelectableAccountList();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Adding to the back stack lets Back return to this fragment. commitAllowingStateLoss lets
        // the replace go through even after the activity has saved its state, at the cost of that
        // transaction not being restored.
        transaction.addToBackStack("création d'une liste");
        transaction.replace(R.id.content_frame, listFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Single-layout adapter that keeps its own ArrayList of the same item objects, so flag changes
     * made in setFavorite show after notifyDataSetChanged.
     */
    private class MyAccountListAdapter extends BaseAdapter {
        private ArrayList<MyAccountList> mData = new ArrayList<>();

        private LayoutInflater inflater;

        public MyAccountListAdapter(Context context) {
            if(context != null)
                inflater = LayoutInflater.from(context);
        }

        /**
         * Clearing first means null input yields an empty list rather than keeping the old rows.
         */
        public void setItems(List<MyAccountList> items) {
            this.mData.clear();
            if (items != null)
                this.mData.addAll(items);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.mData.size();
        }

        @Override
        public int getViewTypeCount() {
            return this.mData.size() + 5;
        }

        public MyAccountList getItem(int position) {
            return this.mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as id, so ids are not stable across setItems calls.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses type 0, the only case handled in getView.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyAccountList item = getItem(position);
            int type = getItemViewType(position);

            // A recycled convertView is reused as is; only a missing one is inflated.
            if (convertView == null) {
                switch (type) {
                    case 0:
                        convertView = this.inflater.inflate(R.layout.list_item, parent, false);
                        break;
                }
            }

            // Populate the data into the template view using the data object
            switch (type) {
                case 0:
                    TextView nameTextView = ViewHolder.get(convertView, R.id.nameTextView);
                    TextView subtitleTextView = ViewHolder.get(convertView, R.id.subtitleTextView);

                    nameTextView.setText(item.libelle);

                    // Example: taille 1 gives "1 compte", 3 gives "3 comptes" and 0 gives "0
                    // compte", since only values above 1 take the plural.
                    int mapSize = item.taille;
                    String detailMap = "" + mapSize;
                    detailMap = ((mapSize > 1) ? detailMap + " comptes" : detailMap + " compte");
                    subtitleTextView.setText(detailMap);

                    ImageButton favButton = ViewHolder.get(convertView, R.id.favButton);
                    if (item.defaultList) {
                        favButton.setImageResource(R.drawable.img_favori_couleur);
                    } else {
                        favButton.setImageResource(R.drawable.img_favori);
                    }
                    // Listeners are reset on every bind so a recycled row acts on its current
                    // item; the favorite button toggles by sending the opposite of the current
                    // flag.
                    favButton.setOnClickListener((view) ->
                            setFavorite(item, ! item.defaultList)
                    );

                    ImageButton editButton = ViewHolder.get(convertView, R.id.editButton);
                    editButton.setOnClickListener((view) ->
                            editAccountList(item)
                    );

                    ImageButton deleteButton = ViewHolder.get(convertView, R.id.deleteButton);
                    // Delete asks for confirmation first; only the positive button calls
                    // deleteAccountList.
                    deleteButton.setOnClickListener((view) ->
                            AlertDialogBuilder.createCancelableAlertDialog(getActivity(),
                                                                           "Suppression",
                                                                           "Êtes-vous sûr de vouloir supprimer cette liste ?",
                                                                           "Supprimer",
                                                                           (dialog, which) -> {
                                                                               deleteAccountList(item);
                                                                           })
                    );

                    // The list with id "0" hides edit and delete; every other list shows them, also
                    // on a recycled row.
                    if("0".equalsIgnoreCase(item.id)) {
                        // liste default Ne peuvent pas être modifiées ni supprimées
                        editButton.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                    } else {
                        editButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                    }

                    break;
            }

            return convertView;
        }
    }

}
