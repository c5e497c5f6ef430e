// Stand-in for the host platform (kd.bos): ids from the store's sequence.
package kd.bos.db;

import kd.bos.orm.Store;

public final class DB {
    private DB() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
