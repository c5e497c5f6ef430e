// Replacement of an HR import log (kd.hr): messages by sheet rows.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {
    private final List<RowLog> rows = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rows.add(new RowLog(startIndex, endIndex, message));
    }

    public List<RowLog> getRowLogs() {
        return rows;
    }

    /** A message for sheet rows start to end. */
    public static final class RowLog {
        private final int start;
        private final int end;
        private final String message;

        private RowLog(int start, int end, String message) {
            this.start = start;
            this.end = end;
            this.message = message;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getMessage() {
            return message;
        }
    }
}
