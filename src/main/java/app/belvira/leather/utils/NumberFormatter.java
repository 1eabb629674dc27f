/*
 * Creates a new DecimalFormat on each call with US symbols, which keeps the digits ASCII and the
 * separator a comma.
 */
package app.belvira.leather.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts as whole numbers grouped by thousands with ASCII digits, e.g. 125000.0 gives
 * "125,000".
 */
public class NumberFormatter {

    public static String format(double number) {
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        // Fractions round half-even: 2.5 gives "2" and 3.5 gives "4".
        return format.format(number);
    }
}
