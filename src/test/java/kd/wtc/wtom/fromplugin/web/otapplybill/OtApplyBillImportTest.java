/*
 * Imports CSV files of overtime bills and reads back what was stored. csv writes the shared HEADER
 * and the given rows into a temporary file. hrImport opens the bill list, discards what that
 * showed, runs the import task and returns the lines shown during the run. saved finds the n-th
 * "saved <pk>" line in that log and loads that bill. The instance fields create an employee and an
 * attendance file version in the fixture's org, which rows reach by person number or by version
 * number.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillImporter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.core.ImportTask;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtom.OtFixture;

class OtApplyBillImportTest {
    /**
     * This is the column order every row follows. Header fields come first, then dotted
     * entry.field columns for the time-span entry (sdentry) and the duration entry (scentry). Base
     * data is referenced by number.
     */
    private static final String HEADER = "billkey,personnumber,attfilebasef7.number,otapplytype,org.number,"
            + "sdentry.sdottype.number,sdentry.otstartdate,sdentry.otenddate,scentry.otdate,scentry.otdtime";
    private final OtFixture data = new OtFixture();
    /**
     * The employee number is "P" plus the fixture's employee id, and the version number is "V"
     * plus the same id, so a row can name either one.
     */
    private final String person = OtFixture.save("hrpi_employee", "number", "P" + data.employee).getString("number");
    /**
     * The version starts on 2026-01-01 and is given no end date, so it covers the December 2026
     * dates used below but not 2025.
     */
    private final DynamicObject version = OtFixture.save("wtp_attfilebase", "number", "V" + data.employee,
            "attfile", OtFixture.save("wtp_attfile").getLong("id"), "employee", Store.query("hrpi_employee",
                    new QFilter("number", "=", person)).get(0).getLong("id"), "org", data.org, "startdate", "2026-01-01");
    @TempDir
    Path dir;

    private Path csv(String... lines) throws IOException {
        Path file = dir.resolve("bills.csv");
        // Files.write writes each list element as its own line. The data rows therefore start on
        // file row 2, which is how the log numbers them.
        Files.write(file, List.of(HEADER, String.join("\n", lines)));
        return file;
    }

    private List<String> hrImport(Path file) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wtom_overtimeapplybill");
        ListView list = (ListView) SessionManager.getCurrent().showForm(parameter);
        // The lines shown by opening the list are discarded, so the returned log holds only
        // messages from the import.
        SessionManager.getCurrent().takeShown();
        ImportTask.run(list, file);
        return SessionManager.getCurrent().takeShown();
    }

    private static DynamicObject saved(List<String> log, int index) {
        // The pk is the text after the last space. index counts only the saved lines, so refused
        // rows do not shift it.
        String line = log.stream().filter(text -> text.contains("saved ")).toList().get(index);
        return Store.load("wtom_overtimeapplybill", Long.valueOf(line.substring(line.lastIndexOf(' ') + 1)));
    }

    @Test
    void hrImportMatchesTheFileByPersonNumberAndKeepsTheEntryOfTheApplyType() throws IOException {
        // The current user is set so that the creator of the imported bill can be compared against
        // it.
        RequestContext.get().setCurrUserId(data.user);
        String orgNumber = Store.load("bos_org", data.org).getString("number");
        // Row 2 gives only a person number but fills both entries' columns, with the time-span
        // type. Row 3 gives only the version number, with the duration type.
        List<String> log = hrImport(csv("1," + person + ",,按时段," + orgNumber + ",,2026-12-01 18:00,2026-12-01 20:00,2026-12-01,3600",
                "2,,V" + data.employee + ",按时长," + orgNumber + ",,,,2026-12-02,7200"));

        DynamicObject byPerson = saved(log, 0);
        assertEquals(version.getPkValue(), byPerson.getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(version.getDynamicObject("attfile").getPkValue(), byPerson.getDynamicObject("attfile").getPkValue());
        assertEquals(version.getDynamicObject("employee").getPkValue(), byPerson.getDynamicObject("employee").getPkValue());
        // Although the row filled both entries, only the sdentry row matching its apply type is
        // kept: 1 row and 0 rows.
        assertEquals(List.of(1, 0), List.of(byPerson.getDynamicObjectCollection("sdentry").size(), byPerson.getDynamicObjectCollection("scentry").size()));
        assertEquals("2", saved(log, 1).getString("otapplytype"));
        // An imported bill is its own original, since originalid equals its pk, and its creator is
        // the current user.
        assertEquals(List.of(byPerson.getPkValue(), data.user),
                List.of(byPerson.getLong("originalid"), WTCDynamicObjectUtils.getBaseDataId(byPerson, "creator")));
    }

    @Test
    void hrImportValidatorRefusesEachBadRowAndSavesTheOthers() throws IOException {
        // Errors are numbered by file row. Row 2 is dated 2025, before the version starts, so no
        // effective file is found. Row 3 names neither person nor version. Row 4 names an org that
        // does not exist. Row 5 is the only one saved.
        List<String> log = hrImport(csv("1," + person + ",,按时段,,,2025-12-01 18:00,2025-12-01 20:00,,",
                "2,,,按时段,,,2026-12-03 18:00,2026-12-03 20:00,,",
                "3,,V" + data.employee + ",按时段,NO-SUCH-ORG,,2026-12-05 18:00,2026-12-05 20:00,,",
                "4,,V" + data.employee + ",按时段,,,2026-12-06 18:00,2026-12-06 20:00,,"));

        assertTrue(log.contains("[wtom_overtimeapplybill] row 2: 工号" + person + "在加班日期没有生效的考勤档案。"));
        assertTrue(log.contains("[wtom_overtimeapplybill] row 3: 考勤档案不能为空。"));
        assertTrue(log.contains("[wtom_overtimeapplybill] row 4: org: NO-SUCH-ORG 不存在。"));
        assertEquals(1, log.stream().filter(text -> text.contains("saved ")).count());
    }

    @Test
    void hrImportChecksTheOrgOfTheMatchedVersion() throws IOException {
        String otherOrg = OtFixture.save("bos_org", "number", "OTHER" + data.org).getString("number");
        // This version ended on 2026-11-30, so it still covers a date of 2026-11-20.
        OtFixture.save("wtp_attfilebase", "number", "ENDED" + data.employee, "attfile", OtFixture.save("wtp_attfile").getLong("id"),
                "employee", data.employee, "org", data.org, "startdate", "2026-01-01", "enddate", "2026-11-30");
        // Row 2 names version V with an org the version does not belong to, and is refused. Row 3
        // names the ended version with its own org on a date inside its range, and is the only row
        // saved.
        List<String> log = hrImport(csv("1,,V" + data.employee + ",按时段," + otherOrg + ",,2026-12-05 18:00,2026-12-05 20:00,,",
                "2,,ENDED" + data.employee + ",按时段," + Store.load("bos_org", data.org).getString("number") + ",,2026-11-20 18:00,2026-11-20 20:00,,"));

        assertTrue(log.contains("[wtom_overtimeapplybill] row 2: 加班单：考勤档案不属于单据的组织。"));
        assertEquals("ENDED" + data.employee, saved(log, 0).getDynamicObject("attfilebasef7").getString("number"));
    }

    @Test
    void formImportFillsTheFileFromItsNumber() throws IOException {
        SessionManager.getCurrent().takeShown();
        // The form importer writes a log line "op save done" that carries the pk. The regex keeps
        // the digits between "pk " and the next comma.
        BillImporter.importBills("wtom_overtimeapplybill", csv("1,,V" + data.employee + ",按时段,,,2026-12-01 18:00,2026-12-01 20:00,,"));
        List<String> log = SessionManager.getCurrent().takeShown();

        String line = log.stream().filter(text -> text.contains("op save done")).findFirst().orElseThrow();
        DynamicObject bill = Store.load("wtom_overtimeapplybill", Long.valueOf(line.replaceAll(".*pk (\\d+),.*", "$1")));
        assertEquals(version.getDynamicObject("employee").getPkValue(), bill.getDynamicObject("employee").getPkValue());
        assertEquals(version.getDynamicObject("attfile").getPkValue(), bill.getDynamicObject("attfile").getPkValue());
    }
}
