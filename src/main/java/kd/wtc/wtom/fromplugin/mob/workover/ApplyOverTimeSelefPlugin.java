/*
 * Drives a mobile overtime self-declaration form by reacting to clicks, field changes, dialog
 * results and save or submit, and hands most entry work to the shared MobOverworkBusiness
 * singleton and the Sd/Sc common helpers. Two entry layouts are handled side by side:
 * standard-shift rows in sdentry (suffix _seg) and long-term-shift rows in scentry (suffix _long),
 * and the otapplytype value picks the layout. Pop-up pages for overtime type, dates and person are
 * opened from click or F7 and report back through closedCallBack under the action ids
 * 'callback_ottype', 'callback_selectdate' and 'back_personid'. Save and submit are checked in
 * beforeDoOperation, then afterDoOperation sends the user on to a detail or submit page.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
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
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.ComComponentsHelper;
import kd.wtc.wtbs.common.components.TypeSelCusStyleEnum;
import kd.wtc.wtbs.common.enums.CalendarChooseTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.OTBillStyleService;
import kd.wtc.wtom.business.mob.MobOverworkBusiness;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillScCommon;
import kd.wtc.wtom.fromplugin.web.otapplybill.OTApplyBillSdCommon;

/**
 * @Description: 移动端自主申报单处理插件
 */
public final class ApplyOverTimeSelefPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(ApplyOverTimeSelefPlugin.class);

    /**
     * 移动端加班申报单业务处理类
     */
    private final MobOverworkBusiness overworkBusiness = MobOverworkBusiness.getInstance();

    /**
     * True while an sdottype change, or a start/end date change that falls through to it, is
     * handled. While it is true, propertyChanged skips otdutydate changes instead of calling
     * dutyInfoChange.
     */
    private boolean standardDutyDateChange = false;

    /**
     * Registers this plugin as click listener on the two delete vectors, the add-entry panel, the
     * date panel and the two type panels, so all those clicks arrive in click(). Only the person
     * F7 is null-checked; every other control is used directly after getControl.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //添加点击删除加班分录事件 (标准班制)
        Vector vectorSeg = this.getControl("vectorap_seg");
        vectorSeg.addClickListener(this);
        // 添加点击删除加班分录事件 (长期班制)
        Vector vectorLong = this.getControl("vectorap_long");
        vectorLong.addClickListener(this);
        //添加新增分录点击事件
        Container container = this.getControl("addentryflex");
        container.addClickListener(this);
        // 添加选择加班日期点击事件
        Container dateFlex = this.getControl("flexpanelapdate");
        dateFlex.addClickListener(this);
        // 添加加班类型点击事件 (标准班制)
        Container containerType = this.getControl("cardentryflextype");
        containerType.addClickListener(this);
        // 添加加班类型点击事件 (长期班制)
        Container containerTypeLong = this.getControl("cardentryflextype_long");
        containerTypeLong.addClickListener(this);
        // 注册选择人员
        BasedataEdit fieldEdit = this.getView().getControl("attfilebasef7");
        if (fieldEdit != null) {
            fieldEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 选择人员时打开人员选择界面
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For attfilebasef7 the custom person page is opened, and the chosen person comes back in
        // closedCallBack under 'back_personid'.
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if ("attfilebasef7".equals(fieldName)) {
            this.openSelectEmployee();
        }
    }

    /**
     * Dispatches on the clicked control's key. Delete clicks only ask for confirmation, and the
     * row is removed later in confirmCallBack, keyed by the same id. The two type branches are the
     * same except for the card entry they read the focused row from, and both return through
     * 'callback_ottype'.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "vectorap_seg":
                // The callback id equals the control key, so confirmCallBack can tell which
                // layout's row to delete.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("vectorap_seg", this);
                this.getView().showConfirm(ResManager.loadKDString("确认删除当前加班？", "ApplyOverTimeBillPlugin_0", "wtc-wtom-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                break;
            case "vectorap_long":
                ConfirmCallBackListener confirmCallBackListenerlong = new ConfirmCallBackListener("vectorap_long", this);
                this.getView().showConfirm(ResManager.loadKDString("确认删除当前加班？", "ApplyOverTimeBillPlugin_0", "wtc-wtom-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListenerlong);
                break;
            case "addentryflex":
                //最多只能添加10条数据
                if (checkEntitySize()) {
                    this.getView().showTipNotification(ResManager.loadKDString("每次最多添加10条数据。", "ApplyOverTimeBillPlugin_1", "wtc-wtom-formplugin"));
                    break;
                }
                this.getView().getModel().batchCreateNewEntryRow("sdentry", 1);
                this.overworkBusiness.showEntryCardHeader(this.getView(), "_seg");
                break;
            case "flexpanelapdate":
                openMultiSelectDate();
                break;
            case "cardentryflextype":
                // Overtime types are queried for the selected attendance file, so the branch stops
                // with a tip when none is set.
                if (this.getModel().getValue("attfile") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择人员", "ApplyOverTimeBillPlugin_2", "wtc-wtom-formplugin"));
                    break;
                }
                CardEntry cardEntry = this.getView().getControl(OtApplyTypeEnum.OT_SD.getCode());
                // -1 stands for no focused row, used when the card entry or its state is missing.
                // It is passed unchanged to the date lookup and to the type query.
                int focusRow = -1;
                if (cardEntry != null && cardEntry.getEntryState() != null) {
                    focusRow = cardEntry.getEntryState().getFocusRow();
                }
                LocalDate localDate = OTApplyBillCommonService.getInstance().selectedEntryTime(this.getView(), focusRow);
                // Only the focused row's date is queried. When no date is found the set stays
                // empty and is still passed on.
                Set<LocalDate> queryDate = new HashSet<>(16);
                if (localDate != null) {
                    queryDate.add(localDate);
                }

                List<Map<String, String>> params = this.overworkBusiness.queryOverworkType(this.getView(), queryDate, focusRow);
                // An empty result stops the branch with a tip, and no type page is opened.
                if (params.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无加班类型数据。", "ApplyOverTimeBillPlugin_3", "wtc-wtom-formplugin"));
                    break;
                }
                // 打开加班类型选择页面
                ComComponentsHelper.getInstance().openTypePage(this.getView(), ResManager.loadKDString("请选择", "ApplyOverTimeBillPlugin_4", "wtc-wtom-formplugin"), TypeSelCusStyleEnum.OT.getEvent(), params, new CloseCallBack(this, "callback_ottype"));
                break;
            case "cardentryflextype_long":
                if (this.getModel().getValue("attfile") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择人员", "ApplyOverTimeBillPlugin_2", "wtc-wtom-formplugin"));
                    break;
                }
                // Same flow as the standard branch, but the focused row comes from the long-term
                // card entry.
                CardEntry cardEntrySc = this.getView().getControl(OtApplyTypeEnum.OT_SC.getCode());
                int focusRowSc = -1;
                if (cardEntrySc != null && cardEntrySc.getEntryState() != null) {
                    focusRowSc = cardEntrySc.getEntryState().getFocusRow();
                }
                LocalDate localDateSc = OTApplyBillCommonService.getInstance().selectedEntryTime(this.getView(), focusRowSc);
                Set<LocalDate> queryDateSc = new HashSet<>(16);
                if (localDateSc != null) {
                    queryDateSc.add(localDateSc);
                }

                List<Map<String, String>> paramsLong = overworkBusiness.queryOverworkType(this.getView(), queryDateSc, focusRowSc);
                if (paramsLong.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无加班类型数据。", "ApplyOverTimeBillPlugin_3", "wtc-wtom-formplugin"));
                    break;
                }
                // 打开加班类型选择页面
                ComComponentsHelper.getInstance().openTypePage(this.getView(), ResManager.loadKDString("请选择", "ApplyOverTimeBillPlugin_5", "wtc-wtom-formplugin"), TypeSelCusStyleEnum.OT.getEvent(), paramsLong, new CloseCallBack(this, "callback_ottype"));
                break;
            default:
                break;
        }
    }

    /**
     * 选择人员
     */
    private void openSelectEmployee() {
        // Shows the person page as a floating mobile form with the custom parameter applytype set
        // to '0'.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 表单id
        showParameter.setFormId("wtbs_selectperson");
        showParameter.setCustomParam("applytype", BillApplyTypeEnum.SELF.getCode());
        // 设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "back_personid");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * A null collection counts as not full. Example: 9 rows gives false, so one more row may be
     * added; 10 rows gives true and the add is refused.
     */
    private boolean checkEntitySize() {
        DynamicObjectCollection sdEntity = this.getModel().getEntryEntity("sdentry");
        if (sdEntity != null && sdEntity.size() == 10) {
            return true;
        }
        return false;
    }


    /**
     * Acts only on a Yes result carrying one of the two delete ids. The steps run in order: the
     * focused row is removed first, then the headers are renumbered and the totals are rebuilt
     * from the rows that remain. For the long-term layout, deleteEntry returns the removed row's
     * date string, and setTotalDate uses it to update the chosen overtime dates before
     * setTotelDateLong recomputes the totals.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result) && "vectorap_seg".equals(messageBoxClosedEvent.getCallBackId())) {
            //删除当前分录
            this.overworkBusiness.deleteEntry(this.getView(), "_seg");
            //设置分录标题
            this.overworkBusiness.showEntryCardHeader(this.getView(), "_seg");
            //设置申请时间汇总插件
            this.overworkBusiness.setTotelDate(this.getView());
        } else if (MessageBoxResult.Yes.equals(result) && "vectorap_long".equals(messageBoxClosedEvent.getCallBackId())) {
            //删除当前分录
            String delDateStr = this.overworkBusiness.deleteEntry(this.getView(), "_long");
            //设置分录标题
            this.overworkBusiness.showEntryCardHeader(this.getView(), "_long");
            // 给已选择加班日期赋值
            this.overworkBusiness.setTotalDate(this.getView(), delDateStr);
            // 设置申请时间汇总插件
            this.overworkBusiness.setTotelDateLong(this.getView());

        }
    }

    /**
     * Existing bills get their apply type restored and their layout's totals shown, with the
     * explanation button hidden. The long-term layout also highlights the chosen dates and hides
     * flexpanelap71. For new bills, the detail-entry panels are hidden when single-declaration
     * style is on for the data entity and shown when it is off.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        Long id = (Long) this.getModel().getValue("id");
        // Example: ADDNEW status with id 0 gives isNew true; ADDNEW with id 123, or any other
        // status, gives false.
        boolean isNew = this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                && (id == null || id == 0);
        // 判断是否开启单次申报
        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(this.getModel().getDataEntity(true));
        if (!isNew) {
            this.overworkBusiness.initApplyType(this.getView());
            String value = (String) this.getView().getModel().getValue("otapplytype");
            //如果是标准班制，则隐藏添加加班说明按钮
            if (HRStringUtils.equals(value, OtApplyTypeEnum.OT_SD.getNum())) {
                //设置申请时间汇总插件
                this.overworkBusiness.setTotelDate(this.getView());
                this.getView().setVisible(Boolean.FALSE, "labelapsel");
            } else {
                //设置申请时间汇总插件及选择加班说明按钮的可见性
                this.overworkBusiness.setTotelDateLong(this.getView());
                // 选择区间内的日期加背景色
                this.overworkBusiness.setSelectedoverdate(this.getView());
                this.getView().setVisible(Boolean.FALSE, "labelapsel");
                this.getView().setVisible(Boolean.FALSE, "flexpanelap71");
            }
        } else {
            //如果是开启单次申报 则隐藏明细录入面板
            if (openSingleStyle) {
                this.getView().setVisible(Boolean.FALSE, "addentryflex");
                this.getView().setVisible(Boolean.FALSE, "flexpanelap10");
            } else {
                this.getView().setVisible(Boolean.TRUE, "addentryflex");
                this.getView().setVisible(Boolean.TRUE, "flexpanelap10");
            }
        }
        // Clears the model's changed flag after the setup above, the applytyperadio value
        // included.
        this.getModel().setValue("applytyperadio", 0);
        this.getModel().setDataChanged(false);
        //工作流过来查询，禁用人员选择
        if (BillCommonService.getInstance().sourceWF(this.getView())) {
            LOG.info("ApplyOverTimeSelefPlugin from wf");
            this.getView().setEnable(Boolean.FALSE, "attfilebasef7", "flexpanelap8");
            this.getView().setVisible(Boolean.FALSE, "flexpeople");
        }
    }

    /**
     * The initialisation below runs only when billno is empty. When no attendance file results, it
     * shows the error text for the current employee, hides the entry, date and attachment panels,
     * and returns before the schedule check. Otherwise it sets the default apply type, copies the
     * file's org, and may switch the bill to single style.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        String value = (String) this.getView().getModel().getValue("billno");
        if (value.isEmpty()) {
            // 初始化人员信息
            this.overworkBusiness.initOverworkPersonsele(this.getView());
            //判断是不是有员工信息
            if (this.getView().getModel().getValue("attfilebasef7") == null) {
                Long employeeId = BillUnifyService.getEmployeeBoId(this.getView());
                String errMsg = BillUnifyService.checkAttFileEmptyErrorMsg(employeeId);
                this.getView().showTipNotification(errMsg);
                this.getView().setVisible(Boolean.FALSE, "entryflex_seg", "flexpanelap3", "flexpanelapdate", "addentryflex",
                        "addentryflex", "entryflex_long", "flexpanelap10", "attachflex");
                return;
            }
            //设置默认申报类型(标准班制)
            this.overworkBusiness.initApplyType(this.getView());
            //功能描述:默认发起归属组织
            DynamicObject attFileV = getModel().getDataEntity().getDynamicObject("attfilebasef7");
            if (attFileV != null) {
                // Copies the org reference of the selected attendance file onto the bill's org
                // field. Without a file object, org keeps its value.
                getModel().setValue("org", attFileV.get("org"));
            }

            //如果是单次申报单，并且开启了单次申报
            if (BillApplyTypeEnum.SELF.getCode().equals(this.getModel().getValue("applytyperadio")) && BillStyleService.getInstance().sysSingleStyle(this.getView())) {
                getModel().setValue("billstyle", BillOpenStyleEnum.SINGLE.getCode());
            }
        }

        //检查考勤人员要有排班
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Builds the same authorization attributes as checkReason (app id, the attfilebasef7
        // field, the entity id, the 'save' op key) and asks OTBillHelper whether the attendance
        // file has a schedule. Failure messages are joined with the common symbol into one tip,
        // and creation still goes on.
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
        unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
        unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
        unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
        unifyBillApplyAttr.setOpKey("save");
        unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
        OTBillHelper helper = new OTBillHelper(new DynamicObject[] {dataEntity}, unifyBillApplyAttr);
        BillCheckResult billCheckResult = helper.checkHaveAttFileHavePlan(dataEntity);
        if (!billCheckResult.isVerifyResult()) {
            this.getView().showTipNotification(String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), billCheckResult.getMsg()));
        }

    }

    /**
     * Routes field changes by property name, using the row index of the first change. The
     * otstartdate and otenddate cases fall through into sdottype when setTypeAfterChoseDate
     * returns false, so a date change that did not already change the type is handled like a type
     * change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        final String name = args.getProperty().getName();
        // 监控变化行下标
        Integer changeIndex = getRowIndex(args);
        // 实例化长期班制加班类型公共类；
        OTApplyBillScCommon otApplyBillScCommon = new OTApplyBillScCommon();
        // 变化字段
        switch (name) {
            // Switching the layout re-initialises the apply type and blanks the total-time label.
            case "otapplytype":
                //设置默认申报类型(标准班制)
                this.overworkBusiness.initApplyType(this.getView());
                Label totalTime = this.getView().getControl("totaltime");
                totalTime.setText("");
                break;
            // 监控申请日期变化
            case "otstartdate":
            case "otenddate":
                boolean typeChange = OTApplyBillCommonService.getInstance().setTypeAfterChoseDate(this.getView(), changeIndex);
                if (typeChange) {
                    break;
                }
                // 监控是否值班变化
            case "sdottype":
                // The flag is set while dutyInfoChange runs, so the otdutydate change it makes
                // itself is skipped.
                standardDutyDateChange = true;
                dutyInfoChange(args);
                standardDutyDateChange = false;
                break;
            case "otdutydate":
                // otdutydate is handled on its own unless a sdottype or date change is being
                // processed by this plugin.
                if (standardDutyDateChange){
                    break;
                }
                dutyInfoChange(args);
                break;
            case "otdate":
            case "scottype":
            case "otdtime":
                // The long-term fields share one path. Only a scottype change rechecks whether an
                // explanation is required, and that check runs before the row index test.
                if (name.equals("scottype")) {
                    checkReason(changeIndex, "long");
                }
                // 如果index为-1说明 选择人发生变更
                if (changeIndex == -1) {
                    // A row index of -1 marks a non-entry change, such as a change of person, so
                    // no row-specific work is done.
                    return;
                }
                // 监控实际加班时长变化，如果小于60 提示
                if (name.equals("otdtime") && checkTotime(changeIndex)) {
                    this.getView().showTipNotification(ResManager.loadKDString("申请时长不能为0。", "ApplyOverTimeBillPlugin_6", "wtc-wtom-formplugin"));
                    return;
                }
                // The row is reset first, then its time pair and redundant type fields are
                // recomputed, and the long-term totals are refreshed last from the result.
                otApplyBillScCommon.resetScEntryVal(changeIndex, this.getView(), this.getModel());
                // 根据加班类型，改变申请起始时间，及冗余字段
                otApplyBillScCommon.changeScEntryTimePairAndOtType(changeIndex, this.getView(), this.getModel());
                //设置申请时间汇总插件
                this.overworkBusiness.setTotelDateLong(this.getView());
                break;
            case "attfile":
                // A cleared file is ignored. Otherwise the file change is handled, the person
                // panel is updated, and all entries are cleared through cleanEndity.
                if (this.getModel().getValue("attfile") == null) {
                    return;
                }
                //处理考勤档案变更
                overworkBusiness.handleChangeAttFile(getView());
                this.setEmployeeInfo();
                //清空分录数据
                this.overworkBusiness.cleanEndity(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Standard-layout counterpart of the long-term branch. It resets the changed sdentry row,
     * recomputes the row's time pair and type from the full change args, refreshes the standard
     * totals, and then runs the explanation check with flag 'msg'. A -1 row index stops it before
     * any change.
     */
    private void dutyInfoChange(PropertyChangedArgs args) {
        //标准班制处理类
        OTApplyBillSdCommon otApplyBillSdCommon = new OTApplyBillSdCommon();
        Integer changeIndex = getRowIndex(args);
        if (changeIndex == -1) {
            return;
        }
        otApplyBillSdCommon.resetSdEntryVal(changeIndex, getView(), getModel());
        // 根据标准班制加班类型,跨天，调整，标识，改变申请起始时间，及冗余字段
        otApplyBillSdCommon.changeSdEntryTimePairAndOtType(args, this.getView(), this.getModel());
        //设置申请时间汇总插件
        this.overworkBusiness.setTotelDate(this.getView());
        checkReason(changeIndex, "msg");
    }

    /**
     * 设置员工信息
     */
    private void setEmployeeInfo() {
        // Shows personinfo only when an attfile object is set, and in that case also clears the
        // model's changed flag. Both log lines print the same object, before and after the
        // visibility change.
        DynamicObject attfile = this.getModel().getDataEntity().getDynamicObject("attfile");
        LOG.info("ApplyOverTimeBillPlugin.setEmployeeInfo start attfile:{}", attfile);

        //设置人员信息可见性
        if (attfile == null) {
            this.getView().setVisible(Boolean.FALSE, "personinfo");
        } else {
            this.getView().setVisible(Boolean.TRUE, "personinfo");
            this.getModel().setDataChanged(false);
        }
        LOG.info("ApplyOverTimeBillPlugin.setEmployeeInfo end attfile:{}", attfile);
    }

    /**
     * 检查加班时长
     */
    private boolean checkTotime(int changeIndex) {
        // The stored value is cast to int and then widened to long. -1 means no duration and
        // returns false. Example: 30 gives true, 60 gives false.
        long duration = (int) this.getModel().getValue("otdtime", changeIndex);
        if (duration == -1L) {
            return false;
        }
        return duration < 60L;
    }


    /**
     * For save and submit, the single-declaration check runs first and cancels when required
     * fields are missing. Then the current layout's entry is checked, and on success the operating
     * user is recorded in the operation option. mob_deleteentry is passed to the business class
     * together with the args and this plugin.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "save":
                //开启单次申报时校验必填
                boolean singleCheck = checkBeforeSingle();
                if (!singleCheck) {
                    args.setCancel(true);
                    return;
                }

                String value = (String) this.getModel().getValue("otapplytype");
                //标准班制
                if (HRStringUtils.equals(value, OtApplyTypeEnum.OT_SD.getNum())) {
                    DynamicObjectCollection sdEntity = this.getModel().getEntryEntity("sdentry");
                    for (DynamicObject dynamicObject : sdEntity) {
                        // && binds tighter than ||, so a row fails only when it is null or when
                        // sdottype, otstartdate and otenddate are all null. Example: a row with
                        // only otstartdate set passes.
                        boolean info = dynamicObject == null || dynamicObject.get("sdottype") == null
                            && dynamicObject.get("otstartdate") == null
                            && dynamicObject.get("otenddate") == null;
                        if (info) {
                            this.getView().showErrorNotification(ResManager.loadKDString("加班信息不能为空。", "ApplyOverTimeBillPlugin_7", "wtc-wtom-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                    //长期班制
                } else if (HRStringUtils.equals(value, OtApplyTypeEnum.OT_SC.getNum())) {
                    // The long-term layout is refused only when scentry is null or has no rows.
                    // Its row contents are not checked here.
                    DynamicObjectCollection scEntity = this.getModel().getEntryEntity("scentry");
                    if (scEntity == null || scEntity.size() == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("加班信息不能为空。", "ApplyOverTimeSelefPlugin_0", "wtc-wtom-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                BillUnifyService.setOptionUserId(this.getView(), source.getOption());
                break;
            case "mob_deleteentry":
                overworkBusiness.handleBeforeDeleteEntry(getView(), args, this);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true with no checks when the entity type has no billstyle property or when single
     * style is off. With single style on, it reads the three fields of the current layout through
     * getValue without a row index and collects every empty one. For otdtime, -1 also counts as
     * empty. When otapplytype matches neither layout, nothing is collected.
     */
    private boolean checkBeforeSingle() {
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        Set<String> sdFieldType = Sets.newHashSet("sdottype", "otstartdate", "otenddate");
        Set<String> scFieldType = Sets.newHashSet("scottype", "otdate", "otdtime");
        List<String> unPassKey = new ArrayList<>(10);
        if (WTCCollections.isNotEmpty(properties) && properties.containsKey("billstyle")) {
            boolean style = BillStyleService.getInstance().isOpenSingleStyle(dataEntity);
            if (!style) {
                return true;
            }
            String applyType;
            IDataModel model = this.getView().getModel();
            applyType = (String) model.getValue("otapplytype");
            if (OtApplyTypeEnum.OT_SD.getNum().equals(applyType)) {
                for (String field : sdFieldType) {
                    boolean passResult = this.getModel().getValue(field) != null;
                    if (!passResult) {
                        unPassKey.add(field);
                    }
                }
            } else if (OtApplyTypeEnum.OT_SC.getNum().equals(applyType)) {
                for (String field : scFieldType) {
                    Object value = this.getModel().getValue(field);
                    // Example: long-term layout with otdate empty and otdtime -1 collects both
                    // keys, and scottype is collected only if it is null.
                    if (value == null || "otdtime".equals(field) && (Integer) value == -1) {
                        unPassKey.add(field);
                    }
                }
            }
        }
        if (WTCCollections.isNotEmpty(unPassKey)) {
            // All missing keys go into one tip built by getSingleEmpty. Their order follows the
            // hash set iteration, not the field order.
            String singleEmpty = OTBillStyleService.getInstance().getSingleEmpty(unPassKey.toArray(new String[0]));
            this.getView().showTipNotification(singleEmpty);
            return false;
        }
        return true;
    }


    /**
     * Entry add and delete operations renumber the card headers of the layout named by the key's
     * second segment. A successful submit hides the default message, opens the submit page for
     * wtom_overtimeselapply and closes this view. A successful save hides the message and opens
     * the saved bill's detail page by its id. Failed operations keep their standard message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if (operateKey.startsWith("newentry_") || operateKey.startsWith("deleteentry")) {
            // Example: 'newentry_seg' splits into 'newentry' and 'seg', giving '_seg';
            // 'deleteentry_long' gives '_long'.
            String suffix = "_" + operateKey.split("_")[1];
            //分录操作之后重新设置分录标题的序号
            this.overworkBusiness.showEntryCardHeader(this.getView(), suffix);
            //当操作是提交时，继续做提交页面的初始化工作
        } else if (HRStringUtils.equals("submit", operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                operationResult.setShowMessage(false);
                this.overworkBusiness.openSubmitPage(this.getView(), "wtom_overtimeselapply");
                this.getView().close();
            }
        } else if (HRStringUtils.equals("save", operateKey)) {
            // 保存成功后打开详情页
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                operationResult.setShowMessage(false);
                Map<String, Object> param = new HashMap<>(16);
                // The current employee id is passed to the detail page under 'employee_cache'.
                param.put("employee_cache", BillUnifyService.getEmployeeBoId(this.getView()));
                BillContainerService.getInstance().openDetailPageOfSave(this.getView(), "wtom_overtimeselapply", this.getModel().getDataEntity().getLong("id"), param);
            }

        }
    }


    /**
     * Applies results from the pages this plugin opens and from a submit callback. The type page
     * returns a map that setOtType writes into the entry. The date page returns a list of date
     * strings, after which the long-term totals are recomputed and editability is updated for a
     * custom date. 'sumbitSuc' refreshes the view.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        switch (actionId) {
            case "callback_ottype":
                Map<String, String> returnData = (Map<String, String>) e.getReturnData();
                this.overworkBusiness.setOtType(this.getView(), returnData);
                break;
            case "callback_selectdate":
                List<String> selectDates = (List<String>) e.getReturnData();
                this.overworkBusiness.setSelectDates(this.getView(), selectDates);
                this.overworkBusiness.setTotelDateLong(this.getView());
                // 如果是已选择加班日期选择了自定义日期则所有可编辑
                this.overworkBusiness.setEnableAfterSelectCustomDate(this.getView());
                break;
            case "sumbitSuc":
                //提交成功回调后刷新当前页面
                LOG.info("vaapply callback return");
                this.getView().invokeOperation("refresh");
                break;
            case "back_personid":
                // 点击人员信息返回时保存考勤人员数据
                if (null != e.getReturnData()) {
                    Map<String, String> personData = (Map<String, String>) e.getReturnData();
                    this.overworkBusiness.setPersonName(this.getView(), personData);
                }
                break;
            default:
                break;
        }


    }

    /**
     * 打开多选日期选择界面
     */
    private void openMultiSelectDate() {
        // 如果同一天多个周期则提示
        if (this.overworkBusiness.showTipMultiPeriodInOneDay(getView())) {
            return;
        }

        // Nothing opens when showTipMultiPeriodInOneDay returns true. The selection comes back
        // under 'callback_selectdate'.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_selectdate"));
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 表单id
        showParameter.setFormId("wtom_overtimedate");
        // 已选择的加班日期
        List<String> params = overworkBusiness.getSelectedDateList(this.getView());
        // Already chosen dates are passed as 'chooseDate' only when there are any, so the date
        // page can preselect them.
        if (CollectionUtils.isNotEmpty(params)) {
            showParameter.setCustomParam("chooseDate", params);
        }
        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(this.getModel().getDataEntity(true));
        // With single style on, the calendar is switched to single-date mode.
        if (openSingleStyle) {
            showParameter.setCustomParam("calendarType", CalendarChooseTypeEnum.SINGLE.toString());
        }
        this.getView().showForm(showParameter);
    }


    /**
     * Only the first ChangeData in the set is read, so for a multi-row change only that row's
     * index is used. Callers treat -1 as a non-entry change.
     */
    private static int getRowIndex(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        ChangeData changeData = changeSet[0];
        return changeData.getRowIndex();
    }


    /**
     * Builds an OTBillHelper for the changed row with the same authorization attributes used for
     * the schedule check, then runs the REASON entry check. On failure, the explanation field
     * (otreson for 'long', otresond otherwise) is made mandatory and the matching required marker
     * is shown on that row of the scentry or sdentry card. On success only the marker is hidden,
     * and the mandatory setting is left unchanged.
     */
    private void checkReason(Integer changeIndex, String flag) {
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
        unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()));
        unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
        unifyBillApplyAttr.setAttFileF7AuthEntity(this.getView().getEntityId());
        unifyBillApplyAttr.setOpKey("save");
        unifyBillApplyAttr.setEntityNumber(this.getView().getEntityId());
        OTBillHelper otBillHelper = new OTBillHelper(this.getModel().getDataEntity(true), changeIndex, unifyBillApplyAttr);

        BillCheckResult result = otBillHelper.checkEntry(OTCheckTypeEnum.REASON, this.getModel().getDataEntity(), changeIndex);
        // 加班说明校验不通过时设为必填并显示必填标识
        if (!result.isVerifyResult()) {
            if ("long".equals(flag)) {
                FieldEdit fieldEdit = this.getView().getControl("otreson");
                fieldEdit.setMustInput(true);
                CardEntry cardEntry = this.getView().getControl("scentry");
                cardEntry.setChildVisible(true, changeIndex, "isrequiredlong");
            } else {
                FieldEdit fieldEdit = this.getView().getControl("otresond");
                fieldEdit.setMustInput(true);
                CardEntry cardEntry = this.getView().getControl("sdentry");
                cardEntry.setChildVisible(true, changeIndex, "isrequiredmsg");
            }
        } else {
            if ("long".equals(flag)) {
                CardEntry cardEntry = this.getView().getControl("scentry");
                cardEntry.setChildVisible(false, changeIndex, "isrequiredlong");
            } else {
                CardEntry cardEntry = this.getView().getControl("sdentry");
                cardEntry.setChildVisible(false, changeIndex, "isrequiredmsg");
            }
        }
    }

}
