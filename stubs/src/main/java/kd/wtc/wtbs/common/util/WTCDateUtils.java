// Replacement of a date utility (kd.wtc.wtbs): hands on to commons-lang3.
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public final class WTCDateUtils {
    private WTCDateUtils() {
    }

    public static Date getDayBeginBySysTimeZ(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    public static LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return DateUtils.parseDateStrictly(text, pattern);
    }
}
