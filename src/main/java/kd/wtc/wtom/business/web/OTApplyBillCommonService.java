package kd.wtc.wtom.business.web;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.wtc.wtom.business.common.OtRuleResp;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillDateRangeDto;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillMatchService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.batch.BatchOtApplyService;
import kd.wtc.wtom.business.model.OtArchCtrlViewVo;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;

/**
 * The overtime bill's services for its forms: captions, the rules matched for a row's days, the overtime
 * types they allow, and the frozen-period check before a change.
 */
public final class OTApplyBillCommonService {
    private static final OTApplyBillCommonService INSTANCE = new OTApplyBillCommonService();

    private OTApplyBillCommonService() {
    }

    public static OTApplyBillCommonService getInstance() {
        return INSTANCE;
    }

    public void preOpenFormOfSetCaption(BillShowParameter parameter) {
        String formId = parameter.getFormId();
        if ("wtom_otbillchange".equals(formId) || "wtom_otselfbillchange".equals(formId)) {
            parameter.setCaption(OTKdStringHelper.changeApply());
        } else if ("wtom_otbillself".equals(formId)) {
            parameter.setCaption(ResManager.loadKDString("自助加班申请", "OTApplyBillCommonService_0", "wtc-wtom-business"));
        } else {
            parameter.setCaption(ResManager.loadKDString("加班申请", "OTApplyBillCommonService_1", "wtc-wtom-business"));
        }
    }

    /** The day of the row of the page's current entry; null without a row or a date. */
    public LocalDate selectedEntryTime(IFormView view, int row) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObject entry = OTBillHelper.getEntryDyByBillDy(bill, row);
        if (entry == null) {
            return null;
        }
        Map<String, String> info = OTApplyBillAssemblyResultService.getEntryInfo(bill);
        Date day = entry.getDate("sdentry".equals(info.get("ENTRY_NAME")) ? "otstartdate" : "otdate");
        Date duty = entry.getDate("sdentry".equals(info.get("ENTRY_NAME")) ? "otdutydate" : "dutydate");
        Date date = duty != null ? duty : day;
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The overtime rule of the attendance file on each date, with the day type of its schedule. */
    public List<OtRuleResp> getOtMatchRule(DynamicObject bill, int row, Set<LocalDate> dates, long attFileId) {
        List<OtRuleResp> rules = new ArrayList<>();
        OTBillHelper schedules = new OTBillHelper(new DynamicObject[]{bill}, null);
        for (LocalDate date : dates) {
            Date day = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
            List<RuleConditionRetrieval> found = RuleConditionBillMatchService.billDateRangeMatch(
                    Collections.singletonList(new RuleConditionBillDateRangeDto(row, attFileId, day)));
            if (!found.isEmpty()) {
                DynamicObject roster = schedules.roster(attFileId, date);
                rules.add(new OtRuleResp(date, found.get(0).getRule(), roster == null ? "" : roster.getString("daytype")));
            }
        }
        return rules;
    }

    /** The overtime types the rules allow on their days that the org may use; none selectable when none. */
    public QFilter selectOtTypeByDate(List<OtRuleResp> rules, long orgId) {
        Set<Long> ids = allowedTypes(rules, orgId);
        return ids.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("id", "in", ids);
    }

    /** In a change: the types the rules allow, and the type the changed row had. */
    public QFilter selectOtChangeTypeByDate(List<OtRuleResp> rules, Date oldStart, Date oldEnd, Long oldTypeId) {
        Set<Long> ids = allowedTypes(rules, 0L);
        ids.add(oldTypeId);
        return new QFilter("id", "in", ids);
    }

