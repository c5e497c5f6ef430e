/*
 * Drives the edit form of an overtime change bill, which is built as a copy of an existing
 * overtime bill and then edited. When the form opens with the custom parameter "ot_change_data",
 * it locks the parent bill with a data mutex, copies its header, both entry grids and attachments
 * into a new bill, and releases the lock in pageRelease. The field "treatmethodgroup" ("1" cancel,
 * "2" change) is kept in step with "iscancel": switching it either restores the sdentry rows from
 * the parent bill or zeroes and cancels them. The history list always shows this bill's chain of
 * change bills. After most events the compensation enablement, operation-line visibility and
 * archive-control locks are reapplied, using one lazily built OtArchCtrlViewVo.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillChangeDetailService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.BillEntryChgDetailVo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtom.business.OTApplyUtil;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.model.OtArchCtrlViewVo;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 变更申请单
 */
public final class OtApplyBillChangeEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(OtApplyBillChangeEdit.class);
    /**
     * Bound to entity "wtom_otbillchange". It is shared by the parent lookups in getIdList,
     * confirmCallBack and propertyChanged, and it is passed to the F7 filter in beforeF7Select.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_otbillchange");
    /**
     * Built on first use by getArchCtrlViewVo from the data entity and view of that moment, then
     * reused for the life of this plugin instance.
     */
    private OtArchCtrlViewVo otArchCtrlViewVo;

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Both controls are cast to BasedataEdit, so a control of another type under these keys
        // throws ClassCastException. Their F7 pickers are routed to beforeF7Select on this class.
        BasedataEdit basedataEdit = this.getView().getControl("sdottype");
        BasedataEdit compentyped = this.getView().getControl("compentyped");

        basedataEdit.addBeforeF7SelectListener(this);
        compentyped.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        BillShowParameter billShowParameter = (BillShowParameter) evt.getFormShowParameter();
        // A non-null map means the form is being opened to create a change from an existing bill;
        // its "parent" entry is read as a Long.
        Map<String, Object> map = (Map<String, Object>) billShowParameter.getCustomParam("ot_change_data");
        if (map != null) {
            Long parentId = (Long) map.get("parent");
            StringBuilder errMsg = new StringBuilder();
            // Takes the "change" mutex on the parent bill of type "wtom_overtimeapplybill". If it
            // cannot be taken, opening is cancelled and errMsg, as filled by requireMutex, becomes
            // the cancel message. pageRelease frees the same key.
            boolean require = WTCBillViewUtils.requireMutex(String.valueOf(parentId), "wtom_overtimeapplybill",
                    "change", errMsg);
            if (!require) {
                evt.setCancel(true);
                evt.setCancelMessage(errMsg.toString());
            }
        }
        // Sets the caption whether or not the open was cancelled above.
        OTApplyBillCommonService.getInstance().preOpenFormOfSetCaption(billShowParameter);
    }

    private void copyAttachment(Long parentId, String applyType) {
        // A new global id becomes the primary key of the unsaved bill now, so the copied
        // attachments can already point at it. The bill has to be saved under this same id for
        // those links to match.
        Long pkValue = DB.genGlobalLongId();
        final IDataModel model = getModel();
        model.getDataEntity().set("id", pkValue);

        final HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        // Original attachments are found by their finterid matching the parent id, given as a
        // string.
        QFilter filter = new QFilter("finterid", "=", parentId.toString());
        // 获取要复制的附件
        DynamicObject[] originalAttachments = helper.loadDynamicObjectArray(new QFilter[]{filter});
        // With no attachments the method returns, but the new id has already been set on the
        // model.
        if (originalAttachments == null || originalAttachments.length == 0) {
            return;
        }

        // 修改dy内容
        DynamicObject newDy;
        DynamicObject[] amendAttachments = new DynamicObject[originalAttachments.length];
        for (int i = 0; i < originalAttachments.length; i++) {
            DynamicObject attachment = originalAttachments[i];
            // Each copy starts as an empty object filled by HRDynamicObjectUtils.copy, then is
            // retargeted to this form's id and the new pk. The loaded originals are not written
            // back.
            newDy = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(attachment, newDy);
            newDy.set("fbilltype", getView().getFormShowParameter().getFormId());
            newDy.set("finterid", pkValue);
            amendAttachments[i] = newDy;
        }

        // 保存
        helper.save(amendAttachments);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("ot_change_data");
        if (map != null) {
            // The attachment base data is set here and set again inside setReturnValue.
            getModel().setValue("attfilebasef7", map.get("attfilebasef7"));
            Long parentId = (Long) map.get("parent");
            String applyType = (String) map.get("applytyperadio");
            // Runs before setReturnValue, so the new id is already on the entity when the fields
            // are copied.
            copyAttachment(parentId, applyType);
        }

        // setReturnValue does nothing when "ot_change_data" is absent, so bills opened without it
        // keep their loaded values.
        setReturnValue();

        getView().setEnable(Boolean.TRUE, "attachmentpanel");
        BillCommonService billCommonService = new BillCommonService();
        // The attachment change info is keyed by the app id allowed for this view, the entity id
        // and the field "attfilebasef7".
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(billCommonService
            .getAuthAppIdForFormPlugin(this.getView()),this.getView().getEntityId(),"attfilebasef7");
        billCommonService.showAttFileChangeInfoAndUpdate(this.getView(),this.getView().getModel(),unifyBillApplyAttr);
    }

    @Override
    public void afterLoadData(final EventObject evt) {
        super.afterLoadData(evt);
        final IDataModel model = getModel();
        // A freshly loaded bill starts out not dirty.
        model.setDataChanged(false);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("ot_change_data");
        // Only bills opened without change data get their compensation types filled here; new
        // change bills get them row by row in setReturnValue. The beginInit/endInit pair marks
        // these writes as initialisation, and setDataChanged(false) keeps them from making the
        // bill dirty.
        if(map == null){
            final IDataModel model = this.getModel();
            model.beginInit();
            OTApplyBillCommonService instance = OTApplyBillCommonService.getInstance();
            instance.setComType(model, "scentry", "compentype");
            instance.setComType(model, "sdentry", "compentyped");
            model.endInit();
            model.setDataChanged(false);

        }
        OTApplyBillCommon.setCompentEnable(this.getView(), getView(), "sdentry");

        // 设置处理方式
        boolean isCancel = getModel().getDataEntity().getBoolean("iscancel");
        // The mapping used throughout: iscancel true gives "1" (cancel), false gives "2" (change).
        String treatMethod = isCancel ? "1" : "2";
        // Written straight onto the entity rather than through setValue, then the dirty flag is
        // cleared.
        getModel().getDataEntity().set("treatmethodgroup", treatMethod);
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(final EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("ot_change_data");
        if(map == null){
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObjectCollection scEntity = dataEntity.getDynamicObjectCollection("scentry");
            // Each advanced panel is shown only when its entry has at least one row.
            this.getView().setVisible(scEntity != null && !scEntity.isEmpty(), "advconap1");
            DynamicObjectCollection sdEntity = dataEntity.getDynamicObjectCollection("sdentry");
            this.getView().setVisible(sdEntity != null && !sdEntity.isEmpty(), "advconap2");
        }

        boolean isCancel = getModel().getDataEntity(true).getBoolean("iscancel");
        // Sets the same group value again through the model, once binding is done.
        getModel().setValue("treatmethodgroup", isCancel ? "1" : "2");
        // 加载变更历史单据列表
        loadOtHis();
        OTApplyBillCommon.handlePolicy(this.getView(), this.getModel());

        // setModelId is applied to the sdentry rows of the current data entity.
        BillCommonService.getInstance().setModelId(this.getModel().getDataEntity(true), true,
                "sdentry");
        OTApplyBillCommonService.getInstance().setOpLineVisible(this.getModel(),this.getView());

        //档案管控
        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "submiteffect":
                // Both submit keys record the option user id on the operation before it runs.
                BillUnifyService.setOptionUserId(this.getView(), operate.getOption());
                break;
            case "changeddetail":
                // Opens a modal change-record form for the current sdentry row. It passes the row
                // id, this entity name and the bill's parent id.
                DynamicObject curEntry = getModel().getEntryRowEntity("sdentry",getModel().getEntryCurrentRowIndex("sdentry"));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("wtbs_showchangedetail");
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.Modal);
                showParameter.setOpenStyle(style);
                showParameter.setCaption(ResManager.loadKDString("变更记录","VaUpdateBillEdit_04","wtc-wtabm-formplugin"));
                showParameter.setCustomParam("entryid",curEntry.getLong("id"));
                showParameter.setCustomParam("entityName","wtom_otbillchange");
                showParameter.setCustomParam("parentid",getModel().getDataEntity().getLong("parent"));
                getView().showForm(showParameter);
                break;
            case "deleterow":
                // Before a row delete, the current sdentry row is checked against archive control.
                // If checkEntry returns messages, a tip with the 1-based row number and the
                // formatted duty date is shown and the operation is cancelled. For example, index
                // 2 is shown as row "3". Otherwise the row is marked cancelled. When no archive VO
                // or helper exists, neither step runs.
                DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");
                int rowIndex = getModel().getEntryCurrentRowIndex("sdentry");
                DynamicObject changeEntry = entries.get(rowIndex);
                if (changeEntry != null) {
                    DynamicObject dataEntity = getModel().getDataEntity(true);

                    // 档案管控校验
                    OtArchCtrlViewVo otAcVo = getArchCtrlViewVo();
                    if (otAcVo != null && otAcVo.getOtBillHelper() != null) {
                        BillCheckResult billCheckResult = otAcVo.getOtBillHelper().checkEntry(OTCheckTypeEnum.ARCHIVE_CONTROL, dataEntity, rowIndex);
                        if (billCheckResult != null && WTCCollections.isNotEmpty(billCheckResult.getMsg())) {
                            getView().showTipNotification(OTKdStringHelper.archStorageChangeTip(
                                String.valueOf(rowIndex + 1),
                                WTCInteDateUtil.formatDateBySysTzAndUserFmt(changeEntry.getDate("otdutydate"))));
                            args.setCancel(true);
                            // Returning here skips the shared refresh at the end of the method.
                            return;
                        }

                        cancelEntry(changeEntry);
                        OTApplyBillCommonService.getInstance().setOpLineVisible(this.getModel(),this.getView());
                    }

                }
                break;
            case "revokecancel":
                // Puts the current row back to its values on the original bill.
                restoreApplyTime();
                break;
            default:
                break;
        }

        // Runs after every key except a blocked delete, keeping enablement, visibility and locks
        // in line with any row changes made above.
        OTApplyBillCommon.setCompentEnable(this.getView(), getView(), "sdentry");
        OTApplyBillCommonService.getInstance().setOpLineVisible(this.getModel(),this.getView());
        //档案管控
        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
    }

    /**
     * Lazy, cached builder. The first call copies in the full data entity and the view, and
     * genArchControlVO fills in the rest.
     */
    private OtArchCtrlViewVo getArchCtrlViewVo() {
        if (otArchCtrlViewVo == null) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            otArchCtrlViewVo = new OtArchCtrlViewVo();
            otArchCtrlViewVo.setDataEntity(dataEntity);
            otArchCtrlViewVo.setFormView(getView());
            OTApplyBillCommonService.getInstance().genArchControlVO(otArchCtrlViewVo);
        }
        return otArchCtrlViewVo;
    }

    /**
     * Marks one row as cancelled and clears its time in both forms. For example, a row with ottime
     * "2.5" ends with ottime "0", intottime 0 and cancelstatus true. Other fields are left as they
     * are.
     */
    private static void cancelEntry(DynamicObject changeEntry) {

        changeEntry.set("cancelstatus", true);
        changeEntry.set("ottime", "0");
        changeEntry.set("intottime", 0);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations are followed up.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("change".equals(operateKey)) {
                final DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                final long id = dataEntity.getLong("id");
                // Starting a change from this bill opens a further change form for it, passing
                // this bill's id.
                OTApplyBillCommon.openNewChange(id, this.getView(), null);
            }
            // These keys can alter the bill or its status, so the history list is rebuilt after
            // each.
            if ("discard".equals(operateKey) || "save".equals(operateKey) || "submit".equals(operateKey)
                    || "submiteffect".equals(operateKey) || "unsubmit".equals(operateKey)) {
                // 刷新变更历史单据列表
                loadOtHis();
            }
        }
    }

    // 变更历史单据列表
    private void loadOtHis() {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final OperationStatus status = formShowParameter.getStatus();
        long parrntId;
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("ot_change_data");
        // A new change bill takes its parent id from the opening parameters. Otherwise it is read
        // from the bill's own "parent" field.
        if(OperationStatus.ADDNEW==status && map != null){
            parrntId = (Long) map.get("parent");
        }else {
            parrntId = this.getView().getModel().getDataEntity().getLong("parent");
        }
        final ListShowParameter lsp = new ListShowParameter();
        final ListFilterParameter fParameter = new ListFilterParameter();

        //找到之所有的的父ID
        List<Long> list = new ArrayList<>();
        // The current bill's own pk is always the first id in the list.
        list.add((Long) getModel().getDataEntity().getPkValue());
        getIdList(list,parrntId);

        // For example, bill 30 whose parent is 20 (ischange true, parent 10), and bill 10 with
        // ischange false, give [30, 20, 10]. The list then shows exactly those bills.
        QFilter filter = new QFilter("id", "in",list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        // The list form "wtbs_rimlesslist" is embedded into the container "otflex" rather than
        // opened as a window. It also carries this bill's number and the caller's
        // "wtcbill_hasright" flag.
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setBillFormId(formShowParameter.getFormId());
        lsp.setCustomParam("billno", getModel().getDataEntity().getString("billno"));
        lsp.setCustomParam("wtcbill_hasright", formShowParameter.getCustomParam("wtcbill_hasright"));
        lsp.setHasRight(true);
        lsp.setFormId("wtbs_rimlesslist");
        lsp.getOpenStyle().setTargetKey("otflex");
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        this.getView().showForm(lsp);
    }

    /**
     * Walks up the chain of parents recursively. A null or 0 id ends the walk. Each loaded parent
     * is added; the walk goes on through its own "parent" only while its "ischange" is true, so
     * the first bill that is not a change is the last one added.
     */
    private void getIdList(List<Long> list,Long parentId ) {
        if (parentId == null || parentId == 0) {
            return;
        }
        DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        list.add(parentId);
        if(isChange){
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list,id);
        }
    }

    /**
     * 复制申请单数据到变更申请单
     */
    private void setReturnValue() {
        final FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("ot_change_data");
        if (map != null) {
            final IDataModel model = getModel();
            // All copied fields are written inside one init block; the view is refreshed once at
            // endInit and updateView below.
            model.beginInit();
            model.setValue("employee", map.get("employee"));
            model.setValue("attfile", map.get("attfile"));
            model.setValue("attfilebasef7", map.get("attfilebasef7"));
            model.setValue("parent", map.get("parent"));
            model.setValue("org", map.get("org"));
            model.setValue("originalid", map.get("originalid"));
            model.setValue("iscancel", map.get("iscancel"));
            // "applytyperadio" is "1" only when this form's id is "wtom_otbillchange", and "0"
            // otherwise.
            String applyType = HRStringUtils.equals("wtom_otbillchange", formShowParameter.getFormId()) ? BillApplyTypeEnum.OTHER.getCode() : BillApplyTypeEnum.SELF.getCode();
            model.setValue("applytyperadio", applyType);
            model.setValue("otapplytype", map.get("otapplytype"));
            OTApplyBillCommonService instance = OTApplyBillCommonService.getInstance();
            String noEffText = instance.noEffStr();
            // The effective time is reset to 0 and its text to the no-effect string, not copied
            // from the parent.
            model.setValue("vatimetext", noEffText);
            model.setValue("vatime", 0);
            model.setValue("startdate", map.get("startdate"));
            model.setValue("enddate", map.get("enddate"));

            DynamicObject dataEntity = getModel().getDataEntity(true);
            // Property names are collected so that "billstyle" is copied only when this entity
            // type defines it.
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            Set<String> propertiesSet = new HashSet<>(16);
            for (IDataEntityProperty property : properties) {
                propertiesSet.add(property.getName());
            }
            if (propertiesSet.contains("billstyle")) {
                LOG.info("OtApplyBillChangeEdit_setReturnValue propertiesSet contains singleStyle,val = {}", map.get("billstyle"));
                model.setValue("billstyle", map.get("billstyle"));
            }
            // A multi-select value arrives as a JSON array of rows, and each row's
            // "fbasedataid.id" is taken. A row without "fbasedataid" leaves null in its slot. For
            // example, [{fbasedataid:{id:5}},{}] gives [5, null].
            JSONArray types = (JSONArray) map.get("overworktypes");
            if (types != null && !types.isEmpty()) {
                Object[] typeArr = new Object[types.size()];
                for (int index = 0; index < types.size(); index++) {
                    JSONObject type = types.getJSONObject(index);
                    JSONObject baseData = type.getJSONObject("fbasedataid");
                    if (baseData != null) {
                        typeArr[index] = baseData.getLong("id");
                    }
                }
                model.setValue("overworktypes", typeArr);
            }
            JSONArray scEntry = (JSONArray) map.get("scentry");
            if (scEntry != null && !scEntry.isEmpty()) {
                // One new row per JSON row. Its index equals the loop index only because the entry
                // starts out empty.
                for (int index = 0; index < scEntry.size(); index++) {
                    JSONObject jsonObject = scEntry.getJSONObject(index);
                    model.createNewEntryRow("scentry");
                    model.setValue("scottype", jsonObject.getJSONObject("scottype").getLong("id"), index);
                    model.setValue("otdate", jsonObject.getDate("otdate"), index);
                    // Unlike the other fields, "otdtime" is set to 0 rather than copied.
                    model.setValue("otdtime", Integer.valueOf(0), index);
                    model.setValue("otdstarttime", jsonObject.getDate("otdstarttime"), index);
                    model.setValue("otdendtime", jsonObject.getDate("otdendtime"), index);
                    model.setValue("dutydate", jsonObject.getDate("dutydate"), index);
                    JSONObject comType = jsonObject.getJSONObject("compentype");
                    // A row without "compentype" gets the pk of OtCompentEnum.EMPTY.
                    model.setValue("compentype", comType != null ? comType.getLong("id")
                        : OtCompentEnum.EMPTY.getPkId(), index);
                    model.setValue("otreson", jsonObject.getString("otreson"), index);
                    // Copied scentry rows are made read-only field by field.
                    this.getView().setEnable(Boolean.FALSE, index,
                            "scottype", "otdate", "otdtime", "otdstarttime", "otdendtime", "dutydate", "compentype", "otreson");
                }
            } else {
                // With no scentry data its panel is hidden.
                getView().setVisible(Boolean.FALSE, "advconap1");
            }

            JSONArray sdEntry = (JSONArray) map.get("sdentry");
            if (sdEntry != null && !sdEntry.isEmpty()) {
                for (int index = 0; index < sdEntry.size(); index++) {
                    JSONObject jsonObject = sdEntry.getJSONObject(index);
                    model.createNewEntryRow("sdentry");
                    model.setValue("sdottype", jsonObject.getJSONObject("sdottype").getLong("id"), index);
                    model.setValue("otstartdate", jsonObject.getDate("otstartdate"), index);
                    model.setValue("otenddate", jsonObject.getDate("otenddate"), index);
                    model.setValue("otdutydate", jsonObject.getDate("otdutydate"), index);
                    JSONObject comTypeD = jsonObject.getJSONObject("compentyped");
                    model.setValue("compentyped", comTypeD != null ? comTypeD.getLong("id")
                        : OtCompentEnum.EMPTY.getPkId(), index);
                    // sdentry rows keep their time, text and cancel status, and unlike scentry
                    // rows they stay editable.
                    model.setValue("intottime", jsonObject.get("intottime"), index);
                    model.setValue("cancelstatus", jsonObject.getBoolean("cancelstatus"), index);
                    model.setValue("ottime", jsonObject.getString("ottime"), index);
                    model.setValue("otresond", jsonObject.getString("otresond"), index);
                }
            } else {
                getView().setVisible(Boolean.FALSE, "advconap2");
            }
            model.endInit();
            // After init, the cache is updated and both grids are redrawn so the client shows the
            // rows made during init.
            this.getModel().updateCache();
            this.getView().updateView("scentry");
            this.getView().updateView("sdentry");
        }
    }

    private void restoreApplyTime() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_otbillchange");
        // Without an original id there is nothing to restore from.
        if (getModel().getDataEntity().getLong("originalid") == 0) {
            return;
        }
        // Loads every change bill sharing this bill's original id, then keeps the one whose own id
        // equals that original id.
        QFilter originalIdFilter = new QFilter("originalid", "=", getModel().getDataEntity().getLong("originalid"));
        DynamicObject[] originalBills = serviceHelper.loadDynamicObjectArray(new QFilter[]{originalIdFilter});

        DynamicObject originalBill = Arrays.stream(originalBills)
                .filter(bill -> bill.getLong("id") == getModel().getDataEntity().getLong("originalid"))
                .findFirst()
                .orElse(null);

        if (originalBill == null) {
            return;
        }
        DynamicObjectCollection preEntryEntity = originalBill.getDynamicObjectCollection("sdentry");

        int currentRowIndex = getModel().getEntryCurrentRowIndex("sdentry");

        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");

        DynamicObject currentRow = entryEntity.get(currentRowIndex);
        // Rows are matched by position, so this relies on the original bill's sdentry having the
        // same order and at least as many rows.
        DynamicObject preRow = preEntryEntity.get(currentRowIndex);

        restoreEntry(currentRow, preRow);
        // Set after restoreEntry, so the row always ends up not cancelled whatever the original
        // row held.
        currentRow.set("cancelstatus", false);
        OTApplyBillCommonService.getInstance().setOpLineVisible(this.getModel(),this.getView());
        //档案管控
        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
        this.getView().updateView("sdentry");
    }

    /**
     * Copies the editable fields of one overtime row from preRow into currentRow, including type,
     * dates, times, reason and cancel status. A null compensation type becomes the EMPTY
     * compensation object.
     */
    public static void restoreEntry(DynamicObject currentRow, DynamicObject preRow) {
        currentRow.set("sdottype", preRow.getDynamicObject("sdottype"));
        currentRow.set("otstartdate", preRow.getDate("otstartdate"));
        currentRow.set("otenddate", preRow.getDate("otenddate"));
        currentRow.set("otdutydate", preRow.getDate("otdutydate"));
        currentRow.set("compentyped", preRow.getDynamicObject("compentyped") == null
            ? OtCompentEnum.EMPTY.getCompopentDY() : preRow.getDynamicObject("compentyped"));
        currentRow.set("intottime", preRow.get("intottime"));
        currentRow.set("ottime", preRow.getString("ottime"));
        currentRow.set("otresond", preRow.get("otresond"));
        currentRow.set("otstartdate", preRow.getDate("otstartdate"));
        currentRow.set("cancelstatus", preRow.getBoolean("cancelstatus"));
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Marks these header fields, and "employee_id" below, as not business-changed before the
        // form closes. Values set by code then do not count as user edits on close. A property
        // missing from the entity type is skipped.
        final List<String> propList = Lists.newArrayList("startdate", "enddate", "submitter", "submitdate", "iscancel", "entrystatus");
        final DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity != null) {
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (String prop : propList) {
                IDataEntityProperty iDataEntityProperty = properties.get(prop);
                if (iDataEntityProperty != null) {
                    dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
            IDataEntityProperty employee = properties.get("employee_id");
            if (employee != null) {
                dataEntityState.setBizChanged(employee.getOrdinal(), false);
            }
        }
    }

    @Override
    public void pageRelease(final EventObject evt) {
        super.pageRelease(evt);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("ot_change_data");
        // Frees the parent bill's "change" mutex under the same keys used in preOpenForm. It runs
        // whenever the form was opened with change data.
        if(map != null){
            DataMutex dataMutex = DataMutex.create();
            Long parentId = (Long) map.get("parent");
            dataMutex.release(parentId.toString(), "wtom_overtimeapplybill", "change");
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // "isrevokecancel" is the confirm raised in propertyChanged. On Yes, every row is restored
        // from the parent and then cancelled, and the bill is set to cancel mode. On any other
        // result it goes back to change mode. Either way the grid is redrawn.
        switch (callBackId) {
            case "isrevokecancel":
                if (result == MessageBoxResult.Yes) {
                    DynamicObject parentBill = serviceHelper.loadSingle(getModel().getDataEntity(true).getLong("parent"));
                    DynamicObjectCollection sdEntry = getModel().getDataEntity(true)
                            .getDynamicObjectCollection("sdentry");
                    treatMethodChangedCancelEntry(parentBill, sdEntry);
                    this.getModel().setValue("iscancel", Boolean.valueOf(true));
                    this.getModel().setValue("treatmethodgroup", "1");
                } else {
                    this.getModel().setValue("iscancel", Boolean.valueOf(false));
                    this.getModel().setValue("treatmethodgroup", "2");
                }
                this.getView().updateView("sdentry");
                break;
            default:
                break;
        }
    }

    /**
     * Each row is first restored from the parent row at the same index, when a parent was loaded,
     * and then cancelled. It ends up with the parent's values but zero time and cancelstatus true.
     */
    private void treatMethodChangedCancelEntry(DynamicObject parentBill, DynamicObjectCollection sdEntry) {
        for (int index = 0; index < sdEntry.size(); index++) {
            if (parentBill != null) {
                DynamicObjectCollection preSdEntry = parentBill.getDynamicObjectCollection("sdentry");
                restoreEntry(sdEntry.get(index), preSdEntry.get(index));
            }
            cancelEntry(sdEntry.get(index));
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // Events with an empty change set are ignored.
        if (HRArrayUtils.isEmpty(args.getChangeSet())) {
            return;
        }
        final String name = args.getProperty().getName();
        switch (name) {
            case "otapplytype":
                OTApplyBillCommon.handlePolicy(this.getView(), this.getModel());
                // A new apply type clears both entries, adds one row of the new type, and updates
                // which fields are required.
                deleteEntry(args);
                setEntryMustInput();
                break;
            case "scottype":
            case "sdottype":
                OTApplyBillCommon.handlePolicy(this.getView(), this.getModel());
                break;
            case "treatmethodgroup":
                final String treatMethod = (String) args.getChangeSet()[0].getNewValue();
                // isCancel holds the current "iscancel" value, and changeChosen is true when the
                // new group value is "2".
                final boolean isCancel = (boolean) this.getModel().getValue("iscancel");
                final boolean changeChosen = StringUtils.equals(treatMethod, "2");

                DynamicObjectCollection curSdEntry = getModel().getDataEntity(true).getDynamicObjectCollection("sdentry");
                final DynamicObject parentBill = serviceHelper.loadSingle(getModel().getDataEntity(true).getLong("parent"));
                // Cancel mode switched to change: rows are restored from the parent and "iscancel"
                // is cleared. If the parent cannot be loaded, nothing changes and "iscancel" stays
                // true.
                if (isCancel && changeChosen) {
                    if (parentBill != null) {
                        DynamicObjectCollection preSdEntry = parentBill.getDynamicObjectCollection("sdentry");
                        for (int index = 0; index < curSdEntry.size(); index++) {
                            restoreEntry(curSdEntry.get(index), preSdEntry.get(index));
                        }
                        this.getModel().setValue("iscancel", Boolean.valueOf(false));
                    }
                } else if(!isCancel && !changeChosen) {
                    if (isHaveChange()) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("isrevokecancel", this);
                        this.getView().showConfirm(ResManager.loadKDString(
                                "更改变更处理方式，会清空操作记录，是否继续",
                                "VaUpdateBillEdit_01",
                                "wtc-wtabm-formplugin"),
                                MessageBoxOptions.OKCancel,
                                confirmCallBackListener);
                    } else {
                        treatMethodChangedCancelEntry(parentBill, curSdEntry);
                        this.getModel().setValue("iscancel", Boolean.valueOf(true));
                        this.getModel().setValue("treatmethodgroup", "1");
                    }
                }
                OTApplyBillCommon.setCompentEnable(this.getView(), getView(), "sdentry");
                BillCommonService.getInstance().setModelId(this.getModel().getDataEntity(),true, "sdentry");
                OTApplyBillCommonService.getInstance().setOpLineVisible(this.getModel(),this.getView());

                break;
            default:
                break;
        }

        // Runs for every property change, including ones not handled by the switch.
        OTApplyBillCommon.setCompentEnable(this.getView(), getView(), "sdentry");
        OTApplyBillCommonService.getInstance().setOpLineVisible(this.getModel(),this.getView());


        OTApplyBillCommonService.getInstance().archControlLockEntry(getArchCtrlViewVo());
    }

    private boolean isHaveChange() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtom_otbillchange");
        // A bill without a parent reports no changes.
        if (getModel().getDataEntity().getLong("parent") == 0) {
            return false;
        }
        DynamicObject parentBill = serviceHelper.loadSingle(getModel().getDataEntity().getLong("parent"));
        DynamicObjectCollection preEntryEntity = parentBill.getDynamicObjectCollection("sdentry");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("sdentry");
        List<String> extFields = BillCommonService.getInstance().getExtFields(this.getView());
        // Compares the parent's sdentry with the current one, taking the view's extra fields into
        // account. Any non-empty detail list counts as a change.
        Map<Long, List<BillEntryChgDetailVo>> changeDetails = BillChangeDetailService.getOtBillEntryChgDetailVos(preEntryEntity, entryEntity, extFields);
        for (List<BillEntryChgDetailVo> list : changeDetails.values()) {
            if (list != null && !list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 切换申请类型时，将部分字段修改为必填
     */
    private void setEntryMustInput() {
        // When the type equals OT_SC's number, the scentry fields become required and the sdentry
        // fields optional; any other value does the reverse.
        boolean scFieldMustInput = OtApplyTypeEnum.OT_SC.getNum().equals(getModel().getValue("otapplytype"));
        ((FieldEdit) this.getView().getControl("scottype")).setMustInput(scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otdate")).setMustInput(scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otdtime")).setMustInput(scFieldMustInput);

        ((FieldEdit) this.getView().getControl("sdottype")).setMustInput(!scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otstartdate")).setMustInput(!scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otenddate")).setMustInput(!scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otdutydate")).setMustInput(!scFieldMustInput);
    }


    /**
     * 更改申请类型后，清空分录并按新类型新建一行
     */
    private void deleteEntry(final PropertyChangedArgs args) {
        // Only the first change's new value is used, read as a String.
        handleEntryChange((String) args.getChangeSet()[0].getNewValue());
    }

    private void handleEntryChange(final String otApplyType) {
        // Both entries are cleared first, so exactly one new row exists afterwards. Any type other
        // than OT_SD's number gets an scentry row.
        getModel().deleteEntryData(OtApplyTypeEnum.OT_SC.getCode());
        getModel().deleteEntryData(OtApplyTypeEnum.OT_SD.getCode());

        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            getModel().createNewEntryRow(OtApplyTypeEnum.OT_SD.getCode());
            // Row 0 of the new entry is tagged with its "avoid…delete" marker value.
            getModel().setValue("avoidsddelete", "avoidsddelete", 0);
        } else {
            getModel().createNewEntryRow(OtApplyTypeEnum.OT_SC.getCode());
            getModel().setValue("avoidscdelete", "avoidscdelete", 0);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both registered F7 fields share one filter routine, which gets this plugin's view, model
        // and change-bill service helper.
        OTApplyUtil.setF7Filter(beforeF7SelectEvent, this.getView(), getModel(), serviceHelper);
    }

}
