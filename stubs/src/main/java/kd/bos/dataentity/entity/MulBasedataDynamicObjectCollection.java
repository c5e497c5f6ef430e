// Stand-in for the host platform (kd.bos): the rows of a multi-basedata field.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
        super(null);
    }
}
