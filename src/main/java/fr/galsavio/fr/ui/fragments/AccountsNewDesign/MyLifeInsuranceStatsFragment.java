/*
 * Shows a life-insurance holding as a pie chart followed by one list row per slice. The arguments
 * given to newInstance choose one of three modes: the whole insurance by category, one contract's
 * allocations, or the insurance's list of contracts. onCreateView reads the arguments and attaches
 * SupportAdapter to the list. onStart first fills the views from what the arguments hold, then
 * fetches the insurances and may redraw. Each display method rebuilds the adapter data as a
 * piechartItem in row 0 followed by OperationCategoryStat rows, and stores their sum in
 * totalAmount, which the adapter reads to compute row percentages.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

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
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceAllocation;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceAvoirsChart;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.Operation.OperationCategoryStat;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccount;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountElements;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountOwnerItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccounts;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyLifeInsuranceStatsFragment extends BREDFragment implements OnBackPressListener {
    public static String KEY_LIFE_INSURANCE = "life_insurance";
    public static String KEY_CONTRACT = "contract";
    public static String KEY_FILTER_ISCONTRAT = "is_contract";
    public static String KEY_ACCOUNT_NUMBER = "account_number";
    public static String KEY_FROM_MAIN = "KEY_FROM_MAIN";
    private LifeInsurance mLifeInsurance;
    /**
     * When true and an insurance is passed in, the fetched insurances are not consulted and that
     * insurance's contracts are listed. The flag also picks the chart's centre text, where each
     * row shows its percentage, and which bottom menu a back press restores.
     */
    private boolean mDisplayContract = false;
    private LifeInsuranceContract mLifeInsuranceContract;

    /**
     * List View
     */
    private SupportAdapter categoryAdapter;
    private ListView listView;

    /**
     * Variables
     */
    private float totalAmount;
    private AppCompatButton transferButton;
    /**
     * Views
     */
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView amountTextView;
    private RelativeLayout transferButtonContainer;
    /**
     * Set only from the KEY_FROM_MAIN argument; onBackPressed reads it to decide which bottom menu
     * MainActivity shows next.
     */
    private boolean fromMainActivity = false;
    /**
     * Contract number used to find the owning insurance when none was passed in, as traced in
     * getLifeInsurances.
     */
    private int accountNumber;

    /**
     * Packs both models as Serializable values, plus the two flags, into the arguments that
     * onCreateView reads back. Passing a contract selects the allocation view. Passing isContract
     * true with a null contract selects the contract list.
     */
    public static MyLifeInsuranceStatsFragment newInstance(LifeInsurance item,
                                                           LifeInsuranceContract lifeInsuranceContract,
                                                           boolean isContract, boolean fromMain) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_LIFE_INSURANCE, item);
        args.putSerializable(KEY_CONTRACT, lifeInsuranceContract);
        args.putBoolean(KEY_FILTER_ISCONTRAT, isContract);
        args.putBoolean(KEY_FROM_MAIN, fromMain);
        MyLifeInsuranceStatsFragment fragment = new MyLifeInsuranceStatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mLifeInsurance = (LifeInsurance) args.getSerializable(KEY_LIFE_INSURANCE);
            mLifeInsuranceContract = (LifeInsuranceContract) args.getSerializable(KEY_CONTRACT);
            mDisplayContract = args.getBoolean(KEY_FILTER_ISCONTRAT);
            if (args.getBoolean(KEY_FROM_MAIN))
                fromMainActivity = true;
            // Bundle.getInt returns 0 when the key is missing, and getLifeInsurances then compares
            // that value with the contract numbers.
            accountNumber = args.getInt(KEY_ACCOUNT_NUMBER);
        }

        View view = inflater.inflate(R.layout.fragment_stats_insurance, container, false);

        titleTextView = (TextView) view.findViewById(R.id.intituleTextView);
        subtitleTextView = (TextView) view.findViewById(R.id.subtitleTextView);
        amountTextView = (TextView) view.findViewById(R.id.amountTextView);
        listView = (ListView) view.findViewById(R.id.statListView);
        transferButton = (AppCompatButton) view.findViewById(R.id.transferButton);
        transferButtonContainer = (RelativeLayout) view.findViewById(R.id.transferButtonContainer);

        // The check answers asynchronously, so until it does the button container keeps the
        // visibility set in the layout; a failure leaves that visibility unchanged.
        hasLifeInsurance(new Callback<Boolean>() {
            @Override
            public void failure(BREDError error) {

            }

            @Override
            public void success(Boolean object) {
                if (object) {
                    transferButtonContainer.setVisibility(View.VISIBLE);
                    transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hands over the contract this fragment was opened with, which is null
                            // in the whole-insurance and contract-list modes.
                            MainActivity.thisRef.setSelectedItemInsurance(mLifeInsuranceContract);
                        }
                    });
                } else {
                    transferButtonContainer.setVisibility(View.GONE);
                }
            }
        });

        // The adapter starts empty and is filled from onStart, so the list only gets rows once the
        // fragment starts.
        categoryAdapter = new SupportAdapter(getActivity());
        listView.setAdapter(categoryAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // updateView runs first so the screen is filled at once from the arguments; the callback
        // of getLifeInsurances may then replace the list data and redraw.
        updateView();
        getLifeInsurances();
    }

    /**
     * Answers true when any account item, under a bank entry whose bred flag is set, has the type
     * ASSURANCEVIE, compared ignoring case. Once result becomes true nothing resets it. On failure
     * the callback is never called.
     */
    private void hasLifeInsurance(final Callback<Boolean> callback) {
        UserManager.getAllInOne(false, "P", new Callback<MyAccounts>() {
            @Override
            public void success(MyAccounts object) {
                boolean result = false;
                for (MyAccount it : object.banques) {
                    if (it.bred)
                        for (MyAccountOwnerItems elems : it.ownerItems)
                            for (MyAccountElements items : elems.elements)
                                for (MyAccountItems item : items.items)
                                    if (item.type.equalsIgnoreCase("ASSURANCEVIE")) {
                                        result = true;
                                        break;
                                    }
                }
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * Fetches all the user's insurances. When no insurance was passed in, it keeps the first one
     * owning a contract whose numero equals accountNumber. Example: with accountNumber 42,
     * insurance A (contracts 10, 11) and insurance B (contract 42), A is skipped and B is kept.
     * The next outer pass, if any, then takes the else branch and stops.
     */
    private void getLifeInsurances() {
        AccountManager accountManager = new AccountManager();
        accountManager.getLifeInsurance(new Callback<List<LifeInsurance>>() {
            @Override
            public void failure(BREDError error) {
            }

            @Override
            public void success(List<LifeInsurance> object) {
                // The insurance came from the arguments in this case, so its own contracts are
                // listed and the fetched list is ignored.
                if (mLifeInsurance != null && mDisplayContract) {
                    displayContractList();
                } else {
                    if (object != null) {
                        for (LifeInsurance lifeInsurance : object) {
                            if (mLifeInsurance == null) {
                                for (LifeInsuranceContract contrats : lifeInsurance.avoirs.contrats) {
                                    if (accountNumber == contrats.numero) {
                                        mLifeInsurance = lifeInsurance;
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // The activity check keeps a callback that returns after the fragment has left
                    // its activity from touching the views. The views are redrawn only when a
                    // match was found.
                    if (mLifeInsurance != null && getActivity() != null) {
                        updateView();
                    }
                }
            }
        });
    }

    /**
     * Update the views.
     */
    private void updateView() {
        // A passed contract takes priority over the insurance. Both branches read
        // mLifeInsurance.titulaire, so the contract branch also needs the insurance to be set. The
        // header amount comes from the model's own value, not from the totalAmount summed by the
        // display methods.
        if (mLifeInsuranceContract != null) {
            displayContract();
            titleTextView.setText("ASSURANCE VIE DE " + mLifeInsurance.titulaire.trim() + "\n" + mLifeInsuranceContract.libelleProduit.trim() + " n°" + mLifeInsuranceContract.numero);
            subtitleTextView.setText("Val. au : " + mLifeInsuranceContract.lifeSafeRef.avoirs.dateValeur);
            amountTextView.setText(SommeNumberFormat.formatMoney(mLifeInsuranceContract.valorisation) + " \u20ac");
        }
        //AVEC GRAPHE
        else if (mLifeInsurance != null) {
            displayLifeInsurance();
            titleTextView.setText("ASSURANCE VIE DE " + mLifeInsurance.titulaire.trim());
            subtitleTextView.setText("RÉPARTITION TOTALE");
            amountTextView.setText(SommeNumberFormat.formatMoney(mLifeInsurance.avoirs.valeur) + " \u20ac");
        }
    }

    /**
     * Display the contracts of the life insurance in the views.
     */
    private void displayContractList() {
        // Builds one slice per contract, valued at its valorisation. Colors are borrowed from the
        // expense categories by position. For example, with 5 category colors and 7 contracts,
        // contracts 6 and 7 are given no color here.
        totalAmount = 0f;

        ArrayList<OperationCategoryStat> categoriesStats = new ArrayList<>();
        ArrayList<OperationCategory> categories = new ArrayList<>();

        // The expense categories serve only as a source of colors; their names are not shown.
        List<OperationCategory> categoriesColor = AccountManager.accountOperationCategories.getDepenses();

        int i = 0;
        for (LifeInsuranceContract lic : mLifeInsurance.avoirs.contrats) {
            OperationCategoryStat categoryStat = new OperationCategoryStat();
            OperationCategory category = new OperationCategory();

            if (categoriesColor != null && !categoriesColor.isEmpty() && i < categoriesColor.size()) {
                category.color = categoriesColor.get(i).color;
                categoryStat.color = Color.parseColor(categoriesColor.get(i).color);
                i++;
            }

            category.categorie = lic.libelleProduit;
            categories.add(category);

            categoryStat.sum = lic.valorisation;
            categoryStat.key = lic.libelleProduit;
            // The number is kept as text so that, in contract-list mode, the row can print it
            // after "n°".
            categoryStat.numero = String.valueOf(lic.numero);
            categoriesStats.add(categoryStat);

            totalAmount += lic.valorisation;
        }

        // Create a list with the data.
        List<Object> data = new ArrayList<>();
        // The chart item and the rows share the same stat objects, so slice order matches row
        // order.
        data.add(new piechartItem(totalAmount, categoriesStats));
        data.addAll(categoriesStats);

        // Set list data.
        categoryAdapter.setData(data);

        // Only this mode installs a click listener. Tapping a contract opens a new instance of
        // this fragment for that contract.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first row holds the pie chart, the contracts follow it.
                int index = position - 1;
                if (mLifeInsurance != null && mLifeInsurance.avoirs != null && mLifeInsurance.avoirs.contrats != null) {
                    // The bounds check also ignores a tap on the chart row, where index is -1.
                    if (!mLifeInsurance.avoirs.contrats.isEmpty() && index >= 0 && index < mLifeInsurance.avoirs.contrats.size()) {
                        LifeInsuranceContract lifeInsuranceContract = mLifeInsurance.avoirs.contrats.get(index);

                        // The new fragment is added on top of this one in content_frame rather
                        // than replacing it, and the back-stack entry lets back return here.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("Statistique d'un compte");

                        MyLifeInsuranceStatsFragment fragment;
                        if (lifeInsuranceContract != null) {
                            // With both flags false, the child shows the allocation view, and its
                            // back press restores the insurance menu through
                            // setInsuranceBottomMenu.
                            fragment = newInstance(mLifeInsurance, lifeInsuranceContract, false, false);
                            // Besides travelling in the arguments, the selection is also recorded
                            // on the current user object.
                            UserManager.getUser().lifeInsuranceContractSelected = lifeInsuranceContract;
                        } else {
                            fragment = newInstance(mLifeInsurance, null, false, false);
                            UserManager.getUser().lifeInsuranceSelected = mLifeInsurance;
                        }

                        transaction.add(R.id.content_frame, fragment);
                        transaction.commit();
                        // Switches MainActivity's bottom menu to the contracts variant while the
                        // child fragment is shown.
                        MainActivity.thisRef.setInsuranceContractsBottomMenu();
                    }
                }
            }
        });
    }

    /**
     * Display the distribution of the life insurance in the views.
     */
    private void displayLifeInsurance() {
        // Builds one slice per avoirsChart entry, using that entry's own sum, key and color
        // string. Color.parseColor throws IllegalArgumentException on a color string it cannot
        // parse.
        totalAmount = 0f;

        ArrayList<OperationCategoryStat> categoriesStats = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();

        for (LifeInsuranceAvoirsChart avoirChart : mLifeInsurance.avoirsChart) {
            OperationCategoryStat categoryStat = new OperationCategoryStat();

            categoryStat.sum = avoirChart.sum;
            categoryStat.color = Color.parseColor(avoirChart.color);
            categoryStat.key = avoirChart.key;
            categoriesStats.add(categoryStat);

            colorList.add(Color.parseColor(avoirChart.color));

            totalAmount += avoirChart.sum;
        }

        // Create a list with the data.
        List<Object> data = new ArrayList<>();
        data.add(new piechartItem(totalAmount, categoriesStats));
        data.addAll(categoriesStats);

        // Set list data.
        categoryAdapter.setData(data);
    }

    /**
     * Display the allocations of the selected contract in the views.
     */
    private void displayContract() {
        // Colors the allocations by matching names against the insurance's chart entries. An
        // allocation whose trimmed libelle equals a trimmed chart key, ignoring case, takes that
        // entry's color. For example, an allocation labelled " Actions " matches the key
        // "ACTIONS". An allocation with no matching key is given no color here.
        totalAmount = 0f;

        ArrayList<OperationCategoryStat> categoriesStats = new ArrayList<>();
        ArrayList<OperationCategory> categories = new ArrayList<>();

        // List of the categories.
        for (LifeInsuranceAvoirsChart avoir : mLifeInsurance.avoirsChart) {
            OperationCategory category = new OperationCategory();

            // Set the category information.
            category.color = avoir.color;
            category.categorie = avoir.key.trim();
            categories.add(category);
        }

        // List of the allocations.
        for (LifeInsuranceAllocation allocations : mLifeInsuranceContract.allocations) {
            OperationCategoryStat categoryStat = new OperationCategoryStat();

            // Set the statistics.
            categoryStat.sum = allocations.montant;
            // Trimming both sides keeps stray spaces from breaking the name match below.
            categoryStat.key = allocations.libelle.trim();
            categoriesStats.add(categoryStat);

            // Set the color.
            for (OperationCategory category : categories) {
                if (category.categorie.equalsIgnoreCase(categoryStat.key)) {
                    categoryStat.color = Color.parseColor(category.color);
                    break;
                }
            }

            // Add this allocation amount to the total amount.
            totalAmount += allocations.montant;
        }

        // Create a list with the data.
        ArrayList<Object> data = new ArrayList<>();
        data.add(new piechartItem(totalAmount, categoriesStats));
        data.addAll(categoriesStats);

        // Set list data.
        categoryAdapter.setData(data);
    }

    /**
     * Sizes each slice by its share of totalAmount. For example, sums of 300 and 700 over a total
     * of 1000 give slices of 30 and 70. Math.abs turns a negative sum into a positive slice. A
     * color of 0 is not collected, so the color list can be shorter than the list of slices.
     */
    public void setDataPiechart(ArrayList<OperationCategoryStat> categoriesStats, double totalAmount, PieChart chart) {
        if (chart != null) {
            ArrayList<PieEntry> yVals = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();

            double percent;
            for (OperationCategoryStat categoryStat : categoriesStats) {
                percent = categoryStat.sum * 100.00 / totalAmount;
                yVals.add(new PieEntry(Math.abs((float) percent)));

                if (categoryStat.color != 0)
                    colors.add(categoryStat.color);
            }

            PieDataSet dataSet = new PieDataSet(yVals, "");
            // Values are not drawn on the slices; the list rows below the chart carry the
            // percentages.
            dataSet.setDrawValues(false);

            // The fallbacks apply only when no stat had a color. The first is the colors from
            // AccountManager.getColorCatego; if that returns null, a fixed palette of eleven
            // colors is used.
            if (!colors.isEmpty()) {
                dataSet.setColors(colors);
            } else {
                ArrayList<OperationCategory> colorCatego = AccountManager.getColorCatego();
                if (colorCatego != null) {
                    List<Integer> lst = new ArrayList<>();

                    for (OperationCategory color : colorCatego) {
                        lst.add(Color.parseColor(color.color));
                    }
                    dataSet.setColors(lst);
                } else {
                    List<Integer> lst = new ArrayList<>();
                    lst.add(Color.parseColor("#FF0000")); //Rouge
                    lst.add(Color.parseColor("#00FF00")); //Vert
                    lst.add(Color.parseColor("#70569D")); //mauve
                    lst.add(Color.parseColor("#E34D66")); //rose
                    lst.add(Color.parseColor("#22AAAA")); //Vert sombre
                    lst.add(Color.parseColor("#57C3EA")); //Bleu Ciel
                    lst.add(Color.parseColor("#9B97C9")); //Mauve fonce
                    lst.add(Color.parseColor("#B21F70")); //Mauve
                    lst.add(Color.parseColor("#E4DF3B")); //Jaune
                    lst.add(Color.parseColor("#A0D9F4")); //Bleu Ciel foncé
                    lst.add(Color.parseColor("#F9AE5D")); //Orange

                    dataSet.setColors(lst);
                }
            }

            PieData data = new PieData(dataSet);

            chart.setNoDataText("");
            chart.setData(data);
            chart.setDescription(null);
            // The contract-list mode gets the per-contract label; the whole-insurance and
            // allocation views both get the per-category label.
            if (mDisplayContract)
                chart.setCenterText("RÉPARTITION PAR CONTRAT");
            else
                chart.setCenterText("RÉPARTITION PAR CATÉGORIE");
            // The color is resolved through the activity, so this needs the fragment to still be
            // attached when the chart row is bound.
            chart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.bred_blue));

            chart.getLegend().setEnabled(false);
            chart.setRotationEnabled(false);
            // With touch and rotation off, the chart is for display only.
            chart.setTouchEnabled(false);
            chart.animateXY(1000, 1000);
            chart.setHoleRadius(60.0f);
            chart.setNoDataText("");

            // refresh the image
            chart.invalidate();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (fromMainActivity) {
            if (!mDisplayContract)
                MainActivity.thisRef.displayDefaultBottomMenu();
        } else {
            MainActivity.thisRef.setInsuranceBottomMenu();
        }
        return false;
    }

    /**
     * Marker object for row 0 that carries the total and the stat list getView needs to draw the
     * chart. The list is the same instance the stat rows come from.
     */
    class piechartItem {
        public double totalAmount;
        public ArrayList<OperationCategoryStat> categories;

        public piechartItem(double sum, ArrayList<OperationCategoryStat> categoriesStats) {
            totalAmount = sum;
            categories = categoriesStats;
        }
    }

    /**
     * ADAPTER
     **/
    private class SupportAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Holds a mix of piechartItem, OperationCategoryStat and Operation objects; setData
         * replaces the whole content.
         */
        private ArrayList<Object> mData = new ArrayList<>();

        public SupportAdapter(Context context) {
            if (context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        /**
         * Copies the element references into the adapter's own list, so later additions to the
         * caller's list are not seen. It then tells the ListView to redraw.
         */
        public void setData(List<Object> data) {
            mData.clear();
            mData.addAll(data);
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
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // The three types match the three values returned by getItemViewType, so the ListView
            // only hands back a recycled view of the same kind. getView relies on this when it
            // inflates a layout only for a null convertView.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof OperationCategoryStat) {
                return 0;
            } else if (item instanceof piechartItem) {
                return 1;
            }
            // Type 2 covers every other object, which getView draws with the operation layout.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            if (convertView == null) {
                if (item instanceof OperationCategoryStat) {
                    convertView = inflater.inflate(R.layout.stat_list_item, parent, false);
                } else if (item instanceof piechartItem) {
                    convertView = inflater.inflate(R.layout.stat_board_item, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.dashboard_operation_item, parent, false);
                }
            }

            // Rows are rebound on every call, including for recycled views, so each field is set
            // again rather than carried over from the previous row.
            if (item instanceof piechartItem) {
                piechartItem categoryTotal = (piechartItem) item;

                // PieChart
                PieChart chart = (PieChart) convertView.findViewById(R.id.piechart);
                setDataPiechart(categoryTotal.categories, categoryTotal.totalAmount, chart);
            } else if (item instanceof OperationCategoryStat) {
                OperationCategoryStat categoryStat = (OperationCategoryStat) item;

                String category = categoryStat.key;

                // Get the views.
                View coloredDotView = ViewHolder.get(convertView, R.id.coloredDotView);
                TextView categoryTextView = (TextView) convertView.findViewById(R.id.categoryTextView);
                TextView percentTextView = (TextView) convertView.findViewById(R.id.percentageTextView);
                TextView amountTextView = (TextView) convertView.findViewById(R.id.amountTextView);
                TextView numeroTextView = (TextView) convertView.findViewById(R.id.numeroContract);

                // Set the colored dot's color.
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(30);
                shape.setColor(categoryStat.color);

                if (coloredDotView != null) {
                    // setBackground only exists from JELLY_BEAN on, so older API levels go through
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        coloredDotView.setBackgroundDrawable(shape);
                    } else {
                        coloredDotView.setBackground(shape);
                    }
                }
                // Set the category text view.
                if (categoryTextView != null) {
                    // A null key, or one equal to the empty string, is shown with a fixed
                    // placeholder label.
                    if (category == null || "".equalsIgnoreCase(category)) {
                        categoryTextView.setText("Non catégorisé");
                    } else {
                        categoryTextView.setText(category);
                    }
                }
                //Set the percentage of this category.
                Log.e("ASSURANCE", "BIND --> répart : " + (Math.round(Math.abs(((categoryStat.sum * 100) / totalAmount))) + "%") + " de la répartition");
                // Percentages use the fragment's totalAmount, set by the last display method,
                // rather than the piechartItem total. For example, a sum of 250 over 1000 shows
                // 25%. In contract-list mode the two text views swap roles: the percentage view
                // shows "n°" and the contract number, and the number view shows the percentage.
                if (mDisplayContract) {
                    if (percentTextView != null) {
                        percentTextView.setText("n°" + categoryStat.numero);
                    }

                    if (numeroTextView != null) {
                        numeroTextView.setText((Math.round(Math.abs(((categoryStat.sum * 100) / totalAmount))) + "%"));
                    }
                } else {
                    if (percentTextView != null) {
                        percentTextView.setText((Math.round(Math.abs(((categoryStat.sum * 100) / totalAmount))) + "%") + " de la répartition");
                    }
                }
                // Set the available amount.
                if (amountTextView != null) {
                    amountTextView.setText(SommeNumberFormat.formatMoney(categoryStat.sum) + " \u20ac");
                }
            } else if (item instanceof Operation) {
                Operation operation = (Operation) item;

                TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
                TextView operationTextView = (TextView) convertView.findViewById(R.id.operationTextView);
                TextView amountTextView = (TextView) convertView.findViewById(R.id.amountTextView);

                // Set the date.
                dateTextView.setText(DateFormatter.format("dd/MM", new Date(operation.dateOperation)));

                // Set the label.
                operationTextView.setText(operation.libelle);

                // Set the amount color.
                if (operation.montant < 0) {
                    amountTextView.setTextColor(getResources().getColor(R.color.red));
                } else {
                    amountTextView.setTextColor(getResources().getColor(R.color.black));
                }

            }
            return convertView;
        }
    }
}
