package kd.wtc.wtom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Store;

/**
 * Test data: an org, an employee with an attendance file whose version has an overtime rule, a day shift
 * scheduled on 2026-12-01 and 2026-12-02 (working days) and 2026-12-05 (rest day). Fresh ids each time.
 */
public final class OtFixture {
    public final long org = save("bos_org", "number", "ORG").getLong("id");
    public final long user = save("bos_user", "number", "U").getLong("id");
    public final long employee = save("hrpi_employee", "number", "E", "user", user).getLong("id");
    public final long attfile = save("wtp_attfile", "number", "AF").getLong("id");
    public final long weekday = save("wtbd_ottype", "name", "Weekday", "org", org, "daytype", "1").getLong("id");
    public final long restday = save("wtbd_ottype", "name", "Rest day", "org", org, "daytype", "2").getLong("id");
    public final long pay = save("wtbd_compentype", "name", "Pay").getLong("id");
    public final long leave = save("wtbd_compentype", "name", "Leave").getLong("id");
    public final DynamicObject rule = save("wtbd_otrule", "content", "<p>Ask first.</p>", "ottypes", new long[]{weekday, restday},
            "compentypes", new long[]{pay, leave});
    public final DynamicObject version = save("wtp_attfilebase", "number", "AF-1", "attfile", attfile, "employee", employee,
            "org", org, "startdate", "2026-01-01", "otrule", rule.getLong("id"));
    public final long shift = save("wtbd_shift", "starttime", "09:00", "endtime", "18:00").getLong("id");

    public OtFixture() {
        save("wtbd_compentype", "id", 1L, "name", "None");
        roster("2026-12-01", shift, "1");
        roster("2026-12-02", shift, "1");
        roster("2026-12-05", null, "2");
    }

    public void roster(String day, Object shiftId, String dayType) {
        save("wtbd_roster", "attfile", attfile, "rosterdate", day, "shift", shiftId, "daytype", dayType);
    }

    /** Saves a record; a long[] fills a multi-basedata field. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            String field = (String) values[i];
            if (record.getDataEntityType().getProperty(field) instanceof MulBasedataProp) {
                for (long id : (long[]) values[i + 1]) {
                    record.getDynamicObjectCollection(field).addNew().set("fbasedataid", id);
                }
            } else {
                record.set(field, record.getDataEntityType().getProperty(field).convert(values[i + 1]));
            }
        }
        Store.save(record);
        return record;
    }

    /** Opens a form as the console does; pk null for a new bill. */
    public static FormView open(String formId, Object pk, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        if (pk != null) {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setBillStatus(BillOperationStatus.EDIT);
        }
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        SessionManager.getCurrent().takeShown();
        return SessionManager.getCurrent().showForm(parameter);
    }

    /** An approved bill 2026-12-01 18:00 to 20:30 on this attendance file, applied on the given form. */
    public FormView approvedBill(String formId) {
        FormView view = open(formId, null);
        view.getModel().setValue("org", org);
        view.getModel().setValue("attfilebasef7", version.getLong("id"));
        view.getModel().setValue("sdottype", weekday, 0);
        view.getModel().setValue("otstartdate", "2026-12-01 18:00", 0);
        view.getModel().setValue("otenddate", "2026-12-01 20:30", 0);
        view.invokeOperation("save");
        view.invokeOperation("audit");
        return view;
    }

    /** The newest open page of a form. */
    public static FormView page(String formId) {
        FormView found = null;
        for (String pageId : SessionManager.getCurrent().pageIds()) {
            FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
            found = formId.equals(view.getFormShowParameter().getFormId()) || view.getEntityId().equals(formId) ? view : found;
        }
        return found;
    }

    /** Whether a line shown since the last look ends with the text. */
    public static boolean shown(String line) {
        return SessionManager.getCurrent().takeShown().stream().anyMatch(shown -> shown.endsWith(line));
    }

    /** Whether a tip shown since the last look holds the text. */
    public static boolean tipped(String text) {
        return SessionManager.getCurrent().takeShown().stream().anyMatch(line -> line.contains("tip: ") && line.contains(text));
    }

    /** A duty date typed after a span or type change is worked out again from the row's span. */
    public static void dutyDateIsRecomputed(FormView view) {
        Object spanDay = view.getModel().getValue("otdutydate", 0);
        view.getModel().setValue("otdutydate", "2026-12-02", 0);
        assertEquals(spanDay, view.getModel().getValue("otdutydate", 0));
    }

    /** A new overtime bill on this attendance file. */
    public FormView newBill() {
        FormView view = open("wtom_overtimeapplybill", null);
        view.getModel().setValue("org", org);
        view.getModel().setValue("attfilebasef7", version.getLong("id"));
        return view;
    }
}
