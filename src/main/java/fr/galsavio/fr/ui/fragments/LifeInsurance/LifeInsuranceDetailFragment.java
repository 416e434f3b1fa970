/*
 * Shows the detail screen of a life insurance holding, either for one selected contract or, when
 * no contract is selected, only a header with the holding's total. onCreate picks the holding and
 * contract, onCreateView builds the list and header views, and onStart fills the header and then
 * starts a chain of network calls. Each call is made from the previous call's success callback and
 * stores its result in a field. Only when the last call succeeds does updataView turn those fields
 * into typed rows for the inner adapter. Any failure along the way hides the loading view and
 * passes the error to the hosting activity's error manager.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActe;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActeItem;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetailOperations;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurancePeriodicite;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleve;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleveDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVPActuel;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersement;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.LifeInsuranceDetailItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment whose fields are filled step by step by the loading chain and read together once, at
 * the end, by updataView.
 */
public class LifeInsuranceDetailFragment extends BREDFragment{

    public static String KEY_ACCOUNT_NUMBER = "account_number";
    /**
     * Bundle key for a serializable LifeInsurance; when the entry is missing or null, onCreate
     * falls back to the user's selected holding.
     */
    public static String KEY_LIFE_INSURANCE = "life_insurance";

    /**
     * Holding shown in the header; its titulaire is used in both header modes.
     */
    private LifeInsurance mLifeInsurance;
    /**
     * Selected contract; when null the screen stays in total mode and loadData makes no request.
     */
    private LifeInsuranceContract mLifeInsuranceContract;
    /**
     * Result of the first request; updataView reads its contrat fields without a null check, so
     * rows can only be built after it is set.
     */
    private LifeInsuranceDetail lifeInsuranceDetail;
    /**
     * Result of the second request; only its effective date is used, read at the start of
     * updataView.
     */
    private LifeInsuranceInfo lifeInsuranceInfo;
    /**
     * Result of the third request; a null statement or releve simply drops the details section.
     */
    private LifeInsuranceReleve lifeInsuranceReleve;
    /**
     * Result of the fourth request; its acts decide whether scheduled payments are requested at
     * all.
     */
    private LifeInsuranceActe lifeInsuranceActe;
    /**
     * Optional result, set only when the act with code 310 is authorised; while it is null,
     * updataView shows the no-scheduled-payment placeholder.
     */
    private LifeInsuranceVersement lifeInsuranceVersementProgramme;
    /**
     * Last result of the chain; its operation list fills the final section.
     */
    private LifeInsuranceDetailOperations lifeInsuranceOperations;
    /**
     * Created in onCreateView and refilled as a whole by updataView.
     */
    private LoanDetailItemAdapter detailAdapter;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView amountTextView;

    /**
     * May be null if the layout lacks the view, which is why every use below is guarded.
     */
    private LoadingView loadingView;

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ************************** LifeCycle ******************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are chosen here, before any view exists, so the header can be filled as soon as
        // onStart runs.
        super.onCreate(savedInstanceState);

        //Get argument
        Bundle bundle = this.getArguments();
        // With or without arguments, both fields fall back to the current user's selection; only
        // the holding can come from the bundle.
        if(bundle != null) {
            //Get life insurance passed, or the selected one.
            this.mLifeInsurance = (LifeInsurance)bundle.getSerializable(KEY_LIFE_INSURANCE);
            if(this.mLifeInsurance == null) {
                // A null or absent bundle entry means the screen shows whatever holding the user
                // last selected.
                this.mLifeInsurance = UserManager.getUser().lifeInsuranceSelected;
            }

            //Get selected life insurance contract.
            if(this.mLifeInsuranceContract == null) {
                // The contract is never read from arguments; it is always the user's selected
                // contract, which may be null and then switches the screen to total mode.
                this.mLifeInsuranceContract = UserManager.getUser().lifeInsuranceContractSelected;
            }
            bundle.getInt(KEY_ACCOUNT_NUMBER);
        } else {
            //Get selected life insurance.
            if(this.mLifeInsurance == null) {
                this.mLifeInsurance = UserManager.getUser().lifeInsuranceSelected;
            }

            //Get selected life insurance contract.
            if(this.mLifeInsuranceContract == null) {
                this.mLifeInsuranceContract = UserManager.getUser().lifeInsuranceContractSelected;
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment system attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_lifeinsurance_details, container, false);

        // getActivity is passed as context; if it is null, the adapter keeps no inflater.
        detailAdapter = new LoanDetailItemAdapter(getActivity());

        // The list is bound to the still empty adapter now and is filled later, when the loading
        // chain ends.
        ListView listView = (ListView) view.findViewById(R.id.insurance_detail_list);
        loadingView = (LoadingView)view.findViewById(R.id.loadingView);
        listView.setAdapter(detailAdapter);
        this.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        this.subtitleTextView = (TextView) view.findViewById(R.id.posteNumberTextView);
        this.amountTextView = (TextView) view.findViewById(R.id.amountTextView);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header uses only data already held in fields, so it shows at once, before any
        // network result arrives.
        updateView();
        // Runs on every start, so coming back to the screen repeats the whole request chain and
        // rebuilds the rows.
        loadData();
    }

