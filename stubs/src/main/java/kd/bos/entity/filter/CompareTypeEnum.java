// Stand-in for the host platform (kd.bos): the comparisons of a list's date filter; each named range gives
// its dates from today.
package kd.bos.entity.filter;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

public enum CompareTypeEnum {
    TODAY, YESTERDAY, THISWEEK, LASTWEEK, THISMONTH, LASTMONTH, LASTONEMONTH, LASTTHREEMONTH, THISQUARTER, LASTQUARTER,
    THISYEAR, LASTYEAR, TOMORROW, NEXTWEEK, NEXTMONTH, FUTUREONEMONTH, FUTURETHREEMONTH, NEXTYEAR, NEXTQUARTER, BETWEEN;

    /** The comparison of that name, any case; null for a name it does not know. */
    public static CompareTypeEnum createCompareTypeEnum(String compare) {
        for (CompareTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(compare)) {
                return type;
            }
        }
        return null;
    }

    /** The first and last day of a named range, from today; null for BETWEEN. */
    public LocalDate[] range(LocalDate today) {
        LocalDate week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate month = today.withDayOfMonth(1);
        LocalDate quarter = month.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        LocalDate year = today.withDayOfYear(1);
        switch (this) {
            case TODAY: return new LocalDate[]{today, today};
            case YESTERDAY: return new LocalDate[]{today.minusDays(1), today.minusDays(1)};
            case TOMORROW: return new LocalDate[]{today.plusDays(1), today.plusDays(1)};
            case THISWEEK: return new LocalDate[]{week, week.plusDays(6)};
            case LASTWEEK: return new LocalDate[]{week.minusWeeks(1), week.minusDays(1)};
            case NEXTWEEK: return new LocalDate[]{week.plusWeeks(1), week.plusDays(13)};
            case THISMONTH: return new LocalDate[]{month, month.plusMonths(1).minusDays(1)};
            case LASTMONTH: return new LocalDate[]{month.minusMonths(1), month.minusDays(1)};
            case NEXTMONTH: return new LocalDate[]{month.plusMonths(1), month.plusMonths(2).minusDays(1)};
            case LASTONEMONTH: return new LocalDate[]{today.minusMonths(1), today};
            case LASTTHREEMONTH: return new LocalDate[]{today.minusMonths(3), today};
            case FUTUREONEMONTH: return new LocalDate[]{today, today.plusMonths(1)};
            case FUTURETHREEMONTH: return new LocalDate[]{today, today.plusMonths(3)};
            case THISQUARTER: return new LocalDate[]{quarter, quarter.plusMonths(3).minusDays(1)};
            case LASTQUARTER: return new LocalDate[]{quarter.minusMonths(3), quarter.minusDays(1)};
            case NEXTQUARTER: return new LocalDate[]{quarter.plusMonths(3), quarter.plusMonths(6).minusDays(1)};
            case THISYEAR: return new LocalDate[]{year, year.plusYears(1).minusDays(1)};
            case LASTYEAR: return new LocalDate[]{year.minusYears(1), year.minusDays(1)};
            case NEXTYEAR: return new LocalDate[]{year.plusYears(1), year.plusYears(2).minusDays(1)};
            default: return null;
        }
    }
}
