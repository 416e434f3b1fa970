/*
 * Loads a budget screen in three chained requests: the category list first, then the expense
 * histogram, then the income histogram. The list rows and pie chart are built only inside the last
 * callback. Results are handed over through fields on MyBudgetItemFragment rather than arguments,
 * so the last step reads the categories and both stat lists from the fragment. The build turns
 * each keyed, nonzero stat into one row with a single whole-period bucket, colors it from the
 * matching category, sums the absolute amounts into one positive total, sorts the rows and pushes
 * them to the adapter, the total label, the list and the chart. Each request has its own failure
 * path, and every path stops the loading spinner.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.graphics.Color;

import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.OperationCategories;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.BudgetOperationAdapter;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountStat;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyDateBukets;
import fr.galsavio.fr.ui.fragments.Operations.MyOperationFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Callback for the category list request. On success it chains two more requests, expense
 * histogram then income histogram, and fills the budget list and pie chart only after all three
 * have answered. Every failure path stops the spinner and shows an empty chart.
 */
class MyBudgetCategoriesCallback implements Callback<OperationCategories> {

    /**
     * Period bounds, passed unchanged to both histogram requests and later to the operation list
     * opened from a row.
     */
    final String toDate;
    final String fromDate;
    /**
     * The fragment this callback reads and writes directly: categories, both histograms, the
     * adapter, the list, the chart, the total label and the loading view.
     */
    final MyBudgetItemFragment budgetFragment;

