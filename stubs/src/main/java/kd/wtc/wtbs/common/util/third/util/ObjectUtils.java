// Replacement of an object utility (kd.wtc.wtbs): hands on to commons-lang3.
package kd.wtc.wtbs.common.util.third.util;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean anyNull(Object... values) {
        return org.apache.commons.lang3.ObjectUtils.anyNull(values);
    }
}
