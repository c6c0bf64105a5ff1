/*
 * Runs PriceQuery as an operation plugin and checks the one parameter object it sends to
 * CalCostService.priceQuery. Stored bills are sent by id with fromDatabase true, and the model
 * type comes from the modeltypeforwf option, defaulting to list. Bills passed inline are sent in
 * bill mode, and an exception from the service fails the operation.
 */
package kd.bos.ext.scmc.operation.price;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.calls;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PriceQueryTest {
    private static final String PLUGIN = "'plugins': ['kd.bos.ext.scmc.operation.price.PriceQuery']";

    /**
     * Runs three steps: no option gives list mode, 'variable' is passed through as the model type,
     * and an explicit null is checked below.
     */
    @Test
    void storedBillsAreQueriedByIdsInListMode() {
        JSONArray steps = run("", "", "", "[{'operate': 'audit', 'entity': 't_bill', 'bills': [" + B1 + ", " + B2 + "], "
                + PLUGIN + "}, {'operate': 'audit', 'entity': 't_bill', 'bills': [" + B1 + "], 'option': {'modeltypeforwf': 'variable'}, "
                + PLUGIN + "}, {'operate': 'audit', 'entity': 't_bill', 'bills': [" + B1 + "], 'option': {'modeltypeforwf': null}, "
                + PLUGIN + "}]");

        // The first step's parameter holds both ids, the entity, the operation key, list mode and
        // fromDatabase true.
        assertEquals(JSON.parseObject("{'billIds': [" + B1 + ", " + B2 + "], 'entityName': 't_bill', 'operationKey': 'audit',"
                + " 'modelType': 'list', 'fromDatabase': true}"), args(steps, 0, "CalCostService.priceQuery").getJSONObject(0));
        assertEquals("variable", args(steps, 1, "CalCostService.priceQuery").getJSONObject(0).getString("modelType"));
        // a null mode skips the query, with no error
        assertEquals(List.of(), calls(steps, 2));
        assertTrue(result(steps, 2).getBooleanValue("success"));
    }

    /**
     * A donothing price step on bill 9000000001 sends the bill itself. modelType is bill even
     * though the option says variable, and fromDatabase is false.
     */
    @Test
    void unstoredBillsAreSentInBillMode() {
        JSONArray steps = run("", "", "", "[{'operate': 'price', 'type': 'donothing', 'entity': 't_bill', "
                + "'option': {'modeltypeforwf': 'variable'}, 'bills': [{'id': 9000000001, 'billno': 'N-1'}], " + PLUGIN + "}]");

        JSONObject param = args(steps, 0, "CalCostService.priceQuery").getJSONObject(0);
        assertEquals("bill", param.getString("modelType"));
        assertEquals(false, param.getBoolean("fromDatabase"));
        assertEquals("N-1", param.getJSONArray("bills").getJSONObject(0).getString("billno"));
    }

    /**
     * The service's exception text becomes the operation message, and the bill stays at status B,
     * so the audit was not applied.
     */
    @Test
    void serviceFailureFailsTheOperationAndRollsBack() {
        JSONArray steps = run("", "", "'scmc/im/CalCostService.priceQuery': {'$throw': 'no cost period'}",
                "[{'operate': 'audit', 'entity': 't_bill', 'bills': [" + B2 + "], " + PLUGIN + "}]");

        assertFalse(result(steps, 0).getBooleanValue("success"));
        assertEquals("no cost period", result(steps, 0).getString("message"));
        assertEquals("B", steps.getJSONObject(0).getJSONArray("bills").getJSONObject(0).getString("billstatus"));
    }
}
