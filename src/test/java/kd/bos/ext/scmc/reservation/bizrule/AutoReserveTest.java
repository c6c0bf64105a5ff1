/*
 * Runs the AutoReserve operation plug-in over t_bill through OperateRuns. Reserve-service basedata
 * is declared, and the remote ReserveService calls are answered by a canned OperationResult.
 * args(steps, i, name) gives the arguments of the named remote call made in step i, and
 * result(steps, i) gives the operation result. The tests check what is sent to the service and how
 * its message is shown.
 */
package kd.bos.ext.scmc.reservation.bizrule;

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
     * Declares the reserve service group and config basedata entities the plug-in reads. It is
     * appended to other metadata, hence the leading comma.
     */
    private static final String CFG = ", {'name': 'msmod_reserve_service_group', 'kind': 'basedata', 'fields': {'number': 'text'}},"
            + " {'name': 'msmod_reserve_service_cfg', 'kind': 'basedata', 'fields': {'billobject': 'text',"
            + " 'group': 'ref:msmod_reserve_service_group', 'enable': 'boolean', 'billoperation': 'text'}}";
    private static final String REPLY = "{'$type': 'kd.bos.entity.operate.result.OperationResult', 'value': {'message': '已预留'}}";

    /**
     * Every run answers both autoReserveByIds and autoReserveByDynamicObject with REPLY. replies
     * adds further canned answers and plugins adds further plug-ins, each starting with a comma.
     */
    private static JSONArray operate(String data, String replies, String key, String bills, String plugins) {
        return run(CFG, data, "'scmc/sbs/ReserveService.autoReserveByIds': " + REPLY
                + ", 'scmc/sbs/ReserveService.autoReserveByDynamicObject': " + REPLY + replies,
                "[{'operate': '" + key + "', 'entity': 't_bill', 'bills': [" + bills + "], "
                        + "'plugins': ['kd.bos.ext.scmc.reservation.bizrule.AutoReserve'" + plugins + "]}]");
    }

    @Test
    void oneBillShowsTheServiceMessageSeveralReportIt() {
        JSONArray one = operate("", "", "audit", "" + B2, "");
        JSONArray two = operate("", "", "audit", B1 + ", " + B2, "");

        // A saved bill is reserved by id, with the entity name and the id list as arguments.
        assertEquals("[\"t_bill\",[" + B2 + "]]", args(one, 0, "ReserveService.autoReserveByIds").toJSONString());
        assertEquals("已预留", result(one, 0).getString("message"));
        assertTrue(result(one, 0).getBooleanValue("showMessage"));
        // With more than one bill the service message is not shown. Instead it becomes an
        // Error-level entry in errors, and the result message stays null.
        JSONObject error = result(two, 0).getJSONArray("errors").getJSONObject(0);
        assertEquals("Error", error.getString("level"));
        assertEquals("已预留", error.getString("message"));
        assertEquals(null, result(two, 0).getString("message"));
    }

    @Test
    void aNewBillIsSentWholeOnSubmit() {
        // A bill with no id is passed as the whole object, so the service receives its billno.
        JSONArray steps = operate("", "", "submit", "{'billno': 'N-1'}", "");

        assertEquals("N-1", args(steps, 0, "ReserveService.autoReserveByDynamicObject").getJSONObject(1).getString("billno"));
    }

    @Test
    void rollbackUnreserves() {
        // PriceQuery runs after AutoReserve and its priceQuery call throws, so the operation rolls
        // back. AutoReserve must then undo the reservation with the same entity and ids it
        // reserved with.
        JSONArray steps = operate("", ", 'scmc/im/CalCostService.priceQuery': {'$throw': 'later failure'}", "audit", "" + B2,
                ", 'kd.bos.ext.scmc.operation.price.PriceQuery'");

        assertEquals("[\"t_bill\",[" + B2 + "]]", args(steps, 0, "ReserveService.unAutoReserve").toJSONString());
    }
}
