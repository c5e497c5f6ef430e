// Replacement of a bill enum (kd.wtc.wtbs): applying for oneself ("0") or for others ("1").
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {
    SELF("0"), OTHER("1");

    private final String code;

    BillApplyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
