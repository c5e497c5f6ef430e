// Replacement of an entity utility (kd.wtc.wtbs).
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {
    private WTCDynamicObjectUtils() {
    }

    /** The id a basedata field refers to, 0 when empty. */
    public static long getBaseDataId(DynamicObject object, String field) {
        DynamicObject ref = object.getDynamicObject(field);
        return ref == null ? 0L : ref.getLong("id");
    }
}
