// Replacement of the bill system parameters (kd.wtc.wtbs): read from the wtbs_billsysparam record.
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParam {
    private final String systemdes;
    private final boolean singleStyle;
    private final boolean matchByEndDate;

    public BillSystemParam(String systemdes, boolean singleStyle, boolean matchByEndDate) {
        this.systemdes = systemdes;
        this.singleStyle = singleStyle;
        this.matchByEndDate = matchByEndDate;
    }

    /** Whether imported rows are matched to an attendance file by their end date rather than their start date. */
    public boolean isMatchByEndDate() {
        return matchByEndDate;
    }

    /** Whether bills applied for oneself show in single style. */
    public boolean isSingleStyle() {
        return singleStyle;
    }

    /** "1": the rule text of every overtime type on a bill shows; otherwise only the last type's. */
    public String getSystemdes() {
        return systemdes;
    }
}
