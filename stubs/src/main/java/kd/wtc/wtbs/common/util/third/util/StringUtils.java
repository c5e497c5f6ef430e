// Replacement of a string utility (kd.wtc.wtbs): hands on to commons-lang3.
package kd.wtc.wtbs.common.util.third.util;

/**
 * Passes each check unchanged to commons-lang3 StringUtils.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsAny(CharSequence text, CharSequence... candidates) {
        return org.apache.commons.lang3.StringUtils.equalsAny(text, candidates);
    }
}
