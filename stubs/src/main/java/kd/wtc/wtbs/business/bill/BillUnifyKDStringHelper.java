// Replacement of the bill messages (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {
    private BillUnifyKDStringHelper() {
    }

    public static String attErrorByPersonNum(String personNumber) {
        return ResManager.loadKDString("工号{0}在加班日期没有生效的考勤档案。", "BillUnifyKDStringHelper_2", "wtc-wtbs-business", personNumber);
    }

    public static String personNumForAttError(String billName) {
        return ResManager.loadKDString("{0}：工号对应的考勤档案不存在或无权限。", "BillUnifyKDStringHelper_3", "wtc-wtbs-business", billName);
    }

    public static String repeat(String billNo) {
        return ResManager.loadKDString("当前已打开单据{0}。", "BillUnifyKDStringHelper_1", "wtc-wtbs-business", billNo);
    }

    public static String changeRepeat(String billName) {
        return ResManager.loadKDString("该{0}已变更过，不能重复变更。", "BillUnifyKDStringHelper_0", "wtc-wtbs-business", billName);
    }
}
