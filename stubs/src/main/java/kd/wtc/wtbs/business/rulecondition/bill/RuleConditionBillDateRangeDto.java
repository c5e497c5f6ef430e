// Replacement of a rule-matching request (kd.wtc.wtbs): one bill row's attendance file and date.
package kd.wtc.wtbs.business.rulecondition.bill;

import java.util.Date;

public class RuleConditionBillDateRangeDto {
    private final int rowIndex;
    private final long attFileId;
    private final Date date;

    public RuleConditionBillDateRangeDto(int rowIndex, long attFileId, Date date) {
        this.rowIndex = rowIndex;
        this.attFileId = attFileId;
        this.date = date;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public long getAttFileId() {
        return attFileId;
    }

    public Date getDate() {
        return date;
    }
}
