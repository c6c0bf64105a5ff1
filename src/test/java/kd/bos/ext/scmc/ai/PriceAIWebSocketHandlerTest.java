/*
 * Feeds messages to PriceAIWebSocketHandler on a session owned by tenant t1, account a1 and user
 * 42, then inspects which service calls it dispatched.
 */
package kd.bos.ext.scmc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import standin.Host;

class PriceAIWebSocketHandlerTest {
    /**
     * Returns the dispatch records of the single websocket step.
     */
    private static JSONArray dispatched(String messages) throws Exception {
        return Host.run(JSON.parseObject("{\"steps\": [{\"websocket\": \"kd.bos.ext.scmc.ai.PriceAIWebSocketHandler\","
                + " \"sessionId\": \"s1\", \"session\": {\"tenantId\": \"t1\", \"accountId\": \"a1\", \"userId\": \"42\"},"
                + " \"messages\": " + messages + "}]}", Feature.OrderedField), Paths.get("."))
                .getJSONArray("steps").getJSONObject(0).getJSONArray("dispatched");
    }

    @Test
    void dispatchesAValidMessageOnAPoolThreadWithItsContext() throws Exception {
        // A message that names the session's own identity is dispatched once, carrying that
        // identity and running on a thread named PriceAI-PurOrderServiceForAIService.
        JSONArray calls = dispatched("[{\"tenantId\": \"t1\", \"accountId\": \"a1\", \"userId\": \"42\", \"q\": \"价格\"}]");

        assertEquals(1, calls.size());
        assertEquals("{\"service\":\"scmc/pm/PurOrderServiceForAIService.getAiChatReponseByWebSocket\","
                + "\"tenantId\":\"t1\",\"accountId\":\"a1\",\"userId\":\"42\","
                + "\"thread\":\"PriceAI-PurOrderServiceForAIService\"}", calls.getJSONObject(0).toJSONString());
    }

    @Test
    void dropsAMessageMissingTenantOrAccountOrNamingAnotherIdentity() throws Exception {
        // Four messages each break one rule: no tenant, no account, another user, another tenant.
        // None may be dispatched.
        assertEquals(0, dispatched("[{\"accountId\": \"a1\"}, {\"tenantId\": \"t1\", \"userId\": \"42\"},"
                + " {\"tenantId\": \"t1\", \"accountId\": \"a1\", \"userId\": \"43\"},"
                + " {\"tenantId\": \"t2\", \"accountId\": \"a1\", \"userId\": \"42\"}]").size());
    }
}
