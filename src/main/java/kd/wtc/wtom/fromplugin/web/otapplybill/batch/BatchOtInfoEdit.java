/*
 * Drives a child form, opened from a batch overtime apply page, where the user picks attendance
 * files, enters overtime details, validates them and hands the result back to the parent page. On
 * a new form, afterBindData copies org, change flag and entry count from the parent model, and
 * edits to either time field rebuild a time text through BatchOtApplyService. The ensure operation
 * is gated in beforeDoOperation by checkOtRule and receives the serialized parent bill and the
 * edit row index. afterDoOperation then sends the result to the edit or add handler. That handler
 * returns data either through the view's returnDataToParent or as a Base64 BatchBillCheckResult in
 * the parent page cache under otReturnToParentData.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import java.util.AbstractMap;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillCommonHelper;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtom.business.batch.BatchOtApplyService;
import kd.wtc.wtom.business.batch.BatchOtInfoService;
import kd.wtc.wtom.common.constants.batch.BatchOtInfoConstants;
import kd.wtc.wtom.common.constants.batch.BatchOtKDString;

/**
 * 批量处理 - 选择加班信息编辑插件
 */
public final class BatchOtInfoEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener, BatchOtInfoConstants {

    /**
     * Service bean taken from the application context when the plugin is created; it is used only
     * for the rule check before ensure.
     */
    private BatchOtInfoService batchOtInfoService = WTCAppContextHelper.getBean(BatchOtInfoService.class);
    /**
     * Cached parent view, filled lazily by getParentPageView so that repeated calls reuse one
     * lookup.
     */
    private IFormView parentPageView = null;

    /**
     * Looks up the parent page by the parent page id in the show parameter, without plugins, and
     * caches it. If the page can't be found it throws KDBizException, so callers get either a
     * non-null view or an exception.
     */
    private IFormView getParentPageView(){
        if (parentPageView == null){
            parentPageView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        }
        if (parentPageView == null){
            throw new KDBizException(BatchOtKDString.getParentPageFail());
        }
        return parentPageView;
    }

