// Replacement of a bill view utility (kd.wtc.wtbs).
package kd.wtc.wtbs.formplugin.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;
import kd.wtc.wtbs.common.util.Tuple;

public final class WTCBillViewUtils {
    private WTCBillViewUtils() {
    }

    /** Takes the lock on the bill for the operation; when another holds it, says so in errMsg. */
    public static boolean requireMutex(String billId, String entityNumber, String opKey, StringBuilder errMsg) {
        if (DataMutex.create().require(billId, entityNumber, opKey)) {
            return true;
        }
        errMsg.append(ResManager.loadKDString("该单据正在被其他页面或用户处理，请稍后再试。", "WTCBillViewUtils_1", "wtc-wtbs-formplugin"));
        return false;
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
