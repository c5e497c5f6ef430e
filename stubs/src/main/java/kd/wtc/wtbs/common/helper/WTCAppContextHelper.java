// Replacement of the service lookup (kd.wtc.wtbs): a service by its class, one instance each.
package kd.wtc.wtbs.common.helper;

import java.util.HashMap;
import java.util.Map;

public final class WTCAppContextHelper {
    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    private WTCAppContextHelper() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getBean(Class<T> type) {
        return (T) BEANS.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + key.getName(), e);
            }
        });
    }
}
