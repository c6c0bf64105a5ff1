// Host stand-in: the in-memory data store. Entities are kept as JSON objects per entity and id
// (references as ids); each load builds fresh DynamicObjects from them. Saves and deletes are logged
// for the runner's output; a transaction scope can take a snapshot and restore it on rollback.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static Map<String, LinkedHashMap<String, JSONObject>> data = new LinkedHashMap<>();
    private static final List<String> CHANGES = new ArrayList<>();

    private Store() {
    }

    public static void clear() {
        data.clear();
        CHANGES.clear();
    }

    public static List<String> changes() {
        return CHANGES;
    }

    private static LinkedHashMap<String, JSONObject> table(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Puts rows given as JSON (a run's input) into the store, ids kept or assigned. */
    public static void put(String entity, JSONObject row) {
        DynamicObject obj = Json.fromJson(Registry.type(entity), row);
        assignIds(obj);
        table(entity).put(String.valueOf(obj.getPkValue()), Json.toJson(obj));
    }

    public static boolean contains(String entity, Object pk) {
        return pk != null && data.containsKey(entity) && data.get(entity).containsKey(String.valueOf(pk));
    }

    public static DynamicObject get(String entity, Object pk) {
        JSONObject json = pk == null || !data.containsKey(entity) ? null : data.get(entity).get(String.valueOf(pk));
        if (json == null) {
            return null;
        }
        DynamicObject obj = Json.fromJson(Registry.type(entity), json);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** All stored entities of a kind, freshly built. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        if (data.containsKey(entity)) {
            for (String pk : new ArrayList<>(data.get(entity).keySet())) {
                list.add(get(entity, pk));
            }
        }
        return list;
    }

    /** A reference kept by id: the stored entity, or an entity of that type holding only its id. */
    public static DynamicObject resolve(DynamicObjectType type, Object id) {
        DynamicObject found = Registry.exists(type.getName()) ? get(type.getName(), id) : null;
        return found != null ? found : new DynamicObject(type, id);
    }

    public static void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        table(entity).put(String.valueOf(obj.getPkValue()), Json.toJson(obj));
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setDirty(false);
        CHANGES.add("saved " + entity + " " + obj.getPkValue());
    }

    public static boolean delete(String entity, Object pk) {
        boolean removed = data.containsKey(entity) && data.get(entity).remove(String.valueOf(pk)) != null;
        if (removed) {
            CHANGES.add("deleted " + entity + " " + pk);
        }
        return removed;
    }

    /** Gives the entity and its entry rows ids where they have none, and numbers the rows. */
    public static void assignIds(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
        Object id = obj.getPkValue();
        if (pk != null && (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0))) {
            obj.set(pk, pk.getPropertyType() == String.class ? String.valueOf(Db.genId()) : Db.genId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.containsProperty("seq")) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the whole store, for a transaction to go back to. */
    public static Map<String, LinkedHashMap<String, JSONObject>> snapshot() {
        Map<String, LinkedHashMap<String, JSONObject>> copy = new LinkedHashMap<>();
        data.forEach((k, v) -> {
            LinkedHashMap<String, JSONObject> t = new LinkedHashMap<>();
            v.forEach((pk, json) -> t.put(pk, (JSONObject) json.clone()));
            copy.put(k, t);
        });
        return copy;
    }

    public static void restore(Map<String, LinkedHashMap<String, JSONObject>> snapshot) {
        data = snapshot;
        CHANGES.add("rolled back");
    }

    public static JSONObject dump() {
        JSONObject out = new JSONObject(true);
        data.forEach((k, v) -> out.put(k, new JSONArray(new ArrayList<>(v.values()))));
        return out;
    }

    /** A value converted to the Java type of the property it is set to. */
    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type.isInstance(v) || type == Object.class) {
            return v;
        }
        String s = v.toString().trim();
        if (type == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.valueOf(s);
        }
        if (type == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.valueOf(s);
        }
        if (type == BigDecimal.class) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (type == Boolean.class) {
            return "1".equals(s) || Boolean.parseBoolean(s);
        }
        if (type == String.class) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : s;
        }
        if (type == LocaleString.class) {
            return new LocaleString(s);
        }
        if (type == Date.class) {
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            try {
                Date date = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                int fraction = s.indexOf('.', 10);
                // "...:45.45" (as fastjson writes it): 450 milliseconds
                return fraction < 0 ? date : new Date(date.getTime() + Math.round(Double.parseDouble("0" + s.substring(fraction)) * 1000));
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + s, e);
            }
        }
        return v;
    }
}
