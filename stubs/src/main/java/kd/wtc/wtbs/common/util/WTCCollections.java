// Replacement of a collection utility (kd.wtc.wtbs).
package kd.wtc.wtbs.common.util;

import java.util.Collection;
import java.util.Map;

public final class WTCCollections {
    private WTCCollections() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
