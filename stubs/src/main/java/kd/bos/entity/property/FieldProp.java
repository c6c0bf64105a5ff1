// Host stand-in: a plain field (text, number, date, check box, combo...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private final String fieldType;

    public FieldProp(String name, String fieldType, Class<?> javaType, Object defaultValue) {
        super(name, javaType, defaultValue);
        this.fieldType = fieldType;
    }

    @Override
    public String getFieldType() {
        return fieldType;
    }
}
