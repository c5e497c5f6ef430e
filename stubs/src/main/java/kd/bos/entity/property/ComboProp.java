// Stand-in for the host platform (kd.bos): a combo field with its items ("value:name" in the metadata).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo", null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
