// Replacement of the unified bill service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.Tuple;

public final class BillUnifyService {
    private BillUnifyService() {
    }

    /** The current user's employee: the page's "employee_cache" parameter, else the employee of the user. */
    @SuppressWarnings("unchecked")
    public static <T> T getEmployeeBoId(IFormView view) {
        Object cached = view.getFormShowParameter().getCustomParam("employee_cache");
        return cached != null ? (T) cached : (T) getEmployeeBoId();
    }

    /** The employee of the current user, or null. */
    public static Long getEmployeeBoId() {
        List<DynamicObject> employees = Store.query("hrpi_employee", new QFilter("user.id", "=", RequestContext.get().getCurrUserId()));
        return employees.isEmpty() ? null : (Long) employees.get(0).getPkValue();
    }

    /** Marks the rows (all for row -1) cancelled when the flag of the bill or of the row is set. */
    public static void setBillEntryStatus(IFormView view, String entryKey, String flagField, int row) {
        DynamicObject bill = view.getModel().getDataEntity();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = row < 0 ? 0 : row; i < (row < 0 ? rows.size() : row + 1); i++) {
            DynamicObject entry = rows.get(i);
            boolean flag = entry.containsProperty(flagField) ? entry.getBoolean(flagField) : bill.getBoolean(flagField);
            view.setVisible(flag || entry.containsProperty("cancelstatus") && entry.getBoolean("cancelstatus"), i, "entrystatus");
        }
    }

    /** Why the employee has no attendance file to apply with. */
    public static String checkAttFileEmptyErrorMsg(Long employeeId) {
        return employeeId == null || employeeId == 0L
                ? ResManager.loadKDString("当前用户未关联员工。", "BillUnifyService_3", "wtc-wtbs-business")
                : ResManager.loadKDString("该员工没有有效的考勤档案。", "BillUnifyService_4", "wtc-wtbs-business");
    }

    /**
     * A list shows bills of several forms: when a selected row's form (by its change and apply flags) is not the
     * list's, every selected row runs the operation in its own form, and the answer is (true, the first failure or
     * else the first result); else, and for "change", which opens a page, (false, null).
     */
    public static Tuple<Boolean, OperationResult> opTargetBillForm(BeforeDoOperationEventArgs args, ListView list, Object option) {
        FormOperate operate = (FormOperate) args.getSource();
        Map<Object, String> forms = new LinkedHashMap<>();
        for (ListSelectedRow row : ((Donothing) operate).getListSelectedData()) {
            DynamicObject bill = Store.load("wtom_overtimeapplybill", row.getPrimaryKeyValue());
            if (bill != null) {
                boolean self = BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio"));
                forms.put(row.getPrimaryKeyValue(), bill.getBoolean("ischange") ? (self ? "wtom_otselfbillchange" : "wtom_otbillchange")
                        : (self ? "wtom_otbillself" : "wtom_overtimeapplybill"));
            }
        }
        if ("change".equals(operate.getOperateKey()) || forms.values().stream().allMatch(list.getBillFormId()::equals)) {
            return new Tuple<>(false, null);
        }
        OperationResult result = null;
        for (Map.Entry<Object, String> bill : forms.entrySet()) {
            OperationResult one = ListView.runOnBill(bill.getValue(), bill.getKey(), operate.getOperateKey());
            result = result == null || !one.isSuccess() && result.isSuccess() ? one : result;
        }
        return new Tuple<>(true, result);
    }

    /** "<operation> succeeded". */
    public static String getOpSuccessTip(String billFormId, String opKey) {
        return ResManager.loadKDString("{0}成功。", "BillUnifyService_0", "wtc-wtbs-business",
                new FormOperate(opKey, null).getOperateName().getLocaleValue());
    }

    /** Tells the operation who ran it. */
    public static void setOptionUserId(IFormView view, OperateOption option) {
        option.setVariableValue("currUserId", String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
