// Replacement of the common mobile services (kd.wtc.wtbs).
package kd.wtc.wtbs.business.mobile;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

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
            args.setCancelMessage(BillUnifyService.checkAttFileEmptyErrorMsg(employeeId));
        }
    }

    /** A bill may be modified on mobile while saved or rejected, by its creator or its employee. */
    public boolean isEditable(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        String status = bill.getString("billstatus");
        Long employee = BillUnifyService.getEmployeeBoId();
        return ("A".equals(status) || "G".equals(status))
                && (WTCDynamicObjectUtils.getBaseDataId(bill, "creator") == RequestContext.get().getCurrUserId()
                || employee != null && WTCDynamicObjectUtils.getBaseDataId(bill, "employee") == employee);
    }

    /** Whether the bill's attendance file still exists; when not, says so on the page. */
    public boolean judgeAttFile(IFormView view, String billName) {
        String message = BillCommonService.getInstance().judgeAttFile((DynamicObject) view.getModel().getValue("attfile"), billName);
        if (!message.isEmpty()) {
            view.showTipNotification(message);
        }
        return message.isEmpty();
    }

    /** The custom parameters that filter the mobile org list as the org field's own list is filtered. */
    public Map<String, Object> generateMobOrgSelectParam(String otherFilters) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("_otherFilters_", otherFilters == null ? null : JSON.parse(otherFilters));
        return params;
    }
}
