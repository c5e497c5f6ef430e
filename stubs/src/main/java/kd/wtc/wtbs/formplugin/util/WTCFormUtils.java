// Replacement of a form utility (kd.wtc.wtbs).
package kd.wtc.wtbs.formplugin.util;

import kd.bos.form.field.FieldTip;

public final class WTCFormUtils {
    private WTCFormUtils() {
    }

    public static FieldTip newFieldTip(String fieldKey, String message) {
        return new FieldTip(fieldKey, message);
    }
}
