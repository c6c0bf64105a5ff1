// Host stand-in: the fields to load for the bills of an operation, and their ids.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys;
    private final Object[] ids;

    public PreparePropertysEventArgs(List<String> fieldKeys, Object[] ids) {
        this.fieldKeys = fieldKeys;
        this.ids = ids;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public Object[] getIds() {
        return ids;
    }
}
