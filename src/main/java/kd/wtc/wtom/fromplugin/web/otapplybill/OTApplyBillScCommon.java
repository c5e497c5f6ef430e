/*
 * Recomputes the rest-in-lieu overtime rows (entry OT_SC) of an overtime application form after a
 * row's date, type or time pair changes. changeScEntryTimePairAndOtType drives the flow. It wraps
 * the bill in an OTBillHelper and runs three staged check lists. It then sets the row's duty date
 * and rewrites the header date range from all duty dates. Finally it recalculates time buckets and
 * compensation types for every row before a last chain of entry checks. A failed check shows the
 * first message of its BillCheckResult as a tip and stops the later steps. The view and model are
 * passed in on every call, so the class keeps no per-bill state.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.model.worktimebucket.OtTimeBucket;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillDateRangeDto;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillMatchService;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 调休加班相关
 *
 */
public class OTApplyBillScCommon {
    private final static Log LOG = LogFactory.getLog(OTApplyBillScCommon.class);

    // SC前置校验-校验不通过不下钻排班
    private List<OTCheckTypeEnum> scCheckBeforeDutyDayEvent = Lists.newArrayList(
            OTCheckTypeEnum.LARGETZERO,//大于0
            OTCheckTypeEnum.OVER24INONEBILL,//流程中明细加班时长总和不能超过24小时
            OTCheckTypeEnum.REPEATINONEBILL,//单据内加班时段是否重复
            OTCheckTypeEnum.EACHDATESHIFT
    );

    // SC前置校验-校验不通过不下钻规则
    private List<OTCheckTypeEnum> scCheckBeforeRuleEvent = Lists.newArrayList(
            OTCheckTypeEnum.WORK_EXPERIENCE, //加班累计工龄校验
            OTCheckTypeEnum.OUT_OF_ATT_FILE, //加班日期必须在考勤档案内
            OTCheckTypeEnum.DUTYAUTH, //加班日期必须在权责范围内
            OTCheckTypeEnum.FROZEN, //加班日期是否在冻结期内
            OTCheckTypeEnum.SUSPEND, //加班日期是否在停薪期内
            OTCheckTypeEnum.PLANS,
            OTCheckTypeEnum.RULE,
            OTCheckTypeEnum.BASESET,
            OTCheckTypeEnum.CHANGESET
    );

    // SC后置校验
    private List<OTCheckTypeEnum> scCheckAfterRuleEvent = Lists.newArrayList(
            OTCheckTypeEnum.MINOT,//最小加班时长控制
            OTCheckTypeEnum.ADVANCE_AND_AFTER,
            OTCheckTypeEnum.APPLY_SPAN,//申请跨度天数校验
            OTCheckTypeEnum.MAX_LIMIT_ADVANCE,
            OTCheckTypeEnum.ARCHIVE_CONTROL
    );

    @SdkDeprecated
    public OTApplyBillScCommon() {
    }

