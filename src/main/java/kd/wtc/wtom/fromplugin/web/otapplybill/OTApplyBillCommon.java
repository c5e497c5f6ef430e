/*
 * Static helpers shared by the overtime application form plugins: entry validation messages, the
 * rule-description panel, refreshing and locking the compensation type, opening a change bill, and
 * prefilling a bill from parameters passed in by HRAIC. Most methods read the bill through
 * IDataModel and get entry and field names from OTApplyBillAssemblyResultService by the
 * otapplytype value, so the same code serves the time-span entry (sdentry) and the duration entry
 * (scentry). judgeCompensateEdit and updateTemporary build an OTBillHelper over the one bill,
 * collect date ranges for every entry row, match rule conditions once in bulk, then query each row
 * against that shared match result. setCompentEnable calls updateTemporary, so working out
 * editability also rewrites compensation values on the parent model. No state is kept between
 * calls; every method reads the model afresh.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillDateRangeDto;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillMatchService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyRuleCalEntryEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.NumberUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * @Description：加班单表单插件-单据公共方法类
 */
public class OTApplyBillCommon {

    /**
     * Logger written to only by initGptData, at debug, info and warn level.
     */
    private static final Log LOG = LogFactory.getLog(OTApplyBillCommon.class);
    /**
     * Closing bold tag, reused in handlePolicy as padding on both sides of the dashed rule that
     * separates two policy blocks.
     */
    private static final String BTR = "</b>";

    /**
     * 校验入口
     */
    public static boolean verifyEvent(IFormView formView, IDataModel dataModel, OTBillHelper otBillHelper, Integer changeIndex, List<OTCheckTypeEnum> event) {
        // The bill entity is fetched once and passed to every check in the list.
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        // Checks run in list order and stop at the first failure, so at most one notification is
        // shown per call and later checks are skipped.
        for (OTCheckTypeEnum otCheckTypeEnum : event) {
            BillCheckResult checkResult = otBillHelper.checkEntry(otCheckTypeEnum, dataEntity, changeIndex);
            if (!checkResult.isVerifyResult()) {
                // For the duty-date check a row-specific message replaces the helper's message
                // only when a time-span row's start or end day lies outside the attendance-file
                // effective range; otherwise control falls through to the helper's own message.
                // changeIndex + 1 turns the zero-based index into the row number the user sees.
                if (otCheckTypeEnum == OTCheckTypeEnum.EXISTDUTYDATE) {
                    boolean isInAttFileEffectTime = isInAttFileEffectTime(dataModel, otBillHelper, changeIndex);
                    if(!isInAttFileEffectTime) {
                        formView.showTipNotification(ResManager.loadKDString("分录{0}行：请检查档案生效日期范围或有无排班。", "OTApplyBillCommon_2", "wtc-wtom-formplugin", changeIndex + 1));
                        return false;
                    }
                }
                // Relies on a failing result carrying at least one message; only the first one is
                // shown.
                formView.showTipNotification(checkResult.getMsg().get(0));
                return false;
            }
        }
        // True only when every listed check passed; an empty list always passes.
        return true;
    }

    /**
     * 校验分录时间是否存在多条档案生效时间内，存在返回true,否则返回false
     */
    private static boolean isInAttFileEffectTime(IDataModel dataModel, OTBillHelper otBillHelper, Integer index){
        // Returns false only for a time-span bill whose row has an out-of-range end day; any other
        // apply type yields true, which means no extra message.
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        String applyType = dataEntity.getString("otapplytype");
        if (OtApplyTypeEnum.OT_SD.getNum().equals(applyType)) {
            //时段申请校验
            DynamicObject entryDy = dataEntity.getDynamicObjectCollection("sdentry").get(index);
            // index must be a valid row of sdentry.
            Date begin = entryDy.getDate("otstartdate");
            Date end = entryDy.getDate("otenddate");
            // A missing start or end counts as in range, so the caller falls back to the helper's
            // generic message.
            if (begin == null || end == null) {
                return true;
            }
            // Both ends are cut to the start of their day in the system time zone before checking.
            // Example: a row from 22:00 on day 1 to 02:00 on day 2 is checked for day 1 and day 2.
            begin = WTCDateUtils.getDayBeginBySysTimeZ(begin);
            end = WTCDateUtils.getDayBeginBySysTimeZ(end);
            BillCheckResult checkResultbegin = otBillHelper.verifyInAttFileEffectTime(dataEntity, index, begin);
            BillCheckResult checkResultend = otBillHelper.verifyInAttFileEffectTime(dataEntity, index, end);
            // Only the two end days are checked; days strictly between them are not.
            if(!checkResultbegin.isVerifyResult() || !checkResultend.isVerifyResult()) {
                return false;
            }
        }
        return true;
    }


