// Replacement of the batch bill helper (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class BatchBillCommonHelper {
    private BatchBillCommonHelper() {
    }

    /** Gives each person row and sub row without an id one. */
    public static void fillEntryId(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("id") == 0) {
                row.set("id", ID.genLongIds(1)[0]);
            }
            for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                if (sub.getLong("id") == 0) {
                    sub.set("id", ID.genLongIds(1)[0]);
                }
            }
        }
    }

    /**
     * The attendance-file selection of a batch bill: several at once, answered to the callback, only files of
     * the admin orgs the limit allows for the page's admin org.
     */
    public static void attFileBeforeF7Select(BeforeF7SelectEvent evt, CloseCallBack callBack, Function<Long, ?> limitAdminOrg,
            Map.Entry<String, IFormView> formAndView) {
        evt.getFormShowParameter().setMultiSelect(true);
        evt.getFormShowParameter().setCloseCallBack(callBack);
        DynamicObject adminOrg = (DynamicObject) formAndView.getValue().getModel().getValue("adminorg");
        Object allowed = limitAdminOrg.apply(adminOrg == null ? 0L : adminOrg.getLong("id"));
        evt.addCustomQFilter(new QFilter("adminorg.id", "in", allowed instanceof Collection ? allowed : java.util.List.of()));
    }
}
