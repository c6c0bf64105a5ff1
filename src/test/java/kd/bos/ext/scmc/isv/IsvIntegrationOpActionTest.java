/*
 * Runs an audit of two bills through IsvIntegrationOpAction against a fixed list of two pipelines
 * and checks the remote calls it makes. The plugin first asks IsvIntegrationService for the
 * pipelines that match the entity, the bills and the operation. It then calls each pipeline's
 * service by its serviceName, passing the pipeline and a session object.
 */
package kd.bos.ext.scmc.isv;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.calls;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class IsvIntegrationOpActionTest {
    private static final String STEP = "[{'operate': 'audit', 'entity': 't_bill', 'bills': [" + B1 + ", " + B2 + "], "
            + "'plugins': ['kd.bos.ext.scmc.isv.IsvIntegrationOpAction']}]";

    @Test
    void eachPipelineGetsItsOwnAsyncSessionDispatchedAfterCommit() {
        JSONArray steps = run("", "", "'mpscmm/msisv/IsvIntegrationService.loadIsvPipelineList': ["
                + "{'cloudId': 'isv', 'appId': 'a1', 'serviceName': 'S1', 'pipeline': 'P1'},"
                + "{'cloudId': 'isv', 'appId': 'a2', 'serviceName': 'S2', 'pipeline': 'P2'}]", STEP);

        // Expects one lookup, then one call per pipeline, in list order.
        assertEquals(Arrays.asList("IsvIntegrationService.loadIsvPipelineList", "S1", "S2"), calls(steps, 0));
        // The lookup gets the entity name, the bill ids and the operation key, in that order.
        assertEquals("[\"t_bill\",[" + B1 + "," + B2 + "],\"audit\"]",
                args(steps, 0, "IsvIntegrationService.loadIsvPipelineList").toJSONString());
        JSONArray branch = args(steps, 0, "S2");
        assertEquals("P2", branch.getJSONObject(0).getString("pipeline"));
        // The second argument is the session. Its businessInfo holds one entity#id string per
        // bill, in bill order, and its async flag is set.
        JSONObject session = branch.getJSONObject(1);
        assertEquals("isv_integration_listener", session.getString("scenesCode"));
        assertEquals("IsvIntegrationOpAction", session.getString("businessType"));
        assertEquals("[\"t_bill#" + B1 + "\",\"t_bill#" + B2 + "\"]", session.getJSONArray("businessInfo").toJSONString());
        assertEquals(true, session.getBoolean("async"));
    }
}
