/*
 * Checks which of two panels the overtime bill shows, depending on whether it has an attendance
 * file. open() shows the bill by pk, and a null pk gives a new bill.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Store;

class OtApplyBillOtherEditTest {
    private static FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtom_overtimeapplybill");
        parameter.setPkId(pk);
        return SessionManager.getCurrent().showForm(parameter);
    }

    @Test
    void newBillShowsThePanelWithoutAttendanceFile() {
        FormView view = open(null);

        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap11"));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap12"));
    }

    @Test
    void savedBillWithAttendanceFileShowsTheAttendanceFilePanel() {
        // A version saved with only a number is enough. The bill saved with it and reopened by pk
        // shows flexpanelap11 and hides flexpanelap12, the reverse of a new bill.
        DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType("wtp_attfilebase"));
        file.set("number", "ATT-7");
        Store.save(file);
        FormView editing = open(null);
        editing.getModel().setValue("attfilebasef7", file.getPkValue());
        editing.invokeOperation("save");

        FormView view = open(editing.getModel().getDataEntity().getPkValue());

        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap11"));
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap12"));
    }
}
