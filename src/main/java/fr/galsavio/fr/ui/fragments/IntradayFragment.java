/*
 * Shows, for one company entity at a time, the cumulative operations of each account for one of
 * three periods: history, today or upcoming. A period button sets intradayTime, restyles the
 * buttons and calls getOperations, which fetches every entity through IntradayManager and passes
 * the list to loadEntities. loadEntities fills the entity combo and calls showOperationsForEntity,
 * which flattens the chosen entity into header, cumulative and total rows for IntradayAdapter. The
 * search box filters those same rows, and tapping a cumulative row opens IntradayDetailFragment.
 * currentIntradayEntities and currentIntradayEntityId hold the fetched data and the selection, so
 * a recreated view redisplays the last entity without fetching again.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.IntradayManager;
import fr.galsavio.fr.data.models.Intraday.IntradayAccount;
import fr.galsavio.fr.data.models.Intraday.IntradayCumule;
import fr.galsavio.fr.data.models.Intraday.IntradayEntity;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class IntradayFragment extends BREDFragment {

    /**
     * The period drives the fetch code, which button is highlighted and how row dates are worded;
     * it starts on today.
     */
    private IntradayManager.IntradayTime intradayTime = IntradayManager.IntradayTime.Intraday_DAY; // Signifie "aujourd'hui"

    private BREDCompoundCombo entityButton;

    // ListView adaptation
    private IntradayAdapter adapter;

    private TextView noIntradayTextView;
    private AppCompatButton historyButton, todayButton, timelineButton;
    /**
     * Stays null until the first successful fetch; onStart uses that null to decide whether a
     * fetch is needed.
     */
    private List<IntradayEntity> currentIntradayEntities;

    // Gestion de l'intraday actuellement affiché
    private String currentIntradayEntityId;

    /**
     * Shared by the three period buttons: each branch sets the period, restyles the buttons, then
     * refetches. The button for the active period is disabled by udpateTimeButtons, so tapping it
     * again does not refetch.
     */
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == historyButton && !historyButton.isSelected()) {
                intradayTime = IntradayManager.IntradayTime.Intraday_HISTORY;
                udpateTimeButtons(intradayTime);
                getOperations();
            } else if (v == todayButton && !todayButton.isSelected()) {
                intradayTime = IntradayManager.IntradayTime.Intraday_DAY;
                udpateTimeButtons(intradayTime);
                getOperations();
            } else if (v == timelineButton && !timelineButton.isSelected()) {
                intradayTime = IntradayManager.IntradayTime.Intraday_NEXT;
                udpateTimeButtons(intradayTime);
                getOperations();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intraday, container, false);

        TextView currentDateTextView = (TextView) v.findViewById(R.id.currentDateTextView);
        // Today's date as two-digit day, two-digit month and four-digit year, appended after the "
        // du " label.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
        currentDateTextView.setText(" du " + date);

        historyButton = (AppCompatButton) v.findViewById(R.id.historyButton);
        todayButton = (AppCompatButton) v.findViewById(R.id.todayButton);
        timelineButton = (AppCompatButton) v.findViewById(R.id.timelineButton);

        historyButton.setOnClickListener(timeClickListener);
        todayButton.setOnClickListener(timeClickListener);
        timelineButton.setOnClickListener(timeClickListener);

        entityButton = v.findViewById(R.id.entityButton);
        // The combo values are built from currentIntradayEntities in the same order, so the combo
        // index is also the list index.
        entityButton.setComboListener(index -> {
            showOperationsForEntity(currentIntradayEntities.get(index));
        });

        noIntradayTextView = v.findViewById(R.id.noIntradayTextView);

        // Construction de la listView
        adapter = new IntradayAdapter(getContext());
        ListView listView = v.findViewById(R.id.intradayListView);
        listView.setAdapter(adapter);

        // Only cumulative rows react to taps. Their account is the nearest header above them: for
        // rows [A, c1, total, B, c3, total], tapping index 4 walks back to index 3 and finds B.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Object o = adapter.getItem(i);
            if (o instanceof IntradayCumule) {
                Poste poste = adapter.getPreviousPoste(i).identPoste;
                IntradayCumule cumule = (IntradayCumule) o;

                showDetailedIntradays(poste, cumule);
            }

        });

        // Construction de la searchView
        SearchView searchView = (SearchView) v.findViewById(R.id.searchView);
        // The search view starts expanded, so the field is visible at once, but without focus, so
        // the keyboard does not open on entry.
        searchView.setQueryHint("Numéro ou intitulé de compte");
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query restores the full list of the selected entity. Any other text
                // filters it on each keystroke.
                if (s == null || "".equalsIgnoreCase(s)) {
                    showOperationsForEntity(getCurrentIntradayEntity());
                } else {
                    doSearch(s);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happened as the text changed.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Chargement des opérations si nécessaire
        if (currentIntradayEntities == null) {
            // On the first start this simulates a tap on today, which sets the period, styles the
            // buttons and fetches. When entities are already cached, only the combo, the list and
            // the button styles are rebuilt.
            todayButton.performClick();
        } else {
            loadEntities();
            udpateTimeButtons(intradayTime);
        }
    }

    /**
     * Maps the period to its request code, overlays a loading view on the fragment's root view,
     * and fetches asynchronously. The loading view is closed on success and on failure alike. A
     * failure is reported through the hosting BREDActivity's error manager, and only while the
     * fragment is still attached.
     */
    private void getOperations() {
        String code = IntradayManager.IntradayTime.getCode(intradayTime);
        final LoadingView loadingView = new LoadingView(getActivity());

        // getView is null when the view is not created or already destroyed. The fetch still runs,
        // just without an overlay.
        if(getView() !=null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        new IntradayManager().getTotalIntradays(code, new Callback<List<IntradayEntity>>() {
            @Override
            public void success(List<IntradayEntity> intradays) {
                loadingView.close();
                // The result is cached even if loadEntities then returns early because the
                // fragment is detached, so the next onStart can display it.
                currentIntradayEntities = intradays;
                loadEntities();
            }

            @Override
            public void failure(BREDError error) {

                loadingView.close();

                // Affichage des erreurs
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * A null or empty entity list changes nothing, so the combo and list keep what they showed
     * before. Otherwise it selects the entity whose idPM equals currentIntradayEntityId, ignoring
     * case, or index 0 when there is none. For ids [X, Y, Z] and a current id of "y", the index is
     * 1. The loop does not stop at a match, so among duplicate ids the last one wins.
     */
    private void loadEntities() {
        if (getActivity() == null) {
            return;
        }

        if (currentIntradayEntities != null && currentIntradayEntities.size() > 0) {

            ArrayList<String> values = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < currentIntradayEntities.size(); i++) {
                IntradayEntity intradayEntity = currentIntradayEntities.get(i);
                values.add(intradayEntity.raisonSociale);
                if (currentIntradayEntityId != null && currentIntradayEntityId.equalsIgnoreCase(intradayEntity.idPM)) {
                    index = i;
                }
            }

            entityButton.setValues(values);
            entityButton.setSelectedIndex(index);

            showOperationsForEntity(currentIntradayEntities.get(index));
        }
    }

    /**
     * Each account contributes its header, then its cumulative rows if it has any, then its total
     * (montantTotalOperations). The adapter tells these rows apart by type. Storing idPM here
     * makes later reloads and searches target this entity.
     */
    private void showOperationsForEntity(IntradayEntity entity) {
        if (entity == null) {
            return;
        }
        currentIntradayEntityId = entity.idPM;

        // Construction de la liste
        List<Object> intradays = new ArrayList<>();
        for (IntradayAccount account : entity.cumulParPoste) {
            intradays.add(account);

            if (account.intradaysCumules != null) {
                intradays.addAll(account.intradaysCumules);
            }

            intradays.add(account.montantTotalOperations);
        }

        // Peuplage de la liste
        adapter.setItems(intradays);

        // Affichage du TextView adapté
        if (intradays.size() == 0) {
            // The empty message appears only when the entity has no accounts at all, because each
            // account adds at least a header and a total.
            noIntradayTextView.setVisibility(View.VISIBLE);
        } else {
            noIntradayTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds rows from the selected entity only, and does nothing without one. An account whose
     * intitule or libelle contains the query, ignoring case, is kept whole. Otherwise only its
     * matching cumulative rows are kept, wrapped in its header and total. Accounts with no match
     * are dropped.
     */
    private void doSearch(String s) {
        IntradayEntity selectedEntity = getCurrentIntradayEntity();

        if (s == null || selectedEntity == null) {
            return;
        }

        List<Object> searchResult = new ArrayList<>();

        for (IntradayAccount account : selectedEntity.cumulParPoste) {
            if (account.identPoste.intitule.toLowerCase().contains(s.toLowerCase()) || account.identPoste.libelle.toLowerCase().contains(s.toLowerCase())) {

                searchResult.add(account);
                if (account.intradaysCumules != null) {
                    searchResult.addAll(account.intradaysCumules);
                }
                searchResult.add(account.montantTotalOperations);

            } else if (account.intradaysCumules != null) {
                // Ensures the header is added once, before the account's first matching cumulative
                // row, and that the total follows only when at least one row matched.
                boolean header = false;

                for (IntradayCumule c : account.intradaysCumules) {

                    // Tests sur les opérations
                    boolean theBigbreaker = false;

                    try {
                        // This tests the amount's String.valueOf form, not the formatted money
                        // text. For a double amount of 1500.0 that is "1500.0", so "1500" matches
                        // but "1 500" does not.
                        boolean contentAsInt = String.valueOf(c.montantOperationCumule).contains(s);
                        theBigbreaker = contentAsInt;
                    } catch (Exception e) {

                    }

                    // A row matches on its operation label, ignoring case, or on its amount text.
                    if (c.libelleTypeOperation.toLowerCase().contains(s.toLowerCase()) || theBigbreaker) {
                        if (!header) {
                            searchResult.add(account);
                            header = true;
                        }

                        searchResult.add(c);
                    }
                }

                if (header) {
                    searchResult.add(account.montantTotalOperations);
                }

            }
        }

        adapter.setItems(searchResult);
    }

    /**
     * Swaps content_frame for the detail fragment, passing the period, account and cumulative row
     * as serializable arguments. The back-stack entry lets Back return here.
     * commitAllowingStateLoss lets the commit go through even after the activity has saved its
     * state.
     */
    private void showDetailedIntradays(Poste poste, IntradayCumule cumule) {
        Fragment fragment = new IntradayDetailFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.addToBackStack("Detail d'un type d'opération");

        Bundle args = new Bundle();
        args.putSerializable("intraday_time", intradayTime);
        args.putSerializable("poste", poste);
        args.putSerializable("intraday_cumule", cumule);
        fragment.setArguments(args);

        ft.replace(R.id.content_frame, fragment);

        ft.commitAllowingStateLoss();
    }

    /**
     * For each period, exactly one button is disabled and red, and the other two are enabled and
     * grey. Being disabled is what stops the active button from refetching when tapped again.
     */
    private void udpateTimeButtons(IntradayManager.IntradayTime time) {
        switch (time) {
            // L'utilisateur a cliqué sur le bouton 'Historique'
            case Intraday_HISTORY:

                historyButton.setEnabled(false);
                historyButton.setBackgroundResource(R.drawable.custom_rounded_red_button);

                todayButton.setEnabled(true);
                todayButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

                timelineButton.setEnabled(true);
                timelineButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
                break;

            case Intraday_DAY:
                historyButton.setEnabled(true);
                historyButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

                todayButton.setEnabled(false);
                todayButton.setBackgroundResource(R.drawable.custom_rounded_red_button);

                timelineButton.setEnabled(true);
                timelineButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);
                break;

            case Intraday_NEXT:
                historyButton.setEnabled(true);
                historyButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

                todayButton.setEnabled(true);
                todayButton.setBackgroundResource(R.drawable.custom_roundedgreybutton);

                timelineButton.setEnabled(false);
                timelineButton.setBackgroundResource(R.drawable.custom_rounded_red_button);

                break;
        }

    }

    /**
     * Resolves the stored id against the cached list, ignoring case. It returns null when there is
     * no id, no list or no match, and every caller then skips its work.
     */
    private IntradayEntity getCurrentIntradayEntity() {
        // Si l'identifiant de l'entité n'a pas été précisé ou que la liste d'entités est inexistante
        if (currentIntradayEntityId == null || currentIntradayEntities == null) {
            return null;
        }

        // Récupération de l'entité actuellement sélectionnée (via son identifiant)
        for (IntradayEntity entity : currentIntradayEntities) {
            if (currentIntradayEntityId.equalsIgnoreCase(entity.idPM)) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Backs the ListView with one flat, mixed list of account headers, cumulative rows and totals,
     * in the order built by showOperationsForEntity or doSearch.
     */
    private class IntradayAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Object> mData = new ArrayList<>();

        public IntradayAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Copies the items into its own list, so later changes to the caller's list do not reach
         * the view, then triggers a redraw.
         */
        public void setItems(List<Object> items) {
            mData.clear();
            mData.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Scans backward from index, inclusive, to the nearest account header. It returns null for
         * an index past the end, or when no header precedes it; a negative index skips the loop
         * and also returns null.
         */
        public IntradayAccount getPreviousPoste(int index) {
            if (index >= mData.size()) {
                return null;
            }

            IntradayAccount account = null;

            for (int i = index; i >= 0; i--) {
                if (mData.get(i) instanceof IntradayAccount) {
                    account = (IntradayAccount) mData.get(i);
                    break;
                }
            }

            return account;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Type 0 is an account, type 1 a cumulative row, and type 2 anything else, which is the
         * total amount. The count of 3 below must stay in step so recycled views match their
         * layouts.
         */
        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);

            if (o instanceof IntradayAccount) {
                return 0;
            } else if (o instanceof IntradayCumule) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            Object o = getItem(i);
            int type = getItemViewType(i);

            // A new view is inflated only when no recycled one is given. Because of the view
            // types, a recycled view already has the layout for this row.
            if (view == null) {
                switch (type) {
                    case 0: // IntradayAccount
                        view = inflater.inflate(R.layout.intraday_account_item, viewGroup, false);
                        break;

                    case 1: // IntradayCumule
                        view = inflater.inflate(R.layout.intraday_operation_type_item, viewGroup, false);
                        break;

                    case 2: // Montant total du compte
                        view = inflater.inflate(R.layout.intraday_total_item, viewGroup, false);
                        break;
                }
            }

            switch (type) {
                case 0: // IntradayAccount
                    IntradayAccount account = (IntradayAccount) o;
                    TextView accountTextView = ViewHolder.get(view, R.id.accountTextView);
                    TextView accountNumberTextView = ViewHolder.get(view, R.id.accountNumberTextView);

                    accountTextView.setText(account.identPoste.intitule);
                    // Renders as "N°", the formatted account number, " - ", then the account
                    // label.
                    accountNumberTextView.setText("N°" + account.identPoste.numeroFormate + " - " + account.identPoste.libelle);
                    break;

                case 1: // IntradayCumule
                    IntradayCumule cumule = (IntradayCumule) o;
                    TextView operationTypeTextView = ViewHolder.get(view, R.id.operationTypeTextView);
                    TextView numberOfOperationTextView = ViewHolder.get(view, R.id.numberOfOperationTextView);
                    TextView operationTypeAmountTextView = ViewHolder.get(view, R.id.amountTextView);

                    operationTypeTextView.setText(cumule.libelleTypeOperation);

                    // Gestion de l'affichage (pluriel / singulier)
                    String nbOperation = cumule.nombreOperationCumule < 2 ? cumule.nombreOperationCumule + " opération" : cumule.nombreOperationCumule + " opérations";
                    String second = null;

                    // Today's rows show the update time in hours and minutes, such as " à 14h05".
                    // History and upcoming rows show the update date instead.
                    switch (intradayTime) {
                        case Intraday_DAY:
                            second = " à " + DateFormatter.format("HH'h'mm", cumule.dateMaj);
                            break;
                        case Intraday_HISTORY:
                        case Intraday_NEXT:
                            second = " le " + DateFormatter.format("dd/MM/yyyy", cumule.dateMaj);
                            break;
                    }

                    numberOfOperationTextView.setText(nbOperation + second);

                    operationTypeAmountTextView.setText(SommeNumberFormat.formatMoney(cumule.montantOperationCumule) + " " + cumule.codeDevise);
                    // Zero and positive amounts are black, negative amounts red.
                    if (cumule.montantOperationCumule >= 0) {
                        operationTypeAmountTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    } else {
                        operationTypeAmountTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    }
                    break;

                case 2: // Montant total
                    // Total rows are boxed Doubles and are always labelled with the euro sign,
                    // whereas cumulative rows use their own codeDevise.
                    Double d = (Double) o;
                    TextView totalAmountTextView = ViewHolder.get(view, R.id.amountTextView);

                    totalAmountTextView.setText(SommeNumberFormat.formatMoney(d) + " €");
                    if (d >= 0) {
                        totalAmountTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    } else {
                        totalAmountTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    }
                    break;
            }

            return view;
        }
    }
}
