// Stand-in for the host platform (kd.bos): an entry (or multi-basedata) field, a collection of rows of its item type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, kind, refEntity);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
