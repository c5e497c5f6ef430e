/*
 * Extends the batch overtime list so that a failed submit or submit-and-take-effect shows
 * validation results in the same way the edit form does. The currently selected bill is reloaded
 * to count its main entry rows. That count is passed with the operation result to the shared
 * check-result page, and the plain result display is used when no page is built.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtom.business.batch.BatchOtApplyService;

/**
 * 批量加班申请列表插件
 *
 */
public final class BatchOtApplyBillTplList extends HRCoreBaseBillList {

    /**
     * Runs after the platform's handling; other operation keys, successful results and results
     * made up only of warnings are left to the default display.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (Lists.newArrayList("submit", "submiteffect").contains(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            boolean allWarnInfo = BillCommonService.getInstance().isAllWarnInfo(operationResult);
            // 提交、提交（生效）失败时，另设页面展示校验结果
            if (!allWarnInfo && !operationResult.isSuccess()) {
                operationResult.setShowMessage(false);
                IListView listView = (IListView) getView();
                ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
                // The primary key of the current selected row picks the bill, so the row count
                // comes from that bill's stored entries rather than from a loaded form.
                long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject dynamicObject = BatchOtApplyService.getInstance().queryBatchOtBillById(primaryKeyValue);
                if (dynamicObject != null) {
                    DynamicObjectCollection otEntryColl = dynamicObject.getDynamicObjectCollection("entryentity");
                    int entryRowCount = otEntryColl.size();
                    Object opSource = afterDoOperationEventArgs.getSource();
                    // The stored main entry row count goes into the check-result page, matching
                    // what the edit form passes from its model.
                    FormShowParameter showParameter = BatchBillUnifyService.getInstance().getBatchBillCheckResultForm(opSource, operationResult, getPageCache(), entryRowCount);
                    if (showParameter == null) {
                        getView().showOperationResult(operationResult);
                    } else {
                        getView().showForm(showParameter);
                    }
                }
            }
        }
    }
}
