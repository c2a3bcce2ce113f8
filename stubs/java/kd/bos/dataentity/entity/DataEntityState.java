// Stand-in of the host platform (data entity state), for running the plugins here.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<Integer> bizChanged = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int propertyOrdinal, boolean changed) {
        if (changed) {
            bizChanged.add(propertyOrdinal);
        } else {
            bizChanged.remove(propertyOrdinal);
        }
    }

    public boolean isBizChanged(int propertyOrdinal) {
        return bizChanged.contains(propertyOrdinal);
    }
}
