package kd.wtc.wtom.business;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Helpers over overtime bills and their change chains.
 */
public final class OTApplyUtil {
    private OTApplyUtil() {
    }

    /** The bills followed by the bills they change, up their chains; each once. */
    public static DynamicObject[] getCurrentAndParentBills(DynamicObject[] bills) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtom_overtimeapplybill");
        List<DynamicObject> chain = new ArrayList<>(List.of(bills));
        Set<Long> seen = new HashSet<>();
        for (DynamicObject bill : bills) {
            seen.add(bill.getLong("id"));
        }
        for (DynamicObject bill : bills) {
            DynamicObject current = bill;
            while (current != null && current.getBoolean("ischange") && current.getLong("parent") != 0
                    && seen.add(current.getLong("parent"))) {
                current = helper.loadSingle(current.getLong("parent"));
                if (current != null) {
                    chain.add(current);
                }
            }
        }
        return chain.toArray(new DynamicObject[0]);
    }
}
