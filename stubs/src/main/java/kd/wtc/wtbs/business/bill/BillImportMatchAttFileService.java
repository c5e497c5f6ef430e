// Replacement of the import attendance-file matching (kd.wtc.wtbs): the file number of each imported bill
// from its person number and the date of its first entry row.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;

public class BillImportMatchAttFileService extends AbstractMatchAttFileService {
    private final String personNumberKey;
    private final String entryKey;
    private final String dateKey;
    private final String attFileKey;

    public BillImportMatchAttFileService(String personNumberKey, String entryDateKey, String attFileKey, String billName) {
        this.personNumberKey = personNumberKey;
        this.entryKey = entryDateKey.substring(0, entryDateKey.indexOf('.'));
        this.dateKey = entryDateKey.substring(entryDateKey.indexOf('.') + 1);
        this.attFileKey = attFileKey;
    }

    /** Writes the matched file number; a bill with a person number and no match is logged when a log is given. */
    public void setSourceDataAttFileNum(List<ImportBillData> bills, ImportLog log) {
        for (ImportBillData bill : bills) {
            JSONObject data = bill.getData().getJSONObject(bill.getMainEntityId());
            String personNumber = data.getString(personNumberKey);
            JSONObject attFile = data.getJSONObject(attFileKey);
            if (personNumber == null || attFile != null && attFile.getString("number") != null) {
                continue;
            }
            Collection<Date> dates = getEntryDate(bill);
            DynamicObject version = dates.isEmpty() ? null : versionOf(personNumber, dates.iterator().next());
            if (version != null) {
                JSONObject number = new JSONObject();
                number.put("number", version.getString("number"));
                data.put(attFileKey, number);
            } else if (log != null) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), BillUnifyKDStringHelper.attErrorByPersonNum(personNumber));
            }
        }
    }

    /** The dates of the bill's entry rows. */
    public Collection<Date> getEntryDate(ImportBillData bill) {
        List<Date> dates = new ArrayList<>();
        JSONArray rows = bill.getData().getJSONObject(bill.getMainEntityId()).getJSONArray(entryKey);
        if (rows != null) {
            for (Object row : rows) {
                Object value = ((JSONObject) row).get(dateKey);
                if (value != null) {
                    dates.add(value instanceof Date ? (Date) value : DynamicProperty.parseDate(String.valueOf(value)));
                }
            }
        }
        return dates;
    }
}
