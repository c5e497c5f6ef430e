// Replacement of a bill enum (kd.wtc.wtbs): the "billstyle" value of a bill shown in single style.
package kd.wtc.wtbs.common.enums.bill;

public enum BillOpenStyleEnum {
    SINGLE("1");

    private final String code;

    BillOpenStyleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
