// Replacement of a bill view utility (kd.wtc.wtbs).
package kd.wtc.wtbs.formplugin.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;
import kd.wtc.wtbs.common.util.Tuple;

public final class WTCBillViewUtils {
    private WTCBillViewUtils() {
    }

    /** Whether start and end lie within the range around today; a null range, start or end passes. */
    public static Tuple<Boolean, String> dateCheckSuccess(BillSystemParamRange range, Date start, Date end) {
        if (range == null || start == null || end == null) {
            return new Tuple<>(true, null);
        }
        LocalDate today = LocalDate.now();
        LocalDate from = today.minusDays(range.getDaysBefore());
        LocalDate to = today.plusDays(range.getDaysAfter());
        for (Date date : new Date[]{start, end}) {
            LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to)) {
                return new Tuple<>(false, ResManager.loadKDString("日期须在{0}至{1}之间。", "WTCBillViewUtils_0", "wtc-wtbs-formplugin", from, to));
            }
        }
        return new Tuple<>(true, null);
    }
}
