/*
 * Shows how one life insurance contract is split across its compartments: a pie chart of
 * compartment shares, and a list with one header row per compartment, followed for some
 * compartments by one row per support. On start, loadData sends five requests for the selected
 * contract: detail, info, statements, operations over the last two years, and history. Each
 * request is sent from the previous one's success callback, and any failure hides the loading view
 * and passes the error to the hosting activity. Once the statements arrive, the contract's held
 * guarantees and the statement's supports fill in each other's fields. When the history arrives,
 * updateView turns the statement compartments into chart statistics and list rows and hands the
 * statistics to setDataPiechart. With no contract selected, only the header labels are filled and
 * nothing is loaded.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetailOperations;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceInfoContractDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleve;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.Operation.OperationCategoryStat;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ColorUtils;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment whose state is filled in stages: the insurance and contract during creation, the
 * response fields during the request chain, and the views only after the last request succeeds.
 */
public class LifeInsuranceCompartimentFragment extends BREDFragment {

    /**
     * Argument keys read from getArguments(). KEY_LIFE_INSURANCE and KEY_CONTRACT hold
     * serializable models; the other three are read as boolean or int values.
     */
    public static String KEY_FILTER_ISCONTRAT = "is_contract";
    public static String KEY_FROM_MAIN = "KEY_FROM_MAIN";
    public static String KEY_ACCOUNT_NUMBER = "account_number";
    public static String KEY_LIFE_INSURANCE = "life_insurance";
    public static String KEY_CONTRACT = "contract";

    /**
     * The insurance whose holder name and total value appear in the header; onStart dereferences
     * it in both label branches.
     */
    private LifeInsurance mLifeInsurance;
    /**
     * The contract whose numero keys every request in loadData; when it is null, no data is loaded
     * and no chart or list is built.
     */
    private LifeInsuranceContract mLifeInsuranceContract;

    /**
     * Detail, info and statement responses, kept so that updateView can read them after the chain
     * ends; lifeInsuranceReleve must be set before updateView runs.
     */
    private LifeInsuranceDetail lifeInsuranceDetail;
    private LifeInsuranceInfo lifeInsuranceInfo;
    private LifeInsuranceReleve lifeInsuranceReleve;
    private Object lifeInsuranceHistorique;

    /**
     * Compartments of the detail response; the merge loop walks them and copies statement values
     * into their held guarantees.
     */
    private List<LifeInsuranceCompartiment> refcompartiments;
    private LifeInsuranceInfoContractDetail refinfosContrat;
    private String refmontantContrat;
    private String refplusMoinsValue;

    /**
     * Sum of the parsed compartment percentages, reset to zero at the start of each updateView and
     * used as the chart denominator.
     */
    private float totalAmount;
    private PieChart mPieChart;

    private ListView listView;
    private TextView amountTextView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    /**
     * Adapter holding a mixed list of compartment and guarantee objects; getView picks the row
     * layout by the runtime type of each item.
     */
    private SupportAdapter categoryAdapter;
    private LoadingView loadingView;

    public LifeInsuranceCompartimentFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist, the insurance is taken from them first, and the user's current
        // selection fills in whatever is still null.
        Bundle args = getArguments();
        if (args != null) {
            mLifeInsurance = (LifeInsurance) args.getSerializable(KEY_LIFE_INSURANCE);
            if (mLifeInsurance == null) {
                mLifeInsurance = UserManager.getUser().lifeInsuranceSelected;
            }
            // The contract is never read from the arguments here, only from the user selection;
            // onCreateView reads KEY_CONTRACT afterwards.
            if (mLifeInsuranceContract == null) {
                mLifeInsuranceContract = UserManager.getUser().lifeInsuranceContractSelected;
            }
            int accountNumber = args.getInt(KEY_ACCOUNT_NUMBER);
        } else {
            if (mLifeInsurance == null) {
                mLifeInsurance = UserManager.getUser().lifeInsuranceSelected;
            }
            if (mLifeInsuranceContract == null) {
                mLifeInsuranceContract = UserManager.getUser().lifeInsuranceContractSelected;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();

        if (args != null) {
            // When arguments exist, both models are reassigned from them. A key missing from the
            // bundle makes getSerializable return null, which replaces any value onCreate took
            // from the user selection.
            mLifeInsurance = (LifeInsurance) args.getSerializable(KEY_LIFE_INSURANCE);
            mLifeInsuranceContract = (LifeInsuranceContract) args.getSerializable(KEY_CONTRACT);
            boolean isContract = args.getBoolean(KEY_FILTER_ISCONTRAT);
            boolean fromMain = args.getBoolean(KEY_FROM_MAIN);
            int accountNumber = args.getInt(KEY_ACCOUNT_NUMBER);
        }

        // Views are looked up once here; loadData, updateView and onStart all rely on these fields
        // being set before they run.
        View view = inflater.inflate(R.layout.fragment_insurance_compartiment, container, false);

        titleTextView = (TextView) view.findViewById(R.id.intituleTextView);
        amountTextView = (TextView) view.findViewById(R.id.amountTextView);
        subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);

        listView = (ListView) view.findViewById(R.id.statListView);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mPieChart = (PieChart) view.findViewById(R.id.piechart);
        // An empty no-data text keeps the chart blank, rather than showing a message, while
        // requests are still pending.
        mPieChart.setNoDataText("");
        // The adapter starts empty and is filled only by updateView's setItems call.
        categoryAdapter = new SupportAdapter(getActivity());
        listView.setAdapter(categoryAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadData only starts the asynchronous chain, so the labels below are written while the
        // requests are still running.
        loadData();
        if (mLifeInsuranceContract != null) {
            // This branch also dereferences mLifeInsurance.titulaire and the contract's
            // lifeSafeRef.avoirs, so a contract must always be paired with a non-null insurance
            // that has a holder name.
            titleTextView.setText("ASSURANCE VIE DE " + mLifeInsurance.titulaire.trim() + "\n" + mLifeInsuranceContract.libelleProduit.trim() + " n°" + mLifeInsuranceContract.numero);
            subtitleTextView.setText("Val. au : " + mLifeInsuranceContract.lifeSafeRef.avoirs.dateValeur);
            amountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(mLifeInsuranceContract.valorisation)) + " €");
        } else if (mLifeInsurance != null) {
            // With no contract, the header shows the insurance's overall value and a
            // total-repartition subtitle, and loadData has done nothing.
            titleTextView.setText("ASSURANCE VIE DE " + mLifeInsurance.titulaire.trim());
            subtitleTextView.setText("RÉPARTITION TOTALE");
            amountTextView.setText(SommeNumberFormat.formatMoney(Double.valueOf(mLifeInsurance.avoirs.valeur)) + " €");
        }

    }

    /**
     * Runs five requests in a fixed order, each started from the previous success callback. The
     * merge needs refcompartiments from the detail response before the statement arrives, and
     * updateView needs lifeInsuranceReleve, so the order cannot be changed or run in parallel.
     */
    private void loadData() {

        if (mLifeInsuranceContract != null) {

            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            if (loadingView != null) {
                loadingView.setLoadingText("Chargement des détails", Color.BLACK);
            }

            // numero + "" turns the contract number into the string identifier that every request
            // in the chain uses.
            AccountManager.getLifeInsuranceDetail(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceDetail>() {
                @Override
                public void success(final LifeInsuranceDetail response) {

                    lifeInsuranceDetail = response;
                    // Keeps the contract's compartments, amount and gain or loss from the detail
                    // response; refcompartiments is read later in the statement callback.
                    refmontantContrat = response.contrat.montantContrat;
                    refcompartiments = response.contrat.compartiments;
                    refplusMoinsValue = response.contrat.plusMoinsValue;

                    if (loadingView != null) {
                        loadingView.setLoadingText("Chargement des informations", Color.BLACK);
                    }

                    // Second request: its response is stored only after the detail has succeeded,
                    // so a detail failure stops the whole chain.
                    AccountManager.getLifeInsuranceInfos(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceInfo>() {
                        @Override
                        public void success(final LifeInsuranceInfo response) {

                            lifeInsuranceInfo = response;
                            // refinfosContrat keeps the contract info block from this response.
                            refinfosContrat = response.contrat.infosContrat;

                            if (loadingView != null) {
                                loadingView.setLoadingText("Chargement des relevés", Color.BLACK);
                            }

                            // Third request: the statement response provides the compartments and
                            // supports that updateView displays.
                            AccountManager.getLifeInsuranceReleves(mLifeInsuranceContract.numero + "", new Callback<LifeInsuranceReleve>() {
                                @Override
                                public void success(final LifeInsuranceReleve response) {

                                    lifeInsuranceReleve = response;

                                    // Merge the contract's held guarantees with the supports of the statement
                                    if (lifeInsuranceReleve != null) {

                                        // Walks each detail compartment against each statement
                                        // compartment and pairs them by codeCompartiment, ignoring
                                        // case. Detail compartments with no statement counterpart
                                        // are left unchanged.
                                        for (LifeInsuranceCompartiment compartiment : refcompartiments) {

                                            for (LifeInsuranceCompartiment otherCompart : lifeInsuranceReleve.releve.compartiments) {

                                                if (otherCompart.codeCompartiment.equalsIgnoreCase(compartiment.codeCompartiment)) {

                                                    // For each guarantee held in the paired compartment,
                                                    // the statement's supports are scanned in order
                                                    // until one has the same codeSupport.
                                                    for (LifeInsuranceGaranty garanty : compartiment.garantiesDetenues) {

                                                        // A statement compartment with a null support list
                                                        // is skipped, so its guarantees receive no statement
                                                        // values.
                                                        ArrayList<LifeInsuranceGaranty> listeSupportsOtherGaranty = otherCompart.listeSupports;
                                                        if (listeSupportsOtherGaranty != null) {

                                                            for (LifeInsuranceGaranty otherGaranty : listeSupportsOtherGaranty) {

                                                                if (lifeInsuranceReleve.releve != null) {

                                                                    if (lifeInsuranceReleve.releve.listeSupportsGestionLibre != null) {

                                                                        // This pass only touches a statement support whose
                                                                        // code matches this held guarantee's code. Each
                                                                        // free-management support with that code overwrites the
                                                                        // statement support's value and valuePourc, so the
                                                                        // last match in the free-management list wins.
                                                                        for (LifeInsuranceGaranty gestionGaranty : lifeInsuranceReleve.releve.listeSupportsGestionLibre) {

                                                                            if (garanty.codeSupport.equalsIgnoreCase(gestionGaranty.codeSupport) && garanty.codeSupport.equalsIgnoreCase(otherGaranty.codeSupport)) {
                                                                                otherGaranty.valuePourc = gestionGaranty.valuePourc;
                                                                                otherGaranty.value = gestionGaranty.value;
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                                // On a code match the data flows both ways:
                                                                // descriptive fields go from the held guarantee to
                                                                // the statement support, and the unit count,
                                                                // percentage, unit price and net amount go back into
                                                                // the guarantee. The break means only the first
                                                                // statement support with that code is filled.
                                                                if (garanty.codeSupport.equalsIgnoreCase(otherGaranty.codeSupport)) {
                                                                    otherGaranty.libelleSupport= garanty.libelleSupport;
                                                                    otherGaranty.codeIsin= garanty.codeIsin;
                                                                    otherGaranty.sensibilite= garanty.sensibilite;
                                                                    otherGaranty.taux= garanty.taux;
                                                                    otherGaranty.codeSupport = garanty.codeSupport;
                                                                    otherGaranty.codeGarantie = garanty.codeGarantie;
                                                                    otherGaranty.codeNature= garanty.codeNature;
                                                                    otherGaranty.libelleNature= garanty.libelleNature;
                                                                    garanty.nombreUC = otherGaranty.nombreUC;
                                                                    garanty.pourcentage = otherGaranty.pourcentage;
                                                                    garanty.coursUC = otherGaranty.coursUC;
                                                                    garanty.montantNet = otherGaranty.montantNet;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The date window ends now and starts two years earlier; both
                                    // bounds are formatted as dd-MM-yyyy and shared by the
                                    // operations and history requests.
                                    Calendar c = Calendar.getInstance();
                                    c.add(Calendar.YEAR, -2);
                                    String stringDateEnd = DateFormatter.format("dd-MM-yyyy", Calendar.getInstance().getTime());
                                    String stringDateStart = DateFormatter.format("dd-MM-yyyy", c.getTime());

                                    if (loadingView != null) {
                                        loadingView.setLoadingText("Chargement des opérations");
                                    }

                                    // Fourth request, over that two-year window. Its response is
                                    // not kept in a field, and the chain simply moves on to the
                                    // history request.
                                    AccountManager.getLifeInsuranceOperations(mLifeInsuranceContract.numero + "", stringDateStart, stringDateEnd, new Callback<LifeInsuranceDetailOperations>() {
                                        @Override
                                        public void success(final LifeInsuranceDetailOperations response) {

                                            if (loadingView != null) {
                                                loadingView.setLoadingText("Chargement de l'historique");
                                            }

                                            // Last request: only its success hides the loading
                                            // view and triggers updateView, so the chart and list
                                            // appear only after all five calls succeed.
                                            AccountManager.getLifeInsuranceHistory(mLifeInsuranceContract.numero + "", stringDateStart, stringDateEnd, new Callback<Object>() {
                                                @Override
                                                public void success(final Object response) {

                                                    if (loadingView != null) {
                                                        loadingView.setVisibility(View.GONE);
                                                    }

                                                    // The history response is stored untyped, as a plain
                                                    // Object.
                                                    lifeInsuranceHistorique = response;
                                                    updateView();

                                                }

                                                // Every failure callback in the chain follows the
                                                // same pattern: hide the loading view, then report
                                                // the error. No later request is sent, and
                                                // updateView is not called.
                                                @Override
                                                public void failure(final BREDError error) {

                                                    if (loadingView != null) {
                                                        loadingView.setVisibility(View.GONE);
                                                    }

                                                    // getActivity() returns null once the fragment is
                                                    // detached, so a late response after leaving the
                                                    // screen is dropped instead of reported. The cast
                                                    // requires the host activity to expose
                                                    // getErrorManager().
                                                    if (getActivity() != null) {
                                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void failure(final BREDError error) {

                                            if (loadingView != null) {
                                                loadingView.setVisibility(View.GONE);
                                            }

                                            if (getActivity() != null) {
                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void failure(final BREDError error) {

                                    if (loadingView != null) {
                                        loadingView.setVisibility(View.GONE);
                                    }

                                    if (getActivity() != null) {
                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(final BREDError error) {

                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }

                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                }

                @Override
                public void failure(final BREDError error) {

                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });


        }
    }

    /**
     * Builds chart statistics and list rows from the statement's compartments, not from the
     * detail's. Each compartment adds one statistic and one header row. Only compartments whose
     * code is the four-space string also add one row per support after their header.
     */
    private void updateView() {

        totalAmount = 0;

        ArrayList<Object> listCateg = new ArrayList<>();


        // Expense category colors are reused by position to color the compartments; cpt advances
        // only when a color is assigned.
        List<OperationCategory> colorCategories = AccountManager.accountOperationCategories.getDepenses();

        // preparing integration into piecharts
        ArrayList<OperationCategoryStat> categoryStats = new ArrayList<>();

        int cpt = 0;

        for (LifeInsuranceCompartiment compartiments : lifeInsuranceReleve.releve.compartiments) {

            OperationCategoryStat stat = new OperationCategoryStat();

            OperationCategory op = new OperationCategory();

            // Once cpt reaches the size of the color list, the remaining compartments get no color
            // here, and setDataPiechart skips a color of 0.
            if (colorCategories != null && !colorCategories.isEmpty() && cpt < colorCategories.size()) {
                op.color = colorCategories.get(cpt).color;
                stat.color = Color.parseColor(colorCategories.get(cpt).color);
                compartiments.color = Color.parseColor(colorCategories.get(cpt).color);
                cpt++;
            }

            op.categorie = compartiments.libelleCompartiment;

            // If the detail response has a compartment with the same code, its taux replaces the
            // statement's pourcentage, so the chart share comes from the detail when one is
            // available.
            if (this.lifeInsuranceDetail != null && this.lifeInsuranceDetail.contrat != null && this.lifeInsuranceDetail.contrat.compartiments != null) {
                for (LifeInsuranceCompartiment compartimentDetail : this.lifeInsuranceDetail.contrat.compartiments) {
                    if (compartimentDetail.codeCompartiment != null && compartiments.codeCompartiment != null && compartimentDetail.codeCompartiment.equalsIgnoreCase(compartiments.codeCompartiment)) {
                        compartiments.pourcentage = compartimentDetail.taux;
                        break;
                    }
                }
            }

            // The percent sign is removed, a decimal comma becomes a dot, and the text is trimmed.
            // For example, "12,5 %" becomes "12,5 ", then "12.5 ", then 12.5. The text must be
            // numeric after this step, or parseDouble throws and nothing is displayed.
            double sumdb = Double.parseDouble(compartiments.pourcentage.replaceAll("%", "").replaceAll(",", ".").trim());
            stat.sum = sumdb;
            stat.key = compartiments.libelleCompartiment;

            categoryStats.add(stat);
            // The sum of the parsed shares becomes the denominator in setDataPiechart, so shares
            // that do not add up to 100 are rescaled there.
            totalAmount += sumdb;


            // The compartment itself is added as the header row, before any of its supports, so
            // the adapter shows each group in order.
            listCateg.add(compartiments);


            // Requires a non-null support list and code on every statement compartment, because
            // both are dereferenced without checks.
            if (!compartiments.listeSupports.isEmpty() && compartiments.codeCompartiment.equalsIgnoreCase("    ")) {
                for (LifeInsuranceGaranty garanty : compartiments.listeSupports) {
                    if (lifeInsuranceReleve.releve != null) {
                        if (lifeInsuranceReleve.releve.listeSupportsGestionLibre != null) {
                            // Here the first free-management support with a matching code wins
                            // because of the break, while the merge in loadData keeps the last
                            // match.
                            for (LifeInsuranceGaranty gestionGaranty : lifeInsuranceReleve.releve.listeSupportsGestionLibre) {
                                if (garanty.codeSupport != null && gestionGaranty.codeSupport != null) {
                                    if (garanty.codeSupport.equalsIgnoreCase(gestionGaranty.codeSupport)) {
                                        garanty.valuePourc = gestionGaranty.valuePourc;
                                        garanty.value = gestionGaranty.value;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    listCateg.add(garanty);
                }
            }

        }

        // setItems replaces the whole list, so calling updateView again rebuilds the rows instead
        // of adding to them.
        categoryAdapter.setItems(listCateg);

        // totalAmount is passed as a double, but it was accumulated in a float field.
        setDataPiechart(categoryStats, totalAmount);

    }

    /**
     * Turns each statistic into a pie slice sized as a percentage of totalAmount, picks a color
     * set, and configures the chart. Touch and rotation are turned off, so the chart is for
     * display only.
     */
    public void setDataPiechart(ArrayList<OperationCategoryStat> categoryStats, double totalAmount) {

        ArrayList<Integer> colors = new ArrayList<Integer>();

        ArrayList<PieEntry> entries = new ArrayList<>();

        for (OperationCategoryStat mapData : categoryStats) {

            Double value;
            // Each slice is sum * 100 / totalAmount, with the sign removed. For example, sums 12.5
            // and 37.5 with a total of 50 give slices of 25 and 75.
            double doub = mapData.sum * 100 / totalAmount;
            value = Math.abs(doub);

            PieEntry entry = new PieEntry(value.floatValue());
            entries.add(entry);

            int color = mapData.color;

            // A color of 0 is treated as unset and skipped, so the color list can be shorter than
            // the list of slices.
            if (color != 0) {
                colors.add(color);
            }
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawValues(false);

        // Color sets are tried in order: the compartment colors from updateView if any are set,
        // then the category colors from getColorCatego, then a fixed palette of eleven colors.
        if (!colors.isEmpty()) {
            dataSet.setColors(colors);
        } else {

            ArrayList<OperationCategory> colorCategories = AccountManager.getColorCatego();

            if (colorCategories != null) {

                ArrayList<Integer> colorCategoriesList = new ArrayList<>();

                for (OperationCategory category : colorCategories) {
                    // Every category color must be a string that Color.parseColor accepts, or it
                    // throws.
                    colorCategoriesList.add(Color.parseColor(category.color));
                }

                dataSet.setColors(colorCategoriesList);

            } else {

                ArrayList<Integer> colorList = new ArrayList<>();
                colorList.add(Color.parseColor("#FF0000"));
                colorList.add(Color.parseColor("#00FF00"));
                colorList.add(Color.parseColor("#70569D"));
                colorList.add(Color.parseColor("#E34D66"));
                colorList.add(Color.parseColor("#22AAAA"));
                colorList.add(Color.parseColor("#57C3EA"));
                colorList.add(Color.parseColor("#9B97C9"));
                colorList.add(Color.parseColor("#B21F70"));

                colorList.add(Color.parseColor("#E4DF3B"));
                colorList.add(Color.parseColor("#A0D9F4"));
                colorList.add(Color.parseColor("#F9AE5D"));
                dataSet.setColors(colorList);

            }
        }


        // The slices carry no labels, because the data set was built with an empty label and value
        // drawing turned off.
        PieData data = new PieData(dataSet);

        // mPieChart is set in onCreateView. The null check covers a call made before the view
        // exists.
        if (mPieChart != null) {
            mPieChart.setData(data);


            mPieChart.setCenterText("RÉPARTITION PAR COMPARTIMENT");
            if (getActivity() != null) {
                // The center text keeps the chart's default color when the fragment is not
                // attached.
                mPieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.bred_blue));
            }
            mPieChart.setDescription(null);
            mPieChart.getLegend().setEnabled(false);
            mPieChart.setRotationEnabled(false);

            mPieChart.setTouchEnabled(false);

            // Both axes animate over 1000 ms, so the slices grow in each time new data is set.
            mPieChart.animateXY(1000, 1000);

            // The hole radius is a percentage of the chart radius, which leaves a ring wide enough
            // to show the center text.
            mPieChart.setHoleRadius(60f);
            mPieChart.setNoDataText("");

            mPieChart.invalidate();
        }

    }

    /**
     * List adapter for two row kinds: a LifeInsuranceCompartiment becomes a colored header row,
     * and a LifeInsuranceGaranty becomes a support row. The adapter relies on the fragment for
     * getActivity() and the contract number.
     */
    private class SupportAdapter extends BaseAdapter {

        private ArrayList<Object> mData = new ArrayList<>();
        private LayoutInflater inflater;

        public SupportAdapter(Context context) {

            // The inflater is set only when a context is given; getView inflates every row with
            // it.
            if (context != null) {
                this.inflater = LayoutInflater.from(context);
            }
        }

        /**
         * Copies the items into the adapter's own list, then notifies the ListView so it redraws
         * the rows.
         */
        public void setItems(List<Object> items) {
            mData.clear();
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids change whenever setItems reorders or
            // replaces the list.
            return position;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Both branches inflate a new layout and ignore convertView. An item of any other type
            // returns convertView unchanged.
            View view = convertView;
            Object item = getItem(position);

            if (item instanceof LifeInsuranceCompartiment) {

                view = inflater.inflate(R.layout.insurance_header_compartiment, parent, false);

                LifeInsuranceCompartiment operation = (LifeInsuranceCompartiment) item;

                AppCompatImageView coloredDotView = ViewHolder.get(view, R.id.coloredDotView);
                TextView titleTextView = ViewHolder.get(view, R.id.title);
                TextView pourcentTextView = ViewHolder.get(view, R.id.percentageTextView);
                TextView amountTextView = ViewHolder.get(view, R.id.amountTextView);

                // The shared circle drawable is tinted with the compartment color computed by
                // updateView, with the alpha set through ColorUtils.
                Drawable circleDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_catego);
                int intColor = ColorUtils.getColorWithAlpha(operation.color, 1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DrawableCompat.setTint(circleDrawable, intColor);
                } else {
                    // Before Lollipop, mutate() gives this row its own drawable state, so the
                    // color filter does not change the same circle in other rows.
                    circleDrawable.mutate().setColorFilter(intColor, PorterDuff.Mode.SRC_IN);
                }

                coloredDotView.setBackgroundDrawable(circleDrawable);

                // Shows the compartment's pourcentage, which updateView may have replaced with the
                // detail's taux, next to its net amount and label.
                pourcentTextView.setText(operation.pourcentage + "€");
                amountTextView.setText(operation.montantNet + " €");
                titleTextView.setText(operation.libelleCompartiment);

            } else if (item instanceof LifeInsuranceGaranty) {

                view = inflater.inflate(R.layout.insurance_compartiment_item, parent, false);

                final LifeInsuranceGaranty operation = (LifeInsuranceGaranty) item;

                AppCompatTextView titleTextView = ViewHolder.get(view, R.id.title);
                AppCompatTextView subtitleTextView = ViewHolder.get(view, R.id.subtitle);
                final AppCompatImageView riskImageView = ViewHolder.get(view, R.id.riskImageView);
                AppCompatTextView pourcentTextView = ViewHolder.get(view, R.id.percentageTextView);
                AppCompatTextView amountTextView = ViewHolder.get(view, R.id.amountTextView);
                AppCompatTextView secondpourcentTextView = ViewHolder.get(view, R.id.secondPercentageTextView);
                AppCompatTextView secondamountTextView = ViewHolder.get(view, R.id.secondAmountTextView);
                AppCompatButton btnInfo = ViewHolder.get(view, R.id.infoButton);
                BredAppCompatTextView arrowTextView = ViewHolder.get(view, R.id.arrow);
                AppCompatButton btnDoc = ViewHolder.get(view, R.id.pdfButton);
                LinearLayout percentageContainer = ViewHolder.get(view, R.id.percentageContainer);

                btnDoc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The document URL is built from the base URL, the contract number and the
                        // support's ISIN code, so mLifeInsuranceContract must still be set when
                        // the button is tapped.
                        String finalUrl = Config.getBaseURL() + "/prepar/api/pdf/supports/" + mLifeInsuranceContract.numero + "/" + operation.codeIsin;
                        Document.showDocumentLifeInsuranceCompart(finalUrl, getActivity().getSupportFragmentManager());
                    }
                });

                // Without an ISIN code there is no document to link to, so the button is hidden.
                if (operation.codeIsin == null) {
                    btnDoc.setVisibility(View.GONE);
                }

                btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", "Calculé d'après le prix d'acquisition moyen", null);
                    }
                });

                if (operation != null) {
                    titleTextView.setText(operation.libelleSupport);
                    subtitleTextView.setText(operation.libelleNature + "");
                    pourcentTextView.setText(operation.pourcentage);
                    amountTextView.setText(operation.montantNet + " €");

                    // The container for the second percentage and amount is hidden only when both
                    // valuePourc and value are missing. If only value is present, the container
                    // shows with its arrow hidden.
                    if (operation.valuePourc == null && operation.value == null) {
                        percentageContainer.setVisibility(View.GONE);
                    } else {
                        if (operation.valuePourc != null) {
                            // A minus sign anywhere in valuePourc selects one arrow glyph; any
                            // other value selects the other.
                            if (operation.valuePourc.contains("-")) {
                                arrowTextView.setText("\uf063");
                            } else {
                                arrowTextView.setText("\uf062");
                            }
                        } else {
                            arrowTextView.setVisibility(View.GONE);
                        }
                        secondpourcentTextView.setText(operation.valuePourc);
                        secondamountTextView.setText(operation.value + " €");
                    }

                    // Sensibility values 1 to 7 each map to their own risk drawable; any other
                    // value, including 0, shows the level-0 drawable.
                    switch (operation.sensibilite) {
                        case 1:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_1);
                            break;
                        case 2:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_2);
                            break;
                        case 3:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_3);
                            break;
                        case 4:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_4);
                            break;
                        case 5:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_5);
                            break;
                        case 6:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_6);
                            break;
                        case 7:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_7);
                            break;
                        default:
                            riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_0);
                            break;
                    }
                }
            }

            return view;
        }
    }
}
