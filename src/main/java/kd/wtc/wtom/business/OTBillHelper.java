/*
 * Runs the checks on an overtime bill's row and works out the day and time bucket a row belongs to
 * and the compensation its matched rule offers. check sends one OTCheckTypeEnum to a local test
 * or, for most others, to checkOnRule, which loads the file version and the rule matched through
 * RuleConditionBillMatchService for the row's day. Each test returns a localized message, or null
 * to pass. Rows become Span values, so overlaps and daily and monthly totals can be summed over
 * this bill and the person's other stored bills. Rosters are cached per attendance file in the
 * instance until refreshBillDy clears them.
 */
package kd.wtc.wtom.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbd.common.enums.ot.OtCompentEnum;
import kd.wtc.wtbs.business.model.worktimebucket.OtTimeBucket;
import kd.wtc.wtbs.business.rulecondition.RuleConditionRetrieval;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillDateRangeDto;
import kd.wtc.wtbs.business.rulecondition.bill.RuleConditionBillMatchService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.evaluation.DutyShift;
import kd.wtc.wtbs.common.model.evaluation.Shift;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * The rules of an overtime bill: the checks on a row, its duty date and time bucket worked out from the
 * attendance file's schedule (wtbd_roster, wtbd_shift), and the compensation the matched overtime rule
 * (wtbd_otrule of the file's version, wtp_attfilebase) gives. A rule setting left empty (0 or blank) is no
 * limit. The bills given are the bill itself and its change chain; stored bills of the same attendance
 * file outside them count as the person's other overtime.
 */
public class OTBillHelper {
    /**
     * Resource project under which ResManager looks up the message keys.
     */
    private static final String PROJECT = "wtc-wtom-business";
    /**
     * Seconds in a day; over24 also uses it as the cap on a day's summed overtime.
     */
    private static final int DAY_SECONDS = 86400;
    /**
     * Roster day type that getEntryOtBucket treats as a working day.
     */
    private static final String WORKING_DAY = "1";

    /**
     * The array is kept as given, so refreshBillDy writes into the caller's array; otherSpans
     * leaves out every bill in it.
     */
    private final DynamicObject[] bills;
    /**
     * Rosters by attendance-file id, filled on first use by rosters(long) and kept until
     * refreshBillDy. A file with no rosters caches an empty list.
     */
    private final Map<Long, List<DynamicObject>> rosters = new HashMap<>();
    private OTApplyBillAssemblyResultService assemblyResultService;

    public OTBillHelper(DynamicObject[] bills, UnifyBillApplyAttr attr) {
        this.bills = bills;
    }

    public OTBillHelper(DynamicObject bill, int rowIndex, UnifyBillApplyAttr attr) {
        this(new DynamicObject[]{bill}, attr);
    }

    /**
     * Created on the first call and reused after that.
     */
    public OTApplyBillAssemblyResultService getOtApplyBillAssemblyResultService() {
        if (assemblyResultService == null) {
            assemblyResultService = new OTApplyBillAssemblyResultService();
        }
        return assemblyResultService;
    }

    public void refreshBillDy(DynamicObject[] newBills) {
        // Copies only as many bills as both arrays hold: a longer newBills is cut short, and a
        // shorter one leaves the tail bills as they were. The roster cache is cleared so schedules
        // are reloaded.
        System.arraycopy(newBills, 0, bills, 0, Math.min(newBills.length, bills.length));
        rosters.clear();
    }

    // ---- rows, dates and the attendance file ----

    private static boolean isSd(DynamicObject row) {
        // A row counts as by time span when its entry type's name is the time-span entry code;
        // every other row is treated as by duration.
        return row.getDataEntityType().getName().equals(OtApplyTypeEnum.OT_SD.getCode());
    }

    public static DynamicObject getEntryDyByBillDy(DynamicObject bill, int rowIndex) {
        // The entry is chosen by the bill's apply type. An index outside it gives null instead of
        // an exception, and callers read null as no row.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(OTApplyBillAssemblyResultService.getEntryInfo(bill).get("ENTRY_NAME"));
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The day a row belongs to: its duty date, else the day of its start (by time span) or its date. */
    static Date rowDate(DynamicObject bill, DynamicObject row) {
        // Time-span rows use otdutydate, then otstartdate; duration rows use dutydate, then
        // otdate. The result is cut to midnight, so a start of 22:30 on the 5th gives the 5th at
        // 00:00.
        Date duty = row.getDate(isSd(row) ? "otdutydate" : "dutydate");
        Date day = duty != null ? duty : row.getDate(isSd(row) ? "otstartdate" : "otdate");
        return day == null ? null : toDate(toLocalDate(day));
    }

    public static LocalDate toLocalDate(Date date) {
        // Every conversion here uses the JVM default zone, so stored dates and computed days match
        // only under the same zone.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static boolean in(LocalDate day, Date from, Date to) {
        // Both bounds are inclusive by day, and a null bound is open, so a version without an end
        // date has no end.
        return (from == null || !day.isBefore(toLocalDate(from))) && (to == null || !day.isAfter(toLocalDate(to)));
    }

    private static DynamicObject[] versions(QFilter filter) {
        // Loads every version the filter finds, in no order requested here.
        return new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(new QFilter[]{filter});
    }

    /** The version of the attendance file in force on the day, or null. */
    public static DynamicObject effectiveVersion(long attFileId, LocalDate day) {
        return effectiveVersion(new QFilter("attfile.id", "=", attFileId), day);
    }

    /** The first attendance-file version of those the filter finds in force on the day, or null. */
    public static DynamicObject effectiveVersion(QFilter versions, LocalDate day) {
        // When versions overlap on the day, the first one in the loaded array wins.
        for (DynamicObject version : versions(versions)) {
            if (in(day, version.getDate("startdate"), version.getDate("enddate"))) {
                return version;
            }
        }
        return null;
    }

    private List<DynamicObject> rosters(long attFileId) {
        // computeIfAbsent loads once per file id. List.of makes the cached list unmodifiable.
        return rosters.computeIfAbsent(attFileId, id -> List.of(new HRBaseServiceHelper("wtbd_roster")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("attfile.id", "=", id)})));
    }

    /** The schedule of the attendance file on the day, or null. */
    public DynamicObject roster(long attFileId, LocalDate day) {
        // Linear scan of the cached rosters; the first one dated on the day is returned.
        for (DynamicObject roster : rosters(attFileId)) {
            if (day.equals(toLocalDate(roster.getDate("rosterdate")))) {
                return roster;
            }
        }
        return null;
    }

    /** The working period of a scheduled day; null bounds when the day has no shift. */
    private static Shift shiftOf(DynamicObject roster, LocalDate day) {
        // A day without a shift gets null on- and off-duty times and no flex minutes, which
        // callers read as no working period.
        DynamicObject shift = roster.getDynamicObject("shift");
        if (shift == null) {
            return new Shift(null, null, 0);
        }
        LocalDateTime on = day.atTime(LocalTime.parse(shift.getString("starttime")));
        LocalDateTime off = day.atTime(LocalTime.parse(shift.getString("endtime")));
        // An end that is not after the start moves to the next day: a 22:00–06:00 shift on the 5th
        // ends at 06:00 on the 6th, and equal times give a 24-hour shift.
        return new Shift(on, off.isAfter(on) ? off : off.plusDays(1), shift.getInt("flexminutes"));
    }

    private Tuple<DutyShift, Shift> dutyShift(long attFileId, LocalDate day) {
        DynamicObject roster = roster(attFileId, day);
        // Null when the day has no roster; otherwise the day with its roster day type, paired with
        // the shift period.
        return roster == null ? null : new Tuple<>(new DutyShift(day, roster.getString("daytype")), shiftOf(roster, day));
    }

    private static long attFileId(DynamicObject bill) {
        return WTCDynamicObjectUtils.getBaseDataId(bill, "attfile");
    }

    /** The overtime rule matched for the row's day, or null. */
    private static DynamicObject matchedRule(DynamicObject bill, int rowIndex, Date day) {
        // One request for the row's index and day; only the rule of the first retrieval is used.
        List<RuleConditionRetrieval> found = RuleConditionBillMatchService.billDateRangeMatch(
                Collections.singletonList(new RuleConditionBillDateRangeDto(rowIndex, attFileId(bill), day)));
        return found.isEmpty() ? null : found.get(0).getRule();
    }

    static List<Long> ids(DynamicObject record, String mulBasedataField) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject item : record.getDynamicObjectCollection(mulBasedataField)) {
            // Reads each item's fbasedataid_id from a multi-select basedata collection; an empty
            // collection gives an empty list.
            ids.add(item.getLong("fbasedataid_id"));
        }
        return ids;
    }

    private static String message(String text, String key, Object... args) {
        // Arguments are turned into strings first, so row number 3 fills {0} as "3".
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        return ResManager.loadKDString(text, key, PROJECT, texts);
    }

    // ---- overtime spans of this bill and of the person's other bills ----

    /** One overtime row: its day, interval (may be null) and seconds. */
    private static final class Span {
        /**
         * A span keeps only the day, the interval and the seconds, so spans from other bills
         * compare with this bill's on these alone.
         */
        private final LocalDate day;
        private final LocalDateTime start;
        private final LocalDateTime end;
        private final int seconds;

        private Span(DynamicObject bill, DynamicObject row) {
            boolean sd = isSd(row);
            this.day = toLocalDate(rowDate(bill, row));
            this.start = toLocalDateTime(row.getDate(sd ? "otstartdate" : "otdstarttime"));
            this.end = toLocalDateTime(row.getDate(sd ? "otenddate" : "otdendtime"));
            int time = row.getInt(sd ? "intottime" : "otdtime");
            // A negative stored duration counts as 0, so it cannot lower a daily or monthly sum.
            this.seconds = Math.max(time, 0);
        }

        private boolean overlaps(Span other) {
            // Intervals are half-open: one span ending at 18:00 and another starting at 18:00 do
            // not overlap. A span missing either end never overlaps.
            return start != null && end != null && other.start != null && other.end != null
                    && start.isBefore(other.end) && other.start.isBefore(end);
        }
    }

    private static List<Span> spans(DynamicObject bill, DynamicObject except) {
        List<Span> spans = new ArrayList<>();
        for (String entry : new String[]{OtApplyTypeEnum.OT_SD.getCode(), OtApplyTypeEnum.OT_SC.getCode()}) {
            // A change bill reads both entries; any other bill reads only the entry of its own
            // apply type.
            if (!bill.getBoolean("ischange") && !entry.equals(OTApplyBillAssemblyResultService.getEntryInfo(bill).get("ENTRY_NAME"))) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                // cancelstatus is read only when the entry type has that property, so entries
                // without it count every row.
                boolean cancelled = row.getDataEntityType().getProperty("cancelstatus") != null && row.getBoolean("cancelstatus");
                // except is compared by reference, which keeps the checked row out of its own
                // comparison. Rows without a day are skipped.
                if (row != except && !cancelled && rowDate(bill, row) != null) {
                    spans.add(new Span(bill, row));
                }
            }
        }
        return spans;
    }

    /** The non-cancelled rows of the person's other valid bills (same attendance file, latest versions, not the bill's chain). */
    private List<Span> otherSpans(DynamicObject bill) {
        // Pk values of the given bills and of the checked bill's chain, so earlier versions of the
        // same bill never count as other overtime.
        Set<Object> own = new HashSet<>();
        for (DynamicObject one : bills) {
            own.add(one.getPkValue());
        }
        for (DynamicObject one : OTApplyUtil.getCurrentAndParentBills(new DynamicObject[]{bill})) {
            own.add(one.getPkValue());
        }
        List<Span> spans = new ArrayList<>();
        for (DynamicObject other : new HRBaseServiceHelper("wtom_overtimeapplybill")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("attfile.id", "=", attFileId(bill))})) {
            // Another bill of the file counts unless its status is "F", it is not flagged
            // isnewbill, or it is flagged iscancel.
            if (!own.contains(other.getPkValue()) && !"F".equals(other.getString("billstatus"))
                    && other.getBoolean("isnewbill") && !other.getBoolean("iscancel")) {
                spans.addAll(spans(other, null));
            }
        }
        return spans;
    }

    // ---- checks ----

    public BillCheckResult verifyEvents(DynamicObject bill, int rowIndex, List<OTCheckTypeEnum> events) {
        // Checks run in list order and stop at the first failure, so only that message comes back.
        for (OTCheckTypeEnum event : events) {
            BillCheckResult result = checkEntry(event, bill, rowIndex);
            if (!result.isVerifyResult()) {
                return result;
            }
        }
        return BillCheckResult.success(null);
    }

    public BillCheckResult checkEntry(OTCheckTypeEnum type, DynamicObject bill, int rowIndex) {
        DynamicObject row = getEntryDyByBillDy(bill, rowIndex);
        // A missing row passes every check.
        if (row == null) {
            return BillCheckResult.success(null);
        }
        // Messages number rows from 1.
        String failure = check(type, bill, rowIndex, row, rowIndex + 1);
        return failure == null ? BillCheckResult.success(null) : BillCheckResult.fail(failure);
    }

    /** The failure message of one check, null when it passes. */
    private String check(OTCheckTypeEnum type, DynamicObject bill, int rowIndex, DynamicObject row, int n) {
        boolean sd = isSd(row);
        Date start = row.getDate(sd ? "otstartdate" : "otdstarttime");
        Date end = row.getDate(sd ? "otenddate" : "otdendtime");
        Date day = rowDate(bill, row);
        LocalDate date = toLocalDate(day);
        switch (type) {
            case LARGERTIME:
                return start != null && end != null && end.after(start) ? null
                        : message("分录{0}行：加班结束时间须晚于开始时间。", "OTBillHelper_0", n);
            case LARGETZERO:
                return row.getInt("otdtime") > 0 ? null : message("分录{0}行：申请时长须大于0。", "OTBillHelper_1", n);
            case OVER24INONEBILL:
                // A time-span row longer than a day fails at once. Otherwise the seconds of all
                // this bill's rows on the same day are summed: 10 h plus 15 h is 90000 s, which is
                // over 86400.
                return over24(sd && start != null && end != null && end.getTime() - start.getTime() > DAY_SECONDS * 1000L,
                        date, spans(bill, null)) ? message("分录{0}行：单据内同一天的加班时长不能超过24小时。", "OTBillHelper_2", n) : null;
            case REPEATINONEBILL:
                // The row's own span is compared only with the bill's other rows.
                return repeats(new Span(bill, row), spans(bill, row))
                        ? message("分录{0}行：与单据内其他分录的加班时段重复。", "OTBillHelper_3", n) : null;
            case INSHIF:
                return inShift(bill, rowIndex, start, end, false)
                        ? message("分录{0}行：加班时段不能与班次的工作时间重叠。", "OTBillHelper_4", n) : null;
            case EACHDATESHIFT:
                return eachDateShift(bill, row, n);
            case EXISTDUTYDATE:
                return existDutyDate(bill, rowIndex, start, end, n);
            case OUT_OF_ATT_FILE:
                // A row without a day passes; otherwise some file version must be in force on that
                // day.
                return date == null || effectiveVersion(attFileId(bill), date) != null ? null
                        : message("分录{0}行：加班日期必须在考勤档案内。", "OTBillHelper_5", n);
            case DUTYAUTH:
                return dutyAuth(bill) ? null : message("分录{0}行：加班日期必须在权责范围内。", "OTBillHelper_6", n);
            default:
                // Every case not listed above goes to checkOnRule, but only when the row has a
                // day.
                return date == null ? null : checkOnRule(type, bill, rowIndex, row, day, n);
        }
    }

    /** The checks that read the file version, the schedule or the matched rule of the row's day. */
    private String checkOnRule(OTCheckTypeEnum type, DynamicObject bill, int rowIndex, DynamicObject row, Date day, int n) {
        boolean sd = isSd(row);
        LocalDate date = toLocalDate(day);
        // The version and the matched rule are loaded before the switch, for every case.
        DynamicObject version = effectiveVersion(attFileId(bill), date);
        DynamicObject rule = matchedRule(bill, rowIndex, day);
        int seconds = row.getInt(sd ? "intottime" : "otdtime");
        switch (type) {
            case WORK_EXPERIENCE:
                return workExperience(bill, rule, date, n);
            case SHIFT:
                return shiftDayType(bill, row, date, n);
            case SUSPEND:
                // A suspension start is required; an empty suspension end leaves the period open.
                return version != null && version.getDate("suspendfrom") != null
                        && in(date, version.getDate("suspendfrom"), version.getDate("suspendto"))
                        ? message("分录{0}行：加班日期在停薪期内。", "OTBillHelper_7", n) : null;
            case PLANS:
                return rule != null ? null : message("分录{0}行：考勤档案在加班日期没有加班方案。", "OTBillHelper_8", n);
            case RULE:
                return ruleAllowsType(bill, row, rule, n);
            case BASESET:
                // applytypes is a comma-separated list, and an empty one allows every apply type;
                // "1,2" allows apply type "2" but not "3".
                return rule == null || rule.getString("applytypes").isEmpty()
                        || List.of(rule.getString("applytypes").split(",")).contains(bill.getString("otapplytype"))
                        ? null : message("分录{0}行：加班规则不允许该申请方式。", "OTBillHelper_9", n);
            case CHANGESET:
                return rule == null || !bill.getBoolean("ischange") || !rule.getBoolean("forbidchange")
                        ? null : message("分录{0}行：加班规则不允许变更已审批的加班。", "OTBillHelper_10", n);
            case ADVANCE_AND_AFTER:
                return advanceAndAfter(rule, date, n);
            case APPLY_SPAN:
                return applySpan(bill, rule, n);
            case MAX_LIMIT_ADVANCE:
                return monthLimit(bill, rule, date, n);
            case FROZEN:
                // The frozen day itself is included, so a date equal to frozenuntil fails.
                return version != null && version.getDate("frozenuntil") != null && !date.isAfter(toLocalDate(version.getDate("frozenuntil")))
                        ? message("分录{0}行：加班日期在冻结期内。", "OTBillHelper_11", n) : null;
            case MINOT:
                // minot and the row's duration are both in seconds, and 0 means no minimum. With
                // minot 1800, a 1200-second row fails and the message shows 0.5 hours.
                return rule == null || rule.getInt("minot") == 0 || seconds >= rule.getInt("minot") ? null
                        : message("分录{0}行：加班时长不能少于{1}小时。", "OTBillHelper_12", n, getTimeBySec(rule.getInt("minot")));
            case FLXS:
            case SCFLXS:
                // Both flexible cases test the row's interval against flexible shifts only, with
                // the off-duty time pushed later by the flex minutes.
                return inShift(bill, rowIndex, row.getDate(sd ? "otstartdate" : "otdstarttime"), row.getDate(sd ? "otenddate" : "otdendtime"), true)
                        ? message("分录{0}行：加班时段不能在弹性班次的工作时间内。", "OTBillHelper_13", n) : null;
            case ARCHIVE_CONTROL:
                return version != null && version.getDate("archiveduntil") != null && !date.isAfter(toLocalDate(version.getDate("archiveduntil")))
                        ? message("分录{0}行：加班日期所在期间已归档。", "OTBillHelper_14", n) : null;
            case BASERANGE:
                // Checks the row's day, and for a time-span row its end, against the system
                // parameter range set for overtime bills.
                kd.wtc.wtbs.common.util.Tuple<Boolean, String> range = WTCBillViewUtils.dateCheckSuccess(
                        SystemParamQueryUtil.getBillSystemParamRange(BillSystemParamConfigEnum.OT), day,
                        sd && row.getDate("otenddate") != null ? row.getDate("otenddate") : day);
                return range.getKey() ? null : range.getValue();
            case OVER24:
                // The person's other bills are added to this bill's rows before the day is summed.
                List<Span> all = spans(bill, null);
                all.addAll(otherSpans(bill));
                return over24(false, date, all) ? message("分录{0}行：{1}的加班时长合计超过24小时。", "OTBillHelper_15", n, date) : null;
            case REPEAT:
                return repeats(new Span(bill, row), otherSpans(bill))
                        ? message("分录{0}行：加班时段与已申请的加班重复。", "OTBillHelper_16", n) : null;
            case REASON:
                // Passes when there is no rule, when the rule does not require a reason, or when
                // the reason text is not empty.
                return rule == null || !rule.getBoolean("reasonmust") || row.getString(sd ? "otresond" : "otreson") != null
                        && !row.getString(sd ? "otresond" : "otreson").isEmpty()
                        ? null : message("分录{0}行：请填写加班说明。", "OTBillHelper_33", n);
            default:
                return null;
        }
    }

    private static boolean over24(boolean rowOver24, LocalDate date, List<Span> spans) {
        if (rowOver24) {
            return true;
        }
        int total = 0;
        for (Span span : spans) {
            if (span.day.equals(date)) {
                total += span.seconds;
            }
        }
        // Exactly 24 hours passes; only more than that fails.
        return total > DAY_SECONDS;
    }

    private static boolean repeats(Span span, List<Span> others) {
        for (Span other : others) {
            if (span.overlaps(other)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the interval overlaps a working period of the days around it (only flexible shifts, widened, when asked). */
    private boolean inShift(DynamicObject bill, int rowIndex, Date start, Date end, boolean flexibleOnly) {
        if (start == null || end == null) {
            return false;
        }
        LocalDateTime from = toLocalDateTime(start);
        LocalDateTime to = toLocalDateTime(end);
        for (Tuple<DutyShift, Shift> duty : getDutyShiftsRange(bill, rowIndex)) {
            Shift shift = duty.item2;
            // Days without a shift never block. In flexible mode, shifts with no flex minutes are
            // skipped too.
            if (shift.getOnDuty() == null || flexibleOnly && shift.getFlexMinutes() == 0) {
                continue;
            }
            // A 09:00–18:00 shift with 30 flex minutes blocks an interval from 18:00 to 18:20 in
            // flexible mode but not in plain mode.
            LocalDateTime off = flexibleOnly ? shift.getOffDuty().plusMinutes(shift.getFlexMinutes()) : shift.getOffDuty();
            if (from.isBefore(off) && shift.getOnDuty().isBefore(to)) {
                return true;
            }
        }
        return false;
    }

    /** The first and last day of a row (its start and end by time span, its date by duration); null when one is empty. */
    private static LocalDate[] days(DynamicObject row) {
        boolean sd = isSd(row);
        // A duration row has one day, its otdate, for both the first and the last day.
        LocalDate first = toLocalDate(row.getDate(sd ? "otstartdate" : "otdate"));
        LocalDate last = sd ? toLocalDate(row.getDate("otenddate")) : first;
        return first == null || last == null ? null : new LocalDate[]{first, last};
    }

    private String eachDateShift(DynamicObject bill, DynamicObject row, int n) {
        LocalDate[] days = days(row);
        if (days == null) {
            return null;
        }
        // Every day from first to last inclusive needs a roster; the first day without one is
        // named in the message.
        for (LocalDate day = days[0]; !day.isAfter(days[1]); day = day.plusDays(1)) {
            if (roster(attFileId(bill), day) == null) {
                return message("分录{0}行：{1}没有排班。", "OTBillHelper_17", n, day);
            }
        }
        return null;
    }

    private String existDutyDate(DynamicObject bill, int rowIndex, Date start, Date end, int n) {
        // The row fails with getDutyDate's message when no duty day is found. After that, its
        // start and its end must each fall inside a file version.
        BillCheckResult duty = getDutyDate(bill, rowIndex);
        if (!duty.isVerifyResult()) {
            return duty.getMsg().get(0);
        }
        for (Date day : new Date[]{start, end}) {
            if (day != null && !verifyInAttFileEffectTime(bill, rowIndex, day).isVerifyResult()) {
                return message("分录{0}行：加班日期不在考勤档案的生效范围内。", "OTBillHelper_18", n);
            }
        }
        return null;
    }

    /** For oneself, the file must be the current user's; for others no permission data is kept here. */
    private static boolean dutyAuth(DynamicObject bill) {
        // Only bills applied for oneself are checked; any other apply type passes.
        if (!BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio"))) {
            return true;
        }
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
        // The first employee linked to the current user must be the bill's employee; a user with
        // no linked employee fails.
        return employees.length > 0 && employees[0].getLong("id") == WTCDynamicObjectUtils.getBaseDataId(bill, "employee");
    }

    private static String workExperience(DynamicObject bill, DynamicObject rule, LocalDate date, int n) {
        DynamicObject employee = bill.getDynamicObject("employee");
        if (rule == null || rule.getInt("minservicemonths") == 0 || employee == null || employee.getDate("servicestart") == null) {
            return null;
        }
        // Counts whole months from the service start to the row's day, so the 15th of one month to
        // the 14th six months later gives 5.
        Period service = Period.between(toLocalDate(employee.getDate("servicestart")), date);
        return service.toTotalMonths() >= rule.getInt("minservicemonths") ? null
                : message("分录{0}行：累计工龄未达到加班规则要求的{1}个月。", "OTBillHelper_19", n, rule.getInt("minservicemonths"));
    }

    private String shiftDayType(DynamicObject bill, DynamicObject row, LocalDate date, int n) {
        DynamicObject otType = row.getDynamicObject(isSd(row) ? "sdottype" : "scottype");
        DynamicObject roster = roster(attFileId(bill), date);
        // The check is skipped when the overtime type has no day type, the day has no roster, or
        // the row has no type.
        if (otType == null || roster == null || otType.getString("daytype").isEmpty()) {
            return null;
        }
        return otType.getString("daytype").equals(roster.getString("daytype")) ? null
                : message("分录{0}行：加班类型与{1}的日期类型不符。", "OTBillHelper_20", n, date);
    }

    private static String ruleAllowsType(DynamicObject bill, DynamicObject row, DynamicObject rule, int n) {
        if (rule == null) {
            // Unlike the other rule checks, having no matched rule fails here.
            return message("分录{0}行：未匹配到加班规则。", "OTBillHelper_21", n);
        }
        long otType = WTCDynamicObjectUtils.getBaseDataId(row, isSd(row) ? "sdottype" : "scottype");
        // A row with no overtime type passes.
        return otType == 0 || ids(rule, "ottypes").contains(otType) ? null
                : message("分录{0}行：加班规则不允许该加班类型。", "OTBillHelper_22", n);
    }

    private static String advanceAndAfter(DynamicObject rule, LocalDate date, int n) {
        if (rule == null) {
            return null;
        }
        // ahead is positive for a future day and negative for a past one. With advancedays 3, a
        // row 3 days ahead passes and one 4 days ahead fails.
        long ahead = ChronoUnit.DAYS.between(LocalDate.now(), date);
        if (rule.getInt("advancedays") > 0 && ahead > rule.getInt("advancedays")) {
            return message("分录{0}行：最多可提前{1}天申请加班。", "OTBillHelper_23", n, rule.getInt("advancedays"));
        }
        // afterdays limits how far back a row may be dated: with 7, a day 8 days ago fails.
        if (rule.getInt("afterdays") > 0 && -ahead > rule.getInt("afterdays")) {
            return message("分录{0}行：最多可在加班后{1}天内申请。", "OTBillHelper_24", n, rule.getInt("afterdays"));
        }
        return null;
    }

    private static String applySpan(DynamicObject bill, DynamicObject rule, int n) {
        if (rule == null || rule.getInt("maxspan") == 0) {
            return null;
        }
        LocalDate first = null;
        LocalDate last = null;
        for (Span span : spans(bill, null)) {
            // Finds the earliest and the latest day over all rows of the bill.
            first = first == null || span.day.isBefore(first) ? span.day : first;
            last = last == null || span.day.isAfter(last) ? span.day : last;
        }
        // Both end days count, so rows on the 1st and the 3rd give 3 days. A bill with no dated
        // rows passes.
        return first == null || ChronoUnit.DAYS.between(first, last) + 1 <= rule.getInt("maxspan") ? null
                : message("分录{0}行：申请跨度不能超过{1}天。", "OTBillHelper_25", n, rule.getInt("maxspan"));
    }

    private String monthLimit(DynamicObject bill, DynamicObject rule, LocalDate date, int n) {
        if (rule == null || rule.getInt("monthmax") == 0) {
            return null;
        }
        List<Span> all = spans(bill, null);
        all.addAll(otherSpans(bill));
        int total = 0;
        for (Span span : all) {
            // Sums the seconds in the row's calendar month and year over this bill and the
            // person's other bills; monthmax is also in seconds.
            if (span.day.getYear() == date.getYear() && span.day.getMonth() == date.getMonth()) {
                total += span.seconds;
            }
        }
        // A total equal to monthmax passes.
        return total <= rule.getInt("monthmax") ? null
                : message("分录{0}行：当月加班时长超过上限{1}小时。", "OTBillHelper_26", n, getTimeBySec(rule.getInt("monthmax")));
    }

    // ---- file, schedule, duty date and bucket ----

    /** The file is chosen, its version has an overtime plan, and it has a schedule; every failure is listed. */
    public BillCheckResult checkHaveAttFileHavePlan(DynamicObject bill) {
        List<String> failures = new ArrayList<>();
        DynamicObject version = bill.getDynamicObject("attfilebasef7");
        // A missing file or version stops there. Otherwise both the plan and the schedule are
        // checked, so both failures can be reported together.
        if (attFileId(bill) == 0 || version == null) {
            failures.add(message("请选择考勤档案。", "OTBillHelper_27"));
        } else {
            if (version.getDynamicObject("otrule") == null) {
                failures.add(message("考勤档案未配置加班方案，请联系管理员。", "OTBillHelper_28"));
            }
            if (rosters(attFileId(bill)).isEmpty()) {
                failures.add(message("考勤档案没有排班，请联系管理员。", "OTBillHelper_29"));
            }
        }
        if (failures.isEmpty()) {
            return BillCheckResult.success(null);
        }
        // The first failure builds the result and the rest are added to its message list.
        BillCheckResult result = BillCheckResult.fail(failures.get(0));
        result.getMsg().addAll(failures.subList(1, failures.size()));
        return result;
    }

    public BillCheckResult verifyInAttFileEffectTime(DynamicObject bill, Integer rowIndex, Date day) {
        return effectiveVersion(attFileId(bill), toLocalDate(day)) != null ? BillCheckResult.success(null)
                : BillCheckResult.fail(message("分录{0}行：加班日期不在考勤档案的生效范围内。", "OTBillHelper_18", rowIndex + 1));
    }

    /** The scheduled days from the day before the row's start to the day after its end, with their shifts. */
    public List<Tuple<DutyShift, Shift>> getDutyShiftsRange(DynamicObject bill, int rowIndex) {
        DynamicObject row = getEntryDyByBillDy(bill, rowIndex);
        List<Tuple<DutyShift, Shift>> found = new ArrayList<>();
        if (row == null) {
            return found;
        }
        LocalDate[] days = days(row);
        if (days == null) {
            return found;
        }
        // One extra day on each side picks up a previous day's shift that runs past midnight and a
        // next day's shift that starts early. Days without a roster are left out.
        for (LocalDate day = days[0].minusDays(1); !day.isAfter(days[1].plusDays(1)); day = day.plusDays(1)) {
            Tuple<DutyShift, Shift> duty = dutyShift(attFileId(bill), day);
            if (duty != null) {
                found.add(duty);
            }
        }
        return found;
    }

    /**
     * The day the row's overtime belongs to. By duration: its date, when scheduled. By time span: the scheduled
     * day whose window, from its on-duty time (or midnight without a shift) to the next day's, holds the start.
     */
    public BillCheckResult getDutyDate(DynamicObject bill, int rowIndex) {
        DynamicObject row = getEntryDyByBillDy(bill, rowIndex);
        String missing = message("分录{0}行：未找到对应的排班，无法确定归属日期。", "OTBillHelper_30", rowIndex + 1);
        if (row == null) {
            return BillCheckResult.fail(missing);
        }
        // A duration row belongs to its own date, and only when that date has a roster.
        if (!isSd(row)) {
            LocalDate date = toLocalDate(row.getDate("otdate"));
            return date != null && roster(attFileId(bill), date) != null ? BillCheckResult.success(toDate(date)) : BillCheckResult.fail(missing);
        }
        LocalDateTime start = toLocalDateTime(row.getDate("otstartdate"));
        if (start == null) {
            return BillCheckResult.fail(missing);
        }
        // Only the start's own day and the day before are tried, the day before first. A 02:00
        // start on the 6th goes to the 5th when the 5th's shift starts at 22:00 and the 6th's
        // starts at 08:00.
        for (LocalDate day = start.toLocalDate().minusDays(1); !day.isAfter(start.toLocalDate()); day = day.plusDays(1)) {
            Tuple<DutyShift, Shift> duty = dutyShift(attFileId(bill), day);
            if (duty == null) {
                continue;
            }
            Tuple<DutyShift, Shift> next = dutyShift(attFileId(bill), day.plusDays(1));
            LocalDateTime from = windowStart(duty, day);
            // When the next day has no roster, the window ends at midnight.
            LocalDateTime to = next == null ? day.plusDays(1).atStartOfDay() : windowStart(next, day.plusDays(1));
            if (!start.isBefore(from) && start.isBefore(to)) {
                return BillCheckResult.success(toDate(day));
            }
        }
        return BillCheckResult.fail(missing);
    }

    private static LocalDateTime windowStart(Tuple<DutyShift, Shift> duty, LocalDate day) {
        return duty.item2.getOnDuty() != null ? duty.item2.getOnDuty() : day.atStartOfDay();
    }

    /**
     * The interval a duration row takes: after the shift ends on a working day, from the on-duty time (or
     * midnight) on a day off; it must end before the next day's shift starts.
     */
    public BillCheckResult getEntryOtBucket(DynamicObject bill, Integer rowIndex, boolean drill) {
        DynamicObject row = getEntryDyByBillDy(bill, rowIndex);
        LocalDate date = row == null ? null : toLocalDate(rowDate(bill, row));
        Tuple<DutyShift, Shift> duty = date == null ? null : dutyShift(attFileId(bill), date);
        // A row with no day, or a day with no roster, fails. When drill is false, only this is
        // checked.
        if (duty == null) {
            return BillCheckResult.fail(message("分录{0}行：加班日期没有排班。", "OTBillHelper_31", rowIndex + 1));
        }
        if (!drill) {
            return BillCheckResult.success(null);
        }
        Shift shift = duty.item2;
        // On a working day with a shift, the bucket starts at off-duty; otherwise at on-duty, or
        // at midnight with no shift. A working day ending at 18:00 with a 7200-second row gives
        // 18:00 to 20:00.
        LocalDateTime start = WORKING_DAY.equals(duty.item1.getDayType()) && shift.getOffDuty() != null ? shift.getOffDuty()
                : shift.getOnDuty() != null ? shift.getOnDuty() : date.atStartOfDay();
        LocalDateTime end = start.plusSeconds(Math.max(row.getInt("otdtime"), 0));
        Tuple<DutyShift, Shift> next = dutyShift(attFileId(bill), date.plusDays(1));
        // Fails only when the next day has a shift and the bucket runs past its on-duty time;
        // ending exactly at that time passes.
        if (next != null && next.item2.getOnDuty() != null && end.isAfter(next.item2.getOnDuty())) {
            return BillCheckResult.fail(message("分录{0}行：加班时长超出了当天可加班的时段。", "OTBillHelper_32", rowIndex + 1));
        }
        return BillCheckResult.success(new OtTimeBucket(start, end));
    }

    // ---- overtime types and compensation ----

    /** The overtime types usable by the bill's org (types without an org serve every org). */
    public Set<Long> getAllOTType(DynamicObject bill) {
        long orgId = WTCDynamicObjectUtils.getBaseDataId(bill, "org");
        Set<Long> ids = new HashSet<>();
        // Loads every overtime type with no filter and picks by org here.
        for (DynamicObject type : new HRBaseServiceHelper("wtbd_ottype").loadDynamicObjectArray(new QFilter[0])) {
            long typeOrg = WTCDynamicObjectUtils.getBaseDataId(type, "org");
            // When the bill has no org, every type qualifies.
            if (orgId == 0 || typeOrg == 0 || typeOrg == orgId) {
                ids.add(type.getLong("id"));
            }
        }
        return ids;
    }

    public Tuple<Boolean, List<RuleConditionRetrieval>> matchCompensateIsEmpChose(DynamicObject bill, int row) {
        List<RuleConditionBillDateRangeDto> requests = new ArrayList<>();
        // collectMatchData adds a request only when the row has a type and a day. Otherwise the
        // match list is empty and item1 is null.
        getOtApplyBillAssemblyResultService().collectMatchData(bill, row, 2, requests);
        List<RuleConditionRetrieval> retrievals = RuleConditionBillMatchService.billDateRangeMatch(requests);
        return new Tuple<>(getCompensateIsEmpChoseNew(bill, row, retrievals), retrievals);
    }

    private static DynamicObject ruleOfRow(int row, List<RuleConditionRetrieval> retrievals) {
        for (RuleConditionRetrieval retrieval : retrievals) {
            // The first retrieval made for the row wins.
            if (retrieval.getRequest().getRowIndex() == row) {
                return retrieval.getRule();
            }
        }
        return null;
    }

    /** The compensation types the row's rule allows, its default first; a new list. */
    public List<Long> getCompensateTypeDefIdNew(DynamicObject bill, int row, List<RuleConditionRetrieval> retrievals) {
        DynamicObject rule = ruleOfRow(row, retrievals);
        return rule == null ? new ArrayList<>() : ids(rule, "compentypes");
    }

    /** Whether the employee chooses the row's compensation; null when no rule matched. */
    public Boolean getCompensateIsEmpChoseNew(DynamicObject bill, int row, List<RuleConditionRetrieval> retrievals) {
        DynamicObject rule = ruleOfRow(row, retrievals);
        return rule == null ? null : rule.getBoolean("empchoose");
    }

    public Tuple<Long, Boolean> matchCompensateType(DynamicObject bill, int row, long currentId) {
        Tuple<Boolean, List<RuleConditionRetrieval>> match = matchCompensateIsEmpChose(bill, row);
        List<Long> ids = getCompensateTypeDefIdNew(bill, row, match.item2);
        // Keeps the current id while the rule allows it, else takes the rule's first type, and
        // with none takes the EMPTY compensation's id. Allowed [5, 7] keeps a current 7 but turns
        // a current 9 into 5.
        Long id = ids.isEmpty() ? OtCompentEnum.EMPTY.getPkId() : ids.contains(currentId) ? currentId : ids.get(0);
        return new Tuple<>(id, match.item1);
    }

    /**
     * For each overtime type, what the policy panel shows of the file's current rule: a record with the rule
     * ("otsystem"), the type ("ottype") and the policy ("attpolicy", the rule's "content"). Types the rule does
     * not allow are left out.
     */
    public static Map<Long, DynamicObject> getLatestTypeAndRuleCalDy(Set<Long> otTypeIds, long attFileBoId) {
        Map<Long, DynamicObject> found = new LinkedHashMap<>();
        // Takes the version in force today, or else the last one in the loaded array.
        DynamicObject version = effectiveVersion(attFileBoId, LocalDate.now());
        if (version == null) {
            DynamicObject[] all = versions(new QFilter("attfile.id", "=", attFileBoId));
            version = all.length == 0 ? null : all[all.length - 1];
        }
        DynamicObject rule = version == null ? null : version.getDynamicObject("otrule");
        if (rule == null) {
            return found;
        }
        // A record type built on each call; the records exist only in the returned map.
        DynamicObjectType type = new DynamicObjectType("wtbd_otrulecal");
        type.addProperty(new DynamicProperty("otsystem", "basedata", "wtbd_otrule"));
        type.addProperty(new DynamicProperty("ottype", "basedata", "wtbd_ottype"));
        type.addProperty(new DynamicProperty("attpolicy", "basedata", "wtbd_otrule"));
        List<Long> allowed = ids(rule, "ottypes");
        // LinkedHashMap keeps the order in which otTypeIds are iterated.
        for (Long otTypeId : otTypeIds) {
            if (allowed.contains(otTypeId)) {
                DynamicObject cal = new DynamicObject(type);
                cal.set("otsystem", rule);
                cal.set("ottype", otTypeId);
                cal.set("attpolicy", rule);
                found.put(otTypeId, cal);
            }
        }
        return found;
    }

    // ---- time ----

    /** Seconds as decimal hours: 9000 gives "2.5". */
    public static String getTimeBySec(int seconds) {
        // Rounds to two decimals, half up, and drops trailing zeros: 1000 gives "0.28" and 3600
        // gives "1".
        return BigDecimal.valueOf(seconds).divide(BigDecimal.valueOf(3600), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /** The seconds from start to end; 0 when either is missing or the end is not after the start. */
    public static int getIntSdTime(Date start, Date end) {
        if (start == null || end == null || !end.after(start)) {
            return 0;
        }
        // Milliseconds are dropped, so 90.9 seconds gives 90.
        return (int) ((end.getTime() - start.getTime()) / 1000);
    }
}
