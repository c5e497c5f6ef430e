// Replacement of the attendance-file matching base (kd.wtc.wtbs): finds the attendance-file version of a
// person on a date.
package kd.wtc.wtbs.business.attfile;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

public abstract class AbstractMatchAttFileService {
    /** Whether a bill row is matched to a file by its start date (else its end date): the system parameter. */
    public static boolean useStartDateCheckBill() {
        return !SystemParamQueryUtil.getBillSystemParam().isMatchByEndDate();
    }

    /** Makes the parsed bill hold its person number and an attendance-file cell for matching to fill. */
    public static void buildBillData(AfterParseBillDataEventArgs args, String entryKey, String personNumberKey, String attFileKey) {
        JSONObject bill = args.getData().getData().getJSONObject(args.getData().getMainEntityId());
        if (!(bill.get(attFileKey) instanceof JSONObject)) {
            bill.put(attFileKey, new JSONObject());
        }
        if (bill.get(personNumberKey) == null && bill.getJSONArray(entryKey) != null) {
            bill.getJSONArray(entryKey).stream().map(row -> ((JSONObject) row).get(personNumberKey))
                    .filter(number -> number != null).findFirst().ifPresent(number -> bill.put(personNumberKey, number));
        }
    }

    /** The version of the person's attendance file effective on the date, or null. */
    protected static DynamicObject versionOf(String personNumber, Date date) {
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter("number", "=", personNumber))) {
            for (DynamicObject version : Store.query("wtp_attfilebase", new QFilter("employee.id", "=", employee.getPkValue()))) {
                Date from = version.getDate("startdate");
                Date to = version.getDate("enddate");
                if ((from == null || !date.before(from)) && (to == null || !date.after(to))) {
                    return version;
                }
            }
        }
        return null;
    }
}
