/*
 * Shows the user's legal entities as an expandable list and, for entities not yet subscribed to
 * electronic statements, runs a subscription flow. On start the list is fetched through
 * SafeBoxManager, or rebuilt from the cached corporationList when it is non-empty, and handed to
 * CorporationAdapter. The adapter interleaves the accounts of at most one expanded entity after
 * that entity's row. Tapping a subscribed entity toggles its expansion, and tapping one of its
 * accounts opens SafeEntityFolderFragment. Tapping an unsubscribed row fetches the eligible
 * entities and chains three dialogs: select entities, confirm the request, then a confirmation
 * screen shown after the subscribe call succeeds, which also reloads the list.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SafeBoxManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.data.models.ReleveCorporationResponse;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.Subscription.SubscriptionReleveDialogFragment;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.SubscriptionView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SafeEntityFragment extends BREDFragment {

    /**
     * Shown when the fetch returns no entities; its text is replaced by the server's informational
     * message when one is given.
     */
    private TextView noAccountTextView;
    /**
     * Checked and cleared in onStart, so the subscription flow is started at most once per time
     * the flag is set, and only when a user is present.
     */
    public boolean shouldPresentReleveSubscription;
    /**
     * Holds the same entities, in the same order, as the adapter's data, since the adapter is
     * filled from this list. The click handler relies on this to map the adapter's open index and
     * clicked items back to entities.
     */
    private List<Corporation> corporationList = new ArrayList<>();

    private CorporationAdapter adapter;

    /**
     * Flattens entities and the accounts of the single expanded entity into one list: entity rows
     * use view type 0 and account rows use view type 1.
     */
    public class CorporationAdapter extends BaseAdapter {

        private ArrayList<Corporation> mData = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * Index into mData of the expanded entity, or -1 when none is expanded.
         */
        private int openCorportationIndex = -1;

        public CorporationAdapter(Context context) {
            if (context != null) {
                this.inflater = LayoutInflater.from(context);
            }
        }

        /**
         * Copies the given items so later changes to the caller's list do not reach the adapter,
         * then refreshes the list view.
         */
        public void setItems(List<Corporation> mItems) {
            mData.clear();
            mData.addAll(mItems);
            notifyDataSetChanged();
        }

        /**
         * Toggles expansion: passing the index that is already open collapses it to -1, and any
         * other index opens that one. It does not notify the list, so callers must follow with
         * notifyDataSetChanged or setItems.
         */
        public void setOpenCorportationIndex(int openCorportationIndex) {
            if (this.openCorportationIndex == openCorportationIndex) {
                this.openCorportationIndex = -1;
            } else {
                this.openCorportationIndex = openCorportationIndex;
            }
        }

        public int getOpenCorportationIndex() {
            return this.openCorportationIndex;
        }

        /**
         * Anything that is not an Account, including a null item, is treated as an entity row.
         */
        public int getItemViewType(int position) {
            Object object = getItem(position);
            if (object instanceof Account) {
                return 1;
            }
            if (object instanceof Corporation) {
                return 0;
            }
            return 0;
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * When an entity is expanded, its account count is added to the row count. For example, 3
         * entities with entity 1 open and holding 2 accounts give 5 rows.
         */
        public int getCount() {
            if (openCorportationIndex >= 0)
                return mData.size() + (mData.get(openCorportationIndex)).getComptes().size();
            return mData.size();
        }

        /**
         * Maps a flat position back to an entity or account. With 3 entities, index 1 open and 2
         * accounts: positions 0 and 1 are entities 0 and 1. Positions 2 and 3 are accounts 0 and
         * 1, computed as position minus 1 minus 1. Position 4 is entity 4 minus 2, which is entity
         * 2. Position 5, equal to the 3 entities plus 2 accounts, returns null.
         */
        public Object getItem(int position) {
            if (openCorportationIndex == -1 && position == mData.size()) {
                return null;
            }
            if (openCorportationIndex >= 0) {
                if (position <= openCorportationIndex) {
                    return mData.get(position);
                } else if (position <= openCorportationIndex + mData.get(openCorportationIndex).getComptes().size()) {
                    return mData.get(openCorportationIndex).getComptes().get(position - openCorportationIndex - 1);
                } else if (position == mData.size() + mData.get(openCorportationIndex).getComptes().size()) {
                    return null;
                } else {
                    return mData.get(position - mData.get(openCorportationIndex).getComptes().size());
                }
            } else {
                return mData.get(position);
            }
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            int type = getItemViewType(position);

            if (convertView == null) {
                switch (type) {
                    case 0:
                        convertView = this.inflater.inflate(R.layout.corporation_item, parent, false);
                        break;
                    case 1:
                        convertView = this.inflater.inflate(R.layout.account_white_item, parent, false);
                        break;
                    default:
                        convertView = this.inflater.inflate(R.layout.selectable_blank_item, parent, false);
                        break;
                }
            }

            if (type == 0) {
                Corporation corporation = (Corporation) item;
                TextView nameTextView = ViewHolder.get(convertView, R.id.nameTextView);
                TextView openIndicationImage = (BredAppCompatTextViewV5) ViewHolder.get(convertView, R.id.openIndicationImage);
                nameTextView.setText(corporation.getRaisonSociale());

                // The entity row gets one glyph when it is the expanded one and another when
                // collapsed. Because the open entity sits at its own mData index in the flat list,
                // comparing its index to the position is valid.
                if (openCorportationIndex == position) {
                    openIndicationImage.setText("\uF078");
                } else {
                    openIndicationImage.setText("\uF054");
                }
                // The row background distinguishes entities already subscribed to electronic
                // statements from those that are not.
                if (corporation.isSouscriptionReleveElectroniqueEffectuee()) {
                    convertView.setBackgroundResource(R.color.bred_blue);
                } else {
                    convertView.setBackgroundResource(R.color.light_bred_blue);
                }
            } else if (type == 1) {
                Account account = (Account) item;
                TextView nameTextView = ViewHolder.get(convertView, R.id.nameTextView);
                TextView accountNumberTextView = ViewHolder.get(convertView, R.id.accountNumberTextView);
                nameTextView.setText(account.intitule);
                accountNumberTextView.setText("Compte n\u00b0" + account.numeroFormate);
                // Account rows only exist while an entity is expanded, and getItem at the open
                // index always returns that entity. The account background therefore follows its
                // parent entity's subscription state.
                if (((Corporation)getItem(getOpenCorportationIndex())).isSouscriptionReleveElectroniqueEffectuee()) {
                    convertView.setBackgroundResource(R.color.white);
                } else {
                    convertView.setBackgroundResource(R.color.light_grey);
                }
            }

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_safe_mandataire, container, false);

        noAccountTextView = view.findViewById(R.id.noAccountTextView);

        ListView mListView = (ListView) view.findViewById(R.id.account_list);
        // The adapter is created per view, so onStart must refill it with setItems each time the
        // view is recreated.
        this.adapter = new CorporationAdapter(getActivity());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener((parent, clickedView, position, id) -> {
            Object item = adapter.getItem(position);

            if (item instanceof Account) {
                // Accounts are only visible under the expanded entity, so the open index
                // identifies the account's owner in corporationList.
                Corporation corporation = corporationList.get(adapter.getOpenCorportationIndex());
                if (corporation.isSouscriptionReleveElectroniqueEffectuee()) {
                    SafeEntityFolderFragment safeEntityFolderFragment =
                            SafeEntityFolderFragment.newInstance(corporation, ((Account)item));
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The folder fragment is added on top of content_frame rather than replacing
                    // it, and it is pushed to the back stack so Back returns to this list.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.addToBackStack("Sous dossier e-releve mandataire");
                    transaction.add(R.id.content_frame, safeEntityFolderFragment);
                    transaction.commit();
                } else {
                    presentSubscriptionReleve();
                }
            } else if (item instanceof Corporation) {
                if (((Corporation) item).isSouscriptionReleveElectroniqueEffectuee()) {
                    // indexOf matches the clicked entity against corporationList, which gives the
                    // same index as in the adapter because both hold the same order. Clicking the
                    // open entity again collapses it.
                    int openCorporationIndex = corporationList.indexOf(item);
                    adapter.setOpenCorportationIndex(openCorporationIndex);
                    adapter.notifyDataSetChanged();
                } else {
                    presentSubscriptionReleve();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // After a back navigation the view is rebuilt but the field keeps the earlier result. In
        // that case the list is reused instead of refetched.
        if (corporationList == null || corporationList.size() == 0) {
            getAccountsByPM();
        } else {
            // A lone entity is auto-expanded. The index is set before setItems so that setItems'
            // notification draws the expanded state.
            if (corporationList.size() == 1) {
                adapter.setOpenCorportationIndex(0);
            }
            adapter.setItems(corporationList);
        }

        if (shouldPresentReleveSubscription && UserManager.getUser() != null) {
            presentSubscriptionReleve();
            shouldPresentReleveSubscription = false;
        }
    }

    /**
     * Overlays a loading view on the fragment's root, if the view exists, for the duration of the
     * request. The callbacks check getActivity first, so a response arriving after the fragment is
     * detached changes no UI.
     */
    private void getAccountsByPM() {
        LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        SafeBoxManager manager = new SafeBoxManager();
        manager.getAccountsByPM(new Callback<ReleveCorporationResponse>() {
            @Override
            public void success(ReleveCorporationResponse response) {
                loadingView.close();
                if (getActivity() != null) {
                    if (response != null && response.pmsComptes != null && response.pmsComptes.size() != 0) {
                        noAccountTextView.setVisibility(View.GONE);
                        // The cached list is replaced before setItems, keeping corporationList and
                        // the adapter in the same order for the click handler.
                        corporationList = response.pmsComptes;

                        if (response.pmsComptes.size() == 1) {
                            adapter.setOpenCorportationIndex(0);
                        }
                        adapter.setItems(response.pmsComptes);
                    } else {
                        noAccountTextView.setVisibility(View.VISIBLE);

                        // An empty or missing list leaves the default no-account text unless the
                        // server sent a non-empty message.
                        if (response != null) {
                            if (response.messageInformationUtilisateur != null && !"".equalsIgnoreCase(response.messageInformationUtilisateur)) {
                                noAccountTextView.setText(response.messageInformationUtilisateur);
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Fetches the entities eligible for subscription before showing the selection dialog. An empty
     * or null result just removes the loading view and shows nothing.
     */
    private void presentSubscriptionReleve() {
        FragmentActivity activity = getActivity();

        LoadingView loadingView = new LoadingView(activity);
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        SafeBoxManager.retrieveEFlashSubscriptionPMs(new Callback<List<Corporation>>() {
            @Override
            public void success(List<Corporation> corporations) {
                loadingView.close();
                if (getActivity() != null && corporations != null && corporations.size() > 0) {
                    showSubscriptionReleveDialog(corporations);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * First screen of the three-step flow, passed step 0 of 3. It lists the eligible entities for
     * selection, and the "Souscrire" button reads what the user picked.
     */
    private void showSubscriptionReleveDialog(List<Corporation> availableCorporations) {
        if (getActivity() != null) {
            SubscriptionReleveDialogFragment releveDialogFragment = new SubscriptionReleveDialogFragment(getActivity());
            releveDialogFragment.setValues(
                    getResources().getString(R.string.subscription_eflash_title),
                    "R\u00c9CAPITULATIF DE VOS AVANTAGES",
                    0,
                    3,
                    R.drawable.img_safebox_subscription_1,
                    "<BR/><center><font face='Verdana' style='font-size: 14px;color:rgb(74,108,153);'>PRATIQUE, RAPIDE ET GRATUIT<BR/><BR/></font></center><font face='Verdana' style='font-size: 14px;'>Le relev\u00e9 \u00e9lectronique remplace \u00e0 l'identique celui que vous recevez par la poste. Vous pouvez donc en disposer plus rapidement.<BR/><BR/>Une fois l'adh\u00e9sion au service effectu\u00e9e, vous retrouvez imm\u00e9diatement un historique des 24 derniers mois. Il s'enrichit au fur et \u00e0 mesure de vos nouveaux relev\u00e9s.<BR/><BR/>Les relev\u00e9s sont consultables et t\u00e9l\u00e9chargeables pendant une dur\u00e9e de 10 ans \u00e0 compter de leur mise \u00e0 disposition.<BR/><BR/>Vous faites un geste pour l'environnement et stockez moins de papier.<BR/><BR/>Vous pouvez \u00e0 tout moment revenir au relev\u00e9 papier.</font>",
                    availableCorporations);

            AlertDialogBuilder.createViewAlertDialog(getActivity(), releveDialogFragment, "Souscrire", (dialog, which) -> {
                List<Corporation> selectedCorporation = releveDialogFragment.getSelectedCorporation();
                // With nothing selected, the same dialog is built again with the same entities and
                // an alert asking for at least one entity is shown, so the flow does not advance.
                if (selectedCorporation.size() == 0) {
                    showSubscriptionReleveDialog(availableCorporations);
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Vous devez s\u00e9lectionner au moins une entit\u00e9 pour poursuivre la souscription.", null);
                } else {
                    askSubscriptionRelevePMs(selectedCorporation);
                }
            }).show();
        }
    }

    /**
     * Second screen, step 1 of 3. It shows the chosen entity names and the terms, and the
     * "Valider" button triggers the subscribe request.
     */
    private void askSubscriptionRelevePMs(List<Corporation> selectedCorporation) {
        if (getActivity() != null) {
            String corporationNames = "";
            for (Corporation corporation : selectedCorporation) {
                // Each name is trimmed and preceded by an HTML line break, so every entity appears
                // on its own line inside the centered block.
                corporationNames += "<BR/>" + corporation.getRaisonSociale().trim();
            }

            String text = "<BR/><font face='Verdana' style='font-size: 14px;'>J\u2019opte pour recevoir gratuitement mes relev\u00e9s de compte au format \u00e9lectronique pour la ou les entit\u00e9s suivantes :<center>"+ corporationNames+ "</center><BR/><li>J\u2019ai bien not\u00e9 que mes relev\u00e9s de compte \u00e9lectroniques remplacent \u00e0 l'identique mes relev\u00e9s bancaires actuels adress\u00e9s par courrier postal et qu'ils ont la m\u00eame valeur juridique.</li><BR/><li>J'acc\u00e8de imm\u00e9diatement \u00e0 mes relev\u00e9s des 24 derniers mois.</li><BR/><li>Mon prochain relev\u00e9 \u00e9lectronique sera mis \u00e0 ma disposition \u00e0 la date habituelle d'envoi du relev\u00e9 de compte sous format papier.</li><BR/><li>Mes relev\u00e9s sont consultables et t\u00e9l\u00e9chargeables pendant une dur\u00e9e de 10 ans \u00e0 compter de leur mise \u00e0 disposition.</li></font>";

            SubscriptionView subscriptionView = new SubscriptionView(getActivity());
            subscriptionView.setValues(getResources().getString(R.string.subscription_eflash_title),
                    "VALIDER VOTRE DEMANDE",
                    1,
                    3,
                    R.drawable.img_safebox_subscription_2,
                    text);

            AlertDialogBuilder.createViewAlertDialog(getActivity(), subscriptionView, "Valider", (dialog, which) -> subscribeRelevePMs(selectedCorporation)).show();
        }
    }

    /**
     * Sends the identifiers of the selected entities in a single request, overlaying a loading
     * view on the fragment's root while it runs.
     */
    private void subscribeRelevePMs(List<Corporation> selectedCorporation) {
        LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        List<String> pmIds = new ArrayList<>();
        for (Corporation corporation : selectedCorporation) {
            pmIds.add(corporation.getIdPM());
        }

        SafeBoxManager manager = new SafeBoxManager();
        manager.subscribeRelevePMs(pmIds, new Callback<Boolean> () {
            @Override
            public void success(Boolean corporations) {
                loadingView.close();
                if (getActivity() != null) {
                    SubscriptionView subscriptionView = new SubscriptionView(getActivity());
                    // Third screen, step 2 of 3. It only confirms the subscription, and the dialog
                    // is created with no button label or listener.
                    subscriptionView.setValues(getResources().getString(R.string.subscription_eflash_title),
                            "CONFIRMATION",
                            2,
                            3,
                            R.drawable.img_safebox_subscription_3,
                            "<BR/><center><font face='Verdana' style='font-size: 14px;color:rgb(74,108,153);'>VOUS AVEZ TERMIN\u00c9 VOTRE SOUSCRIPTION, VOTRE CONTRAT EST BIEN ENREGISTR\u00c9<BR/><BR/></font></center>"
                                    + "<BR/><font face='Verdana' style='font-size: 14px;'>");
                    AlertDialogBuilder.createViewAlertDialog(getActivity(), subscriptionView, null, null).show();

                    // Reloading the entities picks up their new subscription state, so their rows
                    // change background and become expandable.
                    getAccountsByPM();
                }
            }

            @Override
            public void failure(BREDError error) {
                // The loading view is removed first so it does not stay over the list when the
                // request fails.
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }
}
