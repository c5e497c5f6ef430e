/*
 * Exercises the overtime application bill form, with a fresh fixture for each test. Each test
 * opens a bill view, sets header or entry values on its model, and asserts what the form derives:
 * values, recorded tips, visible panels and enabled states. Time-span rows live in the sdentry
 * entry and duration rows in scentry; setting otapplytype to "2" switches to scentry. Tips are
 * checked through the static tipped helper after the value change that should raise them. Save is
 * invoked before submit, and the status is checked after each step.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import static kd.wtc.wtom.OtFixture.tipped;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtom.OtFixture;

class OtApplyBillEditTest {
    /**
     * JUnit 5 creates one instance per test method by default, so every test builds its own
     * fixture. The assertions compare against the fixture's ids (weekday, pay, org, user).
     */
    private final OtFixture data = new OtFixture();

    @Test
    void timeSpanRowGetsTimeDutyDateAndLockedCompensation() {
        FormView view = data.newBill();
        BillModel model = view.getModel();
        model.setValue("sdottype", data.weekday, 0);
        model.setValue("otstartdate", "2026-12-01 18:00", 0);
        model.setValue("otenddate", "2026-12-01 20:30", 0);

        // 18:00 to 20:30 is 2.5 hours. intottime stores this as 2.5 × 3600 = 9000 seconds, and
        // ottime holds the text "2.5".
        assertEquals(9000, model.getValue("intottime", 0));
        assertEquals("2.5", model.getValue("ottime", 0));
        // The stored duty date is turned into a local date in the JVM's default zone, so it must
        // fall on 2026-12-01 in that zone.
        assertEquals("2026-12-01", model.getDataEntity().getDynamicObjectCollection("sdentry").get(0).getDate("otdutydate").toInstant()
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate().toString());
        // Compensation is filled with the fixture's pay type. Its cell is then disabled, which the
        // enabled-state map records under the key field[row].
        assertEquals(data.pay, ((DynamicObject) model.getValue("compentyped", 0)).getLong("id"));
        assertEquals(Boolean.FALSE, view.getEnabledStates().get("compentyped[0]"));
        OtFixture.dutyDateIsRecomputed(view);
        assertTrue(view.getContents().get("richtexteditorap").contains("Ask first."));
        // The status moves to "A" on save, together with a non-empty bill number, and then to "B"
        // on submit.
        view.invokeOperation("save");
        assertEquals("A", model.getValue("billstatus"));
        assertTrue(((String) model.getValue("billno")).length() > 0);
        view.invokeOperation("submit");
        assertEquals("B", model.getValue("billstatus"));
    }

    @Test
    void endBeforeStartAndOverlappingRowsAreRefused() {
        BillModel model = data.newBill().getModel();
        model.setValue("sdottype", data.weekday, 0);
        model.setValue("otstartdate", "2026-12-01 18:00", 0);
        // An end of 17:00 is before the 18:00 start, so it is refused with a tip. The row is then
        // corrected to 18:00–20:00 before a second row is added.
        model.setValue("otenddate", "2026-12-01 17:00", 0);
        assertTrue(tipped("加班结束时间须晚于开始时间"));
        model.setValue("otenddate", "2026-12-01 20:00", 0);
        model.createNewEntryRow("sdentry");
        model.setValue("sdottype", data.weekday, 1);
        // Row 1's 19:00–21:00 overlaps row 0's 18:00–20:00 by one hour. It is reported as a
        // duplicate, and row 1 never receives a duty date.
        model.setValue("otstartdate", "2026-12-01 19:00", 1);
        model.setValue("otenddate", "2026-12-01 21:00", 1);

        assertTrue(tipped("重复"));
        assertNull(model.getValue("otdutydate", 1));
    }

    @Test
    void dayWithoutScheduleGivesNoDutyDate() {
        BillModel model = data.newBill().getModel();
        model.setValue("sdottype", data.weekday, 0);
        // The tip names the day that has no schedule, 2026-12-03, and the row is left without a
        // duty date.
        model.setValue("otstartdate", "2026-12-03 18:00", 0);
        model.setValue("otenddate", "2026-12-03 19:00", 0);

        assertTrue(tipped("2026-12-03没有排班"));
        assertNull(model.getValue("otdutydate", 0));
    }

    @Test
    void lastRowCannotBeDeleted() {
        BillModel model = data.newBill().getModel();

        // A new bill starts with one sdentry row. Deleting it is refused, and the row count stays
        // at 1.
        model.deleteEntryRow("sdentry", 0);

        assertTrue(tipped("请至少保留一条加班明细"));
        assertEquals(1, model.getEntryEntity("sdentry").size());
    }

    @Test
    void versionWithoutRuleShowsThePlanTipAndTheNoFilePanel() {
        // The version saved here carries only its attfile link, so selecting it on a new bill
        // raises the missing-plan tip and shows flexpanelap12.
        DynamicObject bare = OtFixture.save("wtp_attfilebase", "attfile", OtFixture.save("wtp_attfile").getLong("id"));
        FormView view = OtFixture.open("wtom_overtimeapplybill", null);

        view.getModel().setValue("attfilebasef7", bare.getLong("id"));

        assertTrue(tipped("考勤档案未配置加班方案"));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap12"));
    }

    @Test
    void durationRowGetsBucketAfterTheShiftAndRefusesZero() {
        BillModel model = data.newBill().getModel();
        // Type "2" puts the bill on the duration entry scentry.
        model.setValue("otapplytype", "2");
        model.setValue("otdate", "2026-12-02", 0);
        model.setValue("scottype", data.weekday, 0);
        // 7200 seconds is two hours. The row's start and end are derived to follow the shift:
        // 18:00 to 20:00 on 2026-12-02.
        model.setValue("otdtime", 7200, 0);

        DynamicObject row = model.getEntryEntity("scentry").get(0);
        assertEquals("2026-12-02 18:00 2026-12-02 20:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(row.getDate("otdstarttime"))
                + " " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(row.getDate("otdendtime")));
        assertEquals(data.pay, row.getDynamicObject("compentype").getLong("id"));
        assertTrue(row.getDate("dutydate") != null);
        model.createNewEntryRow("scentry");
        model.setValue("otdate", "2026-12-01", 1);
        // Clearing otdtime on the new row reads back as -1. Setting row 0 to 3600 shows through
        // the row object captured earlier, so that object is the live entry row.
        model.setValue("otdtime", null, 1);
        model.setValue("otdtime", 3600, 0);
        assertEquals(List.of(3600, -1), List.of(row.getInt("otdtime"), model.getValue("otdtime", 1)));
        // A duration of zero is refused with a tip.
        model.setValue("otdtime", 0, 0);
        assertTrue(tipped("申请时长须大于0"));
    }

    @Test
    void assistantPrefillFillsTheRowAndLeavesReversedTimesBlank() {
        // A source key of HRAIC prefills the bill from parameters. applymethod "1" fills a
        // time-span row with type, times and reason.
        FormView view = OtFixture.open("wtom_overtimeapplybill", null, "sourceKey", "HRAIC", "applymethod", "1",
                "applytype", String.valueOf(data.weekday), "starttime", "2026-12-01 18:00", "endtime", "2026-12-01 20:00", "applyreason", "Release");
        DynamicObject row = view.getModel().getEntryEntity("sdentry").get(0);
        assertEquals(data.weekday, row.getDynamicObject("sdottype").getLong("id"));
        assertEquals("Release", row.getString("otresond"));
        assertTrue(row.getDate("otstartdate") != null);

        // The start of 21:00 is after the end of 20:00, so the start time is left empty.
        FormView reversed = OtFixture.open("wtom_overtimeapplybill", null, "sourceKey", "HRAIC", "applymethod", "1",
                "starttime", "2026-12-01 21:00", "endtime", "2026-12-01 20:00");
        assertNull(reversed.getModel().getValue("otstartdate", 0));

        // applymethod "2" fills a duration row. The text 5400.5 is stored as 5400 seconds, with
        // the fraction dropped.
        FormView duration = OtFixture.open("wtom_overtimeapplybill", null, "sourceKey", "HRAIC", "applymethod", "2",
                "applytype", String.valueOf(data.weekday), "applytime", "5400.5", "applyreason", "Release");
        DynamicObject durationRow = duration.getModel().getEntryEntity("scentry").get(0);
        assertEquals(List.of(data.weekday, 5400, "Release"), List.of(durationRow.getDynamicObject("scottype").getLong("id"),
                durationRow.getInt("otdtime"), durationRow.getString("otreson")));
    }

    @Test
    void attachmentAreaIsOpenOnlyForABillWithFiles() {
        FormView view = data.newBill();
        // One file is attached before save and submit. Exactly one bos_attachment record then
        // refers to the bill's pk through finterid.
        view.<kd.bos.form.control.AttachmentPanel>getControl("attachmentpanel").attach("plan.pdf");
        view.invokeOperation("save");
        view.invokeOperation("submit");
        assertEquals(1, Store.query("bos_attachment", new QFilter("finterid", "=", view.getModel().getDataEntity().getPkValue())).size());
        FormView without = data.newBill();
        without.invokeOperation("save");

        // Each saved bill is reopened by pk. The bill with a file shows attachflex as "open", and
        // the bill without one shows it as "folded".
        List<String> states = List.of(
                OtFixture.open("wtom_overtimeapplybill", view.getModel().getDataEntity().getPkValue()).getContents().get("attachflex"),
                OtFixture.open("wtom_overtimeapplybill", without.getModel().getDataEntity().getPkValue()).getContents().get("attachflex"));
        assertEquals(List.of("open", "folded"), states);
    }
}