    private static Set<Long> allowedTypes(List<OtRuleResp> rules, long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (OtRuleResp rule : rules) {
            for (DynamicObject item : rule.getRule().getDynamicObjectCollection("ottypes")) {
                DynamicObject type = item.getDynamicObject("fbasedataid");
                long typeOrg = WTCDynamicObjectUtils.getBaseDataId(type, "org");
                boolean orgFits = orgId == 0 || typeOrg == 0 || typeOrg == orgId;
                boolean dayFits = type.getString("daytype").isEmpty() || type.getString("daytype").equals(rule.getDayType());
                if (orgFits && dayFits) {
                    ids.add(type.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * After a row's date changed: when its overtime type is not one the day allows, sets the first allowed
     * one and answers true; false when the type stays.
     */
    public boolean setTypeAfterChoseDate(IFormView view, int row) {
        LocalDate date = selectedEntryTime(view, row);
        if (date == null) {
            return false;
        }
        DynamicObject bill = view.getModel().getDataEntity(true);
        String typeField = OTApplyBillAssemblyResultService.getEntryInfo(bill).get("OT_TYPE_NAME");
        List<OtRuleResp> rules = getOtMatchRule(bill, row, Collections.singleton(date), WTCDynamicObjectUtils.getBaseDataId(bill, "attfile"));
        Set<Long> ids = allowedTypes(rules, WTCDynamicObjectUtils.getBaseDataId(bill, "org"));
        DynamicObject current = (DynamicObject) view.getModel().getValue(typeField, row);
        if (ids.isEmpty() || current != null && ids.contains(current.getLong("id"))) {
            return false;
        }
        view.getModel().setValue(typeField, ids.iterator().next(), row);
        return true;
    }

    /** The text of the effective overtime of a change bill not yet in effect. */
    public String noEffStr() {
        return ResManager.loadKDString("未生效", "OTApplyBillCommonService_2", "wtc-wtom-business");
    }

    /** Fills the empty compensation of each row with the "no compensation" record. */
    public void setComType(IDataModel model, String entryKey, String compensationField) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObject(compensationField) == null) {
                model.setValue(compensationField, OtCompentEnum.EMPTY.getPkId(), i);
            }
        }
    }

    /**
     * The operations of each change row: cancel while it is not cancelled and the bill is editable, restore
     * once it is cancelled, the change record when the bill changes another.
     */
    public void setOpLineVisible(IDataModel model, IFormView view) {
        setOpLines(model, view, "deleterow", true);
    }

    /** The same on the mobile cards, whose cancel is "mob_deleteentry"; all hidden on a page in view status. */
    public void setMobOpLineVisible(IDataModel model, IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        setOpLines(model, view, "mob_deleteentry",
                !(parameter instanceof BillShowParameter) || ((BillShowParameter) parameter).getBillStatus() != BillOperationStatus.VIEW);
    }

    private static void setOpLines(IDataModel model, IFormView view, String deleteKey, boolean open) {
        DynamicObject bill = model.getDataEntity(true);
        String status = bill.getString("billstatus");
        boolean editable = open && (bill.getLong("id") == 0 || "A".equals(status) || "G".equals(status));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("sdentry");
        for (int i = 0; i < rows.size(); i++) {
            boolean cancelled = rows.get(i).getBoolean("cancelstatus");
            view.setVisible(!cancelled && !bill.getBoolean("iscancel") && editable, i, deleteKey);
            view.setVisible(cancelled && !bill.getBoolean("iscancel"), i, "revokecancel");
            view.setVisible(bill.getLong("parent") != 0, i, "changeddetail");
        }
    }

    public void genArchControlVO(OtArchCtrlViewVo vo) {
        if (vo.getDataEntity() == null) {
            return;
        }
        IFormView view = vo.getFormView();
        vo.setOtBillHelper(BatchOtApplyService.getOtBillHelper(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view),
                view.getEntityId(), new DynamicObject[]{vo.getDataEntity()}));
    }

    /** Locks the change rows whose duty date lies in an archived period, and hides their operations. */
    public void archControlLockEntry(OtArchCtrlViewVo vo) {
        if (vo == null || vo.getOtBillHelper() == null) {
            return;
        }
        DynamicObject bill = vo.getDataEntity();
        IFormView view = vo.getFormView();
        for (int i = 0; i < bill.getDynamicObjectCollection("sdentry").size(); i++) {
            if (!vo.getOtBillHelper().checkEntry(OTCheckTypeEnum.ARCHIVE_CONTROL, bill, i).getMsg().isEmpty()) {
                view.setEnable(false, i, "sdottype", "otstartdate", "otenddate", "otdutydate", "compentyped", "otresond");
                view.setVisible(false, i, "deleterow", "mob_deleteentry", "revokecancel");
                vo.getLockedRows().add(i);
            }
        }
    }

    /** Before a change: no row may lie in a frozen period; the first that does is shown. */
    public boolean checkChangeFrozen(DynamicObject bill, IFormView view) {
        OTBillHelper helper = BatchOtApplyService.getOtBillHelper(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view),
                view.getEntityId(), new DynamicObject[]{bill});
        String entry = OTApplyBillAssemblyResultService.getEntryInfo(bill).get("ENTRY_NAME");
        for (int i = 0; i < bill.getDynamicObjectCollection(entry).size(); i++) {
            BillCheckResult result = helper.checkEntry(OTCheckTypeEnum.FROZEN, bill, i);
            if (!result.isVerifyResult()) {
                view.showTipNotification(result.getMsg().get(0));
                return false;
            }
        }
        return true;
    }
}
