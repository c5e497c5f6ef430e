// Replacement of a bill enum (kd.wtc.wtbs): the bill kinds, their names and entries.
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {
    OVERTIMEBILL("加班单", "sdentry");

    private final String billName;
    private final String entryKey;

    BillTypeEnum(String billName, String entryKey) {
        this.billName = billName;
        this.entryKey = entryKey;
    }

    public String getBillName() {
        return ResManager.loadKDString(billName, "BillTypeEnum_" + name(), "wtc-wtbs-common");
    }

    public String getEntryKey() {
        return entryKey;
    }
}
