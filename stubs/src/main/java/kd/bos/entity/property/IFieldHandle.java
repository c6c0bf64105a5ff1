// Host stand-in: a field of an entity (as opposed to an entry).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IFieldHandle extends IDataEntityProperty {
    /** The field's kind as the metadata file names it (text, decimal, combo, ref...). */
    String getFieldType();

    /** Whether a copied row takes this field's value. */
    default boolean isCopyable() {
        return true;
    }
}
