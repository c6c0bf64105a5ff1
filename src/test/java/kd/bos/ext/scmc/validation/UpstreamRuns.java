/*
 * Test helper: wraps data, service replies and one step into a host scenario over
 * upstream/meta.json, runs it, and returns or flattens that step's output for assertions.
 */
package kd.bos.ext.scmc.validation;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import standin.Host;

/** Runs one operation step (JSON, single quotes allowed) through the host on bills over upstream/meta.json. */
public final class UpstreamRuns {
    private UpstreamRuns() {
    }

    public static JSONObject run(String data, String replies, String step) throws Exception {
        // OrderedField keeps JSON object keys in written order, so bills, rows and fields reach
        // the host as the test lists them.
        JSONObject scenario = JSON.parseObject("{'metadata': ['meta.json'], 'data': " + data + ", 'replies': "
            + replies + ", 'steps': [" + step + "]}", Feature.OrderedField);
        // /upstream must be a directory on the test classpath; inside a jar, Paths.get on its URI
        // would fail.
        return Host.run(scenario, Paths.get(UpstreamRuns.class.getResource("/upstream").toURI()))
            .getJSONArray("steps").getJSONObject(0);
    }

    /** The messages of the step's errors, as "pk: message". */
    public static List<String> errors(JSONObject step) {
        List<String> out = new ArrayList<>();
        step.getJSONObject("result").getJSONArray("errors")
            .forEach(e -> out.add(((JSONObject) e).getString("pk") + ": " + ((JSONObject) e).getString("message")));
        return out;
    }
}
