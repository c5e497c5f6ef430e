/*
 * Tests the change bill for an approved batch overtime bill. Field initializers run in textual
 * order: a second attendance file and its version are saved first, then the instance block adds a
 * roster day, then approvedBatch builds baseline. change() opens a new wtom_batchotupdate page
 * with baseline as its parent. subSeconds reads the seconds of a row's first sub-entry.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.wtc.wtom.OtFixture;

class BatchOtApplyBillChangeEditTest {
    private final OtFixture data = new OtFixture();
    private final long otherFile = OtFixture.save("wtp_attfile").getLong("id");
    private final DynamicObject other = OtFixture.save("wtp_attfilebase", "number", "N" + data.org, "textname", "Lucy" + data.org,
            "attfile", otherFile, "org", data.org, "startdate", "2026-01-01", "otrule", data.rule.getLong("id"));

    {
        // This gives the second file a roster with the fixture's shift on 2026-12-02, the date of
        // its row in the baseline.
        OtFixture.save("wtbd_roster", "attfile", otherFile, "rosterdate", "2026-12-02", "shift", data.shift, "daytype", "1");
    }
    private final DynamicObject baseline = approvedBatch();

    /** An approved batch bill: the fixture's person 18:00-20:00 on 2026-12-01, another 18:00-19:00 on 2026-12-02. */
    private DynamicObject approvedBatch() {
        DynamicObject bill = OtFixture.save("wtom_batchotapply", "billstatus", "C", "org", data.org);
        Object[][] rows = {{data.version.getPkValue(), "2026-12-01 18:00", "2026-12-01 20:00"}, {other.getPkValue(), "2026-12-02 18:00", "2026-12-02 19:00"}};
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("attfilebasef7", values[0]);
            row.set("startdate", DynamicProperty.parseDate((String) values[1]));
            row.set("enddate", DynamicProperty.parseDate((String) values[2]));
            row.getDynamicObjectCollection("overworktypes").addNew().set("fbasedataid", data.weekday);
            DynamicObject sub = row.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("otstartdate", row.getDate("startdate"));
            sub.set("otenddate", row.getDate("enddate"));
            // Seconds are (end - start) / 1000. This gives 7200 for the first row's two hours and
            // 3600 for the second row's one hour.
            sub.set("intottime", (int) ((row.getDate("enddate").getTime() - row.getDate("startdate").getTime()) / 1000));
        }
        Store.save(bill);
        return bill;
    }

    private FormView change() {
        return OtFixture.open("wtom_batchotupdate", null, "parent", String.valueOf(baseline.getPkValue()));
    }

    private static int subSeconds(FormView view, int row) {
        return view.getModel().getEntryEntity("entryentity").get(row).getDynamicObjectCollection("subentryentity").get(0).getInt("intottime");
    }

    @Test
    void changeBillCopiesTheBaselineAndIsStoredAsAChange() {
        FormView change = change();
        // The copy has both baseline rows and change type "1", and it is shown with the change
        // info for the original.
        assertEquals(List.of(2, "1"), List.of(change.getModel().getEntryEntity("entryentity").size(), change.getModel().getValue("changetype")));
        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("changeinfo=原单信息")));
        // A second change of the same baseline returns null while the first page is open. After
        // that page closes, opening a change works again.
        assertNull(OtFixture.open("wtom_batchotupdate", null, "parent", String.valueOf(baseline.getPkValue())));
        change.invokeOperation("submit");
        DynamicObject stored = Store.load("wtom_batchotapply", change.getModel().getDataEntity().getPkValue());
        // The submitted change is stored as a batch bill flagged ischangebill, with baseline as
        // its parent.
        assertEquals(List.of(true, baseline.getPkValue()), List.of(stored.getBoolean("ischangebill"), stored.get("parent")));
        change.close();
        assertTrue(change() != null);
    }

    @Test
    void cancellingARowRestoresItsFieldsAndUncancellingGivesItsTimeBack() {
        FormView change = change();
        change.getModel().setValue("enddate", "2026-12-01 21:00", 0);
        // Moving the end to 21:00 makes row 0 three hours, 10800 seconds. The summary adds this to
        // row 1's one hour: 2 people, 2 rows, 4 hours.
        assertEquals(List.of(10800, "共2人，2条，合计4小时"), List.of(subSeconds(change, 0), change.getModel().getValue("otoverview")));
        change.getModel().setEntryCurrentRowIndex(0);

        // Cancelling the current row sets iscancel and zero seconds, puts the end back to the
        // baseline's 20:00, and drops the summary to one person.
        change.invokeOperation("cancelentry");
        DynamicObject row = change.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(List.of(true, 0, "2026-12-01 20:00"), List.of(row.getBoolean("iscancel"), subSeconds(change, 0),
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(row.getDate("enddate"))));
        assertTrue(change.getModel().getValue("otoverview").toString().startsWith("共1人"));
        // Uncancelling gives back 7200 seconds. That is the baseline's two hours, because the
        // cancel had already restored the end time.
        change.invokeOperation("uncancelentry");
        assertEquals(List.of(false, 7200), List.of(row.getBoolean("iscancel"), subSeconds(change, 0)));
    }

    @Test
    void changeTypeTwoInvalidatesEveryRowAndOneRestoresThem() {
        FormView change = change();
        // Change type "2" cancels every row. Going back to "1" clears the flags and restores the
        // baseline seconds, 7200 and 3600.
        change.getModel().setValue("changetype", "2");
        assertTrue(change.getModel().getEntryEntity("entryentity").stream().allMatch(row -> row.getBoolean("iscancel")));
        change.getModel().setValue("changetype", "1");
        assertEquals(List.of(false, false, 7200, 3600), List.of(change.getModel().getValue("iscancel", 0), change.getModel().getValue("iscancel", 1),
                subSeconds(change, 0), subSeconds(change, 1)));
    }

    @Test
    void historyLabelsVersionsNewestFirstAndOpensThem() {
        FormView change = change();
        change.invokeOperation("submit");
        // The history lists the change first and the original second. Linking the change, which is
        // already open, gives a tip; linking the original opens the baseline bill.
        ListView history = (ListView) OtFixture.page("wtbs_rimlesslist");
        assertEquals(List.of("第1次变更", "原单信息"), List.of(history.getData().get(0).getString("changeinfo"), history.getData().get(1).getString("changeinfo")));
        SessionManager.getCurrent().takeShown();
        history.link(0, "billno");
        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("tip: 当前已打开单据")));
        history.link(1, "billno");
        assertEquals(baseline.getPkValue(), OtFixture.page("wtom_batchotapply").getModel().getDataEntity().getPkValue());
    }

    @Test
    void mobileBatchBillShowsTheSummaryAndItsEntryPageSearches() {
        FormView mobile = OtFixture.open("wtom_batchotmob", baseline.getPkValue());
        // The mobile page sums the baseline as 2 people, 2 rows and 2 + 1 = 3 hours, and hides the
        // change-type panel.
        assertEquals("共2人，2条，合计3小时", mobile.getModel().getValue("otoverview"));
        assertEquals(Boolean.FALSE, mobile.getVisible("flexchangetype"));
        mobile.click("searchimage");
        FormView entries = OtFixture.page("wtom_batchotentrymob");
        MobileSearch search = entries.getControl("mobilesearchap");

        // Typing "Lucy" matches the other version's textname, leaving only its row. Cancelling the
        // search closes the entry page.
        search.type("Lucy");
        assertEquals(List.of(other.getPkValue()), entries.getModel().getEntryEntity("entryentity").stream().map(row -> row.get("attfilebasef7_id")).toList());
        search.cancel();
        assertNull(SessionManager.getCurrent().getView(entries.getPageId()));
    }
}
