// Replacement of a bill form helper (kd.wtc.wtbs).
package kd.wtc.wtbs.formplugin.web;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public final class WTCBaseBillCommon {
    private static final Set<String> WRITING_OPS = Set.of("save", "submit", "submiteffect");

    private WTCBaseBillCommon() {
    }

    /** A saving operation on a bill without an attendance file is stopped with a tip; false then. */
    public static boolean verifyAttFileExist(BeforeDoOperationEventArgs args, IFormView view) {
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (WRITING_OPS.contains(key) && view.getModel().getValue("attfilebasef7") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择考勤档案。", "WTCBaseBillCommon_0", "wtc-wtbs-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }
}
