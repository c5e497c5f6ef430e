// Replacement of the batch change bill plug-in base (kd.wtc.wtbs): a new change bill of the baseline batch
// bill named by the "parent" parameter starts as a copy of it (its person rows with new ids), marked as a
// change that keeps the form's change type; the page cache keeps "parent".
package kd.wtc.wtbs.formplugin.web.batchbill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

public class BatchBillTplChangeEdit extends HRCoreBaseBillEdit {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object parent = getView().getFormShowParameter().getCustomParam("parent");
        DynamicObject baseline = parent == null ? null : new HRBaseServiceHelper("wtom_batchotapply").loadSingle(Long.valueOf(String.valueOf(parent)));
        if (baseline == null) {
            return;
        }
        DynamicObject bill = getModel().getDataEntity(true);
        Object changeType = bill.get("changetype");
        HRDynamicObjectUtils.copy(baseline, bill);
        bill.set("changetype", changeType);
        bill.set("billno", "");
        bill.set("billstatus", "A");
        bill.set("ischangebill", true);
        bill.set("parent", baseline.getPkValue());
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            row.set("id", ID.genLongIds(1)[0]);
            row.getDynamicObjectCollection("subentryentity").forEach(sub -> sub.set("id", ID.genLongIds(1)[0]));
        }
        getView().getPageCache().put("parent", String.valueOf(baseline.getPkValue()));
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getView().getPageCache().put("parent", String.valueOf(getModel().getDataEntity().getLong("parent")));
    }
}
