/*
 * Covers the mobile overtime detail pages, the change pages they open and the change history.
 * `ownBill` builds a self-apply bill through the PC form and advances it through the given
 * operations. `mobile` then reopens that record read-only as a given mobile form. Which buttons
 * show depends on the bill's status (saved, submitted, audited). A change cancels or edits rows of
 * an audited bill, then saves into change detail pages. The tests also change stored state between
 * steps (status, deletion, archiving, locks) to reach refusal paths.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import static kd.wtc.wtom.OtFixture.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Store;
import kd.wtc.wtom.OtFixture;

class MobOTDetailAndChangeTest {
    private final OtFixture data = new OtFixture();

    @BeforeEach
    void asTheEmployee() {
        RequestContext.get().setCurrUserId(data.user);
    }

    /** An own bill with rows 2026-12-01 18:00-20:30 and 2026-12-02 19:00-20:00, after the given operations. */
    private long ownBill(String... operations) {
        // The rows add up to 9000 s (2.5 h) plus 3600 s (1 h), which is 3 h 30 min. Later tests
        // rely on these totals.
        FormView bill = OtFixture.open("wtom_otbillself", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfilebasef7", data.version.getLong("id"));
        String[][] rows = {{"2026-12-01 18:00", "2026-12-01 20:30"}, {"2026-12-02 19:00", "2026-12-02 20:00"}};
        for (int row = 0; row < rows.length; row++) {
            // A new bill already has row 0, so only later rows need a new entry row.
            if (row > 0) {
                bill.getModel().createNewEntryRow("sdentry");
            }
            bill.getModel().setValue("sdottype", data.weekday, row);
            bill.getModel().setValue("otstartdate", rows[row][0], row);
            bill.getModel().setValue("otenddate", rows[row][1], row);
        }
        // Operations run in the given order, so "save", "audit" yields an approved bill.
        for (String operation : operations) {
            bill.invokeOperation(operation);
        }
        // The id is read after the operations, since saving assigns it.
        return bill.getModel().getDataEntity().getLong("id");
    }

    private static FormView mobile(String formId, long pk) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // View status on both the form and the bill opens the detail read-only, as a user browsing
        // an existing bill would.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        // Drains the recorded pages and messages, so later lookups and `shown` checks only see
        // what this form does.
        SessionManager.getCurrent().takeShown();
        return SessionManager.getCurrent().showForm(parameter);
    }

    @Test
    void detailPageOffersWhatTheStatusAllows() {
        long pk = ownBill("save");
        FormView saved = mobile("wtom_overtimeselapply", pk);
        assertTrue(saved.getVisible("buttonflex"));
        // The second card carries the number 2 in its name segment.
        assertEquals(2, saved.getModel().getValue("billentryname_seg", 1));
        assertEquals("3小时30分钟", saved.getContents().get("totaltime"));
        saved.click("paneldown");
        // Expanding the panel makes the second row's card visible.
        assertTrue(saved.getVisible("sdcardentryflex[1]"));
        saved.invokeOperation("modify");
        assertEquals(pk, OtFixture.page("wtom_otbillselef_m").getModel().getDataEntity().getLong("id"));

        saved.invokeOperation("submit");
        FormView inApproval = mobile("wtom_overtimeselapply", pk);
        // After submit, the edit buttons hide and only the unsubmit button shows.
        assertEquals(List.of(false, true), List.of(inApproval.getVisible("buttonflex"), inApproval.getVisible("unsubmitbuttonflex")));
        inApproval.invokeOperation("audit");
        FormView approved = mobile("wtom_overtimeselapply", pk);
        assertTrue(approved.getVisible("changeflex"));
        approved.invokeOperation("change");
        assertNotNull(OtFixture.page("wtom_otselfbillchange_m"));

        // A bill made for another person opens the other-person detail page, and its change opens
        // the other-person change form.
        FormView other = mobile("wtom_otapplyotherdetail", data.approvedBill("wtom_overtimeapplybill").getModel().getDataEntity().getLong("id"));
        other.invokeOperation("change");
        assertNotNull(OtFixture.page("wtom_otbillchange_m"));
    }

    @Test
    void deletedOrDiscardedBillsAreNotModified() {
        long pk = ownBill("save");
        FormView detail = mobile("wtom_overtimeselapply", pk);
        // The status is changed in storage after the detail page opened. So the refusal shows that
        // `modify` reloads the record instead of trusting the page data.
        DynamicObject stored = Store.load("wtom_overtimeapplybill", pk);
        stored.set("billstatus", "F");
        Store.save(stored);
        detail.invokeOperation("modify");
        assertTrue(shown("error: 您要读取的加班申请单数据在系统中已被废弃。"));
        Store.delete("wtom_overtimeapplybill", pk);
        detail.invokeOperation("modify");
        assertTrue(shown("error: 您要读取的加班申请单数据在系统中不存在，可能已经被删除。"));
    }

    /**
     * The record must be audited, since only then does the detail page offer the change.
     */
    private FormView change(long pk) {
        mobile("wtom_overtimeselapply", pk).invokeOperation("change");
        return OtFixture.page("wtom_otselfbillchange_m");
    }

    @Test
    void changeOfADurationBillShowsItsDurationCards() {
        FormView bill = OtFixture.open("wtom_otbillself", null);
        bill.getModel().setValue("org", data.org);
        bill.getModel().setValue("attfilebasef7", data.version.getLong("id"));
        // Builds a duration bill (type "2") of 7200 s on one date, with leave as compensation.
        bill.getModel().setValue("otapplytype", "2");
        bill.getModel().setValue("otdate", "2026-12-02", 0);
        bill.getModel().setValue("otdtime", 7200, 0);
        bill.getModel().setValue("scottype", data.weekday, 0);
        bill.getModel().setValue("compentype", data.leave, 0);
        bill.invokeOperation("save");
        bill.invokeOperation("audit");
        FormView change = change(bill.getModel().getDataEntity().getLong("id"));
        // The change page labels the apply type as by duration and hides the time-range entry. No
        // visibility state is recorded for `scentry`.
        assertEquals(List.of("按时长", false), List.of(change.getContents().get("otapplytype"), change.getVisible("sdentry")));
        assertNull(change.getVisible("scentry"));
        // The change page shows pay compensation although the bill was saved with leave. The saved
        // change detail keeps pay.
        assertEquals(data.pay, ((DynamicObject) change.getModel().getValue("compentype", 0)).getLong("id"));
        change.invokeOperation("save");
        assertEquals(data.pay, ((DynamicObject) OtFixture.page("wtom_otselfchangedetail_m").getModel().getValue("compentype", 0)).getLong("id"));
    }

    @Test
    void changeCancelsARowSavesAndReleasesItsLock() {
        long pk = ownBill("save", "audit");
        FormView change = change(pk);
        // Both rows are copied with their original durations in seconds.
        assertEquals(List.of(9000, 3600), List.of(change.getModel().getValue("intottime", 0), change.getModel().getValue("intottime", 1)));
        change.getModel().setEntryCurrentRowIndex(1);
        // Deleting a row on the change page keeps the row. It zeroes its duration and flags it
        // cancelled, so the total falls from 3 h 30 min to 2 h 30 min.
        change.invokeOperation("mob_deleteentry");
        assertEquals(List.of(0, true), List.of(change.getModel().getValue("intottime", 1), change.getModel().getValue("cancelstatus", 1)));
        assertEquals("2小时30分钟", change.getContents().get("entrytotaltime"));

        String id = String.valueOf(change.getModel().getDataEntity().getLong("id"));
        // Takes the modify lock on the change bill first, so the assertion after save proves that
        // save releases it.
        DataMutex.create().require(id, "wtom_otselfbillchange", "modify");
        change.invokeOperation("save");
        assertNull(DataMutex.create().getHolder(id, "wtom_otselfbillchange", "modify"));
        FormView detail = OtFixture.page("wtom_otselfchangedetail_m");
        // Only the cancelled second row shows a status mark on the change detail.
        assertEquals(List.of(false, true), List.of(detail.getVisible("entrystatus[0]"), detail.getVisible("entrystatus[1]")));

        FormView cancelAll = change(ownBill("save", "audit"));
        // Method "1" cancels the whole bill: `iscancel` is set and every row's duration drops to
        // 0.
        cancelAll.getModel().setValue("treatmethodgroup", "1");
        assertEquals(List.of(true, 0, 0), List.of(cancelAll.getModel().getValue("iscancel"),
                cancelAll.getModel().getValue("intottime", 0), cancelAll.getModel().getValue("intottime", 1)));
    }

    @Test
    void archivedRowIsNotCancelled() {
        long pk = ownBill("save", "audit");
        // Archiving the employee's periods through 2026-12-31 covers row 0's duty date of
        // 2026-12-01. So cancelling that row is refused, and its 9000 s stays.
        data.version.set("archiveduntil", data.version.getDataEntityType().getProperty("archiveduntil").convert("2026-12-31"));
        Store.save(data.version);
        FormView change = change(pk);
        change.getModel().setEntryCurrentRowIndex(0);
        change.invokeOperation("mob_deleteentry");
        assertTrue(shown("tip: 第1行加班的归属日期2026-12-01所在期间已归档，不能变更。"));
        assertEquals(9000, change.getModel().getValue("intottime", 0));
    }

    @Test
    void changeDetailRefusesToChangeAnOldVersion() {
        FormView change = change(ownBill("save", "audit"));
        change.getModel().setValue("otenddate", "2026-12-01 21:00", 0);
        // Moving the end to 21:00 makes this an adjustment, so the saved detail shows the adjust
        // mark and not the cancel mark.
        OtFixture.dutyDateIsRecomputed(change);
        change.invokeOperation("save");
        FormView detail = OtFixture.page("wtom_otselfchangedetail_m");
        assertEquals(List.of(true, false, true, false), List.of(detail.getVisible("adjust"), detail.getVisible("cancel"),
                detail.getVisible("buttonflex"), detail.getVisible("unsubmitbuttonflex")));
        detail.invokeOperation("submit");
        detail.invokeOperation("audit");
        long first = detail.getModel().getDataEntity().getLong("id");
        // Changing the audited change again creates a newer version. After that, the first change
        // detail refuses another change.
        detail.invokeOperation("change");
        OtFixture.page("wtom_otselfbillchange_m").invokeOperation("save");

        mobile("wtom_otselfchangedetail_m", first).invokeOperation("change");
        assertTrue(shown("tip: 该加班单已变更过，不能重复变更。"));
    }

    @Test
    void historyListsTheVersionsNewestFirst() {
        FormView change = change(ownBill("save", "audit"));
        change.invokeOperation("save");
        change.click("historyflex");
        FormView history = OtFixture.page("wtom_otmobhis");
        // The history page lists versions newest first, with the original bill last. Row 1's start
        // date is therefore the original's first row.
        assertEquals(List.of("第1次变更", "原单"), List.of(history.getModel().getValue("changenum", 0), history.getModel().getValue("changenum", 1)));
        assertEquals("的加班变更申请", history.getModel().getValue("changetitle", 0));
        assertEquals("2026-12-01", history.getModel().getValue("startdate", 1));
    }
}
