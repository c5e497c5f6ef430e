/*
 * Supports the mobile form for changing an existing overtime application: a new change bill is
 * built from a prior bill or opened by id, and the user can then cancel, restore or re-edit its
 * execution rows (sdentry) before saving or submitting. preOpenForm turns an external businessKey
 * into the bill to view. beforeBindData copies the prior bill into a fresh bill with a new id and
 * copies its attachments, then sets defaults. The event handlers keep the row lock, the
 * compensation-type enablement and the total-time label in step after every operation or field
 * change. They share a lazily built archive-control view object and a flag that makes the
 * otdutydate changes of a recompute skip recomputation.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtom.business.OTApplyUtil;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.mob.MobOTChangeService;
import kd.wtc.wtom.business.mob.MobOtPerService;
import kd.wtc.wtom.business.mob.MobOverworkBusiness;
import kd.wtc.wtom.business.model.OtArchCtrlViewVo;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillCommon;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillSdCommon;
import kd.wtc.wtom.fromplugin.web.otapplybill.OtApplyBillChangeEdit;

/**
 * 移动端加班申请变更
 */
public final class MobOTChangePlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    /**
     * Shared singleton that recomputes the bill's summed dates and times after row edits, cancels
     * and restores.
     */
    private final MobOverworkBusiness overworkBusiness = MobOverworkBusiness.getInstance();
    /**
     * Bound to the wtom_otbillchange entity. It is used both to load the parent bill when the
     * treatment group changes and as the lookup helper for the F7 filter.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_otbillchange");
    /**
     * True while a start date, end date or overtime-type change runs the row recompute; the
     * otdutydate changes it makes skip dutyInfoChange.
     */
    private boolean standardDutyDateChange = false;
    /**
     * Cache filled on first use by getArchCtrlViewVo and then reused for every later
     * archive-control lock and check on this page.
     */
    private OtArchCtrlViewVo otArchCtrlViewVo;

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // 其他页面跳转时，将businessKey自定义参数设置为pkId
        Object customParam = formShowParameter.getCustomParam("businessKey");
        // Runs only when a businessKey is supplied and no pkId is set yet, so an explicit pkId
        // always wins. The key must parse as a long, or Long.parseLong throws before the form
        // opens.
        if (customParam != null && formShowParameter.getPkId() == null) {
            long pkId = Long.parseLong(formShowParameter.getCustomParam("businessKey").toString());
            formShowParameter.setPkId(pkId);
            // A bill reached through businessKey opens read-only, not in edit mode.
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        formShowParameter.setCaption(OTKdStringHelper.changeApply());
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The person panel stays hidden on this change form in every case.
        getView().setVisible(Boolean.FALSE, new String[]{"personflex"});
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter)getView().getFormShowParameter();
        String id = (String) formShowParameter.getCustomParam("id");
        // An "id" custom parameter names the bill being changed. Without it the copy block is
        // skipped, and only the defaults from the model-init block onward are applied.
        if(HRStringUtils.isNotEmpty(id)){
            HRBaseServiceHelper helper = new HRBaseServiceHelper(getView().getEntityId());
            DynamicObject oldDy = helper.queryOne(Long.parseLong(id));
            // If the prior bill no longer exists, the method returns at once, so the defaults
            // after the copy block are not applied either.
            if(oldDy == null) {
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            dataEntity.set("employee", oldDy.get("employee"));
            dataEntity.set("attfile", oldDy.get("attfile"));
            dataEntity.set("attfilebasef7", oldDy.get("attfilebasef7"));
            dataEntity.set("parent", oldDy.get("parent"));
            dataEntity.set("originalid", oldDy.getLong("originalid"));
            dataEntity.set("org", oldDy.get("org"));

            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            DataEntityPropertyCollection propertiesOld = oldDy.getDataEntityType().getProperties();
            // billstyle is copied only when both entity types define it, so neither side needs the
            // field.
            if(properties.containsKey("billstyle") && propertiesOld.containsKey("billstyle")) {
                dataEntity.set("billstyle", oldDy.get("billstyle"));
            }

            // 申请类型，应该根据不同实体设置类别
            String entityId = getView().getEntityId();
            BillApplyTypeEnum billApplyTypeEnum = null;
            // The apply type is fixed by the entity: wtom_otbillchange gives OTHER and
            // wtom_otselfbillchange gives SELF. Any other entity throws before any more data is
            // copied.
            if ("wtom_otbillchange".equals(entityId)) {
                billApplyTypeEnum = BillApplyTypeEnum.OTHER;
            } else if ("wtom_otselfbillchange".equals(entityId)) {
                billApplyTypeEnum = BillApplyTypeEnum.SELF;
            } else {
                throw new KDBizException(ResManager.loadKDString("申请类型不支持。", "MobOTChangePlugin_0", "wtc-wtom-formplugin", new Object[0]));
            }
            getView().getModel().setValue("applytyperadio", billApplyTypeEnum.getCode());

            dataEntity.set("otapplytype", oldDy.get("otapplytype"));
            dataEntity.set("startdate", oldDy.get("startdate"));
            dataEntity.set("enddate", oldDy.get("enddate"));
            dataEntity.set("vatimetext", oldDy.get("vatimetext"));
            dataEntity.set("vatime", oldDy.get("vatime"));

            // The multi-basedata field cannot take the old bill's collection directly. Each item
            // is rebuilt with this entity's item type, and both the base data object and its id
            // are copied over.
            MulBasedataProp prop = (MulBasedataProp)dataEntity.getDynamicObjectType().getProperty("overworktypes");
            MulBasedataDynamicObjectCollection mulColl = new MulBasedataDynamicObjectCollection();
            DynamicObjectCollection types = oldDy.getDynamicObjectCollection("overworktypes");
            for (DynamicObject type : types) {
                DynamicObject newDy = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
                newDy.set("fbasedataid", type.get("fbasedataid"));
                newDy.set("fbasedataid_id", type.getLong("fbasedataid.id"));
                mulColl.add(newDy);
            }
            // When the prior bill has no overtime types, the field keeps whatever the new entity
            // already holds rather than being set to an empty collection.
            if (!mulColl.isEmpty()) {
                dataEntity.set("overworktypes", mulColl);
            }

            OTApplyBillCommonService instance = OTApplyBillCommonService.getInstance();

            DynamicObjectCollection scEntry = oldDy.getDynamicObjectCollection("scentry");
            DynamicObjectCollection newScEntry = dataEntity.getDynamicObjectCollection("scentry");
            // Every schedule row is appended as a copy, and the copy's otdtime is then forced to
            // 0, so the change bill starts with no schedule overtime duration.
            for (DynamicObject sc : scEntry) {
                DynamicObject dynamicObject = newScEntry.addNew();
                HRDynamicObjectUtils.copy(sc, dynamicObject);
                // 变更时加班时长清零
                dynamicObject.set("otdtime", 0);
            }
            // 复制执行情形
            DynamicObjectCollection sdEntry = oldDy.getDynamicObjectCollection("sdentry");
            DynamicObjectCollection newSdEntry = dataEntity.getDynamicObjectCollection("sdentry");
            // Execution rows are copied only when the new bill has none yet, so rows that already
            // exist are never duplicated. intottime and ottime are written again after the generic
            // copy.
            if (newSdEntry.isEmpty()) {
                for (DynamicObject sd : sdEntry) {
                    DynamicObject dynamicObject = newSdEntry.addNew();
                    HRDynamicObjectUtils.copy(sd, dynamicObject);
                    // 加班时长复制
                    dynamicObject.set("intottime", sd.getInt("intottime"));
                    dynamicObject.set("ottime", sd.getString("ottime"));
                }
            }

            String formId = formShowParameter.getFormId();
            // Maps the form id to the entity id used as the attachment bill type: the self-service
            // mobile form gives wtom_otselfbillchange, and every other form gives
            // wtom_otbillchange.
            if(HRStringUtils.equals("wtom_otselfbillchange_m", formId)) {
                formId = "wtom_otselfbillchange";
            } else {
                formId = "wtom_otbillchange";
            }
            dataEntity.set("ischange", true);
            dataEntity.set("isnewbill", true);
            Boolean isCancel = (Boolean) getModel().getValue("iscancel");
            dataEntity.set("iscancel", isCancel);
            // The displayed time text is replaced by the service's "no effect" text and also saved
            // in the page cache, where beforeDoOperation restores it before save or submit.
            String otTimeStr = instance.noEffStr();
            dataEntity.set("vatimetext", otTimeStr);
            getView().getPageCache().put("vatimetext", otTimeStr);
            // parent points at the bill being changed, while originalid keeps the root bill copied
            // from it. restoreApplyTime and the history form rely on this pair.
            dataEntity.set("parent", oldDy.getLong("id"));
            // The new primary key comes from the wtom_overtimeapplybill id sequence. It is fixed
            // here so the attachments below can already reference it.
            long newId = ORM.create().genLongId("wtom_overtimeapplybill");
            dataEntity.set("id", newId);

            HRBaseServiceHelper attHelper = new HRBaseServiceHelper("bos_attachment");
            // Attachments of the prior bill are found by finterid, which equals the id parameter.
            QFilter filter = new QFilter("finterid", "=", id);
            DynamicObject[] originalAttachments = attHelper.loadDynamicObjectArray(new QFilter[]{filter});
            // Each attachment is cloned, retargeted to the new bill id and bill type, and saved at
            // once while the form binds, before the change bill itself has been saved.
            if(originalAttachments != null && originalAttachments.length>0) {
                DynamicObject[] attachments = new DynamicObject[originalAttachments.length];
                for (int i = 0; i < originalAttachments.length; i++) {
                    DynamicObject attachment = originalAttachments[i];
                    DynamicObject newAttachment = attHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(attachment, newAttachment);
                    newAttachment.set("fbilltype", formId);
                    newAttachment.set("finterid", newId);
                    attachments[i] = newAttachment;
                }
                attHelper.save(attachments);
            }
        }

        //设置非编辑属性值默认值
        IDataModel model = getModel();
        // The compensation-type defaults are written between beginInit and endInit, so the model
        // takes them as initial values rather than as user edits.
        model.beginInit();
        OTApplyBillCommonService instance = OTApplyBillCommonService.getInstance();
        instance.setComType(model, "sdentry", "compentyped");
        instance.setComType(model, "scentry", "compentype");
        model.endInit();
        boolean isCancel = getModel().getDataEntity().getBoolean("iscancel");
        // The radio group value comes from iscancel: "1" means the change cancels the bill and "2"
        // means it modifies it. The propertyChanged handler for treatmethodgroup maps the value
        // back.
        String treatMethod = isCancel ? "1" : "2";
        model.getDataEntity().set("treatmethodgroup", treatMethod);
        this.setEntryTotalTime();
        this.setCompentEnable();
        // Passes the data entity to setModelId with true and the sdentry key.
        BillCommonService.getInstance().setModelId(model.getDataEntity(true), true, "sdentry");

        // The panel flexpanelap16 is shown only for a cancel change, the same rule the
        // treatmethodgroup handler applies.
        getView().setVisible(treatMethod.equals("1"), new String[]{"flexpanelap16"});

        // Clears the changed flag, so the values filled in during binding do not count as unsaved
        // user edits.
        model.setDataChanged(false);
    }

    /**
     * updateTemporary returns a map from row index to an enabled flag. Each entry sets
     * compentyped1 on its own row and then on the whole control, so the control-wide state ends up
     * matching the last entry in the map. An empty or null map leaves everything unchanged.
     */
    private void setCompentEnable() {
        Map<Integer, Boolean> compenStatus = OTApplyBillCommon.updateTemporary(this.getView(), this.getModel());
        // 设置补偿类型
        if (!CollectionUtils.isEmpty(compenStatus)) {
            for (Map.Entry<Integer, Boolean> entry : compenStatus.entrySet()) {
                this.getView().setEnable(entry.getValue(), entry.getKey(), new String[]{"compentyped1"});
                this.getView().setEnable(entry.getValue(), new String[]{"compentyped1"});
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置变更信息
        MobOTChangeService.getInstance().setChangeTitleInfo(getView());
        // Bill info is set with mode "1" and the current cancel flag, after the change title has
        // been set.
        boolean isCancel = this.getModel().getDataEntity().getBoolean("iscancel");
        MobOTChangeService.getInstance().setOtBillInfo(this.getView(), "1", isCancel);
        MobOtPerService instance = MobOtPerService.getInstance();
        // 人员信息及考勤档案校验
        boolean haveRight = instance.handleCheckAttFileRight(this.getView(), this.getModel());
        // Without attendance-file rights the user sees a box, and the method returns early. The
        // version check, the operation-line visibility and the archive lock are then skipped.
        if (!haveRight) {
            instance.showAttFileRightChangeBox(this);
            return;
        }
        // 考勤版本管理
        instance.handleCheckAttFileVersion(this, "");
        // 隐藏多余的功能按钮
        OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());

        // The archive-control VO is built here on first use, from the data entity as it stands
        // after binding.
        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 考勤档案版本选择的回调
        if (HRStringUtils.equals("CONFIRM_TYPE_ATT_VERSION", callBackId)) {
            String customVal = messageBoxClosedEvent.getCustomVaule();
            if (HRStringUtils.isNotEmpty(customVal)) {
                this.getView().invokeOperation(customVal);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            // The switch splits into two groups. submit and save break out to the shared pre-save
            // steps below it. Every other key refreshes the UI and returns, so only save and
            // submit reset vatime.
            String operateKey = formOperate.getOperateKey();
            // 申请主单
            DynamicObject dataEntity = getModel().getDataEntity();
            switch (operateKey) {
                // 提交
                case "submit":
                    // submit sets the operation user here and again in the shared pre-save steps
                    // below.
                    BillUnifyService.setOptionUserId(this.getView(), formOperate.getOption());
                    break;
                // 保存
                case "save":
                    break;
                case "mob_deleteentry":
                    // 取消执行情形，将取消开关打开
                    DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");
                    int rowIndex = getModel().getEntryCurrentRowIndex("sdentry");
                    DynamicObject changeEntry = entries.get(rowIndex);
                    if (changeEntry != null) {
                        OtArchCtrlViewVo otAcVo = getArchCtrlViewVo();
                        // When no archive-control helper exists, the row is not cancelled at all.
                        // Only the visibility, enablement and lock refresh below run.
                        if (otAcVo != null && otAcVo.getOtBillHelper() != null) {
                            BillCheckResult billCheckResult = otAcVo.getOtBillHelper()
                                    .checkEntry(OTCheckTypeEnum.ARCHIVE_CONTROL, dataEntity, rowIndex);
                            // Any message from the archive-control check on this row blocks the
                            // cancel. The tip shows the 1-based row number and the row's duty
                            // date, and the operation is cancelled. For example, row index 2 is
                            // reported as row 3.
                            if (billCheckResult != null && WTCCollections.isNotEmpty(billCheckResult.getMsg())) {
                                this.getView().showTipNotification(
                                        OTKdStringHelper.archStorageChangeTip(String.valueOf(rowIndex + 1),
                                                WTCInteDateUtil.formatDateBySysTzAndUserFmt(changeEntry.getDate("otdutydate"))));
                                args.setCancel(true);
                                return;
                            }
                            // A cancelled row has both duration fields set to zero.
                            // setEntryLineEnable(false) then locks its editable fields, and the
                            // totals and label are recomputed from the zeroed values.
                            changeEntry.set("cancelstatus", true);
                            changeEntry.set("intottime", 0);
                            changeEntry.set("ottime", "0");
                            this.setEntryLineEnable(false);
                            overworkBusiness.setTotelDate(this.getView());
                            this.setEntryTotalTime();
                            OTApplyBillCommonService.getInstance().setOpLineVisible(getModel(), this.getView());
                        }
                    }
                    OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());
                    this.setCompentEnable();
                    OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
                    return;
                case "revokecancel":
                    // 获取修改前的单据
                    this.restoreApplyTime();
                    overworkBusiness.setTotelDate(this.getView());
                    this.setEntryTotalTime();
                    OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());
                    this.setCompentEnable();
                    OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
                    return;
                case "changeddetail":
                    // 获取当前执行情形行
                    DynamicObject curEntry = this.getModel().getEntryRowEntity("sdentry", this.getModel().getEntryCurrentRowIndex("sdentry"));
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("wtbs_showchangedetailmob");
                    OpenStyle style = new OpenStyle();
                    style.setShowType(ShowType.Modal);
                    showParameter.setOpenStyle(style);
                    showParameter.setCaption("变更记录");
                    showParameter.setCustomParam("entryid", curEntry.getLong("id"));
                    showParameter.setCustomParam("entityName", "wtom_otbillchange");
                    showParameter.setCustomParam("parentid", getModel().getDataEntity().getLong("parent"));
                    this.getView().showForm(showParameter);

                    OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());
                    this.setCompentEnable();
                    OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
                    return;
                default:
                    OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());
                    this.setCompentEnable();
                    OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
                    return;
            }
            // Reached only by save and submit. The time value is zeroed, and the text cached in
            // beforeBindData is put back if there is one, so the saved bill carries that text.
            dataEntity.set("vatime", 0);
            String otTimeStr = getView().getPageCache().get("vatimetext");
            if (HRStringUtils.isNotEmpty(otTimeStr)) {
                getModel().getDataEntity().set("vatimetext", otTimeStr);
            }
            // 设置操作人员
            BillUnifyService.setOptionUserId(this.getView(), formOperate.getOption());
        }
        // Also runs when the operation source is not a FormOperate, so the operation lines,
        // compensation enablement and archive lock are always refreshed.
        OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());
        this.setCompentEnable();
        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) getView().getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (operateKey) {
            case "save":
                // A successful save releases the edit mutex only if the current user holds it. The
                // detail page is then opened with the employee business-object id passed as
                // employee_cache.
                if (args.getOperationResult().isSuccess()) {
                    MobOTChangeService.getInstance().releaseMutexIfIsCurrentUser(dataEntity.getLong("id"), formShowParameter.getFormId());
                    Map<String, Object> param = new HashMap<>(16);
                    param.put("employee_cache", BillUnifyService.getEmployeeBoId(this.getView()));
                    BillContainerService.getInstance().openDetailPageOfSave(this.getView(),
                            MobOTChangeService.getInstance().changeToDetail(getView()), (Long) this.getModel().getDataEntity().getPkValue(), param);
                }
                break;
            case "submit":
                // A successful submit releases the mutex the same way and then shows the success
                // page for the saved bill id. A failed save or submit changes nothing here.
                if (args.getOperationResult().isSuccess()) {
                    MobOTChangeService.getInstance().releaseMutexIfIsCurrentUser(dataEntity.getLong("id"), formShowParameter.getFormId());
                    MobOTChangeService instance = MobOTChangeService.getInstance();
                    String applyFormId = instance.changeToDetail(getView());
                    BillContainerService.getInstance().openSuccessPage(this.getView(), OTKdStringHelper.otChangeName(), applyFormId, this.getModel().getDataEntity().getLong("id"));
                }
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // historyflex is made clickable here, and the overtime-type F7 on sdottype1 gets this
        // class as its filter listener.
        this.addClickListeners("historyflex");
        BasedataEdit basedataEdit = getView().getControl("sdottype1");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 点击事件
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The history form floats over this page. It gets the parent id, the id parameter this
        // page was opened with (which may be null), and this bill's own id.
        if ("historyflex".equals(key)) {
            // 打开历史申请单
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("wtom_otmobhis");
            showParameter.setCustomParam("parentid", getModel().getDataEntity().getLong("parent"));
            MobileBillShowParameter formShowParameter = (MobileBillShowParameter) getView().getFormShowParameter();
            String id = (String) formShowParameter.getCustomParam("id");
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("pkId", getModel().getDataEntity().getLong("id"));
            getView().showForm(showParameter);
        }
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first change in the change set decides the row index used for the whole event.
        Integer changeIndex = getRowIndex(args);
        switch (name) {
            case "otstartdate":
            case "otenddate":
                // If setTypeAfterChoseDate reports that the type changed, handling stops here.
                // Otherwise the case falls through into the sdottype branch, so a date change is
                // recomputed just as a type change is.
                boolean typeChange = OTApplyBillCommonService.getInstance().setTypeAfterChoseDate(this
                        .getView(), changeIndex);
                if (typeChange) {
                    break;
                }
            case "sdottype":
                // Marks that the recompute runs through another field. The otdutydate event it
                // raises returns without calling dutyInfoChange.
                standardDutyDateChange = true;
                this.setCompentEnable();
                this.dutyInfoChange(args);
                standardDutyDateChange = false;
                break;
            case "otdutydate":
                if (standardDutyDateChange) {
                    // 已由其他字段变更触发处理，跳过
                    break;
                }
                this.dutyInfoChange(args);
                break;
            case "treatmethodgroup":
                String treatMethod = getModel().getDataEntity().getString("treatmethodgroup");
                // "1" means cancel, matching beforeBindData. The bill-level iscancel is then kept
                // in step with the radio button.
                boolean iscancel = treatMethod.equals("1");
                getModel().setValue("iscancel", Boolean.valueOf(iscancel));
                Long parentId = getModel().getDataEntity().getLong("parent");
                // The parent bill is loaded through wtom_otbillchange. Each current row is
                // restored from the parent row at the same index, so the parent must have at least
                // as many rows.
                DynamicObjectCollection parentEntry = serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", parentId)}).getDynamicObjectCollection("sdentry");
                DynamicObjectCollection currentEntry = getModel().getDataEntity().getDynamicObjectCollection("sdentry");
                for (int index = 0; index < currentEntry.size(); index++) {
                    OtApplyBillChangeEdit.restoreEntry(currentEntry.get(index), parentEntry.get(index));
                    // When cancelling, each restored row then has intottime and ottime set to
                    // zero, and the bill's time text becomes "0".
                    if (iscancel) {
                        currentEntry.get(index).set("intottime", 0);
                        currentEntry.get(index).set("ottime", "0");
                    }
                }
                if (iscancel) {
                    getModel().setValue("vatimetext", "0");
                }
                // Shows the cancel panel only for a cancel change. Totals, the label and the whole
                // view are then refreshed.
                getView().setVisible(iscancel, new String[]{"flexpanelap16"});
                overworkBusiness.setTotelDate(this.getView());
                this.setEntryTotalTime();
                getView().updateView();
                break;
            default:
                // do nothing
        }

        // Runs for every property change, including names the switch ignores.
        OTApplyBillCommonService.getInstance().setMobOpLineVisible(getModel(), getView());
        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
    }

    private OtArchCtrlViewVo getArchCtrlViewVo() {
        // Built only once per plugin instance, from the data entity held at that moment. Later
        // calls return the same object.
        if (otArchCtrlViewVo == null) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            otArchCtrlViewVo = new OtArchCtrlViewVo();
            otArchCtrlViewVo.setDataEntity(dataEntity);
            otArchCtrlViewVo.setFormView(getView());
            OTApplyBillCommonService.getInstance().genArchControlVO(otArchCtrlViewVo);
        }
        return otArchCtrlViewVo;
    }

    /**
     * 获取当前作用行号
     */
    private static int getRowIndex(PropertyChangedArgs args) {
        // 当前作用行号
        ChangeData[] changeSet = args.getChangeSet();
        // Reads index 0 directly, so the change set must hold at least one entry.
        ChangeData changeData = changeSet[0];
        return changeData.getRowIndex();
    }

    /**
     * 执行情形行变更后重算时长
     */
    private void dutyInfoChange(PropertyChangedArgs args) {
        OTApplyBillSdCommon common = new OTApplyBillSdCommon();
        Integer changeIndex = getRowIndex(args);
        // A row index of -1 means the change is not tied to an entry row, so nothing is
        // recomputed.
        if (changeIndex == -1) {
            return;
        }
        // 重置当前执行情形行的值
        common.resetSdEntryVal(changeIndex, getView(), getModel());
        // 更新执行情形的时间段及加班类型
        common.changeSdEntryTimePairAndOtType(args, getView(), getModel());
        overworkBusiness.setTotelDate(this.getView());
        this.setEntryTotalTime();
    }

    /**
     * 计算执行情形总时长并显示
     */
    private void setEntryTotalTime() {
        // 执行情形总时长
        long totalTime = 0L;
        DynamicObjectCollection sdEntry = this.getView().getModel().getEntryEntity("sdentry");
        for (DynamicObject dynamicObject : sdEntry) {
            // Each row's intottime is multiplied by 1000 and summed before formatting. For
            // example, rows of 3600 and 1800 give 5,400,000, which MobOverworkBusiness.getStrTime
            // turns into the label text.
            long otTime = dynamicObject.getInt("intottime") * 1000L;
            totalTime += otTime;
        }
        String strTime = MobOverworkBusiness.getStrTime(totalTime);
        // 总时长为0时显示0
        if (totalTime == 0) {
            strTime = "0";
        }
        Label totalTimela = getView().getControl("entrytotaltime");
        totalTimela.setText(strTime);
    }

    /**
     * 设置单据行是否选择、修改
     *
     * @param isEnable 是否启用
     */
    private void setEntryLineEnable(Boolean isEnable) {

        // Acts only on the current sdentry row, so a current row must exist. In this class it is
        // called only with false, from the row-cancel path.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("sdentry");
        DynamicObjectCollection sdEntry = getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");
        DynamicObject curEntry = sdEntry.get(rowIndex);
        if (isEnable) {
            // 开启 关闭取消标志
            curEntry.set("cancelstatus", false);
        } else {
            // 取消 将时长清空并将清空标志打开
            curEntry.set("cancelstatus", true);
            curEntry.set("ottime", "0");
        }
        // The same flag toggles every editable field of that row. The entry grid is then refreshed
        // so the change shows on the device.
        getView().setEnable(isEnable, rowIndex, new String[]{"sdottype", "otstartdate", "otenddate", "otdutydate", "compentyped", "intottime", "ottime"});
        getView().updateView("sdentry");
    }

    /**
     * 将当前执行情形行恢复为原始单据中的数据
     */
    private void restoreApplyTime() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_otbillchange");
        // 新申请单中没有对应记录
        if (getModel().getDataEntity().getLong("originalid") == 0) {
            return;
        }
        // Loads every bill that shares this originalid, and the root bill is the one whose own id
        // equals originalid. If none matches, nothing is restored.
        QFilter originalIdFilter = new QFilter("originalid", "=", getModel().getDataEntity().getLong("originalid"));
        DynamicObject[] originalBills = serviceHelper.loadDynamicObjectArray(new QFilter[]{originalIdFilter});
        // 获取原始单据
        DynamicObject originalBill = Arrays.stream(originalBills).filter(bill -> bill.getLong("id") ==
                getModel().getDataEntity().getLong("originalid")).findFirst().orElse(null);
        if (originalBill == null) {
            return;
        }
        DynamicObjectCollection preEntryEntity = originalBill.getDynamicObjectCollection("sdentry");
        int currentRowIndex = getModel().getEntryCurrentRowIndex("sdentry");
        // 当前单据
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");
        // The current row is paired with the root bill's row at the same index, so both bills must
        // keep their rows in the same order and count.
        DynamicObject currentRow = entryEntity.get(currentRowIndex);
        // 原始单据中的对应行
        DynamicObject preRow = preEntryEntity.get(currentRowIndex);
        // 恢复操作
        OtApplyBillChangeEdit.restoreEntry(currentRow, preRow);
        // 关闭取消标志
        currentRow.set("cancelstatus", false);
        // The cancel flag is cleared before the operation lines are refreshed, so their visibility
        // reflects the restored row.
        OTApplyBillCommonService.getInstance().setOpLineVisible(getModel(), getView());
        getView().updateView("sdentry");
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Delegates the F7 list filter for sdottype1 to OTApplyUtil, passing the view, the model
        // and the wtom_otbillchange helper.
        OTApplyUtil.setF7Filter(beforeF7SelectEvent, getView(), getModel(), serviceHelper);
    }
}
