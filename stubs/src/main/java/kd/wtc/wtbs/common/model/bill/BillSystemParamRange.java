// Replacement of a parameter model (kd.wtc.wtbs): the dates a bill may cover, days before and after today.
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParamRange {
    private final int daysBefore;
    private final int daysAfter;

    public BillSystemParamRange(int daysBefore, int daysAfter) {
        this.daysBefore = daysBefore;
        this.daysAfter = daysAfter;
    }

    public int getDaysBefore() {
        return daysBefore;
    }

    public int getDaysAfter() {
        return daysAfter;
    }
}