    /**
     * 单据页面规则说明展示处理
     */
    public static void handlePolicy(IFormView formView, IDataModel dataModel) {
        // Entry name and overtime-type field name are looked up from the bill's apply type.
        Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(dataModel.getDataEntity(true));
        DynamicObjectCollection entry = dataModel.getEntryEntity(entryInfo.get("ENTRY_NAME"));
        long attFileBoId = WTCDynamicObjectUtils.getBaseDataId(dataModel.getDataEntity(true), "attfile");
        // LinkedHashSet keeps first-seen row order and drops repeated types, so each type's rule
        // text appears at most once, in row order.
        LinkedHashSet<Long> otTypeIds = new LinkedHashSet<>(16);
        for (DynamicObject entryDy : entry) {
            long otType = WTCDynamicObjectUtils.getBaseDataId(entryDy, entryInfo.get("OT_TYPE_NAME"));
            // Rows with no overtime type (id 0) add nothing.
            if (otType != 0) {
                otTypeIds.add(otType);
            }
        }
        // When systemDesc is false and there are types, only the last distinct type is kept.
        // Example: rows with types 5, 9, 5, 7 give {5, 9, 7}; skip(2) leaves 7.
        if(!systemDesc() && !CollectionUtils.isEmpty(otTypeIds)) {
            //规则说明仅展示最后一条
            Optional<Long> last = otTypeIds.stream().skip(otTypeIds.size() - 1).findFirst();
            if(last.isPresent()) {
                Long lastOne = last.get();
                otTypeIds.clear();
                otTypeIds.add(lastOne);
            }
        }
        // Map from type id to the latest rule-calculation record for the bill's attendance file.
        Map<Long, DynamicObject> policyInfo = OTBillHelper.getLatestTypeAndRuleCalDy(otTypeIds, attFileBoId);
        StringBuilder text = new StringBuilder();
        UnifyRuleCalEntryEnum unifyRuleCalEntryEnum = UnifyBillEnum.OT.getUnifyPlanEnum().getRuleEnum().getUnifyRuleCalEntryEnum();
        String type = unifyRuleCalEntryEnum.getType();
        String attPolicy = unifyRuleCalEntryEnum.getAttPolicy();
        // Types with no calculation record or a null otsystem contribute no text.
        for (Long otTypeId : otTypeIds) {
            DynamicObject calDy = policyInfo.get(otTypeId);
            if (calDy == null) {
                continue;
            }
            Object otSystem = calDy.get("otsystem");
            if (otSystem == null) {
                continue;
            }
            // A separator goes only between two blocks, never before the first.
            if (HRStringUtils.isNotEmpty(text.toString())) {
                text.append(BTR).append("<hr style=\"border-style: dashed;\">").append(BTR);
            }
            DynamicObject typeDy = calDy.getDynamicObject(type);
            if (typeDy != null) {
                text.append("<b style=\"line-height:40px;font-size:14px;color:#212121\">");
                // Each block starts with the type name in bold, followed by the policy content.
                text.append(typeDy.getLocaleString("name").getLocaleValue());
                text.append(":</b>");
                DynamicObject policyDy = calDy.getDynamicObject(attPolicy);
                if (policyDy != null) {
                    String content = policyDy.getString("content");
                    // Every plain <p> tag in the stored policy content gets inline style; the rest
                    // of the content is appended unchanged.
                    content = content.replace("<p>", "<p style=\"line-height:20px;font-size:12px;color:#666666\">");
                    text.append(content);
                }
            }
        }
        // An empty result shows the lackpageflex placeholder, hides the editor and collapses
        // attpolicyflex; a non-empty result does the reverse.
        String policy = text.toString();
        RichTextEditor richTextEditor = formView.getControl("richtexteditorap");
        richTextEditor.setText(policy);
        formView.setVisible(HRStringUtils.isEmpty(policy), "lackpageflex");
        formView.setVisible(!HRStringUtils.isEmpty(policy), "richtexteditorap");
        Container attPolicyFlex = formView.getControl("attpolicyflex");
        attPolicyFlex.setCollapse(HRStringUtils.isEmpty(policy));
    }