    @Override
    public void registerListener(EventObject event) {
        // 注册监听器
        BasedataEdit attFileEdit = getControl("attfilef7");
        // Hooks this plugin's beforeF7Select onto the attendance file, overtime type and
        // compensation type pickers. Each control is null-checked, so a layout without one of them
        // still registers the others.
        if (attFileEdit != null) {
            attFileEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit otTypeEdit = getControl("ottype");
        if (otTypeEdit != null){
            otTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit compenType = getControl("compentype");
        if (compenType != null){
            compenType.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        // 绑定完数据
        super.afterBindData(evt);
        // Only a newly added form hides applytimetxt and pulls values from the parent; edit and
        // view forms keep the values that were bound.
        boolean addNew = OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus();
        if (addNew) {
            getView().setVisible(Boolean.FALSE, new String[]{"applytimetxt"});
            // 将父单据信息设置到当前单据
            syncMainToInfo();
        }
    }

    /**
     * 将父单据信息设置到当前单据
     */
    private void syncMainToInfo(){
        IFormView parentView = getParentPageView();
        if (parentView != null){
            // 获取父单据模型
            IDataModel parentModel = parentView.getModel();
            // 获取父单据数据
            DynamicObject parentDataEntity = parentModel.getDataEntity(true);
            // 不包含管理组织属性时，直接返回
            if (!parentDataEntity.containsProperty("adminorg")){
                // The return comes before beginInit, so no endInit is owed when a parent without
                // adminorg is skipped.
                return;
            }
            // 获取当前单据模型
            IDataModel model = this.getModel();
            // 开始初始化数据
            model.beginInit();
            //当前管理组织与业务组织，默认为父单据值
            model.setValue("adminorg", parentDataEntity.get("adminorg"));
            // These values are set between beginInit and endInit, so they load as initial data
            // instead of firing propertyChanged for each field.
            model.setValue("org", parentDataEntity.get("org"));
            // isfromdb records whether the parent bill's data entity was loaded from the database.
            model.setValue("isfromdb", parentDataEntity.getDataEntityState().getFromDatabase());
            model.setValue("ischangebill", parentModel.getValue("ischangebill"));
            DynamicObjectCollection otInfoEntryColl = parentDataEntity.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The opener passes entryCurrentRowIndex when an existing parent row is edited;
            // without it editIndex stays -1, meaning new rows are being added.
            Object editIndexObj = formShowParameter.getCustomParam("entryCurrentRowIndex");
            int editIndex = -1;
            if(editIndexObj != null) {
                editIndex = Integer.parseInt(String.valueOf(editIndexObj));
            }
            if (WTCCollections.isNotEmpty(otInfoEntryColl)){
                int totalEntrySize = otInfoEntryColl.size();
                // countotentry counts the parent entries other than the one being edited. For
                // example, 5 parent rows while editing row 2 gives 4, and adding new rows gives 5.
                // An empty parent entry collection leaves countotentry unset.
                if (editIndex > -1){
                    totalEntrySize--;
                }
                model.setValue("countotentry", totalEntrySize);
            }
            model.endInit();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // A change to either end of the time range rebuilds the time text on this model.
        if ("starttime".equals(name) || "endtime".equals(name)){
            BatchOtApplyService.getInstance().setOtTimeText(getModel());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // addentry opens the attendance file picker by clicking attfilef7 in code; the selection
        // comes back through closedCallBack with action attfilef7.
        if (WTCStringUtils.equals(operateKey, "addentry")){
            BasedataEdit control = getControl("attfilef7");
            control.click();
        }else if (WTCStringUtils.equals(operateKey, "ensure")){
            BillResponse billResponse = batchOtInfoService.checkOtRule(getModel());
            // A failed rule check shows the top error message and cancels the operation, so ensure
            // does not run.
            if (!billResponse.isSuccess()){
                this.getView().showTipNotification(billResponse.topErrMsg());
                args.setCancel(true);
                return;
            }
            // The parent bill and the row index go in as operation variables, so the ensure
            // operation can see the whole parent bill and not only this form.
            OperateOption option = source.getOption();
            setEnsureOperation(option);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (WTCStringUtils.equals(operateKey, "ensure")){
            int editRowIndex = getEditRowIndex();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A row index of 0 or more means an existing row is being edited; -1 means rows are
            // being added.
            if (editRowIndex >= 0){
                handleEditOtInfoCheckResult(operationResult);
            }else {
                handleAddOtInfoCheckResult(operationResult);
            }
        }
    }

    private void handleEditOtInfoCheckResult(OperationResult operationResult){
        // On success the whole data entity goes back through the view's returnDataToParent and the
        // form closes. On failure the form stays open, the platform message is suppressed, only
        // the first error is shown as a tip, and the time text is rebuilt.
        if (operationResult.isSuccess()){
            this.getView().returnDataToParent(getModel().getDataEntity());
            this.getView().close();
            return;
        }
        operationResult.setShowMessage(false);
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (WTCCollections.isNotEmpty(allErrorOrValidateInfo)){
            String message = allErrorOrValidateInfo.get(0).getMessage();
            this.getView().showTipNotification(message);
        }
        BatchOtApplyService.getInstance().setOtTimeText(getModel());
    }

    private void handleAddOtInfoCheckResult(OperationResult operationResult) {
        // The default message is turned off so that BatchBillUnifyService or this method decides
        // how the result is shown.
        operationResult.setShowMessage(false);
        if (!operationResult.isSuccess()){
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            // When showCheckResultIfAllFail returns true it has already presented the result, and
            // this form stays open with its rows untouched.
            if (BatchBillUnifyService.getInstance().showCheckResultIfAllFail(operationResult, this.getView(), entryRowCount)){
                return;
            }
            // Otherwise a check-result form is built from the result and the parent page cache; if
            // none comes back, the raw operation result is shown on this form instead.
            FormShowParameter showParameter = BatchBillUnifyService.getInstance().
                    getBatchBillCheckResultForm(null, operationResult, getParentPageView().getPageCache(), entryRowCount);
            if (showParameter == null){
                this.getView().showOperationResult(operationResult);
            }else {
                // The result form opens on the parent page with its close callback registered
                // under BatchOtApplyBillEdit's class name and action ensure. Only the rows that
                // passed are returned before this form closes.
                showParameter.setShowTitle(false);
                showParameter.setCloseCallBack(new CloseCallBack(BatchOtApplyBillEdit.class.getName(), "ensure"));
                getParentPageView().showForm(showParameter);
                // 校验结果窗口关闭回调给父页面
                this.getView().sendFormAction(getParentPageView());
                returnDataToParent(false);
                this.getView().close();
            }
        }else {
            // Every row passed, so the full data goes back with allSuccess set to true.
            returnDataToParent(true);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the attfilef7 picker's callback is handled here, and it is handed to
        // batchBillAttFileF7CloseCallback together with this view.
        if (WTCStringUtils.equals(actionId, "attfilef7")){
            BatchBillUnifyService.batchBillAttFileF7CloseCallback(closedCallBackEvent,getView());
        }
    }

    /**
     * On partial success, rows whose checksuccess is false are removed from this model's own
     * entryentity before serializing. For example, 3 rows with 1 failure hand back 2 rows. The
     * flag and the data are stored Base64-serialized in the parent page cache under
     * otReturnToParentData, replacing any earlier value.
     */
    private void returnDataToParent(boolean allSuccess){
        IDataModel model = this.getModel();
        if (!allSuccess){
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection attFileEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
            attFileEntryColl.removeIf(item -> !item.getBoolean("checksuccess"));
        }
        BatchBillCheckResult billCheckResult = new BatchBillCheckResult();
        billCheckResult.setAllSuccess(allSuccess);
        billCheckResult.setData(model.getDataEntity(true));
        IFormView parentPageView = getParentPageView();
        parentPageView.getPageCache().put("otReturnToParentData", SerializationUtils.serializeToBase64(billCheckResult));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For attfilef7 the work is delegated to BatchBillCommonHelper. It is given a callback to
        // this plugin, a function mapping an id to the batch overtime admin-org limit, and the
        // wtom_batchotapply form id paired with this view.
        String key = ((Control) evt.getSource()).getKey();
        if (WTCStringUtils.equals(key, "attfilef7")) {
            BatchBillCommonHelper.attFileBeforeF7Select(evt,new CloseCallBack(this, "attfilef7"),id -> BatchOtApplyService.getInstance().getBatchOtLimitAdminOrg(id),
                    new AbstractMap.SimpleEntry<>("wtom_batchotapply",this.getView()));
        } else if (WTCStringUtils.equals(key, "ottype")) {
            BatchOtApplyService.getInstance().handleOtTypeF7(evt, this.getView(), this.getModel());
        } else if (WTCStringUtils.equals(key, "compentype")){
            // The compensation type picker hides the record whose id equals OtCompentEnum.EMPTY's
            // pk id.
            evt.addCustomQFilter(new QFilter("id", "!=", OtCompentEnum.EMPTY.getPkId()));
        }
    }

    /**
     * 设置确定操作的参数
     * @param option 操作选项
     */
    private void setEnsureOperation(OperateOption option){
        // Serializes the parent model's in-memory data entity, entries included, to Base64 for the
        // operation.
        DynamicObject dataEntity = getParentPageView().getModel().getDataEntity(true);
        option.setVariableValue("parentbillmodel", SerializationUtils.serializeToBase64(dataEntity));
        // The row index is passed as a string, and it is -1 when rows are being added.
        option.setVariableValue("entryCurrentRowIndex", String.valueOf(getEditRowIndex()));
    }

    /**
     * 获取编辑行索引
     * @return 编辑行索引
     */
    private int getEditRowIndex(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object editRowIndexObj = formShowParameter.getCustomParam("entryCurrentRowIndex");
        // A missing parameter yields -1; any other value is parsed from its string form.
        return editRowIndexObj == null ? -1 : Integer.parseInt(String.valueOf(editRowIndexObj));
    }
}