    /**
     * 改变调休加班和加班类型
     *
     */
    @SdkDeprecated
    public void changeScEntryTimePairAndOtType(Integer changeIndex, IFormView iFormView, IDataModel iDataModel) {
        // The attribute object sets up the helper for the save operation, with attendance-file
        // authorization taken from attfilebasef7 and from the form's own entity id and auth app
        // id.
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
        unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(iFormView));
        unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
        unifyBillApplyAttr.setAttFileF7AuthEntity(iFormView.getEntityId());
        unifyBillApplyAttr.setOpKey("save");
        unifyBillApplyAttr.setEntityNumber(iFormView.getEntityId());
        // The helper wraps the data entity as it is now; refreshBillDy is called again below after
        // the model changes, so that later lookups work on the updated rows.
        OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{iDataModel.getDataEntity(true)}, unifyBillApplyAttr);
        Date otDate = (Date) iDataModel.getValue("otdate", changeIndex);
        DynamicObject otType = (DynamicObject) iDataModel.getValue("scottype", changeIndex);
        // otdtime is tested for null first because the int cast below unboxes the value and would
        // throw NullPointerException on null.
        if (iDataModel.getValue("otdtime", changeIndex) == null) {
            return;
        }
        int otTime = (int) iDataModel.getValue("otdtime", changeIndex);
        // -1 is the value this class writes into otdtime when a row's bucket fails, so such rows,
        // and rows without a date or overtime type, are left untouched.
        if (otDate == null || otType == null || otTime == -1) {
            return;
        }
        // 校验前置的校验，不需要去search到排班
        boolean beforeDutyDate = OTApplyBillCommon.verifyEvent(iFormView, iDataModel, otBillHelper, changeIndex, scCheckBeforeDutyDayEvent);
        if (!beforeDutyDate) {
            return;
        }

        // The duty date must be set before the rule-stage checks. If it cannot be found, a tip is
        // shown and the row's dutydate is cleared, but the flow still goes on.
        changeDutyDate(otBillHelper, changeIndex, iFormView, iDataModel);

        // Rewrites the header startdate and enddate from all rows' duty dates, including the one
        // just set.
        getMaxAndMinDutyDateToBill(iDataModel);

        // 校验前置的校验，需要去search排班数据到排班
        boolean beforeRule = OTApplyBillCommon.verifyEvent(iFormView, iDataModel, otBillHelper, changeIndex, scCheckBeforeRuleEvent);
        if (!beforeRule) {
            return;
        }

        // 校验后置的校验
        boolean afterRule = OTApplyBillCommon.verifyEvent(iFormView, iDataModel, otBillHelper, changeIndex, scCheckAfterRuleEvent);
        if (!afterRule) {
            return;
        }

        // The helper snapshot is refreshed so that bucket and compensation lookups see the new
        // dutydate and header dates.
        DynamicObject dataEntity = iDataModel.getDataEntity(true);
        otBillHelper.refreshBillDy(new DynamicObject[]{dataEntity});
        DynamicObjectCollection scEntry = iDataModel.getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());
        boolean indexBucketCheck = false;
        // The first pass over all rows runs with messages suppressed and only gathers date-range
        // data (collectMatchData, mode 2) for rows whose bucket can be computed. It also writes
        // each row's start and end times. The ranges are then matched in one call, so every row's
        // compensation lookup shares one result.
        List<RuleConditionBillDateRangeDto> dateRangeDtos = new ArrayList<>(1);
        for (int i = 0; i < scEntry.size(); i++) {
            boolean eachBucket = handleScTimeBucket(otBillHelper, i, iFormView, iDataModel, false);
            if (eachBucket) {
                otBillHelper.getOtApplyBillAssemblyResultService().collectMatchData(dataEntity, i, 2, dateRangeDtos);
            }
        }
        List<RuleConditionRetrieval> ruleConditionRetrievals = RuleConditionBillMatchService.billDateRangeMatch(dateRangeDtos);
        // The second pass repeats the bucket computation, this time showing the failure message.
        // It then either clears a failing row or fills its compensation type. Every row is
        // processed, so a change on one row can clear or re-evaluate the others.
        for (int i = 0; i < scEntry.size(); i++) {
            boolean eachBucket = handleScTimeBucket(otBillHelper, i, iFormView, iDataModel);
            if (!eachBucket) {
                // 时间桶计算失败，清空该行的时段和补偿类型
                iDataModel.setValue("otdtime", -1, i);
                iDataModel.setValue("otdstarttime", null, i);
                iDataModel.setValue("otdendtime", null, i);
                iDataModel.setValue("compentype", null, i);
            } else {
                // 处理补偿类型
                handleScCompensate(otBillHelper, i, iFormView, iDataModel, ruleConditionRetrievals);
            }
            // Only the result for the changed row decides whether the final checks run. For
            // example, with three rows and changeIndex 1, a failure on row 0 alone still lets them
            // run.
            if (changeIndex == i) {
                indexBucketCheck = eachBucket;
            }
        }
        if (indexBucketCheck) {
            LOG.info("OTApplyBillScCommon.changeScEntryTimePairAndOtType pass handleScTimeBucket");
            // 以上的方法修改了明细的数据，重新更新一次dy的内容来保证数据的准确性
            otBillHelper.refreshBillDy(new DynamicObject[]{iDataModel.getDataEntity(true)});

            // 任一校验不通过时停止计算
            if (!(handleScFlx(otBillHelper, changeIndex, iFormView, iDataModel) &&
                    handleScOver24(otBillHelper, changeIndex, iFormView, iDataModel) &&
                    handleRepeat(otBillHelper, changeIndex, iFormView, iDataModel))) {
                return;
            }

            // 最后进行基础范围校验
            BillCheckResult baseRangeResult = otBillHelper.checkEntry(OTCheckTypeEnum.BASERANGE, iDataModel.getDataEntity(true), changeIndex);
            if (!baseRangeResult.isVerifyResult()) {
                iFormView.showTipNotification(baseRangeResult.getMsg().get(0));
            }
        }
    }

    /**
     * 处理调休加班里的排班日期
     */
    private void changeDutyDate(OTBillHelper otBillHelper, int changeIndex, IFormView iFormView, IDataModel iDataModel) {
        // On success the result's data holds a Date that is written into dutydate at changeIndex.
        // On failure the first message is shown and dutydate is cleared.
        BillCheckResult dutyDateResult = otBillHelper.getDutyDate(iDataModel.getDataEntity(true), changeIndex);
        if (LOG.isDebugEnabled()) {
            LOG.debug("OTApplyBillScCommon.changeDutyDate dutyDate = {}", JSON.toJSONString(dutyDateResult));
        }
        if (!dutyDateResult.isVerifyResult()) {
            iFormView.showTipNotification(dutyDateResult.getMsg().get(0));
            iDataModel.setValue("dutydate", null, changeIndex);
            return;
        }
        Date dutyDate = (Date) dutyDateResult.getData();
        iDataModel.setValue("dutydate", dutyDate, changeIndex);
    }


    /**
     * 处理加班申请-调休加班的排班日期和时段
     *
     */
    @SdkDeprecated
    public boolean handleScTimeBucket(OTBillHelper otBillHelper, Integer index, IFormView iFormView, IDataModel iDataModel) {
        // This overload always shows the failure tip; the second pass in
        // changeScEntryTimePairAndOtType uses it.
        return handleScTimeBucket(otBillHelper, index, iFormView, iDataModel, true);
    }

    /**
     * 处理加班申请-调休加班的排班日期和时段
     *
     * @param showErrorMsg 是否显示错误信息
     */
    @SdkDeprecated
    public boolean handleScTimeBucket(OTBillHelper otBillHelper, Integer index, IFormView iFormView, IDataModel iDataModel, boolean showErrorMsg) {
        // Rows with no date, or with no otdtime or -1, report failure without calling the
        // helper; the caller treats that like a failed bucket and clears the row.
        Date otDate = (Date) iDataModel.getValue("otdate", index);
        Integer otdTime = (Integer) iDataModel.getValue("otdtime", index);
        if (otDate == null || otdTime == null || otdTime == -1) {
            return false;
        }
        BillCheckResult entryOtBucket = otBillHelper.getEntryOtBucket(iDataModel.getDataEntity(true), index, true);
        if (LOG.isDebugEnabled()) {
            LOG.debug("OTApplyBillScCommon.handleScTimeBucket entryOtBucket = {}", JSON.toJSONString(entryOtBucket));
        }
        // The tip is shown only when showErrorMsg is true, so the silent first pass leaves the
        // form quiet while still returning false.
        if (!entryOtBucket.isVerifyResult()) {
            if (showErrorMsg) {
                iFormView.showTipNotification(entryOtBucket.getMsg().get(0));
            }
            return false;
        }
        OtTimeBucket otTimeBucket = (OtTimeBucket) entryOtBucket.getData();
        // A passing check without a bucket still counts as success, but the row's start and end
        // times are cleared.
        if (otTimeBucket == null) {
            iDataModel.setValue("otdstarttime", null, index);
            iDataModel.setValue("otdendtime", null, index);
            return true;
        }
        // 取经过下钻之后生效的开始时间和结束时间
        LocalDateTime startTime = otTimeBucket.getStartTime();
        LocalDateTime endTime = otTimeBucket.getEndTime();
        // The bucket's effective LocalDateTime bounds are converted to Date for the form fields.
        Date startDate = HRDateTimeUtils.localDateTime2Date(startTime);
        Date endDate = HRDateTimeUtils.localDateTime2Date(endTime);
        iDataModel.setValue("otdstarttime", startDate, index);
        iDataModel.setValue("otdendtime", endDate, index);
        return true;
    }

    /**
     * 处理加班申请-SCFLXS校验
     */
    private boolean handleScFlx(OTBillHelper otBillHelper, Integer index, IFormView iFormView, IDataModel iDataModel) {
        // Returns false after showing the first message so that the caller's && chain stops;
        // handleScOver24 and handleRepeat follow the same pattern with OVER24 and REPEAT.
        BillCheckResult checkResult = otBillHelper.checkEntry(OTCheckTypeEnum.SCFLXS, iDataModel.getDataEntity(true), index);
        if (!checkResult.isVerifyResult()) {
            iFormView.showTipNotification(checkResult.getMsg().get(0));
            return false;
        }
        return true;
    }

    /**
     * 处理加班申请-超过24小时校验
     */
    private boolean handleScOver24(OTBillHelper otBillHelper, Integer index, IFormView iFormView, IDataModel iDataModel) {
        BillCheckResult checkResult = otBillHelper.checkEntry(OTCheckTypeEnum.OVER24, iDataModel.getDataEntity(true), index);
        if (!checkResult.isVerifyResult()) {
            iFormView.showTipNotification(checkResult.getMsg().get(0));
            return false;
        }
        return true;
    }

    /**
     * 处理加班申请-时间重复校验
     */
    private boolean handleRepeat(OTBillHelper otBillHelper, Integer index, IFormView iFormView, IDataModel iDataModel) {
        BillCheckResult checkResult = otBillHelper.checkEntry(OTCheckTypeEnum.REPEAT, iDataModel.getDataEntity(true), index);
        if (!checkResult.isVerifyResult()) {
            iFormView.showTipNotification(checkResult.getMsg().get(0));
            return false;
        }
        return true;
    }

    /**
     * 处理加班申请-补偿子类型
     */
    private void handleScCompensate(OTBillHelper otBillHelper, Integer index, IFormView iFormView, IDataModel iDataModel, List<RuleConditionRetrieval> ruleConditionRetrievals) {
        // Without a dutydate nothing is changed, so compentype and its enabled state stay as they
        // were.
        Date duty = (Date) iDataModel.getValue("dutydate", index);
        if (duty == null) {
            return;
        }
        // 获取可用的补偿类型
        List<Long> compensateTypeDefList = otBillHelper.getCompensateTypeDefIdNew(iDataModel.getDataEntity(true), index, ruleConditionRetrievals);
        // 开启了单页面模式，并且加载完了对应的页面数据后，要把单页面模式内的控件改成和普通页面一样的
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(iDataModel.getDataEntity(true));
        // The single-page view is found through the page id held in the page cache. When no view
        // is found, singleView is null and only the main grid row is updated.
        IFormView singleView = iFormView.getView(iFormView.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
        if (LOG.isDebugEnabled()) {
            LOG.debug("OTApplyBillScCommon.handleScCompensate compensateTypeDefId = {}", JSON.toJSONString(compensateTypeDefList));
        }
        // With no available type, the row gets the EMPTY compensation and the field is locked in
        // the grid row. It is also locked in the single-page view, when that style is on, but
        // there the call takes no row index.
        if (CollectionUtils.isEmpty(compensateTypeDefList)) {
            // 没有可用的补偿类型时设为空并禁用
            iDataModel.setValue("compentype", OtCompentEnum.EMPTY.getPkId(), index);
            iFormView.setEnable(Boolean.FALSE, index, new String[]{"compentype"});
            if (openSingleStyle && singleView != null) {
                singleView.setEnable(Boolean.FALSE, new String[]{"compentype"});
            }
            return;
        }
        Boolean isChoseByEmp = otBillHelper.getCompensateIsEmpChoseNew(iDataModel.getDataEntity(true), index, ruleConditionRetrievals);
        // A null answer is read as not chosen by the employee.
        isChoseByEmp = (isChoseByEmp == null) ? Boolean.FALSE : isChoseByEmp;
        LOG.info("OTApplyBillScCommon.handleScCompensate enableSelect = {}", isChoseByEmp);
        // When the employee may choose, the field is enabled and its current value is kept.
        // Otherwise it is locked and set to the first available type; for example, a list [A, B]
        // sets A.
        if (isChoseByEmp) {
            iFormView.setEnable(Boolean.TRUE, index, new String[]{"compentype"});
            if (openSingleStyle && singleView != null) {
                singleView.setEnable(Boolean.TRUE, new String[]{"compentype"});
            }
        } else {
            iFormView.setEnable(Boolean.FALSE, index, new String[]{"compentype"});
            if (openSingleStyle && singleView != null) {
                singleView.setEnable(Boolean.FALSE, new String[]{"compentype"});
            }
            iDataModel.setValue("compentype", compensateTypeDefList.get(0), index);
        }
    }

    @SdkDeprecated
    public void resetScEntryVal(Integer index, IFormView iFormView, IDataModel iDataModel) {
        // Clears one row's derived values and locks compentype, but otdtime itself is not reset.
        // The header date range is recomputed last so the cleared dutydate no longer counts.
        LOG.info("OTApplyBillScCommon.resetScEntryVal");
        iDataModel.setValue("otdstarttime", null, index);
        iDataModel.setValue("otdendtime", null, index);
        iDataModel.setValue("dutydate", null, index);
        iDataModel.setValue("compentype", null, index);
        // 开启了单页面模式并加载完成后，需要把单页面的内容改为和普通页面一样
        iFormView.setEnable(Boolean.FALSE, index, new String[]{"compentype"});
        BillStyleService singleTypeService = BillStyleService.getInstance();
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(iDataModel.getDataEntity(true));
        IFormView singleView = iFormView.getView(iFormView.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
        if (openSingleStyle && singleView != null) {
            singleView.setEnable(Boolean.FALSE, new String[]{"compentype"});
        }
        getMaxAndMinDutyDateToBill(iDataModel);
    }

    /**
     * 获取当前行信息
     *
     * @param args
     */
    @SdkDeprecated
    public int getRowIndex(PropertyChangedArgs args) {
        // 取第一个变更行
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first entry of the change set is used, so a change touching several rows
        // reports just the first row. An empty change set throws ArrayIndexOutOfBoundsException
        // here.
        ChangeData changeData = changeSet[0];
        return changeData.getRowIndex();
    }

    /**
     * 更新调休加班的最小排班日期与最大排班日期
     *
     * @param dataModel 加班单据模型
     */
    private void getMaxAndMinDutyDateToBill(IDataModel dataModel) {
        // Scans every OT_SC row and skips rows whose dutydate is null.
        DynamicObjectCollection entry = dataModel.getEntryEntity(OtApplyTypeEnum.OT_SC.getCode());
        // 对调休加班的排班日期更新与获取
        Date maxDate = WTCHisServiceHelper.getMinEndDate();
        Date minDate = WTCHisServiceHelper.getMaxEndDate();
        for (DynamicObject entryDy : entry) {
            Date dutyDay = entryDy.getDate("dutydate");
            if (dutyDay == null) {
                // 该层为空时进行下一层循环
                continue;
            }
            if (dutyDay.getTime() >= maxDate.getTime()) {
                // 记录最大排班日期
                maxDate = dutyDay;
            }
            if (dutyDay.getTime() <= minDate.getTime()) {
                minDate = dutyDay;
            }
        }
        dataModel.setValue("startdate", minDate);
        dataModel.setValue("enddate", maxDate);
    }
}