    /**
     * 判断补偿类型是否可编辑，返回分录下标与对应的可编辑状态逻辑map,true为可编辑,false为不可编辑
     */
    public static Map<Integer, Boolean> judgeCompensateEdit(IFormView iFormView, IDataModel dataModel){
        // Stays empty for any other status, so callers that enable by row index change nothing.
        Map<Integer, Boolean> result = new HashMap<>(16);
        String status = (String)dataModel.getValue("billstatus");
        Map<String, String> entryInfoByType = OTApplyBillAssemblyResultService.getEntryInfoByType((String)dataModel.getValue("otapplytype"));
        //有效类型才需要处理
        if(HRStringUtils.equals(status, "A") || HRStringUtils.equals(status, "G")) {
            // Helper attributes use the save op key, the attfilebasef7 auth field and the view's
            // entity id as both auth entity and entity number.
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
            unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(iFormView));
            unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
            unifyBillApplyAttr.setAttFileF7AuthEntity(iFormView.getEntityId());
            unifyBillApplyAttr.setOpKey("save");
            unifyBillApplyAttr.setEntityNumber(iFormView.getEntityId());
            OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{dataModel.getDataEntity(true)}, unifyBillApplyAttr);
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryInfoByType.get("ENTRY_NAME"));
            //单据dy
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            // collectMatchData fills this list for every row, then all ranges are matched in one
            // call, so the per-row loop below reuses the same retrievals.
            List<RuleConditionBillDateRangeDto> dateRangeDtos = new ArrayList<>(1);
            for (int i = 0; i < entryEntity.size(); i++) {
                otBillHelper.getOtApplyBillAssemblyResultService().collectMatchData(dataEntity, i, 2, dateRangeDtos);
            }
            List<RuleConditionRetrieval> ruleConditionRetrievals = RuleConditionBillMatchService.billDateRangeMatch(dateRangeDtos);
            for (int i = 0; i < entryEntity.size(); i++) {
                Boolean compensateIsEmpChose = otBillHelper.getCompensateIsEmpChoseNew(dataEntity, i, ruleConditionRetrievals);
                // A null answer counts as not employee-chosen, so that row maps to false (not
                // editable).
                compensateIsEmpChose = compensateIsEmpChose == null ? Boolean.FALSE : compensateIsEmpChose;
                result.put(i, compensateIsEmpChose);
            }
        }
        return result;
    }


    /**
     * 刷新补偿方式
     */
    public static Map<Integer, Boolean> updateTemporary(IFormView iFormView, IDataModel dataModel) {
        Map<Integer, Boolean> result = new HashMap<>(16);
        String status = (String)dataModel.getValue("billstatus");
        Map<String, String> entryInfoByType = OTApplyBillAssemblyResultService.getEntryInfoByType((String)dataModel.getValue("otapplytype"));
        // A missing ischange value counts as false.
        boolean isChange = dataModel.getDataEntity().get("ischange") == null ? Boolean.FALSE : dataModel.getDataEntity().getBoolean("ischange");
        //非有效类型且非变更单不需要处理
        if(HRStringUtils.equals(status, "A") || HRStringUtils.equals(status, "G") || isChange) {
            UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr();
            unifyBillApplyAttr.setAttFileF7AuthAppId(BillCommonService.getInstance().getAuthAppIdForFormPlugin(iFormView));
            unifyBillApplyAttr.setAttFileAuthField("attfilebasef7");
            unifyBillApplyAttr.setAttFileF7AuthEntity(iFormView.getEntityId());
            unifyBillApplyAttr.setOpKey("save");
            unifyBillApplyAttr.setEntityNumber(iFormView.getEntityId());
            OTBillHelper otBillHelper = new OTBillHelper(new DynamicObject[]{dataModel.getDataEntity(true)}, unifyBillApplyAttr);
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryInfoByType.get("ENTRY_NAME"));
            List<RuleConditionBillDateRangeDto> dateRangeDtos = new ArrayList<>(1);
            for (int i = 0; i < entryEntity.size(); i++) {
                otBillHelper.getOtApplyBillAssemblyResultService().collectMatchData(dataEntity, i, 2, dateRangeDtos);
            }
            List<RuleConditionRetrieval> ruleConditionRetrievals = RuleConditionBillMatchService.billDateRangeMatch(dateRangeDtos);
            for (int i = 0; i < entryEntity.size(); i++) {
                String keyCompen = entryInfoByType.get("COMPENSATE_NAME");
                // The row's current compensation id is read before any write so it can be kept
                // below; 0 when unset.
                long oriCompenId = WTCDynamicObjectUtils.getBaseDataId(entryEntity.get(i), keyCompen);
                List<Long> compensateTypeDefList = otBillHelper.getCompensateTypeDefIdNew(dataEntity, i,ruleConditionRetrievals);
                Boolean compensateIsEmpChose = otBillHelper.getCompensateIsEmpChoseNew(dataEntity, i, ruleConditionRetrievals);
                compensateIsEmpChose = compensateIsEmpChose == null ? Boolean.FALSE : compensateIsEmpChose;
                //规则无补偿类型，也非员工自选，赋值空
                if(!compensateIsEmpChose && CollectionUtils.isEmpty(compensateTypeDefList)) {
                    compensateTypeDefList.add(OtCompentEnum.EMPTY.getPkId());
                }
                // Without employee choice the first rule-listed type is written, overwriting any
                // value the user set.
                if (!compensateIsEmpChose) {
                    dataModel.setValue(entryInfoByType.get("COMPENSATE_NAME"), compensateTypeDefList.get(0), i);
                }
                //员工自选,若原始值在适配的补偿类型列表内，那么不覆盖
                if(compensateIsEmpChose && !compensateTypeDefList.contains(oriCompenId)){
                    dataModel.setValue(entryInfoByType.get("COMPENSATE_NAME"), null, i);
                }
                // Same meaning as in judgeCompensateEdit: true marks the row's compensation type
                // as user-editable.
                result.put(i,compensateIsEmpChose);
            }
        }
        return result;
    }

    /**
     * 清除null值的补偿类型，赋值为空
     */
    public static void updateCompensateForNull(IDataModel dataModel) {
        String status = (String)dataModel.getValue("billstatus");
        //A、G状态不需要处理
        if(HRStringUtils.equals(status, "A") || HRStringUtils.equals(status, "G")) {
            return;
        }
        Map<String, String> entryInfoByType = OTApplyBillAssemblyResultService.getEntryInfoByType((String)dataModel.getValue("otapplytype"));
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryInfoByType.get("ENTRY_NAME"));
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDy = entryEntity.get(i);
            // Starts at 0 so a missing reference and a zero key both end up as the EMPTY
            // placeholder.
            Long compensateTypeId = 0L;
            DynamicObject compensateDy = entryDy.getDynamicObject(entryInfoByType.get("COMPENSATE_NAME"));
            if (compensateDy != null) {
                // The primary key is cast to Long, so the compensation type must have a Long key.
                compensateTypeId = (Long) compensateDy.getPkValue();
            }
            compensateTypeId = compensateTypeId.longValue() == 0 ? OtCompentEnum.EMPTY.getPkId() : compensateTypeId;
            // Every row is written, including rows that already hold a non-zero id, which are set
            // to the same value.
            dataModel.setValue(entryInfoByType.get("COMPENSATE_NAME"), compensateTypeId, i);
        }
    }

    /**
     * 员工配置参数下，单条，系统参数配置唯一条
     */
    private static boolean systemDesc() {
        // True only when the bill system parameter systemdes equals "1", ignoring case; false
        // makes handlePolicy show a single type's description.
        return HRStringUtils.equalsIgnoreCase(SystemParamQueryUtil.getBillSystemParam().getSystemdes(), "1");
    }

    /**
     * 创建新的变更单据
     *
     * @param pkId               源单据id
     * @param formView           源单据ivew
     * @param closeCallBackPlugin 源单据表单插件
     */
    static void openNewChange(Long pkId, IFormView formView, AbstractFormPlugin closeCallBackPlugin) {
        // No view means nothing to show a message in, so it returns silently.
        if (formView == null) {
            return;
        }
        String entityId = formView.getEntityId();
        // For a list view the bill entity is taken from getEntityTypeId rather than the view's own
        // entity id.
        if (formView instanceof ListView) {
            entityId = ((ListView) formView).getEntityTypeId();
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        // A missing bill id also returns silently.
        DynamicObject dynamicObject = helper.queryOne(pkId);
        if (dynamicObject == null) {
            return;
        }
        // 重复变更校验
        boolean isNewBill = dynamicObject.getBoolean("isnewbill");
        // isnewbill false means the bill was already changed, and the repeated-change message is
        // shown.
        if (!isNewBill) {
            formView.showTipNotification(BillUnifyKDStringHelper.changeRepeat(BillTypeEnum.OVERTIMEBILL.getBillName()));
            return;
        }
        // 冻结数据校验
        boolean passFrozen = OTApplyBillCommonService.getInstance().checkChangeFrozen(dynamicObject, formView);
        if (!passFrozen) {
            return;
        }
        String billStatus = dynamicObject.getString("billstatus");
        // Only status C is accepted; any other status gets the notification that only approved
        // bills can be changed.
        if ("C".equals(billStatus)) {
            BillShowParameter showParameter = new BillShowParameter();
            String applytype = dynamicObject.getString("applytyperadio");
            long employeeId = WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "employee");
            // A bill without an employee throws KDBizException instead of opening a form.
            if (employeeId == 0L) {
                throw new KDBizException(ResManager.loadKDString("单据考勤人的标识为空。", "OTApplyBillCommon_0", "wtc-wtom-formplugin", new Object[0]));
            }
            // 获取员工标识
            Long currentEmployeeId = BillUnifyService.getEmployeeBoId(formView);
            // A null current employee becomes 0, which never equals the non-zero bill employee, so
            // the general change form is used.
            long cEmployeeId = currentEmployeeId == null ? 0L : currentEmployeeId;

            // The self-service change form is used only when the bill's employee is the current
            // user and the apply type is SELF.
            if (employeeId == cEmployeeId && HRStringUtils.equals(applytype, BillApplyTypeEnum.SELF.getCode())) {
                showParameter.setFormId("wtom_otselfbillchange");
            } else {
                showParameter.setFormId("wtom_otbillchange");
            }
            showParameter.setStatus(OperationStatus.ADDNEW);

            // 设置加班类型参数
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
            DynamicObject attFileBo = dynamicObject.getDynamicObject("attfile");
            DynamicObject attFilebase = dynamicObject.getDynamicObject("attfilebasef7");
            // Missing references become 0 rather than null in the parameter map.
            long attFileBoId = attFileBo != null ? (Long) attFileBo.getPkValue() : 0;
            long attFileId = attFilebase != null ? (Long) attFilebase.getPkValue() : 0;
            DynamicObjectCollection scEntry = dynamicObject.getDynamicObjectCollection("scentry");
            DynamicObjectCollection sdEntry = dynamicObject.getDynamicObjectCollection("sdentry");
            DynamicObject org = dynamicObject.getDynamicObject("org");
            long orgId = 0;
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            map.put("employee", employeeId);
            map.put("attfile", attFileBoId);
            map.put("attfilebasef7", attFileId);
            map.put("org", orgId);
            map.put("iscancel", dynamicObject.getBoolean("iscancel"));
            map.put("parent", dynamicObject.getPkValue());
            map.put("otapplytype", dynamicObject.getString("otapplytype"));
            map.put("scentry", scEntry);
            map.put("sdentry", sdEntry);
            map.put("applytyperadio", applytype);
            map.put("vatime", dynamicObject.get("vatime"));
            map.put("vatimetext", dynamicObject.get("vatimetext"));
            map.put("overworktypes", dynamicObject.get("overworktypes"));
            map.put("startdate", dynamicObject.get("startdate"));
            map.put("enddate", dynamicObject.get("enddate"));
            // 变更单传递原始id
            map.put("originalid", dynamicObject.getLong("originalid"));
            // billstyle is copied only when the source entity type declares that property.
            if (dynamicObject.getDataEntityType().getProperties().containsKey("billstyle")) {
                map.put("billstyle", dynamicObject.get("billstyle"));
            }
            showParameter.setCustomParam("ot_change_data", map);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 监听窗口关闭事件
            if (closeCallBackPlugin != null) {
                // With a plugin given, closing the change form calls it back under the key
                // ot_change_close_callback; without one no callback is set.
                showParameter.setCloseCallBack(new CloseCallBack(closeCallBackPlugin, "ot_change_close_callback"));
            }
            // billopenfrom is forwarded from the source view's own show parameters.
            showParameter.setCustomParam("billopenfrom", formView.getFormShowParameter().getCustomParam("billopenfrom"));
            formView.showForm(showParameter);
        } else {
            formView.showTipNotification(ResManager.loadKDString("只允许变更审批通过的单据。", "OTApplyBillCommon_1", "wtc-wtom-formplugin", new Object[0]));
        }
    }

    /**
     * 解析HRAIC带入加班的参数
     */
    protected static void initGptData(Map<String, Object> customParams, IFormView view) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("gptSource为HRAIC， customParams:{}", customParams);
        }
        IDataModel dataModel = view.getModel();
        BillStyleService singleTypeService = BillStyleService.getInstance();
        // Single-style mode is read from the bill before any field is changed and later decides
        // whether scentry is redrawn.
        boolean openSingleStyle = singleTypeService.isOpenSingleStyle(dataModel.getDataEntity(true));

        String applyMethod = (String) customParams.get("applymethod"); // 申请方式：sd:时段加班、sc:时长加班。
        String otTypeStr = (String) customParams.get("applytype"); // 加班类型id
        String startTimeStr = (String) customParams.get("starttime"); // 开始时间
        String endTimeStr = (String) customParams.get("endtime"); // 结束时间
        String applyDateStr = (String) customParams.get("applydate"); // 加班日期
        String applyReason = (String) customParams.get("applyreason"); // 加班原因
        String applyTimeStr = (String) customParams.get("applytime"); // 申请时长

        try {
            // Times use the pattern yyyy-MM-dd HH:mm and the date yyyy-MM-dd; blank strings give
            // null. Any exception inside this try is logged as a warning, and values already
            // written stay in the model.
            Date startTime = StringUtils.isEmpty(startTimeStr) ? null : WTCDateUtils.parseDate(startTimeStr, "yyyy-MM-dd HH:mm");
            Date endTime = StringUtils.isEmpty(endTimeStr) ? null : WTCDateUtils.parseDate(endTimeStr, "yyyy-MM-dd HH:mm");
            Date applyDate = StringUtils.isEmpty(applyDateStr) ? null : WTCDateUtils.parseDate(applyDateStr, "yyyy-MM-dd");

            // The apply method must be the time-span or duration enum number; otherwise it logs
            // and returns before anything is written.
            if (!StringUtils.equalsAny(applyMethod, OtApplyTypeEnum.OT_SD.getNum(), OtApplyTypeEnum.OT_SC.getNum())) {
                LOG.info("【解析加班申请方式不合法】，applyMethod：{}", applyMethod);
                return;
            }

            long otTypeId = 0;
            int applyTime = 0;
            // A type id or duration that is not numeric stays 0, which the code below treats as
            // not given; a fractional duration keeps its whole part.
            if (NumberUtils.isCreatable(otTypeStr)) {
                otTypeId = Long.parseLong(otTypeStr);
            }
            if (NumberUtils.isCreatable(applyTimeStr)) {
                applyTime = (int) Double.parseDouble(applyTimeStr);
            }
            LOG.info("【解析加班类型ID】，applyTypeIdStr：{}", otTypeStr);

            dataModel.setValue("otapplytype", applyMethod);
            // 刷新ID
            dataModel.setValue("id", DB.genGlobalLongId());

            if (StringUtils.equals(applyMethod, OtApplyTypeEnum.OT_SD.getNum())) {
                // 时段加班
                dataModel.deleteEntryData("sdentry");
                int rowIndex = dataModel.createNewEntryRow("sdentry");
                if (otTypeId != 0) {
                    dataModel.setValue("sdottype", otTypeId, rowIndex);
                }
                dataModel.setValue("otresond", applyReason, rowIndex);
                // Start and end are set only when both are present and start is strictly earlier;
                // otherwise both stay blank.
                if (startTime != null && endTime != null && startTime.before(endTime)) {
                    dataModel.setValue("otstartdate", startTime, rowIndex);
                    dataModel.setValue("otenddate", endTime, rowIndex);
                }
            } else {
                // 时长加班
                dataModel.deleteEntryData("scentry");
                int rowIndex = dataModel.createNewEntryRow("scentry");
                // A zero duration is left blank instead of written.
                if (applyTime != 0) {
                    dataModel.setValue("otdtime", applyTime, rowIndex);
                }
                if (otTypeId != 0) {
                    dataModel.setValue("scottype", otTypeId, rowIndex);
                }
                dataModel.setValue("otreson", applyReason, rowIndex);

                // The duration entry is redrawn only when single-style mode is off.
                if (!openSingleStyle) {
                    // 单行模式下不刷新分录
                    view.updateView("scentry");
                }
                if (applyDate != null) {
                    // The one applied date fills both dutydate and otdate on the row.
                    dataModel.setValue("dutydate", applyDate, rowIndex);
                    dataModel.setValue("otdate", applyDate, rowIndex);
                }
            }
            // The change flag is cleared so the prefilled values are not reported as unsaved user
            // edits.
            dataModel.setDataChanged(false);
        } catch (Exception ex) {
            LOG.warn("【从GPT带入加班】数据异常，异常信息：", ex);
        }
    }
    /**
     * 判断适应性规则补偿类型是否可编辑
     * @param parentView 加班申请单视图
     * @param iFormView  加班明细页
     * @param entryName 加班明细页面entry
     */
    public static void setCompentEnable (IFormView parentView, IFormView iFormView, String entryName) {
        IDataModel model = parentView.getModel();
        Boolean isCancel = (Boolean) model.getValue("iscancel");
        // updateTemporary also rewrites compensation values on the parent model, not only reports
        // editability.
        Map<Integer, Boolean> compenStatus=OTApplyBillCommon.updateTemporary(parentView, model);
        if(!CollectionUtils.isEmpty(compenStatus)){
            for(Map.Entry<Integer, Boolean> entry : compenStatus.entrySet()){
                // On a cancel bill the whole compensation field is disabled, whatever the rule
                // says.
                if(isCancel){
                    iFormView.setEnable(false, "compentyped");
                    continue;
                }
                // For sdentry each row is enabled by its own flag; for sdflex every entry sets the
                // same field-level state in turn; for other names no enable state changes.
                if(entryName.equals("sdentry")){
                    iFormView.setEnable(entry.getValue(), entry.getKey(), "compentyped");
                }else if(entryName.equals("sdflex")){
                    iFormView.setEnable(entry.getValue(), "compentyped");
                }
            }
        }
        // The entry is redrawn even when the map was empty and nothing was changed.
        iFormView.updateView(entryName);
    }
}
