// Replacement of the base messages (kd.wtc.wtbs).
package kd.wtc.wtbs.common.constants;

import kd.bos.dataentity.resource.ResManager;

public final class WTCBaseKDString {
    private WTCBaseKDString() {
    }

    public static String invalidNotChange() {
        return ResManager.loadKDString("已作废（取消）的单据不能变更。", "WTCBaseKDString_0", "wtc-wtbs-common");
    }
}
