/*
 * Tests the PC change flow for overtime application bills. `change` drains the session's recorded
 * output, invokes the bill's change operation and returns the opened change form. The change form
 * copies the approved bill, links it back through `parent` and `originalid`, and switches between
 * cancelling and adjusting with `treatmethodgroup`. Refusals come from locks, bill status or the
 * stored `isnewbill` flag. Most assertions read the recorded lines, so each check drains them
 * first to avoid matching earlier output.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtom.OtFixture;

class OtApplyBillChangeEditTest {
    private final OtFixture data = new OtFixture();

    private FormView change(FormView bill) {
        // Draining first means the page lookup and later `shown` checks only see output from this
        // change.
        SessionManager.getCurrent().takeShown();
        bill.invokeOperation("change");
        return OtFixture.page("wtom_otbillchange");
    }

    private static List<String> shown() {
        // Returns and clears the recorded lines. Calling it without using the result discards
        // older output.
        return SessionManager.getCurrent().takeShown();
    }

    @Test
    void changeCopiesTheBillAndSubmitsAChangeBill() {
        FormView bill = data.newBill();
        bill.getModel().setValue("sdottype", data.weekday, 0);
        bill.getModel().setValue("otstartdate", "2026-12-01 18:00", 0);
        // 18:00 to 20:30 is 2.5 h, which is stored as 9000 s in `intottime`.
        bill.getModel().setValue("otenddate", "2026-12-01 20:30", 0);
        bill.<kd.bos.form.control.AttachmentPanel>getControl("attachmentpanel").attach("plan.pdf");
        bill.invokeOperation("save");
        bill.invokeOperation("audit");
        Object billId = bill.getModel().getDataEntity().getPkValue();
        FormView change = change(bill);
        BillModel model = change.getModel();

        assertEquals(billId, model.getValue("parent"));
        assertEquals(billId, model.getValue("originalid"));
        assertEquals(9000, model.getValue("intottime", 0));
        // The attachment is copied and filed under the change bill's own id.
        assertEquals(1, Store.query("bos_attachment", new QFilter("finterid", "=", model.getDataEntity().getPkValue())).size());
        assertTrue(shown().stream().anyMatch(line -> line.contains("inputdevicetype=原单")));
        model.setValue("otenddate", "2026-12-01 21:00", 0);
        // Ending at 21:00 gives 3 hours, shown as the text "3".
        assertEquals("3", model.getValue("ottime", 0));
        change.invokeOperation("submit");
        DynamicObject stored = Store.load("wtom_overtimeapplybill", model.getDataEntity().getPkValue());
        assertTrue(stored.getBoolean("ischange"));
        // Submitting the change stores it flagged as a change, with status "B".
        assertEquals("B", stored.getString("billstatus"));
    }

    @Test
    void cancellingZeroesEveryRowAndChangingBackRestoresThem() {
        FormView change = change(data.approvedBill("wtom_overtimeapplybill"));
        BillModel model = change.getModel();

        // Cancelling zeroes the duration in seconds and hours and flags the row. Switching to "2"
        // restores the copied 9000 s and "2.5".
        model.setValue("treatmethodgroup", "1");
        assertEquals(List.of(true, 0, "0", true), List.of(model.getValue("iscancel"), model.getValue("intottime", 0),
                model.getValue("ottime", 0), model.getValue("cancelstatus", 0)));
        model.setValue("treatmethodgroup", "2");
        assertEquals(List.of(false, 9000, "2.5"), List.of(model.getValue("iscancel"), model.getValue("intottime", 0), model.getValue("ottime", 0)));
    }

    @Test
    void cancellingAnEditedChangeAsksFirst() {
        FormView change = change(data.approvedBill("wtom_overtimeapplybill"));
        change.getModel().setValue("otenddate", "2026-12-01 21:00", 0);

        // With unsaved edits, cancelling first asks for confirmation. After Yes, the edited end
        // time goes back to the copied 20:30.
        change.getModel().setValue("treatmethodgroup", "1");
        assertTrue(shown().stream().anyMatch(line -> line.contains("confirm isrevokecancel")));
        change.answer(MessageBoxResult.Yes);
        assertEquals(List.of(true, "2026-12-01 20:30"), List.of(change.getModel().getValue("iscancel"),
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(change.getModel().getValue("otenddate", 0))));
    }

    @Test
    void refusalsOfAChange() {
        FormView bill = data.approvedBill("wtom_overtimeapplybill");
        FormView first = change(bill);
        // While the first change page is open, a second change on the same bill is refused by the
        // lock. Closing the page releases it, and a new change page opens.
        bill.invokeOperation("change");
        assertTrue(shown().stream().anyMatch(line -> line.contains("refused: 该单据正在被其他页面或用户处理")));
        first.close();
        assertNotSame(first, change(bill));

        FormView saved = data.newBill();
        saved.invokeOperation("save");
        // A bill that is only saved and not approved cannot be changed.
        saved.invokeOperation("change");
        assertTrue(shown().contains("[wtom_overtimeapplybill] tip: 只允许变更审批通过的单据。"));

        FormView replaced = data.approvedBill("wtom_overtimeapplybill");
        DynamicObject stored = Store.load("wtom_overtimeapplybill", replaced.getModel().getDataEntity().getPkValue());
        // Clearing `isnewbill` in storage makes the bill count as already changed.
        stored.set("isnewbill", false);
        Store.save(stored);
        shown();
        replaced.invokeOperation("change");
        assertTrue(shown().stream().anyMatch(line -> line.contains("不能重复变更")));
    }

    @Test
    void ownBillChangesInSingleStyleAndLocksTheRowWhenCancelling() {
        // Turns on the single-style parameter, which moves the row fields into a child form. The
        // `finally` block saves the record back with only its id, so later tests start without it.
        OtFixture.save("wtbs_billsysparam", "id", 1L, "singlestyle", true);
        RequestContext.get().setCurrUserId(data.user);
        try {
            FormView bill = OtFixture.open("wtom_otbillself", null);
            bill.getModel().setValue("org", data.org);
            bill.getModel().setValue("attfilebasef7", data.version.getLong("id"));
            FormView child = OtFixture.page("wtom_singleflex");
            child.getModel().setValue("sdottype", data.weekday);
            child.getModel().setValue("otstartdate", "2026-12-01 18:00");
            child.getModel().setValue("otenddate", "2026-12-01 20:30");
            bill.invokeOperation("save");
            bill.invokeOperation("audit");
            bill.invokeOperation("change");

            FormView change = OtFixture.page("wtom_otselfbillchange");
            FormView changeChild = OtFixture.page("wtom_singleflexchange");
            assertEquals("2.5", changeChild.getModel().getValue("ottime"));
            change.getModel().setValue("treatmethodgroup", "1");
            // Cancelling the whole change disables the child's start time and zeroes its duration.
            assertEquals(Boolean.FALSE, changeChild.getEnabledStates().get("otstartdate"));
            assertEquals(0, changeChild.getModel().getValue("intottime"));
        } finally {
            OtFixture.save("wtbs_billsysparam", "id", 1L);
        }
    }

    @Test
    void historyListLabelsTheChainNewestFirstAndOpensEachVersion() {
        FormView first = change(data.approvedBill("wtom_overtimeapplybill"));
        first.invokeOperation("submit");
        first.invokeOperation("audit");
        // A change of the audited first change gives a chain of the original and two changes.
        change(first).invokeOperation("submit");
        ListView history = (ListView) OtFixture.page("wtbs_rimlesslist");
        List<String> labels = new ArrayList<>();
        history.getData().forEach(row -> labels.add(row.getString("inputdevicetype")));
        // Labels run newest first, so index 2 is the original bill.
        assertEquals(List.of("第2次变更", "第1次变更", "原单"), labels);

        history.link(2, "billno");
        FormView original = OtFixture.page("wtom_overtimeapplybill");
        assertEquals(history.getData().get(2).getPkValue(), original.getModel().getDataEntity().getPkValue());
        assertEquals(9000, original.getModel().getValue("intottime", 0));
        // Linking to the version that is already open shows a tip instead of opening it again.
        history.link(0, "billno");
        assertTrue(shown().stream().anyMatch(line -> line.contains("当前已打开单据")));
        Store.delete("wtom_overtimeapplybill", history.getData().get(2).getPkValue());
        shown();
        // Once the original is deleted, its link gives a tip. The list keeps its loaded rows until
        // it is refreshed.
        history.link(2, "billno");
        assertTrue(shown().contains("[wtbs_rimlesslist] tip: 数据已不存在，请刷新页面。"));
        assertFalse(history.getData().isEmpty());
    }
}
