// Replacement of a string utility (kd.wtc.wtbs): hands on to commons-lang3.
package kd.wtc.wtbs.common.util;

import org.apache.commons.lang3.StringUtils;

public final class WTCStringUtils {
    private WTCStringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(CharSequence text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return StringUtils.equals(a, b);
    }
}
