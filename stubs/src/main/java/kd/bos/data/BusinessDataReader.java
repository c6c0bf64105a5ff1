// Host stand-in: completes references that hold only an id with the referenced entities from the
// stand-in's store, in the entities and their entry rows.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import standin.Store;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            fill((DynamicObject) o);
        }
    }

    private static void fill(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                obj.getDynamicObjectCollection(p).forEach(BusinessDataReader::fill);
            } else if (p instanceof DynamicComplexProperty && obj.getRaw(p.getName()) instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) obj.getRaw(p.getName());
                DynamicObject stored = Store.get(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null) {
                    obj.set(p, stored);
                }
            }
        }
    }
}
