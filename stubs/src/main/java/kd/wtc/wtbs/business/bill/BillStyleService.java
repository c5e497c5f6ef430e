// Replacement of the bill-style service (kd.wtc.wtbs): a bill in single style shows one row in a sub-form;
// the system parameter "singlestyle" turns it on for bills applied for oneself.
package kd.wtc.wtbs.business.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

public class BillStyleService {
    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    public boolean sysSingleStyle(IFormView view) {
        return SystemParamQueryUtil.getBillSystemParam().isSingleStyle();
    }

    /** Each property of the entity with its value. */
    public Map<String, Object> convertValToMap(DynamicObject entity) {
        Map<String, Object> values = new HashMap<>();
        for (DynamicProperty property : entity.getDataEntityType().getProperties()) {
            values.put(property.getName(), entity.get(property.getName()));
        }
        return values;
    }

    /** Sets the values whose keys are fields of the page, all but the excluded ones; row -1 for header fields. */
    public void setModelVal(IFormView view, Map<String, Object> values, Set<String> excludeKeys, int rowIndex) {
        DynamicObjectType type = view.getModel().getDataEntity().getDataEntityType();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property != null && !excludeKeys.contains(value.getKey()) && !"id".equals(value.getKey())
                    && !(property instanceof DynamicCollectionProperty)) {
                view.getModel().setValue(value.getKey(), value.getValue(), rowIndex);
            }
        }
    }

    public boolean isOpenSingleStyle(DynamicObject bill) {
        return bill.getDataEntityType().getProperty("billstyle") != null
                && BillOpenStyleEnum.SINGLE.getCode().equals(bill.getString("billstyle"));
    }
}
