// Replacement of a map utility (kd.wtc.wtbs).
package kd.wtc.wtbs.common.util.third.util;

import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
