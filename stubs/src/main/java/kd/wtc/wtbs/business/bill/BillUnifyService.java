// Replacement of the unified bill service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public final class BillUnifyService {
    private BillUnifyService() {
    }

    /** The current user's employee: the page's "employee_cache" parameter, else the employee of the user. */
    @SuppressWarnings("unchecked")
    public static <T> T getEmployeeBoId(IFormView view) {
        Object cached = view.getFormShowParameter().getCustomParam("employee_cache");
        if (cached != null) {
            return (T) cached;
        }
        List<DynamicObject> employees = Store.query("hrpi_employee", new QFilter("user.id", "=", RequestContext.get().getCurrUserId()));
        return employees.isEmpty() ? null : (T) employees.get(0).getPkValue();
    }

    /** Tells the operation who ran it. */
    public static void setOptionUserId(IFormView view, OperateOption option) {
        option.setVariableValue("currUserId", String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
