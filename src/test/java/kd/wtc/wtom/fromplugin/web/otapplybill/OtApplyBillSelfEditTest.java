/*
 * Tests the self-service overtime bill with the singlestyle system parameter switched on. Before
 * each test the parameter is saved with singlestyle true and the current user is set. After each
 * test the parameter is saved back with only its id. newSelfBill opens a new bill with the
 * fixture's org and version. With single style on, the bill holds a child page whose id sits in
 * the page cache under CACHE_SINGLE_FLEX_PAGE_ID, and child() looks that page up. Values edited on
 * the child page are expected on the bill's entry row.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtom.OtFixture;

class OtApplyBillSelfEditTest {
    private final OtFixture data = new OtFixture();

    @BeforeEach
    void singleStyleOn() {
        OtFixture.save("wtbs_billsysparam", "id", 1L, "singlestyle", true);
        RequestContext.get().setCurrUserId(data.user);
    }

    @AfterEach
    void singleStyleOff() {
        OtFixture.save("wtbs_billsysparam", "id", 1L);
    }

    private FormView newSelfBill() {
        FormView view = OtFixture.open("wtom_otbillself", null);
        view.getModel().setValue("org", data.org);
        view.getModel().setValue("attfilebasef7", data.version.getLong("id"));
        return view;
    }

    private static FormView child(FormView bill) {
        return (FormView) bill.getView(bill.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
    }

    @Test
    void childPageEditsTheOneRowAndTheBillIsListed() {
        FormView bill = newSelfBill();
        FormView child = child(bill);
        child.getModel().setValue("sdottype", data.weekday);
        child.getModel().setValue("otstartdate", "2026-12-01 18:00");
        child.getModel().setValue("otenddate", "2026-12-01 20:30");

        // The type lookup on the child page offers only the fixture's weekday type.
        assertEquals(java.util.List.of(data.weekday), child.f7("sdottype", -1).stream().map(type -> type.getLong("id")).toList());
        assertEquals("1", bill.getModel().getValue("billstyle"));
        // The 2.5 hours entered on the child page appear on the bill as 9000 seconds in row 0.
        assertEquals(9000, bill.getModel().getValue("intottime", 0));
        assertEquals("2.5", child.getModel().getValue("ottime"));
        assertNotNull(child.getModel().getValue("otdutydate"));
        assertEquals(data.pay, ((kd.bos.dataentity.entity.DynamicObject) child.getModel().getValue("compentyped")).getLong("id"));
        bill.invokeOperation("save");
        bill.invokeOperation("submit");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("wtom_otbillself");
        DynamicObjectCollection rows = ((ListView) SessionManager.getCurrent().showForm(list)).getData();
        // After submit, the self-service list contains the bill with its number and status "B".
        assertTrue(rows.stream().anyMatch(row -> bill.getModel().getValue("billno").equals(row.getString("billno"))
                && "B".equals(row.getString("billstatus"))));
    }

    @Test
    void savingWithAnEmptyFieldIsRefusedNamingIt() {
        FormView bill = newSelfBill();
        child(bill).getModel().setValue("sdottype", data.weekday);
        child(bill).getModel().setValue("otstartdate", "2026-12-01 18:00");
        // The log is cleared first, so only the messages of the save are checked.
        SessionManager.getCurrent().takeShown();

        bill.invokeOperation("save");

        assertTrue(SessionManager.getCurrent().takeShown().contains("[wtom_otbillself] tip: 结束时间不能为空。"));
        // The empty end time is named in the tip, and the id stays 0, so nothing was stored.
        assertEquals(0L, bill.getModel().getDataEntity().getLong("id"));
    }

    @Test
    void closingWithEditsAsksAndCloseOnlyOnYes() {
        FormView bill = newSelfBill();
        child(bill).getModel().setValue("sdottype", data.weekday);

        // Closing with edits asks for confirmation. Answering No keeps the view in the session,
        // and Yes removes it.
        bill.close();
        bill.answer(MessageBoxResult.No);
        assertNotNull(SessionManager.getCurrent().getView(bill.getPageId()));
        bill.close();
        bill.answer(MessageBoxResult.Yes);
        assertNull(SessionManager.getCurrent().getView(bill.getPageId()));
    }

    @Test
    void withSingleStyleOffNoChildPageOpens() {
        // singleStyleOff is called directly before the bill opens, so no child page id is cached.
        // Closing then removes the view without any confirmation being answered.
        singleStyleOff();
        FormView bill = newSelfBill();

        assertNull(bill.getPageCache().get("CACHE_SINGLE_FLEX_PAGE_ID"));
        bill.close();
        assertNull(SessionManager.getCurrent().getView(bill.getPageId()));
    }
}
