// Host stand-in: the state the host keeps for a data entity (loaded from the store, dirty properties...).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean pushChanged;
    private boolean bizChanged;
    private boolean removedItems;
    private final Set<IDataEntityProperty> dirtyProperties = new LinkedHashSet<>();
    private boolean dirtyFlag;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setDirty(boolean dirty) {
        this.dirtyFlag = dirty;
        if (!dirty) {
            dirtyProperties.clear();
            removedItems = false;
        }
    }

    public void setDirty(IDataEntityProperty property, boolean dirty) {
        if (dirty) {
            dirtyProperties.add(property);
        } else {
            dirtyProperties.remove(property);
        }
    }

    public boolean getDataEntityDirty() {
        return dirtyFlag || !dirtyProperties.isEmpty();
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return new ArrayList<>(dirtyProperties);
    }

    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
