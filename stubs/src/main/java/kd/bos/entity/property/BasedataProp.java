// Host stand-in: a reference to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    public BasedataProp(String name, String refEntity) {
        super(name, refEntity);
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    @Override
    public String getFieldType() {
        return "ref";
    }
}
