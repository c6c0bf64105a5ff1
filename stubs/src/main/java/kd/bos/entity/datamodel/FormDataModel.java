// Host stand-in: the data model of an open form. Values live in the form's DynamicObject; a field
// key is looked up in the head, then in the entries and sub-entries (a sub-entry's rows are those
// of its parent entry's current row). Between beginInit and endInit no change events are raised.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;

    public FormDataModel(DynamicObject dataEntity) {
        this.type = (MainEntityType) dataEntity.getDataEntityType();
        this.dataEntity = dataEntity;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public <T extends MainEntityType> T getDataEntityType() {
        return (T) type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entity level (head, entry or sub-entry) that holds the key. */
    private EntityType owner(String key) {
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getProperty(key) != null) {
                return t;
            }
        }
        throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
    }

    private EntityType entry(String entryKey) {
        EntityType t = type.getAllEntities().get(entryKey);
        if (t == null || t == type) {
            throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entryKey);
        }
        return t;
    }

    private DynamicObjectCollection rows(EntityType entry) {
        EntityType parent = (EntityType) entry.getParent();
        if (parent == type) {
            return dataEntity.getDynamicObjectCollection(entry.getName());
        }
        DynamicObjectCollection parentRows = rows(parent);
        int current = getEntryCurrentRowIndex(parent.getName());
        if (current < 0 || current >= parentRows.size()) {
            return new DynamicObjectCollection(entry, null);
        }
        return parentRows.get(current).getDynamicObjectCollection(entry.getName());
    }

    private int rowIndex(EntityType owner, int row) {
        return owner == type ? 0 : row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
    }

    private DynamicObject row(EntityType owner, int row) {
        return owner == type ? dataEntity : rows(owner).get(rowIndex(owner, row));
    }

    @Override
    public Object getValue(String key) {
        EntityType owner = owner(key);
        if (owner.getProperty(key) instanceof EntryProp) {
            return getEntryEntity(key);
        }
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return row(owner(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntityType owner = owner(key);
        DynamicObject obj = row(owner, row);
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (initLevel == 0 && !Objects.equals(old, now)) {
            DynamicProperty prop = owner.getProperty(key);
            ChangeData change = new ChangeData(rowIndex(owner, row), obj, old, now);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entry(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(rows.getDynamicObjectType()));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        setEntryCurrentRowIndex(entryKey, at);
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entryKey);
        }
        return created;
    }

    /** Copies of the rows are added after the last row; without copySubEntry their sub-entries stay empty. */
    @Override
    public int[] copyEntryRow(String entryKey, int[] rows, boolean copySubEntry) {
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] created = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject copy = (DynamicObject) new CloneUtils(false, true).clone(entries.get(rows[i]));
            if (!copySubEntry) {
                for (EntityType sub : type.getAllEntities().values()) {
                    if (sub.getParent() == entries.getDynamicObjectType()) {
                        copy.getDynamicObjectCollection(sub.getName()).clear();
                    }
                }
            }
            copy.set("seq", entries.size() + 1);
            entries.add(copy);
            created[i] = entries.size() - 1;
        }
        return created;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** The user deletes entry rows: before/afterDeleteRow around the removal; a listener may cancel. */
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        EntryProp prop = (EntryProp) ((EntityType) entry(entryKey).getParent()).getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexs);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(new AfterDeleteRowEventArgs(prop, rowIndexs));
        }
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