    /**
     * Fills the three header views in one of two modes: contract mode or total mode.
     */
    private void updateView()
    {
            // Contract mode: for example, a libelleProduit of " PLAN " and a numero of 42 give the
            // subtitle "PLAN n°42". The valorisation string is parsed with Double.valueOf, so text
            // that is not a number throws NumberFormatException.
            if(mLifeInsuranceContract!=null){
                this.titleTextView.setText("ASSURANCE VIE DE " + mLifeInsurance.titulaire.trim());
                this.subtitleTextView.setText(mLifeInsuranceContract.libelleProduit.trim() + " n°" + mLifeInsuranceContract.numero);
                this.amountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(mLifeInsuranceContract.valorisation)) + " €");
            }  else  if(mLifeInsurance!=null){
                this.titleTextView.setText("ASSURANCE VIE DE " + mLifeInsurance.titulaire.trim());
                this.subtitleTextView.setText("RÉPARTITION TOTALE");
                this.amountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(mLifeInsurance.avoirs.valeur)) + " €");
            }
    }

    /**
     * Requests run strictly one after another: detail, infos, statements, acts, optionally
     * scheduled payments, then operations. Each step starts only inside the previous step's
     * success callback.
     */
    private void loadData() {
        // Without a contract nothing is requested, and the list stays empty under the header.
        if(mLifeInsuranceContract != null) {
            if(loadingView!=null)
                loadingView.setVisibility(View.VISIBLE);
            if(loadingView!=null)
                loadingView.setLoadingText("Chargement des détails", Color.BLACK);
            // The contract number is turned into a string by concatenating it with an empty
            // string; the same key is used for every request in the chain.
            AccountManager.getLifeInsuranceDetail(mLifeInsuranceContract.numero+"", new Callback<LifeInsuranceDetail>() {
                @Override
                public void success(LifeInsuranceDetail object) {
                    lifeInsuranceDetail = object;
                    if(loadingView!=null)
                        loadingView.setLoadingText("Chargement des informations", Color.BLACK);
                    AccountManager.getLifeInsuranceInfos(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceInfo>() {
                        @Override
                        public void success(LifeInsuranceInfo object) {
                            lifeInsuranceInfo = object;
                            if (loadingView != null)
                                loadingView.setLoadingText("Chargement des relevés", Color.BLACK);
                            AccountManager.getLifeInsuranceReleves(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceReleve>() {
                                @Override
                                public void success(LifeInsuranceReleve releve) {
                                    lifeInsuranceReleve = releve;
                                    // Builds the operations window: today and the same calendar
                                    // day two years earlier, both in yyyy-MM-dd form.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.YEAR, -2);

                                    // Computed here, before the acts request, so that both
                                    // branches below use the same window strings.
                                    String todayString = DateFormatter.format("yyyy-MM-dd", Calendar.getInstance().getTime());
                                    String twoYearsBeforeString = DateFormatter.format("yyyy-MM-dd", calendar.getTime());
                                    if(loadingView!=null)
                                        loadingView.setLoadingText("Chargement des actes", Color.BLACK);
                                    AccountManager.getLifeInsuranceActes(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceActe>() {
                                        @Override
                                        public void success(LifeInsuranceActe object) {
                                            lifeInsuranceActe = object;
                                            // Stays false when acts are missing, when no act has
                                            // code 310, or when that act is not authorised.
                                            boolean isActif=false;
                                            if (lifeInsuranceActe.actes != null) {
                                                // Only the first act with code 310 decides whether scheduled payments are loaded
                                                for (LifeInsuranceActeItem actes : lifeInsuranceActe.actes) {
                                                    // Codes and the authorised flag are compared
                                                    // ignoring case, so "yes" and "YES" both count.
                                                    if(actes.code != null && actes.code.equalsIgnoreCase("310")){
                                                        if(actes.autorise!=null && actes.autorise.equalsIgnoreCase("YES"))
                                                            isActif = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // Authorised: scheduled payments are fetched before
                                            // operations. Otherwise the chain goes straight to
                                            // operations and the scheduled-payment field is not
                                            // set.
                                            if(isActif){
                                                if (loadingView != null)
                                                    loadingView.setLoadingText("Chargement des versements programmés", Color.BLACK);
                                                // On success, this result is kept before the
                                                // operations request starts, so it is already in
                                                // place when updataView runs.
                                                AccountManager.getLifeInsuranceVersementsProgramme(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceVersement>() {
                                                    @Override
                                                    public void success(LifeInsuranceVersement object) {
                                                        lifeInsuranceVersementProgramme = object;
                                                        if (loadingView != null)
                                                            loadingView.setLoadingText("Chargement des opérations", Color.BLACK);
                                                        // Dates are passed as start then end: the date two
                                                        // years back, then today.
                                                        AccountManager.getLifeInsuranceOperations(mLifeInsuranceContract.numero + "", twoYearsBeforeString, todayString, new Callback<LifeInsuranceDetailOperations>() {
                                                            @Override
                                                            public void success(LifeInsuranceDetailOperations operations) {
                                                                // The loading view is hidden only after this last
                                                                // result arrives, just before the rows are built.
                                                                lifeInsuranceOperations = operations;
                                                                if(loadingView!=null)
                                                                    loadingView.setVisibility(View.GONE);
                                                                lifeInsuranceVersementProgramme = object;
                                                                // Reached only when every earlier request has
                                                                // succeeded, which is what updataView needs to read
                                                                // its fields.
                                                                updataView();
                                                            }

                                                            @Override
                                                            public void failure(BREDError error) {
                                                                if (loadingView != null)
                                                                    loadingView.setVisibility(View.GONE);
                                                                // The activity can be gone if the fragment was
                                                                // detached while the request ran. The cast needs the
                                                                // host to be a BREDActivity.
                                                                if (getActivity() != null)
                                                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void failure(BREDError error) {
                                                        if (loadingView != null)
                                                            loadingView.setVisibility(View.GONE);
                                                        if (getActivity() != null)
                                                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                    }
                                                });
                                            }else {
                                                // Same operations request and window as the other
                                                // branch, just without the scheduled-payment step
                                                // before it.
                                                if (loadingView != null)
                                                    loadingView.setLoadingText("Chargement des opérations", Color.BLACK);
                                                AccountManager.getLifeInsuranceOperations(mLifeInsuranceContract.numero + "", twoYearsBeforeString, todayString, new Callback<LifeInsuranceDetailOperations>() {
                                                    @Override
                                                    public void success(LifeInsuranceDetailOperations object) {
                                                        lifeInsuranceOperations = object;
                                                        if (loadingView != null)
                                                            loadingView.setVisibility(View.GONE);
                                                        // Here the scheduled-payment field is left
                                                        // untouched, so updataView decides from its current
                                                        // value which section to show.
                                                        updataView();
                                                    }

                                                    @Override
                                                    public void failure(BREDError error) {
                                                        if (loadingView != null)
                                                            loadingView.setVisibility(View.GONE);
                                                        if (getActivity() != null)
                                                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void failure(BREDError error) {
                                            // A failure at any step ends the chain, so no rows are
                                            // built and the list keeps its earlier content.
                                            if(loadingView!=null)
                                            loadingView.setVisibility(View.GONE);
                                            if (getActivity() != null)
                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                        }
                                    });
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if(loadingView!=null)
                                        loadingView.setVisibility(View.GONE);
                                    if (getActivity() != null)
                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                }
                            });
                        }
                        @Override
                        public void failure(BREDError error) {
                            if(loadingView!=null)
                                loadingView.setVisibility(View.GONE);
                            if (getActivity() != null)
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    });
                }

                @Override
                public void failure(BREDError error) {
                    if(loadingView!=null)
                        loadingView.setVisibility(View.GONE);
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        }
    }

    /**
     * Converts epoch milliseconds to dd/MM/yyyy in the device's default time zone and locale. A
     * value of zero gives the epoch day.
     */
    public String getDate(long value){
        // A new formatter on each call, because SimpleDateFormat keeps mutable state.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(value);
        return simpleDateFormat.format(cal.getTime());
    }

    /**
     * Rebuilds every row from the loaded fields. Type 0 is a section header, type 1 a title/value
     * pair and type 2 an operation row. The sections come in a fixed order: details, scheduled
     * payment, valuation, operations.
     */
    public void updataView() {
        ArrayList<LifeInsuranceDetailItem> items = new ArrayList<>();

        // Read before the statement check, so the info result must be present even when there is
        // no statement.
        String effectDate = getDate(lifeInsuranceInfo.contrat.infosContrat.dateEffet);
        // The whole details section, with its two headers and four value rows, depends on a
        // statement being present.
        if(lifeInsuranceReleve!=null && lifeInsuranceReleve.releve!=null) {
            items.add(new LifeInsuranceDetailItem("Détails",null,0));

            String titulaire = "";
            LifeInsuranceReleveDetail.LifeInsuranceInfosClient infosClient = lifeInsuranceReleve.releve.infosClient;
            // An empty holder value is shown when client info or its ID is missing.
            if (infosClient != null && infosClient.clientID != null) {
                titulaire = infosClient.clientID;
            }
            items.add(new LifeInsuranceDetailItem("Titulaire", titulaire, 1));
            items.add(new LifeInsuranceDetailItem("Date d'effet", effectDate, 1));
            items.add(new LifeInsuranceDetailItem("Versements / Rachats", null, 0));

            // Cumulative amounts are shown as the raw strings from the statement, without money
            // formatting.
            String montantCumulCotisVerseesOrigine = lifeInsuranceReleve.releve.infoGenerales.montantCumulCotisVerseesOrigine;
            items.add(new LifeInsuranceDetailItem("Total brut versé depuis l'origine", montantCumulCotisVerseesOrigine, 1));

            String montantCumulRachatOrigine = lifeInsuranceReleve.releve.infoGenerales.montantCumulRachatOrigine;
            items.add(new LifeInsuranceDetailItem("Total racheté depuis l'origine", montantCumulRachatOrigine, 1));
        }


        // Data for the current scheduled payment leads to the payment section; no data leads to
        // the placeholder in the else branch.
        if(lifeInsuranceVersementProgramme!=null && lifeInsuranceVersementProgramme.vpActuel!=null) {

            LifeInsuranceVPActuel vpActuel = lifeInsuranceVersementProgramme.vpActuel;
            if (vpActuel != null) {
                // Only a stop date of zero shows the section. A non-zero stop date skips it
                // entirely, and no placeholder is added either.
                if (vpActuel.prelevement != null && vpActuel.prelevement.dateArretPrelevement==0) {
                    items.add(new LifeInsuranceDetailItem("Versement programmé", null, 0));

                    String dateProchainVersement = DateFormatter.format("dd/MM/yyyy", vpActuel.prelevement.datePrelevement);
                    items.add(new LifeInsuranceDetailItem("Date du prochain versement", dateProchainVersement, 1));

                    // The gross amount string is parsed with Double.valueOf before formatting, so
                    // text that is not a number throws.
                    String montantBrut = SommeNumberFormat.formatMoney(Double.valueOf(vpActuel.montant.montantBrut)) + "€";
                    items.add(new LifeInsuranceDetailItem("Montant brut", montantBrut, 1));

                    String periodicite = "";
                    // Finds the choice whose code matches the current payment's periodicity code,
                    // ignoring case, and uses the first match. The row is always added, with an
                    // empty label when there is no list or no match.
                    if (lifeInsuranceVersementProgramme.periodicite != null
                            && lifeInsuranceVersementProgramme.periodicite.codePeriodicite != null
                            && lifeInsuranceVersementProgramme.periodicite.codePeriodicite.listeChoix != null) {
                        LifeInsurancePeriodicite.LifeInsurancePeriodiciteChoix choice = null;
                        for (LifeInsurancePeriodicite.LifeInsurancePeriodiciteChoix choix : lifeInsuranceVersementProgramme.periodicite.codePeriodicite.listeChoix) {
                            if (choix.code != null && vpActuel.periodicite.codePeriodicite != null && choix.code.equalsIgnoreCase(vpActuel.periodicite.codePeriodicite)) {
                                choice = choix;
                                break;
                            }
                        }

                        if (choice != null) {
                            periodicite = choice.libelle;
                            items.add(new LifeInsuranceDetailItem("Périodicité", periodicite, 1));
                        }
                        else
                            items.add(new LifeInsuranceDetailItem("Périodicité", periodicite, 1));
                    }
                    else
                        items.add(new LifeInsuranceDetailItem("Périodicité", periodicite, 1));

                    // Shown as "Oui" only when the revaluation flag equals YES ignoring case; a
                    // missing flag reads as "Non".
                    String revalorise = "Non";
                    if (vpActuel.revalorisation != null && vpActuel.revalorisation.revalorise != null && vpActuel.revalorisation.revalorise.equalsIgnoreCase("YES"))
                        revalorise = "Oui";
                    items.add(new LifeInsuranceDetailItem("Revalorisation annuelle du versement", revalorise, 1));
                }
            }
        }
        else
        {
            // Placeholder used both when the acts did not allow scheduled payments and when the
            // request returned no current payment.
            items.add(new LifeInsuranceDetailItem("Versement programmé", null, 0));
            items.add(new LifeInsuranceDetailItem("", "Aucun versement programmé", 1));
        }

        // The valuation section is always added, with its two values taken as raw strings from the
        // detail result.
        items.add(new LifeInsuranceDetailItem("Valorisation", null, 0));

        String valorisation = lifeInsuranceDetail.contrat.montantContrat;
        items.add(new LifeInsuranceDetailItem("Valorisation globale", valorisation, 1));

        String values = lifeInsuranceDetail.contrat.plusMoinsValue;
        items.add(new LifeInsuranceDetailItem("Plus ou moins values latentes globales", values, 1));

        // The operations result must be set; only a null list skips the section.
        if(lifeInsuranceOperations.listeOperations!=null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -2);
            // The header is built from the date two years back; the pattern takes only the year
            // from it and keeps day and month as written.
            String title = "Opérations depuis le " + DateFormatter.format("01/01/yyyy", calendar.getTime());
            items.add(new LifeInsuranceDetailItem(title, null, 0));
            for (LifeInsuranceDetailOperations.LifeInsuranceDetailOperation op : lifeInsuranceOperations.listeOperations) {
                // Each operation becomes one type 2 row with its date, nature, status and
                // formatted amount.
                String textdate = getDate(op.dateOp);

                String operationTitle = op.natureOp;
                String message = op.statutOp;
                // The amount string is parsed with Double.valueOf, so text that is not a number
                // throws and no rows are shown.
                String amount = SommeNumberFormat.formatMoney(Double.valueOf(op.montantOp)) + " €";
                items.add(new LifeInsuranceDetailItem(operationTitle, message, amount, textdate, 2));
            }
        }

        // Clearing first makes each call replace the rows instead of appending to them. Each of
        // the two calls notifies the list.
        detailAdapter.clear();
        detailAdapter.addPosteDetailsItems(items);
    }

    /**
     * Holds the detail rows and builds one of three row layouts for each, according to the item
     * type.
     */
    public class LoanDetailItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Backing list. It is changed only through clear and addPosteDetailsItems, each of which
         * notifies the list.
         */
        private ArrayList<LifeInsuranceDetailItem> mData = new ArrayList<LifeInsuranceDetailItem>();

        /**
         * With a null context the inflater stays null, and getView needs it to build any row.
         */
        public LoanDetailItemAdapter(Context context) {
            // Cache the LayoutInflater to avoid asking for a new one each time.
            if(context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        public void clear() {
            this.mData.clear();
            this.notifyDataSetChanged();
        }

        /**
         * Appends in the given order without removing duplicates, so callers that want to replace
         * the rows call clear first.
         */
        public void addPosteDetailsItems(List<LifeInsuranceDetailItem> posteDetailItems) {
            this.mData.addAll(posteDetailItems);
            this.notifyDataSetChanged();
        }

        /**
         * The number of items in the list is the number of detail items held.
         */
        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the detail item at the given position.
         */
        public LifeInsuranceDetailItem getItem(int position) {
            return mData.get(position);
        }

        /**
         * Use the array index as a unique id.
         */
        public long getItemId(int position) {
            // Positions stand in for IDs because the rows have no identity of their own.
            return position;
        }

        /**
         * Make a view to hold each row: 0 is a section header, 1 a title/value row, 2 an operation row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the model object to display.
            LifeInsuranceDetailItem decompteDetailsItem = getItem(position);
            // A new view is inflated for every row and convertView is not reused. ViewHolder.get
            // then looks up the child views inside that fresh view.
            if(decompteDetailsItem != null) {
                switch (decompteDetailsItem.type){
                    case 0:
                        // Header row: white bold title on the light blue background, with the info
                        // text hidden.
                        convertView = inflater.inflate(R.layout.lifeinsurance_detail_item, parent, false);

                        TextView titleTextView = (TextView) ViewHolder.get(convertView, R.id.titleTextView);
                        TextView infoTextView = (TextView) ViewHolder.get(convertView, R.id.infoTextView);

                        LinearLayout layout =(LinearLayout) ViewHolder.get(convertView, R.id.background);

                        if (titleTextView != null) {
                            titleTextView.setText(decompteDetailsItem.title);
                            titleTextView.setTextColor(Color.WHITE);
                            infoTextView.setVisibility(View.GONE);
                            // getContext here is the enclosing fragment's method, so it returns
                            // null when the fragment is not attached.
                            layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bred_blue_light));
                            titleTextView.setTypeface(null, Typeface.BOLD);

                        }
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.lifeinsurance_detail_item, parent, false);

                        TextView titleTextView2 = (TextView) ViewHolder.get(convertView, R.id.titleTextView);
                        TextView infoTextView2 = (TextView) ViewHolder.get(convertView, R.id.infoTextView);
                        if (titleTextView2 != null) {
                            // Concatenating with an empty string turns a null value into the text
                            // "null". For example, a missing cumulative amount shows as "null".
                            titleTextView2.setText("" + decompteDetailsItem.title);
                        }

                        if (infoTextView2 != null) {
                            infoTextView2.setText("" + decompteDetailsItem.message);
                        }
                        break;
                    case 2:
                        // Operation rows use their own layout, with separate title, status, amount
                        // and date fields.
                        convertView = inflater.inflate(R.layout.lifeinsurance_detail_item_support, parent, false);

                        TextView titleTextView3 = (TextView) ViewHolder.get(convertView, R.id.titleTextView);
                        TextView amountTextView = (TextView) ViewHolder.get(convertView, R.id.amountTextView);
                        TextView dateTextView = (TextView) ViewHolder.get(convertView, R.id.dateTextView);
                        TextView infoTextView3 = (TextView) ViewHolder.get(convertView, R.id.infoTextView);

                        if (titleTextView3 != null) {
                            titleTextView3.setText("" + decompteDetailsItem.title);
                        }

                        if (infoTextView3 != null) {
                            infoTextView3.setText("" + decompteDetailsItem.message);
                        }

                        if (amountTextView != null) {
                            amountTextView.setText("" + decompteDetailsItem.amount);
                        }

                        if (dateTextView != null) {
                            dateTextView.setText("" + decompteDetailsItem.date);
                        }
                        break;

                    default:
                        // An unknown type gives the plain row layout with its default texts.
                        convertView = inflater.inflate(R.layout.lifeinsurance_detail_item, parent, false);
                }

            }

            // For a null item the incoming convertView is returned as it is.
            return convertView;
        }
    }
}
