/*
 * Checks the overtime-record list: which bills it lists, the calculated values it joins from the
 * daily record, and the form each link opens. The fields build an approved bill with a daily
 * record, a self-change bill tied to a batch bill through mid, and a bill with status "B", which
 * must not be listed. Helpers find a bill's list row and capture the first "opened" or "message"
 * line a click shows. JUnit makes a new instance for each test, so every test gets its own bills
 * and records.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.otrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.wtc.wtom.OtFixture;

class OtRecordListTest {
    private final long batch = OtFixture.save("wtom_batchotapply", "billstatus", "C").getLong("id");
    private final DynamicObject approved = bill("C", "1", false, 0L, "2026-12-01 18:00", "2026-12-01 20:30");
    private final DynamicObject selfChange = bill("C", "0", true, batch, "2026-12-02 18:00", "2026-12-02 19:00");
    private final DynamicObject submitted = bill("B", "1", false, 0L, "2026-12-03 18:00", "2026-12-03 19:00");
    /**
     * Ties the daily record to the approved bill's first entry row. 9000 seconds of overtime is
     * 2.5 hours, and version "V"+batch also matches the calresult below.
     */
    private final DynamicObject record = OtFixture.save("wtte_dailyotrecord", "billid", approved.getPkValue(), "billentryid", entryId(approved),
            "ottimeresult", 9000, "signtime", "2026-12-01 20:35", "version", "V" + batch);
    private final DynamicObject result = OtFixture.save("wtte_calresult", "version", "V" + batch);

    private static DynamicObject bill(String status, String applyType, boolean change, long mid, String start, String end) {
        DynamicObject bill = OtFixture.save("wtom_overtimeapplybill", "billstatus", status, "applytyperadio", applyType, "ischange", change,
                "isnewbill", true, "mid", mid);
        DynamicObject row = bill.getDynamicObjectCollection("sdentry").addNew();
        row.set("otstartdate", DynamicProperty.parseDate(start));
        row.set("otenddate", DynamicProperty.parseDate(end));
        // Saved again after the row is added, so the stored bill includes its entry row, which
        // entryId then reads.
        Store.save(bill);
        return bill;
    }

    private static long entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("sdentry").get(0).getLong("id");
    }

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wtom_otrecord");
        return (ListView) SessionManager.getCurrent().showForm(parameter);
    }

    private static int row(ListView list, DynamicObject bill) {
        DynamicObjectCollection rows = list.getData();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPkValue().equals(bill.getPkValue())) {
                return i;
            }
        }
        // -1 means the bill is not in the list.
        return -1;
    }

    private static String opened(Runnable click) {
        SessionManager.getCurrent().takeShown();
        click.run();
        // Returns the first shown line that reports an opened form or a message, or "" when the
        // click shows neither.
        return SessionManager.getCurrent().takeShown().stream().filter(line -> line.contains("opened") || line.contains("message"))
                .findFirst().orElse("");
    }

    @Test
    void approvedRowsShowTheirCalculatedResult() {
        ListView list = list();
        DynamicObject shown = list.getData().get(row(list, approved));
        // 9000 seconds shows as "2.5" hours; the sign time and version come from the daily record.
        assertEquals(List.of("2.5", "2026-12-01 20:35", "V" + batch), List.of(shown.getString("sdentry.ottimeresult"),
                shown.getString("sdentry.signtime"), shown.getString("sdentry.version")));
        // The self-change bill has no daily record, so its result shows "-".
        assertEquals("-", list.getData().get(row(list, selfChange)).getString("sdentry.ottimeresult"));
        assertEquals(-1, row(list, submitted));
    }

    @Test
    void linksOpenTheBillInItsFormTheBatchBillAndTheResult() {
        ListView list = list();
        List<String> forms = new ArrayList<>();
        forms.add(opened(() -> list.link(row(list, approved), "billno")));
        forms.add(opened(() -> list.link(row(list, selfChange), "billno")));
        forms.add(opened(() -> list.link(row(list, selfChange), "batchbillno")));
        forms.add(opened(() -> list.link(row(list, approved), "version")));
        assertTrue(forms.get(0).startsWith("[wtom_overtimeapplybill] opened"));
        assertTrue(forms.get(1).startsWith("[wtom_otselfbillchange] opened"));
        // The batch link opens the batch bill stored in the self-change bill's mid.
        assertTrue(forms.get(2).startsWith("[wtom_batchotupdate] opened") && forms.get(2).contains("(pk " + batch + ")"));
        // The version link opens the calresult whose version matches, "V"+batch.
        assertTrue(forms.get(3).startsWith("[wtte_calresult] opened") && forms.get(3).contains("(pk " + result.getPkValue() + ")"));
    }

    @Test
    void goneDataIsReported() {
        ListView list = list();
        // Loads the rows before the deletes, so the links below run on a list that still shows
        // data that is gone.
        list.getData();
        Store.delete("wtte_dailyotrecord", record.getPkValue());
        assertEquals("[wtom_otrecord] message: 加班结果已重新核算，请刷新页面。", opened(() -> list.link(row(list, approved), "version")));
        // The row index is taken while the bill is still stored, so the click targets the row the
        // user saw.
        int selfRow = row(list, selfChange);
        Store.delete("wtom_overtimeapplybill", selfChange.getPkValue());
        assertEquals("[wtom_otrecord] message: 数据已不存在，请刷新。", opened(() -> list.link(selfRow, "billno")));
    }
}
