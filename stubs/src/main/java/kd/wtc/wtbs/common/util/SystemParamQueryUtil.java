// Replacement of the system-parameter reader (kd.wtc.wtbs): the first wtbs_billsysparam record.
package kd.wtc.wtbs.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.model.bill.BillSystemParamRange;

public final class SystemParamQueryUtil {
    private SystemParamQueryUtil() {
    }

    private static DynamicObject param() {
        List<DynamicObject> params = Store.query("wtbs_billsysparam");
        return params.isEmpty() ? null : params.get(0);
    }

    public static BillSystemParam getBillSystemParam() {
        DynamicObject param = param();
        return new BillSystemParam(param == null ? null : param.getString("systemdes"), param != null && param.getBoolean("singlestyle"),
                param != null && param.getBoolean("matchbyenddate"));
    }

    /** The overtime date range; null when none is set. */
    public static BillSystemParamRange getBillSystemParamRange(BillSystemParamConfigEnum type) {
        DynamicObject param = param();
        if (param == null || param.getInt("otdaysbefore") == 0 && param.getInt("otdaysafter") == 0) {
            return null;
        }
        return new BillSystemParamRange(param.getInt("otdaysbefore"), param.getInt("otdaysafter"));
    }
}
