/*
 * Drives the editable state and derived values of the statutory-hours overtime entry rows while
 * the bill is edited. After loading, compenStatus receives a map from row index to whether
 * compentyped is enabled. afterBindData, and any successful save, unsubmit, submit or
 * submiteffect, applies that map to the grid and, when single style is open, to the subview found
 * through the page cache key CACHE_SINGLE_FLEX_PAGE_ID. Changes to the dates, overtime type or
 * duty date recompute the affected row through OTApplyBillCommonService and OTApplyBillSdCommon.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 法定工时加班单据编辑态动态表单插件
 *
 */
public final class OtApplySdBillEdit extends HRDataBaseEdit{

    /**
     * Maps a row index to whether compentyped is enabled in that row. updateTemporary replaces it
     * whole after load and judgeCompensateEdit replaces it after operations; only
     * updateCompenEnable reads it.
     */
    private Map<Integer,Boolean> compenStatus = new NullableConcurrentHashMap<>(16);
    /**
     * True while the sdottype branch of propertyChanged runs, including when a date change falls
     * through to it. While it is true, the otdutydate handler returns without recomputing.
     */
    private boolean standardDutyDateChange = false;

  private static final Map<String, String> FIELD_MAP = ImmutableMapUtil.of(
      "otstartdate", "otstartdate",
      "otenddate", "otenddate",
      "sdottype", "sdottype"
  );


