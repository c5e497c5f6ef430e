/*
 * Covers the overtime bill list. Before each test, bills() saves a one-hour bill and approves
 * another bill that is then changed once, with the change submitted; saved, original and change
 * hold the three pks. list() opens the list, and row() finds a pk's position in the list data,
 * returning -1 when it is absent. Tests use row() both to select rows and to assert which bills
 * are shown. The shown log is taken and discarded before each action whose messages are checked.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.wtc.wtom.OtFixture;

class OtApplyBillListTest {
    private final OtFixture data = new OtFixture();
    private Object saved;
    private Object original;
    private Object change;

    /** A saved bill, and an approved bill changed once (the change submitted). */
    @BeforeEach
    void bills() {
        FormView bill = data.newBill();
        bill.getModel().setValue("sdottype", data.weekday, 0);
        bill.getModel().setValue("otstartdate", "2026-12-01 18:00", 0);
        bill.getModel().setValue("otenddate", "2026-12-01 19:00", 0);
        bill.invokeOperation("save");
        saved = bill.getModel().getDataEntity().getPkValue();
        FormView approved = data.approvedBill("wtom_overtimeapplybill");
        original = approved.getModel().getDataEntity().getPkValue();
        // Invoking change on the approved bill opens a wtom_otbillchange page, which is fetched
        // from the session, submitted and closed.
        approved.invokeOperation("change");
        FormView changeBill = OtFixture.page("wtom_otbillchange");
        changeBill.invokeOperation("submit");
        change = changeBill.getModel().getDataEntity().getPkValue();
        changeBill.close();
    }

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wtom_overtimeapplybill");
        return (ListView) SessionManager.getCurrent().showForm(parameter);
    }

    /**
     * This is a linear scan that compares pks with equals, so the pk type must match the type the
     * list rows hold.
     */
    private static int row(ListView list, Object pk) {
        DynamicObjectCollection rows = list.getData();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPkValue().equals(pk)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void listShowsTheLatestVersionsAndTheHistoryOperationOnChangesOnly() {
        ListView list = list();
        // The draft and the change are listed, but the original that was changed is not.
        assertTrue(row(list, saved) >= 0 && row(list, change) >= 0);
        assertEquals(-1, row(list, original));
        SessionManager.getCurrent().takeShown();
        // showRows reports one line per row. Only the change row ends with the showhisbill
        // operation, and the plain draft's operations list is empty.
        list.showRows();
        List<String> shown = SessionManager.getCurrent().takeShown();
        assertTrue(shown.stream().anyMatch(line -> line.contains("id=" + change) && line.endsWith("operations=showhisbill")));
        assertTrue(shown.stream().anyMatch(line -> line.contains("id=" + saved) && line.endsWith("operations=")));
    }

    @Test
    void dateSearchBranches() {
        ListView list = list();
        list.search("entryotdate", "between", List.of("2026-12-01", "2026-12-01"));
        assertTrue(row(list, saved) >= 0);
        // The "greater" operator on this date field is refused with a KDBizException.
        assertThrows(KDBizException.class, () -> list.search("entryotdate", "greater", List.of("2026-12-01")));
        // With a 10-day window set before and after, a range in 2020 raises the date-range tip.
        // The draft dated 2026-12-01 still appears, so the list is not narrowed to that range.
        OtFixture.save("wtbs_billsysparam", "id", 1L, "otdaysbefore", 10, "otdaysafter", 10);
        try {
            SessionManager.getCurrent().takeShown();
            list.search("entryotdate", "between", List.of("2020-01-01", "2020-01-02"));
            assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("tip: 日期须在")));
            assertTrue(row(list, saved) >= 0);
        } finally {
            // This is in finally, so the parameter is saved back with only its id even when an
            // assertion fails.
            OtFixture.save("wtbs_billsysparam", "id", 1L);
        }
        list.search("entryotdate", "thismonth", new ArrayList<>());
        // "thismonth" finds the bill dated 2026-12-01 exactly when the test runs in December.
        assertEquals(LocalDate.now().getMonthValue() == 12, row(list, saved) >= 0);
    }

    @Test
    void listOperationsRunOnTheSelectedBill() {
        ListView list = list();
        list.select(row(list, saved));
        SessionManager.getCurrent().takeShown();
        // The first submit moves the draft to "B" and reports success. The second submit of the
        // same bill reports a failure.
        list.invokeOperation("submit");
        assertEquals("B", Store.load("wtom_overtimeapplybill", saved).getString("billstatus"));
        assertTrue(SessionManager.getCurrent().takeShown().contains("[wtom_overtimeapplybill] success: 提交成功。"));
        list.invokeOperation("submit");
        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("提交: 提交失败")));

        list.select(row(list, saved), row(list, change));
        // Auditing both selected rows moves each of them to "C".
        list.invokeOperation("audit");
        assertEquals(List.of("C", "C"), List.of(Store.load("wtom_overtimeapplybill", saved).getString("billstatus"),
                Store.load("wtom_overtimeapplybill", change).getString("billstatus")));
        list.select(row(list, change));
        // Changing the change bill opens a change page whose parent is that bill. Closing the page
        // shows a row message for the bill list.
        list.invokeOperation("change");
        FormView changePage = OtFixture.page("wtom_otbillchange");
        assertEquals(change, changePage.getModel().getValue("parent"));
        SessionManager.getCurrent().takeShown();
        changePage.close();
        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.startsWith("[wtom_overtimeapplybill] row ")));
    }

    @Test
    void historyOfAChangedBillListsTheChangeAndItsOriginal() {
        ListView list = list();
        list.select(row(list, change));
        list.invokeOperation("showhisbill");

        ListView history = (ListView) OtFixture.page("wtom_otbillchange");
        List<Object> ids = new ArrayList<>();
        history.getData().forEach(row -> ids.add(row.getPkValue()));
        // The history lists the change first and its original second.
        assertEquals(List.of(change, original), ids);
    }

    @Test
    void exportGivesEveryVersionNewestFirstWithItsLabel() {
        ListView list = list();
        List<String> labels = new ArrayList<>();
        // Export returns every version, including the hidden original. Filtering on originalid
        // keeps this bill's two versions, labelled newest first as the first change and the
        // original.
        for (DynamicObject row : list.export()) {
            if (row.getLong("originalid") == (Long) original) {
                labels.add(row.getPkValue() + " " + row.getString("changenum"));
            }
        }
        assertEquals(List.of(change + " 第1次变更", original + " 原单"), labels);
        assertNull(list.getCurrentSelectedRowInfo());
    }
}
