// Host stand-in: values turned into plain JSON for the runner's output.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Output {
    private Output() {
    }

    public static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
        }
        if (v instanceof DynamicObject) {
            return Json.toJson((DynamicObject) v);
        }
        if (v instanceof LocaleString || v instanceof Date || v instanceof Enum || v instanceof Class) {
            return v instanceof Class ? ((Class<?>) v).getName() : v.toString();
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), plain(x)));
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            ((Collection<?>) v).forEach(x -> a.add(plain(x)));
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.add(plain(Array.get(v, i)));
            }
            return a;
        }
        try {
            return JSON.parse(JSON.toJSONString(v));
        } catch (RuntimeException e) {
            return v.toString();
        }
    }
}
