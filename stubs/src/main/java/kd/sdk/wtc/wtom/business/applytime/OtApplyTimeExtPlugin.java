// Replacement of an SDK extension point (kd.sdk): lets an extension change the applied time of a
// time-span overtime row.
package kd.sdk.wtc.wtom.business.applytime;

import kd.bos.dataentity.entity.DynamicObject;

public interface OtApplyTimeExtPlugin {
    /** The applied seconds of the row, given the seconds worked out so far. */
    int calcApplyTime(DynamicObject bill, DynamicObject entry, int seconds);
}
