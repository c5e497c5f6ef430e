// Replacement of a number utility (kd.wtc.wtbs): hands on to commons-lang3.
package kd.wtc.wtbs.common.util.third.util;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static boolean isCreatable(String text) {
        return org.apache.commons.lang3.math.NumberUtils.isCreatable(text);
    }
}
