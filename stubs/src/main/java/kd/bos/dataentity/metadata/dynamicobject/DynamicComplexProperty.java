// Host stand-in: a reference to another entity; the referenced type is looked up by name when first asked.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Registry;

public class DynamicComplexProperty extends DynamicProperty {
    protected String refEntity;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String refEntity) {
        super(name, DynamicObject.class, null);
        this.refEntity = refEntity;
    }

    public DynamicObjectType getComplexType() {
        return Registry.type(refEntity);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
