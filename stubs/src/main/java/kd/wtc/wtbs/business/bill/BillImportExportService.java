// Replacement of the import/export service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import java.util.HashSet;
import java.util.Set;

import kd.hr.impt.common.dto.ImportLog;

public final class BillImportExportService {
    private BillImportExportService() {
    }

    /** Every sheet row the log holds a message for. */
    public static Set<Integer> getImportErrorRowNumber(ImportLog log) {
        Set<Integer> rows = new HashSet<>();
        for (ImportLog.RowLog row : log.getRowLogs()) {
            for (int i = row.getStart(); i <= row.getEnd(); i++) {
                rows.add(i);
            }
        }
        return rows;
    }
}
