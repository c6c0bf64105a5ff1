/*
 * Wraps a steps array in a scenario that loads forms/bill.json and returns the steps the host
 * reports back. OrderedField keeps keys in their written order while parsing. The base path is the
 * parent of the /forms resource directory, so the metadata path resolves against the test
 * classpath.
 */
package kd.bos.ext.scmc.plugin;

import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import standin.Host;

/** Runs host steps (JSON, single quotes allowed) on the test bill im_demobill and im_inv_realbalance. */
public final class FormRuns {
    /**
     * The private constructor leaves only the static helpers.
     */
    private FormRuns() {
    }

    public static JSONArray run(String steps) throws Exception {
        JSONObject scenario = JSON.parseObject("{'metadata': ['forms/bill.json'], 'steps': " + steps + "}", Feature.OrderedField);
        return Host.run(scenario, Paths.get(FormRuns.class.getResource("/forms").toURI()).getParent()).getJSONArray("steps");
    }

    /** The state of the form each step opened. */
    public static JSONObject form(JSONArray steps, int i) {
        return steps.getJSONObject(i).getJSONObject("form");
    }
}
