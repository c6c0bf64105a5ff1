// Host stand-in: deletes entities from the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.load(entity, filters)) {
            // Counts only deletions for which Store.delete returns true.
            count += Store.delete(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
