/*
 * Checks that the service helpers forward their arguments to the named remote service and turn the
 * reply into the declared types. Remote records each call and holds a fixed reply per service
 * path, so reset clears both before every test.
 */
package kd.bos.ext.scmc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.mservice.conm.ContractBotpServiceImplHelper;
import standin.Registry;
import standin.Remote;

class ServiceHelpersTest {
    @BeforeEach
    void reset() {
        Remote.clear();
    }

    @Test
    void forwardsArgumentsAndReturnsTypedReply() {
        // Replies are keyed by service path, so the helper must call exactly this path to get the
        // amount back.
        Remote.reply("scmc/ccm/CreditService.queryAmountSum", JSON.parse("[{\"amount\": 5}]"));

        List<Map<String, Object>> reply = CreditServiceHelper.queryAmountSum("customer", List.of("C1", "C2"));

        assertEquals(5, reply.get(0).get("amount"));
        assertEquals("scmc/ccm/CreditService.queryAmountSum", Remote.calls().get(0).getString("service"));
        // Arguments are recorded in call order: the dimension string first, then the list.
        assertEquals("[\"customer\",[\"C1\",\"C2\"]]", Remote.calls().get(0).getJSONArray("args").toJSONString());

        // Registering conm_purcontract lets the '$entity' marker in the reply below become a
        // DynamicObject that has a billno field.
        Registry.register(JSON.parseObject("{'name': 'conm_purcontract', 'kind': 'bill', 'fields': {'billno': 'text'}}"));
        Remote.reply("scmc/conm/IContractBotpService.batPurContractDefValue", JSON.parse("[{'$entity': 'conm_purcontract', 'billno': 'PC-1'}]"));
        // An empty input list still yields the fixed reply.
        List<DynamicObject> contracts = new ContractBotpServiceImplHelper().batPurContractDefValue(List.of());
        assertEquals("PC-1", contracts.get(0).getString("billno"));
    }
}
