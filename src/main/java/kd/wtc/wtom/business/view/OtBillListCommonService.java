/*
 * Refuses a change operation on the overtime bill list unless exactly one stored bill qualifies.
 * It reads the selection from the operation's source and loads that bill by its key. It then tests
 * the bill's conditions in order, keeping only the first refusal. A refusal becomes a tip on the
 * list and cancels the operation, while a pass leaves the operation untouched.
 */
package kd.wtc.wtom.business.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.constants.WTCBaseKDString;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

/**
 * The overtime bill lists' checks before an operation.
 */
public class OtBillListCommonService {
    private static final String PROJECT = "wtc-wtom-business";

    /** A change takes one selected bill that is approved, the latest of its chain and not cancelled. */
    public void beforeDoOperationOfChange(BeforeDoOperationEventArgs args, IFormView listView) {
        // The cast requires the operation's source to be a Donothing operation, and the selection
        // comes from it rather than from the list view.
        ListSelectedRowCollection rows = ((Donothing) args.getSource()).getListSelectedData();
        String refusal = null;
        // Both an empty selection and several rows get the same single-row message, so for example
        // two selected bills never reach the load.
        if (rows.size() != 1) {
            refusal = ResManager.loadKDString("请选择一条数据进行变更。", "OtBillListCommonService_0", PROJECT);
        } else {
            // Loading by primary key makes the checks below read the stored record rather than the
            // list row's values.
            DynamicObject bill = new HRBaseServiceHelper("wtom_overtimeapplybill").loadSingle(rows.get(0).getPrimaryKeyValue());
            if (bill == null) {
                refusal = ResManager.loadKDString("数据已不存在，请刷新页面。", "OtBillListCommonService_1", PROJECT);
            } else if (!"C".equals(bill.getString("billstatus"))) {
                refusal = ResManager.loadKDString("只允许变更审批通过的单据。", "OtBillListCommonService_2", PROJECT);
            } else if (!bill.getBoolean("isnewbill")) {
                refusal = BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.OVERTIMEBILL.getBillName());
            } else if (bill.getBoolean("iscancel")) {
                refusal = WTCBaseKDString.invalidNotChange();
            }
        }
        // A null refusal means every condition passed, so the operation goes on unchanged.
        if (refusal != null) {
            listView.showTipNotification(refusal);
            args.setCancel(true);
        }
    }
}
