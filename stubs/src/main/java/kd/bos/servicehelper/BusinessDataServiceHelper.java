// Host stand-in: whole entities from the stand-in's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Registry;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Registry.type(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * The select list is ignored here: every field of each bill is loaded, while the platform
     * loads only the selected properties.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Store.get(entity, pk);
        if (obj == null) {
            throw new kd.bos.exception.KDBizException("no " + entity + " with id " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Query.load(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, Registry.type(entity))) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }
}
