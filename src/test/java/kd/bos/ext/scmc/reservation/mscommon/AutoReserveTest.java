/*
 * Runs the mscommon AutoReserve plug-in on submit of t_bill. msmod_reserve_oprecord is declared,
 * and MpsReserveService.dealAuToReserve is answered by a result carrying a message and customData.
 * The submit helper lets each test choose the bills, operation options, extra canned replies and
 * extra plug-ins.
 */
package kd.bos.ext.scmc.reservation.mscommon;

import static kd.bos.ext.scmc.OperateRuns.B1;
import static kd.bos.ext.scmc.OperateRuns.B2;
import static kd.bos.ext.scmc.OperateRuns.args;
import static kd.bos.ext.scmc.OperateRuns.result;
import static kd.bos.ext.scmc.OperateRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class AutoReserveTest {
    /**
     * option is pasted inside the option object's braces; replies and plugins must start with a
     * comma.
     */
    private static JSONArray submit(String bills, String option, String replies, String plugins) {
        return run(", {'name': 'msmod_reserve_oprecord', 'fields': {'billno': 'text'}}", "",
                "'mpscmm/mscommon/MpsReserveService.dealAuToReserve': {'$type': 'kd.bos.entity.operate.result.OperationResult',"
                        + " 'value': {'message': '预留完成', 'customData': {'reserved': '1'}}}" + replies,
                "[{'operate': 'submit', 'entity': 't_bill', 'bills': [" + bills + "], 'option': {" + option + "}, "
                        + "'plugins': ['kd.bos.ext.scmc.reservation.mscommon.AutoReserve'" + plugins + "]}]");
    }

    @Test
    void oneBillShowsTheMessageSeveralGetItAsInfoAndTheCustomDataIsKept() {
        JSONArray one = submit("" + B2, "", "", "");
        JSONArray two = submit(B1 + ", " + B2, "'isReserveAll': 'true'", "", "");

        assertEquals("预留完成", result(one, 0).getString("message"));
        assertTrue(result(one, 0).getBooleanValue("showMessage"));
        JSONArray call = args(two, 0, "MpsReserveService.dealAuToReserve");
        // Arguments 2 to 4 of the call are true, the operation key and the operation options;
        // subList's end index 5 is exclusive.
        assertEquals("[true,\"submit\",{\"isReserveAll\":\"true\"}]", new JSONArray(call.subList(2, 5)).toJSONString());
        // With several bills the message is reported as an Info-level entry, and customData still
        // reaches the result.
        JSONObject info = result(two, 0).getJSONArray("errors").getJSONObject(0);
        assertEquals("Info", info.getString("level"));
        assertEquals("预留完成", info.getString("message"));
        assertEquals("1", result(two, 0).getJSONObject("customData").getString("reserved"));
    }

    @Test
    void rollbackReleasesTheReservation() {
        // The later PriceQuery plug-in's failing priceQuery forces a rollback;
        // buildReleaseOpRecord is answered with record 77.
        JSONArray steps = submit("" + B2, "", ", 'mpscmm/mscommon/MpsReserveService.buildReleaseOpRecord':"
                + " {'$entity': 'msmod_reserve_oprecord', 'id': 77}, 'scmc/im/CalCostService.priceQuery': {'$throw': 'later failure'}",
                ", 'kd.bos.ext.scmc.operation.price.PriceQuery'");

        // The release record is built with the ids as a string, not an array, and with the
        // UNAUTORE type.
        assertEquals("[\"t_bill\",\"[" + B2 + "]\",\"UNAUTORE\"]", args(steps, 0, "MpsReserveService.buildReleaseOpRecord").toJSONString());
        // unAutoReserve then gets the record's id 77, the entity, the ids as an array, and a null
        // last argument.
        assertEquals("[77,\"t_bill\",[" + B2 + "],null]", args(steps, 0, "MpsReserveService.unAutoReserve").toJSONString());
    }
}
