// Host stand-in: the start. `standin.Host <scenario.json>` loads the metadata, data and replies the
// scenario names, runs its steps and prints what came back as JSON. Scenario:
//   {"metadata": ["folder or file", ...],           (paths relative to the scenario file)
//    "data": {"entity": [{...row...}, ...]}   (or the path of a JSON file holding that object, or of
//            a scenario whose data is taken),
//    "appParams": {"<appId>/<orgId>": {...}},
//    "replies": {"cloud/app/service.method": reply},
//    "steps": [{"call": "pkg.Class.method", "args": [...]}, ...]}
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: standin.Host <scenario.json>");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        JSONObject scenario = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject out = run(scenario, file.toAbsolutePath().getParent());
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
        System.exit(0);
    }

    /** Resets the stand-in and loads a scenario's metadata, data, parameters and replies. */
    public static void load(JSONObject scenario, Path base) {
        Registry.clear();
        Store.clear();
        Remote.clear();
        SystemParamServiceHelper.clear();
        JSONArray metadata = scenario.getJSONArray("metadata");
        for (int i = 0; metadata != null && i < metadata.size(); i++) {
            Registry.load(base.resolve(metadata.getString(i)));
        }
        JSONArray entities = scenario.getJSONArray("entities");
        for (int i = 0; entities != null && i < entities.size(); i++) {
            Registry.register(entities.getJSONObject(i));
        }
        Object dataSpec = scenario.get("data");
        JSONObject data;
        try {
            data = dataSpec instanceof String
                ? JSON.parseObject(Files.readString(base.resolve((String) dataSpec), StandardCharsets.UTF_8))
                : (JSONObject) dataSpec;
            if (dataSpec instanceof String && data.get("data") instanceof JSONObject) {
                data = data.getJSONObject("data");
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                for (Object row : (JSONArray) e.getValue()) {
                    Store.put(e.getKey(), (JSONObject) row);
                }
            }
        }
        JSONObject params = scenario.getJSONObject("appParams");
        if (params != null) {
            params.forEach((k, v) -> SystemParamServiceHelper.all().put(k, (JSONObject) v));
        }
        JSONObject replies = scenario.getJSONObject("replies");
        if (replies != null) {
            replies.forEach(Remote::reply);
        }
        Store.changes().clear();
    }

    public static JSONObject run(JSONObject scenario, Path base) throws Exception {
        load(scenario, base);
        JSONArray results = new JSONArray();
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            results.add(step(steps.getJSONObject(i)));
        }
        JSONObject out = new JSONObject(true);
        out.put("steps", results);
        out.put("appParams", Output.plain(SystemParamServiceHelper.all()));
        return out;
    }

    /** Runs one step: its output, the remote calls it made and the store changes it caused. */
    public static JSONObject step(JSONObject step) throws Exception {
        // The step's kind is its first key that names a step class (JSON objects keep no key order).
        String kind = null;
        Class<?> stepClass = null;
        for (String key : step.keySet()) {
            try {
                stepClass = Class.forName("standin." + Character.toUpperCase(key.charAt(0)) + key.substring(1) + "Step");
                kind = key;
                break;
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        if (stepClass == null) {
            throw new IllegalArgumentException("no step kind in " + step.keySet());
        }
        Step runner = (Step) stepClass.getDeclaredConstructor().newInstance();
        int calls = Remote.calls().size();
        int changes = Store.changes().size();
        JSONObject out = new JSONObject(true);
        out.put("step", kind);
        try {
            runner.run(step, out);
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.put("exception", cause.getClass().getName() + ": " + cause.getMessage());
        }
        out.put("remoteCalls", Output.plain(Remote.calls().subList(calls, Remote.calls().size())));
        out.put("storeChanges", Output.plain(Store.changes().subList(changes, Store.changes().size())));
        return out;
    }
}
