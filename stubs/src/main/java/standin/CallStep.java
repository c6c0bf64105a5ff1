// Host stand-in: step {"call": "pkg.Class.method", "args": [...], "new": [...], "replies": {...}}: a
// static method, or with "new" an instance method on an object made with those constructor arguments.
// Arguments are converted to the parameter types (Args); "replies" adds to the scenario's replies.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CallStep implements Step {
    @Override
    public void run(JSONObject step, JSONObject out) throws Exception {
        if (step.getJSONObject("replies") != null) {
            step.getJSONObject("replies").forEach(Remote::reply);
        }
        String target = step.getString("call");
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Object instance = null;
        if (step.containsKey("new")) {
            JSONArray ctorArgs = step.getJSONArray("new");
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                // The first declared constructor with this argument count is used, private ones
                // included.
                if (c.getParameterCount() == ctorArgs.size()) {
                    c.setAccessible(true);
                    instance = c.newInstance(Args.convert(ctorArgs, c.getGenericParameterTypes()));
                    break;
                }
            }
        }
        // The first public method with this name and count wins, and only static methods qualify
        // when there is no instance.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()
                    && (instance != null || Modifier.isStatic(m.getModifiers()))) {
                Object result = m.invoke(instance, Args.convert(args, m.getGenericParameterTypes()));
                out.put("result", Output.plain(result));
                if (instance != null) {
                    out.put("instance", Output.plain(instance));
                }
                return;
            }
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }
}
