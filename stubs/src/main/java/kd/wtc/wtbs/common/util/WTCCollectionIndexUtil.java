// Replacement of an index utility (kd.wtc.wtbs).
package kd.wtc.wtbs.common.util;

import java.util.Optional;

public final class WTCCollectionIndexUtil {
    private WTCCollectionIndexUtil() {
    }

    public static <T> Optional<T> getEleFromArr(T[] array, int index) {
        return array == null || index < 0 || index >= array.length ? Optional.empty() : Optional.ofNullable(array[index]);
    }
}
