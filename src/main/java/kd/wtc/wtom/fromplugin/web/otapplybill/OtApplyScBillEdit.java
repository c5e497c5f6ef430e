/*
 * Runs the planned overtime (SC) apply bill form and controls whether each entry row's compentype
 * can be edited. compenStatus maps an entry row index to that editable state; it is built on load
 * and rebuilt after successful save, unsubmit, submit and submiteffect, and setCompenEnable
 * applies it to the main grid and to the single-style child view. For bills in status A or G,
 * loading recomputes each row's planned time bucket. Changes to otdate, scottype or otdtime reset
 * the row's values and recompute its time pair and overtime type.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 计划加班申请单编辑页面
 *
 */
public final class OtApplyScBillEdit extends HRDataBaseEdit {

    /**
     * Row index to editable flag for compentype; it is replaced as a whole, never merged, each
     * time it is recomputed.
     */
    private Map<Integer, Boolean> compenStatus = new NullableConcurrentHashMap(16);

    @Override
    public void afterLoadData(EventObject event) {
        //获取补偿方式的可编辑状态，并补全空的补偿方式
        compenStatus = OTApplyBillCommon.updateTemporary(this.getView(), this.getModel());
        // Runs after compenStatus is read, so the editable state reflects the row values before
        // empty compensation types are filled in.
        OTApplyBillCommon.updateCompensateForNull(this.getModel());
        //单据状态为A或G时，逐行处理计划加班时间段
        String status = (String) this.getModel().getValue("billstatus");
        // Time buckets are recomputed only for status A or G; bills in any other status keep their
        // stored values.
        if (HRStringUtils.equals(status, "A") || HRStringUtils.equals(status, "G")) {
            OTApplyBillScCommon common = new OTApplyBillScCommon();
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
            unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView()));
            unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
            unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
            unifyBillApplyAttr.setOpKey("save");
            unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
            // One helper is built over the whole bill and then reused for every row of the SC
            // entry.
            OTBillHelper otBillHelper = new OTBillHelper(
                new DynamicObject[]{this.getModel().getDataEntity(true)}, unifyBillApplyAttr);
            DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());
            for (int i = 0; i < entryEntity.size(); i++) {
                common.handleScTimeBucket(otBillHelper, i, this.getView(), this.getModel());
            }
        }
        // Clears the dirty flag so the values filled in while loading do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        setCompenEnable();
    }

    private void setCompenEnable() {
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(this.getModel().getDataEntity(true));
        String singlePageId = this.getView().getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
        IFormView singleView = this.getView().getView(singlePageId);
        // An empty or null map leaves every compentype state as it is.
        if (CollectionUtils.isEmpty(this.compenStatus)) {
            return;
        }
        for (Map.Entry<Integer, Boolean> entry : this.compenStatus.entrySet()) {
            this.getView().setEnable(entry.getValue(), entry.getKey(), "compentype");
            if (openSingleStyle && singleView != null) {
                // The child view's compentype is set without a row index, so each map entry
                // overwrites the last one and the view ends with the state of the last entry
                // iterated.
                singleView.setEnable(entry.getValue(), "compentype");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A missing or failed result leaves compenStatus and the entry as they are.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "save":
            case "unsubmit":
                updateCompensate(args, operateKey);
                break;
            case "submit":
            case "submiteffect":
                updateCompensate(args, operateKey);
                //提交后刷新计划加班分录
                this.getView().updateView(OtApplyTypeEnum.OT_SC.getCode());
                break;
            default:
        }
    }

    private void updateCompensate(AfterDoOperationEventArgs args, String operateKey) {
        this.compenStatus = OTApplyBillCommon.judgeCompensateEdit(this.getView(), this.getModel());
        setCompenEnable();
        if (args.getOperationResult().isSuccess() && operateKey.equals("save")) {
            DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());
            for (int i = 0; i < entryEntity.size(); i++) {
                // After a save, rows with no compentype get the pk of the EMPTY compensation type;
                // the data-changed flag is then cleared so this fill-in does not count as an
                // unsaved edit.
                if (entryEntity.get(i).getDynamicObject("compentype") == null) {
                    this.getModel().setValue("compentype", OtCompentEnum.EMPTY.getPkId(), i);
                }
            }
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        OTApplyBillScCommon common = new OTApplyBillScCommon();
        // A row index of -1 means no entry row; it stops the scottype and otdtime cases, while the
        // otdate case passes it on unchecked.
        Integer changeIndex = common.getRowIndex(args);
        switch (name) {
            case "otdate":
                // The helper calls run in init mode, so their setValue calls do not raise further
                // change events; the grid is redrawn with updateView once endInit is done.
                this.getModel().beginInit();
                //选择日期后设置类型
                OTApplyBillCommonService.getInstance().setTypeAfterChoseDate(this.getView(), changeIndex);
                common.resetScEntryVal(changeIndex, this.getView(), this.getModel());
                common.changeScEntryTimePairAndOtType(changeIndex, this.getView(), this.getModel());
                setCompenTypeEnableWhenMissInfo();
                this.getModel().endInit();
                this.getView().updateView(OtApplyTypeEnum.OT_SC.getCode());
                //变更日期需要更新政策化字段
                OTApplyBillCommon.handlePolicy(this.getView(), this.getModel());
                this.getView().updateView("richtexteditorap");
                break;
            case "scottype":
            case "otdtime":
                if (changeIndex == -1) {
                    return;
                }
                common.resetScEntryVal(changeIndex, this.getView(), this.getModel());
                common.changeScEntryTimePairAndOtType(changeIndex, this.getView(), this.getModel());
                break;
            // These fields and any other property fall through to the empty default and cause no
            // recompute.
            case "dutydate":
            case "otdstarttime":
            case "otdendtime":
            default:

        }
    }

    /**
     * Disables compentype for each row missing otdate or scottype or with otdtime of -1; for
     * example, a row with a date but no scottype is disabled. It never enables a row, so rows that
     * are complete keep their current state.
     */
    private void setCompenTypeEnableWhenMissInfo(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());
        if (WTCCollections.isEmpty(entryEntity)) {
            return;
        }
        for (int index = 0; index < entryEntity.size(); index++) {
            Date otDate = entryEntity.get(index).getDate("otdate");
            DynamicObject otType = entryEntity.get(index).getDynamicObject("scottype");
            int time = entryEntity.get(index).getInt("otdtime");
            if(otDate==null|| otType==null || time==-1){
                this.getView().setEnable(Boolean.FALSE,index, "compentype");
            }
        }
    }
}
