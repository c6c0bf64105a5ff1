/*
 * Posts a material request to PriceAIServletApi with a scripted reply from the AI advice service
 * and checks the HTTP response. The first case replies with text lines; the second makes the
 * service throw.
 */
package kd.bos.ext.scmc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import standin.Host;

class PriceAIServletApiTest {
    private static JSONObject post(String reply) throws Exception {
        // The request body is itself a JSON string, so its quotes are escaped twice: once for the
        // Java literal and once inside the scenario JSON.
        JSONObject scenario = JSON.parseObject("{\"replies\": {\"scmc/pm/PurOrderServiceForAIService.gatAIAdvice\": "
                + reply + "}, \"steps\": [{\"servlet\": \"kd.bos.ext.scmc.ai.PriceAIServletApi\","
                + " \"body\": \"{\\\"material\\\": \\\"M-1\\\"}\"}]}", Feature.OrderedField);
        return Host.run(scenario, Paths.get(".")).getJSONArray("steps").getJSONObject(0);
    }

    @Test
    void writesTheServiceLinesAsUtf8TextWithHeaders() throws Exception {
        JSONObject out = post("[\"建议单价 12.50 元\\n\", \"Suggested 12.50\\n\"]");

        assertEquals(200, out.getIntValue("status"));
        JSONObject headers = out.getJSONObject("headers");
        assertEquals("text/plain;charset=utf-8", headers.getString("content-type"));
        assertEquals("no-cache", headers.getString("cache-control"));
        assertEquals("*", headers.getString("access-control-allow-origin"));
        // The two reply strings are written back to back, so the body is exactly their
        // concatenation.
        assertEquals("建议单价 12.50 元\nSuggested 12.50\n", out.getString("body"));
        assertEquals("[\"{\\\"material\\\": \\\"M-1\\\"}\"]", out.getJSONArray("remoteCalls").getJSONObject(0)
                .getJSONArray("args").toJSONString());
        assertEquals("{\"material\": \"M-1\"}", out.getString("inputParameter"));
    }

    @Test
    void serviceFailureIsABadRequest() throws Exception {
        // A reply object with $throw makes the service call fail with that message; the servlet
        // answers 400 with a JSON error body that carries it.
        JSONObject out = post("{\"$throw\": \"no price history\"}");

        assertEquals(400, out.getIntValue("status"));
        JSONObject error = JSON.parseObject(out.getString("body"));
        assertEquals("HTTP_BAD_REQUEST", error.getString("errorCode"));
        assertEquals("no price history", error.getString("message"));
    }
}
