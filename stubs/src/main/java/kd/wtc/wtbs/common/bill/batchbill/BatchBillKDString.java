// Replacement of the batch bill messages (kd.wtc.wtbs).
package kd.wtc.wtbs.common.bill.batchbill;

import kd.bos.dataentity.resource.ResManager;

public final class BatchBillKDString {
    private BatchBillKDString() {
    }

    public static String otUpdateBillCaption() {
        return ResManager.loadKDString("批量加班变更记录", "BatchBillKDString_0", "wtc-wtbs-common");
    }
}
