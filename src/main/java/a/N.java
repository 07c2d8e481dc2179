/*
 * Static helpers that turn numbers into grouped text using the default locale's NumberFormat,
 * parse strings to numbers with a fallback, and convert int arrays to and from semicolon-separated
 * text. Long.MIN_VALUE and Double.MIN_VALUE serve as "no value" markers and are shown as "-". For
 * non-empty arrays, parseToIntArray and toString(int[], String) undo each other.
 */
package a;

import java.text.NumberFormat;

public class N {

    public static String format(long value) {
        if (value == Long.MIN_VALUE) return "-";
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        // With no fraction digits a long prints with locale grouping only, e.g. 1234567 gives
        // "1,234,567" in an English locale.
        return nf.format(value);
    }

    public static String format(double value) {
        if (value == Double.MIN_VALUE) return "-";
        NumberFormat nf = NumberFormat.getInstance();
        // Setting both fraction limits to 0 rounds half-even to a whole number, so 2.5 gives "2"
        // and 3.5 gives "4".
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        return nf.format(value);
    }

    public static String format4Dec(double value) {
        if (value == Double.MIN_VALUE) return "-";
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(4);
        // Equal minimum and maximum pad or round to exactly four places, e.g. 1.5 gives "1.5000".
        nf.setMinimumFractionDigits(4);
        return nf.format(value);
    }

    public static String format2Dec(double value) {
        if (value == Double.MIN_VALUE) return "-";
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return nf.format(value);
    }

    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    public static String format(double value, int digits) {
        if (value == Double.MIN_VALUE) return "-";
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(digits);
        nf.setMinimumFractionDigits(digits);
        return nf.format(value);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static String formatPercent(double value) {
        if (value == Double.MIN_VALUE) return "-";
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        // The value is expected already in percent units and is not scaled, so 12.5 gives
        // "12.50%".
        return nf.format(value)+"%";
    }

    public static long parseToLong(String sVal, long defVal) {
        try {
            // Null, non-numeric or out-of-range input such as "12a" returns defVal.
            return Long.parseLong(sVal);
        } catch (NumberFormatException e) { return defVal; }
    }

    public static int parseToInt(String sVal, int defVal) {
        try {
            return Integer.parseInt(sVal);
        } catch (NumberFormatException e) { return defVal; }
    }

    public static int[] parseToIntArray(String sBarChartDataVal, int[] barChartData) {
        if (sBarChartDataVal != null) {
            // "3;x;5" becomes {3, 0, 5}, because items that do not parse become 0. An empty string
            // gives {0}. Only-semicolon input splits to nothing and returns the passed array, as
            // null input does.
            String[] sArr = sBarChartDataVal.split(";");
            if (sArr.length > 0) {
                barChartData = new int[sArr.length];
                for (int i=0; i < sArr.length; i++) {
                    barChartData[i] = parseToInt(sArr[i], 0);
                }
            }
        }
        return barChartData;
    }

    public static String toString(int[] data, String defVal) {
        // {1, 2} gives "1;2". A null or empty array returns defVal.
        if (data != null) {
            int n = data.length;
            if (n > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    if (i > 0) sb.append(';');
                    sb.append(data[i]);
                }
                return sb.toString();
            }
        }
        return defVal;
    }

    public static String toString(long time) {
        if (time == Long.MIN_VALUE) return "-";
        return String.valueOf(time);
    }
}
