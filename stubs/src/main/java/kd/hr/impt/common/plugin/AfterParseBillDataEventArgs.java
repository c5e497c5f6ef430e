// Replacement of an HR import event (kd.hr): one bill was read from the sheet.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterParseBillDataEventArgs {
    private final ImportBillData data;

    public AfterParseBillDataEventArgs(ImportBillData data) {
        this.data = data;
    }

    public ImportBillData getData() {
        return data;
    }
}
