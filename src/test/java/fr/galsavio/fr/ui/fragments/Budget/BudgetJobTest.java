package fr.galsavio.fr.ui.fragments.Budget;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.JobTest;
import fr.galsavio.fr.ScreenDriver;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyBudgetFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The budget (the home's "Budget" tab): the bank's sums of the account's operations by category, by month and by year. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public class BudgetJobTest {

    @BeforeClass
    public static void startServer() {
        JobTest.startServer();
    }

    /** The month chip of the day n days ago ("décembre"). */
    private static String month(int daysAgo) {
        // Months are named in French to match the chips. Near a month's start, the day n days ago
        // falls in the previous month, so that month's chip is clicked.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("MMMM", Locale.FRENCH));
    }

    /** The budget's pager of accounts (one page per account). */
    private static ViewPager accountsPager(View view) {
        // Searches depth-first and returns the first pager whose adapter is the budget's. It
        // returns null when none is in the tree, which makes the caller's setCurrentItem fail.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof MyBudgetFragment.MyPagerAdapter) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = accountsPager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Turns the no-break spaces of French amounts into plain ones so "2 380,00 €" matches.
     */
    private static String flat(ScreenDriver d) {
        return JobTest.screen(d).replaceAll("[\u00a0\u202f]", " ");
    }

    @Test
    public void theBudgetSumsTheMonthsOperationsByCategoryAndOpensACategorysOperations() {
        ScreenDriver d = JobTest.login();
        d.step("click Budget");
        d.step("wait");
        // Incomes of the salary's month (6 days ago), then expenses of the rent's month (8 days ago).
        d.step("click Revenus");
        d.step("click " + month(6));
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("Total des revenus") && flat(d).contains("Salaires") && flat(d).contains("2 380,00 €"));
        d.step("click Dépenses");
        d.step("click " + month(8));
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("Total des dépenses") && flat(d).contains("Logement"));
        d.step("click Logement");
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("PRLV LOYER RESIDENCE DES ARTS") && flat(d).contains("-890,00 €"));
        d.step("back");

        // The two previous years' expenses: the rent and the market of 400 and 410 days ago.
        d.step("click Comparer");
        d.step("wait");
        String s = flat(d);
        // Rent 860,00 and market 47,30 make 907,30. In the same year they show as one total; split
        // across the two years, each shows alone.
        assertTrue(s, s.contains("Total des dépenses") && (s.contains("907,30 €") || s.contains("860,00 €") && s.contains("47,30 €")));
        // The headings follow the amounts: last year on the left, the year before on the right.
        int year = LocalDate.now().getYear();
        // Years are matched as whole lines, so an amount holding the same digits doesn't count. A
        // missing heading gives -1 and fails the order check.
        int left = s.indexOf("\n" + (year - 1) + "\n"), right = s.indexOf("\n" + (year - 2) + "\n");
        assertTrue(s, left >= 0 && left < right);

        // The same budget from the account's operations ("Budget" beside "Opérations").
        d.step("click Situation");
        d.step("wait");
        d.step("click Compte courant - n°001 234567 89");
        d.step("wait");
        d.step("click Budget");
        d.step("click " + month(8));
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("MME MARTIN CLAIRE n° 001 234567 89") && flat(d).contains("Logement"));
    }

    @Test
    public void theSavingsAccountsPageSumsItsOwnIncomes() {
        ScreenDriver d = JobTest.login();
        d.step("click Budget");
        d.step("wait");
        // The next account's page, as a swipe brings it: the savings account, whose transfers in of 20 days ago show.
        accountsPager(d.top().getWindow().getDecorView()).setCurrentItem(1, false);
        d.step("wait");
        d.step("click Revenus");
        d.step("click " + month(20));
        d.step("wait");
        assertTrue(flat(d), flat(d).contains("MME MARTIN CLAIRE n° 001 234567 90") && flat(d).contains("Virements reçus"));
    }
}
