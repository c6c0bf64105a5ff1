// Host stand-in: data entities to and from JSON objects. A reference is written as the id it points
// to when the store holds that entity, else as the referenced entity's own JSON.
package standin;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {
    private Json() {
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(p)) {
                    rows.add(toJson(row));
                }
                json.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                Object raw = obj.getRaw(p.getName());
                if (raw instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) raw;
                    json.put(p.getName(), Store.contains(ref.getDataEntityType().getName(), ref.getPkValue())
                            ? ref.getPkValue() : toJson(ref));
                } else {
                    json.put(p.getName(), raw);
                }
            } else {
                Object v = obj.get(p);
                json.put(p.getName(), v instanceof LocaleString ? v.toString() : v);
            }
        }
        return json;
    }

    public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p == null) {
                continue;
            }
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson(itemType, (JSONObject) row));
                }
            } else if (p instanceof DynamicComplexProperty && v instanceof Map) {
                obj.set(p, fromJson(((DynamicComplexProperty) p).getComplexType(), (Map<String, Object>) v));
            } else if (p.getPropertyType() == Date.class && v instanceof String) {
                obj.set(p, Store.convert(v, Date.class));
            } else {
                obj.set(p, v);
            }
        }
        obj.getDataEntityState().setDirty(false);
        return obj;
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = fromJson(source.getDataEntityType(), toJson(source));
        copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        return copy;
    }
}
