// Replacement of a date-format utility (kd.wtc.wtbs): hands on to commons-lang3.
package kd.wtc.wtbs.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public final class WTCInteDateUtil {
    private WTCInteDateUtil() {
    }

    public static String formatDateBySysTzAndUserFmt(Date date) {
        return date == null ? "" : DateFormatUtils.format(date, "yyyy-MM-dd");
    }

    public static String formatBySysTzAndUserFmt(Date date) {
        return date == null ? "" : DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }
}
