// Stand-in for the host platform (kd.bos): a multi-basedata field, rows of "fbasedataid" references.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp(String name, String refEntity, DynamicObjectType itemType) {
        super(name, "mulbasedata", refEntity, itemType);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