    MyBudgetCategoriesCallback(MyBudgetItemFragment fragment, String fromDate, String toDate) {
        budgetFragment = fragment;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    @Override
    public void success(OperationCategories myOperationCategories) {
        // Stored before the histograms are requested so the innermost callback can read it back
        // from the fragment. A null result is stored as well, and the build then stops at its null
        // check without drawing anything.
        budgetFragment.mOperationCategories = myOperationCategories;

        // The spinner keeps running through both histogram requests. It is stopped only by the
        // final build or by one of the three failure handlers.
        budgetFragment.mLoadingView.setLoadingText("Chargement des opérations");

        // Read once here, so both histogram requests use the selection made when the categories
        // arrived, even if it changes while they run.
        String currentSelection = budgetFragment.categorySelected != null ?
            budgetFragment.categorySelected.key : null;

        // The boolean is the only difference between the two histogram calls. With true the result
        // goes to mStatDepenseDateHisto, with false to mStatRecetteDateHisto.
        AccountManager.getCategohisto(budgetFragment.mAccount.numero, true, fromDate, toDate, currentSelection,
            new Callback<ArrayList<MyAccountStat>>() {
                @Override
                public void success(ArrayList<MyAccountStat> depenseStats) {
                    // A null result keeps the previous expense stats on the fragment rather than
                    // clearing them.
                    if (depenseStats != null) {
                        budgetFragment.mStatDepenseDateHisto = depenseStats;
                    }

                    // Now fetch also the data for adding it to the graph
                    AccountManager.getCategohisto(budgetFragment.mAccount.numero, false, fromDate, toDate, currentSelection,
                        new Callback<ArrayList<MyAccountStat>>() {
                            @Override
                            public void success(ArrayList<MyAccountStat> result) {

                                // A null result keeps the previous income stats on the fragment.
                                if (result != null) {
                                    budgetFragment.mStatRecetteDateHisto = result;
                                }

                                // Everything from here to the chart update runs under one try, so
                                // any exception aborts the whole build and leaves the previous
                                // list and chart on screen.
                                try {
                                    // stats collects the rows shown on screen, and categories
                                    // holds only the side, expenses or income, that is being
                                    // displayed.
                                    ArrayList<MyAccountStat> stats = new ArrayList<>();
                                    ArrayList<OperationCategory> categories = new ArrayList<>();
                                    // The raw histogram for the displayed side. It is copied into
                                    // a new list, so the fragment's stored lists are never
                                    // reordered or changed.
                                    ArrayList<MyAccountStat> incomingSortedStats = new ArrayList<>();
                                    double returnSum = 0;
                                    // The sign given to every row sum and bucket sum. The starting
                                    // value is always replaced by one of the three branches below.
                                    int multiplier = -1;

                                    // Categories are needed to color each row, so nothing is drawn
                                    // without them.
                                    if (budgetFragment.mOperationCategories == null) {
                                        budgetFragment.mLoadingView.stopSpinner();
                                        return;
                                    }
                                    // Si le bouton dépenses avec flèche basse est pressé
                                    if (budgetFragment.depenseButton != null) {
                                        // A disabled expense button means the expense view is
                                        // showing. In that case amounts stay negative. The income
                                        // view and the branch with no button both turn amounts
                                        // positive.
                                        if (!budgetFragment.depenseButton.isEnabled()) {
                                            categories.addAll(budgetFragment.mOperationCategories.getDepenses());
                                            incomingSortedStats.addAll(budgetFragment.mStatDepenseDateHisto);
                                            // On conserve le signe négatif
                                            multiplier = -1;
                                        } else {
                                            categories.addAll(budgetFragment.mOperationCategories.getRecettes());
                                            // Si le bouton recettes avec flèche haute est pressé
                                            incomingSortedStats.addAll(budgetFragment.mStatRecetteDateHisto);
                                            // On transforme un éventuel signe négatif en positif
                                            multiplier = 1;
                                        }
                                    } else {
                                        // With no toggle button the expenses are shown, but with a
                                        // positive sign, unlike the toggled expense view.
                                        categories.addAll(budgetFragment.mOperationCategories.getDepenses());
                                        incomingSortedStats.addAll(budgetFragment.mStatDepenseDateHisto);
                                        multiplier = 1;
                                    }

                                    // Add items to the list view adapter
                                    for (MyAccountStat stat : incomingSortedStats) {
                                        MyAccountStat add;

                                        // Works on a copy so the stored histogram lists keep their
                                        // original sums and buckets.
                                        add = new MyAccountStat(stat);

                                        // The counters start again for every stat, so each row
                                        // holds only its own amount and count. Stats that share a
                                        // key are not merged and give two rows.
                                        int total_operations = 0;
                                        double totalAmount = 0;
                                        // Stats without a key cannot be matched to a category or
                                        // opened, so they are dropped.
                                        if (add.key == null) {
                                            continue;
                                        }
                                        // The absolute value is used so expenses and income add up
                                        // the same way. For example, sums -30 and -20 give
                                        // returnSum 50, and each row gets sum -30 or -20 in the
                                        // expense view.
                                        totalAmount += Math.abs(add.sum);
                                        // The operation count is taken as it is, without the sign
                                        // handling applied to the amount.
                                        total_operations += add.count;
                                        // Stats without any amount are not listed
                                        if (totalAmount > 0) {
                                            // Préparation pour l'histogramme global
                                            MyDateBukets dateBucket = new MyDateBukets();
                                            // Each row gets a single bucket covering the whole
                                            // period, holding the signed total and its count.
                                            dateBucket.sum = multiplier * totalAmount;
                                            // The bucket count matches the row's operations_count,
                                            // so the chart and the list show the same number of
                                            // operations.
                                            dateBucket.count = total_operations;
                                            ArrayList<MyDateBukets> buckets = new ArrayList<>();
                                            buckets.add(dateBucket);
                                            add.dateBukets = buckets;
                                            // returnSum is always positive. It is the total shown
                                            // on screen and the base for the adapter and pie chart
                                            // shares.
                                            returnSum += totalAmount;
                                            // Worked example in the income view: a stat with sum
                                            // -12.5 and count 3 becomes a row with sum 12.5,
                                            // operations_count 3 and one bucket of sum 12.5 and
                                            // count 3, and it adds 12.5 to returnSum.
                                            add.sum = multiplier * totalAmount;
                                            add.operations_count = total_operations;
                                            // Tracks whether any category matched, so that
                                            // unmatched rows can get the fallback color after the
                                            // loop.
                                            boolean found = false;
                                            // Each parent category is checked before its own
                                            // children, and a parent match ends the whole scan at
                                            // once.
                                            for (OperationCategory myOperationCategory : categories) {
                                                // Check parent category
                                                if (myOperationCategory.categorie != null && myOperationCategory.categorie.equalsIgnoreCase(add.key)) {
                                                    // Color.parseColor throws on a null or malformed
                                                    // color. That aborts the whole list build through
                                                    // the catch below, so nothing is shown.
                                                    add.categoColor = Color.parseColor(myOperationCategory.color);
                                                    // "y" is the fallback picto used when the matched
                                                    // parent has none.
                                                    add.categoPicto = myOperationCategory.picto != null ? myOperationCategory.picto : "y";
                                                    found = true;
                                                    break;
                                                }

                                                // Check children; a match here keeps scanning the next categories
                                                if (myOperationCategory.sousCategories != null) {
                                                    // A sub-category match breaks only this inner loop,
                                                    // so a later parent or child with the same key
                                                    // overwrites the color.
                                                    for (OperationCategory subCategory : myOperationCategory.sousCategories) {
                                                        if (subCategory.categorie != null && subCategory.categorie.equalsIgnoreCase(add.key)) {
                                                            add.categoColor = Color.parseColor(subCategory.color);
                                                            // The picto comes from the parent category even when
                                                            // the color comes from the sub-category. "y" is the
                                                            // fallback picto.
                                                            add.categoPicto = myOperationCategory.picto != null ? myOperationCategory.picto : "y";
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Only the color is set for an unmatched key, so the
                                            // row's picto keeps whatever the copied stat carried.
                                            if (!found) {
                                                // Unmatched keys get a grey color but no picto.
                                                add.categoColor = Color.parseColor("#999999");
                                            }
                                            // Every row with a nonzero amount is listed, whether
                                            // or not a category matched.
                                            stats.add(add);
                                        }
                                    }

                                    // The adapter is created once and reused on later reloads.
                                    if (budgetFragment.operationAdapter == null) {
                                        // The adapter is built with the fragment's activity and
                                        // account. Later reloads keep it and only replace its
                                        // items.
                                        budgetFragment.operationAdapter = new BudgetOperationAdapter(budgetFragment.getActivity(), budgetFragment.mAccount);
                                    }

                                    // Sorting happens after returnSum is computed, so the order
                                    // does not change the total.
                                    Collections.sort(stats, MyBudgetItemFragment.statComparator());
                                    // The adapter gets the same positive total that is shown in
                                    // the label below, formatted by formatMoney with a euro sign
                                    // appended.
                                    budgetFragment.operationAdapter.setItems(stats, returnSum);
                                    budgetFragment.mTotalTextView.setText(SommeNumberFormat.formatMoney(returnSum) + "€");

                                    if (budgetFragment.listView != null) {
                                        // The adapter and the click listener are set again on
                                        // every reload, so a tap always reads the adapter's
                                        // current rows by position.
                                        budgetFragment.listView.setAdapter(budgetFragment.operationAdapter);
                                        // A tap opens the operation list when a category is
                                        // already selected or detailed categories are off.
                                        // Otherwise it opens a nested budget view for the tapped
                                        // category.
                                        budgetFragment.listView.setOnItemClickListener((parent, view, position, id) -> {
                                            // The selected category and the detailed-category
                                            // setting are read when the row is tapped, not when
                                            // the list was built.
                                            if (budgetFragment.categorySelected != null || UserManager.getCatego() != UserManager.CATEGO_DETAILED) {
                                                // Poste "000" is filled with the account identifiers
                                                // so the operation list can query the whole account.
                                                Poste poste = budgetFragment.mAccount.getPoste("000");
                                                // Account number, formatted number and account are
                                                // copied onto poste "000" before it is passed to the
                                                // operation list.
                                                poste.numeroFormate = budgetFragment.mAccount.numeroFormate;
                                                poste.numero = budgetFragment.mAccount.numero;
                                                poste.numeroCompte = budgetFragment.mAccount.numero;
                                                poste.account = budgetFragment.mAccount;

                                                // The position indexes the adapter's sorted rows, so
                                                // it matches the order shown on screen.
                                                MyAccountStat selectedItem = budgetFragment.operationAdapter.getItem(position);
                                                // Inside a parent category, the filter stays on that
                                                // parent rather than the tapped row's key.
                                                String filterCategory = budgetFragment.categoParent != null ? budgetFragment.categoParent : selectedItem.key;
                                                MyOperationFragment fragment = MyOperationFragment.newInstance(budgetFragment.mAccount.numeroFormate, poste,
                                                    filterCategory, fromDate, toDate, false);
                                                // getActivity() is not checked here, so a tap after
                                                // the fragment is detached fails.
                                                FragmentTransaction transaction = budgetFragment.getActivity().getSupportFragmentManager().beginTransaction();
                                                // The back-stack entry lets Back remove the
                                                // operation list. Because the list is added rather
                                                // than replacing anything, Back returns to this
                                                // budget screen with its state.
                                                transaction.addToBackStack("Detail d'un poste");
                                                transaction.add(R.id.content_frame, fragment);
                                                transaction.commit();

                                            } else {
                                                MyAccountStat stat = budgetFragment.operationAdapter.getItem(position);
                                                // Opens a new budget screen for the tapped row,
                                                // given the account, the row and the row's key. Each
                                                // level adds its own back-stack entry, so Back walks
                                                // up one level at a time.
                                                MyBudgetItemFragment fragment = MyBudgetItemFragment.newInstance(budgetFragment.mAccount, stat, stat.key);
                                                FragmentTransaction transaction = budgetFragment.getActivity().getSupportFragmentManager().beginTransaction();
                                                transaction.addToBackStack("Detail budget");
                                                transaction.add(R.id.content_frame, fragment);
                                                transaction.commit();
                                            }
                                        });
                                    }

                                    // The chart gets the same sorted rows and positive total as
                                    // the list.
                                    if (budgetFragment.mPieChart != null) {
                                        // The last argument tells the chart whether any histogram
                                        // data arrived at all, even if every row was filtered out.
                                        budgetFragment.setPieChartValues(stats, returnSum, !incomingSortedStats.isEmpty());
                                    }
                                } catch (Exception e) {
                                    // Any exception during the build is only logged. The spinner
                                    // still stops below.
                                    e.printStackTrace();
                                }
                                // Runs after a normal build and after a caught exception alike.
                                // The early return on missing categories stops the spinner itself.
                                budgetFragment.mLoadingView.stopSpinner();
                            }

                            @Override
                            public void failure(BREDError error) {
                                // A null list with a total of 100 clears the chart. An error is
                                // then reported only while the fragment is still attached.
                                budgetFragment.setPieChartValues(null, 100, false);
                                budgetFragment.mLoadingView.stopSpinner();
                                // The error is added through the hosting BREDActivity's error
                                // manager, so it is shown only while the fragment is attached.
                                if (budgetFragment.getActivity() != null) {
                                    ((BREDActivity) budgetFragment.getActivity()).getErrorManager().addErrorMessage(error);
                                }
                            }
                        });
                }

                @Override
                public void failure(BREDError error) {
                    // Failure of the expense request skips the income request entirely.
                    budgetFragment.setPieChartValues(null, 100, false);
                    // This handler stops the spinner and clears the chart the same way as the
                    // income failure.
                    budgetFragment.mLoadingView.stopSpinner();
                    if (budgetFragment.getActivity() != null) {
                        ((BREDActivity) budgetFragment.getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
    }

    @Override
    public void failure(BREDError error) {
        // Failure of the category request skips both histogram requests.
        budgetFragment.setPieChartValues(null, 100, false);
        // Stops the spinner as the other two failure paths do, so the screen is never left
        // loading.
        budgetFragment.mLoadingView.stopSpinner();
        if (budgetFragment.getActivity() != null) {
            ((BREDActivity) budgetFragment.getActivity()).getErrorManager().addErrorMessage(error);
        }
    }
}
