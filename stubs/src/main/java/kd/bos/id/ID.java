// Stand-in for the host platform (kd.bos): ids from the store's sequence.
package kd.bos.id;

import kd.bos.orm.Store;

public final class ID {
    private ID() {
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
