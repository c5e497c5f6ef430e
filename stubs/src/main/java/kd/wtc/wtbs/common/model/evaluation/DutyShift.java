// Replacement of a schedule model (kd.wtc.wtbs): one scheduled day of an attendance file.
package kd.wtc.wtbs.common.model.evaluation;

import java.time.LocalDate;

public class DutyShift {
    private final LocalDate date;
    private final String dayType;

    public DutyShift(LocalDate date, String dayType) {
        this.date = date;
        this.dayType = dayType;
    }

    public LocalDate getDate() {
        return date;
    }

    /** "1" working day, "2" rest day, "3" holiday. */
    public String getDayType() {
        return dayType;
    }
}
