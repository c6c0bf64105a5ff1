// Host stand-in: other apps' services. Each call is recorded with its arguments; its reply is the
// one the run supplies for "cloud/app/service.method", else null. A reply may be
// {"$type": "java.lang.Long", "value": ...} for a typed value, or {"$throw": "message"} for a failure.
// Anywhere in a reply, {"$entity": "name", ...} is a data entity (as in Args); {"$set": [...]} a set
// of such entities or plain values; {"$array": [...]} a DynamicObject[] of such entities.
package standin;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public final class Remote {
    private static final Map<String, Object> REPLIES = new HashMap<>();
    private static final List<JSONObject> CALLS = new ArrayList<>();
    private static final Map<JSONObject, JSONObject> CONTEXTS = new IdentityHashMap<>();

    private Remote() {
    }

    public static void clear() {
        REPLIES.clear();
        CALLS.clear();
        CONTEXTS.clear();
    }

    public static void reply(String key, Object reply) {
        REPLIES.put(key, reply);
    }

    public static List<JSONObject> calls() {
        return CALLS;
    }

    /** The request context (tenant, account, user) and thread a recorded call was made under. */
    public static synchronized JSONObject context(JSONObject call) {
        return CONTEXTS.get(call);
    }

    public static synchronized Object call(String key, Object[] params) {
        JSONObject call = new JSONObject(true);
        call.put("service", key);
        JSONArray args = new JSONArray();
        for (Object p : params == null ? new Object[0] : params) {
            args.add(Output.plain(p));
        }
        call.put("args", args);
        CALLS.add(call);
        RequestContext ctx = RequestContext.get();
        JSONObject context = new JSONObject(true);
        context.put("tenantId", ctx.getTenantId());
        context.put("accountId", ctx.getAccountId());
        context.put("userId", ctx.getUserId());
        context.put("thread", Thread.currentThread().getName());
        CONTEXTS.put(call, context);
        Object reply = REPLIES.get(key);
        if (reply instanceof JSONObject && ((JSONObject) reply).containsKey("$throw")) {
            throw new KDBizException(((JSONObject) reply).getString("$throw"));
        }
        if (reply instanceof JSONObject && ((JSONObject) reply).containsKey("$type")) {
            JSONObject typed = (JSONObject) reply;
            try {
                return JSON.parseObject(JSON.toJSONString(typed.get("value")), type(typed.getString("$type")));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value(reply);
    }

    /** A reply's part with its entities, sets and arrays made; lists and maps are copied. */
    private static Object value(Object reply) {
        if (reply instanceof JSONArray) {
            JSONArray list = new JSONArray();
            ((JSONArray) reply).forEach(o -> list.add(value(o)));
            return list;
        }
        if (!(reply instanceof JSONObject)) {
            return reply;
        }
        JSONObject o = (JSONObject) reply;
        if (o.containsKey("$entity")) {
            return Args.entity(o);
        }
        if (o.containsKey("$set")) {
            return new java.util.LinkedHashSet<>((JSONArray) value(o.getJSONArray("$set")));
        }
        if (o.containsKey("$array")) {
            return ((JSONArray) value(o.getJSONArray("$array"))).toArray(new DynamicObject[0]);
        }
        JSONObject map = new JSONObject(true);
        o.forEach((k, v) -> map.put(k, value(v)));
        return map;
    }

    /** A reply's "$type": a class name, or one with class type arguments:
     * "java.util.HashMap<java.lang.Long,java.util.Map>". */
    private static Type type(String name) throws ClassNotFoundException {
        int lt = name.indexOf('<');
        if (lt < 0) {
            return Class.forName(name);
        }
        String[] args = name.substring(lt + 1, name.length() - 1).split(",");
        Type[] types = new Type[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = Class.forName(args[i].trim());
        }
        return new ParameterizedTypeImpl(types, null, Class.forName(name.substring(0, lt)));
    }
}