    @Override
    public void afterLoadData(final EventObject event) {
        //更新临时加班单据
        compenStatus = OTApplyBillCommon.updateTemporary(getView(), getModel());
        // The dirty flag is cleared only after both calls, so any value either call writes does
        // not leave the bill marked as changed.
        OTApplyBillCommon.updateCompensateForNull(getModel());
        //加载完数据,此操作不产生修改数据,防止页面自动关闭弹出提示框
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(final EventObject event) {
        super.afterBindData(event);
        BillStyleService singleTypeService = BillStyleService.getInstance();
        BillOpenApiService service = BillOpenApiService.getInstance();
        service.fillBillEntryFromCustomParams(getView(), BillTypeEnum.OVERTIMEBILL);
        IDataModel model = this.getModel();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(model.getDataEntity(true));
        String singlePageId = this.getView().getPageCache()
            .get("CACHE_SINGLE_FLEX_PAGE_ID");
        // singleView may be null. updateCompenEnable touches the subview only when it is non-null
        // and single style is open.
        IFormView singleView = this.getView().getView(singlePageId);
        // setTypeAfterChoseDate is called with row index 0, so only the first entry row gets its
        // type recomputed.
        if (service.isOpenFromAISubmit(this.getView())) {
            // 如果来自AI申报，需要重新设置一下加班类型
            OTApplyBillCommonService.getInstance().setTypeAfterChoseDate(getView(), 0);
        }
        updateCompenEnable(openSingleStyle, singleView);
    }

    /**
     * Applies compenStatus row by row to compentyped in the grid; for example, {0=true, 1=false}
     * enables row 0 and disables row 1. The subview has a single compentyped field with no row, so
     * each entry overwrites it and the last entry iterated wins. If the parent's iscancel is true
     * the subview field is disabled instead, and only the enabled case pushes the subview with
     * sendFormAction. An empty map leaves every current enable state as it was.
     */
    private void updateCompenEnable(boolean openSingleStyle, IFormView singleView) {
        if(!CollectionUtils.isEmpty(compenStatus)) {
            for(Map.Entry<Integer, Boolean> entry:compenStatus.entrySet()) {
                this.getView().setEnable(entry.getValue(), entry.getKey(), "compentyped");
                if (openSingleStyle && singleView != null) {
                    Boolean iscancel = (Boolean) singleView.getParentView().getModel().getValue("iscancel");
                    if (iscancel) {
                        singleView.setEnable(Boolean.FALSE, "compentyped");
                    } else {
                        singleView.setEnable(entry.getValue(), "compentyped");
                        this.getView().sendFormAction(singleView);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Nothing is recomputed when the operation has no result or failed, so the previous enable
        // states remain.
        if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "save":
                case "unsubmit":
                case "submit":
                case "submiteffect":
                    BillStyleService singleTypeService = BillStyleService.getInstance();
                    IDataModel model = this.getModel();
                    boolean openSingleStyle = singleTypeService.isOpenSingleStyle(model.getDataEntity(true));
                    String singlePageId =
                        this.getView().getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID");
                    IFormView singleView = this.getView().getView(singlePageId);
                    compenStatus = OTApplyBillCommon.judgeCompensateEdit(getView(), getModel());
                    updateCompenEnable(openSingleStyle, singleView);
                    // Runs only for save. Each sd entry row whose compentyped is null gets
                    // OtCompentEnum.EMPTY's pk by row index; for example, with three rows where
                    // rows 0 and 2 are empty, setValue runs on 0 and 2 only. The dirty flag is
                    // then cleared so the fill does not count as a user change.
                    if(args.getOperationResult().isSuccess() && operateKey.equals("save")) {
                        //补休类别为空自动填入空白
                        final DynamicObjectCollection entryEntity = getModel()
                            .getEntryEntity(OtApplyTypeEnum.OT_SD.getCode());
                        for(int i = 0; i < entryEntity.size(); i++) {
                            final DynamicObject dynamicObject = entryEntity.get(i);
                            if(dynamicObject.getDynamicObject("compentyped") == null){
                                getModel().setValue("compentyped", OtCompentEnum.EMPTY.getPkId(),  i);
                            }
                        }
                        getModel().setDataChanged(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        // Only the first ChangeData is used below, so a change that spans several rows is handled
        // for its first row only.
        if(HRArrayUtils.isEmpty(args.getChangeSet())){
          return;
        }
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        final ChangeData changeData = changeSet[0];
        // Date changes fall through into the type case. If setTypeAfterChoseDate reports that the
        // row's type changed, handling stops there. Otherwise the date change is processed like a
        // type change, with changeData holding the new date.
        switch (name) {
            case "otstartdate":
            case "otenddate":
                //判断加班日期带出的加班类型是否改变
                final int changeIndex = changeData.getRowIndex();
                final boolean typeChange = OTApplyBillCommonService.getInstance().setTypeAfterChoseDate(getView(), changeIndex);
                if (typeChange) {
                    break;
                }
            case "sdottype":
                //加班类型带出加班开始结束时间
                standardDutyDateChange = true;
                // A null new value, meaning a cleared date or type, clears compentyped on that row
                // and disables it in the subview when single style is open. A non-null value
                // recomputes the row through changeDutyInfo.
                if(changeData.getNewValue() == null){
                    OTApplyBillSdCommon common = new OTApplyBillSdCommon();
                    int index = common.getRowIndex(args);
                    if (index < 0) {
                        return;
                    }
                    IDataModel dataModel = this.getModel();
                    IFormView iFormView = this.getView();
                    dataModel.setValue("compentyped", null, index);
                    BillStyleService singleTypeService = BillStyleService.getInstance();
                    boolean openSingleStyle = singleTypeService.isOpenSingleStyle(dataModel.getDataEntity(true));
                    IFormView singleView =
                        iFormView.getView(iFormView.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
                    if (openSingleStyle && singleView != null) {
                        singleView.setEnable(Boolean.FALSE, "compentyped");
                    }
                } else {
                    changeDutyInfo(args);
                }
                standardDutyDateChange = false;
                break;
            case "otdutydate":
                if (standardDutyDateChange) {
                    //如果是因为加班类型变动引起的加班日期变动，剔除二次变动
                    break;
                }
                changeDutyInfo(args);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the changed row with getRowIndex and stops on -1. The row is reset first, then its
     * time pair and overtime type are recomputed from the change args.
     */
    private void changeDutyInfo(PropertyChangedArgs args) {
        OTApplyBillSdCommon common = new OTApplyBillSdCommon();
        int changeIndex = common.getRowIndex(args);
        if (changeIndex == -1) {
            return;
        }
        common.resetSdEntryVal(changeIndex, this.getView(), this.getModel());
        common.changeSdEntryTimePairAndOtType(args, this.getView(), this.getModel());
    }

}
