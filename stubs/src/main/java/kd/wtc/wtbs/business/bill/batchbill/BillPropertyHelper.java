// Replacement of the batch property copier (kd.wtc.wtbs): copies a source entity into a bill's model by a
// map of source property to target property. "entryentity.x" names a field of the entry: each source row
// gives a new target row; a source header field mapped to an entry field fills each new row.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;

public class BillPropertyHelper {
    private static final String ENTRY = "entryentity";
    private final IDataModel target;
    private final DynamicObject source;
    private Map<String, String> propertyMap;

    public BillPropertyHelper(IDataModel target, DynamicObject source) {
        this.target = target;
        this.source = source;
    }

    public void setPropertyMap(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public void setModelDataValue() {
        propertyMap.forEach((from, to) -> {
            if (!from.contains(".") && !to.contains(".")) {
                target.setValue(to, source.get(from));
            }
        });
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(ENTRY)) {
            int row = target.createNewEntryRow(ENTRY);
            propertyMap.forEach((from, to) -> {
                if (to.startsWith(ENTRY + ".")) {
                    Object value = from.startsWith(ENTRY + ".") ? sourceRow.get(from.substring(ENTRY.length() + 1)) : source.get(from);
                    set(to.substring(ENTRY.length() + 1), value, row);
                }
            });
        }
    }

    private void set(String field, Object value, int row) {
        DynamicObjectCollection rows = target.getEntryEntity(ENTRY);
        if (rows.getDynamicObjectType().getProperty(field) instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            if (value instanceof DynamicObject) {
                ids.add(((DynamicObject) value).getPkValue());
            }
            target.setValue(field, ids.toArray(), row);
        } else {
            target.setValue(field, value, row);
        }
    }
}
