// Replacement of the extension-plug-in proxy (kd.wtc.wtbs): calls every extension registered for a point.
package kd.wtc.wtbs.business.extplugin;

import java.util.List;
import java.util.function.Consumer;

public class WTCPluginProxy<T> {
    private final List<T> plugins;

    public WTCPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public void callReplace(Consumer<T> call) {
        plugins.forEach(call);
    }
}
