// Replacement of the history service (kd.wtc.wtbs): the bounds of a version's dates.
package kd.wtc.wtbs.business.history.service;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class WTCHisServiceHelper {
    private WTCHisServiceHelper() {
    }

    public static Date getMinEndDate() {
        return DynamicProperty.parseDate("1900-01-01");
    }

    public static Date getMaxEndDate() {
        return DynamicProperty.parseDate("2999-12-31");
    }
}
