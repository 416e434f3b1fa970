/*
 * Shows budget statistics for one bank account in three panes: a pie of category totals over a
 * chosen month, three-month span or year, a seven-month combined bar and line chart of income
 * against expenses, and a per-category comparison of expenses between the two previous calendar
 * years. A spinner picks the period kind, getDateList builds the matching date chips and sets
 * dateSelected, and setDataOperation turns that choice into yyyy-MM-dd bounds before handing the
 * category load to MyBudgetCategoriesCallback. The chart and comparator panes load when their
 * buttons are pressed, through chained AccountManager callbacks: categories first, then one or two
 * histories, then setGraphStats or getComparatorOperation. mOperationCategories is shared state
 * set in those category callbacks and dereferenced by setPieChartValues and
 * getComparatorOperation, so a category load has to succeed before either runs with data. Which
 * buttons are disabled records which mode and which pane are currently active.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.viewpagerindicator.CirclePageIndicator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Operation.OperationCategories;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.BudgetOperationAdapter;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountStat;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyDateBukets;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.FontManager;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the budget panes for one account and acts as the click listener for all five mode and pane
 * buttons registered in onCreateView.
 */
public class MyBudgetItemFragment extends BREDFragment implements View.OnClickListener {

    /**
     * Argument bundle keys; both factories write KEY_ACCOUNT, and onCreate reads it back without a
     * null check on the arguments themselves.
     */
    private static String KEY_ACCOUNT = "account";
    private static String KEY_NUMBER_OF_PAGES = "numberOfPages";
    private static String KEY_PAGE_INDEX = "pageIndex";
    /**
     * Not assigned anywhere in this class; onCreateView binds the page indicator to whatever value
     * it holds at that moment, and onStart and the data-set observer read it again later.
     */
    public ViewPager viewPager;
    ListView listView;

    BudgetOperationAdapter operationAdapter;

    Account mAccount;
    /**
     * Set in the category success callbacks of getCategoGraph and getComparatorInfos;
     * setPieChartValues with hasData true and getComparatorOperation dereference it without a null
     * check.
     */
    OperationCategories mOperationCategories;

    LoadingView mLoadingView;
    AppCompatButton depenseButton;
    private TextView mTitlePiechart;
    List<MyAccountStat> mStatRecetteDateHisto = new ArrayList<>();
    List<MyAccountStat> mStatDepenseDateHisto = new ArrayList<>();
    PieChart mPieChart;
    private ListView comparatorList;
    TextView mTotalTextView;
    private TextView yearBeforeTextView;
    private TextView lastYearTextView;
    private AppCompatButton revenusButton;
    private AppCompatButton categoryButton;
    private LinearLayout mPieChartContainer;
    private LinearLayout mComparatorContainer;
    private LinearLayout mGraphContainer;
    private AppCompatButton statButton;
    private CombinedChart mStatGraph;
    private CirclePageIndicator pageIndicator;
    private String[] mMonths;
    /**
     * Raw expense and income histories for the chart pane; getCategoGraph replaces them only when
     * a result is non-null, so a null result leaves the previous history in place for
     * setGraphStats.
     */
    private List<MyAccountStat> mStatRecetteDateHistoGraph = new ArrayList<>();
    private List<MyAccountStat> mStatDepenseDateHistoGraph = new ArrayList<>();
    private AppCompatButton comparatorButton;
    private RecyclerView listDate;
    /**
     * The period that setDataOperation reads, replaced by getDateList and by taps on a date chip;
     * in month mode setDataOperation moves this object's calendar to the last day of its month.
     */
    private DateInfo dateSelected;
    private DateAdapter dateAdapter;
    private Calendar yesterdayCalendar;
    private Spinner filterButton;
    private AppCompatTextView iconSubCatego;
    private AppCompatTextView titleSubCatego;
    private RelativeLayout subCategoryTitleContainer;
    private LinearLayout selectionContainer;
    private View view;

    private static String KEY_CATEGO = "categorySelected";
    private static String KEY_CATEGO_PARENT = "categoryParent";
    /**
     * Read from the arguments only when UserManager.getCatego() equals CATEGO_DETAILED; when it is
     * non-null, onCreateView hides the mode selection and shows the category header instead.
     */
    MyAccountStat categorySelected;
    String categoParent;
    private ComparatorAdapter comparatorAdapter;

    /**
     * Builds the paged variant: a page count above 1 makes onCreateView show the page indicator,
     * and 1 or less hides it.
     */
    public static MyBudgetItemFragment newInstance(Account account, int numberOfPages, int index) {
        MyBudgetItemFragment fragment = new MyBudgetItemFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ACCOUNT, account);
        bundle.putInt(KEY_NUMBER_OF_PAGES, numberOfPages);
        bundle.putInt(KEY_PAGE_INDEX, index);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the single-category variant; it stores no page count, so Bundle.getInt returns 0 for
     * KEY_NUMBER_OF_PAGES and the page indicator starts hidden.
     */
    public static MyBudgetItemFragment newInstance(Account account, MyAccountStat stat, String parent) {
        MyBudgetItemFragment fragment = new MyBudgetItemFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ACCOUNT, account);

        bundle.putSerializable(KEY_CATEGO, stat);
        bundle.putString(KEY_CATEGO_PARENT, parent);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Requires arguments set by one of the newInstance factories, because getArguments() is
     * dereferenced directly here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        yesterdayCalendar = Calendar.getInstance();
        yesterdayCalendar.add(Calendar.DATE, -1);

        mAccount = (Account) getArguments().getSerializable(KEY_ACCOUNT);
        categoParent = getArguments().getString(KEY_CATEGO_PARENT);

        // Starts on the current month in month mode, so setDataOperation has a valid period even
        // before the spinner produces its own list.
        DateInfo dateSelected = new DateInfo();
        dateSelected.date = Calendar.getInstance();
        dateSelected.typeFilter = DateAdapter.FILTER_MOIS;
        this.dateSelected = dateSelected;

