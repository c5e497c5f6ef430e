// Replacement of an HR entity utility (kd.hr): copies the same-named values, rows included, but not the id.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || !source.containsProperty(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    copy(row, target.getDynamicObjectCollection(name).addNew());
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
