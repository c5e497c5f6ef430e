/*
 * Serves the batch overtime page and its submit. It keeps each person row's sub rows in step with
 * the row, fills their durations and duty dates, sets each row's compensation and overtime type
 * from the rules, sums the rows, and snapshots rows in the page cache. Per-row rule work first
 * builds a one-row overtime bill with BatchOtModelTransferUtil.transferSingleEntryToOtApply, then
 * asks an OTBillHelper from getOtBillHelper, or OTApplyBillCommonService, with row index 0.
 * syncSubEntry is the shared step that copies a row field into every sub row. Cache keys
 * "applytime_" and "fields_" plus the row id tie cacheEntryApplyTime to refreshEntryApplyTime and
 * cacheEntryFields to restoreEntryFields, so the caching call must come first.
 */
package kd.wtc.wtom.business.batch;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperateServicePlugIn;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtom.business.common.OtRuleResp;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;

/**
 * The batch overtime bill (wtom_batchotapply): one person row each in entryentity, its overtime in the sub rows.
 * Each person row is checked and given its duty date and compensation as the one-row overtime bill it stands for.
 * As the server side of the bill's submit, it checks every person row.
 */
public class BatchOtApplyService implements OperateServicePlugIn {
    private static final BatchOtApplyService INSTANCE = new BatchOtApplyService();
    private static final String ENTRY = "entryentity";
    private static final String SUB_ENTRY = "subentryentity";
    /**
     * These are the checks a person row's one-row bill must pass on submit; checkRow reports only
     * the first message of the result.
     */
    private static final List<OTCheckTypeEnum> ROW_CHECKS = List.of(OTCheckTypeEnum.LARGERTIME, OTCheckTypeEnum.OVER24INONEBILL,
            OTCheckTypeEnum.INSHIF, OTCheckTypeEnum.EACHDATESHIFT, OTCheckTypeEnum.EXISTDUTYDATE, OTCheckTypeEnum.OUT_OF_ATT_FILE,
            OTCheckTypeEnum.SUSPEND, OTCheckTypeEnum.PLANS, OTCheckTypeEnum.RULE, OTCheckTypeEnum.BASESET, OTCheckTypeEnum.CHANGESET,
            OTCheckTypeEnum.ADVANCE_AND_AFTER, OTCheckTypeEnum.MAX_LIMIT_ADVANCE, OTCheckTypeEnum.FROZEN, OTCheckTypeEnum.MINOT,
            OTCheckTypeEnum.FLXS, OTCheckTypeEnum.ARCHIVE_CONTROL, OTCheckTypeEnum.OVER24, OTCheckTypeEnum.REPEAT);

    public static BatchOtApplyService getInstance() {
        return INSTANCE;
    }

    /**
     * Permission for the attendance file comes from field attfilebasef7 under the given app id and
     * entity, and the operation key is fixed at "save".
     */
    public static OTBillHelper getOtBillHelper(String authAppId, String entityId, DynamicObject[] bills) {
        UnifyBillApplyAttr attr = new UnifyBillApplyAttr();
        attr.setAttFileF7AuthAppId(authAppId);
        attr.setAttFileAuthField("attfilebasef7");
        attr.setAttFileF7AuthEntity(entityId);
        attr.setOpKey("save");
        attr.setEntityNumber(entityId);
        return new OTBillHelper(bills, attr);
    }