        // A category passed to the factory is ignored unless the user preference is the detailed
        // mode, in which case categorySelected stays null and the normal selection UI is shown.
        if (UserManager.getCatego() == UserManager.CATEGO_DETAILED) {
            categorySelected = (MyAccountStat) getArguments().getSerializable(KEY_CATEGO);
        }
    }

    /**
     * Binds every view, sets the initial expense-and-pie state, wires the period spinner and
     * starts the first load; onClick, setPieChartValues and the adapters rely on the fields
     * assigned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mybudget_item, container, false);

        listDate = (RecyclerView) view.findViewById(R.id.listDate);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // A reversed horizontal layout puts item 0, the current month or year in getDateList, at
        // the end of the strip, so older periods extend away from it.
        manager.setReverseLayout(true);
        listDate.setLayoutManager(manager);

        filterButton = (Spinner) view.findViewById(R.id.filterButton);
        titleSubCatego = (AppCompatTextView) view.findViewById(R.id.titleSubCatego);
        subCategoryTitleContainer = (RelativeLayout) view.findViewById(R.id.subCategoryTitleContainer);
        selectionContainer = (LinearLayout) view.findViewById(R.id.selectionContainer);
        iconSubCatego = (AppCompatTextView) view.findViewById(R.id.iconSubCatego);


        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        revenusButton = (AppCompatButton) view.findViewById(R.id.revenusButton);
        depenseButton = (AppCompatButton) view.findViewById(R.id.depenseButton);
        categoryButton = (AppCompatButton) view.findViewById(R.id.categoryButton);

        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pageIndicator);
        pageIndicator.setFillColor(ContextCompat.getColor(getActivity(), R.color.bred_blue));

        statButton = (AppCompatButton) view.findViewById(R.id.statButton);
        mPieChartContainer = (LinearLayout) view.findViewById(R.id.pieChartContainer);
        mComparatorContainer = (LinearLayout) view.findViewById(R.id.comparatorContainer);
        mGraphContainer = (LinearLayout) view.findViewById(R.id.graphContainer);

        mPieChart = (PieChart) view.findViewById(R.id.piechart);
        mPieChart.setNoDataText("");
        mStatGraph = (CombinedChart) view.findViewById(R.id.statGraph);

        mTotalTextView = (TextView) view.findViewById(R.id.totalAmountTextView);
        mTitlePiechart = (TextView) view.findViewById(R.id.titlePiechart);

        listView = (ListView) view.findViewById(R.id.operation_list);
        comparatorList = (ListView) view.findViewById(R.id.comparatorList);
        comparatorAdapter = new ComparatorAdapter();
        comparatorList.setAdapter(comparatorAdapter);
        comparatorButton = (AppCompatButton) view.findViewById(R.id.comparatorButton);

        // If the current year is Y, calN2 gives Y-2 and calN1 gives Y-1, the same two years
        // getComparatorInfos loads for the comparator.
        Calendar calN1 = Calendar.getInstance();
        calN1.add(Calendar.YEAR, -1);
        int yearN1 = calN1.get(Calendar.YEAR);

        Calendar calN2 = Calendar.getInstance();
        calN2.add(Calendar.YEAR, -2);
        int yearN2 = calN2.get(Calendar.YEAR);

        // The year labels are set once here, with Y-2 on yearBeforeTextView and Y-1 on
        // lastYearTextView, and are not refreshed if the fragment outlives a change of year.
        yearBeforeTextView = (TextView) view.findViewById(R.id.yearBeforeTextView);
        yearBeforeTextView.setText("" + calN2.get(Calendar.YEAR));
        lastYearTextView = (TextView) view.findViewById(R.id.lastYearTextView);
        lastYearTextView.setText("" + calN1.get(Calendar.YEAR));

        dateAdapter = new DateAdapter();
        listDate.setAdapter(dateAdapter);

        TextView accountLibelle = (TextView) view.findViewById(R.id.accountLibelleTextView);
        TextView accountNumber = (TextView) view.findViewById(R.id.accountNumberTextView);

        categoryButton.setOnClickListener(this);
        depenseButton.setOnClickListener(this);
        revenusButton.setOnClickListener(this);
        statButton.setOnClickListener(this);
        comparatorButton.setOnClickListener(this);

        // A disabled button marks the active choice: disabling depenseButton selects expense mode,
        // which setPieChartValues reads, and disabling categoryButton marks the pie pane as shown.
        depenseButton.setEnabled(false);
        statButton.setEnabled(true);
        categoryButton.setEnabled(false);
        mPieChartContainer.setVisibility(View.VISIBLE);
        mGraphContainer.setVisibility(View.GONE);

        // The indicator shows at most whenever the argument page count exceeds 1; onStart, the
        // observer and setUserVisibleHint can change its visibility afterwards.
        pageIndicator.setViewPager(viewPager);
        if (getArguments().getInt(KEY_NUMBER_OF_PAGES) > 1) {
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
        // A PEA account, statut "P" in any letter case, uses the formatted PEA resource string;
        // any other account shows its label, " n° " and its formatted number.
        if (mAccount != null) {
            accountLibelle.setText(mAccount.intitule.trim());
            accountNumber.setText("P".equalsIgnoreCase(mAccount.statut) ? getResources().getString(R.string.compte_pea_number_fmt, mAccount.numeroFormate) : mAccount.intitule + " n° " + mAccount.numeroFormate);
        }

        // When the account has a poste under key "000", accountLibelle is overwritten with that
        // poste's formatted balance and currency symbol, replacing the label set just above.
        Poste p = mAccount.getPoste("000");
        if (p != null) {
            accountLibelle.setText(SommeNumberFormat.formatMoney(p.solde.valeur) + " " + p.solde.monnaie.symbole);
        }

        if (viewPager != null) {
            if (viewPager.getAdapter() != null) {
                // Keeps the indicator in step with the pager's adapter: every data change rechecks
                // the page count, and the getView() check skips the update once this fragment's
                // view is gone.
                viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        if (getView() != null) {
                            if (viewPager.getAdapter().getCount() > 1) {
                                pageIndicator.setVisibility(View.VISIBLE);
                            } else {
                                pageIndicator.setVisibility(View.GONE);

                            }
                        }
                    }
                });
            }
        }

        // Installs the period spinner; its selection listener rebuilds the date chips and itself
        // calls setDataOperation through getDateList.
        setDateFilter();

        // After a state restore this direct load is skipped, and later loads come through the
        // spinner listener, the date chips or the mode buttons.
        if (savedInstanceState == null) {
            setDataOperation();

        }

        // Category mode colours the header with the category's colour and shows its key
        // upper-cased next to its picto glyph.
        if (categorySelected != null) {
            selectionContainer.setVisibility(View.GONE);
            subCategoryTitleContainer.setVisibility(View.VISIBLE);
            subCategoryTitleContainer.setBackgroundColor(categorySelected.categoColor);
            titleSubCatego.setText(categorySelected.key.toUpperCase());
            FontManager.setFontBred2ttf(iconSubCatego, getActivity(), categorySelected.categoPicto);
        } else {
            selectionContainer.setVisibility(View.VISIBLE);
            subCategoryTitleContainer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Builds the seven-month chart from the two graph histories: for each month from the current
     * one backwards it sums absolute bucket amounts inside that month, then draws stacked bars of
     * expense and income with a line through each month's net amount.
     */
    public void setGraphStats() {
        ArrayList<String> months = new ArrayList<>();
        List<MyAccountStat> depenses = new ArrayList<>(mStatDepenseDateHistoGraph);
        List<MyAccountStat> recettes = new ArrayList<>(mStatRecetteDateHistoGraph);


        ArrayList<BarEntry> redBarList = new ArrayList<>();
        ArrayList<BarEntry> blueBarList = new ArrayList<>();
        ArrayList<Double> recettesValues = new ArrayList<>();
        ArrayList<Double> depenseValues = new ArrayList<>();
        ArrayList<BarEntry> barList = new ArrayList<>();


        ArrayList<Entry> lineEntry = new ArrayList<Entry>();

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat formatterMonth = new SimpleDateFormat("yyyy-MM-dd");
        Calendar mCalendar = Calendar.getInstance();


        // Iteration i covers the month i months before today, so i = 0 is the current month and i
        // = 6 the oldest; the month label is added before any parsing, so months always gets seven
        // entries.
        for (int i = 0; i < 7; i++) {

            String monthOfYear = "";

            SimpleDateFormat month_date = new SimpleDateFormat("MMM");

            monthOfYear = month_date.format(mCalendar.getTime());
            months.add(monthOfYear);
            // The bounds are midnight of day 1 and midnight of the month's last day; bucket keys
            // also parse to midnight, so a bucket dated on the last day still passes the inclusive
            // test below.
            String date_in = mCalendar.get(Calendar.YEAR) + "-" + (mCalendar.get(Calendar.MONTH) + 1) + "-01";
            String date_out = mCalendar.get(Calendar.YEAR) + "-" + (mCalendar.get(Calendar.MONTH) + 1) + "-" + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            try {
                // Min/Max pour la recherche
                Date dateMin = formatterMonth.parse(date_in);
                long dateDebutTime = dateMin.getTime();
                Date dateMax = formatterMonth.parse(date_out);
                long dateFinTime = dateMax.getTime();


                double recette = 0.0;
                double depense = 0.0;
                    /*
                    Pour les recettes :
                     */
                for (MyAccountStat stat : recettes) {
                    for (MyDateBukets bukets : stat.dateBukets) {
                        // Bucket keys must be in "dd-MM-yyyy" form; a key that fails to parse
                        // throws to the catch below, which sets any value still missing for
                        // that month to zero so both lists keep seven entries.
                        Date dateItem = formatter.parse(bukets.key);
                        long dateItemTime = dateItem.getTime();
                        // Both bounds are inclusive; for example, for a 30-day month, buckets
                        // dated on days 1 through 30 are counted and a bucket dated on the 1st of
                        // the next month is left out.
                        if (dateItemTime >= dateDebutTime && dateItemTime <= dateFinTime) {
                            recette += Math.abs(bukets.sum);
                        }
                    }
                }

                // Income is stored positive; recettesValues gains exactly one value here unless a
                // parse error fires first, in which case the catch pads it.
                recettesValues.add(recette);
                redBarList.add(new BarEntry(0f, (float) recette));

                for (MyAccountStat stat : depenses) {
                    for (MyDateBukets bukets : stat.dateBukets) {
                        Date dateItem = formatter.parse(bukets.key);
                        long dateItemTime = dateItem.getTime();
                        if (dateItemTime >= dateDebutTime && dateItemTime <= dateFinTime) {
                            depense += Math.abs(bukets.sum);
                        }
                    }
                }

                // Expenses are stored negated so that their stacked segment hangs below zero; for
                // example, absolute expense buckets totalling 800 become -800.
                depenseValues.add(-depense);
                blueBarList.add(new BarEntry(0f, (float) -depense));
            } catch (Exception er) {
                // Pads only the lists that have not yet received month i, so both lists always
                // hold i + 1 values when the next iteration starts, which the index arithmetic
                // after the loop relies on.
                while (recettesValues.size() <= i) {
                    recettesValues.add(0.0);
                }
                while (depenseValues.size() <= i) {
                    depenseValues.add(0.0);
                }
            }

            // Stepping back one month at a time after reading getActualMaximum keeps each month's
            // last day correct, including a February of 28 or 29 days.
            mCalendar.add(Calendar.MONTH, -1);


        }


        // Both value lists run from the current month at index 0 to the oldest month at index 6;
        // idx walks depenseValues from 6 down while the reversed income list is read oldest first,
        // so each pair belongs to the same month.
        int idx = 6;


        // After reversal, recettesValues[0] is the oldest month, matching the idx = 6 start on
        // depenseValues.
        Collections.reverse(recettesValues);

        float x = 0.5f;

        // x positions run 1.0, 2.0 through 7.0, oldest month first; for example, income 1200 and
        // expense -800 for one month give the stacked entry [-800, 1200] and a line point at 400.
        for (double incomeValue : recettesValues) {
            double expenseValue = depenseValues.get(idx);
            float xPos = x + 0.5f;
            // Each stacked entry is [expense, income]; the order matches the two colours given to
            // stackedDataSet below, pink then grey.
            barList.add(new BarEntry(xPos, new float[]{(float) expenseValue, (float) incomeValue}));
            // The line plots income plus the negative expense, that is the month's net balance, at
            // the same x as the bar.
            lineEntry.add(new Entry(xPos, (float) (incomeValue + expenseValue)));
            x += 1f;
            idx--;
        }


        // Reversed so months[0] is the oldest month, matching x = 1.0 in the axis formatter below.
        Collections.reverse(months);
        // toArray allocates a new array when the one passed in is too short, so mMonths ends up
        // holding all seven labels even though only six slots are pre-sized.
        mMonths = new String[months.size() - 1];
        mMonths = months.toArray(mMonths);

        BarDataSet stackedDataSet = new BarDataSet(barList, "");
        stackedDataSet.setDrawIcons(false);

        // setColors on the stacked set assigns colours by stack position, so the first value of
        // each entry, the expense, is pink and the second, the income, is grey.
        int grey = ContextCompat.getColor(getActivity(), R.color.light_grey);
        stackedDataSet.setColors(ContextCompat.getColor(getActivity(), R.color.chart_pink), grey);
        stackedDataSet.setDrawValues(false);
        stackedDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        stackedDataSet.setHighlightEnabled(false);

        int right = ContextCompat.getColor(getActivity(), R.color.bred_blue_light);
        LineData lineData = new LineData();
        LineDataSet lineDataSet = new LineDataSet(lineEntry, "");
        lineDataSet.setColor(right);
        lineDataSet.setCircleColor(right);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleRadius(8f);
        lineDataSet.setCircleHoleRadius(7f);
        lineDataSet.setFillColor(Color.WHITE);
        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawHighlightIndicators(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        mStatGraph.setMarkerView(new CustomMarkerView(getActivity(), R.layout.view_linechart));

        mStatGraph.setNoDataText("");
        lineData.addDataSet(lineDataSet);

        int colorForBar1 = ContextCompat.getColor(getActivity(), R.color.light_grey);
        int colorForBar2 = ContextCompat.getColor(getActivity(), R.color.chart_pink);

        BarDataSet barDataSet = new BarDataSet(redBarList, "");
        barDataSet.setColor(colorForBar1);
        barDataSet.setDrawValues(false);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        barDataSet.setHighlightEnabled(false);
        BarDataSet barDataSet2 = new BarDataSet(blueBarList, "");

        barDataSet2.setColor(colorForBar2);
        barDataSet2.setDrawValues(false);
        barDataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
        barDataSet2.setHighlightEnabled(false);


        ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
        barDataSets.add(stackedDataSet);

        // Only stackedDataSet is charted; barDataSet and barDataSet2 are configured above but
        // not added to the data.
        BarData barData = new BarData(barDataSets);
        barData.setBarWidth(0.7f);


        YAxis rightAxis = mStatGraph.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(false);
        YAxis leftAxis = mStatGraph.getAxisLeft();
        leftAxis.setDrawGridLines(false);

        XAxis xAxis = mStatGraph.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        // With bars centred on 1.0 through 7.0 and width 0.7, a minimum of 0.5 leaves the first
        // bar, spanning 0.65 to 1.35, fully inside the axis.
        xAxis.setAxisMinimum(0.5f);
        // The formatter turns an x value into a label by truncating it and subtracting 1, so 1.0
        // maps to months[0]; values below 1 or beyond 7 get an empty label.
        xAxis.setGranularity(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Reads the local months list captured by this anonymous class, not mMonths, so
                // later changes to mMonths do not affect these labels.
                int size = months.size();
                int index = ((int) value) - 1;

                if (size > index && index >= 0) {

                    return months.get(index);
                }
                return "";
            }
        });

        CombinedData combinedData = new CombinedData();
        // for the multibar
        combinedData.setData(barData);

        // for the line chart
        combinedData.setData(lineData);


        // Computed after both data sets are added, so the maximum comes from the combined data,
        // 7.0 here, giving an axis end of 7.25.
        xAxis.setAxisMaximum(combinedData.getXMax() + 0.25f);

        mStatGraph.getDescription().setEnabled(false);
        mStatGraph.setBackgroundColor(Color.WHITE);
        mStatGraph.setDrawGridBackground(false);
        mStatGraph.setDrawBarShadow(false);
        mStatGraph.setHighlightFullBarEnabled(false);

        // draw bars behind lines
        mStatGraph.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });

        mStatGraph.getLegend().setEnabled(false);
        mStatGraph.setDoubleTapToZoomEnabled(false);
        mStatGraph.setScaleEnabled(false);
        // Starts a one-second animation on both axes; setData and invalidate below then supply and
        // draw the data being animated.
        mStatGraph.animateXY(1000, 1000);
        mStatGraph.setPinchZoom(false);
        mStatGraph.setData(combinedData);
        mStatGraph.invalidate();
    }

    /**
     * Re-applies the page-count rule when the fragment starts, guarded so that nothing runs before
     * onCreateView has stored the view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (view != null) {
            if (viewPager != null) {
                if (viewPager.getAdapter().getCount() > 1) {
                    pageIndicator.setVisibility(View.VISIBLE);
                } else {
                    pageIndicator.setVisibility(View.GONE);

                }
            }
        }
    }

    /**
     * Whenever this page becomes visible with its view built, the indicator is shown regardless of
     * the page count.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (view != null) {
                pageIndicator.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * The depense and revenus cases switch the pie between expense and income mode and reload it;
     * the other three switch panes, and only the stat and comparator panes reload data on every
     * press.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The disabled depenseButton is what setPieChartValues reads as expense mode, so its
            // state has to change before setDataOperation starts the reload.
            case R.id.depenseButton:
                mTitlePiechart.setText("Total des dépenses");
                depenseButton.setEnabled(false);
                revenusButton.setEnabled(true);
                if (operationAdapter != null) {
                    operationAdapter.clear();
                }
                setDataOperation();

                break;
            // Enabling depenseButton makes setPieChartValues look up income categories; the title
            // is set after the reload starts, and any later failure path can overwrite it with the
            // no-data text.
            case R.id.revenusButton:
                revenusButton.setEnabled(false);
                depenseButton.setEnabled(true);
                if (operationAdapter != null) {
                    operationAdapter.clear();
                }
                setDataOperation();
                mTitlePiechart.setText("Total des revenus");

                break;
            // Only swaps visibility; the pie keeps whatever data the last setDataOperation load
            // produced.
            case R.id.categoryButton:
                categoryButton.setEnabled(false);
                statButton.setEnabled(true);
                comparatorButton.setEnabled(true);
                mPieChartContainer.setVisibility(View.VISIBLE);
                mGraphContainer.setVisibility(View.GONE);
                mComparatorContainer.setVisibility(View.GONE);
                break;
            // Each press reloads eight months of history and redraws the chart through
            // getCategoGraph.
            case R.id.statButton:
                statButton.setEnabled(false);
                categoryButton.setEnabled(true);
                comparatorButton.setEnabled(true);
                mPieChartContainer.setVisibility(View.GONE);
                mGraphContainer.setVisibility(View.VISIBLE);
                mComparatorContainer.setVisibility(View.GONE);
                getCategoGraph();
                break;
            // Each press reloads both previous years through getComparatorInfos, which rebuilds
            // the comparator list.
            case R.id.comparatorButton:
                categoryButton.setEnabled(true);
                statButton.setEnabled(true);
                comparatorButton.setEnabled(false);

                mPieChartContainer.setVisibility(View.GONE);
                mGraphContainer.setVisibility(View.GONE);
                mComparatorContainer.setVisibility(View.VISIBLE);

                getComparatorInfos();

                break;


        }
    }

    /**
     * Chains three loads, categories, then the history with the true flag stored as expenses, then
     * the history with the false flag stored as income, and draws the chart only after the last
     * one succeeds and the fragment is still attached.
     */
    private void getCategoGraph() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar mCalendar = Calendar.getInstance();
        // The window starts eight months back although setGraphStats only uses the current month
        // and the six before it.
        mCalendar.add(Calendar.MONTH, -8);

        String dateFormatedEnd = formatter.format(Calendar.getInstance().getTime());
        String dateFormatedStart = formatter.format(mCalendar.getTime());


        mLoadingView.startSpinner();
        mLoadingView.setLoadingText("Chargement des catégories");

        // The cast to BREDActivity in each failure branch requires the host activity to be a
        // BREDActivity.
        AccountManager.getAccountOperationCategory(false, new Callback<OperationCategories>() {
            @Override
            public void success(OperationCategories operationCategories) {
                mOperationCategories = operationCategories;


                mLoadingView.setLoadingText("Chargement des opérations");

                // The spinner is stopped as soon as the expense history arrives and stopped again
                // after the income history, so the loading view can close while the second request
                // is still pending.
                AccountManager.getCategodatehisto(mAccount.numero, true, dateFormatedStart, dateFormatedEnd, new Callback<ArrayList<MyAccountStat>>() {
                    @Override
                    public void success(ArrayList<MyAccountStat> result) {

                        mLoadingView.stopSpinner();
                        if (result != null) {
                            // A null result keeps the earlier expense history instead of clearing
                            // it.
                            mStatDepenseDateHistoGraph = result;
                        }

                        // Started only from inside the expense success callback, so both graph
                        // lists are filled before setGraphStats runs.
                        AccountManager.getCategodatehisto(mAccount.numero, false, dateFormatedStart, dateFormatedEnd, new Callback<ArrayList<MyAccountStat>>() {
                            @Override
                            public void success(ArrayList<MyAccountStat> result) {
                                if (result != null) {
                                    mStatRecetteDateHistoGraph = result;
                                }
                                // setGraphStats calls getActivity() to resolve colours, so it is
                                // skipped once the fragment has been detached.
                                if (getActivity() != null) {

                                    setGraphStats();
                                }

                                mLoadingView.stopSpinner();
                            }

                            @Override
                            public void failure(BREDError error) {
                                // Every failure in this chain paints the grey placeholder pie,
                                // even though the graph pane is the one on screen, and reports the
                                // error through the activity's error manager.
                                setPieChartValues(null, 100, false);
                                mLoadingView.stopSpinner();
                                if (getActivity() != null) {
                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                }

                            }
                        });


                    }

                    @Override
                    public void failure(BREDError error) {
                        setPieChartValues(null, 100, false);
                        mLoadingView.stopSpinner();

                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });


            }

            @Override
            public void failure(BREDError error) {
                setPieChartValues(null, 100, false);

                mLoadingView.stopSpinner();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);

                }
            }
        });
    }

    /**
     * Converts dateSelected into yyyy-MM-dd start and end strings by filter kind, then shows the
     * loading view and starts the category load that MyBudgetCategoriesCallback continues with
     * those bounds.
     */
    public void setDataOperation() {
        String dateFormatedStart = "";
        String dateFormatedEnd = "";
        DateInfo date = dateSelected;

        // When the account, the activity or the period is missing, both bounds stay empty strings
        // and the load below still starts; an unknown filter kind gives the same result because
        // the switch has no default case.
        if (mAccount != null && getActivity() != null && date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            switch (date.typeFilter) {
                case DateAdapter.FILTER_ANNEE:

                    Calendar today = Calendar.getInstance();
                    int year = today.get(Calendar.YEAR);
                    // The current year runs from 1 January to today; for example, an in-progress
                    // year yields "Y-01-01" through today's date.
                    if (year == date.date.get(Calendar.YEAR)) {
                        dateFormatedStart = date.date.get(Calendar.YEAR) + "-01-01";
                        dateFormatedEnd = formatter.format(Calendar.getInstance().getTime());
                    } else if (today.get(Calendar.YEAR) > date.date.get(Calendar.YEAR)) {
                        dateFormatedStart = date.date.get(Calendar.YEAR) + "-01-01";
                        dateFormatedEnd = date.date.get(Calendar.YEAR) + "-12-31";
                    } else {
                        dateFormatedStart = date.date.get(Calendar.YEAR) + "-01-01";
                        dateFormatedEnd = formatter.format(Calendar.getInstance().getTime());

                    }

                    break;
                // Start is always the 1st of the selected month; the pattern writes the literal
                // "01" in place of the day.
                case DateAdapter.FILTER_MOIS:
                    SimpleDateFormat simpleformat = new SimpleDateFormat("yyyy-MM-01", Locale.getDefault());
                    dateFormatedStart = simpleformat.format(date.date.getTime());

                    // c is the same Calendar object held by dateSelected, so stepping it to month
                    // end changes the shared period; a later call stays on the same month because
                    // adding a month from the last day is clamped, then day 1 minus one day
                    // returns to that last day.
                    Calendar c = date.date;
                    c.add(Calendar.MONTH, 1);
                    c.set(Calendar.DATE, 1);
                    c.add(Calendar.DATE, -1);
                    dateFormatedEnd = formatter.format(date.date.getTime());


                    break;
                // Ignores date.date and always measures three months back from today to today.
                case DateAdapter.FILTER_3_MOIS:


                    Calendar mCalendar = Calendar.getInstance();
                    mCalendar.add(Calendar.MONTH, -3);

                    dateFormatedEnd = formatter.format(Calendar.getInstance().getTime());
                    dateFormatedStart = formatter.format(mCalendar.getTime());


                    break;
            }
        }

        mLoadingView.startSpinner();
        mLoadingView.setLoadingText("Chargement des catégories");
        // Passes this fragment and both bounds to MyBudgetCategoriesCallback, which receives the
        // category result.
        AccountManager.getAccountOperationCategory(false, new MyBudgetCategoriesCallback(this, dateFormatedStart, dateFormatedEnd));


    }


    /**
     * Orders stats by absolute sum, largest first: a larger absolute sum on rhs gives a positive
     * result and puts lhs after it.
     */
    public static Comparator<MyAccountStat> statComparator() {


        return (lhs, rhs) -> {
            // The difference is truncated to int, so sums within 1 of each other compare equal;
            // for example, absolute sums 10.9 and 10.4 give (int) 0.5 = 0.
            int dif = (int) (Math.abs(rhs.sum) - Math.abs(lhs.sum));
            if (dif < 0) {
                return -1;
            } else if (dif > 0) {
                return 1;
            } else {
                // equal
                return 0;
            }
        };
    }

    /**
     * With data, maps each stat to a slice coloured and pictured by its category, sized by the sum
     * of its absolute bucket amounts relative to sum; without data, draws one full grey ring and
     * sets the no-information title.
     */
    public void setPieChartValues(ArrayList<MyAccountStat> stats, double sum, boolean hasData) {


        if (hasData) {
            List<OperationCategory> categos;
            // An enabled depense button means income mode is active, so income categories are
            // searched; before onCreateView, or when the button is disabled, expense categories
            // are used.
            if (depenseButton != null) {
                if (depenseButton.isEnabled()) {
                    categos = mOperationCategories.getRecettes();
                } else {
                    categos = mOperationCategories.getDepenses();
                }
            } else {
                categos = mOperationCategories.getDepenses();
            }

            List<Integer> colors = new ArrayList<Integer>();
            ArrayList<CategoInfo> values = new ArrayList<>();
            // A null stats list with hasData true draws nothing, leaving the previous pie on
            // screen.
            if (stats != null) {
                for (MyAccountStat stat : stats) {

                    // Buckets are summed as absolute values, so a category with buckets -50 and 20
                    // counts as 70 in the pie.
                    double categoSum = 0;
                    for (MyDateBukets bukets : stat.dateBukets) {
                        categoSum += Math.abs(bukets.sum);
                    }


                    // When the category list is null the stat is skipped completely, adding
                    // neither a colour nor a value, so the pie can end up empty and fall back to
                    // the default palette.
                    if (categos != null) {
                        // Recherche de la categorie correspondant à la key
                        int color = 0;
                        boolean trouvee = false;
                        String categoLabel = "N/A";
                        String categoPicto = "y";
                        // Matching ignores case; a top-level match takes that category's colour
                        // and picto and stops the search.
                        for (OperationCategory catego : categos) {

                            if (catego.categorie != null && catego.categorie.equalsIgnoreCase(stat.key)) {
                                color = Color.parseColor(catego.color);
                                trouvee = true;
                                colors.add(Color.parseColor(catego.color));

                                categoPicto = catego.picto != null ? catego.picto : "y";
                                categoLabel = stat.key;
                                break;
                            }

                            // A sub-category match takes the sub-category's colour but the
                            // parent's picto, defaulting to "y" when the parent has none.
                            if (catego.sousCategories != null) {
                                for (OperationCategory sousCatego : catego.sousCategories) {
                                    if (sousCatego.categorie != null && sousCatego.categorie.equalsIgnoreCase(stat.key)) {
                                        color = Color.parseColor(sousCatego.color);
                                        trouvee = true;
                                        colors.add(Color.parseColor(sousCatego.color));

                                        categoLabel = stat.key;
                                        // le picto du parent de la sous catégorie
                                        categoPicto = catego.picto != null ? catego.picto : "y";
                                        break;
                                    }

                                }
                            }
                        }

                        // Unmatched stats get a fixed grey and the default picto "y", so every
                        // stat handled here still adds exactly one colour at minimum, keeping
                        // colours aligned with values.
                        if (!trouvee) {
                            colors.add(Color.parseColor("#999999"));

                            color = Color.parseColor("#999999");

                        }

                        // CategoInfo keeps only the value and the picto; the colour reaches the
                        // chart through the parallel colors list.
                        values.add(new CategoInfo(color, categoSum, categoPicto, categoLabel));

                    }
                }

                // Percentages are taken relative to the caller's sum, not to the total of the
                // values built here.
                setDataPiechart(colors, values, sum);

            }
        } else {
            // Null-checked because the failure callbacks can run before onCreateView has bound the
            // title.
            if (mTitlePiechart != null) {
                mTitlePiechart.setText("Pas d'informations");
            }

            List<Integer> colors = new ArrayList<>();
            colors.add(Color.GRAY);
            ArrayList<CategoInfo> values = new ArrayList<>();


            // Whichever red is chosen, CategoInfo does not store it, so the slice is painted with
            // the Color.GRAY from colors.
            if (Safety.isSafeFragment(this)) {
                values.add(new CategoInfo(ContextCompat.getColor(getActivity(), R.color.red), 100, null));
            } else {
                values.add(new CategoInfo(Color.RED, 100, null));
            }

            // A single value of 100 out of 100 gives one slice at 100 percent, a full ring with
            // its picto icon since it is above the 4 percent threshold, using the default "y"
            // because the picto is null.
            setDataPiechart(colors, values, 100);


        }

    }

    /**
     * Turns each CategoInfo into a percentage slice and applies colours, falling back to a fixed
     * eleven-colour palette when the list is null or empty; sum must be non-zero, since dividing
     * by zero gives an infinite or NaN percentage.
     */
    public void setDataPiechart(List<Integer> colors, ArrayList<CategoInfo> values, double sum)
    {
        ArrayList<PieEntry> entries = new ArrayList<>();
        for (CategoInfo value : values) {

            // For example, a value of 250 with a sum of 1000 gives 25 percent; the absolute value
            // keeps slices positive whichever sign the inputs have.
            double percent = Math.abs(value.categoValue * 100 / sum);

            // Slices below 4 percent get no glyph icon; for example, 30 out of 1000 is 3 percent
            // and is drawn as colour only.
            if (percent < 4) // juste la couleur
                entries.add(new PieEntry((float) percent));
            else
                entries.add(new PieEntry((float) percent, getCategoIcon(Color.WHITE, value.categoPicto != null ? value.categoPicto : "y")));
        }

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawValues(false);
        // MPAndroidChart cycles the colour list when there are fewer colours than entries, so a
        // shorter list repeats from its start.
        if (colors != null && !colors.isEmpty()) {
            dataSet.setColors(colors);
        } else {

            ArrayList<Integer> fallbackColors = new ArrayList<>();
            // Colors
            fallbackColors.add(Color.parseColor("#FF0000"));
            fallbackColors.add(Color.parseColor("#00FF00"));
            fallbackColors.add(Color.parseColor("#70569D"));
            fallbackColors.add(Color.parseColor("#E34D66"));
            fallbackColors.add(Color.parseColor("#22AAAA"));
            fallbackColors.add(Color.parseColor("#57C3EA"));
            fallbackColors.add(Color.parseColor("#9B97C9"));
            fallbackColors.add(Color.parseColor("#B21F70"));
            fallbackColors.add(Color.parseColor("#E4DF3B"));
            fallbackColors.add(Color.parseColor("#A0D9F4"));
            fallbackColors.add(Color.parseColor("#F9AE5D"));

            dataSet.setColors(fallbackColors);
        }
        PieData data = new PieData(dataSet);

        mPieChart.setData(data);


        mPieChart.setDescription(null);
        mPieChart.getLegend().setEnabled(false);
        mPieChart.setRotationEnabled(false);
        // Touch and rotation are disabled, so the pie is display-only and slices cannot be
        // highlighted.
        mPieChart.setTouchEnabled(false);
        mPieChart.animateXY(1000, 1000);
        mPieChart.setHoleRadius(60f);
        mPieChart.setNoDataText("");
        mPieChart.invalidate();

    }

    /**
     * Renders a picto glyph as a bitmap drawable by laying out an off-screen TextView at 50 by 50
     * pixels and capturing its drawing cache; returns null when the fragment is detached, and the
     * pie entry then has no icon.
     */
    private Drawable getCategoIcon(int color, String catego) {
        Drawable drawable = null;
        if (getActivity() != null) {
            TextView glyphView = new TextView(getActivity());
            glyphView.setDrawingCacheEnabled(true);
            // EXACTLY specs force the 50 by 50 size regardless of the text, so every icon bitmap
            // has the same dimensions.
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY);
            glyphView.measure(measuredWidth, measuredHeight);
            glyphView.layout(0, 0, glyphView.getMeasuredWidth(), glyphView.getMeasuredHeight());
            FontManager.setFontBred2ttf(glyphView, getActivity(), catego);
            glyphView.setTextColor(color);
            // The view must be measured and laid out before the cache is built, otherwise the
            // cache would have no size to draw into.
            glyphView.buildDrawingCache(true);
            Bitmap bitmap = Bitmap.createBitmap(glyphView.getDrawingCache());
            drawable = new BitmapDrawable(getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * The three labels' positions 0, 1 and 2 match DateAdapter's FILTER_MOIS, FILTER_3_MOIS and
     * FILTER_ANNEE and the cases of getDateList.
     */
    private void setDateFilter() {

        List<String> listFilter = new ArrayList<String>();
        listFilter.add("MOIS");
        listFilter.add("3 MOIS");
        listFilter.add("ANNÉE");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listFilter); //selected item will look like a spinner set from XML
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterButton.setAdapter(dataAdapter);
        filterButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // getDateList already updates dateSelected and starts a reload before returning,
                // so the chips shown here and the data being loaded come from the same choice.
                dateAdapter.setDatas(getDateList(position));


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

    }

    /*
    COMPARATOR
     */

    public void getComparatorOperation(ArrayList<MyAccountStat> N1, ArrayList<MyAccountStat> N2) {

        // Either list being null leaves the comparator unchanged; N1 holds the older year and N2
        // the more recent one, as getComparatorInfos passes them.
        if (N1 != null && N2 != null) {
            ArrayList<Object> list = new ArrayList<>();


            // total des dépenses
            ComparatorItem total = new ComparatorItem();
            // The total row sums raw bucket amounts first and takes the absolute value afterwards,
            // unlike the pie, so refunds within a year reduce that year's total.
            total.icon = "";
            double sumN1 = 0;

            // Stats with null bucket lists contribute nothing instead of failing.
            for (MyAccountStat stat : N1) {
                if (stat.dateBukets != null) {
                    for (MyDateBukets bukets : stat.dateBukets) {
                        sumN1 += bukets.sum;
                    }
                }
            }

            // amountdMinus2 holds the older year and amountdMinus1 the more recent one, which is
            // how getView places them in rightAmount and leftAmount.
            total.amountdMinus2 = Math.abs(sumN1);


            double sumN2 = 0;

            for (MyAccountStat stat : N2) {
                if (stat.dateBukets != null) {
                    for (MyDateBukets bukets : stat.dateBukets) {
                        sumN2 += bukets.sum;
                    }
                }
            }

            total.amountdMinus1 = Math.abs(sumN2);
            // max is the sum of both years so the two percentages split 100 between them; for
            // example, 1000 older and 1200 recent give max 2200, percentageMinus1 54 and
            // percentageMinus2 45 after truncation.
            total.max = Math.abs(sumN1) + Math.abs(sumN2);
            // The change is measured against the larger year: 1000 older and 1200 recent give (200
            // × 100) / 1200, about 16.67 percent; both years at zero give NaN here and 0 for both
            // int percentages.
            double improv = Math.abs(sumN2) - Math.abs(sumN1);
            double toDivise = (Math.abs(sumN2) > Math.abs(sumN1)) ? Math.abs(sumN2) : Math.abs(sumN1);
            total.improvementPercentage = (improv * 100) / toDivise;
            total.percentageMinus1 = (int) (Math.abs(sumN2) * 100 / total.max);
            total.percentageMinus2 = (int) (Math.abs(sumN1) * 100 / total.max);

            Log.e("COMPARATOR", "------- TOTAL-----------");
            Log.e("COMPARATOR", "total.amountdMinus2 : " + total.amountdMinus2);
            Log.e("COMPARATOR", "total.amountdMinus1 : " + total.amountdMinus1);
            Log.e("COMPARATOR", " total.max : " + total.max);
            Log.e("COMPARATOR", "improv : " + improv);
            Log.e("COMPARATOR", "total.percentageMinus1 : " + total.percentageMinus1);
            Log.e("COMPARATOR", "total.percentageMinus2 : " + total.percentageMinus2);
            Log.e("COMPARATOR", "total.improvementPercentage : " + total.improvementPercentage);


            total.catego = "Total";
            total.color = "#86BA46";

            // The list mixes String headers and ComparatorItem rows; ComparatorAdapter.getView
            // picks the layout by each entry's type.
            list.add("Total des dépenses");
            list.add(total);
            list.add("Par catégorie");
            Log.e("COMPARATOR", "------- CATEGORIE -----------");
            ArrayList<ComparatorItem> catego = new ArrayList<>();
            // Rows come only from the recent year's stats, so a category seen only in the older
            // year gets no row; NStat.key must be non-null for the comparisons below.
            for (MyAccountStat NStat : N2) {

                ComparatorItem item = new ComparatorItem();
                item.catego = NStat.key;
                item.color = "#888888";

                // Colour and icon come from the expense categories; with no match the row keeps
                // grey and a null icon, which getView replaces with "y".
                for (OperationCategory cate : mOperationCategories.getDepenses()) {
                    if (NStat.key.equalsIgnoreCase(cate.categorie)) {
                        item.color = cate.color;
                        item.icon = cate.picto;
                        break;
                    }
                }


                // Every older-year stat with the same key, ignoring case, is added in, so
                // duplicate keys are merged into one amount.
                double categoAmountMinus2 = 0;
                for (MyAccountStat N2Stat : N1) {
                    if (NStat.key.equalsIgnoreCase(N2Stat.key)) {

                        Log.e("COMPARATOR", ">> MATCH KEY<< : " + N2Stat.key);
                        if (N2Stat.dateBukets != null) {
                            for (MyDateBukets bukets : N2Stat.dateBukets) {
                                categoAmountMinus2 += bukets.sum;
                            }
                        }

                    }
                }

                double categoAmountMinus1 = 0;

                Log.e("COMPARATOR", "categoAmountMinus1 =  " + categoAmountMinus1);

                if (NStat.dateBukets != null) {
                    for (MyDateBukets bukets : NStat.dateBukets) {
                        categoAmountMinus1 += bukets.sum;
                    }
                }

                Log.e("COMPARATOR", "categoAmountMinus2 =  " + categoAmountMinus2);

                item.amountdMinus2 = Math.abs(categoAmountMinus2);
                item.amountdMinus1 = Math.abs(categoAmountMinus1);

                item.max = Math.abs(categoAmountMinus2) + Math.abs(categoAmountMinus1);

                double improvement = Math.abs(categoAmountMinus1) - Math.abs(categoAmountMinus2);

                double toDiv = (Math.abs(categoAmountMinus1) > Math.abs(categoAmountMinus2)) ? Math.abs(categoAmountMinus1) : Math.abs(categoAmountMinus2);

                // Uses the same larger-year divisor as the total; a category at zero in both years
                // gives NaN, which getView shows with the downward glyph because both comparisons
                // fail.
                item.improvementPercentage = (improvement * 100) / toDiv;


                // For example, 300 recent and 100 older give max 400, percentageMinus1 75 and
                // percentageMinus2 25.
                item.percentageMinus1 = (int) Math.abs(categoAmountMinus1 * 100 / item.max);
                item.percentageMinus2 = (int) Math.abs(categoAmountMinus2 * 100 / item.max);

                Log.e("COMPARATOR", "-----------------------------------------------------------------------");
                Log.e("COMPARATOR", "item.catego : " + item.catego);
                Log.e("COMPARATOR", "item.color : " + item.color);
                Log.e("COMPARATOR", "item.amountdMinus2 : " + item.amountdMinus2);
                Log.e("COMPARATOR", "item.amountdMinus1 : " + item.amountdMinus1);
                Log.e("COMPARATOR", "item.percentageMinus1 : " + item.percentageMinus1);
                Log.e("COMPARATOR", "item.percentageMinus2 : " + item.percentageMinus2);
                Log.e("COMPARATOR", " item.max : " + item.max);
                Log.e("COMPARATOR", "improv : " + improvement);
                Log.e("COMPARATOR", "item.improvementPercentage : " + item.improvementPercentage);


                catego.add(item);
            }

            // Collections.sort is stable, so rows the comparator calls equal keep the order of the
            // recent-year stats.
            Collections.sort(catego, new ComparatorItemComparator());
            list.addAll(catego);

            // setItems replaces the whole list and notifies the ListView, so each comparator load
            // rebuilds every row.
            comparatorAdapter.setItems(list);
        }


    }

    /**
     * Orders rows by the recent year's amount, largest first.
     */
    public class ComparatorItemComparator implements Comparator<ComparatorItem> {


        @Override
        public int compare(ComparatorItem lhs, ComparatorItem rhs) {

            // The difference is truncated to int, so amounts within 1 of each other compare equal;
            // amounts 40.8 and 40.1 give (int) 0.7 = 0.
            return (int) (rhs.amountdMinus1 - lhs.amountdMinus1);
        }
    }

    /**
     * Loads categories, then the full year Y-2, then the full year Y-1, both with the true flag
     * that getCategoGraph stores as expenses, and finally builds the comparator rows from the two
     * histories.
     */
    public void getComparatorInfos() {

        mLoadingView.startSpinner();
        // On vas d'abord récupérer les categos
        AccountManager.getAccountOperationCategory(false, new Callback<OperationCategories>() {
            @Override
            public void success(OperationCategories operationCategories) {
                // getComparatorOperation reads mOperationCategories for row colours, so it is
                // assigned before either history request starts.
                mOperationCategories = operationCategories;
                // get N-2
                Calendar N2_STATCalendar = Calendar.getInstance();
                N2_STATCalendar.add(Calendar.YEAR, -2);
                // If the current year is Y, the first request covers Y-2, from "Y-2-01-01" through
                // "Y-2-12-31".
                String dateFormatedStart = N2_STATCalendar.get(Calendar.YEAR) + "-01-01";
                String dateFormatedEnd = N2_STATCalendar.get(Calendar.YEAR) + "-12-31";

                // Charge les N-2
                AccountManager.getCategodatehisto(mAccount.numero, true, dateFormatedStart, dateFormatedEnd, new Callback<ArrayList<MyAccountStat>>() {
                    @Override
                    public void success(ArrayList<MyAccountStat> n2Statistic) {


                        // Charge les N-1
                        Calendar N1_STATCalendar = Calendar.getInstance();
                        // The second request is nested in the first one's success, so both years
                        // are available when the final callback runs.
                        N1_STATCalendar.add(Calendar.YEAR, -1);
                        String dateFormatedStart = N1_STATCalendar.get(Calendar.YEAR) + "-01-01";
                        String dateFormatedEnd = N1_STATCalendar.get(Calendar.YEAR) + "-12-31";

                        AccountManager.getCategodatehisto(mAccount.numero, true, dateFormatedStart, dateFormatedEnd, new Callback<ArrayList<MyAccountStat>>() {
                            @Override
                            public void success(ArrayList<MyAccountStat> n1Statistic) {

                                mLoadingView.close();
                                // The Y-2 history goes to the parameter named N1 and the Y-1
                                // history to N2; swapping them would reverse which amount is shown
                                // as the older year.
                                getComparatorOperation(n2Statistic, n1Statistic);

                            }

                            @Override
                            public void failure(BREDError error) {
                                // A failure on the last request shows an error dialog, while the
                                // earlier failures below paint the placeholder pie and use the
                                // activity's error manager.
                                mLoadingView.close();
                                AlertDialogBuilder.errorDialog(error, getActivity());
                            }
                        });
                    }

                    @Override
                    public void failure(BREDError error) {
                        // The placeholder pie is drawn even though the comparator pane is the one
                        // on screen.
                        setPieChartValues(null, 100, false);
                        mLoadingView.stopSpinner();

                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });


            }

            @Override
            public void failure(BREDError error) {
                setPieChartValues(null, 100, false);
                mLoadingView.stopSpinner();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });

    }

    /**
     * Builds the date chips for a spinner position, marks the first as selected and, as a side
     * effect, makes it dateSelected and starts setDataOperation; an unknown position returns an
     * empty list and loads nothing.
     */
    public ArrayList<DateInfo> getDateList(int position) {

        ArrayList<DateInfo> mList = new ArrayList<>();
        switch (position) {
            // Twelve months from the current one backwards; Calendar clamps the day when a shorter
            // month is reached, so each entry still falls in the intended month.
            case 0:
                for (int i = 0; i < 12; i++) {
                    DateInfo mDateInfo = new DateInfo();
                    Calendar date = Calendar.getInstance();
                    date.add(Calendar.MONTH, -i);
                    if (i == 0) {
                        mDateInfo.isSelected = true;
                    } else {
                        mDateInfo.isSelected = false;
                    }

                    mDateInfo.date = date;
                    mDateInfo.typeFilter = DateAdapter.FILTER_MOIS;
                    // Chip titles are French month names, whatever the device locale.
                    mDateInfo.title = new SimpleDateFormat("MMMM", Locale.FRENCH).format(date.getTime());
                    mList.add(mDateInfo);
                }
                // Reloads with the current month immediately, before the caller has put this list
                // into the adapter.
                if (!mList.isEmpty()) {
                    dateSelected = mList.get(0);
                    setDataOperation();

                }


                break;
            // A single chip; its date is three months back, but setDataOperation ignores the date
            // in this mode and always uses today minus three months.
            case 1:
                Calendar date = Calendar.getInstance();
                DateInfo threeMonthsInfo = new DateInfo();
                date.add(Calendar.MONTH, -3);

                threeMonthsInfo.isSelected = true;

                threeMonthsInfo.date = date;
                threeMonthsInfo.typeFilter = DateAdapter.FILTER_3_MOIS;
                threeMonthsInfo.title = "3 mois";
                mList.add(threeMonthsInfo);
                if (!mList.isEmpty()) {
                    dateSelected = mList.get(0);
                    setDataOperation();

                }


                break;
            // Four years, the current one first; setDataOperation ends the current year at today
            // and past years at 31 December.
            case 2:
                for (int i = 0; i < 4; i++) {
                    DateInfo mDateInfo = new DateInfo();
                    Calendar date2 = Calendar.getInstance();
                    date2.add(Calendar.YEAR, -i);
                    if (i == 0) {
                        mDateInfo.isSelected = true;
                    } else {
                        mDateInfo.isSelected = false;
                    }
                    mDateInfo.date = date2;
                    mDateInfo.typeFilter = DateAdapter.FILTER_ANNEE;
                    mDateInfo.title = new SimpleDateFormat("yyyy", Locale.FRENCH).format(date2.getTime());
                    mList.add(mDateInfo);
                }
                if (!mList.isEmpty()) {
                    dateSelected = mList.get(0);
                    setDataOperation();

                }

                break;
        }
        return mList;
    }

    /**
     * One chip of the period strip: the period's calendar, its label, its filter kind and whether
     * it is the highlighted one.
     */
    public static class DateInfo {
        public boolean isSelected;
        public Calendar date = null;
        public String title = "";
        public int typeFilter = DateAdapter.FILTER_MOIS;
    }

    /**
     * Slice data for the pie: only the value and picto are kept, and both constructors discard the
     * colour and the label they receive.
     */
    private static class CategoInfo {
        public double categoValue;
        public String categoPicto;

        public CategoInfo(int categoColor, double value, String picto) {
            categoValue = value;
            categoPicto = picto;

        }

        public CategoInfo(int categoColor, double value, String picto, String label) {
            categoValue = value;
            categoPicto = picto;
        }
    }

    /**
     * Shows the period chips horizontally; a tap marks the chip as selected, makes it dateSelected
     * and reloads the pie.
     */
    public class DateAdapter extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {
        public static final int FILTER_MOIS = 0;
        public static final int FILTER_3_MOIS = 1;
        public static final int FILTER_ANNEE = 2;

        /**
         * Holds the same DateInfo objects that getDateList built, so selection flags and
         * dateSelected share instances.
         */
        private ArrayList<DateInfo> mData = new ArrayList<>();
        private LinearLayoutManager mLayoutManager;
        private RecyclerView mRecyclerView;
        /**
         * Highest position already animated; it is not reset in setDatas, so after switching to a
         * shorter list no chip slides in until a position beyond the old maximum is bound.
         */
        private int lastPosition = -1;

        /**
         * A null list is ignored, keeping the current chips.
         */
        public void setDatas(ArrayList<DateInfo> simulResults) {
            if (simulResults != null) {
                mData.clear();
                mData.addAll(simulResults);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public DateAdapter.DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_mybudgetitem_date_item,
                    parent, false));
        }

        /**
         * Binds the chip's title, its tap handler and its highlighted or plain style, then applies
         * the slide-in animation once per position.
         */
        @Override
        public void onBindViewHolder(DateAdapter.DateViewHolder holder, int position) {

            // Content is bound only for recyclable holders; the animation below is applied in
            // either case.
            if (holder.isRecyclable()) {


                DateInfo mDate = mData.get(position);
                holder.mTitle.setText(mDate.title);

                // The lambda captures the position at bind time, which stays correct because every
                // selection change rebinds all rows through notifyDataSetChanged.
                holder.mCardView.setOnClickListener(v -> {
                    selectItems(mDate);

                    if (mLayoutManager != null)
                        mLayoutManager.scrollToPosition(position);
                    dateSelected = mDate;
                    setDataOperation();

                });
                // The selected chip gets white text on the ec_blue background and 8 of elevation
                // from Lollipop on; other chips get black on white with no elevation.
                if (mDate.isSelected) {
                    if (mRecyclerView != null)
                        mRecyclerView.smoothScrollToPosition(position);
                    holder.mTitle.setTextColor(Color.WHITE);
                    holder.mCardView.setCardBackgroundColor(getResources().getColor(R.color.ec_blue));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        holder.mCardView.setElevation(8f);
                } else {
                    holder.mTitle.setTextColor(Color.BLACK);

                    holder.mCardView.setCardBackgroundColor(Color.WHITE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        holder.mCardView.setElevation(0f);
                }
            }

            // Runs for every bind but only animates positions above lastPosition.
            setAnimation(holder.itemView, position);
        }

        /**
         * Slides a chip in from the left the first time its position is bound, then records that
         * position.
         */
        private void setAnimation(View viewToAnimate, int position) {
            // If the bound view wasn't previously displayed on screen, it's animated
            if (position > lastPosition){
                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }

        /**
         * Clears every flag before setting the chosen one, so at most one chip is highlighted
         * after the rebind.
         */
        public void selectItems(DateInfo info) {
            if (mData != null) {
                for (DateInfo date : mData) {
                    date.isSelected = false;
                }
                info.isSelected = true;
                notifyDataSetChanged();
            }
        }

        public class DateViewHolder extends RecyclerView.ViewHolder {

            public TextView mTitle;
            public CardView mCardView;


            public DateViewHolder(View itemView) {


                super(itemView);

                mTitle = (TextView) itemView.findViewById(R.id.title);
                mCardView = (CardView) itemView.findViewById(R.id.cardview);


            }
        }
    }

    /**
     * Feeds the comparator ListView with a mixed list: String entries become header rows and
     * ComparatorItem entries become two-bar comparison rows.
     */
    public class ComparatorAdapter extends BaseAdapter {
        /**
         * Entries are kept in the order getComparatorOperation builds: a header, the total row, a
         * second header, then the category rows.
         */
        private List<Object> dates = new ArrayList<>();

        public void setItems(List<Object> list) {
            if (list != null) {

                dates.clear();
                dates.addAll(list);
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * Builds a rounded two-tone progress drawable from one colour; itemColor must be six-digit
         * #RRGGBB, because the light variant prefixes the alpha byte 50 in hex and an eight-digit
         * colour would produce a string Color.parseColor rejects.
         */
        protected void setProgressDrawable(final ProgressBar mProgress, final String itemColor, boolean rightInit) {
            final int color = Color.parseColor(itemColor);
            // For example, "#86BA46" becomes "#5086BA46", the same RGB with a partial alpha, used
            // for the track and the secondary layer.
            final int ligthColorForItem = Color.parseColor("#50" + itemColor.replaceAll("#", ""));

            // The left bar is rotated half a turn so it fills from its right edge, mirroring the
            // right bar around the centre.
            if (!rightInit)
                mProgress.setRotation(180);

            // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the
            // right-hand corners are rounded; after rotation the left bar's rounding sits on its
            // outer side.
            RoundRectShape rr = new RoundRectShape(new float[]{0, 0, 40, 40, 40, 40, 0, 0}, null, null);
            ShapeDrawable backgroundShape = new ShapeDrawable(rr);
            backgroundShape.getPaint().setColor(ligthColorForItem);
            ShapeDrawable progressShape = new ShapeDrawable(rr);
            progressShape.getPaint().setColor(color);
            ShapeDrawable secondaryShape = new ShapeDrawable(rr);
            secondaryShape.getPaint().setColor(ligthColorForItem);

            // The horizontal clip anchored on the left reveals the progress shape in proportion to
            // the bar's progress level.
            ClipDrawable progressClip = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ClipDrawable secondaryClip = new ClipDrawable(secondaryShape, Gravity.BOTTOM, ClipDrawable.VERTICAL);
            Drawable[] drawArray = new Drawable[]{backgroundShape, secondaryClip, progressClip};
            LayerDrawable layer = new LayerDrawable(drawArray);
            // The standard ids let ProgressBar find the track, the secondary layer and the
            // progress layer inside the LayerDrawable.
            layer.setId(0, android.R.id.background);
            layer.setId(1, android.R.id.secondaryProgress);
            layer.setId(2, android.R.id.progress);
            mProgress.setProgressDrawable(layer);
        }


        /**
         * Inflates a new row on every call, without reusing convertView, and fills it from the
         * entry's type; an entry of any other type returns convertView unchanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Object item = getItem(position);
            if (item instanceof ComparatorItem) {


                // Both bars start at 0 out of 100 so setProgressAnimate always animates up from
                // zero.
                convertView = inflater.inflate(R.layout.comparator_cell_item, null);

                TextView icon = (TextView) convertView.findViewById(R.id.icon);

                TextView centerAmount = (AppCompatTextView) convertView.findViewById(R.id.centerAmount);

                TextView leftAmount = (AppCompatTextView) convertView.findViewById(R.id.leftAmount);
                TextView rightAmount = (AppCompatTextView) convertView.findViewById(R.id.rightAmount);
                TextView upOrDownIcon = (BredAppCompatTextViewV5) convertView.findViewById(R.id.upOrDownIcon);

                ProgressBar progressBarLeft = (ProgressBar) convertView.findViewById(R.id.progressBarLeft);
                ProgressBar progressBarRIght = (ProgressBar) convertView.findViewById(R.id.progressBarRight);
                // The bars are reset here because each row is freshly inflated and the animation
                // reads the current progress as its start value.
                progressBarLeft.setProgress(0);
                progressBarLeft.setMax(100);
                progressBarRIght.setProgress(0);
                progressBarRIght.setMax(100);

                // Color.parseColor throws on a malformed colour string, so category colours from
                // the server must parse.
                ComparatorItem categoryItem = (ComparatorItem) item;

                final int categoColor = Color.parseColor(categoryItem.color);
                FontManager.setFontBred2ttf(icon, getActivity(), categoryItem.icon != null ? categoryItem.icon : "y");

                setProgressDrawable(progressBarLeft, categoryItem.color, false);
                setProgressDrawable(progressBarRIght, categoryItem.color, true);

                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_catego);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DrawableCompat.setTint(drawable, categoColor);
                } else {
                    drawable.mutate().setColorFilter(categoColor, PorterDuff.Mode.SRC_IN);
                }


                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    icon.setBackgroundDrawable(drawable);
                } else {
                    icon.setBackground(drawable);
                }

                // The recent year goes on the left and the older year on the right, both in the
                // category's colour with a euro sign.
                leftAmount.setText(SommeNumberFormat.formatMoney(categoryItem.amountdMinus1) + " €");
                leftAmount.setTextColor(categoColor);
                rightAmount.setText(SommeNumberFormat.formatMoney(categoryItem.amountdMinus2) + " €");
                rightAmount.setTextColor(categoColor);
                // The change percentage is formatted with the money formatter, so it gets the same
                // decimal style as the amounts.
                centerAmount.setText(SommeNumberFormat.formatMoney(categoryItem.improvementPercentage) + "%");

                // The glyph is chosen by the sign of the change; a NaN change fails both tests and
                // falls through to the last branch.
                if (categoryItem.improvementPercentage > 0) {
                    upOrDownIcon.setText("\uf062");
                } else if (categoryItem.improvementPercentage == 0) {
                    upOrDownIcon.setText("\uf52c");

                } else {
                    upOrDownIcon.setText("\uf063");

                }

                // Shares under 8 percent animate to an empty bar; for example, 54 fills 54 of 100
                // while 5 stays at 0.
                setProgressAnimate(progressBarLeft, categoryItem.percentageMinus1 >= 8 ? categoryItem.percentageMinus1 : 0);
                setProgressAnimate(progressBarRIght, categoryItem.percentageMinus2 >= 8 ? categoryItem.percentageMinus2 : 0);


            } else if (item instanceof String) {
                // Header rows only set their text; the same layout is used for both section
                // titles.
                convertView = inflater.inflate(R.layout.comparator_cell_header, null);
                ((TextView) convertView.findViewById(R.id.headerText)).setText(item + "");

            }


            return convertView;
        }

        /**
         * Animates the bar's progress property from its current value to the target over one
         * second, slowing towards the end.
         */
        private void setProgressAnimate(ProgressBar pb, int progressTo) {
            ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
            animation.setDuration(1000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        }
    }

    /**
     * One comparison row: amountdMinus1 is the more recent year and amountdMinus2 the older; max
     * is their sum, the two int percentages are each year's share of max, and
     * improvementPercentage is the change measured against the larger of the two years.
     */
    public class ComparatorItem {
        public String catego;
        public String color;
        /**
         * Stored as absolute values, so a year's negative net sum is shown as a positive amount.
         */
        public double amountdMinus2;
        public double amountdMinus1;
        public double max;
        public int percentageMinus1;
        public int percentageMinus2;
        public double improvementPercentage;
        public String icon;
    }
}
