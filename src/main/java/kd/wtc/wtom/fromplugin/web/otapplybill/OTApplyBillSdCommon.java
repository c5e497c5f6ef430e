/*
 * Handles edits to a row of the overtime-by-business-day entry on an overtime application form,
 * recomputing the row's applied duration, business duty date and compensation type.
 * changeSdEntryTimePairAndOtType runs the whole chain: it builds one OTBillHelper over the current
 * and parent bills and writes the computed time. It then runs the check groups in a fixed order,
 * showing the first failing message and stopping. Between checks it sets the duty date, refreshes
 * the header date range from all rows and applies the default compensation type. resetSdEntryVal
 * clears the same derived values when a row must start over.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.wtc.wtom.business.applytime.OtApplyTimeExtPlugin;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtom.business.OTApplyUtil;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.sdk.OTApplyHelper;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

public class OTApplyBillSdCommon {

    private static final Log LOG = LogFactory.getLog(OTApplyBillSdCommon.class);
    /**
     * Checks run on the chosen time span alone, before any duty date exists; LARGERTIME is also
     * checked separately by handleEndLagerStartTime just before this group.
     */
    private List<OTCheckTypeEnum> sdCheckTimeSelect = Lists.newArrayList(
            OTCheckTypeEnum.OVER24INONEBILL, OTCheckTypeEnum.REPEATINONEBILL, OTCheckTypeEnum.LARGERTIME);
    /**
     * Checks that must pass before changeDutyDate derives the row's business duty date from
     * shifts.
     */
    private List<OTCheckTypeEnum> sdCheckBeforeDutyDay = Lists.newArrayList(
            OTCheckTypeEnum.INSHIF, OTCheckTypeEnum.EACHDATESHIFT, OTCheckTypeEnum.EXISTDUTYDATE);
    /**
     * Rule and change-setting checks evaluated after the duty date and header range are written,
     * since they read the updated entity.
     */
    private List<OTCheckTypeEnum> sdCheckBeforeRuleDayEvent = Lists.newArrayList(
            OTCheckTypeEnum.OUT_OF_ATT_FILE, OTCheckTypeEnum.DUTYAUTH, OTCheckTypeEnum.WORK_EXPERIENCE,
            OTCheckTypeEnum.SHIFT, OTCheckTypeEnum.SUSPEND, OTCheckTypeEnum.PLANS, OTCheckTypeEnum.RULE,
            OTCheckTypeEnum.BASESET, OTCheckTypeEnum.CHANGESET);
    /**
     * Limit, freeze and archive checks run only once the rule group above has passed.
     */
    private List<OTCheckTypeEnum> sdCheckAfterRuleEvent = Lists.newArrayList(
            OTCheckTypeEnum.ADVANCE_AND_AFTER, OTCheckTypeEnum.APPLY_SPAN, OTCheckTypeEnum.MAX_LIMIT_ADVANCE,
            OTCheckTypeEnum.FROZEN, OTCheckTypeEnum.MINOT, OTCheckTypeEnum.FLXS,
            OTCheckTypeEnum.ARCHIVE_CONTROL);

    /**
     * 业务日选择修改
     */
    public void changeSdEntryTimePairAndOtType(PropertyChangedArgs args, IFormView iFormView, IDataModel dataModel) {
        // Only the first change in the event decides which entry row is recomputed.
        int changeIndex = getRowIndex(args);
        UnifyBillApplyAttr attr = new UnifyBillApplyAttr();
        attr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(iFormView));
        attr.setAttFileF7AuthEntity(iFormView.getEntityId());
        attr.setAttFileAuthField("attfilebasef7");
        attr.setOpKey("save");
        attr.setEntityNumber(iFormView.getEntityId());
        // The helper is built over the current bill plus its parent bills, so checks can see rows
        // already applied on earlier bills.
        OTBillHelper otBillHelper = new OTBillHelper(OTApplyUtil.getCurrentAndParentBills(new DynamicObject[]{dataModel.getDataEntity()}), attr);
        Date startTime = (Date) dataModel.getValue("otstartdate", changeIndex);
        Date endTime = (Date) dataModel.getValue("otenddate", changeIndex);
        // 时间选择
        if (startTime != null && endTime != null) {

            LOG.info("OTApplyBillSdCommon.changeSdEntryTimePairAndOtType startDate={},endDate={}", startTime, endTime);
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            // Duty shifts covering the row's span feed the time calculation below.
            List<Tuple<DutyShift, Shift>> dutyShiftsRange = otBillHelper.getDutyShiftsRange(dataEntity, changeIndex);

            OTApplyHelper sdkHelper = new OTApplyHelper();
            WTCPluginProxy<OtApplyTimeExtPlugin> plugin = WTCPluginProxyFactory.create(OtApplyTimeExtPlugin.class, "kd.sdk.wtc.wtom.business.applytime.OtApplyTimeExtPlugin");


            // The raw span from OTBillHelper.getIntSdTime, the row entry, the duty shifts and the
            // extension plugin proxy go to OTApplyHelper, and its integer result becomes the
            // applied time.
            int applyTimeProxyResult = sdkHelper.getApplyTimeProxyResult(dataEntity, OTBillHelper.getEntryDyByBillDy(dataEntity, changeIndex), changeIndex, dutyShiftsRange, OTBillHelper.getIntSdTime(startTime, endTime), plugin);

            // 将计算得出的申请加班时长放入到字段里面
            dataModel.setValue("intottime", applyTimeProxyResult, changeIndex);
            // 同时展示加班时长
            String otTime = OTBillHelper.getTimeBySec(applyTimeProxyResult);
            // The text form from getTimeBySec is what the user sees; intottime keeps the integer
            // for later calculations.
            dataModel.setValue("ottime", otTime, changeIndex);
            // 处理加班开始大于结束
            if (!handleEndLagerStartTime(args, dataModel, iFormView, otBillHelper)) {
                return;
            }
            // Each verifyEvents call re-reads the entity with getDataEntity(true) so it sees the
            // values written just before it.
            BillCheckResult timeSelectResult = otBillHelper.verifyEvents(dataModel.getDataEntity(true), changeIndex, sdCheckTimeSelect);
            if (!timeSelectResult.isVerifyResult()) {
                iFormView.showTipNotification(timeSelectResult.getMsg().get(0));
                return;
            }

            // 加班前校验
            BillCheckResult beforeDutyDateResult = otBillHelper.verifyEvents(dataModel.getDataEntity(true), changeIndex, sdCheckBeforeDutyDay);
            if (!beforeDutyDateResult.isVerifyResult()) {
                iFormView.showTipNotification(beforeDutyDateResult.getMsg().get(0));
                return;
            }
            // 加班计算业务日期
            changeDutyDate(otBillHelper, changeIndex, iFormView, dataModel);

            // 业务规则校验之前修改日期闭区间
            getMaxAndMinDutyDateToBill(dataModel);

            // 规则和修改日期事件
            BillCheckResult beforeRuleResult = otBillHelper.verifyEvents(dataModel.getDataEntity(true), changeIndex, sdCheckBeforeRuleDayEvent);

            // 处理加班菜单默认补偿方式
            handleSdCompensate(otBillHelper, changeIndex, iFormView, dataModel);

            if (!beforeRuleResult.isVerifyResult()) {
                iFormView.showTipNotification(beforeRuleResult.getMsg().get(0));
                return;
            }


            // 加班天数内规则
            BillCheckResult afterRuleResult = otBillHelper.verifyEvents(dataModel.getDataEntity(true), changeIndex, sdCheckAfterRuleEvent);

            if (!afterRuleResult.isVerifyResult()) {
                iFormView.showTipNotification(afterRuleResult.getMsg().get(0));
                return;
            }

            // 获取单条变更验证的对象，选择开始结束时间才校验
            OTBillHelper dutyChangeHelper = new OTBillHelper(dataModel.getDataEntity(true), changeIndex, attr);

            // 需要在单据里面处理掉的事件
            List<OTCheckTypeEnum> tailEvents = Lists.newArrayList(
                    OTCheckTypeEnum.BASERANGE, OTCheckTypeEnum.OVER24, OTCheckTypeEnum.REPEAT);

            BillCheckResult tailResult = dutyChangeHelper.verifyEvents(dataModel.getDataEntity(true), changeIndex, tailEvents);
            if (!tailResult.isVerifyResult()) {
                iFormView.showTipNotification(tailResult.getMsg().get(0));
            }

        } else {
            // Clearing the duty date here does not refresh the header date range; resetSdEntryVal
            // does that when it is called.
            iFormView.getModel().setValue("otdutydate", null, changeIndex);
        }

    }


    /**
     * Returns false after showing the LARGERTIME message; the caller must then stop, because the
     * later checks and the duty date depend on a valid span.
     */
    private boolean handleEndLagerStartTime(PropertyChangedArgs args, IDataModel dataModel, IFormView iFormView, OTBillHelper otBillHelper) {
        int changeIndex = getRowIndex(args);
        // 只有修改加班时间才会出现该校验,不管是加班类型还是时间选择区间都行
        BillCheckResult checkResult = otBillHelper.checkEntry(OTCheckTypeEnum.LARGERTIME,
                dataModel.getDataEntity(true), changeIndex);
        if (!checkResult.isVerifyResult()) {
            iFormView.showTipNotification(checkResult.getMsg().get(0));
            return false;
        }
        return true;
    }


    /**
     * On failure the tip is shown and otdutydate is cleared; on success the Date in the result's
     * data is written to the row.
     */
    private void changeDutyDate(OTBillHelper otBillHelper, int changeIndex, IFormView iFormView, IDataModel dataModel) {
        // 计算业务日期
        BillCheckResult dutyDateResult = otBillHelper.getDutyDate(dataModel.getDataEntity(true), changeIndex);
        if (LOG.isDebugEnabled()) {
            LOG.debug("OTApplyBillSdCommon.changeDutyDate dutyDate = {}", JSON.toJSONString(dutyDateResult));
        }
        if (!dutyDateResult.isVerifyResult()) {
            iFormView.showTipNotification(dutyDateResult.getMsg().get(0));
            dataModel.setValue("otdutydate", null, changeIndex);
            return;
        }
        Date dutyDate = (Date) dutyDateResult.getData();
        dataModel.setValue("otdutydate", dutyDate, changeIndex);

    }

    /**
     * The duty date and overtime type must both be set, because the compensation match depends on
     * them; otherwise the field is left untouched.
     */
    private void handleSdCompensate(OTBillHelper otBillHelper, Integer changeIndex, IFormView iFormView, IDataModel dataModel) {
        // 只有业务日和加班类型都填了才需要处理补偿方式
        Date duty = (Date) dataModel.getValue("otdutydate", changeIndex);
        Object sdottype = dataModel.getValue("sdottype", changeIndex);
        if (duty == null || sdottype == null) {
            return;
        }
        // 获取默认补偿方式
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        // item1 is the matched compensation type id and item2 says whether the employee chooses
        // it.
        Tuple<Long, Boolean> matchResult = otBillHelper.matchCompensateType(dataEntity, changeIndex, 0L);
        long compensateTypeId = matchResult.item1;

        Boolean isChoseByEmp = matchResult.item2;
        // 匹配结果为空类型时使用空列表
        List<Long> compensateTypeList = compensateTypeId == OtCompentEnum.EMPTY.getPkId() ? Lists.newArrayList() : Lists.newArrayList(compensateTypeId);
        handleSdComValAndEdit(changeIndex, iFormView, dataModel, isChoseByEmp, compensateTypeList);
    }


    /**
     * 重置加班类业务日相关数据
     */
    public void resetSdEntryVal(Integer changeIndex, IFormView iFormView, IDataModel dataModel) {
        dataModel.setValue("ottime", null, changeIndex);
        dataModel.setValue("compentyped", null, changeIndex);
        dataModel.setValue("intottime", null, changeIndex);
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(dataModel.getDataEntity(true));
        // The single-style flex page id is cached in the page cache; the sub-view is only touched
        // when single style is on and the view still exists.
        IFormView singleView = iFormView.getView(iFormView.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
        if (openSingleStyle && (singleView != null)) {
            singleView.setEnable(Boolean.FALSE, "compentyped");
        }
        // 业务规则闭区间修改
        getMaxAndMinDutyDateToBill(dataModel);
    }

    /**
     * Assumes the change set holds at least one element; an empty set would throw.
     */
    public int getRowIndex(final PropertyChangedArgs args) {
        final ChangeData[] changeSet = args.getChangeSet();
        final ChangeData changeData = changeSet[0];
        return changeData.getRowIndex();
    }

    /**
     * Scans every OT_SD row and tracks the latest and earliest non-null duty dates, starting from
     * the seed dates from WTCHisServiceHelper. For example, rows dated the 3rd and the 7th write
     * the 3rd to startdate and the 7th to enddate. With no dated rows, the seeds are written
     * swapped.
     */
    private void getMaxAndMinDutyDateToBill(IDataModel dataModel) {
        DynamicObjectCollection entry = dataModel.getEntryEntity(OtApplyTypeEnum.OT_SD.getCode());
        Date maxDate = WTCHisServiceHelper.getMinEndDate();
        Date minDate = WTCHisServiceHelper.getMaxEndDate();
        for (DynamicObject entryDy : entry) {
            Date dutyDay = entryDy.getDate("otdutydate");
            if (dutyDay == null) {
                continue;
            }
            if (dutyDay.getTime() >= maxDate.getTime()) {
                maxDate = dutyDay;
            }
            if (dutyDay.getTime() <= minDate.getTime()) {
                minDate = dutyDay;
            }
        }
        dataModel.setValue("startdate", minDate);
        dataModel.setValue("enddate", maxDate);
    }


    /**
     * Has three outcomes: no default locks the field as EMPTY; employee choice unlocks it without
     * setting a value; otherwise the single default is set and locked. Each outcome is mirrored to
     * the single-style view when that view is present.
     */
    private void handleSdComValAndEdit(Integer changeIndex, IFormView iFormView, IDataModel dataModel, Boolean isEmpChoice, List<Long> compensateTypeList) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("OtApplyScBillEdit.handleScCompensate compensateTypeDefId = {}", JSON.toJSONString(compensateTypeList));
        }
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(dataModel.getDataEntity(true));
        IFormView singleView = iFormView.getView(iFormView.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
        // 如果没有默认值，则赋值为空类型，且不可填不可选
        if (CollectionUtils.isEmpty(compensateTypeList)) {
            dataModel.setValue("compentyped", OtCompentEnum.EMPTY.getPkId(), changeIndex);
            iFormView.setEnable(Boolean.FALSE, changeIndex, "compentyped");
            if (openSingleStyle && (singleView != null)) {
                singleView.setEnable(Boolean.FALSE, "compentyped");
            }
        } else {
            LOG.info("OtApplyScBillEdit.handleScCompensate isEmpChoice = {}", isEmpChoice);
            // A null choice flag is treated as false, so the row gets the locked default.
            isEmpChoice = isEmpChoice == null ? Boolean.FALSE : isEmpChoice;
            if (isEmpChoice) {
                // 请员工进行选择，且可选择
                iFormView.setEnable(Boolean.TRUE, changeIndex, "compentyped");
                if (openSingleStyle && (singleView != null)) {
                    singleView.setEnable(Boolean.TRUE, "compentyped");
                }
            } else {
                iFormView.setEnable(Boolean.FALSE, changeIndex, "compentyped");
                // 赋默认值，不可填不可选
                dataModel.setValue("compentyped", compensateTypeList.get(0), changeIndex);
                if (openSingleStyle && (singleView != null)) {
                    singleView.setEnable(Boolean.FALSE, "compentyped");
                }
            }

        }

    }
}
