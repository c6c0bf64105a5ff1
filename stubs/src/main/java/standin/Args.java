// Host stand-in: JSON arguments converted to Java parameter types. A data entity is given as
// {"$entity": "name", "$id": 1} (loaded from the store) or {"$entity": "name", ...fields} (built);
// an array of them for DynamicObject[] or a collection (List, Collection) of DynamicObject; an
// OperateOption as {"variable": "value", ...}.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converts each step argument by its parameter's generic type, position by position.
 */
public final class Args {
    private Args() {
    }

    public static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    public static Object convert(Object arg, Type type) {
        if (type == DynamicObject.class) {
            return entity(arg);
        }
        if (type == DynamicObject[].class) {
            JSONArray list = (JSONArray) arg;
            DynamicObject[] out = (DynamicObject[]) Array.newInstance(DynamicObject.class, list.size());
            for (int i = 0; i < out.length; i++) {
                out[i] = entity(list.get(i));
            }
            return out;
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class
                && Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            List<DynamicObject> list = new ArrayList<>();
            for (Object o : (JSONArray) arg) {
                list.add(entity(o));
            }
            return list;
        }
        if (type == OperateOption.class && arg != null) {
            OperateOption option = OperateOption.create();
            ((JSONObject) arg).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            return option;
        }
        // Every other type, and an OperateOption given as null, goes through fastjson's
        // TypeUtils.cast, and null stays null.
        return arg == null ? null : TypeUtils.cast(arg, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }

    public static DynamicObject entity(Object arg) {
        if (arg == null) {
            return null;
        }
        JSONObject o = (JSONObject) arg;
        String entity = o.getString("$entity");
        if (o.containsKey("$id")) {
            // An entity given by $id must already be in the store, or the call fails instead of
            // yielding null.
            DynamicObject found = Store.get(entity, o.get("$id"));
            if (found == null) {
                throw new IllegalArgumentException("no " + entity + " " + o.get("$id") + " in the store");
            }
            return found;
        }
        return Json.fromJson(Registry.type(entity), o);
    }
}
