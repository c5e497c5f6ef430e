// Replacement of the extension-plug-in factory (kd.wtc.wtbs): the extensions of a point are the
// implementations java.util.ServiceLoader finds for its interface.
package kd.wtc.wtbs.business.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public final class WTCPluginProxyFactory {
    private WTCPluginProxyFactory() {
    }

    public static <T> WTCPluginProxy<T> create(Class<T> point, String pointName) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(point).forEach(plugins::add);
        return new WTCPluginProxy<>(plugins);
    }
}
