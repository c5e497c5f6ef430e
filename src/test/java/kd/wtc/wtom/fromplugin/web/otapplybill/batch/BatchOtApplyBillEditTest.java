/*
 * Drives the batch overtime bill through its pages as a user would. The bill is opened and given
 * an admin org and org; addentry opens an information page, an F7 list picks attendance-file
 * versions, and ensure turns them into entry rows. The tests then check the rows, the messages
 * drained from the session and the stored bill. JUnit builds a new instance for each test, so the
 * fixture, the admin org and the unscheduled version are new each time. The unscheduled version
 * fails the check for 2026-12-01, which lets a test mix passing and failing persons.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.wtc.wtom.OtFixture;

class BatchOtApplyBillEditTest {
    private final OtFixture data = new OtFixture();
    private final long adminOrg = OtFixture.save("bos_adminorg", "number", "AO").getLong("id");
    /**
     * A second version in the same admin org; the tests expect the check to reject it for
     * 2026-12-01 with its name, Nobody.
     */
    private final DynamicObject unscheduled = OtFixture.save("wtp_attfilebase", "number", "U" + adminOrg, "textname", "Nobody",
            "attfile", OtFixture.save("wtp_attfile").getLong("id"), "org", data.org, "adminorg", adminOrg, "startdate", "2026-01-01",
            "otrule", data.rule.getLong("id"));

    {
        // Moves the fixture's own version into the new admin org and stores it, so both versions
        // belong to the org the bill is given.
        data.version.set("adminorg", adminOrg);
        Store.save(data.version);
    }

    private FormView batchBill() {
        FormView bill = OtFixture.open("wtom_batchotapply", null);
        bill.getModel().setValue("adminorg", adminOrg);
        bill.getModel().setValue("org", data.org);
        return bill;
    }

    /** Picks the versions on the information page and ensures 18:00 to 20:00 on 2026-12-01. */
    private void ensure(FormView bill, DynamicObject... versions) {
        // Opening the information page requires the admin org set in batchBill; without it the
        // bill only shows a tip, as addingWithoutAnAdminOrgIsRefused checks.
        bill.invokeOperation("addentry");
        FormView info = OtFixture.page("wtom_batchotinfo");
        info.invokeOperation("addentry");
        ListView files = (ListView) OtFixture.page("bos_listf7");
        DynamicObjectCollection rows = files.getData();
        List<Object> wanted = java.util.Arrays.stream(versions).map(DynamicObject::getPkValue).toList();
        // Selects the list rows whose pk is among the wanted versions, in the list's row order
        // rather than the order of the arguments.
        files.select(java.util.stream.IntStream.range(0, rows.size()).filter(i -> wanted.contains(rows.get(i).getPkValue()))
                .boxed().toArray(Integer[]::new));
        files.returnSelection();
        info.getModel().setValue("ottype", data.weekday);
        info.getModel().setValue("starttime", "2026-12-01 18:00");
        info.getModel().setValue("endtime", "2026-12-01 20:00");
        // Drains the messages shown so far, so callers that read takeShown afterwards see only
        // what ensure produced.
        SessionManager.getCurrent().takeShown();
        info.invokeOperation("ensure");
    }

    private static List<Object> persons(FormView bill) {
        // The "_id" form gives each row's stored id rather than the loaded record, so the result
        // compares directly with getPkValue.
        return bill.getModel().getEntryEntity("entryentity").stream().map(row -> row.get("attfilebasef7_id")).toList();
    }

    @Test
    void addingPersonsBringsTheirRowsWithDutyDateAndCompensation() {
        FormView bill = batchBill();
        ensure(bill, data.version);

        DynamicObject row = bill.getModel().getEntryEntity("entryentity").get(0);
        DynamicObject sub = row.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(List.of(data.version.getPkValue()), persons(bill));
        assertTrue(sub.getDate("otdutydate") != null);
        // The row's compensation type is expected to be the fixture's pay type.
        assertEquals(data.pay, row.getLong("entrycompentype_id"));
        // 18:00 to 20:00 is 2 hours, so the overview is expected to contain that figure.
        assertTrue(bill.getModel().getValue("otoverview").toString().contains("2"));
        bill.getModel().setValue("enddate", "2026-12-01 21:00", 0);
        // Moving the end of row 0 to 21:00 makes the span 18:00 to 21:00, 3 hours, which is 3 ×
        // 3600 = 10800 seconds.
        assertEquals(10800, sub.getInt("intottime"));
        bill.invokeOperation("save");
        bill.invokeOperation("submit");
        // Reloading from the store checks the status that was saved, not the one held by the page
        // model.
        assertEquals("B", Store.load("wtom_batchotapply", bill.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void addingWithoutAnAdminOrgIsRefused() {
        FormView bill = OtFixture.open("wtom_batchotapply", null);
        bill.invokeOperation("addentry");
        assertTrue(SessionManager.getCurrent().takeShown().contains("[wtom_batchotapply] tip: 请先选择管理组织。"));
        FormView info = OtFixture.page("wtom_batchotinfo");
        // Passes if no information page opened, or if the page found does not belong to this bill.
        assertTrue(info == null || info.getParentView() != bill);
    }

    @Test
    void ensureWithSomeFailuresShowsTheResultAndKeepsThePassingPersons() {
        FormView bill = batchBill();
        ensure(bill, data.version, unscheduled);

        // Of the two rows, only data.version passes; the summary counts 2 rows, 1 passed and 1
        // failed, and names Nobody.
        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("共2行，1行通过，1行未通过：[Nobody：")));
        // The check-result page has to be closed before the bill's entries are read.
        OtFixture.page("wtbs_batchcheckresult").close();
        assertEquals(List.of(data.version.getPkValue()), persons(bill));
    }

    @Test
    void ensureWithAllFailuresAddsNobody() {
        FormView bill = batchBill();
        ensure(bill, unscheduled);

        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("Nobody：分录1行：2026-12-01没有排班。")));
        assertTrue(persons(bill).isEmpty());
    }

    @Test
    void submittingAFailingBillFromTheListShowsTheResultWithTheRowCount() {
        // Builds the bill directly in the store with status "A", bypassing the form's checks, so
        // the list submit runs on one failing row.
        DynamicObject stored = OtFixture.save("wtom_batchotapply", "billstatus", "A", "adminorg", adminOrg, "org", data.org);
        for (DynamicObject version : new DynamicObject[]{data.version, unscheduled}) {
            DynamicObject row = stored.getDynamicObjectCollection("entryentity").addNew();
            row.set("attfilebasef7", version.getPkValue());
            row.set("startdate", kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate("2026-12-01 18:00"));
            row.set("enddate", kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.parseDate("2026-12-01 20:00"));
            row.getDynamicObjectCollection("overworktypes").addNew().set("fbasedataid", data.weekday);
        }
        Store.save(stored);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wtom_batchotapply");
        ListView list = (ListView) SessionManager.getCurrent().showForm(parameter);
        DynamicObjectCollection rows = list.getData();
        // Finds the list index of the stored bill and selects it.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPkValue().equals(stored.getPkValue())) {
                list.select(i);
            }
        }
        SessionManager.getCurrent().takeShown();
        list.invokeOperation("submit");

        assertTrue(SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("共2行，1行通过，1行未通过")));
        // The status stays "A" because the submit fails.
        assertEquals("A", Store.load("wtom_batchotapply", stored.getPkValue()).getString("billstatus"));
    }
}
