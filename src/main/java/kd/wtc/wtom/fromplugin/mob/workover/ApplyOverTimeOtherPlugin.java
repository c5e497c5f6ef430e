/*
 * Runs the mobile overtime application form, in which one person's overtime is entered either as
 * segment rows in the "sdentry" card entry or as a long-period entry driven by picked dates. UI
 * events (clicks, F7 selections, property changes) route into the shared MobOverworkBusiness
 * singleton and the OTApplyBill*Common helpers, which recompute rows, headers and totals. Pop-ups
 * such as the type picker, date picker, person picker and org list are opened with close-callback
 * ids, and closedCallBack writes their results back into the model. Page-cache keys "otherFilters"
 * and "org" carry state between the org confirm dialog, the org list and propertyChanged. Save and
 * submit are checked for empty overtime data first and afterwards open the
 * "wtom_otapplyotherdetail" page.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.time.LocalDate;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.ComComponentsHelper;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.components.TypeSelCusStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.mob.MobOverworkBusiness;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillScCommon;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillSdCommon;

/**
 * 移动端其它申请（ot）
 */
public final class ApplyOverTimeOtherPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(ApplyOverTimeOtherPlugin.class);
    /**
     * True while a segment type or start/end date change runs dutyInfoChange; the "otdutydate"
     * changes it makes are skipped so the same row is not recomputed twice.
     */
    private boolean standardDutyDateChange = false;
    /**
     * Shared business helper taken from its singleton in the constructor; almost every UI reaction
     * in this form delegates to it.
     */
    private MobOverworkBusiness overworkBusiness;

    public ApplyOverTimeOtherPlugin() {
        super();
        this.overworkBusiness = MobOverworkBusiness.getInstance();
    }

    /**
     * Delegates pre-open handling to the common mobile service before the form is built.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        MobileCommonServiceHelper.getInstance().preOpenForm(args);
    }

    /**
     * Registers click listeners on the two delete icons, the add-row panel, the date panel, the
     * two type panels and the person panel, and F7 listeners on the person and org fields. Without these registrations,
     * click and beforeF7Select would never see those keys.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Vector vectorSeg = this.getControl("vectorap_seg");
        vectorSeg.addClickListener(this);
        Vector vectorLong = this.getControl("vectorap_long");
        vectorLong.addClickListener(this);
        Container container = this.getControl("addentryflex");
        container.addClickListener(this);
        Container dateFlex = this.getControl("flexpanelapdate");
        dateFlex.addClickListener(this);
        Container containerType = this.getControl("cardentryflextype");
        containerType.addClickListener(this);
        Container containerTypeLong = this.getControl("cardentryflextype_long");
        containerTypeLong.addClickListener(this);
        Container personFlex = this.getControl("selectpersonflex");
        personFlex.addClickListener(this);
        // The person F7 is null-checked because the control may be absent from this layout; the
        // org F7 is used without a check.
        BasedataEdit attFileEdit = this.getView().getControl("attfilebasef7");
        if (attFileEdit != null) {
            attFileEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Replaces both F7 lookups with custom flows. For "org", the standard list is cancelled and a
     * confirm dialog asks whether switching org may clear the bill. For the person F7, the custom
     * person picker is opened instead.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(fieldName, "org")) {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // The standard F7's filters are stored in the page cache as text so the org list
            // opened later in confirmCallBack can reuse them.
            Object otherFilters = formShowParameter.getCustomParams().get("_otherFilters_");
            getView().getPageCache().put("otherFilters", otherFilters.toString());
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("changeOrg", this);
            getView().showConfirm(ResManager.loadKDString("切换组织将清除单据信息，是否确认？", "ApplyOverTimeBillPlugin_8",
                            "wtc-wtom-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
            // Cancelling here stops the built-in org list; the org list is opened only after the
            // user confirms with Yes.
            beforeF7SelectEvent.setCancel(true);
        } else if ("attfilebasef7".equals(fieldName)) {
            this.openSelectEmployee();
        }

    }

    /**
     * Dispatches clicks by control key. Deletes go through a confirm dialog whose callback id
     * equals the control key, so confirmCallBack can tell segment and long deletes apart.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "vectorap_seg":
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("vectorap_seg", this);
                getView().showConfirm(
                        ResManager.loadKDString("确认删除当前加班？", "ApplyOverTimeBillPlugin_0", "wtc-wtom-formplugin",
                                new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
                break;
            case "vectorap_long":
                ConfirmCallBackListener confirmCallBackListenerlong = new ConfirmCallBackListener("vectorap_long",
                        this);
                getView().showConfirm(
                        ResManager.loadKDString("确认删除当前加班？", "ApplyOverTimeBillPlugin_0", "wtc-wtom-formplugin",
                                new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListenerlong);
                break;
            case "addentryflex":
                // checkEntitySize is true exactly when "sdentry" already has 10 rows, so the 11th
                // add is refused with a tip and no row is created.
                if (this.checkEntitySize()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("每次最多添加10条数据。", "ApplyOverTimeBillPlugin_1",
                                    "wtc-wtom-formplugin", new Object[0]));
                    return;
                }
                // One empty row is appended, then the segment card headers are redrawn so the new
                // card shows its header.
                this.getView().getModel().batchCreateNewEntryRow("sdentry", 1);
                overworkBusiness.showEntryCardHeader(this.getView(), "_seg");
                break;
            case "flexpanelapdate":
                this.openMultiSelectDate();
                break;
            case "cardentryflextype":
                // The overtime type list depends on the chosen person, so the picker is refused
                // until "attfile" is set.
                if (this.getModel().getValue("attfile") == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择人员", "ApplyOverTimeBillPlugin_2", "wtc-wtom-formplugin",
                                    new Object[0]));
                    return;
                }
                CardEntry cardEntry = this.getView().getControl(OtApplyTypeEnum.OT_SD.getCode());
                // focusRow stays -1 when the card entry or its state is missing; the helpers then
                // receive -1 as the row.
                int focusRow = -1;
                if (cardEntry != null && cardEntry.getEntryState() != null) {
                    focusRow = cardEntry.getEntryState().getFocusRow();
                }
                // Uses the date of the focused row as the query date; when it is null the set
                // stays empty and the type query runs with no date.
                LocalDate localDate =
                        OTApplyBillCommonService.getInstance().selectedEntryTime(this.getView(), focusRow);
                Set<LocalDate> queryDate = new HashSet<>(16);
                if (localDate != null) {
                    queryDate.add(localDate);
                }
                List<Map<String, String>> params = overworkBusiness.queryOverworkType(this.getView(), queryDate,
                        focusRow);
                // An empty type list ends the click with a tip instead of opening an empty picker.
                if (params.isEmpty()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("无加班类型数据。", "ApplyOverTimeBillPlugin_3", "wtc-wtom-formplugin",
                                    new Object[0]));
                    return;
                }
                // The picked type comes back through closedCallBack under "callback_ottype".
                ComComponentsHelper.getInstance()
                        .openTypePage(this.getView(), ResManager.loadKDString("请选择", "ApplyOverTimeBillPlugin_4",
                                "wtc-wtom-formplugin", new Object[0]), TypeSelCusStyleEnum.OT.getEvent(), params,
                                new CloseCallBack(this, "callback_ottype"));
                break;
            // Same flow as the segment branch, but it reads focus from the long-period card entry.
            // It returns through the same "callback_ottype" id, so setOtType handles both modes.
            case "cardentryflextype_long":
                if (this.getModel().getValue("attfile") == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择人员", "ApplyOverTimeBillPlugin_2", "wtc-wtom-formplugin",
                                    new Object[0]));
                    return;
                }
                CardEntry cardEntrySc = this.getView().getControl(OtApplyTypeEnum.OT_SC.getCode());
                int focusRowSc = -1;
                if (cardEntrySc != null && cardEntrySc.getEntryState() != null) {
                    focusRowSc = cardEntrySc.getEntryState().getFocusRow();
                }
                LocalDate localDateSc =
                        OTApplyBillCommonService.getInstance().selectedEntryTime(this.getView(), focusRowSc);
                Set<LocalDate> queryDateSc = new HashSet<>(16);
                if (localDateSc != null) {
                    queryDateSc.add(localDateSc);
                }
                List<Map<String, String>> paramsLong = overworkBusiness.queryOverworkType(this.getView(), queryDateSc,
                        focusRowSc);
                if (paramsLong.isEmpty()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("无加班类型数据。", "ApplyOverTimeBillPlugin_3", "wtc-wtom-formplugin",
                                    new Object[0]));
                    return;
                }
                ComComponentsHelper.getInstance()
                        .openTypePage(this.getView(), ResManager.loadKDString("请选择", "ApplyOverTimeBillPlugin_5",
                                        "wtc-wtom-formplugin", new Object[0]), TypeSelCusStyleEnum.OT.getEvent(),
                                paramsLong,
                                new CloseCallBack(this, "callback_ottype"));
                break;
            case "selectpersonflex":
                this.openSelectEmployee();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the segment entry holds exactly 10 rows; a null entry or any other
     * size returns false.
     */
    private boolean checkEntitySize() {
        DynamicObjectCollection sdEntity = this.getModel().getEntryEntity("sdentry");
        if (sdEntity != null && sdEntity.size() == 10) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only on Yes. A segment delete removes the row, redraws headers and recomputes segment
     * totals. A long delete also passes the deleted date text to setTotalDate before the long
     * totals are recomputed. Confirming an org change opens the org list.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result) && "vectorap_seg".equals(messageBoxClosedEvent.getCallBackId())) {
            overworkBusiness.deleteEntry(this.getView(), "_seg");
            overworkBusiness.showEntryCardHeader(this.getView(), "_seg");
            overworkBusiness.setTotelDate(this.getView());
        } else if (MessageBoxResult.Yes.equals(result) && "vectorap_long".equals(messageBoxClosedEvent.getCallBackId())) {
            String delDateStr = overworkBusiness.deleteEntry(this.getView(), "_long");
            overworkBusiness.showEntryCardHeader(this.getView(), "_long");
            overworkBusiness.setTotalDate(this.getView(), delDateStr);
            overworkBusiness.setTotelDateLong(this.getView());
        } else if (MessageBoxResult.Yes.equals(result) && "changeOrg".equals(messageBoxClosedEvent.getCallBackId())) {
            // The org list opens as a floating mobile page captioned as the attendance management
            // org. Its close result arrives in closedCallBack as "orgchange".
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setLocate(false);
            showParameter.setDebugModel(false);
            showParameter.setFormId("bos_mobileorglist");
            showParameter.getOpenStyle().setNoSwitchFocus(false);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setClientShowType(ShowType.Floating);
            CloseCallBack closeCallBack = new CloseCallBack(this, "orgchange");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(ResManager.loadKDString("考勤管理组织", "ApplyOverTimeBillPlugin_9",
                    "wtc-wtom-formplugin", new Object[0]));
            showParameter.setShowTitle(true);
            showParameter.setShowClose(true);
            // Reads the filters cached in beforeF7Select and turns them into the org list's custom
            // params, so the list is filtered the same way as the cancelled standard F7.
            String otherFilters = getView().getPageCache().get("otherFilters");
            showParameter.setCustomParams(
                    MobileCommonServiceHelper.getInstance().generateMobOrgSelectParam(otherFilters));
            getView().showForm(showParameter);
        }
    }

    /**
     * After data binding, an existing bill has its apply-type layout restored and its totals
     * recomputed for the stored mode. A bill opened from workflow has person selection disabled
     * and hidden.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        Long id = (Long) this.getModel().getValue("id");
        // A bill counts as new only if the form opened in ADDNEW status and its id is null or 0.
        // Example: ADDNEW with id 1234 is treated as existing and gets its totals rebuilt.
        boolean isNew = getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                &&
                (id == null || id == 0);
        if (!isNew) {
            overworkBusiness.initApplyType(this.getView());
            String value = (String) this.getView().getModel().getValue("otapplytype");
            // Apply type "1" is the segment mode and needs only segment totals. Any other value
            // uses long-period totals plus the selected-date display, and also hides
            // "flexpanelap71".
            if (HRStringUtils.equals(value, OtApplyTypeEnum.OT_SD.getNum())) {
                overworkBusiness.setTotelDate(this.getView());
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelapsel"});
            } else {
                overworkBusiness.setTotelDateLong(this.getView());
                overworkBusiness.setSelectedoverdate(this.getView());
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelapsel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap71"});
            }
        }
        // The radio default of 1 is set every time the form binds, then the dirty flag is cleared
        // after the layout rebuild.
        this.getModel().setValue("applytyperadio", 1);
        this.getModel().setDataChanged(false);

        // When the form comes from workflow, the person field and "flexpanelap8" are disabled and
        // "flexpeople" is hidden, so the applicant cannot change.
        if (BillCommonService.getInstance().sourceWF(this.getView())) {
            LOG.info("ApplyOverTimeOtherPlugin from wf ");
            this.getView().setEnable(Boolean.FALSE, new String[]{"attfilebasef7", "flexpanelap8"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpeople"});
        }
    }

    /**
     * Only a bill with an empty bill number gets the default person selection and apply-type
     * layout. A bill that already has a number keeps its data.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        String value = (String) getView().getModel().getValue("billno");
        if (value.isEmpty()) {
            overworkBusiness.initOverworkPersonseleOther(this.getView());
            overworkBusiness.initApplyType(this.getView());
        }
    }

    /**
     * Reacts to field edits by row. getRowIndex reads only the first change, and row -1 makes the
     * row-based branches return without recomputing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        Integer changeIndex = getRowIndex(args);
        OTApplyBillScCommon common = new OTApplyBillScCommon();
        switch (name) {
            // Switching apply type rebuilds the layout and blanks the total-time label, since the
            // old total belongs to the other mode.
            case "otapplytype":
                overworkBusiness.initApplyType(this.getView());
                Label totalTime = this.getView().getControl("totaltime");
                totalTime.setText("");
                break;
            case "otstartdate":
            case "otenddate":
                // When setting the type after a date change reports a type change, the case stops
                // here. Otherwise it falls through into the "sdottype" handling and recomputes the
                // duty info for the row.
                boolean typeChange = OTApplyBillCommonService.getInstance().setTypeAfterChoseDate(this.getView(), changeIndex);
                if (typeChange) {
                    break;
                }
            case "sdottype":
                // 标记处理中，由此引起的班次日期变更不再重复处理
                standardDutyDateChange = true;
                dutyInfoChange(args);
                standardDutyDateChange = false;
                break;
            case "otdutydate":
                // 已标记时不处理班次日期
                if (standardDutyDateChange) {
                    break;
                }
                dutyInfoChange(args);
                break;
            case "otdate":
            case "scottype":
            // Long-period fields: a type change first refreshes the required-reason marker for the
            // row, then all three fields recompute the long row and totals.
            case "otdtime":
                if (name.equals("scottype")) {
                    // 校验加班原因
                    this.checkReason(changeIndex, "long");
                }
                if (changeIndex == -1) {
                    return;
                }
                // A duration under 60 blocks recomputation with a tip that the duration cannot be
                // 0. Example: otdtime 45 gives true and returns early; 90 continues; -1 is exempt.
                if (name.equals("otdtime") && this.checkTotime(changeIndex)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("申请时长不能为0。", "ApplyOverTimeBillPlugin_6", "wtc-wtom-formplugin",
                                    new Object[0]));
                    return;
                }
                // The row values are reset before the time pairs and type are recalculated, then
                // the long totals are summed again from the updated rows.
                common.resetScEntryVal(changeIndex, this.getView(), this.getModel());
                common.changeScEntryTimePairAndOtType(changeIndex, this.getView(), this.getModel());
                overworkBusiness.setTotelDateLong(this.getView());
                break;
            case "attfile":
                // Clearing the person does nothing. A new person is loaded, the person info panel
                // is shown, and existing overtime rows are cleared because they belonged to the
                // previous person.
                if (this.getModel().getValue("attfile") == null) {
                    return;
                }
                overworkBusiness.handleChangeAttFile(this.getView());
                this.setEmployeeInfo();
                overworkBusiness.cleanEndity(this.getView());
                break;
            case "org":
                // Only org changes made through the "orgchange" callback carry the cache flag;
                // other org changes, such as the initial load, leave the bill untouched.
                if (this.getPageCache().get("org") == null) {
                    return;
                }
                getModel().setValue("attfile", null);
                getModel().setValue("attfilebasef7", null);
                getModel().setValue("employee", null);
                getView().setVisible(Boolean.TRUE, new String[] {"flexpanelapsel"});
                overworkBusiness.cleanEndity(this.getView());
                // The flag is removed after clearing, so a later org change without the confirm
                // and org-list flow does not clear the bill again.
                getPageCache().put("org", null);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes one segment row after a type, date or duty-date change. It resets the row,
     * rebuilds time pairs and type from the change args, sums segment totals and finally refreshes
     * the row's required-reason marker.
     */
    private void dutyInfoChange(PropertyChangedArgs args) {
        Integer changeIndex = getRowIndex(args);
        if (changeIndex == -1) {
            return;
        }
        OTApplyBillSdCommon otApplyBillSdCommon = new OTApplyBillSdCommon();
        otApplyBillSdCommon.resetSdEntryVal(changeIndex, this.getView(), this.getModel());
        otApplyBillSdCommon.changeSdEntryTimePairAndOtType(args, this.getView(), this.getModel());
        overworkBusiness.setTotelDate(this.getView());
        this.checkReason(changeIndex, "msg");
    }

    /**
     * Shows "personinfo" only when the bill has a person. Loading the person then clears the dirty
     * flag, so selecting someone alone is not counted as a user edit.
     */
    private void setEmployeeInfo() {
        DynamicObject attfile = this.getModel().getDataEntity().getDynamicObject("attfile");
        LOG.info("ApplyOverTimeBillPlugin.setEmployeeInfo start :{}", attfile);
        if (attfile == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"personinfo"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"personinfo"});
            this.getModel().setDataChanged(false);
        }

        LOG.info("ApplyOverTimeBillPlugin.setEmployeeInfo end attfile:{}", attfile);
    }

    /**
     * The duration is read as an int and widened to long. -1 returns false; any other value below
     * 60 returns true, which the caller treats as an invalid zero duration.
     */
    private boolean checkTotime(int changeIndex) {
        long duration = (int) this.getModel().getValue("otdtime", changeIndex);
        if (duration == -1) {
            return false;
        } else {
            return duration < 60;
        }
    }

    /**
     * Before save or submit, checks the entry of the current apply type. It then records the
     * operating user on the operation option. "mob_deleteentry" is handed to the business helper,
     * which may cancel it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "save":
                String value = (String)this.getModel().getValue("otapplytype");
                if (HRStringUtils.equals(value, OtApplyTypeEnum.OT_SD.getNum())) {
                    DynamicObjectCollection sdEntry = this.getModel().getEntryEntity("sdentry");
                    for (DynamicObject dynamicObject : sdEntry) {
                        // Because && binds tighter than ||, a row counts as empty if it is null or
                        // if type, start and end are all null. One such row cancels the whole
                        // operation. An empty "sdentry" has nothing to loop over and passes.
                        boolean emptyRow = dynamicObject == null || dynamicObject.get("sdottype") == null
                                && dynamicObject.get("otstartdate") == null && dynamicObject.get("otenddate") == null;
                        if (emptyRow) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("加班信息不能为空。", "ApplyOverTimeBillPlugin_7",
                                            "wtc-wtom-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                } else if (HRStringUtils.equals(value, OtApplyTypeEnum.OT_SC.getNum())) {
                    // In long-period mode only a null or zero-size "scentry" blocks the operation;
                    // the content of its rows is not checked here.
                    DynamicObjectCollection scEntry = this.getModel().getEntryEntity("scentry");
                    if (scEntry == null || scEntry.size() == 0) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("加班信息不能为空。", "ApplyOverTimeBillPlugin_11",
                                        "wtc-wtom-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // Reached only when the checks passed, so a cancelled operation never gets the
                // user id set.
                BillUnifyService.setOptionUserId(getView(), source.getOption());
                break;
            case "mob_deleteentry":
                overworkBusiness.handleBeforeDeleteEntry(this.getView(), args, this);
                break;
            default:
                break;
        }
    }

    /**
     * After an entry add or delete, redraws the card headers for the entry named by the key
     * suffix. A successful submit or save suppresses the default message and opens the detail page
     * instead.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.startsWith("newentry_") || operateKey.startsWith("deleteentry")) {
            // The suffix is the text after the first underscore. Example: "newentry_seg" gives
            // "_seg", and "deleteentry_long" gives "_long".
            String suffix = "_" + operateKey.split("_")[1];
            overworkBusiness.showEntryCardHeader(this.getView(), suffix);
        } else if (HRStringUtils.equals("submit", operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                operationResult.setShowMessage(false);
                // After a successful submit the detail page opens and this form closes, so the
                // applicant cannot edit a submitted bill here.
                overworkBusiness.openSubmitPage(getView(), "wtom_otapplyotherdetail");
                this.getView().close();
            }
        } else if (HRStringUtils.equals("save", operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                operationResult.setShowMessage(false);
                // After a successful save the detail page opens for the saved id, and the employee
                // is passed under "employee_cache"; this form stays open.
                Map<String, Object> param = new HashMap<>(16);
                param.put("employee_cache", BillUnifyService.getEmployeeBoId(getView()));
                BillContainerService.getInstance()
                        .openDetailPageOfSave(getView(), "wtom_otapplyotherdetail",
                                this.getModel().getDataEntity().getLong("id"), param);
            }
        }
    }

    /**
     * Routes pop-up results by the action id given when each page was opened. The type pick, date
     * pick, person pick and org choice each write into the model and trigger the matching
     * recalculation.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "callback_ottype":
                // The same "callback_ottype" id serves both the segment and the long type picker;
                // setOtType receives the picked type map.
                Map<String, String> returnData = (Map<String, String>)event.getReturnData();
                overworkBusiness.setOtType(this.getView(), returnData);
                break;
            case "callback_selectdate":
                List<String> selectDates = (List<String>)event.getReturnData();
                // The dates are applied first, then the long totals are recomputed from them, and
                // then controls locked until a date is chosen are enabled.
                overworkBusiness.setSelectDates(this.getView(), selectDates);
                overworkBusiness.setTotelDateLong(this.getView());
                overworkBusiness.setEnableAfterSelectCustomDate(this.getView());
                break;
            case "back_personid":
                // Closing the person picker without a choice returns null and leaves the person as
                // it was.
                if (null != event.getReturnData()) {
                    returnData = (Map<String, String>)event.getReturnData();
                    overworkBusiness.setPersonName(this.getView(), returnData);
                }
                break;
            case "sumbitSuc":
                LOG.info("vaapply callback return");
                getView().invokeOperation("refresh");
                break;
            case "orgchange":
                LOG.info("vaapply callback return");
                // The cache flag must be in place before the org value changes, because the "org"
                // branch of propertyChanged clears the bill only when this key is present.
                getPageCache().put("org", "org");
                // Writes the primary key of the first selected org row, or null when nothing was
                // selected.
                getModel().setValue("org", WTCCollectionIndexUtil
                        .getEleFromList((ListSelectedRowCollection)event.getReturnData(), 0).isPresent() ?
                        WTCCollectionIndexUtil
                                .getEleFromList((ListSelectedRowCollection)event.getReturnData(), 0)
                                .get().getPrimaryKeyValue() : null);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the floating multi-date picker for long-period overtime unless the helper shows a tip
     * and returns true. Earlier picks are passed as "chooseDate" only when the list is not empty.
     */
    private void openMultiSelectDate() {
        if (overworkBusiness.showTipMultiPeriodInOneDay(this.getView())) {
            return;
        }
        // 弹框选择加班日期
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_selectdate"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("wtom_overtimedate");
        List<String> params = overworkBusiness.getSelectedDateList(this.getView());
        if (CollectionUtils.isNotEmpty(params)) {
            showParameter.setCustomParam("chooseDate", params);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the floating person picker with "applytype" "1", plus the bill org's id when an org is
     * set, so candidates can be limited to it. The result returns as "back_personid".
     */
    private void openSelectEmployee() {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("wtbs_selectperson");
        showParameter.setCustomParam("applytype", BillApplyTypeEnum.OTHER.getCode());
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (null != org) {
            showParameter.setCustomParam("orgId", org.getLong("id"));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "back_personid"));
        this.getView().showForm(showParameter);
    }

    /**
     * Only the first ChangeData is used, so a batch change reports just its first row's index.
     */
    private static int getRowIndex(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        ChangeData changeData = changeSet[0];
        return changeData.getRowIndex();
    }

    /**
     * Runs the reason check for one row. When it fails, the reason field becomes required and the
     * row's marker is shown; when it passes, the marker is hidden. The flag chooses the long
     * fields ("otreson", "isrequiredlong" on scentry) or the segment ones ("otresond",
     * "isrequiredmsg" on sdentry).
     */
    private void checkReason(Integer changeIndex, String flag) {
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
        unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
        unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
        unifyBillApplyAttr.setAttFileF7AuthEntity(getView().getEntityId());
        unifyBillApplyAttr.setOpKey("save");
        unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
        // The auth attributes point the helper at the person F7 and this entity with the save
        // operation key. The helper is built on the full data entity, including lazily loaded
        // parts, for the changed row.
        OTBillHelper otBillHelper = new OTBillHelper(this.getModel().getDataEntity(true), changeIndex, unifyBillApplyAttr);
        BillCheckResult result = otBillHelper.checkEntry(OTCheckTypeEnum.REASON, this.getModel().getDataEntity(), changeIndex);
        // The required-input flag is only ever set to true here; a passing check hides the row
        // marker but does not reset the field's required state.
        if (!result.isVerifyResult()) {
            if ("long".equals(flag)) {
                FieldEdit fieldEdit = this.getView().getControl("otreson");
                fieldEdit.setMustInput(true);
                CardEntry cardEntry = this.getView().getControl("scentry");
                cardEntry.setChildVisible(true, changeIndex, new String[]{"isrequiredlong"});
            } else {
                FieldEdit fieldEdit = this.getView().getControl("otresond");
                fieldEdit.setMustInput(true);
                CardEntry cardEntry = this.getView().getControl("sdentry");
                cardEntry.setChildVisible(true, changeIndex, new String[]{"isrequiredmsg"});
            }

        } else if ("long".equals(flag)) {
            CardEntry cardEntry = this.getView().getControl("scentry");
            cardEntry.setChildVisible(false, changeIndex, new String[]{"isrequiredlong"});
        } else {
            CardEntry cardEntry = this.getView().getControl("sdentry");
            cardEntry.setChildVisible(false, changeIndex, new String[]{"isrequiredmsg"});
        }
    }
}
