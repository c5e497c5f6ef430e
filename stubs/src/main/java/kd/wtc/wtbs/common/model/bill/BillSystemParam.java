// Replacement of the bill system parameters (kd.wtc.wtbs): read from the wtbs_billsysparam record.
package kd.wtc.wtbs.common.model.bill;

public class BillSystemParam {
    private final String systemdes;
    private final boolean singleStyle;

    public BillSystemParam(String systemdes, boolean singleStyle) {
        this.systemdes = systemdes;
        this.singleStyle = singleStyle;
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
