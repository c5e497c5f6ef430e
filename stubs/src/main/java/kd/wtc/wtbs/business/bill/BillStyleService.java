// Replacement of the bill-style service (kd.wtc.wtbs): a bill in single style shows one row in a sub-form.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;

public class BillStyleService {
    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    public boolean isOpenSingleStyle(DynamicObject bill) {
        return bill.getDataEntityType().getProperty("billstyle") != null
                && BillOpenStyleEnum.SINGLE.getCode().equals(bill.getString("billstyle"));
    }
}
