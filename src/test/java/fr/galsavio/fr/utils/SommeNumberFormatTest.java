/*
 * Checks SommeNumberFormat's French number layouts: thousands grouped with spaces, a comma as the
 * decimal mark, and its rounding rules.
 */
package fr.galsavio.fr.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SommeNumberFormatTest {

    @Test
    public void moneyGroupsThousandsAndKeepsTwoDecimals() {
        assertEquals("1 234 567,50", SommeNumberFormat.formatMoney(1234567.5));
        assertEquals("-42,00", SommeNumberFormat.formatMoney(-42));
        assertEquals("0,05", SommeNumberFormat.formatMoney(0.05));
    }

    @Test
    public void roundsHalfUpAndNeverShowsMinusZero() {
        // 2.345 becomes 2,35 (half rounds up), and -0.004 rounds to 0,00 with no minus sign.
        // formatMoneyEntier drops the decimals, so 1234.5 rounds up to 1 235.
        assertEquals("2,35", SommeNumberFormat.formatMoney(2.345));
        assertEquals("0,00", SommeNumberFormat.formatMoney(-0.004));
        assertEquals("1 235", SommeNumberFormat.formatMoneyEntier(1234.5));
    }

    @Test
    public void plainFormatShowsDecimalsOnlyWhenThereAreSome() {
        // 3 shows no decimal part at all, while 2.5 keeps only its one decimal instead of being
        // padded to two.
        assertEquals("3", SommeNumberFormat.format(3));
        assertEquals("2,5", SommeNumberFormat.format(2.5));
        assertEquals("1 000,25", SommeNumberFormat.format(1000.25));
    }
}
