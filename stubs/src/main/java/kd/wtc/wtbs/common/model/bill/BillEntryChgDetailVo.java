// Replacement of a change-detail model (kd.wtc.wtbs): one field of an entry row that a change altered.
package kd.wtc.wtbs.common.model.bill;

public class BillEntryChgDetailVo {
    private final String fieldKey;
    private final Object newValue;

    public BillEntryChgDetailVo(String fieldKey, Object newValue) {
        this.fieldKey = fieldKey;
        this.newValue = newValue;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getNewValue() {
        return newValue;
    }
}
