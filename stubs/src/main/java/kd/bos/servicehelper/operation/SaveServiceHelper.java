// Host stand-in: saves entities into the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    /** Saves the entities of this type; gives back the saved entities (with their ids). */
    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] list = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            list[i] = (DynamicObject) objs[i];
        }
        save(list);
        return list;
    }
}
