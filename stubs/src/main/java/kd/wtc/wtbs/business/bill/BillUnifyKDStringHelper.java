// Replacement of the bill messages (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {
    private BillUnifyKDStringHelper() {
    }

    public static String repeat(String billNo) {
        return ResManager.loadKDString("当前已打开单据{0}。", "BillUnifyKDStringHelper_1", "wtc-wtbs-business", billNo);
    }

    public static String changeRepeat(String billName) {
        return ResManager.loadKDString("该{0}已变更过，不能重复变更。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business", billName);
    }
}