    /**
     * Used by the page methods: the app id comes from the view, whereas checkRow fixes it at
     * "wtom".
     */
    private static OTBillHelper helper(IFormView view, DynamicObject billDy) {
        return getOtBillHelper(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view), view.getEntityId(), new DynamicObject[]{billDy});
    }

    /**
     * A negative index selects every row and any other index only that one. With 3 rows, -1 gives
     * [0, 1, 2], 1 gives [1], and 5 gives an empty list.
     */
    private static List<Integer> rows(IFormView view, int index) {
        List<Integer> rows = new ArrayList<>();
        int count = view.getModel().getEntryEntity(ENTRY).size();
        for (int i = 0; i < count; i++) {
            if (index < 0 || index == i) {
                rows.add(i);
            }
        }
        return rows;
    }

    /** The first failing check of a person row turned into its overtime bill; null when all pass. */
    static String checkRow(DynamicObject billDy) {
        // A null bill means the row could not be turned into one; the message asks for the
        // attendance file, start time and end time.
        if (billDy == null) {
            return ResManager.loadKDString("请填写考勤档案、开始时间和结束时间。", "BatchOtApplyService_0", "wtc-wtom-business");
        }
        // This runs without a view, so the app and entity are fixed here; index 0 is the only row
        // of the built bill.
        BillCheckResult result = getOtBillHelper("wtom", "wtom_batchotapply", new DynamicObject[]{billDy}).verifyEvents(billDy, 0, ROW_CHECKS);
        return result.isVerifyResult() ? null : result.getMsg().get(0);
    }

    /** Submitting checks every person row that is not cancelled; each failure is a row message. */
    @Override
    public OperationResult execute(IFormView view, AbstractOperate operate) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        List<OperateErrorInfo> failures = new ArrayList<>();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        for (int i = 0; i < entries.size(); i++) {
            // Cancelled rows are not checked; every other row is first turned into its one-row
            // bill.
            String failure = entries.get(i).getBoolean("iscancel") ? null
                    : checkRow(BatchOtModelTransferUtil.transferSingleEntryToOtApply(entries.get(i), bill));
            if (failure != null) {
                // The error index is the row index, and the text starts with the person name and a
                // full-width colon. For row 2 of a person named X, it reads "X：" followed by the
                // first check message.
                failures.add(new OperateErrorInfo(i, personName(entries.get(i)) + "：" + failure, "error"));
            }
        }
        return failures.isEmpty() ? new OperationResult(true, null) : OperationResult.failed(null, failures);
    }

    static String personName(DynamicObject row) {
        DynamicObject version = row.getDynamicObject("attfilebasef7");
        // Empty when the row has no attendance file.
        return version == null ? "" : version.getString("textname");
    }

    /** Each row's sub rows follow its times, type and compensation, with their duty date and duration. */
    public void fillOtEntryInfo(IFormView view, int index) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        for (int row : rows(view, index)) {
            // The sub rows are brought to the row's times, types and compensation before the
            // one-row bill is built and their duty date and durations are set.
            for (String field : new String[]{"startdate", "enddate", "overworktypes", "entrycompentype"}) {
                syncSubEntry(bill.getDynamicObjectCollection(ENTRY).get(row), field);
            }
            DynamicObject entry = bill.getDynamicObjectCollection(ENTRY).get(row);
            DynamicObject billDy = singleBill(view, row);
            // When no bill can be built, or the duty-date check fails, every sub row's duty date
            // is left empty.
            BillCheckResult duty = billDy == null ? null : helper(view, billDy).getDutyDate(billDy, 0);
            for (DynamicObject sub : entry.getDynamicObjectCollection(SUB_ENTRY)) {
                sub.set("otdutydate", duty != null && duty.isVerifyResult() ? duty.getData() : null);
                // Cancelled rows get 0 seconds.
                fillDuration(sub, entry.getBoolean("iscancel"));
            }
        }
        view.updateView(ENTRY);
    }

    /** Row ROW of the batch bill as a one-row overtime bill; null when it cannot be one. */
    private static DynamicObject singleBill(IFormView view, int row) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        return BatchOtModelTransferUtil.transferSingleEntryToOtApply(bill.getDynamicObjectCollection(ENTRY).get(row), bill);
    }

    private static void fillDuration(DynamicObject sub, boolean cancelled) {
        // The duration is the seconds between start and end by getIntSdTime, or 0 for a cancelled
        // row. Both the integer and its text from getTimeBySec are stored, and
        // refreshOtInfoSummary adds up the integer.
        int seconds = cancelled ? 0 : OTBillHelper.getIntSdTime(sub.getDate("otstartdate"), sub.getDate("otenddate"));
        sub.set("intottime", seconds);
        sub.set("ottime", OTBillHelper.getTimeBySec(seconds));
    }

    /** Each row's subtotal in hours, and the bill's overview over the rows not cancelled. */
    public void refreshOtInfoSummary(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        Set<Long> persons = new HashSet<>();
        int rows = 0;
        int total = 0;
        for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
            // Every row gets its subtotal, cancelled or not, but only rows not cancelled go into
            // the overview.
            int subtotal = 0;
            for (DynamicObject sub : entry.getDynamicObjectCollection(SUB_ENTRY)) {
                subtotal += sub.getInt("intottime");
            }
            entry.set("otsubtotal", OTBillHelper.getTimeBySec(subtotal));
            if (!entry.getBoolean("iscancel")) {
                // Persons are counted by distinct attendance file id, so two rows of one person
                // give 1 person and 2 rows. For example, rows of 3600 and 1800 seconds for one
                // person plus a cancelled row give 1 person, 2 rows and 5400 seconds as text.
                persons.add(entry.getLong("attfilebasef7_id"));
                rows++;
                total += subtotal;
            }
        }
        bill.set("otoverview", ResManager.loadKDString("共{0}人，{1}条，合计{2}小时", "BatchOtApplyService_1", "wtc-wtom-business",
                String.valueOf(persons.size()), String.valueOf(rows), OTBillHelper.getTimeBySec(total)));
        view.updateView("otoverview");
    }

    /** Cuts the rows' times and their sub rows' times to whole minutes. */
    public void fillOtEntryDateInfo(IFormView view, int index) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        for (int row : rows(view, index)) {
            DynamicObject entry = bill.getDynamicObjectCollection(ENTRY).get(row);
            // Seconds and milliseconds are dropped, so 09:15:42.5 becomes 09:15:00, and empty
            // times are skipped. The view is not refreshed here.
            toMinutes(entry, "startdate", "enddate");
            entry.getDynamicObjectCollection(SUB_ENTRY).forEach(sub -> toMinutes(sub, "otstartdate", "otenddate"));
        }
    }

    private static void toMinutes(DynamicObject row, String... fields) {
        for (String field : fields) {
            Date time = row.getDate(field);
            if (time != null) {
                row.set(field, Date.from(time.toInstant().truncatedTo(ChronoUnit.MINUTES)));
            }
        }
    }

    /** The rule's compensation of each row; true for a row whose employee chooses it. */
    public Map<Integer, Boolean> refreshAllBatchCompensate(IFormView view) {
        Map<Integer, Boolean> result = new HashMap<>();
        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // Cancelled rows, and rows that cannot form a bill, get false and keep their
            // compensation.
            DynamicObject billDy = entry.getBoolean("iscancel") ? null : BatchOtModelTransferUtil.transferSingleEntryToOtApply(entry, bill);
            if (billDy == null) {
                result.put(i, false);
                continue;
            }
            OTBillHelper helper = helper(view, billDy);
            // item1 tells whether the employee chooses the compensation; item2 is passed on to get
            // the allowed compensation type ids.
            Tuple<Boolean, List<RuleConditionRetrieval>> match = helper.matchCompensateIsEmpChose(billDy, 0);
            List<Long> ids = helper.getCompensateTypeDefIdNew(billDy, 0, match.item2);
            // When the employee does not choose, the first allowed id is set, or
            // OtCompentEnum.EMPTY's id when none is allowed. When the employee chooses, the
            // current value stays if it is allowed and is otherwise cleared for the employee to
            // pick.
            if (!Boolean.TRUE.equals(match.item1)) {
                entry.set("entrycompentype", ids.isEmpty() ? OtCompentEnum.EMPTY.getPkId() : ids.get(0));
            } else if (!ids.contains(entry.getLong("entrycompentype_id"))) {
                entry.set("entrycompentype", null);
            }
            // The result is copied into every sub row of the row.
            syncSubEntry(entry, "entrycompentype");
            // The returned map, from row index to whether the cell should be open, is the input
            // applyBatchCompensateEnable takes.
            result.put(i, Boolean.TRUE.equals(match.item1));
        }
        return result;
    }

    public void applyBatchCompensateEnable(IFormView view, Map<Integer, Boolean> status) {
        if (status != null) {
            // A null map changes nothing; each entry opens or locks that row's compensation cell.
            status.forEach((row, enabled) -> view.setEnable(enabled, row, "entrycompentype"));
        }
    }

    /** The overtime information page, to add persons. */
    public FormShowParameter getBatchOtInfoForm(boolean editRow) {
        // Opens wtom_batchotinfo modally as a new bill.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtom_batchotinfo");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    public DynamicObject queryOne(Object pk) {
        return new HRBaseServiceHelper("wtom_batchotapply").loadSingle(pk);
    }

    /** Keeps each row's applied seconds of its sub rows in the page cache, by row id. */
    public void cacheEntryApplyTime(IFormView view) {
        for (DynamicObject entry : view.getModel().getEntryEntity(ENTRY)) {
            // Seconds are kept in sub row order and replaced on each call; refreshEntryApplyTime
            // reads them back by position.
            JSONArray seconds = new JSONArray();
            entry.getDynamicObjectCollection(SUB_ENTRY).forEach(sub -> seconds.add(sub.getInt("intottime")));
            view.getPageCache().put("applytime_" + entry.getLong("id"), seconds.toJSONString());
        }
    }

    /** Keeps the row's fields as they are, once: the first snapshot of a row stays. */
    public void cacheEntryFields(IFormView view, int row) {
        DynamicObject entry = view.getModel().getEntryEntity(ENTRY).get(row);
        String key = "fields_" + entry.getLong("id");
        // A snapshot already present is kept, so restoreEntryFields returns the row to its state
        // at the first call, not the latest.
        if (view.getPageCache().get(key) != null) {
            return;
        }
        JSONObject snapshot = new JSONObject();
        snapshot.put("startdate", entry.getDate("startdate"));
        snapshot.put("enddate", entry.getDate("enddate"));
        List<Object> types = new ArrayList<>();
        // Overtime types are stored as their ids, and the compensation as its id.
        entry.getDynamicObjectCollection("overworktypes").forEach(type -> types.add(type.get("fbasedataid_id")));
        snapshot.put("overworktypes", types);
        snapshot.put("entrycompentype", entry.getLong("entrycompentype_id"));
        view.getPageCache().put(key, snapshot.toJSONString());
    }

    /** Writes the row's first snapshot back, without change events, and its sub rows follow. */
    public void restoreEntryFields(IFormView view, int row) {
        DynamicObject entry = view.getModel().getEntryEntity(ENTRY).get(row);
        String cached = view.getPageCache().get("fields_" + entry.getLong("id"));
        // Without a snapshot the row is left as it is.
        if (cached == null) {
            return;
        }
        JSONObject snapshot = JSON.parseObject(cached);
        IDataModel model = view.getModel();
        // beginInit and endInit wrap the writes so they do not run the row's change handling. The
        // snapshot stays cached, so a later restore gives the same values.
        model.beginInit();
        model.setValue("startdate", snapshot.getDate("startdate"), row);
        model.setValue("enddate", snapshot.getDate("enddate"), row);
        model.setValue("overworktypes", snapshot.getJSONArray("overworktypes").toArray(), row);
        model.setValue("entrycompentype", snapshot.getLong("entrycompentype"), row);
        model.endInit();
        // The sub rows then take the restored values; the view is not refreshed here.
        for (String field : new String[]{"startdate", "enddate", "overworktypes", "entrycompentype"}) {
            syncSubEntry(entry, field);
        }
    }

    /** The row no longer counts: cancelled, its sub rows' time 0. */
    public void loseEfficacyEntry(IDataModel model, DynamicObject entry, int row) {
        entry.set("iscancel", true);
        // Each sub row is zeroed through fillDuration, so refreshOtInfoSummary counts no time for
        // the row.
        entry.getDynamicObjectCollection(SUB_ENTRY).forEach(sub -> fillDuration(sub, true));
    }

    /** The row counts again: its sub rows' time as kept when the page opened, else from their times. */
    public void refreshEntryApplyTime(IFormView view, DynamicObject entry, int row) {
        String cached = view.getPageCache().get("applytime_" + entry.getLong("id"));
        JSONArray seconds = cached == null ? new JSONArray() : JSON.parseArray(cached);
        DynamicObjectCollection subs = entry.getDynamicObjectCollection(SUB_ENTRY);
        for (int i = 0; i < subs.size(); i++) {
            // Every sub row is first computed from its times, then a cached value wins by
            // position. Cached [3600] with two sub rows gives 3600 for the first and the computed
            // time for the second; without a cache, all come from the times.
            fillDuration(subs.get(i), false);
            if (i < seconds.size()) {
                subs.get(i).set("intottime", seconds.getInteger(i));
                subs.get(i).set("ottime", OTBillHelper.getTimeBySec(seconds.getInteger(i)));
            }
        }
    }

    public DynamicObject queryBatchOtBillById(long id) {
        return new HRBaseServiceHelper("wtom_batchotapply").loadSingle(id);
    }

    /** The applied hours of the page's start and end, empty until both are set the right way round. */
    public void setOtTimeText(IDataModel model) {
        int seconds = OTBillHelper.getIntSdTime((Date) model.getValue("starttime"), (Date) model.getValue("endtime"));
        // 0 seconds gives empty text rather than a zero duration.
        model.setValue("applytimetxt", seconds == 0 ? "" : OTBillHelper.getTimeBySec(seconds));
    }

    /** The admin org and the admin orgs under it. */
    public Set<Long> getBatchOtLimitAdminOrg(Long adminOrgId) {
        Set<Long> ids = new HashSet<>();
        ids.add(adminOrgId);
        boolean added = true;
        // Each pass goes over all admin orgs, loaded without a filter, and adds every org whose
        // parent is already in the set, until a pass adds none. With A over B over C, C is found
        // in the pass after B unless the load returns C after B. The start id is always in the
        // result.
        while (added) {
            added = false;
            for (DynamicObject org : new HRBaseServiceHelper("bos_adminorg").loadDynamicObjectArray(new QFilter[0])) {
                if (ids.contains(org.getLong("parent_id")) && ids.add(org.getLong("id"))) {
                    added = true;
                }
            }
        }
        return ids;
    }

    /** The overtime types the page's org may use. */
    public void handleOtTypeF7(BeforeF7SelectEvent evt, IFormView view, IDataModel model) {
        // An empty overtime bill carrying only the page's org is handed to the helper to list its
        // types, and the F7 then shows only those ids.
        DynamicObject bill = new HRBaseServiceHelper("wtom_overtimeapplybill").generateEmptyDynamicObject();
        bill.set("org", model.getValue("org"));
        evt.addCustomQFilter(new QFilter("id", "in", getOtBillHelper("wtom", view.getEntityId(), new DynamicObject[]{bill}).getAllOTType(bill)));
    }

    /** Copies a field of the person row to its sub rows, making one when there is none. */
    public void syncEntryFieldToSubEntry(IFormView view, String field, int row) {
        syncSubEntry(view.getModel().getEntryEntity(ENTRY).get(row), field);
        // Only the sub entry is refreshed in the view.
        view.updateView(SUB_ENTRY);
    }

    private static void syncSubEntry(DynamicObject entry, String field) {
        DynamicObjectCollection subs = entry.getDynamicObjectCollection(SUB_ENTRY);
        // A row without sub rows gets one, so the copied value has a sub row to go to.
        if (subs.isEmpty()) {
            subs.addNew();
        }
        for (DynamicObject sub : subs) {
            // Any field other than the three named cases goes to the default branch, which copies
            // the compensation.
            switch (field) {
                case "startdate":
                    sub.set("otstartdate", entry.getDate("startdate"));
                    break;
                case "enddate":
                    sub.set("otenddate", entry.getDate("enddate"));
                    break;
                case "overworktypes":
                    DynamicObjectCollection types = entry.getDynamicObjectCollection("overworktypes");
                    // Only the first overtime type goes to the sub row; with no type, the sub
                    // row's type is cleared.
                    sub.set("sdottype", types.isEmpty() ? null : types.get(0).getDynamicObject("fbasedataid"));
                    break;
                default:
                    sub.set("compentyped", entry.getDynamicObject("entrycompentype"));
                    break;
            }
        }
    }

    /** After a row's dates changed: when its type is not one the day allows, sets the first allowed and answers true. */
    public boolean updateOtTypeAfterDateChange(IFormView view, int row) {
        DynamicObject entry = view.getModel().getEntryEntity(ENTRY).get(row);
        DynamicObject billDy = singleBill(view, row);
        // Returns false with no change when the row cannot form a bill.
        if (billDy == null) {
            return false;
        }
        OTApplyBillCommonService service = OTApplyBillCommonService.getInstance();
        // Rules are matched for the start date's day only, using the row's attendance file.
        List<OtRuleResp> rules = service.getOtMatchRule(billDy, 0, Collections.singleton(
                WTCDateUtils.toLocalDate(entry.getDate("startdate"))), WTCDynamicObjectUtils.getBaseDataId(billDy, "attfile"));
        QFilter allowed = service.selectOtTypeByDate(rules, WTCDynamicObjectUtils.getBaseDataId(billDy, "org"));
        DynamicObject[] types = new HRBaseServiceHelper("wtbd_ottype").loadDynamicObjectArray(new QFilter[]{allowed});
        DynamicObjectCollection current = entry.getDynamicObjectCollection("overworktypes");
        // A row with no type counts as id 0.
        long currentId = current.isEmpty() ? 0L : current.get(0).getLong("fbasedataid_id");
        // There is no change when the day allows no type or already allows the current one;
        // otherwise the first allowed type replaces it.
        if (types.length == 0 || Arrays.stream(types).anyMatch(type -> type.getLong("id") == currentId)) {
            return false;
        }
        view.getModel().setValue("overworktypes", new Object[]{types[0].getPkValue()}, row);
        return true;
    }

    /** A row's duty date and compensation from its rule; the compensation is open when the employee chooses it. */
    public void recalculateDutyDateAndCompensate(IFormView view, int row) {
        DynamicObject entry = view.getModel().getEntryEntity(ENTRY).get(row);
        DynamicObject billDy = singleBill(view, row);
        if (billDy == null) {
            return;
        }
        OTBillHelper helper = helper(view, billDy);
        BillCheckResult duty = helper.getDutyDate(billDy, 0);
        // A failed duty date is shown as a tip, but the rest still runs, with empty duty dates.
        if (!duty.isVerifyResult()) {
            view.showTipNotification(duty.getMsg().get(0));
        }
        for (DynamicObject sub : entry.getDynamicObjectCollection(SUB_ENTRY)) {
            sub.set("otdutydate", duty.isVerifyResult() ? duty.getData() : null);
            fillDuration(sub, entry.getBoolean("iscancel"));
        }
        // item1 is the compensation to set, derived from the rule and the current id; item2
        // decides whether the cell is open.
        Tuple<Long, Boolean> compensation = helper.matchCompensateType(billDy, 0, entry.getLong("entrycompentype_id"));
        entry.set("entrycompentype", compensation.item1);
        syncSubEntry(entry, "entrycompentype");
        view.setEnable(Boolean.TRUE.equals(compensation.item2), row, "entrycompentype");
    }
}
