// Host stand-in: deep copy of a data entity (through its JSON form).
package kd.bos.dataentity.entity;

import standin.Json;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = Json.copy(source);
        if (clearPrimaryKeyValue && copy.getDataEntityType().getPrimaryKey() != null) {
            copy.set(copy.getDataEntityType().getPrimaryKey(), null);
        }
        return copy;
    }
}
