// Host stand-in: deep copy of a data entity (through its JSON form); with clearPrimaryKeyValue the
// copy and its entry rows get no keys (they are new).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import standin.Json;

public class CloneUtils {
    /**
     * onlyDbProperty is never read in this stub, so every property is copied; the platform's
     * CloneUtils copies only stored properties when it is true.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = Json.copy(source);
        if (clearPrimaryKeyValue) {
            clearPrimaryKeys(copy);
        }
        return copy;
    }

    /** The copy and its entry rows are new: their keys are cleared. */
    private static void clearPrimaryKeys(DynamicObject obj) {
        if (obj.getDataEntityType().getPrimaryKey() != null) {
            obj.set(obj.getDataEntityType().getPrimaryKey(), null);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                obj.getDynamicObjectCollection(p.getName()).forEach(CloneUtils::clearPrimaryKeys);
            }
        }
    }
}
