// Host stand-in: one data row of an entity (a bill head or an entry row) whose field paths an
// expression reads. A path starts at the row, or at the first of its parents (row -> bill) that has
// its first field; a path that starts with the row's own entry name skips that name. A path through
// an entry gives the list of the values on all its rows; a reference at the end gives the
// referenced DynamicObject.
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private final String entityKey;
    private final MainEntityType entityType;
    private DynamicObject row;
    private int rowIndex;

    public RowDataModel(String entityKey, MainEntityType entityType) {
        this.entityKey = entityKey;
        this.entityType = entityType;
    }

    /** Sets the row the values are read from, and its index in its entry (0 for a bill head). */
    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
        this.rowIndex = rowIndex;
    }

    public Object getValue(String path) {
        if (row == null) {
            throw new IllegalStateException("no row set on the data model of " + entityKey + " (" + entityType
                    + "), row " + rowIndex);
        }
        String[] segs = path.split("\\.");
        int from = 0;
        DynamicObject start = null;
        for (Object o = row; o instanceof DynamicObject; o = ((DynamicObject) o).getParent()) {
            DynamicObject cur = (DynamicObject) o;
            if (cur.containsProperty(segs[0])) {
                start = cur;
                break;
            }
            if (segs.length > 1 && segs[0].equals(cur.getDynamicObjectType().getName())
                    && cur.containsProperty(segs[1])) {
                start = cur;
                from = 1;
                break;
            }
        }
        if (start == null) {
            throw new IllegalArgumentException("entity " + entityKey + " has no field " + path);
        }
        List<Object> values = new ArrayList<>();
        values.add(start);
        boolean many = false;
        for (int i = from; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object v : values) {
                if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty(segs[i])) {
                    Object got = ((DynamicObject) v).get(segs[i]);
                    if (got instanceof Collection) {
                        many = true;
                        next.addAll((Collection<?>) got);
                    } else {
                        next.add(got);
                    }
                } else {
                    next.add(null);
                }
            }
            values = next;
        }
        return many ? values : values.get(0);
    }
}
