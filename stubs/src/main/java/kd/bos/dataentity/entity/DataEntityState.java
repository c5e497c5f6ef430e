// Stand-in for the host platform (kd.bos): which properties of an object count as changed by the user.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState implements Serializable {
    private final Set<Integer> bizChanged = new HashSet<>();
    private boolean fromDatabase;

    /** Whether the object was read from the store. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }
}
