// Stand-in for the host platform (kd.bos): hands out the store's ids.
package kd.bos.orm;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityId) {
        return Store.newId();
    }
}
