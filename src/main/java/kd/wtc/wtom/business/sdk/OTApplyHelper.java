package kd.wtc.wtom.business.sdk;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.wtc.wtom.business.applytime.OtApplyTimeExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;

/**
 * Hands the applied time of a time-span row to the extensions of OtApplyTimeExtPlugin.
 */
public class OTApplyHelper {
    /** The raw seconds, as the registered extensions change them; the raw seconds when none is registered. */
    public int getApplyTimeProxyResult(DynamicObject bill, DynamicObject entry, int rowIndex, List<Tuple<DutyShift, Shift>> dutyShifts,
                                       int rawSeconds, WTCPluginProxy<OtApplyTimeExtPlugin> plugin) {
        int[] seconds = {Math.max(rawSeconds, 0)};
        plugin.callReplace(extension -> seconds[0] = extension.calcApplyTime(bill, entry, seconds[0]));
        return seconds[0];
    }
}
