/*
 * Runs single OTBillHelper checks against bills built in memory on the OtFixture data. Each check
 * goes through failure(), which answers null on a pass or the first message, so tests assert on
 * null or on message text. Some tests change the fixture's rule, version, rosters or stored bills
 * before checking.
 */
package kd.wtc.wtom.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.wtc.wtbs.business.model.worktimebucket.OtTimeBucket;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.OtFixture;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;

/**
 * JUnit makes a new instance for each test method, so each test gets its own fixture with fresh
 * ids, and rule or version changes stay within one test.
 */
class OTBillHelperTest {
    private final OtFixture data = new OtFixture();

    /** A bill on the fixture's file with time-span rows given as start, end pairs. */
    private DynamicObject sdBill(String... times) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("wtom_overtimeapplybill"));
        // otapplytype "1" selects the time-span entry sdentry; scBill switches it to "2".
        bill.set("otapplytype", "1");
        bill.set("applytyperadio", "1");
        bill.set("isnewbill", true);
        bill.set("billstatus", "A");
        bill.set("attfile", data.attfile);
        // The version is set as the record itself, whereas attfile and employee take ids.
        bill.set("attfilebasef7", data.version);
        bill.set("employee", data.employee);
        // Times are read in start, end pairs, so an odd count reaches past the array's end.
        for (int i = 0; i < times.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("sdentry").addNew();
            row.set("sdottype", data.weekday);
            row.set("otstartdate", kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate(times[i]));
            row.set("otenddate", kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate(times[i + 1]));
            // The stored seconds are computed from the row's own span, so duration-based checks
            // agree with the span.
            row.set("intottime", OTBillHelper.getIntSdTime(row.getDate("otstartdate"), row.getDate("otenddate")));
        }
        return bill;
    }

    private DynamicObject scBill(String day, int seconds) {
        // With no times, sdBill gives an empty sdentry, and the duration row goes into scentry
        // instead.
        DynamicObject bill = sdBill();
        bill.set("otapplytype", "2");
        DynamicObject row = bill.getDynamicObjectCollection("scentry").addNew();
        row.set("scottype", data.restday);
        row.set("otdate", kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate(day));
        row.set("otdtime", seconds);
        return bill;
    }

    /**
     * A new helper is built over just this bill for every call, so nothing is carried between
     * checks.
     */
    private static String failure(OTCheckTypeEnum type, DynamicObject bill, int row) {
        BillCheckResult result = new OTBillHelper(new DynamicObject[]{bill}, null).checkEntry(type, bill, row);
        return result.isVerifyResult() ? null : result.getMsg().get(0);
    }

    /**
     * The rule is changed and saved for the rest of the test, and later checks in that test see
     * it.
     */
    private void setRule(String field, Object value) {
        data.rule.set(field, value);
        Store.save(data.rule);
    }

    private void setVersion(String field, String day) {
        data.version.set(field, kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate(day));
        Store.save(data.version);
    }

    @Test
    void aValidRowPassesEveryCheck() {
        // The span 18:00 to 20:00 on 2026-12-01 follows the 09:00 to 18:00 shift on a working day,
        // and it uses the weekday type the rule allows.
        DynamicObject bill = sdBill("2026-12-01 18:00", "2026-12-01 20:00");
        for (OTCheckTypeEnum type : OTCheckTypeEnum.values()) {
            // These two are left out of the loop, and the type name is the assertion message, so a
            // failure names its check.
            if (type != OTCheckTypeEnum.LARGETZERO && type != OTCheckTypeEnum.ADVANCE_AND_AFTER) {
                assertNull(failure(type, bill, 0), type.name());
            }
        }
    }

    @Test
    void rowChecksWithinTheBill() {
        // The end lies before the start, and the failure for row index 0 begins with the one-based
        // row label.
        assertTrue(failure(OTCheckTypeEnum.LARGERTIME, sdBill("2026-12-01 20:00", "2026-12-01 19:00"), 0).startsWith("分录1行"));
        // Row 1, running 19:00 to 21:00, overlaps row 0's 18:00 to 20:00 by one hour, so the check
        // is run on the later row.
        assertTrue(failure(OTCheckTypeEnum.REPEATINONEBILL, sdBill("2026-12-01 18:00", "2026-12-01 20:00", "2026-12-01 19:00", "2026-12-01 21:00"), 1) != null);
        // The span 18:00 to 19:00 the next day is 25 hours long.
        assertTrue(failure(OTCheckTypeEnum.OVER24INONEBILL, sdBill("2026-12-01 18:00", "2026-12-02 19:00"), 0) != null);
        assertTrue(failure(OTCheckTypeEnum.LARGETZERO, scBill("2026-12-05", -1), 0) != null);
    }

    @Test
    void scheduleChecks() {
        // A start at 17:00 lies one hour inside the 18:00 shift end.
        assertTrue(failure(OTCheckTypeEnum.INSHIF, sdBill("2026-12-01 17:00", "2026-12-01 19:00"), 0) != null);
        // The fixture schedules nothing on 2026-12-03, so a span ending there at 01:00 names that
        // date.
        assertTrue(failure(OTCheckTypeEnum.EACHDATESHIFT, sdBill("2026-12-02 20:00", "2026-12-03 01:00"), 0).contains("2026-12-03"));
        // 2026-12-04 has no roster, so no duty date can be found.
        assertTrue(failure(OTCheckTypeEnum.EXISTDUTYDATE, sdBill("2026-12-04 10:00", "2026-12-04 11:00"), 0) != null);
        DynamicObject restDayType = sdBill("2026-12-01 18:00", "2026-12-01 20:00");
        restDayType.getDynamicObjectCollection("sdentry").get(0).set("sdottype", data.restday);
        assertTrue(failure(OTCheckTypeEnum.SHIFT, restDayType, 0) != null);
        // The shift has 60 flex minutes, and the 18:30 start lies within the hour after its 18:00
        // end.
        long flexible = OtFixture.save("wtbd_shift", "starttime", "09:00", "endtime", "18:00", "flexminutes", 60).getLong("id");
        data.roster("2026-12-10", flexible, "1");
        assertTrue(failure(OTCheckTypeEnum.FLXS, sdBill("2026-12-10 18:30", "2026-12-10 20:00"), 0) != null);
    }

    @Test
    void attendanceFileChecks() {
        // 2025-12-01 is before the version's 2026-01-01 start.
        assertTrue(failure(OTCheckTypeEnum.OUT_OF_ATT_FILE, sdBill("2025-12-01 18:00", "2025-12-01 19:00"), 0) != null);
        DynamicObject self = sdBill("2026-12-01 18:00", "2026-12-01 20:00");
        // With applytyperadio "0", DUTYAUTH depends on the current user: user -1 fails and the
        // fixture's user passes.
        self.set("applytyperadio", "0");
        RequestContext.get().setCurrUserId(-1);
        assertTrue(failure(OTCheckTypeEnum.DUTYAUTH, self, 0) != null);
        RequestContext.get().setCurrUserId(data.user);
        assertNull(failure(OTCheckTypeEnum.DUTYAUTH, self, 0));
        // A 2026-12-01 row fails SUSPEND, FROZEN and ARCHIVE_CONTROL, while a 2026-12-02 row
        // passes FROZEN.
        setVersion("suspendfrom", "2026-11-30");
        setVersion("frozenuntil", "2026-12-01");
        setVersion("archiveduntil", "2026-12-01");
        DynamicObject bill = sdBill("2026-12-01 18:00", "2026-12-01 20:00");
        assertTrue(failure(OTCheckTypeEnum.SUSPEND, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.FROZEN, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.ARCHIVE_CONTROL, bill, 0) != null);
        assertNull(failure(OTCheckTypeEnum.FROZEN, sdBill("2026-12-02 18:00", "2026-12-02 20:00"), 0));
    }

    @Test
    void ruleChecks() {
        DynamicObject bill = sdBill("2026-12-01 18:00", "2026-12-01 19:00");
        DynamicObject otherType = sdBill("2026-12-01 18:00", "2026-12-01 19:00");
        // The saved type is not among the rule's ottypes.
        otherType.getDynamicObjectCollection("sdentry").get(0).set("sdottype", OtFixture.save("wtbd_ottype").getLong("id"));
        assertTrue(failure(OTCheckTypeEnum.RULE, otherType, 0).contains("不允许该加班类型"));
        // All six rule settings are saved before any assertion, so each check below sees the whole
        // set.
        setRule("minot", 7200);
        setRule("applytypes", "2");
        setRule("forbidchange", true);
        setRule("maxspan", 1);
        setRule("monthmax", 3000);
        setRule("minservicemonths", 12);
        DynamicObject employee = Store.load("hrpi_employee", data.employee);
        // A service start of 2026-06-01 is six months before the row's 2026-12-01.
        employee.set("servicestart", kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate("2026-06-01"));
        Store.save(employee);
        bill.set("ischange", true);
        assertTrue(failure(OTCheckTypeEnum.MINOT, bill, 0).contains("2"));
        assertTrue(failure(OTCheckTypeEnum.BASESET, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.CHANGESET, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.MAX_LIMIT_ADVANCE, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.WORK_EXPERIENCE, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.APPLY_SPAN, sdBill("2026-12-01 18:00", "2026-12-01 19:00", "2026-12-02 18:00", "2026-12-02 19:00"), 1) != null);
        // With no otrule on the version, RULE fails with a different message than in the type case
        // above.
        data.version.set("otrule", null);
        Store.save(data.version);
        assertTrue(failure(OTCheckTypeEnum.PLANS, bill, 0) != null);
        assertTrue(failure(OTCheckTypeEnum.RULE, bill, 0).contains("未匹配到加班规则"));
    }

    @Test
    void advanceAndAfterCountFromToday() {
        setRule("advancedays", 3);
        setRule("afterdays", 5);
        LocalDate today = LocalDate.now();
        // Rosters ten days ahead and back from today let the schedule checks pass, so only the day
        // limits decide.
        data.roster(today.plusDays(10).toString(), data.shift, "1");
        data.roster(today.minusDays(10).toString(), data.shift, "1");
        assertTrue(failure(OTCheckTypeEnum.ADVANCE_AND_AFTER, sdBill(today.plusDays(10) + " 18:00", today.plusDays(10) + " 19:00"), 0).contains("提前"));
        // Ten days back exceeds the 5 after-days, and the message carries that 5.
        assertTrue(failure(OTCheckTypeEnum.ADVANCE_AND_AFTER, sdBill(today.minusDays(10) + " 18:00", today.minusDays(10) + " 19:00"), 0).contains("5"));
    }

    @Test
    void otherBillsOfThePersonCount() {
        DynamicObject stored = sdBill("2026-12-01 18:00", "2026-12-01 20:00");
        Store.save(stored);
        // The stored bill's 18:00 to 20:00 overlaps the new 19:00 to 21:00.
        assertTrue(failure(OTCheckTypeEnum.REPEAT, sdBill("2026-12-01 19:00", "2026-12-01 21:00"), 0) != null);
        DynamicObject long1 = sdBill("2026-12-02 18:00", "2026-12-03 08:00");
        Store.save(long1);
        // The stored 14-hour span and the new bill's 1-hour and 14-hour spans are counted
        // together.
        assertTrue(failure(OTCheckTypeEnum.OVER24, sdBill("2026-12-02 08:00", "2026-12-02 09:00", "2026-12-02 18:00", "2026-12-03 08:00"), 0) != null);
        // Once the stored bill's status is "F", REPEAT no longer counts it.
        stored.set("billstatus", "F");
        Store.save(stored);
        assertNull(failure(OTCheckTypeEnum.REPEAT, sdBill("2026-12-01 19:00", "2026-12-01 21:00"), 0));
    }

    @Test
    void systemParameterRangeBoundsTheRowDate() {
        // Id 1 is fixed and not one of the fixture's fresh ids, so the finally block resets both
        // bounds to 0 even when the assertion fails.
        DynamicObject param = OtFixture.save("wtbs_billsysparam", "id", 1L, "otdaysbefore", 30, "otdaysafter", 30);
        try {
            String failure = failure(OTCheckTypeEnum.BASERANGE, sdBill("2020-12-01 18:00", "2020-12-01 19:00"), 0);
            // The 2020 date falls outside the range, and the message names the upper bound of
            // today plus 30 days.
            assertTrue(failure != null && failure.contains(LocalDate.now().plusDays(30).toString()));
        } finally {
            param.set("otdaysbefore", 0);
            param.set("otdaysafter", 0);
            Store.save(param);
        }
    }

    @Test
    void dutyDateFollowsTheShiftWindowAndBucketsFollowTheDayType() {
        // 07:00 to 08:00 precedes that day's 09:00 shift, so the duty date becomes 2026-12-01.
        DynamicObject bill = sdBill("2026-12-02 07:00", "2026-12-02 08:00");
        assertEquals("2026-12-01", OTBillHelper.toLocalDate((java.util.Date) new OTBillHelper(new DynamicObject[]{bill}, null)
                .getDutyDate(bill, 0).getData()).toString());
        // A duration row on the rest day gets a bucket starting at that day's midnight.
        DynamicObject rest = scBill("2026-12-05", 3600);
        OtTimeBucket bucket = (OtTimeBucket) new OTBillHelper(new DynamicObject[]{rest}, null).getEntryOtBucket(rest, 0, true).getData();
        assertEquals("2026-12-05T00:00", bucket.getStartTime().toString());
        // Sixteen hours on a working day fails to yield a bucket.
        DynamicObject tooLong = scBill("2026-12-01", 16 * 3600);
        assertFalse(new OTBillHelper(new DynamicObject[]{tooLong}, null).getEntryOtBucket(tooLong, 0, true).isVerifyResult());
    }

    @Test
    void compensationComesFromTheMatchedRule() {
        DynamicObject bill = sdBill("2026-12-01 18:00", "2026-12-01 20:00");
        OTBillHelper helper = new OTBillHelper(new DynamicObject[]{bill}, null);
        // The matched rule's compensation types come back in the rule's order, pay then leave.
        assertEquals(List.of(data.pay, data.leave), helper.getCompensateTypeDefIdNew(bill, 0, helper.matchCompensateIsEmpChose(bill, 0).item2));
        assertEquals(Boolean.FALSE, helper.matchCompensateIsEmpChose(bill, 0).item1);
        assertEquals(data.leave, helper.matchCompensateType(bill, 0, data.leave).item1);
        DynamicObject outside = sdBill("2025-12-01 18:00", "2025-12-01 20:00");
        // Outside the file's range the "None" record with id 1 from the fixture's constructor is
        // chosen, with no second item.
        assertEquals(1L, helper.matchCompensateType(outside, 0, 0L).item1);
        assertNull(helper.matchCompensateType(outside, 0, 0L).item2);
    }
}
