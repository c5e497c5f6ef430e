// Replacement of a change enum (kd.wtc.wtbs): a bill kind with change versions, its entity and chain fields.
package kd.wtc.wtbs.common.enums;

public enum WTCBillChangeEnum {
    OTAPPLY("wtom_overtimeapplybill", "parent");

    private final String entityNumber;
    private final String parentField;

    WTCBillChangeEnum(String entityNumber, String parentField) {
        this.entityNumber = entityNumber;
        this.parentField = parentField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getParentField() {
        return parentField;
    }
}
