/*
 * Drives the overtime application bill edit page by reacting to the page's lifecycle, field
 * changes, F7 lookups, entry row events, operations and closing. All methods share the page model.
 * Changing the attendance file or the apply type resets the single-day (OT_SC) and multi-day
 * (OT_SD) entries and refreshes the policy text through handlePolicy. The F7 handlers narrow
 * overtime types and compensation types to what the matched rules allow. Before closing, change
 * flags on helper fields are cleared so they do not count as user edits.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.wtc.wtom.business.common.OtRuleResp;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.formplugin.web.WTCBaseBillCommon;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请单编辑页
 *
 */

public final class OtApplyBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(OtApplyBillEdit.class);

    /**
     * 新建单据状态
     */
    private static final String BILL_STATUS_ADD_NEW = "ADDNEW";

    /**
     * 预打开表单事件
     *
     * @param evt 打开表单参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        BillShowParameter billShowParameter = (BillShowParameter) evt.getFormShowParameter();
        // The cast assumes this page is always opened with a BillShowParameter; the common service
        // sets the page caption from it before the form is built.
        OTApplyBillCommonService.getInstance().preOpenFormOfSetCaption(billShowParameter);
    }

    /**
     * 页面数据加载完成后事件
     *
     * @param event 参数
     */
    @Override
    public void afterLoadData(EventObject event) {
        // Refreshes the policy display once the bill data is loaded, so the rich text matches the
        // loaded attendance file and apply type.
        handlePolicy();
    }

    /**
     * 此事件后移加载页面交互设置，支持页面相关的关联交互获取当前页面值
     *
     * @param e 参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //如果单据打开状态为新建，且有带入默认的考勤档案，则需要提前触发考勤档案改变事件
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Only new bills are handled here; an opened existing bill keeps its entries and plan
        // panels as saved.
        if (billShowParameter.getBillStatus().equals(BillOperationStatus.ADDNEW)) {
            Object attFile = this.getModel().getValue("attfile");
            if (attFile != null) {
                handleChangeAttFile();
                // handleChangeAttFile rewrites the entries, so the change flag is reset; otherwise
                // a freshly opened bill would count as modified.
                getModel().setDataChanged(false);
            }
        }
        //处理AI写申请单带入归档单据的默认值,如果是单次风格则跳过
        Map<String, Object> customParams = billShowParameter.getCustomParams();
        // A missing sourceKey gives null, and the equals call below then simply fails the test.
        String gptSource = (String) customParams.get("sourceKey");
        // Bills coming from the AI source take their defaults from the custom params, unless the
        // bill uses the single style.
        if ("HRAIC".equals(gptSource) && !BillStyleService.getInstance().isOpenSingleStyle(getModel().getDataEntity(true))) {
            OTApplyBillCommon.initGptData(customParams, getView());
        }
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        // New bills are detected by either the status name or a status value of 0.
        if (HRStringUtils.equals(BILL_STATUS_ADD_NEW, billStatus.name()) || billStatus.getValue() == 0) {
            // The entry key and its compensation field key depend on the current bill, so they are
            // looked up rather than fixed.
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(this.getModel().getDataEntity(true));
            String entry = entryInfo.get("ENTRY_NAME");
            String compend = entryInfo.get("COMPENSATE_NAME");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entry);
            if (!CollectionUtils.isEmpty(entryEntity)) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    // Locks the compensation field on every existing row; afterAddRow does the
                    // same for rows added later.
                    this.getView().setEnable(Boolean.FALSE, i, compend);
                }
            }
        }
    }

    /**
     * 字段值改变事件
     *
     * @param args 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // An empty change set means nothing actually changed, so no handler runs.
        if (HRArrayUtils.isEmpty(args.getChangeSet())) {
            return;
        }
        String name = args.getProperty().getName();
        switch (name) {
            case "attfile":
                // The entries are reset and the plan is checked before the policy refresh, so the
                // policy sees the new attendance file.
                handleChangeAttFile();
                handlePolicy();
                break;
            case "otapplytype":
                handlePolicy();
                // Removes both entries and creates one row in the entry for the new type;
                // setEntryMustInput then flips the required fields to match.
                deleteEntry(args);
                setEntryMustInput();
                break;
            case "scottype":
            case "sdottype":
                // Clearing an overtime type does not refresh the policy; only a new, non-null type
                // does.
                if (args.getChangeSet()[0].getNewValue() == null) {
                    break;
                }
                handlePolicy();
                break;
            default:
                break;
        }
    }

    /**
     * 注册字段改变事件监听
     *
     * @param event 参数
     */
    @Override
    public void registerListener(EventObject event) {
        // All five controls send their lookups to beforeF7Select, which chooses a filter by the
        // control key.
        super.registerListener(event);
        BasedataEdit scOtType = this.getView().getControl("scottype");
        BasedataEdit sdOtType = this.getView().getControl("sdottype");
        scOtType.addBeforeF7SelectListener(this);
        sdOtType.addBeforeF7SelectListener(this);

        BasedataEdit compentype = this.getView().getControl("compentype");
        BasedataEdit compentyped = this.getView().getControl("compentyped");
        compentype.addBeforeF7SelectListener(this);
        compentyped.addBeforeF7SelectListener(this);

        BasedataEdit attfilebasef7 = this.getControl("attfilebasef7");
        attfilebasef7.addBeforeF7SelectListener(this);
    }

    private void deleteEntry(PropertyChangedArgs args) {
        // Only the first change in the set is used, and its new value is treated as the apply type
        // code.
        handleEntryChange((String) args.getChangeSet()[0].getNewValue());
    }

    private void handleEntryChange(String otApplyType) {
        // Both entries are emptied first, so only one of them ever has a row after a type change.
        getModel().deleteEntryData(OtApplyTypeEnum.OT_SC.getCode());
        getModel().deleteEntryData(OtApplyTypeEnum.OT_SD.getCode());
        // Any value other than OT_SD's number, including null, falls through to creating an OT_SC
        // row.
        if (OtApplyTypeEnum.OT_SD.getNum().equals(otApplyType)) {
            getModel().createNewEntryRow(OtApplyTypeEnum.OT_SD.getCode());
            // Writes the field's own key into row 0; beforeClosed excludes this field, so the mark
            // never counts as an edit.
            getModel().setValue("avoidsddelete", "avoidsddelete", 0);
        } else {
            getModel().createNewEntryRow(OtApplyTypeEnum.OT_SC.getCode());
            getModel().setValue("avoidscdelete", "avoidscdelete", 0);
        }
    }

    private void handlePolicy() {
        OTApplyBillCommon.handlePolicy(getView(), getModel());
        // The delegate changes the policy content in the model; the control is refreshed so the
        // client shows it.
        getView().updateView("richtexteditorap");
    }

    private void handleChangeAttFile() {
        //考勤档案变更时重置分录，并校验考勤档案是否配置了方案
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = billShowParameter.getCustomParams();
        String gptSource = (String) customParams.get("sourceKey");
        // Bills from the AI source keep their entries; for all others, a file change rebuilds the
        // entries for the current apply type.
        if (!"HRAIC".equals(gptSource)) {
            handleEntryChange((String) getModel().getValue("otapplytype"));
        }

        // These attributes match the ones built in beforeFSelect, so the plan check and the F7
        // filters use the same authority settings.
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
        unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
        unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
        unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
        unifyBillApplyAttr.setOpKey("save");
        unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
        OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{getModel().getDataEntity(true)}, unifyBillApplyAttr);
        BillCheckResult billCheckResult = otBillHelper.checkHaveAttFileHavePlan(getModel().getDataEntity(true));
        boolean verifyResult = billCheckResult.isVerifyResult();
        // Shows only the first message, so it assumes a failed check always carries at least one.
        if (!verifyResult) {
            getView().showTipNotification(billCheckResult.getMsg().get(0));
        }
        // With apply mode "1", a file that has a plan shows panel 11 and the person count; a file
        // without one shows panel 12 instead.
        if (BillApplyTypeEnum.OTHER.getCode().equals(this.getModel().getValue("applytyperadio"))) {
            this.getView().setVisible(verifyResult, "flexpanelap11", "personsum");
            this.getView().setVisible(!verifyResult, "flexpanelap12");
        }
    }

    /**
     * 调休和加班必填信息修改
     */
    private void setEntryMustInput() {
        // Example: when the apply type is OT_SD's number, this flag is false, so sdottype,
        // otstartdate, otenddate and otdutydate become required, and scottype, otdate and otdtime
        // do not.
        boolean scFieldMustInput = OtApplyTypeEnum.OT_SC.getNum().equals(getModel().getValue("otapplytype"));

        ((FieldEdit) this.getView().getControl("scottype")).setMustInput(scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otdate")).setMustInput(scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otdtime")).setMustInput(scFieldMustInput);

        ((FieldEdit) this.getView().getControl("sdottype")).setMustInput(!scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otstartdate")).setMustInput(!scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otenddate")).setMustInput(!scFieldMustInput);
        ((FieldEdit) this.getView().getControl("otdutydate")).setMustInput(!scFieldMustInput);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The key of the control that raised the lookup decides which filter branch below applies.
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();

        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
        unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
        unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
        unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
        unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
        unifyBillApplyAttr.setOpKey("save");
        DynamicObject attFileDy = (DynamicObject) this.getModel().getValue("attfile");
        // A missing attendance file or organization gives an id of 0 instead of a null error.
        long attFileId = attFileDy == null ? 0L : attFileDy.getLong("id");
        DynamicObject orgDy = (DynamicObject) this.getView().getModel().getValue("org");
        long orgId = orgDy == null ? 0L : orgDy.getLong("id");

        if (HRStringUtils.equals(key, "scottype") || HRStringUtils.equals(key, "sdottype")) {
            int row = beforeF7SelectEvent.getRow();
            // The entry date on the clicked row picks the branch: with a date, types come from the
            // rule matched for that day.
            LocalDate selectDate = OTApplyBillCommonService.getInstance().selectedEntryTime(this.getView(), row);

            if (selectDate != null) {
                //匹配实际规则
                List<OtRuleResp> otMatchRule = OTApplyBillCommonService.getInstance().getOtMatchRule(this.getModel().getDataEntity(true), row, Sets.newHashSet(
                        selectDate), attFileId);
                QFilter qFilter = OTApplyBillCommonService.getInstance().selectOtTypeByDate(otMatchRule, orgId);
                LOG.info("OtApplyBillEdit.beforeF7Select selectDates = {},qFilter = {}", selectDate, qFilter);
                // setCustomQFilters replaces any earlier filters with the single rule-based
                // filter.
                beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qFilter));
                return;
            }

            // With no date on the row yet, every overtime type the helper finds for the bill is
            // offered.
            OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{getModel().getDataEntity(true)}, unifyBillApplyAttr);
            Set<Long> allOTType = otBillHelper.getAllOTType(this.getModel().getDataEntity(true));
            if (LOG.isDebugEnabled()) {
                LOG.debug("OtApplyBillEdit.beforeF7Select allOTType = {}", JSON.toJSONString(allOTType));
            }
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", allOTType)));
            return;
        }
        if (HRStringUtils.equals(key, "compentype") || HRStringUtils.equals(key,
                "compentyped")) {
            OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{getModel().getDataEntity(true)}, unifyBillApplyAttr);

            int row = beforeF7SelectEvent.getRow();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // item1 says whether the employee may choose compensation; item2 holds the rule
            // conditions used to build the allowed list.
            Tuple<Boolean, List<RuleConditionRetrieval>> matchResult = otBillHelper.matchCompensateIsEmpChose(dataEntity, row);
            Boolean compensateIsEmpChose  = matchResult.item1;
            List<RuleConditionRetrieval> ruleConditionRetrievals = matchResult.item2;
            LOG.info("OtApplyBillEdit.beforeF7Select compensateIsEmpChose = {}", compensateIsEmpChose);
            QFilter compenQFilter = null;
            // A null or false answer takes the else branch, so the lookup is limited to id 0
            // rather than to rule-derived ids.
            if (compensateIsEmpChose != null && compensateIsEmpChose) {
                List<Long> compenList = otBillHelper.getCompensateTypeDefIdNew(dataEntity, row, ruleConditionRetrievals);
                compenQFilter = new QFilter("id", "in", compenList);
            } else {
                compenQFilter = new QFilter("id", "=", 0L);
            }
            // Unlike the overtime type branches, this adds to the existing custom filters instead
            // of replacing them.
            beforeF7SelectEvent.addCustomQFilter(compenQFilter);
            return;
        }

        if (HRStringUtils.equals(key, "attfilebasef7")) {
            //申请方式为"0"时不按组织过滤考勤档案
            String applyRadio = this.getModel().getDataEntity(true).getString("applytyperadio");

            // Apply mode "0" leaves the attendance file lookup without an organization filter.
            if (BillApplyTypeEnum.SELF.getCode().equals(applyRadio)) {
                return;
            }

            // The organization filter is added only when an organization is set; otherwise the
            // lookup stays unfiltered.
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (null != org) {
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("org.id", "=", org.get("id")));
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        int[] rowIndexs = args.getRowIndexs();
        String entryName = args.getEntryProp().getName();
        // Only deletions in the OT_SC and OT_SD entries are guarded; other entries delete freely.
        if (!HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getCode(), entryName) && !HRStringUtils.equals(OtApplyTypeEnum.OT_SD.getCode(), entryName)) {
            return;
        }

        DynamicObjectCollection entry = getModel().getEntryEntity(entryName);
        String applyType = (String) getModel().getValue("otapplytype");
        String choseType = "";
        // choseType ends up equal to applyType only when the type is the OT_SC or OT_SD number;
        // for any other type it stays empty and no guard applies.
        choseType = OtApplyTypeEnum.OT_SC.getNum().equals(applyType) ? OtApplyTypeEnum.OT_SC.getNum() : choseType;
        choseType = OtApplyTypeEnum.OT_SD.getNum().equals(applyType) ? OtApplyTypeEnum.OT_SD.getNum() : choseType;
        // Example: an entry with 2 rows and 2 selected indices would become empty, so the delete
        // is cancelled with a keep-at-least-one tip.
        if (HRStringUtils.equals(choseType, applyType) && entry.size() == rowIndexs.length) {
            getView().showTipNotification(OTKdStringHelper.keepAtLeastOne());
            args.setCancel(true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        // Nothing to lock when no rows were actually added.
        if (event.getRowDataEntities() == null || event.getRowDataEntities().length <= 0) {
            return;
        }

        if (OtApplyTypeEnum.OT_SC.getCode().equals(event.getEntryProp().getName())) {
            // Only the first added row's compensation field is locked, matching the per-row
            // locking done in afterBindData.
            this.getView().setEnable(Boolean.FALSE, event.getRowDataEntities()[0].getRowIndex(), "compentype");
        } else if (OtApplyTypeEnum.OT_SD.getCode().equals(event.getEntryProp().getName())) {
            this.getView().setEnable(Boolean.FALSE, event.getRowDataEntities()[0].getRowIndex(), "compentyped");
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs event) {
        // Removing a row can change which policy applies, so the display is refreshed.
        handlePolicy();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // If the attendance file check fails, the method returns without copying the operating
        // user onto the operation options.
        if (!WTCBaseBillCommon.verifyAttFileExist(args, getView())) {
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        // Copies the page's user onto the operation option so the operation's server side knows
        // who ran it.
        BillUnifyService.setOptionUserId(getView(), source.getOption());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Helper and display fields whose edits should not trigger an unsaved-changes prompt;
        // repeated names collapse in the set.
        Set<String> unNotify = Sets.newHashSet("avoidscdelete",
                "avoidsddelete",
                "scmobileentryfield",
                "billentryname_long",
                "sdmobileentryfield",
                "billentryname_seg",
                "dutydate",
                "intottime",
                "ottime",
                "otdstarttime",
                "otdendtime",
                "otdutydate",
                "overworktypes",
                "startdate",
                "enddate",
                "vatime",
                "overworktypes",
                "vatimetext"
        );
        DynamicObject billDy = this.getModel().getDataEntity(true);
        DataEntityState mainDataEntityState = billDy.getDataEntityState();
        DataEntityPropertyCollection mainProperties = billDy.getDataEntityType().getProperties();
        // The property index is used as the state index, which relies on getProperties following
        // the same order as the flags.
        for (int i = 0; i < mainProperties.size(); i++) {
            IDataEntityProperty iDataEntityProperty = mainProperties.get(i);
            String name = iDataEntityProperty.getName();
            if (unNotify.contains(name)) {
                // Clearing the business change flag here means super.beforeClosed no longer sees
                // these fields as edited.
                mainDataEntityState.setBizChanged(i, false);
            }
        }

        // Only OT_SD entry rows are cleared; changes to fields in OT_SC rows still count as edits.
        DynamicObjectCollection sdEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode());
        for (DynamicObject sdEntry : sdEntries) {
            DataEntityState dataEntityState = sdEntry.getDataEntityState();
            DataEntityPropertyCollection properties = sdEntry.getDataEntityType().getProperties();
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty iDataEntityProperty = properties.get(i);
                String name = iDataEntityProperty.getName();
                if (unNotify.contains(name)) {
                    dataEntityState.setBizChanged(i, false);
                }
            }
        }

        // The parent runs last, so its unsaved-changes check sees the cleared flags.
        super.beforeClosed(event);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result skips the follow-up, so no change bill is opened for a failed
        // change.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // After a successful "change" operation, a new change bill is opened for the current
        // bill's id.
        if ("change".equals(operateKey)) {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            long id = dataEntity.getLong("id");
            OTApplyBillCommon.openNewChange(id, this.getView(), null);
        }
    }
}
