// Replacement of the change-detail service (kd.wtc.wtbs): what a change altered in the rows, paired by position.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.wtc.wtbs.common.model.bill.BillEntryChgDetailVo;

public final class BillChangeDetailService {
    private static final String[] FIELDS = {"sdottype", "otstartdate", "otenddate", "otdutydate", "compentyped", "intottime",
        "ottime", "otresond", "cancelstatus"};

    private BillChangeDetailService() {
    }

    /** By the changed row's id: the fields that differ from the row at the same position before. */
    public static Map<Long, List<BillEntryChgDetailVo>> getOtBillEntryChgDetailVos(DynamicObjectCollection before,
            DynamicObjectCollection after, List<String> extFields) {
        List<String> fields = new ArrayList<>(List.of(FIELDS));
        fields.addAll(extFields);
        Map<Long, List<BillEntryChgDetailVo>> details = new HashMap<>();
        for (int i = 0; i < after.size(); i++) {
            List<BillEntryChgDetailVo> changed = new ArrayList<>();
            for (String field : fields) {
                Object old = i < before.size() ? value(before.get(i), field) : null;
                Object now = value(after.get(i), field);
                if (!Objects.equals(old, now)) {
                    changed.add(new BillEntryChgDetailVo(field, now));
                }
            }
            details.put(after.get(i).getLong("id"), changed);
        }
        return details;
    }

    private static Object value(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
