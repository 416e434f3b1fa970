package fr.galsavio.fr.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Amounts as shown in the app: thousands grouped with a space, a decimal comma, rounded half up
 * ("1 234,56", "-42,50"). The currency is appended by the callers.
 */
public class SommeNumberFormat {

    private static String format(double amount, int minDecimals, int maxDecimals) {
        // valueOf goes through the double's shortest decimal form, so 2.675 rounds to 2.68 rather
        // than following its binary value down.
        BigDecimal rounded = BigDecimal.valueOf(amount).setScale(maxDecimals, RoundingMode.HALF_UP);
        // An amount that rounds to zero prints without a minus sign: -0.004 gives "0,00".
        if (rounded.signum() == 0) rounded = rounded.abs();
        // The separators and the minus sign are set by hand, so they stay the same whatever the
        // device locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator(' ');
        symbols.setMinusSign('-');
        // The pattern groups by three; fraction digits come from the bounds set below.
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setMinimumFractionDigits(minDecimals);
        format.setMaximumFractionDigits(maxDecimals);
        return format.format(rounded);
    }

    /** Two decimals: 1234.5 → "1 234,50". */
    public static String formatMoney(double amount) {
        return format(amount, 2, 2);
    }

    /** No decimals: 1234.5 → "1 235". */
    public static String formatMoneyEntier(double amount) {
        return format(amount, 0, 0);
    }

    /** Decimals only when there are some: 3 → "3", 2.5 → "2,5". */
    public static String format(double amount) {
        return format(amount, 0, 2);
    }
}
