// Replacement of the common mobile services (kd.wtc.wtbs).
package kd.wtc.wtbs.business.mobile;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtbs.business.bill.BillUnifyService;

public final class MobileCommonServiceHelper {
    private static final MobileCommonServiceHelper INSTANCE = new MobileCommonServiceHelper();

    private MobileCommonServiceHelper() {
    }

    public static MobileCommonServiceHelper getInstance() {
        return INSTANCE;
    }

    /** A mobile page opens only for a user who is an employee. */
    public void preOpenForm(PreOpenFormEventArgs args) {
        Object employee = args.getFormShowParameter().getCustomParam("employee_cache");
        Long employeeId = employee != null ? Long.valueOf(String.valueOf(employee)) : BillUnifyService.getEmployeeBoId();
        if (employeeId == null || employeeId == 0L) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("当前用户未关联员工。", "BillUnifyService_3", "wtc-wtbs-business"));
        }
    }

    /** The custom parameters that filter the mobile org list as the org field's own list is filtered. */
    public Map<String, Object> generateMobOrgSelectParam(String otherFilters) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("_otherFilters_", otherFilters == null ? null : JSON.parse(otherFilters));
        return params;
    }
}
