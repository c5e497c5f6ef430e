/*
 * Edits a batch overtime application bill. On the "addentry" operation it checks that an admin org
 * is set, then opens the overtime info form with a close callback. When that form closes, the
 * result is read from the page-cache key "otReturnToParentData", which this class only reads and
 * removes, and is deserialized from Base64. Its entries are copied into the model. The date fill
 * and compensate refresh run inside the model's init bracket, and the summary runs after it. After
 * binding, the same fill, compensate and summary steps run, and then the dirty flag is reset.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.business.bill.batchbill.BillPropertyHelper;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtom.business.batch.BatchOtApplyService;
import kd.wtc.wtom.business.batch.BatchOtPropertyHelper;
import kd.wtc.wtom.common.constants.batch.BatchOtApplyConstants;
import kd.wtc.wtom.common.constants.batch.BatchOtKDString;

public final class BatchOtApplyBillEdit extends HRCoreBaseBillEdit implements BatchOtApplyConstants {
    private final BatchOtApplyService batchOtApplyService = WTCAppContextHelper.getBean(BatchOtApplyService.class);

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 取整
        batchOtApplyService.fillOtEntryDateInfo(this.getView(), -1);
        // 可提交补偿调休和可取消补偿调休--计算
        Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
        batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
        // The entry grid is redrawn before the summary is computed.
        this.getView().updateView("entryentity");
        // 汇总
        batchOtApplyService.refreshOtInfoSummary(this.getView());
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (WTCStringUtils.equals(operateKey, "addentry")) {
            long adminOrgId = dataEntity.getLong("adminorg.id");
            // An admin org id of 0 means none is chosen. The operation is cancelled before any
            // form opens.
            if (adminOrgId == 0) {
                this.getView().showTipNotification(BatchOtKDString.pleaseSelectAdminOrg());
                args.setCancel(true);
                return;
            }
            // The "addentry" operation is not cancelled once the form is shown. Rows are added
            // only later, in closedCallBack.
            this.showAddNewPage();
        }
    }

    /**
     * 显示新增加班界面
     */
    private void showAddNewPage() {
        FormShowParameter batchOtInfoForm = batchOtApplyService.getBatchOtInfoForm(false);
        // The action id "addentry" is what closedCallBack matches to find this form's return.
        batchOtInfoForm.setCloseCallBack(new CloseCallBack(this, "addentry"));
        this.getView().showForm(batchOtInfoForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (WTCStringUtils.equals(actionId, "addentry")) {
            BatchBillCheckResult batchBillCheckResult = this.getOtInfoReturnData();
            // For "addentry", data is applied only if every check passed. For "ensure", any
            // non-null result is applied. The cache is cleared only when data was applied.
            if (batchBillCheckResult != null && batchBillCheckResult.isAllSuccess()) {
                this.addEntryRows((DynamicObject) batchBillCheckResult.getData());
                // Clearing the cache stops a later callback from applying the same rows a second
                // time.
                this.clearOtInfoReturnDataCache();
            }
        } else if ("ensure".equals(actionId)) {
            BatchBillCheckResult batchBillCheckResult = this.getOtInfoReturnData();
            if (batchBillCheckResult != null) {
                this.addEntryRows((DynamicObject) batchBillCheckResult.getData());
                this.clearOtInfoReturnDataCache();
            }
        }
    }

    /**
     * 自动添加分录
     *
     * @param batchOtInfoDyn 加班单据
     */
    private void addEntryRows(DynamicObject batchOtInfoDyn) {
        // A null result or an empty "entryentity" adds nothing and leaves the model outside init.
        if (batchOtInfoDyn == null) {
            return;
        }
        DynamicObjectCollection entryColl = batchOtInfoDyn.getDynamicObjectCollection("entryentity");
        if (WTCCollections.isEmpty(entryColl)) {
            return;
        }
        IDataModel model = this.getModel();
        // Values are copied between beginInit and endInit, so the bulk copy happens in one init
        // pass instead of as separate user edits.
        model.beginInit();
        Map<String, String> billModelPropertyMap = BatchOtPropertyHelper.getBillModelPropertyMap();
        BillPropertyHelper billPropertyHelper = new BillPropertyHelper(model, batchOtInfoDyn);
        billPropertyHelper.setPropertyMap(billModelPropertyMap);
        billPropertyHelper.setModelDataValue();
        // 更新模型缓存
        model.updateCache();
        this.batchOtApplyService.fillOtEntryInfo(this.getView(), -1);
        Map<Integer, Boolean> compenStatus = batchOtApplyService.refreshAllBatchCompensate(this.getView());
        batchOtApplyService.applyBatchCompensateEnable(this.getView(), compenStatus);
        model.endInit();
        // The summary runs after endInit, once every copied row and its compensate state are in
        // place.
        this.batchOtApplyService.refreshOtInfoSummary(this.getView());
    }

    /**
     * 从新增加班界面获取返回值
     *
     * @return 加班界面的返回数据
     */
    private BatchBillCheckResult getOtInfoReturnData() {
        IPageCache pageCache = this.getView().getPageCache();
        String dataStr = pageCache.get("otReturnToParentData");
        // An empty or missing cache entry yields null, which closedCallBack treats as nothing to
        // add.
        if (HRStringUtils.isNotEmpty(dataStr)) {
            return (BatchBillCheckResult) SerializationUtils.deSerializeFromBase64(dataStr);
        }
        return null;
    }

    private void clearOtInfoReturnDataCache() {
        this.getPageCache().remove("otReturnToParentData");
    }
}
