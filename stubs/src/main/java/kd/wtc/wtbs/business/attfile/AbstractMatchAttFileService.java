// Replacement of the attendance-file matching base (kd.wtc.wtbs): finds the attendance-file version of a
// person on a date; the version effective on a day, for the other stand-ins.
package kd.wtc.wtbs.business.attfile;

import java.time.LocalDate;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;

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
            DynamicObject version = effectiveVersion(new QFilter("employee.id", "=", employee.getPkValue()), WTCDateUtils.toLocalDate(date));
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    /** The first attendance-file version of those the filter finds effective on the day, or null. */
    public static DynamicObject effectiveVersion(QFilter versions, LocalDate day) {
        for (DynamicObject version : Store.query("wtp_attfilebase", versions)) {
            LocalDate from = WTCDateUtils.toLocalDate(version.getDate("startdate"));
            LocalDate to = WTCDateUtils.toLocalDate(version.getDate("enddate"));
            if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) {
                return version;
            }
        }
        return null;
    }
}
