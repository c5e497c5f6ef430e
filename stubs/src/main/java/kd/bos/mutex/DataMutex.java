// Stand-in for the host platform (kd.bos): in-memory locks on (data id, entity, operation), each held by
// the user who took it.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public final class DataMutex {
    private static final Map<String, Long> LOCKS = new HashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataId, String entityNumber, String opKey) {
        return dataId + "/" + entityNumber + "/" + opKey;
    }

    /** Takes the lock for the current user; false when another page or user holds it. */
    public boolean require(String dataId, String entityNumber, String opKey) {
        synchronized (LOCKS) {
            return LOCKS.putIfAbsent(key(dataId, entityNumber, opKey), RequestContext.get().getCurrUserId()) == null;
        }
    }

    /** The user holding the lock, or null. */
    public Long getHolder(String dataId, String entityNumber, String opKey) {
        synchronized (LOCKS) {
            return LOCKS.get(key(dataId, entityNumber, opKey));
        }
    }

    public boolean release(String dataId, String entityNumber, String opKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(key(dataId, entityNumber, opKey)) != null;
        }
    }
}
